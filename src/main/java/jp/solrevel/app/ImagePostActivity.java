/*
 * Lets the user take or pick one photo, finds where it was taken, and offers nearby spots to post
 * it to. The location comes from the photo's EXIF GPS tags, or from the main activity's last
 * location when a coordinate is zero. Control runs from onCreate/onResume, which open the picker
 * once storage permission is granted, to onActivityResult. That method previews the photo and
 * queries nearby spots, listing them or opening PlacePickerActivity when none come back. A tapped
 * spot is handed to the main activity's spot detail with the photo path. mSelectPath and latlong
 * carry the choice between these steps.
 */
package jp.solrevel.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import cc.dagger.photopicker.PhotoPicker;
import cc.dagger.photopicker.picker.PhotoFilter;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.solrevel.app.imagloader.PicassoImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePostActivity extends SolrevelActivity implements AdapterView.OnItemClickListener {
    private static final int PERMISSIONS_REQUEST_CODE = 1;
    private static final String TAG = "AddImageActivity";
    ProgressBar indicator;
    /**
     * Replaced by the picker's result list. pickPlace and onItemClick read index 0, so they only
     * work after a photo has been chosen.
     */
    private ArrayList<String> mSelectPath = new ArrayList<>();
    /**
     * Starts with the storage read permission. On API 33 and later onCreate swaps in the
     * media-images permission before onResume first checks it.
     */
    private String[] mRequiredPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
    private RequestQueue mQueue;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Tracker mTracker;
    /**
     * Set when the permission dialog is shown, so onResume asks only once. On the next resume with
     * permission granted, the picker is reopened and the flag is cleared.
     */
    private boolean showPermission = false;
    ImageView selectImage;
    ListView list;
    TextView noteLabel;
    Button selectPlace;
    /**
     * Read from the launching intent. 1 opens the picker in camera mode; any other value opens the
     * gallery.
     */
    int tag;
    AppController app;
    /**
     * Filled only in onActivityResult. The place button that reads it stays hidden until then.
     */
    double[] latlong;
    private final int REQUEST_PLACEPICKER = 31;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_post);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        app = (AppController) this.getApplication();
        mTracker = app.getDefaultTracker();

        // The screen depends on the main activity for location, spot detail and menu hiding, so it
        // closes at once when there is none.
        if(app.mainActivity == null){
            this.finish();
            return;
        }

        // Stopped in onDestroy, so queued spot requests die with the screen.
        if(mQueue == null) mQueue = Volley.newRequestQueue(this, new MyHurlStack());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        tag = getIntent().getIntExtra("tag", 1);
        noteLabel = (TextView) findViewById(R.id.noteLabel);
        noteLabel.setVisibility(View.GONE);
        indicator = (ProgressBar) findViewById(R.id.progressBar);
        selectImage = (ImageView) findViewById(R.id.selectImage);
        list = (ListView) findViewById(R.id.listView);
        selectPlace = (Button) findViewById(R.id.selectPlace);
        // Hidden until the nearby-spots request ends, because latlong is not yet set before that.
        selectPlace.setVisibility(View.GONE);
        selectPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickPlace(latlong[0], latlong[1]);
            }
        });
        
        if (tag == 1) {
            actionBar.setTitle(getString(R.string.カメラから投稿));
            showImagePicker(true);
        } else {
            actionBar.setTitle(getString(R.string.画像から投稿));
            showImagePicker(false);
        }

        // This runs after the first showImagePicker call, but before onResume checks permissions,
        // so the check uses the right permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mRequiredPermissions[0] = Manifest.permission.READ_MEDIA_IMAGES;
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    /**
     * Does nothing without permission; onResume then requests it and calls this again. The picker
     * allows a single photo, no GIFs and 3 columns, and answers to onActivityResult with
     * REQUEST_SELECTED.
     */
    private void showImagePicker(boolean runCamera) {
        if (mPermissionsGranted) {
            PhotoPicker.init(new PicassoImageLoader(), null);
            PhotoPicker.load()
                    .filter(PhotoFilter.build().showGif(false))
                    .runCamera(runCamera)
                    .gridColumns(3)
                    .single()
                    .start(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPermissionsGranted = hasPermissions(this, mRequiredPermissions);
            // Example: first run without permission shows the dialog and sets showPermission. When
            // the user grants it, the following resume finds the permission granted with the flag
            // set and opens the picker.
            if (!mPermissionsGranted && !showPermission) {
                ActivityCompat.requestPermissions(this, mRequiredPermissions, PERMISSIONS_REQUEST_CODE);
                showPermission = true;
            }
        } else {
            // Before API 23 permissions are granted at install, so no dialog is needed.
            mPermissionsGranted = true;
        }
        if (mPermissionsGranted && showPermission) {
            // Only reached after a dialog was shown. When permission was already held, onCreate
            // opened the picker itself and this is skipped.
            showImagePicker(tag == 1);
            showPermission = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PhotoPicker.REQUEST_SELECTED) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    mSelectPath = data.getStringArrayListExtra(PhotoPicker.EXTRA_RESULT);
                    BitmapResizer resizer = new BitmapResizer(this);
                    String path = mSelectPath.get(0);
                    // The preview is resized to 200×200 and then rotated by the photo's EXIF
                    // orientation.
                    Bitmap selected = ExifUtil.rotateBitmap(path, resizer.resize(Uri.fromFile(new File(path)), 200, 200));

                    selectImage.setImageBitmap(selected);
                    ExifInterface ei = new ExifInterface(path);
                    Log.d(TAG, "Exif : " + ei.toString());
                    latlong = new double[2];
                    float[] latlongF = new float[2];
                    // When the photo has no GPS tags the array keeps its zeros, which triggers the
                    // fallback below.
                    ei.getLatLong(latlongF);
                    latlong[0] = latlongF[0];
                    latlong[1] = latlongF[1];
                    Log.d(TAG, "latlong=" + latlong[0] + "," + latlong[1]);
                    // If either coordinate is zero, the main activity's last known location is
                    // used instead, if it has one.
                    if ((latlong[0] == 0 || latlong[1] == 0)) {
                        if (app.mainActivity.mLastLocation != null) {
                            latlong[0] = (float) app.mainActivity.mLastLocation.getLatitude();
                            latlong[1] = (float) app.mainActivity.mLastLocation.getLongitude();
                        }
                    }

                    // Both still zero means no usable location. Dismissing the error dialog closes
                    // the screen.
                    if((latlong[0] == 0 && latlong[1] == 0)){
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.エラー))
                                .setMessage(getString(R.string.位置情報が取得できません))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .show();
                    } else {
                        // The query sends the coordinates and the signed-in user's id, so a
                        // signed-in user is required here.
                        String url = "https://app.example/spots/near_spots.json?lat=" + String.valueOf(latlong[0]) + "&lng=" + String.valueOf(latlong[1]) + "&firebase_id=" + mAuth.getCurrentUser().getUid();
                        Log.d(TAG, url);
                        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                ArrayList<JSONObject> items = new ArrayList<>();
                                try {
                                    Log.d(TAG, "response.length = " + response.length());
                                    // With results, the note and list show and a tap goes to
                                    // onItemClick. Example: 3 spots give 3 rows.
                                    if (response.length() > 0) {
                                        noteLabel.setVisibility(View.VISIBLE);
                                        for (int i = 0; i < response.length(); i++) {
                                            items.add(response.getJSONObject(i));
                                        }
                                        CustomArrayAdapter adapter = new CustomArrayAdapter(getApplicationContext(), items);
                                        list.setAdapter(adapter);
                                        list.setOnItemClickListener(ImagePostActivity.this);
                                    } else {
                                        // With no nearby spots the place picker opens by itself
                                        // after 200 ms.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                pickPlace(latlong[0], latlong[1]);
                                            }
                                        }, 200);
                                    }

                                    // Both branches show the manual place button and hide the
                                    // indicator, as a network error does.
                                    selectPlace.setVisibility(View.VISIBLE);
                                    selectPlace.setText(getString(R.string.場所を指定する));

                                    indicator.setVisibility(View.GONE);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d(TAG, "near_spots.json JSONException!!");
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d(TAG, "Response.ErrorListener!! near_spots.json. " + error.toString());
                                selectPlace.setVisibility(View.VISIBLE);
                                selectPlace.setText(getString(R.string.場所を指定する));
                                indicator.setVisibility(View.GONE);
                            }
                        });
                        // 20-second timeout, with Volley's default retry count and backoff.
                        request.setRetryPolicy(new DefaultRetryPolicy(
                                20000,
                                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        mQueue.add(request);
                    }

                } catch (IOException e) {
                    // Exif or resize failures are only printed. The screen stays open, with no
                    // preview and no spot request.
                    e.printStackTrace();
                }
            } else {
                // Cancelling the photo picker closes this screen.
                finish();
            }
        } else if (requestCode == REQUEST_PLACEPICKER) {
            // A confirmed place closes the screen. Cancelling leaves it open, so the user can tap
            // a listed spot or the button again.
            if(resultCode == Activity.RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (app.mainActivity != null) {
            app.mainActivity.hideMenu();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        // Each list item is a nearby-spot JSON object, and its "Spot" object holds the name and
        // id.
        final JSONObject spot = (JSONObject) listView.getAdapter().getItem(position);
        try {
            mFirebaseAnalytics.logEvent("画像投稿からスポット詳細開く", null);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("画像投稿")
                    .setAction("スポット詳細開く")
                    .setLabel(spot.getJSONObject("Spot").getString("name"))
                    .build());
            // The spot detail opens 400 ms later. This screen is already finished by then, because
            // finish below runs right away.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        app.mainActivity.openSpotDetail(spot.getJSONObject("Spot").getInt("id"), mSelectPath.get(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(TAG, "JSONException run in ImagePostActivity!!");
                    }
                }
            }, 400);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "JSONException onItemClick in ImagePostActivity!!");
        }
        // Runs even when the spot JSON cannot be read, so a bad item just closes the screen.
        this.finish();
    }

    /**
     * Lists nearby spots, one recommend_table_cell per item, showing the Spot name and reusing
     * recycled rows.
     */
    private class CustomArrayAdapter extends ArrayAdapter<JSONObject>{
        private LayoutInflater inflater;

        public CustomArrayAdapter(Context context, ArrayList<JSONObject> items){
            super(context, R.layout.recommend_table_cell, items);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) convertView = inflater.inflate(R.layout.recommend_table_cell, parent, false);
            try{
                JSONObject item = getItem(position);
                TextView spotName = (TextView) convertView.findViewById(R.id.spotName);
                spotName.setText(item.getJSONObject("Spot").getString("name"));
            }catch (JSONException e){
                e.printStackTrace();
                Log.d(TAG, "JSONException getView in ImagePostActivity!!");
            }

            return convertView;
        }
    }

    /**
     * Passes the centre coordinates and the chosen photo's path. The result comes back to
     * onActivityResult as REQUEST_PLACEPICKER.
     */
    private void pickPlace(double lat, double lng) {
        Intent intent = new Intent(getApplication(), PlacePickerActivity.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        intent.putExtra("postImagePath", mSelectPath.get(0));
        startActivityForResult(intent, REQUEST_PLACEPICKER);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue's dispatcher threads end with the screen.
        if (mQueue != null) {
            mQueue.stop();
        }
    }
}
