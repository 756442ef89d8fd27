/*
 * Runs the map screen, which other screens call back into through app.mainActivity. onCreate
 * registers this screen, reads a last known location if permission allows, and polls until
 * SolrevelActivity's sign-in yields a user. It then fetches the server user, whose reply may open
 * campaign, property or age screens, and requests the map. Each time the camera settles, loadSpots
 * asks the server for the visible area, and showSpots rebuilds the spot, sponsor and milk-shop
 * markers and the top cards from that reply. Tapping a marker opens a milk shop, or highlights a
 * spot and scrolls the cards to it.
 */
package jp.solrevel.app;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * メイン画面 (地図、トップのカード、メニュー)
 */
public class MainActivity extends SolrevelActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    static final String PLACES_API_KEY = "PLACES_API_KEY";

    AppController app;

    public GoogleMap mMap;
    public TextView badge;          // メニューボタンの未読数
    public TextView placeholder;    // 検索バー
    public Marker searchedMarker;   // 検索した場所のピン
    /**
     * Read once in onCreate; null without location permission or without a cached fix, and in that
     * case the map opens on a fixed point.
     */
    public Location mLastLocation;
    public FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * scaledDensity, which includes the user's font scale; it turns the server's scale_x and
     * scale_y into pixels.
     */
    public float density;
    public JSONObject json;         // 表示中の範囲のスポット (spots/map.json)
    public int comment_limit = 10;  // 評価後コメントの最低文字数
    /**
     * onResume shows the review request only while this is true, then sets it back to false.
     */
    public boolean isAnyAction = false;
    public View indicator;
    public PlacesClient placesClient;
    public RequestQueue mQueue;

    MenuLayout menuLayout;
    ViewPager scrollBox;

    // マーカー
    ArrayList<Marker> spotMarkers = new ArrayList<>();
    /**
     * Milk-shop markers with their row data; onMarkerClick scans this list to tell them apart from
     * spot markers.
     */
    ArrayList<MilkMarker> milkMarkers = new ArrayList<>();
    /**
     * Keyed by sponsor id, which has to equal a spot marker's title, the spot id, for
     * setMarkerIcon to find it.
     */
    HashMap<String, Sponsor> sponsors = new HashMap<>();
    /**
     * The highlighted spot marker; null after each rebuild because its marker was removed.
     */
    Marker targetMarker;

    /**
     * Main-thread handler that runs the waitAuth polling.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();

        app = (AppController) getApplication();
        // Set before anything else so that screens opened later find this one; onDestroy clears it
        // only while it still points here.
        app.mainActivity = this;

        mQueue = Volley.newRequestQueue(this, new MyHurlStack());
        // Places is set up once per process; a second MainActivity skips initialize and only
        // creates its own client.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), PLACES_API_KEY);
        }
        placesClient = Places.createClient(this);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.scaledDensity;

        badge = (TextView) findViewById(R.id.mainBadge);
        placeholder = (TextView) findViewById(R.id.placeholder);
        indicator = findViewById(R.id.indicator);
        menuLayout = (MenuLayout) findViewById(R.id.menuLayout);
        scrollBox = (ViewPager) findViewById(R.id.scrollBox);

        findViewById(R.id.menuButton).setOnClickListener(mClickListener);
        findViewById(R.id.listButton).setOnClickListener(mClickListener);
        findViewById(R.id.mapFavoriteButton).setOnClickListener(mClickListener);
        placeholder.setOnClickListener(mClickListener);

        // 現在地 (許可があるときだけ)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Tries GPS first, then network; both may return null, which leaves mLastLocation
            // null.
            mLastLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (mLastLocation == null) {
                mLastLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }

        // 認証 (SolrevelActivity) が終わってからユーザーと地図を読み込む
        handler.post(waitAuth);
    }

    /**
     * Re-posts itself every 100 ms on the main thread until mAuth has a user. If authed is already
     * true but there is still no user, it only logs and stops, so the user and the map are never
     * loaded.
     */
    private Runnable waitAuth = new Runnable() {
        @Override
        public void run() {
            if (mAuth.getCurrentUser() == null) {
                if (!authed) {
                    handler.postDelayed(this, 100);
                } else {
                    Log.d("debug", "signInAnonymously failed");
                }
                return;
            }
            // The user request and the map setup start together, and neither waits for the other.
            getSolrevelUser();
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // onMapReady comes later, and until then mMap is null, so moveCamera, loadSpots and
            // the favorite button must not run before it.
            mapFragment.getMapAsync(MainActivity.this);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // 何か操作をして戻ってきたら、一度だけレビューのお願い
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is stored before the screen starts, so the request shows at most once until app
        // data is cleared.
        if (isAnyAction && !pref.getBoolean("first_review_shown", false)) {
            isAnyAction = false;
            pref.edit().putBoolean("first_review_shown", true).apply();
            startActivity(new Intent(getApplication(), FirstReviewActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checked so that destroying an older instance does not unset a newer MainActivity that
        // already registered itself.
        if (app.mainActivity == this) {
            app.mainActivity = null;
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.menuButton:
                    menuLayout.setVisibility(View.VISIBLE);
                    menuLayout.bringToFront();
                    break;
                case R.id.listButton:
                    startActivity(new Intent(getApplication(), SpotListActivity.class));
                    overridePendingTransition(R.animator.in_right, R.animator.out_left);
                    break;
                case R.id.placeholder:
                    Intent intent = new Intent(getApplication(), SearchActivity.class);
                    intent.putExtra("mode", 1);
                    startActivity(intent);
                    break;
                case R.id.mapFavoriteButton:
                    // 地図の中心をお気に入りに
                    LatLng target = mMap.getCameraPosition().target;
                    // The fallback title is the raw coordinates, e.g. "1.5,2.5", used when the
                    // geocoder throws or finds no address.
                    String title = target.latitude + "," + target.longitude;
                    try {
                        // Asks for one address in the Japanese locale and uses its first line.
                        List<Address> addresses = new Geocoder(MainActivity.this, Locale.JAPAN).getFromLocation(target.latitude, target.longitude, 1);
                        if (addresses != null && addresses.size() > 0) {
                            title = addresses.get(0).getAddressLine(0);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Stores the title with the centre coordinates and the current zoom.
                    new FavoriteModel(MainActivity.this).insert(title, target.latitude, target.longitude, mMap.getCameraPosition().zoom);
                    break;
            }
        }
    };

    public void hideMenu() {
        hideMenu(true);
    }

    // animated: 閉じ方の指定 (どちらもすぐに閉じる)
    public void hideMenu(boolean animated) {
        menuLayout.setVisibility(View.GONE);
    }

    public void _refreshValues() {
        // Called right after app.solrevelUser is replaced in getSolrevelUser.
        menuLayout._refreshValues();
    }

    /**
     * サーバーのユーザーを取得して、メニューと起動時の画面を出す
     */
    public void getSolrevelUser() {
        // Needs a signed-in user; waitAuth only calls this once getCurrentUser() is non-null.
        String url = BuildConfig.MAMAMAPURL + "users/view.json?firebase_id=" + mAuth.getCurrentUser().getUid();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("debug", "user = " + response.toString());
                // Stored first, because other screens such as CommentActivity read
                // app.solrevelUser.
                app.solrevelUser = response;
                _refreshValues();
                try {
                    // キャンペーン、ユーザープロパティの質問 (返ってきたときだけ)
                    if (!response.isNull("campaign")) {
                        Intent intent = new Intent(getApplication(), CampaignActivity.class);
                        intent.putExtra("campaign", response.getJSONObject("campaign").toString());
                        startActivity(intent);
                    }
                    if (!response.isNull("user_property")) {
                        Intent intent = new Intent(getApplication(), UserPropertyActivity.class);
                        intent.putExtra("user_property", response.getJSONObject("user_property").toString());
                        startActivity(intent);
                    }
                    // 月齢が未設定なら一度だけお知らせ
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    JSONObject user = response.getJSONObject("User");
                    // The age_shown flag is saved before AgeActivity starts, so a user who never
                    // sets a birth date sees that screen only once.
                    if ((user.isNull("birth") || StringUtils.isBlank(user.getString("birth"))) && !pref.getBoolean("age_shown", false)) {
                        pref.edit().putBoolean("age_shown", true).apply();
                        startActivity(new Intent(getApplication(), AgeActivity.class));
                    }
                } catch (JSONException e) {
                    // A reply without "User" ends here, after any campaign or property screen has
                    // already started.
                    e.printStackTrace();
                    Log.d("debug", "getSolrevelUser JSONException!!");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("debug", "Response.ErrorListener!! url = " + url);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMarkerClickListener(this);
        // 地図が止まるたびに表示範囲のスポットを読み込む
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                loadSpots();
            }
        });
        if (mLastLocation != null) {
            // Both starting points use zoom 15, and this first move also ends in onCameraIdle,
            // which makes the first loadSpots call.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), 15));
        } else {
            // Fixed fallback centre, used when no last location is known.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.658, 139.701), 15));
        }
    }

    public void loadSpots() {
        // The visible box is sent as southwest lat1/lng1 and northeast lat2/lng2, plus the centre
        // as lat/lng.
        LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        LatLng center = mMap.getCameraPosition().target;
        String url = BuildConfig.MAMAMAPURL + "spots/map.json?lat1=" + bounds.southwest.latitude + "&lng1=" + bounds.southwest.longitude
                + "&lat2=" + bounds.northeast.latitude + "&lng2=" + bounds.northeast.longitude
                + "&lat=" + center.latitude + "&lng=" + center.longitude + "&firebase_id=" + mAuth.getCurrentUser().getUid();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Each reply replaces json; if replies arrive out of order, showSpots draws the
                // last one to arrive.
                json = response;
                showSpots();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("debug", "Response.ErrorListener!! url = " + url);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    // マーカーとカードを作り直す
    private void showSpots() {
        // Markers are removed from the map before the lists are cleared, because once the lists
        // are cleared there is no reference left to remove them.
        for (Marker marker : spotMarkers) {
            marker.remove();
        }
        for (MilkMarker milkMarker : milkMarkers) {
            milkMarker.marker.remove();
        }
        spotMarkers.clear();
        milkMarkers.clear();
        sponsors.clear();
        targetMarker = null;
        try {
            // スポンサー (id はマーカーのタイトル)
            JSONArray sponsorArray = json.getJSONArray("sponsors");
            for (int i = 0; i < sponsorArray.length(); i++) {
                JSONObject s = sponsorArray.getJSONObject(i);
                Sponsor sponsor = new Sponsor(s.getString("title"));
                sponsor.markerStatus = s.getString("status");
                for (int j = 0; j < s.getJSONArray("urls").length(); j++) {
                    sponsor.sponsorUrls.add(s.getJSONArray("urls").getString(j));
                }
                for (int j = 0; j < s.getJSONArray("focus_urls").length(); j++) {
                    sponsor.sponsorFocusUrls.add(s.getJSONArray("focus_urls").getString(j));
                }
                // A later sponsor with the same id replaces the earlier one.
                sponsors.put(s.getString("id"), sponsor);
            }

            // スポットのピン
            JSONArray markers = json.getJSONArray("markers");
            for (int i = 0; i < markers.length(); i++) {
                JSONObject markerJson = markers.getJSONObject(i);
                String camera = "";
                // An empty image_1 gives the plain pin; any other value adds the "_camera" suffix.
                if (!markerJson.getString("image_1").isEmpty()) {
                    camera = "_camera";
                }
                // e.g. class "A", size "B" and a photo give the drawable name "pin_a_b_camera",
                // and a drawable with that name must exist.
                String imageName = ("pin_" + markerJson.getString("class") + "_" + markerJson.getString("size") + camera).toLowerCase();
                // Server scale times density gives pixels, e.g. 30 × 2.0 = 60.0.
                double scaleX = markerJson.getDouble("scale_x") * density;
                double scaleY = markerJson.getDouble("scale_y") * density;
                // The title carries the spot id and the snippet carries "name,width,height";
                // setMarkerIcon, _getTargetMarker and onMarkerClick parse these back, so the
                // format must stay in step.
                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(markerJson.getDouble("lat"), markerJson.getDouble("lng")))
                        .title(markerJson.getString("id"))
                        .snippet(imageName + "," + scaleX + "," + scaleY)
                        .icon(getBitmap(imageName)));
                spotMarkers.add(marker);
                // Sets the unfocused icon and z-index, and starts MakeMarker for sponsored spots.
                setMarkerIcon(marker, false);
            }

            // 液体ミルク取扱店のピン
            JSONArray milks = json.getJSONArray("milks");
            for (int i = 0; i < milks.length(); i++) {
                JSONObject milk = milks.getJSONObject(i);
                HashMap<String, Object> data = new HashMap<>();
                Iterator<String> milkKeys = milk.keys();
                while (milkKeys.hasNext()) {
                    String key = milkKeys.next();
                    // JSON null becomes Java null; other values keep their org.json types.
                    data.put(key, milk.isNull(key) ? null : milk.get(key));
                }
                // Overwrites id with a Long, whatever its JSON type.
                data.put("id", milk.getLong("id"));
                // Clicks match milk markers by object, not by this "milk_<id>" title.
                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(milk.getDouble("lat"), milk.getDouble("lng")))
                        .title("milk_" + milk.getLong("id"))
                        .icon(getBitmap("pin_milk")));
                milkMarkers.add(new MilkMarker(marker, data));
            }

            // トップのカード (広告なし)
            scrollBox.removeAllViews();
            scrollBox.setAdapter(new TopSwipeAdapter(this, json.getJSONArray("recommends"), 999, density, null));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("debug", "showSpots JSONException!!");
        }
    }

    // 通常 / 選択中のアイコン。スポンサーはMakeMarkerで画像を重ねる
    private void setMarkerIcon(Marker marker, boolean focus) {
        // args[0] is the drawable name written by showSpots.
        String[] args = marker.getSnippet().split(",");
        // Null for spots without a sponsor entry.
        Sponsor sponsor = sponsors.get(marker.getTitle());
        if (focus) {
            // The focused pin is the same drawable scaled to the snippet's pixel size and drawn
            // above the others.
            marker.setIcon(_getTargetMarker(marker.getSnippet()));
            marker.setZIndex(1.0f);
        } else {
            marker.setIcon(getBitmap(args[0]));
            marker.setZIndex(0.0f);
        }
        if (sponsor != null) {
            // A focused sponsor gets the "focus" status and the focus URLs, while the others get
            // their own status and URLs; run() is called directly, not posted.
            new MakeMarker(this, marker, focus ? "focus" : sponsor.markerStatus, args[0], focus ? sponsor.sponsorFocusUrls : sponsor.sponsorUrls).run();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The search pin has no snippet, so it is handled here before setMarkerIcon would split a
        // null snippet.
        if (marker.getTitle().equals("searchedMarker")) {
            return true;
        }
        // 液体ミルク取扱店
        for (MilkMarker milkMarker : milkMarkers) {
            if (milkMarker.marker.equals(marker)) {
                Intent intent = new Intent(getApplication(), MilkActivity.class);
                intent.putExtra("languageCode", Locale.getDefault().getLanguage());
                // HashMap is Serializable, so the whole row goes through the intent.
                intent.putExtra("data", (HashMap<String, Object>) milkMarker.data);
                startActivity(intent);
                return true;
            }
        }
        // The previous highlight is undone before the new one is drawn.
        if (targetMarker != null) {
            setMarkerIcon(targetMarker, false);
        }
        setMarkerIcon(marker, true);
        targetMarker = marker;
        // カードをそのスポットへ
        try {
            JSONArray recommends = json.getJSONArray("recommends");
            for (int i = 0; i < recommends.length(); i++) {
                // Card spot ids are compared as strings with the marker title; no match leaves the
                // pager where it was.
                if (recommends.getJSONObject(i).getJSONObject("Spot").getString("id").equals(marker.getTitle())) {
                    scrollBox.setCurrentItem(i);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returning true also stops the map's default info window and camera move.
        return true;
    }

    public void openSpotDetail(int spot_id, String postImagePath) {
        Intent intent = new Intent(getApplication(), SpotDetailActivity.class);
        intent.putExtra("spot_id", spot_id);
        intent.putExtra("postImagePath", postImagePath);
        startActivity(intent);
    }

    // searched: 検索した場所としてピンを立てる
    public void moveCamera(double lat, double lng, float zoom, boolean searched) {
        // mMap must be ready before this is called.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
        if (searched) {
            // Only one search pin exists at a time.
            if (searchedMarker != null) {
                searchedMarker.remove();
            }
            searchedMarker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(lat, lng))
                    .title("searchedMarker")
                    .icon(getBitmap("pin_registration")));
        }
    }

    // 検索結果へ移動。座標がなければサーバーで場所を引く (PlaceLookupListener)
    public void movePlace(String placeID, double lat, double lng) {
        // (0, 0) is taken as no coordinates; any other pair, e.g. lat 0.0 and lng 10.0, moves
        // straight to zoom 16 with a search pin.
        if (lat != 0.0 || lng != 0.0) {
            moveCamera(lat, lng, 16.f, true);
            return;
        }
        // The error listener hides the spinner; on success the reply goes to PlaceLookupListener
        // with this screen and the place id.
        indicator.setVisibility(View.VISIBLE);
        String url = BuildConfig.MAMAMAPURL + "places/view.json?place_id=" + placeID + "&firebase_id=" + mAuth.getCurrentUser().getUid();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new PlaceLookupListener(this, placeID), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("debug", "Response.ErrorListener!! url = " + url);
                indicator.setVisibility(View.GONE);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    // solrevel://move?lat=..&lng=..&zoom=..[&title=..]
    public void moveDestination(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getQueryParameter("lat") == null || uri.getQueryParameter("lng") == null) {
            return;
        }
        String zoom = uri.getQueryParameter("zoom");
        moveCamera(Double.parseDouble(uri.getQueryParameter("lat")), Double.parseDouble(uri.getQueryParameter("lng")),
                zoom == null ? 16.f : Float.parseFloat(zoom), true);
        if (uri.getQueryParameter("title") != null) {
            // title only changes the search bar's text.
            placeholder.setText(uri.getQueryParameter("title"));
        }
    }

    // ピンの画像 (drawable名)
    public BitmapDescriptor getBitmap(String name) {
        // name must match a drawable in this package.
        return BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(name, "drawable", getPackageName())));
    }

    // 選択中のピン: "<drawable名>,<幅px>,<高さpx>" の大きさで
    public BitmapDescriptor _getTargetMarker(String snippet) {
        String[] args = snippet.split(",");
        // Decodes the full drawable, then scales it to the size from the snippet.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(args[0], "drawable", getPackageName()));
        // Rounded to whole pixels, e.g. "60.4" gives 60 and "60.5" gives 61.
        int width = (int) Math.round(Double.parseDouble(args[1]));
        int height = (int) Math.round(Double.parseDouble(args[2]));
        return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true));
    }
}
