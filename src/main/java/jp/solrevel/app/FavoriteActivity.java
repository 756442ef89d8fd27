/*
 * Lists the saved favorites from FavoriteModel, newest first, and drives the main map activity
 * from them. A tap either opens a spot's detail or moves the camera to a stored position, then
 * closes this screen. A long tap asks for confirmation, deletes the row and rebuilds the list. The
 * screen depends on app.mainActivity being set and finishes during onCreate without it.
 */
package jp.solrevel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteActivity extends SolrevelActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private FirebaseAnalytics mFirebaseAnalytics;
    private Tracker mTracker;
    AppController app;
    FavoriteModel favoriteModel;
    ArrayList<HashMap<String,Object>> favorites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Obtain the shared Tracker instance.
        app = (AppController)getApplication();
        mTracker = app.getDefaultTracker();

        // 地図機能が使えない場合は閉じる
        if (app.mainActivity == null) {
            finish();
            // The return stops the rest of onCreate, which dereferences app.mainActivity. app is
            // assigned above before this finish(), which matters because the overridden finish()
            // reads app.mainActivity and skips hideMenu when it is null.
            return;
        }

        ActionBar ab = getSupportActionBar();
        ab.setTitle(getString(R.string.お気に入り));
        ab.setDisplayHomeAsUpEnabled(true);

        // データベースの準備
        favoriteModel = new FavoriteModel(this);

        // Set ListView
        loadListView();
        app.mainActivity.isAnyAction = true;
    }

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        // Every exit path, whether up navigation or a tap on an item, also hides the main
        // activity's menu, when there is one.
        if (app.mainActivity != null) {
            app.mainActivity.hideMenu();
        }
    }

    public void loadListView() {
        // favorites is reassigned before the adapter is built because CustomArrayAdapter hands
        // this field to ArrayAdapter in its constructor. Each call installs a fresh adapter
        // instead of updating the old one.
        favorites =  favoriteModel.list();
        Log.d("debug", "favorites = " + favorites.toString());
        final ListView listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(new CustomArrayAdapter(getApplicationContext()));
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    private class CustomArrayAdapter extends ArrayAdapter<HashMap<String,Object>> {
        private LayoutInflater inflater;

        public CustomArrayAdapter(Context context) {
            super(context,R.layout.favorite_table_cell,  favorites);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ビューを受け取る
            View view = convertView;
            if (view == null) {
                // 受け取ったビューがnullなら新しくビューを生成
                view = inflater.inflate(R.layout.favorite_table_cell, parent, false);
            }

            HashMap<String, Object> data =   getItem(position);

            TextView listContentText = (TextView) view.findViewById(R.id.address);
            // The row map holds spot_id as a Long, so it is parsed from its string form. For
            // example, Long 42 gives 42 and the plain title is shown, while 0 marks a non-facility
            // entry whose title goes through the favorite_listview format string.
            if (Integer.parseInt(data.get("spot_id").toString()) != 0 ) {
                listContentText.setText(data.get("title").toString()); //施設の場合
            } else {
                listContentText.setText(getString(R.string.favorite_listview, data.get("title").toString()));//施設以外の場合
            }

            return view;
        }
    }

    // セルをタップした時の処理
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final HashMap<String, Object> data = (HashMap<String, Object>) parent.getAdapter().getItem(position);

        if (data == null)
            return;

        int spot_id = Integer.parseInt(data.get("spot_id").toString());

        app.mainActivity.hideMenu();
        if (spot_id != 0) {
            app.mainActivity.openSpotDetail(spot_id, null);
        } else {
            // The row map stores zoom as a Double, so its string form is parsed back to a float,
            // for example "15.0" becomes 15.0f.
            app.mainActivity.moveCamera(Double.parseDouble(data.get("lat").toString()), Double.parseDouble(data.get("lng").toString()), Float.parseFloat(data.get("zoom").toString()), false);
        }
        // Through the override above, this finish() calls hideMenu() a second time after
        // navigation.
        finish();
    }

    // セルをロングタップした時の処理
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        final HashMap<String, Object> data = (HashMap<String, Object>) parent.getAdapter().getItem(position);

        new AlertDialog.Builder(FavoriteActivity.this).setTitle(getString(R.string.お気に入り)).setMessage(getString(R.string.confirm_favorite_message, data.get("title")))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rows are deleted by their primary key under "ID", not by spot_id, so
                        // entries whose spot_id is 0 can be removed too. The list is then rebuilt
                        // from the database.
                        favoriteModel.delete(Integer.parseInt(data.get("ID").toString()));
                        // リストビューを再生成
                        loadListView();
                    }
                })
                .setNegativeButton("Cancel",
                        null).show();

        // Returning true consumes the long press, so the ListView does not also deliver
        // onItemClick for it.
        return true;
    }

}
