/*
 * Lets the user pick a spot's location by moving a map; the camera's center, read each time the
 * camera stops, becomes lat and lng. The search button opens SearchActivity for a result. A chosen
 * place moves the map there, and when it has a place id, the Places client fills in its id, name
 * and address. The decide button sends the coordinates, the image path and the place JSON to
 * AddSpotActivity. A successful result from there closes this screen with RESULT_OK too.
 */
package jp.solrevel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * スポット投稿の場所選択。地図の中心が選んだ場所。検索 (SearchActivity) で選んだ場所があれば
 * その place_id, name, formatted_address を AddSpotActivity に渡す。
 * AddSpotActivity が RESULT_OK なら RESULT_OK で閉じる (ImagePostActivity も閉じる)。
 */
public class PlacePickerActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

    private static final String TAG = "PlacePickerActivity";
    /**
     * The request codes tell the two child screens apart in onActivityResult.
     */
    private static final int REQUEST_SEARCH = 1;
    private static final int REQUEST_ADDSPOT = 2;

    AppController app;
    private GoogleMap mMap;
    /**
     * Starts from the intent, then follows the camera center; these values are what the decide
     * button sends.
     */
    double lat;
    double lng;
    String postImagePath;
    // AddSpotActivity に渡す place (検索しなければ空)
    JSONObject place = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_picker);

        app = (AppController) getApplication();
        if (app.mainActivity == null) {
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.場所を指定する));

        Intent intent = getIntent();
        lat = intent.getDoubleExtra("lat", 0);
        lng = intent.getDoubleExtra("lng", 0);
        postImagePath = intent.getStringExtra("postImagePath");
        // Starts with an empty place, so AddSpotActivity receives the three keys, empty, even
        // without a search.
        setPlace("", "", "");

        Button searchButton = (Button) findViewById(R.id.searchButton);
        Button decideButton = (Button) findViewById(R.id.decideButton);
        searchButton.setOnClickListener(mClickListener);
        decideButton.setOnClickListener(mClickListener);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady; until then mMap is null, which moveCamera checks.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));
        // The idle listener is attached after the first move, so the first idle reports the
        // starting center.
        mMap.setOnCameraIdleListener(this);
    }

    // 地図が止まったら中心を選んだ場所にする
    @Override
    public void onCameraIdle() {
        // The target is read on idle rather than during a drag, so lat and lng change only once
        // the map has settled.
        lat = mMap.getCameraPosition().target.latitude;
        lng = mMap.getCameraPosition().target.longitude;
        Log.d(TAG, "onCameraIdle lat=" + lat + " lng=" + lng);
    }

    // 戻る
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.searchButton:
                    // mode 1 以外は結果を返す検索
                    Intent searchIntent = new Intent(getApplication(), SearchActivity.class);
                    searchIntent.putExtra("mode", 2);
                    startActivityForResult(searchIntent, REQUEST_SEARCH);
                    break;
                case R.id.decideButton:
                    Intent intent = new Intent(getApplication(), AddSpotActivity.class);
                    intent.putExtra("mode", 0);
                    intent.putExtra("lat", lat);
                    intent.putExtra("lng", lng);
                    intent.putExtra("postImagePath", postImagePath);
                    // The place is sent as a JSON string with place_id, name and
                    // formatted_address, which stay empty when no search result has set them.
                    intent.putExtra("place", place.toString());
                    startActivityForResult(intent, REQUEST_ADDSPOT);
                    break;
            }
        }
    };

    /**
     * A new object replaces the old one, so a later search fully overwrites an earlier name and
     * address.
     */
    private void setPlace(String placeID, String name, String address) {
        place = new JSONObject();
        try {
            place.put("place_id", placeID);
            place.put("name", name);
            place.put("formatted_address", address);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the coordinates even before the map is ready, so onMapReady then opens at the
     * searched place instead of the intent's.
     */
    private void moveCamera(double placeLat, double placeLng) {
        lat = placeLat;
        lng = placeLng;
        if (mMap != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(placeLat, placeLng), 17));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled search or add-spot screen leaves the current place and position as they are.
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == REQUEST_SEARCH) {
            final String placeID = data.getStringExtra("placeID");
            final String title = data.getStringExtra("title");
            double resultLat = data.getDoubleExtra("lat", 0);
            double resultLng = data.getDoubleExtra("lng", 0);
            Log.d(TAG, "search result placeID=" + placeID + " title=" + title + " lat=" + resultLat + " lng=" + resultLng);
            // isBlank treats null, empty and whitespace-only ids alike and sends them down the
            // coordinate-only branch.
            if (StringUtils.isBlank(placeID)) {
                // placeID の無い結果は座標だけ使う
                setPlace("", title, "");
                moveCamera(resultLat, resultLng);
            } else {
                // 住所と座標 (サジェストは 0) を Places から取る
                List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);
                FetchPlaceRequest request = FetchPlaceRequest.newInstance(placeID, placeFields);
                // The fetch runs in the background: until it succeeds, place still holds the
                // previous selection, and pressing decide meanwhile sends that.
                app.mainActivity.placesClient.fetchPlace(request).addOnSuccessListener((response) -> {
                    Place googlePlace = response.getPlace();
                    Log.i(TAG, "Place found: " + googlePlace.getName());
                    setPlace(googlePlace.getId(), googlePlace.getName(), googlePlace.getAddress());
                    moveCamera(googlePlace.getLatLng().latitude, googlePlace.getLatLng().longitude);
                }).addOnFailureListener((exception) -> {
                    // On failure, only an ApiException is logged; the map and the place stay as
                    // they were.
                    if (exception instanceof ApiException) {
                        Log.e(TAG, "Place not found: " + exception.getMessage());
                    }
                });
            }
        } else if (requestCode == REQUEST_ADDSPOT) {
            // 投稿できたら呼び出し元にも RESULT_OK を返して閉じる
            Intent intent = new Intent();
            // The empty Intent carries no data; only the OK code matters to the caller.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
