// Small working replacement for the photo picker, written from the app's callers (AddImageActivity,
// ImagePostActivity), not from the library's source. start opens PhotoPickerActivity (declared in the app's
// manifest), which answers request code 201 with RESULT_OK and the ArrayList<String> "select_result" of
// absolute paths.
package cc.dagger.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import cc.dagger.photopicker.picker.PhotoFilter;

public class PhotoPicker {

    public static final int REQUEST_SELECTED = 201;
    public static final String EXTRA_RESULT = "select_result";

    static final String EXTRA_COLUMNS = "picker_columns";
    static final String EXTRA_MAX = "picker_max";
    static final String EXTRA_SHOW_GIF = "picker_show_gif";
    static final String EXTRA_SELECTED = "picker_selected";

    static PhotoPickerImageLoader imageLoader;

    public static void init(PhotoPickerImageLoader loader, PickerTheme theme) {
        imageLoader = loader;
    }

    public static Load load() {
        return new Load();
    }

    public static class Load {
        private boolean showGif = true;
        private int columns = 3;

        Load() {
        }

        // The camera is a device: the stand-in shows no camera tile.
        public Load showCamera(boolean showCamera) {
            return this;
        }

        // The camera is a device: with runCamera(true) the stand-in picker just opens as normal,
        // and a file of the pictures folder stands for the photo taken.
        public Load runCamera(boolean runCamera) {
            Log.d("PhotoPicker", "runCamera " + runCamera + ": the picker opens as normal (stand-in)");
            return this;
        }

        public Load filter(PhotoFilter filter) {
            showGif = filter.isShowGif();
            return this;
        }

        public Load gridColumns(int columns) {
            this.columns = columns;
            return this;
        }

        public Select single() {
            return new Select(this, 1);
        }

        public Select multi() {
            return new Select(this, 9);
        }
    }

    public static class Select {
        private final Load load;
        private int maxPickSize;
        private ArrayList<String> selectedPaths = new ArrayList<>();

        Select(Load load, int maxPickSize) {
            this.load = load;
            this.maxPickSize = maxPickSize;
        }

        public Select maxPickSize(int maxPickSize) {
            this.maxPickSize = maxPickSize;
            return this;
        }

        public Select selectedPaths(ArrayList<String> selectedPaths) {
            if (selectedPaths != null) {
                this.selectedPaths = selectedPaths;
            }
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, PhotoPickerActivity.class);
            intent.putExtra(EXTRA_COLUMNS, load.columns);
            intent.putExtra(EXTRA_MAX, maxPickSize);
            intent.putExtra(EXTRA_SHOW_GIF, load.showGif);
            intent.putStringArrayListExtra(EXTRA_SELECTED, selectedPaths);
            activity.startActivityForResult(intent, REQUEST_SELECTED);
        }
    }
}
