package jp.solrevel.app.imagloader;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import cc.dagger.photopicker.PhotoPickerImageLoader;

/**
 * 写真選択画面の画像をPicassoで表示する
 */
public class PicassoImageLoader extends PhotoPickerImageLoader {

    @Override
    public void displayImage(Context context, String path, ImageView imageView, int width, int height) {
        RequestCreator request = Picasso.with(context).load(new File(path));
        // 大きさが分かるときは縮小して中央を切り抜く
        if (width > 0 && height > 0) {
            request = request.resize(width, height).centerCrop();
        }
        request.into(imageView);
    }
}
