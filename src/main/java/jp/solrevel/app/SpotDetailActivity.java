/*
 * Shows one spot in detail. The spot's JSON is fetched by id, its HTML is rendered in a WebView,
 * its photos go into a swipeable pager, and nearby spots appear both as map markers and as a swipe
 * list whose selection is kept in step with the highlighted marker. loadSpot stores the response
 * in the shared json field and then requests the map, so onMapReady, the click handlers and the
 * WebView URL dispatcher all depend on that field being filled first. Links in the page that use
 * the solrevel scheme are intercepted and turned into native actions: tooltips, likes, phone
 * dialogs, and opening the comment, rating, photo and change-request screens. When those screens
 * return RESULT_OK, onActivityResult runs loadSpot again, which repeats the fetch, the marker
 * rebuild and the page load, and may then show a questionnaire or a one-tap comment screen.
 */
package jp.solrevel.app;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.viewpagerindicator.CirclePageIndicator;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map-ready callback and marker click listener. onMapReady registers this instance
 * with setOnMarkerClickListener only after the markers have been built from the response JSON.
 */
public class SpotDetailActivity extends SolrevelActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    private static final String TAG = "SpotDetailActivity";
    /**
     * Assigned in onMapReady and set back to null in onDestroy. It is null from onCreate until the
     * map fragment delivers the map, which happens only after the first spot response has arrived.
     */
    public GoogleMap mMap = null;
    /**
     * Filled from the WebView page title in onPageFinished, so it reflects the HTML delivered
     * inside the spot JSON.
     */
    String spot_title = "";
    /**
     * Filled from the response's "questions" array only while the list is still empty, so reloads
     * after returning from other screens do not append duplicates. showQuestions passes this list
     * to QuestionsActivity.
     */
    ArrayList<Question> questions = new ArrayList<Question>();
    TopSwipeAdapter adapter;
    /**
     * Created on the main thread during construction, so Runnables that ProgressBarTimerTask posts
     * from the Timer's background thread run on the UI thread and may touch the progress bar.
     */
    private Handler progressHandler = new Handler();
    private ProgressBarTimerTask timerTask = null;
    ProgressBar progressBar;

    /**
     * Replaced on every startIndicatorImage call and cancelled by stopIndicatorImage and
     * onDestroy. At most one timer drives the progress bar at a time.
     */
    private Timer timer = null;
    WrapContentWebView webView;

    AppController app;
    AdView bannerView;
    View bgView;
    Button closeButton;
    /**
     * Scroll offset in pixels at which the photo area counts as scrolled past. viewScroll compares
     * the current scroll position against it to decide whether the head bar may appear.
     */
    double defaultPhotoViewHeight;
    /**
     * Taken from scaledDensity and used to turn layout constants into pixels. For example, with a
     * value of 3.0 the 60-unit head bar offset becomes 180 px.
     */
    double density;
    Button favoriteButton;
    FavoriteModel favoriteModel;
    Typeface font;
    RelativeLayout headBarView;
    ImageView indicatorImageView;
    boolean isThankYou;
    public FirebaseAnalytics mFirebaseAnalytics;
    private RequestQueue mQueue;
    public Tracker mTracker;
    FrameLayout mapAreaView;
    RelativeLayout noPhotoView;
    CirclePageIndicator pageControl;
    ViewPager pageViewer;
    PhotoSwipeAdapter photoAdapter;
    RelativeLayout photoView;
    /**
     * Optional image path from the launching intent. openCameraModal forwards it to
     * AddImageActivity, and the delayed auto-open in onCreate clears it afterwards, so later
     * camera opens pass null.
     */
    String postImagePath;
    ViewPager scrollBox;
    ObservableScrollView scrollView;
    /**
     * Pin for the spot itself. onMarkerClick recognises it by the title "searchedMarker" and
     * ignores taps on it, because it has no entry in the swipe list.
     */
    public Marker searchedMarker;
    Button shareButton;
    RelativeLayout spotDetailView;
    /**
     * Read from the intent with a default of 0 when the extra is missing. It is used in every
     * request URL, the favorite table and all child screens.
     */
    int spot_id;
    ImageView statusIcon;
    Button thumbButton;
    /**
     * Blocks a second share tap while a short dynamic link is being built. It is reset only in the
     * completion listener, which runs for both success and failure.
     */
    private boolean clickedShare = false;

    /**
     * Releases what this screen holds: it stops the WebView's scheduling, empties photo bitmaps,
     * drops references, cancels the progress timer, stops the request queue and strips drawables
     * from the view tree.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        Log.d("debug4", "SpotDetail onDestroy!!");

        if(webView != null) {
            // The flag is set on the view object itself, so it still reaches the WebView that
            // stays attached to the layout after this field is cleared.
            webView.stopSchedule = true;
            webView = null;
        }

        if(photoAdapter != null) {
            // Each page ImageView in the photo adapter loses both its drawable and its bitmap
            // before the list is emptied, so the images are no longer referenced from the adapter.
            for(int i=0; i < photoAdapter.images.size(); i++) {
                photoAdapter.images.get(i).setImageDrawable(null);
                photoAdapter.images.get(i).setImageBitmap(null);
            }

            photoAdapter.images.clear();
            photoAdapter = null;
        }

        if(adapter != null) {
            adapter = null;
        }

        if(mMap != null) {
            mMap = null;
        }

        if(json != null) {
            json = null;
        }

        // The list is set to null only when it had entries. An empty list stays allocated, so
        // later code that checks questions.size() still finds an object in that case.
        if(questions.size() > 0) {
            questions.clear();
            questions = null;
        }

        if(spotMarkers.size() > 0) {
            spotMarkers.clear();
            spotMarkers = null;
        }

        // The task is cancelled before its timer, so no queued tick posts further progress updates
        // after this point.
        if(timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        // finish has already cancelled every pending request. Stopping the queue here also halts
        // its dispatcher threads for this activity.
        if(mQueue != null) {
            mQueue.stop();
        }

        if(webViewClient != null) {
            webViewClient = null;
        }
        if(chromeClient != null) {
            chromeClient = null;
        }

        // Walks the whole layout from its root, so every ImageView and background in the screen is
        // cleared, not only the photo pages.
        cleanupView(findViewById(R.id.spotDetailView));

        System.gc();
    }

    /**
     * Runs before onDestroy. It cancels every queued Volley request, so no response listener runs
     * against views that are being torn down. The null check covers the early finish in onCreate,
     * which runs before the queue exists.
     */
    @Override public void finish() {
        super.finish();
        Log.d("debug4", "SpotDetail finish!!");
        if (mQueue != null) {
            mQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true; // -> always true so cancel all request.
                }
            });
        }
    }

    /**
     * 指定した画面に関するImageViewを解除
     */
    public final static void cleanupView(View view) {
        // Recursive helper that strips image drawables and backgrounds from a view and all its
        // descendants. onDestroy calls it on the root layout.
        Log.d("debug4", "SpotDetail cleanupView!!");
        // ImageButton is a subclass of ImageView, so it has to be tested first. Such buttons get
        // only their drawable cleared, while plain ImageViews also get their bitmap cleared.
        if(view instanceof ImageButton){
            ImageButton iv = (ImageButton)view;
            iv.setImageDrawable(null);
        }
        else if(view instanceof ImageView){
            ImageView iv = (ImageView)view;
            iv.setImageDrawable(null);
            iv.setImageBitmap(null);
        }
        // Every view, not only image views, loses its background drawable.
        view.setBackgroundDrawable(null);

        // Depth-first recursion. The child count is read once, which is enough because this method
        // only clears drawables and never adds or removes children.
        if(view instanceof ViewGroup){
            ViewGroup vg = (ViewGroup)view;
            int numChildren = vg.getChildCount();

            for(int i = 0; i < numChildren; ++i)
                cleanupView(vg.getChildAt(i));
        }
    }

    /**
     * Builds the screen in a fixed order: analytics and the request queue, button setup, intent
     * extras, WebView and scroll callbacks, the spot request, the remaining views and listeners,
     * then the optional camera auto-open and thank-you overlay.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spot_detail);

        this.getSupportActionBar().hide();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        app = (AppController) getApplication();
        mTracker = app.getDefaultTracker();

        // Without the main activity registered in the application object, marker icons, hideMenu
        // and moveDestination would have nothing to call, so the screen closes at once. The return
        // skips the rest of the setup.
        if(app.mainActivity == null) {
            finish();
            return;
        }

        // One queue per activity, built on the custom MyHurlStack. loadSpot, the like request and
        // the one-tap request all share it.
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(this, new MyHurlStack());
        }

        spotDetailView = (RelativeLayout)findViewById(R.id.spotDetailView);

        DisplayMetrics metrics = new DisplayMetrics();
        // インターフェイスからメトリックを取り出します
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.scaledDensity;

        // The close, favorite, share and photo-collection buttons show glyph text drawn with this
        // asset font rather than drawable images.
        font = Typeface.createFromAsset(getAssets(), "solrevel.ttf");

        ImageView titleImageView = (ImageView)findViewById(R.id.titleImageView);
        closeButton = (Button)findViewById(R.id.closeButton);
        closeButton.setTypeface(font);
        closeButton.setText("❮");
        favoriteButton = (Button)findViewById(R.id.favoriteButton);
        favoriteButton.setTypeface(font);
        favoriteButton.setText("🌟");
        shareButton = (Button)findViewById(R.id.shareButton);
        shareButton.setTypeface(font);
        shareButton.setText("🔗");

        titleImageView.setOnClickListener(mClickListener);
        closeButton.setOnClickListener(mClickListener);
        favoriteButton.setOnClickListener(mClickListener);
        shareButton.setOnClickListener(mClickListener);
        // Sharing stays disabled until onMapReady has processed the spot JSON and calls
        // setEnabled(true).
        shareButton.setEnabled(false);

        favoriteModel = new FavoriteModel(this);

        Intent intent = getIntent();
        spot_id = intent.getIntExtra("spot_id", 0);
        postImagePath = intent.getStringExtra("postImagePath");
        isThankYou = intent.getBooleanExtra("isThankYou", false);

        // A spot that is already saved starts with the same highlight color that the favorite
        // button sets after inserting it.
        if(favoriteModel.isExistSpot(spot_id)) {
            favoriteButton.setTextColor(0xfffff48c);
        }

        indicatorImageView = (ImageView)findViewById(R.id.indicatorImageView);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        webView = (WrapContentWebView)findViewById(R.id.webView);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // webViewClient and chromeClient are instance fields initialised when the activity object
        // is constructed. They are already set here even though they are declared further down the
        // class.
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        // Replaces the whole default user agent string instead of appending to it.
        webView.getSettings().setUserAgentString("- UIWebView Android");

        scrollView = (ObservableScrollView)findViewById(R.id.scrollView);
        scrollView.setOnScrollChangedCallback(viewScroll);

        statusIcon = (ImageView)findViewById(R.id.statusIcon);

        thumbButton = (Button)findViewById(R.id.photoCollectionButton);
        thumbButton.setTypeface(font);
        thumbButton.setText("\uf009");
        thumbButton.setOnClickListener(mClickListener);

        // Volley delivers the response on the main thread after onCreate returns, so the views
        // looked up below (photoView, pageViewer, pageControl and others) are assigned before the
        // response listener uses them.
        loadSpot();


        headBarView = (RelativeLayout) findViewById(R.id.headBarView);
        // The head bar starts moved up by 60 units, off screen. viewScroll slides it back to 0
        // when the user scrolls upward past the photo area.
        headBarView.setTranslationY((float) (density * -60));

        mapAreaView = (FrameLayout)findViewById(R.id.mapAreaView);

        //Banner
        bannerView = (AdView)findViewById(R.id.bannerView);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerView.loadAd(adRequest);


        // The map area and banner stay hidden until chromeClient reports progress 100, and then
        // appear 500 ms later.
        mapAreaView.setVisibility(View.GONE);
        bannerView.setVisibility(View.GONE);


        final Handler handler = new Handler();
        webView.setFloatObject(mapAreaView, bannerView, scrollView, handler);

        final Switch mapSwitch = (Switch)findViewById(R.id.mapSwitch);
        mapSwitch.setOnCheckedChangeListener(mapSwitchChange);

        scrollBox = (ViewPager) findViewById(R.id.scrollBox);

        // Keeps the map in step with the nearby-spot list: when the user swipes to a page, the
        // matching marker is highlighted and the camera moves to it.
        scrollBox.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Becomes true on SCROLL_STATE_DRAGGING and false on SCROLL_STATE_IDLE. Page changes
            // made by setCurrentItem in onMarkerClick never pass through dragging, so they are
            // ignored here and the camera is not moved twice.
            private boolean isDragged = false;

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        Log.d("debug", "onPageScrollStateChanged state: SCROLL_STATE_IDLE");
                        isDragged = false;
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        Log.d("debug", "onPageScrollStateChanged state: SCROLL_STATE_DRAGGING");
                        isDragged = true;
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        Log.d("debug", "onPageScrollStateChanged state: SCROLL_STATE_SETTLING");
                        break;
                    default:
                        Log.d("debug", "onPageScrollStateChanged state: default");
                        break;
                }
            }

            @Override
            public void onPageSelected(int page) {
                if (!isDragged) {
                    return;
                }
                try {
                    // Matching works through marker titles: onMapReady stores each marker's
                    // numeric id as its title, and here that id is compared with the Marker id of
                    // the selected spot.
                    if(json.getJSONArray("spots").length() > 0) {
                        for (Map.Entry<Integer, Marker> e : spotMarkers.entrySet()) {
                            Marker marker = e.getValue();
                            if(json.getJSONArray("spots").getJSONObject(page).getJSONObject("Marker").getInt("id") == Integer.parseInt(marker.getTitle())) {
                                // beforeTitle names the currently highlighted marker. Its normal
                                // icon is restored from the first field of its snippet, which
                                // onMapReady builds as "imageName,scaleX,scaleY".
                                Marker m = spotMarkers.get(Integer.parseInt(beforeTitle));

                                String[] args = m.getSnippet().split(",");
                                m.setIcon(app.mainActivity.getBitmap(args[0]));
                                m.setZIndex(0.0f);

                                // The newly selected marker gets the target icon, built from its
                                // full snippet, and becomes the new beforeTitle.
                                marker.setIcon(app.mainActivity._getTargetMarker(marker.getSnippet()));
                                beforeTitle = marker.getTitle();
                                // The highlighted marker gets z-index 1 while the previous one
                                // returns to 0, so the selected pin draws above overlapping pins.
                                marker.setZIndex(1.0f);

                                // If the selected marker is already on screen, the camera just
                                // centers on it. Otherwise the view is fitted around both the old
                                // and the new marker, so the move between them stays visible.
                                if(mMap.getProjection().getVisibleRegion().latLngBounds.contains(marker.getPosition())) {
                                    float zoom = mMap.getCameraPosition().zoom;
                                    // defaultZoom stores the zoom from before a fit-both move and
                                    // is restored on the next centered move. Example: at zoom 16
                                    // an off-screen pick saves 16 and the fit may zoom out to 14;
                                    // the next on-screen pick centers at 16 and resets defaultZoom
                                    // to 0.
                                    if(defaultZoom > 0) {
                                        zoom = defaultZoom;
                                        defaultZoom = 0;
                                    }
                                    changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                        .target(marker.getPosition())
                                        .zoom(zoom)
                                        .build()), 400);
                                } else {
                                    defaultZoom = mMap.getCameraPosition().zoom;
                                    LatLngBounds.Builder builder = LatLngBounds.builder();
                                    builder.include(m.getPosition());
                                    builder.include(marker.getPosition());
                                    Log.d("debug width=", String.valueOf(findViewById(R.id.mapAreaView).getWidth()));
                                    Log.d("debug height=", String.valueOf(findViewById(R.id.mapAreaView).getHeight()));

                                    // The fit uses the map area's width and its height minus 200
                                    // units, with 20 units of padding. With density 3 and a 1200
                                    // px tall area, the bounds fill 600 px with 60 px padding.
                                    changeCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), findViewById(R.id.mapAreaView).getWidth()
                                        , findViewById(R.id.mapAreaView).getHeight() - (int) (density * 200), (int) (density * 20)), 400);
                                }


                                // Only the first marker whose title matches the selected spot is
                                // handled.
                                break;
                            }
                        }
                    }
                } catch (JSONException ee) {
                    ee.printStackTrace();
                    Log.d("debugE", "OnPageChangeListener JSONException!!");
                }

                Log.d("debug scroll", "page=" + page);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
            }
        });

        // Hidden until the spot response arrives, and loadSpot makes it visible whether or not the
        // spot has images.
        photoView = (RelativeLayout) findViewById(R.id.photoView);
        photoView.setVisibility(View.GONE);

        pageViewer = (ViewPager) findViewById(R.id.pageViewer);
        pageViewer.addOnPageChangeListener(pageViewerChange);


        // With density 3 this is 600 px, the point at which viewScroll starts treating the page as
        // scrolled past the photos.
        defaultPhotoViewHeight = 200 * density;
        noPhotoView = (RelativeLayout)findViewById(R.id.noPhotoView);
        pageControl = (CirclePageIndicator) findViewById(R.id.pageControl);
        bgView = findViewById(R.id.bgView);

        // These bars are raised above the scroll content, so they stay drawn over the WebView and
        // the photo area.
        headBarView.bringToFront();
        findViewById(R.id.headBar).bringToFront();
        findViewById(R.id.toolBarView).bringToFront();

        // All four boxes share one listener, which reads each view's tag to choose the scroll
        // target in the page.
        findViewById(R.id.topBox).setOnClickListener(headBarClick);
        findViewById(R.id.commentBox).setOnClickListener(headBarClick);
        findViewById(R.id.spotBox).setOnClickListener(headBarClick);
        findViewById(R.id.aroundBox).setOnClickListener(headBarClick);

        findViewById(R.id.toolbarCommentBox).setOnClickListener(toolBarClick);
        findViewById(R.id.toolbarCameraBox).setOnClickListener(toolBarClick);
        findViewById(R.id.toolbarRatingBox).setOnClickListener(toolBarClick);

        // This touch listener consumes touches on the shadow overlay while the map switch is off,
        // so the map beneath cannot be dragged.
        findViewById(R.id.shadow).setOnTouchListener(mapShadowTouch);

        //写真登録誘導
        findViewById(R.id.cameraButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFirebaseAnalytics.logEvent("写真未設定からカメラロール", null);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("スポット詳細")
                        .setAction("写真未設定からカメラロール")
                        .build());

                openCameraModal();
            }
        });

        // When the launcher passed an image path, the photo screen opens 200 ms after creation.
        // openCameraModal reads postImagePath before the field is cleared, so the path reaches
        // AddImageActivity exactly once.
        if(postImagePath != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openCameraModal();
                    postImagePath = null;
                }
            }, 200);
        }

        if(isThankYou) {
            // Full-screen translucent overlay with a centered 320 by 308 unit image, added as the
            // last child of the root layout so it covers everything.
            final RelativeLayout thanksView = new RelativeLayout(this);
            thanksView.setBackgroundColor(0x99000000);
            RelativeLayout.LayoutParams params_tv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            spotDetailView.addView(thanksView, params_tv);
            ImageView iv = new ImageView(this);
            RelativeLayout.LayoutParams params_iv = new RelativeLayout.LayoutParams((int) (320 * density), (int) (308 * density));
            params_iv.addRule(RelativeLayout.CENTER_VERTICAL);
            params_iv.addRule(RelativeLayout.CENTER_HORIZONTAL);
            iv.setImageDrawable(getResources().getDrawable(R.drawable.thanks_baby));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tap slides the image up by 1000 units over 700 ms. The overlay is
                    // removed after the same 700 ms, so the removal coincides with the end of the
                    // slide.
                    view.animate().translationY(view.getY() - (int) (1000 * density)).setDuration(700).start();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            spotDetailView.removeView(thanksView);
                        }
                    }, 700);
                }
            });
            thanksView.addView(iv, params_iv);
        }


        //通知有効化依頼
        askNotificationPermission();

    }

    /**
     * Runs after loadSpot's response calls getMapAsync, so json already holds the current spot.
     * Each reload runs it again and rebuilds every marker from scratch.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The blue location dot is shown only when fine location permission is granted, and its
        // built-in button is hidden in every case.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
        }

        // Clearing the map removes the old Marker objects. loadSpot has already emptied
        // spotMarkers before the request, so the map and the dictionary are rebuilt together.
        mMap.clear();
        try {
            // Starts centered on the spot at zoom 16 with the registration pin on it, before the
            // nearby markers are added.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(json.getDouble("lat"), json.getDouble("lng")), 16));
            searchedMarker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(json.getDouble("lat"), json.getDouble("lng")))
                    .title("searchedMarker")
                    .icon(app.mainActivity.getBitmap("pin_registration")));

            Iterator<String> keys = json.getJSONObject("markers").keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject markerJson = json.getJSONObject("markers").getJSONObject(key);
                // the key holds "lng lat"
                String[] lngLat = key.split(" ", 0);
                String camera = "";
                // A non-empty image_1 adds the _camera suffix. Example: class "Status1" with size
                // "L" and an image gives "pin_status1_l_camera"; the whole name is lower-cased.
                if (!markerJson.getString("image_1").isEmpty()) {
                    camera = "_camera";
                }
                String imageName = ("pin_" + markerJson.getString("class") + "_" + markerJson.getString("size") + camera).toLowerCase();
                Log.d("debug imagename=", imageName);
                // LatLng takes latitude first, so index 1 is used before index 0. A key "139.70
                // 35.66" becomes LatLng(35.66, 139.70).
                LatLng position = new LatLng(Double.valueOf(lngLat[1]), Double.valueOf(lngLat[0]));
                // Both scales are multiplied by density and stored in the snippet, which the icon
                // helpers later receive to rebuild the normal and highlighted icons.
                double scaleX = markerJson.getDouble("scale_x") * density;
                double scaleY = markerJson.getDouble("scale_y") * density;
                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(position)
                        .title(markerJson.getString("id"))
                        .snippet(imageName + "," + scaleX + "," + scaleY)
                        .icon(app.mainActivity.getBitmap(imageName)));
                // Keyed by the integer id, while the marker title holds the same id as text.
                // Handlers go from a tapped marker back to this map through
                // Integer.parseInt(title).
                spotMarkers.put(markerJson.getInt("id"), marker);
            }

            // Sharing becomes possible only once the JSON has been read this far. An earlier
            // JSONException leaves the button disabled.
            shareButton.setEnabled(true);

            Log.d("debug1", json.getString("spot_name"));
            Bundle bundle = new Bundle();
            bundle.putString("spot_name", json.getString("spot_name"));
            mFirebaseAnalytics.logEvent("スポット詳細開く", bundle);
            mTracker.setScreenName("スポット詳細:" + json.getString("spot_name"));

            adapter = new TopSwipeAdapter(this, json.getJSONArray("spots"), 999, density, null);
            scrollBox.setAdapter(adapter);

            // highlight the marker of the first spot in the list
            for (Map.Entry<Integer, Marker> entry : spotMarkers.entrySet()) {
                // Only the first spot's marker is highlighted here. Setting beforeTitle gives
                // onMarkerClick and the list listener a marker to restore on their first change.
                Marker marker = entry.getValue();
                if (json.getJSONArray("spots").getJSONObject(0).getJSONObject("Marker").getInt("id") == Integer.parseInt(marker.getTitle())) {
                    Log.d("debug Snippet=", marker.getSnippet());
                    marker.setIcon(app.mainActivity._getTargetMarker(marker.getSnippet()));
                    beforeTitle = marker.getTitle();
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Registered after the markers exist and the first one is highlighted, so a tap always
        // finds a set beforeTitle when the spot list has a matching marker.
        mMap.setOnMarkerClickListener(this);
    }

    /**
     * Starts the progress indicator and fetches the spot JSON. On success the page, status icon,
     * photos, questions and map are refreshed and the map is rebuilt through onMapReady; on
     * failure only the indicator stops. onCreate calls it, and onActivityResult calls it again
     * after a successful child screen.
     */
    public void loadSpot() {
        startIndicatorImage();
        // Emptied before the request so onMapReady can refill it from the new response without
        // stale markers.
        spotMarkers.clear();

        String url = "https://spotguide.example/spots/"+spot_id+".json?edit=1&firebase_id=" + mAuth.getCurrentUser().getUid();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject object) {
                    try {
                        Log.d("debug2", "Responsed SpotDetail json!!");
                        findViewById(R.id.placeholderImage).setVisibility(View.GONE);
                        findViewById(R.id.placeholderImage2).setVisibility(View.GONE);

                        // Every other handler reads this field, so it is replaced before anything
                        // that depends on the new data runs.
                        json = object;

                        // The base URL makes relative links and assets in the delivered HTML
                        // resolve against the site. Its loading ends in onPageFinished, which
                        // stops the indicator.
                        webView.loadDataWithBaseURL("https://spotguide.example/", json.getString("html"), "text/html", "UTF-8", null);

                        // For every sponsor_id other than 4 the status icon is shown, resolved by
                        // drawable name from the lower-cased class. For example, class "Status2"
                        // looks up spotapp_status2.
                        if (json.getInt("sponsor_id") != 4) {
                            statusIcon.setImageResource(getResources().getIdentifier("spotapp_" + json.getString("class").toLowerCase(), "drawable", getPackageName()));
                            statusIcon.setVisibility(View.VISIBLE);
                        }

                        photoView.setVisibility(View.VISIBLE);
                        // Without a SpotImage array the no-photo view stays visible and the photo
                        // pager is not rebuilt.
                        if (!json.isNull("SpotImage")) {
                            // The first image's URL is kept as shareImageUrl. The pager is emptied
                            // and its position reset before the new adapter is attached.
                            shareImageUrl = json.getJSONArray("SpotImage").getJSONObject(0).getString("imageUrl");
                            pageViewer.removeAllViews();
                            pageViewerPosition = 0;
                            photoAdapter = new PhotoSwipeAdapter(SpotDetailActivity.this, json.getJSONArray("SpotImage"), SpotDetailActivity.this);
                            pageViewer.setAdapter(photoAdapter);
                            pageControl.setViewPager(pageViewer);
                            noPhotoView.setVisibility(View.GONE);
                            // The photo-collection button appears only when there are at least two
                            // images.
                            if (json.getJSONArray("SpotImage").length() > 1) {
                                thumbButton.setVisibility(View.VISIBLE);
                            }
                        }

                        if (!json.isNull("questions")) {
                            // Questions are read only while the list is empty, so repeated loads
                            // keep the first set.
                            if (questions.size() == 0) {
                                for (int i = 0; i < json.getJSONArray("questions").length(); i++) {
                                    Question qn = new Question(json.getJSONArray("questions").getJSONObject(i));
                                    Log.d("debug4", "qn.question = " + qn.question + " qn.answers = " + qn.answers.toString());
                                    questions.add(i, qn);
                                }
                            }
                        }

                        // On a reload, when the map already exists, the nearby-spot pager is
                        // emptied before onMapReady sets a fresh adapter on it.
                        if (mMap != null) {
                            scrollBox.removeAllViews();
                        }

                        WorkaroundMapFragment mapFragment = (WorkaroundMapFragment) getSupportFragmentManager()
                                .findFragmentById(R.id.map);

                        if (mapFragment != null) {
                            mapFragment.getMapAsync(SpotDetailActivity.this);
                        }

                        mapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
                            @Override
                            public void onTouch() {
                                Switch mapSwitch = (Switch)findViewById(R.id.mapSwitch);
                                // With the switch on, the scroll view stops intercepting touches,
                                // so drags reach the map. With it off, the scroll view takes them
                                // back.
                                if(mapSwitch.isChecked()) {
                                    scrollView.requestDisallowInterceptTouchEvent(true);
                                } else {
                                    scrollView.requestDisallowInterceptTouchEvent(false);
                                }
                            }
                        });


                        // When the spot is already rated (is_liked 1), the rating box is dimmed.
                        // openRatingModal also opens only when is_liked is 0.
                        if(!json.isNull("is_liked")) {
                            // 1 means the spot has already been rated. openRatingModal checks the
                            // same field before opening.
                            if (json.getInt("is_liked") == 1) {
                                findViewById(R.id.toolbarRatingBox).setAlpha(0.5f);
                            }
                        }

                    } catch(JSONException e) {
                        e.printStackTrace();
                        Log.d("debug", "loadSpot JSONException!!");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("debug", "Response.ErrorListener!! url = " + url);
                    stopIndicatorImage();
                }
            });


        // 30-second timeout with Volley's default retry count and backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        Log.d("debug3", "Load! " + url);
        mQueue.add(request);
    }

    /**
     * Makes the progress bar pulse: every 200 ms the Timer thread posts a step of +10. After 0 to
     * 100 in ten steps, the next tick resets it to 0, so one sweep takes about 2.2 s.
     */
    class ProgressBarTimerTask extends TimerTask {
        @Override
        public void run() {
            // ここに定周期で実行したい処理を記述します
            progressHandler.post (new Runnable() {
                public void run() {
                    if (100 <= progressBar.getProgress()) {
                        progressBar.setProgress(0);
                    } else {
                        progressBar.setProgress(progressBar.getProgress() + 10);
                    }
                }
            });
        }
    }

    /**
     * Cancels any running timer before creating the next one, so repeated loads do not stack
     * several tasks speeding up the bar.
     */
    public void startIndicatorImage() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);


        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timerTask = new ProgressBarTimerTask();
        // First tick at once, then every 200 ms.
        timer.schedule( timerTask , 0 , 200);
    }

    /**
     * Stops the cycling, fills the bar to 100 and hides it after 500 ms. It is called from both
     * the load error path and onPageFinished.
     */
    public void stopIndicatorImage() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        progressBar.setProgress(100);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                //UIパーツの設定などを行う
                progressBar.setVisibility(View.GONE);
            }
        }, 500);
    }

    /**
     * Every return path gives true, which tells the map the tap was handled, so the default info
     * window and camera move do not run. The camera move and highlight are done here instead.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Log.d("debug","---onMarkerClick----");

        // The spot's own pin has no entry in spotMarkers or the list, so taps on it are ignored.
        if(marker.getTitle().equals("searchedMarker")) {
            return true;
        }
        // The pan happens before the same-marker check, so tapping the highlighted marker still
        // centers it.
        changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(marker.getPosition())
                .zoom(mMap.getCameraPosition().zoom)
                .build()), 200);

        try {
            Log.d("debug beforeTitle=", beforeTitle);
            Log.d("debug marker.getTitle=", marker.getTitle());
            // The marker is already highlighted, so the icons and the list stay as they are.
            if (beforeTitle.equals(marker.getTitle())) {
                return true;
            }

            // Restores the previous marker's normal icon from the image name in its snippet, then
            // highlights the tapped one.
            Marker m = spotMarkers.get(Integer.parseInt(beforeTitle));
            String[] args = m.getSnippet().split(",");

            m.setIcon(app.mainActivity.getBitmap(args[0] ));
            marker.setIcon(app.mainActivity._getTargetMarker(marker.getSnippet()));
            beforeTitle = marker.getTitle();

            // page counts entries in "spots" until one whose Marker id matches the tapped marker's
            // title. If none matches, the pager does not move.
            int page = 0;
            // page ends up equal to the index i of the match. The setCurrentItem it drives does
            // not move the camera a second time, because the list listener ignores changes that
            // were not dragged.
            for (int i = 0; i < json.getJSONArray("spots").length(); i++) {
                if (json.getJSONArray("spots").getJSONObject(i).getJSONObject("Marker").getInt("id") == Integer.parseInt(marker.getTitle())) {
                    ViewPager viewPager = (ViewPager) findViewById(R.id.scrollBox);
                    viewPager.setCurrentItem(page);
                    break;
                }
                page++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("debug", "onMarkerClick JSONException!!");
        }

        return true;
    }

    /**
     * Animates over the given duration, or moves instantly when the duration is 0 or less. No
     * completion callback is used here.
     */
    private void changeCamera(CameraUpdate update, int duration) {
        changeCamera(update, duration, null);
    }

    private void changeCamera(CameraUpdate update, int duration, GoogleMap.CancelableCallback callback) {
        if (duration > 0) {
            mMap.animateCamera(update, duration, callback);
        } else {
            mMap.moveCamera(update);
        }
    }

    /**
     * Handles the title image, close, favorite, photo-collection and share buttons, dispatching on
     * the view id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Tapping the title image and tapping the close button both close the screen.
                case R.id.titleImageView:
                case R.id.closeButton:
                    finish();
                    break;
                case R.id.favoriteButton:
                    // The favorite toggle is ignored until the page has finished loading, because
                    // the saved title comes from the WebView's page title.
                    if(!isLoaded) return;

                    mFirebaseAnalytics.logEvent("スポット詳細お気に入り", null);

                    String title = webView.getTitle();
                    if(!favoriteModel.isExistSpot(spot_id)) {

                        try {
                            // Stores the page title, spot id and coordinates from the response,
                            // and 0f as the last value. The button is recolored only if the insert
                            // call returned without a JSONException.
                            favoriteModel.insertSpot(title, spot_id, json.getDouble("lat"), json.getDouble("lng"), 0f);
                            favoriteButton.setTextColor(0xfffff48c);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Removal looks up the row id for this spot first, then deletes by that
                        // row id.
                        int id = favoriteModel.getId(spot_id);
                        favoriteModel.delete(id);
                        favoriteButton.setTextColor(0xff808080);
                    }
                    break;

                case R.id.photoCollectionButton:
                    // Passes the root layout's width and the whole SpotImage array as a JSON
                    // string. A missing array leaves the screen unopened.
                    Intent intent = new Intent(getApplication(), PhotoCollectionActivity.class);
                    intent.putExtra("pwidth", findViewById(R.id.spotDetailView).getWidth());
                    try {
                        intent.putExtra("spotImages", json.getJSONArray("SpotImage").toString());
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.shareButton:

                    if(clickedShare) return;
                    clickedShare = true;

                    mFirebaseAnalytics.logEvent("スポット詳細シェア", null);

                    // Builds a short dynamic link to this spot's page and opens the system share
                    // chooser with it. The listeners are registered with this activity, so the
                    // Tasks API removes them when the activity stops.
                    FirebaseDynamicLinks.getInstance().createDynamicLink()
                            .setLink(Uri.parse("https://spotguide.example/spots/" + spot_id))
                            .setDomainUriPrefix("https://links.spotguide.example")
                            // Open links with this app on Android
                            .setAndroidParameters(
                                    new DynamicLink.AndroidParameters.Builder().build())
                            // Open links with jp.solrevel.app on iOS
                            .setIosParameters(new DynamicLink.IosParameters.Builder("jp.solrevel.app").build())
                            .buildShortDynamicLink()
                            .addOnFailureListener(SpotDetailActivity.this, new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.e("debug", "FirebaseDynamicLinks error !" + e.getMessage());

                                }
                            })
                            .addOnCompleteListener(SpotDetailActivity.this, new OnCompleteListener<ShortDynamicLink>() {
                                @Override
                                public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                                    if (task.isSuccessful()) {
                                        // Only the short link text is shared, as plain text.
                                        String articleURL = task.getResult().getShortLink().toString();
                                        Log.d("debug", "articleURL = " + articleURL);
                                        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(SpotDetailActivity.this);
                                        builder.setText(articleURL);
                                        builder.setType("text/plain");
                                        builder.startChooser();
                                    } else {
                                        Log.e("debug", "FirebaseDynamicLinks error !");
                                    }
                                    clickedShare = false;
                                }
                            });

                    break;
            }
        }
    };

    /**
     * Nearby-spot markers keyed by their integer id, rebuilt on every onMapReady.
     */
    Map<Integer,Marker> spotMarkers = new HashMap<Integer,Marker>();
    /**
     * Title (the marker id as text) of the highlighted marker. It stays null until onMapReady
     * finds the marker of the first spot in the list.
     */
    String beforeTitle = null;
    /**
     * Latest spot response. It is null until the first load succeeds and is set to null again in
     * onDestroy.
     */
    JSONObject json = null;
    String shareImageUrl = null;
    /**
     * Zoom saved before a fit-both camera move. 0 means nothing is saved.
     */
    float defaultZoom = 0;
    /**
     * Becomes true in onPageFinished and false when onActivityResult starts a reload. It gates the
     * favorite button.
     */
    boolean isLoaded = false;
    /**
     * The one transparent view that tooltips are currently anchored to inside the WebView.
     */
    View tooltipAnchor = null;

    /**
     * Intercepts every navigation in the WebView and turns the URLs into native actions.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.d("debug", "shouldOverrideUrlLoading url=" + url);
            Uri uri = Uri.parse(url);
            // URLs with the "solrevel" scheme are in-page commands dispatched by host. Every branch
            // ends at return true, so the WebView never navigates on its own after the initial
            // loadDataWithBaseURL.
            if (uri.getScheme().equals("solrevel")) {
                Log.d("debug", "shouldOverrideUrlLoading host=" + uri.getHost());
                // "tooltip-usericon" is accepted and then ignored. "tooltip" places a 50-unit
                // transparent anchor at the given page coordinates and shows the title text beside
                // it.
                if (uri.getHost().equals("tooltip") || uri.getHost().equals("tooltip-usericon")) {
                    if(uri.getHost().equals("tooltip-usericon")) return true;
                    Log.d("debug", "shouldOverrideUrlLoading left=" + uri.getQueryParameter("left"));
                    Log.d("debug", "shouldOverrideUrlLoading top=" + uri.getQueryParameter("top"));
                    Log.d("debug", "shouldOverrideUrlLoading title=" + uri.getQueryParameter("title"));

                    // The previous anchor is removed first, so only one anchor exists at a time.
                    if(tooltipAnchor != null) {
                        ((ViewGroup)tooltipAnchor.getParent()).removeView(tooltipAnchor);
                    }

                    tooltipAnchor = new View(SpotDetailActivity.this);
                    tooltipAnchor.setBackgroundColor(Color.TRANSPARENT);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (50 * density), (int) (50 * density));
                    tooltipAnchor.setLayoutParams(params);
                    // Page coordinates are scaled by density. Example: left=40 with density 3
                    // places the anchor at x=120 px.
                    tooltipAnchor.setX((float)(Double.parseDouble(uri.getQueryParameter("left")) * density));
                    tooltipAnchor.setY((float)(Double.parseDouble(uri.getQueryParameter("top")) * density));
                    webView.addView(tooltipAnchor);

                    int gravity = Gravity.TOP;
                    // Items up to index 6 put the tooltip above the anchor and later ones below
                    // it. Example: index 6 gives TOP, index 7 gives BOTTOM.
                    if(Integer.parseInt(uri.getQueryParameter("index")) <= 6) {
                        gravity = Gravity.TOP;
                    } else {
                        gravity = Gravity.BOTTOM;
                    }

                    new SimpleTooltip.Builder(SpotDetailActivity.this)
                            .anchorView(tooltipAnchor)
                            .text(uri.getQueryParameter("title"))
                            .gravity(gravity)
                            .animated(true)
                            .textColor(Color.WHITE)
                            .backgroundColor(0xcc70c0f9)
                            .arrowColor(0xee70c0f9)
                            .transparentOverlay(true)
                            .build()
                            .show();

                    Log.d("debug", "webViewのHeight = " + webView.getHeight());

                } else if (uri.getHost().equals("add_good")) {

                    String goodUrl = uri.getQueryParameter("url");
                    Uri goodUri = goodUrl == null ? null : Uri.parse(goodUrl);
                    // The like request is sent only when the url parameter is an https URL on the
                    // same host the spot JSON comes from. Anything else, including a missing
                    // parameter, is logged and dropped.
                    if (goodUri == null
                            || !"https".equalsIgnoreCase(goodUri.getScheme())
                            || !"spotguide.example".equalsIgnoreCase(goodUri.getHost())) {
                        Log.d("debug", "add_good url ignored = " + goodUrl);
                        return true;
                    }

                    Map<String, String> params = new HashMap<String, String>();
                    try {
                        // A missing user id is only logged, and the POST is then sent with no
                        // parameters.
                        params.put("user_id", app.solrevelUser.getJSONObject("User").getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The current user's Firebase uid is appended to the given URL as a query
                    // parameter. The response is only logged.
                    CustomRequest request = new CustomRequest(Request.Method.POST, goodUrl + "?firebase_id=" + mAuth.getCurrentUser().getUid(), params, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject object) {
                            Log.d("debug", "object = " + object.toString());
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("debug", "Response.ErrorListener!! add_good. " + error.toString());
                        }
                    });

                    // 10-second timeout and zero retries, so a like is sent at most once.
                    request.setRetryPolicy(new DefaultRetryPolicy(10000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    mQueue.add(request);

                    mFirebaseAnalytics.logEvent("スポット詳細からコメントいいね", null);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("スポット詳細")
                            .setAction("コメントいいね")
                            .build());

                    // This flag on the main activity is set by both the like and the
                    // change-request actions.
                    app.mainActivity.isAnyAction = true;

                } else if (uri.getHost().equals("request_change")) {
                    mFirebaseAnalytics.logEvent("追加修正依頼開く", null);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("スポット詳細")
                            .setAction("追加修正依頼開く")
                            .build());

                    // Passes the spot's coordinates and image count. A JSONException skips the
                    // remaining extras, but the screen still opens.
                    Intent intent = new Intent(getApplication(), RequestChangeActivity.class);
                    intent.putExtra("spot_id", spot_id);
                    try {
                        intent.putExtra("lat", json.getDouble("lat"));
                        intent.putExtra("lng", json.getDouble("lng"));
                        intent.putExtra("icount", json.getJSONArray("SpotImage").length());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivityForResult(intent, REQUEST_CHANGE);

                    app.mainActivity.isAnyAction = true;

                } else if (uri.getHost().equals("more_comments")) {
                    mFirebaseAnalytics.logEvent("スポット詳細コメントもっとみる", null);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("スポット詳細")
                            .setAction("コメントもっとみる")
                            .build());

					// The plain "more comments" link opens the comment screen without the
					// keyboard, while no_comments and the toolbar open it with the keyboard.
					openCommentsModal(false);
                } else if (uri.getHost().equals("no_raiting")) {
                    mFirebaseAnalytics.logEvent("円グラフから評価開く", null);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("スポット詳細")
                            .setAction("円グラフから評価開く")
                            .build());

                    openRatingModal();
                } else if (uri.getHost().equals("no_comments")) {
                    mFirebaseAnalytics.logEvent("コメントするからコメント画面開く", null);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("スポット詳細")
                            .setAction("コメントするからコメント画面開く")
                            .build());

                    openCommentsModal(true);
                } else if (uri.getHost().equals("tel")) {
                    // Shows the number first. OK sends ACTION_DIAL, which opens the dialer
                    // prefilled with the number without placing the call.
                    final Uri telUrl = Uri.parse("tel:"+uri.getQueryParameter("q"));
                    new AlertDialog.Builder(SpotDetailActivity.this)
                            .setTitle("Tel")
                            .setMessage(uri.getQueryParameter("q"))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_DIAL, telUrl);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .show();

                } else if (uri.getHost().equals("edit_delete")) {
                    // Hands the comment id from the link to EditComment together with this
                    // activity.
                    new EditComment(SpotDetailActivity.this, Integer.parseInt(uri.getQueryParameter("id")),false);
                } else {
                    // Any other solrevel host is passed as the whole URL to the main activity's
                    // moveDestination, and this screen closes.
                    mFirebaseAnalytics.logEvent("駅リンクタップ", null);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("スポット詳細")
                            .setAction("駅リンクタップ")
                            .build());

                    app.mainActivity.hideMenu();
                    app.mainActivity.moveDestination(url);
                    finish();
                }
            } else if (uri.getScheme().equals("comgooglemaps")) {

                // Turns a comgooglemaps link into an explicit Google Maps activity intent with an
                // https URL that carries the same q and center values.
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
                Log.d("debug", "https://maps.google.com/maps?q="+uri.getQueryParameter("q")+"&center="+uri.getQueryParameter("center"));
                i.setData(Uri.parse("https://maps.google.com/maps?q="+uri.getQueryParameter("q")+"&center="+uri.getQueryParameter("center")));
                startActivity(i);

            } else if (uri.getScheme().equals("maps.apple.com")) {
            }

            // This return is reached for every scheme, so links with any other scheme, http
            // included, are also kept from loading in the WebView.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Marks the page as loaded: the indicator stops, the page title becomes spot_title,
            // and favorites are enabled.
            stopIndicatorImage();
            spot_title = view.getTitle();
            isLoaded = true;
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning false leaves JavaScript alerts to the WebView's default handling.
            return false;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            Log.d("debug", "newProgress = " + newProgress);

            // Progress can reach 100 more than once, for example after a reload. beVisible makes
            // the map area and banner appear only on the first time.
            if(newProgress == 100) {
                if(!beVisible) {

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            //UIパーツの設定などを行う
                            mapAreaView.setVisibility(View.VISIBLE);
                            bannerView.setVisibility(View.VISIBLE);
                        }
                    }, 500);

                    beVisible = true;
                }

                try {
                    // One-tap comments are considered only for spots with no comments, and
                    // loadOnetapComment acts only when a child screen has requested it.
                    if (json != null && json.getInt("comment_count") == 0) {
                        loadOnetapComment(json.getString("class"));
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        }
    };
    /**
     * Set once when the map area and banner have been scheduled to appear, and never reset.
     */
    boolean beVisible = false;

    // hides the head bar while the photo area is on screen or while scrolling down, shows it when scrolling up
    private ObservableScrollView.OnScrollChangedCallback viewScroll = new ObservableScrollView.OnScrollChangedCallback() {
        // Scroll position from the previous callback, used to tell scrolling down from scrolling
        // up.
        private int startPos = 0;

        @Override
        public void onScroll(int l, int currentPos) {
            // h goes negative once the scroll passes the photo height. With density 3 the
            // threshold is 600 px, so currentPos 700 gives h=-100, and the head bar hides or shows
            // depending on whether 700 is at least the previous position.
            double h = defaultPhotoViewHeight - currentPos;
            Log.d("debug", "h=" + h + " currentPos=" + currentPos + " startPos=" + startPos);
            if (h < 0) {
                if (currentPos >= startPos) {
                    // Each branch animates only when the bar is not already at its target
                    // position, so a stream of scroll events does not keep restarting the same
                    // slide.
                    if (headBarView.getTranslationY() == 0) {
                        Log.d("debug", "test1");
                        headBarView.animate().translationY((float) (density * -60)).setDuration(300).start();
                    }
                } else if (headBarView.getTranslationY() != 0) {
                    Log.d("debug", "test2");
                    headBarView.animate().translationY(0).setDuration(300).start();
                }
            } else if (headBarView.getTranslationY() == 0) {
                Log.d("debug", "test3");
                headBarView.animate().translationY((float) (density * -60)).setDuration(300).start();
            }
            // Updated on every event, so the direction is judged only between consecutive
            // callbacks.
            startPos = currentPos;
        }
    };

    /**
     * Opens the comment screen for this spot and passes whether the keyboard should open. A
     * REQUEST_COMMENT result with RESULT_OK reloads the spot and may show the questionnaire.
     */
    private void openCommentsModal(boolean openKeyboard) {
        Intent intent = new Intent(getApplication(), CommentActivity.class);
        intent.putExtra("spot_id", spot_id);
        // The extra key is spelled "openKeybord", and the receiving screen must read that exact
        // key.
        intent.putExtra("openKeybord", openKeyboard);
        try {
            intent.putExtra("is_liked", json.getInt("is_liked"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivityForResult(intent, REQUEST_COMMENT);
    }

    /**
     * Opens the rating screen only while is_liked is 0. For a rated spot, or when the key is
     * missing, nothing happens apart from a logged JSONException.
     */
    private void openRatingModal() {
        try {
            if(json.getInt("is_liked") == 0) {
                Intent intent = new Intent(getApplication(), RaitingActivity.class);
                intent.putExtra("spot_id", spot_id);
                startActivityForResult(intent, REQUEST_RELOAD);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the photo upload screen with the current image path, which may be null. RESULT_OK
     * reloads the spot.
     */
    public void openCameraModal() {
        Intent intent = new Intent(getApplication(), AddImageActivity.class);
        intent.putExtra("spot_id", spot_id);
        intent.putExtra("postImagePath", postImagePath);
        startActivityForResult(intent, REQUEST_RELOAD);
    }

    /**
     * Starts a detail screen for another spot with only the id, so that screen gets no image path
     * and its thank-you flag is false.
     */
    public void openSpotDetail(int spot_id) {
        Intent intent = new Intent(getApplication(), SpotDetailActivity.class);
        intent.putExtra("spot_id", spot_id);
        startActivity(intent);
    }

	private static final int REQUEST_RELOAD = 1;

	private static final int REQUEST_CHANGE = 2;
    private static final int REQUEST_COMMENT = 3;
    private static final int REQUEST_ONETAP = 4;
	/**
	 * Handles only RESULT_OK. Rating, photo, comment and one-tap results reload the spot, and
	 * comment and change-request results may show the questionnaire, so a comment result does
	 * both.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if(requestCode == REQUEST_RELOAD || requestCode == REQUEST_COMMENT || requestCode == REQUEST_ONETAP) {
                isLoaded = false;
				// If the photo pager is in a mode other than 0, it is reverted at the current page
				// before the reload replaces its adapter.
				if(photoAdapter != null && photoAdapter.mode != 0) {
                    photoAdapter.revertPhotoView(pageViewerPosition);
                }
                // Copies the one-tap flag from the application object and clears it there. The
                // request is then consumed once, when the reloaded page reaches progress 100.
                launchOnetapComment = app.launchOnetapComment;
                app.launchOnetapComment = false;
                Log.d("debug", "launchOnetapComment = "+launchOnetapComment);
                loadSpot();
            }

            if(requestCode == REQUEST_COMMENT || requestCode == REQUEST_CHANGE) {
                showQuestions();
            }
		}
	}

    public void showQuestions() {
        Log.d("debug", "showQuestions! questions.size = " + questions.size());

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        Log.v("debug.locale", locale.getLanguage());
        // The questionnaire is shown only when the device language is Japanese.
        if(!language.equals("ja")){
            Log.v("debug.locale", "日本語ではないのでアンケート画面は表示されない");
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SpotDetailActivity.this);

        if(questions.size() > 0) {
            // Shown at most once per spot: the "show_<spot_id>" preference is written at once with
            // commit, before the delayed launch runs 500 ms later.
            if (!pref.getBoolean("show_"+spot_id, false)) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getApplication(), QuestionsActivity.class);
                        intent.putExtra("spot_id", spot_id);
                        intent.putExtra("questions", questions);
                        startActivity(intent);
                    }
                }, 500);

                pref.edit().putBoolean("show_"+spot_id,true).commit();
            }
        }
    }

    private boolean launchOnetapComment = false;
    /**
     * Fetches one-tap comment choices for the spot's class and opens OnetapCommentActivity with
     * them. It runs only when launchOnetapComment is set, and clears the flag first, so one
     * request produces at most one screen.
     */
    private void loadOnetapComment(String class_name) {
        if(!launchOnetapComment) return;
        launchOnetapComment = false;

        Log.d("debug", "loadOnetapComment");
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if(!language.equals("ja")){
            Log.v("debug.locale", "日本語ではないのでワンタップコメント使用しない");
            return;
        }

        // Classes are compared case-sensitively here, unlike the lower-cased drawable lookup in
        // loadSpot. "plain" stops early, status1, status2 and statusW map to 1, 2 and 3, and any
        // other class sends category 0.
        if(class_name.equals("plain")) return;

        int status = 0;
        if(class_name.equals("status1")) {
            status = 1;
        } else if(class_name.equals("status2")) {
            status = 2;
        } else if(class_name.equals("statusW")) {
            status = 3;
        }

        String url = "https://spotguide.example/onetap_comments.json?category="+status+"&firebase_id=" + mAuth.getCurrentUser().getUid();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONObject>() {
                @Override

                public void onResponse(JSONObject object) {
                    // A null body is ignored. Otherwise the raw JSON text is passed to the next
                    // screen, whose RESULT_OK reloads the spot.
                    if(object == null) return;
                    Log.d("debug", "onetapComment = " + object.toString());

					Intent intent = new Intent(getApplication(), OnetapCommentActivity.class);
                    intent.putExtra("onetapComment", object.toString());
                    intent.putExtra("spot_id", spot_id);
                    startActivityForResult(intent, REQUEST_ONETAP);
                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("debug", "Response.ErrorListener!! onetap_comments.json. " +
                            error.toString());
                }
            });
        request.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        mQueue.add(request);
    }


    /**
     * Tags 1 to 3 pick a jQuery offset expression that the page evaluates and passes to
     * window.java.getScrollY. For example, tag "2" loads
     * javascript:window.java.getScrollY($('#spotData').offset().top);.
     */
    private View.OnClickListener headBarClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String top = null;
            switch (Integer.valueOf((String)v.getTag())) {
                case 1 : top = "$('#userComment').offset().top";
                    break;
                case 2 : top = "$('#spotData').offset().top";
                    break;
                case 3 : top = "$('#listSpot').offset().top";
                    break;
                default:
                    // Any other tag value animates the native scroll view back to the top over 300
                    // ms without calling into the page.
                    ObjectAnimator.ofInt(scrollView, "scrollY", scrollView.getScrollY(),0).setDuration(300).start();
                    return;
            }

            webView.loadUrl("javascript:window.java.getScrollY(" + top + ");");
        }
    };

    private View.OnClickListener toolBarClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toolbar actions do nothing until the first spot response has been stored.
            if(json == null) return;

            switch (v.getId()) {
                case R.id.toolbarCommentBox:
                    mFirebaseAnalytics.logEvent("下メニューからコメント画面開く", null);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("スポット詳細")
                            .setAction("下メニューからコメント画面開く")
                            .build());

                    openCommentsModal(true);
                    break;
                case R.id.toolbarCameraBox:
                    mFirebaseAnalytics.logEvent("下メニューからカメラロール", null);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("スポット詳細")
                            .setAction("下メニューからカメラロール")
                            .build());

                    openCameraModal();
                    break;
                case R.id.toolbarRatingBox:
                    mFirebaseAnalytics.logEvent("下メニューから評価画面開く", null);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("スポット詳細")
                            .setAction("下メニューから評価画面開く")
                            .build());

                    openRatingModal();
                    break;
            }
        }
    };

    /**
     * Index of the photo page last selected. loadSpot resets it to 0 for a new adapter, and
     * onActivityResult uses it when reverting the pager.
     */
    int pageViewerPosition = 0;
    private ViewPager.OnPageChangeListener pageViewerChange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            pageViewerPosition = position;

            // Each selection passes the page to the adapter's reduce in mode 0 and to expand in
            // any other mode.
            if(photoAdapter.mode == 0) {
                photoAdapter.reduce(pageViewerPosition);
            } else {
                photoAdapter.expand(pageViewerPosition);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    AnimatorSet anim;
    /**
     * With the switch on, all map gestures are enabled and the shadow fades to transparent. With
     * it off, gestures are disabled and the shadow fades back to opaque over 200 ms.
     */
    private Switch.OnCheckedChangeListener mapSwitchChange = new Switch.OnCheckedChangeListener()
    {
        //フラグの変更時に呼び出される
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
        {
            mMap.getUiSettings().setAllGesturesEnabled(isChecked);
            float alpha = 0.0f;

            View shadow = findViewById(R.id.shadow);
            if(isChecked) {
                alpha = 0.0f;
                mFirebaseAnalytics.logEvent("スポット詳細フッタ周辺スポットオン", null);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("スポット詳細")
                        .setAction("フッタ周辺スポットオン")
                        .build());

            } else {
                alpha = 1.0f;

                mFirebaseAnalytics.logEvent("スポット詳細フッタ周辺スポットオフ", null);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("スポット詳細")
                        .setAction("フッタ周辺スポットオフ")
                        .build());

            }
            shadow.animate()
                .setDuration(200) // アニメーション中の時間の長さ
                .alpha(alpha)
                .start();
        }
    };


    private View.OnTouchListener mapShadowTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            Switch mapSwitch = (Switch)findViewById(R.id.mapSwitch);

            // The touch is consumed while the switch is off, so the opaque shadow blocks the map.
            // It passes through while the switch is on.
            return !mapSwitch.isChecked();
        }
    };

}
