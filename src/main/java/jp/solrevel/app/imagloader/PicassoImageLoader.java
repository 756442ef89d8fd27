/*
 * Loads photo picker thumbnails from local file paths with Picasso, scaling each to the requested
 * size and cropping the centre so it fills the ImageView.
 */
package jp.solrevel.app.imagloader;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

import cc.dagger.photopicker.PhotoPickerImageLoader;

/**
 * 写真選択画面の画像をPicassoで表示する
 */
public class PicassoImageLoader extends PhotoPickerImageLoader {

    @Override
    public void displayImage(Context context, String path, ImageView imageView, int width, int height) {
        // 縮小して中央を切り抜く
        Picasso.with(context).load(new File(path)).resize(width, height).centerCrop().into(imageView);
    }
}
