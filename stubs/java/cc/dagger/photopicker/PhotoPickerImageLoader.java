// Small working replacement, written from the app's callers (not from the library's source):
// the image loader the picker stand-in (PhotoPickerActivity) shows its thumbnails through.
// The app passes its own jp.solrevel.app.imagloader.PicassoImageLoader to PhotoPicker.init.
package cc.dagger.photopicker;

import android.content.Context;
import android.widget.ImageView;

public abstract class PhotoPickerImageLoader {

    // Shows the image file at path (absolute) in imageView, scaled to about width x height pixels.
    public abstract void displayImage(Context context, String path, ImageView imageView, int width, int height);
}
