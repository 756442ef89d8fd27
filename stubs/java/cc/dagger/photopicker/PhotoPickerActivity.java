// Small working replacement for the photo picker's screen (declared in the app's manifest), written from the
// app's callers, not from the library's source. It lists the image files (jpg, jpeg, png, webp, and gif unless
// filtered out) of the device's pictures folder, newest first, in a grid through the app's loader; a tap selects
// (single: replaces; multi: toggles, up to the maximum; the given paths start selected). The OK button
// (tag "ok") answers RESULT_OK with the ArrayList<String> "select_result" of absolute paths.
package cc.dagger.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PhotoPickerActivity extends Activity {

    private final List<String> paths = new ArrayList<>();
    private ArrayList<String> selected;
    private int maxPickSize;
    private int cellSize;
    private boolean showGif;
    private BaseAdapter adapter;
    private TextView countText;
    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int columns = intent.getIntExtra(PhotoPicker.EXTRA_COLUMNS, 3);
        maxPickSize = intent.getIntExtra(PhotoPicker.EXTRA_MAX, 1);
        showGif = intent.getBooleanExtra(PhotoPicker.EXTRA_SHOW_GIF, true);
        ArrayList<String> given = intent.getStringArrayListExtra(PhotoPicker.EXTRA_SELECTED);
        selected = given != null ? new ArrayList<>(given) : new ArrayList<String>();

        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        Collections.sort(paths, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int c = Long.compare(new File(b).lastModified(), new File(a).lastModified());
                return c != 0 ? c : a.compareTo(b);
            }
        });
        Log.d("PhotoPicker", paths.size() + " images, max " + maxPickSize + ", selected " + selected);

        cellSize = getResources().getDisplayMetrics().widthPixels / columns;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        GridView grid = new GridView(this);
        grid.setTag("grid");
        grid.setNumColumns(columns);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public Object getItem(int position) {
                return paths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FrameLayout cell = (FrameLayout) convertView;
                if (cell == null) {
                    cell = new FrameLayout(PhotoPickerActivity.this);
                    cell.setLayoutParams(new GridView.LayoutParams(cellSize, cellSize));
                    ImageView image = new ImageView(PhotoPickerActivity.this);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cell.addView(image, new FrameLayout.LayoutParams(cellSize, cellSize));
                    TextView badge = new TextView(PhotoPickerActivity.this);
                    badge.setTextColor(Color.WHITE);
                    badge.setBackgroundColor(0xcc70c0f9);
                    badge.setGravity(Gravity.CENTER);
                    cell.addView(badge, new FrameLayout.LayoutParams(cellSize / 4, cellSize / 4, Gravity.TOP | Gravity.END));
                }
                String path = paths.get(position);
                ImageView image = (ImageView) cell.getChildAt(0);
                PhotoPicker.imageLoader.displayImage(PhotoPickerActivity.this, path, image, cellSize, cellSize);
                TextView badge = (TextView) cell.getChildAt(1);
                int index = selected.indexOf(path);
                badge.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
                badge.setText(String.valueOf(index + 1));
                image.setAlpha(index >= 0 ? 0.6f : 1f);
                return cell;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(paths.get(position));
            }
        });
        layout.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        countText = new TextView(this);
        bar.addView(countText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        okButton = new Button(this);
        okButton.setTag("ok");
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putStringArrayListExtra(PhotoPicker.EXTRA_RESULT, selected);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        bar.addView(okButton);
        layout.addView(bar);

        setContentView(layout);
        refreshCount();
    }

    private void collect(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file);
                continue;
            }
            String name = file.getName().toLowerCase(Locale.US);
            if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".webp")
                    || (showGif && name.endsWith(".gif"))) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    private void toggle(String path) {
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (maxPickSize == 1) {
            selected.clear();
            selected.add(path);
        } else if (selected.size() < maxPickSize) {
            selected.add(path);
        } else {
            Toast.makeText(this, "最大" + maxPickSize + "枚まで選択できます", Toast.LENGTH_SHORT).show();
        }
        adapter.notifyDataSetChanged();
        refreshCount();
    }

    private void refreshCount() {
        countText.setText(selected.size() + "/" + maxPickSize);
        okButton.setEnabled(!selected.isEmpty());
    }
}
