/*
 * Decodes an image from a content Uri into a Bitmap scaled to a target size. A first pass reads
 * only the bounds. The target size keeps the aspect ratio and, when both maxima are given, covers
 * the max box, so one side may exceed its maximum. A second pass decodes with a power-of-two
 * sample size, and an exact scale follows if the result is still larger than the target. The
 * stream is opened twice because the bounds pass consumes the first one.
 */
package jp.solrevel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapResizer {
    private Context context;

    public BitmapResizer(Context context) {
        this.context = context;
    }

    public Bitmap resize(Uri uri, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
        bitmapOptions.inJustDecodeBounds = true;

        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, bitmapOptions);
        in.close();

        int actualWidth = bitmapOptions.outWidth;
        int actualHeight = bitmapOptions.outHeight;

        // Then compute the dimensions we would ideally like to decode to.
        int desiredWidth = getResizedDimension(maxWidth, maxHeight,
                actualWidth, actualHeight);
        // The maxima and actual sizes are swapped so the same helper computes the height.
        int desiredHeight = getResizedDimension(maxHeight, maxWidth,
                actualHeight, actualWidth);

        // Decode to the nearest power of two scaling factor.
        bitmapOptions.inJustDecodeBounds = false;

        // Example: a 3000x2000 image with max 1000x1000 gets a 1500x1000 target; both ratios are
        // 2, so sample size 2 decodes 1500x1000 and no further scaling is needed.
        bitmapOptions.inSampleSize = findBestSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);
        Bitmap tempBitmap = null;
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        tempBitmap = BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
        inputStream.close();

        // If necessary, scale down to the maximal acceptable size.
        if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth ||
                tempBitmap.getHeight() > desiredHeight)) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, true);
            tempBitmap.recycle();
            tempBitmap = scaledBitmap;
        }
        return tempBitmap;
    }

    static int findBestSampleSize(int actualWidth, int actualHeight, int desiredWidth,
                                  int desiredHeight) {
        double wr = (double) actualWidth / desiredWidth;
        double hr = (double) actualHeight / desiredHeight;
        double ratio = Math.min(wr, hr);
        float n = 1.0f;
        // Doubles n while the doubled value still fits within the smaller ratio, so neither
        // decoded side falls below its target; ratios under 2 give 1.
        while ((n * 2) <= ratio) {
            n *= 2;
        }

        return (int) n;
    }

    // 最大サイズと縦横比から縮小後の寸法を求める
    private int getResizedDimension(int maxPrimary, int maxSecondary, int actualPrimary,
                                    int actualSecondary) {
        // If no dominant value at all, just return the actual.
        if (maxPrimary == 0 && maxSecondary == 0) {
            return actualPrimary;
        }

        // If primary is unspecified, scale primary to match secondary's scaling ratio.
        if (maxPrimary == 0) {
            // With only the other side bounded, this side scales by that side's ratio, which keeps
            // the aspect ratio.
            double ratio = (double) maxSecondary / (double) actualSecondary;
            return (int) (actualPrimary * ratio);
        }

        if (maxSecondary == 0) {
            return maxPrimary;
        }

        // Starts at the primary maximum and raises it when the matching secondary size would fall
        // short of its maximum, so the result covers the box.
        double ratio = (double) actualSecondary / (double) actualPrimary;
        int resized = maxPrimary;
        if (resized * ratio < maxSecondary) {
            resized = (int) (maxSecondary / ratio);
        }
        return resized;
    }
}
