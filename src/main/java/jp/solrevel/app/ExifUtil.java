/*
 * Turns and mirrors an already decoded bitmap so that it matches the Exif orientation stored in
 * the image file at the given path, building one Matrix for each orientation case.
 */
package jp.solrevel.app;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

/**
 * Exif情報の向きに合わせて画像を回転する
 */
public class ExifUtil {

    // Returns the bitmap upright for the file's Exif orientation. With no tag, or orientation
    // normal, the same bitmap comes back.
    public static Bitmap rotateBitmap(String path, Bitmap bitmap) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        // A failure to read the file throws IOException to the caller instead of returning the
        // bitmap unchanged.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        Matrix matrix = new Matrix();
        // Each case only sets up the transform; the new bitmap is made once after the switch, and
        // in the 90 and 270 degree cases its width and height come out swapped.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // postScale mirrors after the rotation, so 180 degrees plus a horizontal mirror
                // equals a vertical flip.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        // 回転した画像を作る
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
