/*
 * Runs a form that either submits a new spot or sends a revision request for an existing one,
 * chosen by the mode extra. onCreate reads coordinates, mode, spot id, an optional image path and
 * an optional place JSON from the intent and wires the views; in revision mode it also fetches the
 * existing spot to prefill the form. The map camera centre is the position that gets posted: the
 * user pans it, can jump back to the start point, or reverse-geocode it into the address field,
 * and indoor level changes preselect the floor. The checks array, the 21 check images and toolTips
 * share one index, and the two count fields keep the first two flags in step. The post button
 * validates the form, builds bracketed form parameters with an optional Base64 JPEG, and sends one
 * POST through the activity's Volley queue, finishing the screen on success.
 */
package jp.solrevel.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.IndoorBuilding;
import com.google.android.gms.maps.model.IndoorLevel;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSpotActivity extends SolrevelActivity implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GoogleMap.OnCameraMoveListener, GoogleMap.OnIndoorStateChangeListener {
    private GoogleMap mMap;
    private RequestQueue mQueue;
    AppController app;
    /**
     * Start position of the map; it is also where the revert button moves the camera back to. The
     * posted coordinates come from the camera, not from this field.
     */
    double lat;
    double lng;
    int mode; // 0 = 新規スポット追加, 1 = 修正依頼
    /**
     * Id of the spot being revised, read from the intent. It is used only in revision mode, to
     * build the fetch and revise URLs.
     */
    int spot_id;
    EditText spotName;
    RadioGroup spotPlace;
    EditText spotEtc;
    EditText nroomCount;
    EditText cstationCount;
    EditText spotAddress;
    EditText spotTel;
    EditText spotOpenHours;
    EditText spotComment;
    EditText imageComment;
    ImageView selectedImage;
    ProgressBar indicator;
    Button postButton;
    RelativeLayout revertView;
    /**
     * Path of a local image file passed in by the caller. When it is blank, the image area is
     * hidden and no image parameters are posted.
     */
    String postImagePath;
    /**
     * Filled in onCreate in check1..check21 order, so index k here matches checks[k] and
     * toolTips[k].
     */
    ArrayList<ImageView> checkImages = new ArrayList<ImageView>();
    /**
     * One on/off flag per option image, 21 entries, with 1 meaning selected. Index k is posted as
     * icon id k + 1. Entries 0 and 1 are also driven by the two count fields through
     * numFieldDidChange.
     */
    int checks[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Parsed from the optional place extra. It stays null when the extra is blank or not valid
     * JSON.
     */
    JSONObject place;
    /**
     * Labels shown by tapedCheck, indexed like checks and filled at the end of onCreate.
     */
    String[] toolTips = new String[21];
    /**
     * Set by onMapLoaded. Until then, onCameraMove does not show the revert control, so camera
     * moves during the initial load are ignored.
     */
    boolean isLoadedMap = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_spot);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Obtain the shared Tracker instance.
        app = (AppController) getApplication();
        mTracker = app.getDefaultTracker();

        // The post success path and the 400 ms delayed call both reach through app.mainActivity,
        // so the screen closes at once when it is absent.
        if (app.mainActivity == null) {
            finish();
            return;
        }
        if (mQueue == null) {
            // The queue belongs to this activity and is stopped in onDestroy.
            mQueue = Volley.newRequestQueue(this, new MyHurlStack());
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.スポット投稿));

        Intent intent = getIntent();
        // Missing extras default to 0. Mode 0 therefore covers both an absent extra and an
        // explicit new-spot request.
        lat = intent.getDoubleExtra("lat", 0);
        lng = intent.getDoubleExtra("lng", 0);
        mode = intent.getIntExtra("mode", 0);
        spot_id = intent.getIntExtra("spot_id", 0);
        postImagePath = intent.getStringExtra("postImagePath");
        // A malformed place string is only logged, which leaves place null.
        try {
            String placeString = intent.getStringExtra("place");
            if (!StringUtils.isBlank(placeString)) {
                place = new JSONObject(placeString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only new-spot mode swaps a zero coordinate for the fixed default position; in revision
        // mode the camera opens at whatever was passed in.
        if ((lat == 0 || lng == 0) && mode == 0) {
            lat = 35.689729;
            lng = 139.700464;
        }

        WorkaroundMapFragment mapFragment = (WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        // Without this, the enclosing ScrollView would take vertical drags meant for the map.
        // Disallowing interception lets the map receive the whole gesture.
        mapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });

        // The revert control starts hidden and shifted down 28 px. onCameraMove slides it to -28
        // when it is shown, and the click handler slides it back to 28.
        revertView = (RelativeLayout)findViewById(R.id.revertView);
        revertView.setOnClickListener(mClickListener);
        revertView.setVisibility(View.GONE);
        revertView.setTranslationY(28);

        View addressButton = findViewById(R.id.addressButton);
        addressButton.setOnClickListener(mClickListener);

        // Keeps the keyboard closed on entry, even though the first field is an EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        spotName = (EditText)findViewById(R.id.spotName);

        spotPlace = (RadioGroup)findViewById(R.id.spotPlace);

        spotEtc = (EditText)findViewById(R.id.spotEtc);

        nroomCount = (EditText)findViewById(R.id.nroomCount);

        cstationCount = (EditText)findViewById(R.id.cstationCount);

        spotAddress = (EditText)findViewById(R.id.spotAddress);

        spotTel = (EditText)findViewById(R.id.spotTel);

        imageComment = (EditText)findViewById(R.id.imageComment);

        spotOpenHours = (EditText)findViewById(R.id.spotOpenHours);

        spotComment = (EditText)findViewById(R.id.spotComment);

        selectedImage = (ImageView)findViewById(R.id.selectedImage);

        final TextView commentLabel = (TextView)findViewById(R.id.commentLabel);

        postButton = (Button)findViewById(R.id.postButton);
        postButton.setOnClickListener(mClickListener);

        indicator = (ProgressBar)findViewById(R.id.progressBar);
        indicator.setVisibility(View.GONE);

        spotPlace.setOnCheckedChangeListener(segconChanged);

        // Each count field feeds numFieldDidChange with its flag index: 0 for this field, 1 for
        // the next.
        nroomCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                numFieldDidChange(editable, 0);
            }
        });

        cstationCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                numFieldDidChange(editable, 1);
            }
        });

        // Resolves view ids check1..check21 by name. Each tag holds the 1-based number, which
        // tapedCheck turns back into an index. For example, check5 gets tag 5 and maps to
        // checks[4].
        int i = 1;
        while (i <= 21) {
            int id = getResources().getIdentifier("check" + String.valueOf(i), "id", getPackageName());
            checkImages.add((ImageView)findViewById(id));
            checkImages.get(i - 1).setOnClickListener(tapedCheck);
            checkImages.get(i - 1).setTag(i);
            i++;
        }

        // New-spot mode hides phone and opening hours and anchors the comment label below the
        // address button. The image-area rule set later replaces this BELOW anchor when an image
        // is present.
        if (mode == 0) {
            spotTel.setVisibility(View.GONE);
            spotOpenHours.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) commentLabel.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.addressButton);
            commentLabel.setLayoutParams(params);

            try {
                // The name and address are prefilled from the place JSON only when it carries a
                // non-blank place_id.
                if (!StringUtils.isBlank(place.getString("place_id"))) {
                    spotName.setText(place.getString("name"));
                    spotAddress.setText(place.getString("formatted_address"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mFirebaseAnalytics.logEvent("スポット投稿", null);

        } else {
            postButton.setText(getString(R.string.修正依頼する));
            actionBar.setTitle(getString(R.string.修正依頼));
            // Revision mode loads the current spot so the form starts with its saved values.
            final String url = "https://nursing-rooms.example/spots/get_spot/" + spot_id + ".json?firebase_id=" + mAuth.getCurrentUser().getUid();
            mQueue.add(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener < JSONObject > () {
                @Override
                public void onResponse(JSONObject object) {
                    try {
                        JSONObject data = object.getJSONObject("spot");

                        spotName.setText(data.getJSONObject("Spot").getString("name"));

                        spotEtc.setText(data.getJSONObject("Spot").getString("place"));

                        // org.json's getString returns the text "null" for a JSON null, so that
                        // text is filtered out here instead of being shown in the field.
                        if (!data.getJSONObject("Spot").getString("nroom_count").equals("null")) {
                            // Setting this text fires the count watcher, which also turns
                            // checks[0] on or off.
                            nroomCount.setText(data.getJSONObject("Spot").getString("nroom_count"));
                        }

                        if (!data.getJSONObject("Spot").getString("cstation_count").equals("null")) {
                            cstationCount.setText(data.getJSONObject("Spot").getString("cstation_count"));
                        }

                        spotAddress.setText(data.getJSONObject("Spot").getString("address"));

                        spotTel.setText(data.getJSONObject("Spot").getString("tel"));

                        if (!StringUtils.isBlank(data.getJSONObject("Spot").getString("open_hours")) && !data.getJSONObject("Spot").getString("open_hours").equals("null")) {
                            spotOpenHours.setText(data.getJSONObject("Spot").getString("open_hours"));
                        }

                        // If the saved place text equals one of the radio labels, that button is
                        // checked and the free-text field is cleared. The last child is left out
                        // of the search because it is the free-text choice.
                        int i = 0;
                        while (i < spotPlace.getChildCount() - 1) {
                            RadioButton button = (RadioButton) spotPlace.getChildAt(i);
                            if (spotEtc.getText().toString().equals(button.getText().toString())) {
                                spotPlace.check(button.getId());
                                spotEtc.setText("");
                                spotEtc.setVisibility(View.GONE);
                                break;
                            }
                            i++;
                        }

                        Log.d("debug", "spot = " + data.toString());

                        // Each Icon entry carries a 1-based id. Id j sets checks[j - 1] and swaps
                        // in the matching on drawable, so id 3 marks checks[2].
                        i = 0;
                        while (i < data.getJSONArray("Icon").length()) {
                            final int j = data.getJSONArray("Icon").getJSONObject(i).getInt("id");
                            checks[j - 1] = 1;
                            int id = getResources().getIdentifier("addspot_optionon_status" + String.valueOf(j), "drawable", getPackageName());
                            checkImages.get(j - 1).setImageResource(id);
                            i++;
                        }

                        spotOpenHours.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("debug", "loadSpot JSONException!!");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("debug", "Response.ErrorListener!! url = " + url);
                }
            }));

            mFirebaseAnalytics.logEvent("スポット修正依頼", null);
        }

        // The preview is resized to 200 by 200 and rotated from the file's EXIF data; the upload
        // is built again at 800 by 800 when posting. When there is an image, the comment label is
        // anchored below the image area.
        if (!StringUtils.isBlank(postImagePath)) {
            BitmapResizer bitmapResizer = new BitmapResizer(this);
            try {
                Bitmap bitmap = bitmapResizer.resize(Uri.fromFile(new File(postImagePath)), 200, 200);
                bitmap = ExifUtil.rotateBitmap(postImagePath,bitmap);
                selectedImage.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) commentLabel.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.imageArea);
            commentLabel.setLayoutParams(params);
        } else {
            findViewById(R.id.imageArea).setVisibility(View.GONE);
        }

        // The order must match check1..check21, because tapedCheck reads toolTips[tag - 1].
        toolTips[0] = getString(R.string.授乳室);
        toolTips[1] = getString(R.string.オムツ替え台);
        toolTips[2] = getString(R.string.お湯);
        toolTips[3] = getString(R.string.女性限定);
        toolTips[4] = getString(R.string.個室以外は男性可);
        toolTips[5] = getString(R.string.ベビーカー貸出);
        toolTips[6] = getString(R.string.ベビーチェア);
        toolTips[7] = getString(R.string.キッズスペース_遊び場);
        toolTips[8] = getString(R.string.電子レンジ);
        toolTips[9] = getString(R.string.シンク_洗面台);
        toolTips[10] = getString(R.string.おむつ用ゴミ箱);
        toolTips[11] = getString(R.string.広々スペース);
        toolTips[12] = getString(R.string.自販機);
        toolTips[13] = getString(R.string.身長体重計);
        toolTips[14] = getString(R.string.トイレ内にベビー専用チェア);
        toolTips[15] = getString(R.string.トイレ内ベビーカー可);
        toolTips[16] = getString(R.string.子供用補助便座);
        toolTips[17] = getString(R.string.ペーパーシート);
        toolTips[18] = getString(R.string.着替え台);
        toolTips[19] = getString(R.string.授乳室内にベビーカー可);
        toolTips[20] = getString(R.string.キッズトイレ);

    }

    /**
     * Leaves without setting a result.
     */
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // 現在地ボタン
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
        // Zoom 17 here matches the zoom the revert control uses, so reverting returns to the same
        // view.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));
        mMap.setOnMapLoadedCallback(this);
        mMap.setOnCameraMoveListener(this);
        mMap.setOnIndoorStateChangeListener(this);
    }

    // カメラの状態が変わった
    @Override
    public void onCameraMove() {
        Log.d("debug", "---onCameraMove (didChangeCameraPosition)----");
        // The control is shown at most once per revert cycle, because it is only considered while
        // it is GONE.
        if (isLoadedMap && revertView.getVisibility() == View.GONE) {
            // 変更されている場合 &&まだ戻す要素が表示されていないなら
            double lat1 = Math.floor(lat * 10000000)/10000000;
            double lat2 = Math.floor(mMap.getCameraPosition().target.latitude * 10000000)/10000000;

            Log.d("debug", "lat1=" + lat1);
            Log.d("debug", "lat2=" + lat2);

            if (lat1 != lat2) {
                revertView.setVisibility(View.VISIBLE);
                revertView.animate().translationY(-28).setDuration(300).start();
            }
        }
    }

    // マップを読み込み完了した
    @Override
    public void onMapLoaded () {
        Log.d("debug", "---onMapLoaded----");
        isLoadedMap = true;
    }

    /**
     * One listener handles the address, revert and post buttons, dispatched on the view id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.addressButton:
                    indicator.setVisibility(View.VISIBLE);
                    Locale locale = Locale.getDefault();
                    Geocoder geocoder = new Geocoder(AddSpotActivity.this, locale);
                    try {
                        // Asks the Geocoder for a single result at the current camera centre, in
                        // the default locale.
                        List<Address> addressList = geocoder.getFromLocation(
                                mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude, 1);

                        if (!addressList.isEmpty()) {
                            Log.d("debug", addressList.toString());
                            Address address = addressList.get(0);
                            String addr1 = address.getAddressLine(0);
                            // Strips a postal code of the form 〒digits-digits, then a leading
                            // country name with an optional comma or 、, and trims whatever space
                            // is left.
                            Pattern p1 = Pattern.compile("〒\\d+-\\d+");
                            Matcher m1 = p1.matcher(addr1);
                            String a1 = m1.replaceAll("");
                            Pattern p2 = Pattern.compile("日本,?、?");
                            Matcher m2 = p2.matcher(a1);
                            String a2 = m2.replaceAll("");
                            a2 = a2.trim();
                            spotAddress.setText(a2);
                        }
                    } catch(IOException e) {
                        e.printStackTrace();
                        Toast.makeText(AddSpotActivity.this, getString(R.string.住所が取得できませんでした), Toast.LENGTH_SHORT).show();
                    }
                    indicator.setVisibility(View.GONE);
                    break;

                case R.id.revertView:
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));
                    // withEndAction is available only from JELLY_BEAN. On older versions the
                    // control is slid back but not set to GONE.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        revertView.animate().translationY(28).setDuration(300)
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        revertView.setVisibility(View.GONE);
                                    }
                                }).start();
                    } else {
                        revertView.animate().translationY(28).setDuration(300).start();
                    }
                    break;

                case R.id.postButton:
                    // Validation runs in this order and stops at the first failure with an error
                    // dialog, so nothing is sent until every check passes.
                    if (StringUtils.isBlank(spotName.getText().toString())) {
                        dispErrorAlert(getString(R.string.スポット名を入力して下さい));
                        return;
                    }

                    if (checks[0] == 0 && checks[1] == 0) {
                        dispErrorAlert(getString(R.string.授乳室_オムツ替え台のどちらかを選択して下さい));
                        return;
                    }

                    // When the first option is on, its room count must be non-blank and not
                    // exactly "0".
                    if (checks[0] != 0 && (StringUtils.isBlank(nroomCount.getText().toString().trim()) || nroomCount.getText().toString().equals("0"))) {
                        dispErrorAlert(getString(R.string.授乳室の部屋数を入力して下さい));
                        return;
                    }

                    // Numeric counts of 21 or more are rejected: "21" fails, "20" passes.
                    // Non-numeric text skips this check because isNumeric fails first.
                    if (StringUtils.isNotEmpty(nroomCount.getText().toString()) && StringUtils.isNumeric(nroomCount.getText().toString()) && Integer.parseInt(nroomCount.getText().toString()) >= 21) {
                        dispErrorAlert(getString(R.string.over_nroom));
                        return;
                    }

                    if (checks[1] != 0 && (StringUtils.isBlank(cstationCount.getText().toString().trim()) || cstationCount.getText().toString().equals("0"))) {
                        dispErrorAlert(getString(R.string.おむつ台数を入力して下さい));
                        return;
                    }

                    // Same rule for the second count, with a limit of 30: "31" fails, "30" passes.
                    if (StringUtils.isNotEmpty(cstationCount.getText().toString()) && StringUtils.isNumeric(cstationCount.getText().toString()) && Integer.parseInt(cstationCount.getText().toString()) >= 31) {
                        dispErrorAlert(getString(R.string.over_cstation));
                        return;
                    }

                    if (StringUtils.isBlank(spotAddress.getText().toString())) {
                        dispErrorAlert(getString(R.string.住所を入力して下さい));
                        return;
                    }

                    RadioButton selectedPlace = (RadioButton)findViewById(spotPlace.getCheckedRadioButtonId());
                    String place = "";

                    // The free-text field supplies the place only when the spotPlaceOther button
                    // is checked; otherwise the button's label is posted.
                    if (selectedPlace.getId() != R.id.spotPlaceOther) {
                        place = selectedPlace.getText().toString();
                    } else {
                        place = spotEtc.getText().toString();
                    }

                    Log.d("debug", "place=" + place);

                    // The posted position is wherever the user has panned the map, not the
                    // coordinates from the intent.
                    String _lat = String.valueOf(mMap.getCameraPosition().target.latitude);
                    String _lng = String.valueOf(mMap.getCameraPosition().target.longitude);

                    String postURL;
                    final Map<String, String> postParams = new HashMap<String, String>();
                    // A JSONException anywhere in here, for example from the user JSON, is only
                    // logged. The request is not sent and the button is never disabled.
                    try {
                        postParams.put("data[Spot][user_id]", app.solrevelUser.getJSONObject("User").getString("id"));
                        postParams.put("data[Spot][name]", spotName.getText().toString().trim());
                        postParams.put("data[Spot][place]", place);
                        postParams.put("data[Spot][nroom_count]", nroomCount.getText().toString().trim());
                        postParams.put("data[Spot][cstation_count]", cstationCount.getText().toString().trim());
                        postParams.put("data[Spot][address]", spotAddress.getText().toString().trim());
                        postParams.put("data[Spot][tel]", spotTel.getText().toString().trim());
                        postParams.put("data[Spot][_lat]", _lat);
                        postParams.put("data[Spot][_lng]", _lng);
                        postParams.put("data[Spot][isSpotComment]", "1");
                        postParams.put("data[Spot][comment]", spotComment.getText().toString().trim());

                        // Only selected flags are sent, keyed by their 0-based index with the
                        // 1-based id as the value. For example, checks[0] and checks[3] set give
                        // data[Icon][0]=1 and data[Icon][3]=4.
                        for (int i = 0; i < checks.length; i++) {
                            if (checks[i] == 1) {
                                postParams.put("data[Icon][" + i + "]", String.valueOf(i + 1));
                            }
                        }

                        // 投稿画像
                        if (!StringUtils.isBlank(postImagePath)) {
                            Context context = getBaseContext();
                            BitmapResizer bitmapResizer = new BitmapResizer(context);

                            Bitmap bitmap = null;
                            Uri uri = Uri.fromFile(new File(postImagePath));
                            // A resize or rotate failure aborts the whole post with an error
                            // dialog, before the button is disabled.
                            try {
                                bitmap = bitmapResizer.resize(uri, 800, 800);
                                bitmap = ExifUtil.rotateBitmap(postImagePath,bitmap);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.d("debug", "bitmapResizer.resize or ExifUtil.rotateBitmap Error!");
                                dispErrorAlert(getString(R.string.投稿できませんでした));
                                return;
                            }

                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // The JPEG is written at quality 100, and Base64.DEFAULT wraps the
                            // encoded text with line breaks.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            byte[] imageBytes = bos.toByteArray();
                            String image = Base64.encodeToString(imageBytes, Base64.DEFAULT);

                            postParams.put("data[Image][data]", image);
                            postParams.put("data[Image][comment]", imageComment.getText().toString());

                        }

                        // The button stays disabled until the server answers with a rejection or
                        // the request fails. The success paths finish the activity instead of
                        // re-enabling it.
                        postButton.setEnabled(false);

                        indicator.setVisibility(View.VISIBLE);

                        // The completion analytics events are logged when the request is queued,
                        // before any answer arrives.
                        if (mode == 0) {
                            postURL = "https://nursing-rooms.example/spots/add_form.json?firebase_id=" + mAuth.getCurrentUser().getUid();
                            mFirebaseAnalytics.logEvent("スポット投稿完了", null);
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("スポット投稿").setAction("完了").build());
                        } else {
                            postURL = "https://nursing-rooms.example/spots/revise/" + String.valueOf(spot_id) + ".json?firebase_id=" + mAuth.getCurrentUser().getUid();
                            // Opening hours and a month value computed from the user's birth field
                            // are sent only with revision requests.
                            postParams.put("data[Spot][open_hours]", spotOpenHours.getText().toString());

                            Context context = getApplicationContext();
                            BabyAge babyAge = new BabyAge(context);
                            postParams.put("data[Spot][month]", String.valueOf(babyAge.month(app.solrevelUser.getJSONObject("User").getString("birth"))));

                            mFirebaseAnalytics.logEvent("スポット修正依頼完了", null);
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("スポット修正依頼").setAction("完了").build());
                        }

                        Response.Listener listener = new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject object) {
                                try {
                                    Log.d("debug", "object = " + object.toString());
                                    // New-spot success means a non-blank, non-"null" spot_id in
                                    // the answer. The screen finishes, and 400 ms later the main
                                    // activity opens that spot.
                                    if (mode == 0) {
                                        if (!StringUtils.isBlank(object.getString("spot_id")) && !object.getString("spot_id").equals("null")) {
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        app.mainActivity.openSpotDetail(Integer.parseInt(object.getString("spot_id")), null);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }, 400);
                                            Intent intent = new Intent();
                                            setResult(Activity.RESULT_OK, intent);
                                            finish();
                                        } else {
                                            postButton.setEnabled(true);
                                            indicator.setVisibility(View.GONE);
                                            dispErrorAlert(getString(R.string.投稿できませんでした));
                                        }
                                    } else {
                                        // Revision success means a non-blank message. It is shown
                                        // in a dialog, and the screen finishes only when OK is
                                        // pressed.
                                        if (!StringUtils.isBlank(object.getString("message")) && !object.getString("message").equals("null")) {
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(AddSpotActivity.this);
                                            alertDialog.setTitle(getString(R.string.修正依頼));
                                            alertDialog.setMessage(object.getString("message"));
                                            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent();
                                                    setResult(Activity.RESULT_OK, intent);
                                                    finish();
                                                }
                                            });
                                            alertDialog.show();
                                        } else {
                                            postButton.setEnabled(true);
                                            indicator.setVisibility(View.GONE);
                                            dispErrorAlert(getString(R.string.修正依頼できませんでした));
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        Response.ErrorListener errorListener = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d("debug", "Response.ErrorListener!!");
                                postButton.setEnabled(true);
                                indicator.setVisibility(View.GONE);
                                dispErrorAlert(getString(mode == 0 ? R.string.投稿できませんでした : R.string.修正依頼できませんでした));
                            }
                        };
                        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, postURL, postParams, listener, errorListener);
                        // 20000 ms timeout with zero retries, so the POST is sent once and a
                        // timeout goes straight to errorListener.
                        int socketTimeout = 20000; // 20秒
                        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                        jsObjRequest.setRetryPolicy(policy);
                        mQueue.add(jsObjRequest);
                        app.mainActivity.isAnyAction = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        }
    };

    private View.OnClickListener tapedCheck = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            ImageView check = (ImageView)view;
            // The tag holds the 1-based number set in onCreate, so tag 9 addresses checks[8] and
            // toolTips[8].
            int i = Integer.parseInt(check.getTag().toString());
            // Tapping flips the flag and swaps between the on and off drawables with the same
            // number.
            if (checks[i - 1] == 0) {
                checks[i - 1] = 1;
                int id = getResources().getIdentifier("addspot_optionon_status" + String.valueOf(i), "drawable", getPackageName());
                check.setImageResource(id);
            } else {
                checks[i - 1] = 0;
                int id = getResources().getIdentifier("addspot_optionoff_status" + String.valueOf(i), "drawable", getPackageName());
                check.setImageResource(id);
            }

            int anchorGravity = Gravity.TOP;
            // Options 9 to 21 show their tooltip below the image, and options 1 to 8 above it.
            if (i >= 9) {
                anchorGravity = Gravity.BOTTOM;
            }

            SimpleTooltip tooltip = new SimpleTooltip.Builder(AddSpotActivity.this)
                    .anchorView(check)
                    .text(toolTips[i - 1])
                    .gravity(anchorGravity)
                    .animated(true)
                    .textColor(Color.WHITE)
                    .backgroundColor(0xcc70c0f9)
                    .arrowColor(0xee70c0f9)
                    .transparentOverlay(true)
                    .build();

            tooltip.show();

        }
    };

    private RadioGroup.OnCheckedChangeListener segconChanged = new RadioGroup.OnCheckedChangeListener (){
        @Override
        public void onCheckedChanged (RadioGroup group,int checkedId){
            // The free-text place field is visible only while the spotPlaceOther button is
            // checked.
            if (checkedId == R.id.spotPlaceOther) {
                spotEtc.setVisibility(View.VISIBLE);
            } else {
                spotEtc.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onIndoorBuildingFocused() {
        return;
    }

    @Override
    public void onIndoorLevelActivated(IndoorBuilding building) {
        int levelIndex = building.getActiveLevelIndex();
        Log.d("debug", "a=" + levelIndex);
        IndoorLevel levelDescriptor = building.getLevels().get(levelIndex);
        String levelName = levelDescriptor.getName();
        Log.d("debug", "floor=" + levelName);

        if (StringUtils.isNumeric(levelName)) {
            levelName += "F";
        }

        int i = 0;
        boolean isMatch = false;
        // The last child is skipped here, as in the prefill loop, because it is the free-text
        // choice.
        while (i < spotPlace.getChildCount() - 1) {
            RadioButton button = (RadioButton) spotPlace.getChildAt(i);
            if (button.getText().toString().equals(levelName)) {
                spotPlace.check(button.getId());
                spotEtc.setText("");
                spotEtc.setVisibility(View.GONE);
                isMatch = true;
                break;
            }
            i++;
        }
        // With no matching label, the last radio button is checked and the level name is put into
        // the free-text field.
        if (!isMatch) {
            RadioButton button = (RadioButton) spotPlace.getChildAt(spotPlace.getChildCount() - 1);
            spotPlace.check(button.getId());
            spotEtc.setText(levelName);
            spotEtc.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps checks[i] and its image in step with a count field. Blank text or exactly "0" turns
     * the flag off, and any other text turns it on. For example, typing "3" into nroomCount sets
     * checks[0] to 1.
     */
    private void numFieldDidChange(Editable editable, int i) {
        if (StringUtils.isBlank(editable.toString()) || editable.toString().equals("0")) {
            checks[i] = 0;
            int id = getResources().getIdentifier("addspot_optionoff_status" + String.valueOf(i + 1), "drawable", getPackageName());
            checkImages.get(i).setImageResource(id);
        } else {
            checks[i] = 1;
            int id = getResources().getIdentifier("addspot_optionon_status" + String.valueOf(i + 1), "drawable", getPackageName());
            checkImages.get(i).setImageResource(id);
        }
    }

    /**
     * Shows a dialog whose OK button only dismisses it; callers return right after calling this.
     */
    private void dispErrorAlert(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(AddSpotActivity.this);
        alert.setTitle(getString(R.string.入力エラー));
        alert.setMessage(message);
        alert.setPositiveButton("OK", null);
        alert.show();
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
