// Small working replacement, written from the app's callers (AddImageActivity, ImagePostActivity):
// which files the picker stand-in lists.
package cc.dagger.photopicker.picker;

public class PhotoFilter {

    private boolean showGif = true;

    private PhotoFilter() {
    }

    public static PhotoFilter build() {
        return new PhotoFilter();
    }

    public PhotoFilter showGif(boolean showGif) {
        this.showGif = showGif;
        return this;
    }

    public boolean isShowGif() {
        return showGif;
    }
}
