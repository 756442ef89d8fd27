/*
 * Shows a spot's images in a three-column grid of square cells, each side being the passed width
 * divided by three. onCreate parses the image array and computes the cell size once. The inner
 * adapter reads both fields for every cell and hands each imageUrl to Glide.
 */
package jp.solrevel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * スポット写真の一覧。spotImages は SpotImage の配列 (PhotoSwipeAdapter と同じ imageUrl)、
 * pwidth はスポット詳細の幅 (px)。3 列の正方形で並べる。
 */
public class PhotoCollectionActivity extends AppCompatActivity {

    /**
     * Used for both the column count and the width division, so changing it keeps the cells
     * square.
     */
    private static final int COLUMNS = 3;

    AppController app;
    JSONArray spotImages = new JSONArray();
    int cellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_collection);

        app = (AppController) getApplication();
        if (app.mainActivity == null) {
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.photo_collection_title));

        Intent intent = getIntent();
        // A missing width gives 0, so cellSize is 0 as well.
        int pwidth = intent.getIntExtra("pwidth", 0);
        try {
            // On a parse error the field keeps its empty array, and the grid shows no cells.
            spotImages = new JSONArray(intent.getStringExtra("spotImages"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // セルの一辺は幅の 1/3
        cellSize = pwidth / COLUMNS;

        GridView gridView = (GridView) findViewById(R.id.gridView);
        gridView.setNumColumns(COLUMNS);
        gridView.setColumnWidth(cellSize);
        gridView.setAdapter(new PhotoAdapter());
    }

    // 戻る
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return spotImages.length();
        }

        @Override
        public Object getItem(int position) {
            // optJSONObject returns null instead of throwing when the entry is not an object.
            return spotImages.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Recycled views already have the size and crop set below, so only new views need
            // them.
            if (convertView != null) {
                imageView = (ImageView) convertView;
            } else {
                imageView = new ImageView(PhotoCollectionActivity.this);
                imageView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            try {
                // Glide replaces any load still pending on a recycled view, so a late image from
                // an earlier position does not land in this cell.
                Glide.with(PhotoCollectionActivity.this)
                        .load(spotImages.getJSONObject(position).getString("imageUrl"))
                        .placeholder(R.drawable.placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imageView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return imageView;
        }
    }
}
