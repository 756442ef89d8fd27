/*
 * Shows the spots from the main screen's loaded JSON in a swipeable table, paired with a row of
 * four tabs. onCreate sorts the "spots" array into lists by each spot's "class", wires the tabs to
 * menuTapped and records their resting top margin. onPostResume attaches the adapter once. A tab
 * tap and a page swipe both end by setting current_page: restoreTabs lowers every tab, selectedTab
 * raises the current one and colors the belt, and moveScroll slides the tab strip. Pulling past
 * the first page for long enough closes the screen.
 */
package jp.solrevel.app;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotListActivity extends AppCompatActivity {

    /**
     * Index into tabs and colors for the selected tab. The tap path and the swipe path both set it
     * between restoreTabs and selectedTab.
     */
    int current_page = 0;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Tracker mTracker; // Google Analytics

    // jsonから各タブで表示するspots
    ArrayList<JSONObject> allSpots = new ArrayList<>();
    /**
     * Spots whose class is status1 or statusW. A statusW spot goes into both this list and
     * diaperSpots.
     */
    ArrayList<JSONObject> nroomSpots = new ArrayList<>();
    ArrayList<JSONObject> diaperSpots = new ArrayList<>();
    boolean isViewShowed = false;      // onPostResumeで一回のみ実行するためのフラグ

    RelativeLayout[] tabs;
    String[] colors;
    /**
     * The first tab's top margin as laid out. restoreTabs puts it back on every tab, while
     * selectedTab gives the current tab 0.
     */
    private int topMargin;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spot_list);

        getSupportActionBar().hide();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        AppController application = (AppController) getApplication();
        mTracker = application.getDefaultTracker();

        // 各種設定
        if (application.mainActivity == null){
            finish();
            return;
        }
        try {
            // A JSONException on any spot ends the whole loop. A spot whose "class" is missing has
            // already been added to allSpots but to neither filtered list, and spots after it are
            // dropped.
            for (int i=0; i < application.mainActivity.json.getJSONArray("spots").length(); i++){
                JSONObject spot = application.mainActivity.json.getJSONArray("spots").getJSONObject(i);
                allSpots.add(spot);

                if(spot.getString("class").equals("status1") || spot.getString("class").equals("statusW")){
                    nroomSpots.add(spot);
                }
                if(spot.getString("class").equals("status2") || spot.getString("class").equals("statusW")){
                    diaperSpots.add(spot);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("debug","SpotListActivity onCreate JSONException!!");
        }


        // リターンボタン
        findViewById(R.id.returnButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // This order must match the adapter's pages and the colors array. Each tab's tag must be
        // its index as a decimal string, because menuTapped parses it.
        tabs = new RelativeLayout[]{(RelativeLayout) findViewById(R.id.allTab),(RelativeLayout) findViewById(R.id.nroomTab), (RelativeLayout) findViewById(R.id.diapersTab),(RelativeLayout) findViewById(R.id.etcTab)};
        for (RelativeLayout tab: tabs) {
            tab.setOnClickListener(menuTapped);
        }
        // These are indexed by current_page in selectedTab, so the order follows tabs.
        colors = new String[]{"#2FB094","#ed8386","#4eB0dc","#8fd5fb"};
        // This is read before any tab is selected, so it holds the layout's unselected offset.
        topMargin = ((ViewGroup.MarginLayoutParams)tabs[0].getLayoutParams()).topMargin;

        // ads
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // onPostResume runs on every resume, so this flag stops a second adapter and a second page
        // listener being attached when the user returns.
        if(!isViewShowed){
            ViewPager viewPager = (ViewPager) findViewById(R.id.spotTable);
            PagerAdapter pagerAdapter = new SpotTableSwipeAdapter(this,allSpots,nroomSpots,diaperSpots);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(pageSwiped);

            // On first show current_page is 0, so the first tab is raised and the belt takes
            // colors[0].
            selectedTab();
            isViewShowed = true;
        }

    }

    protected void onStart(){
        super.onStart();

    }


    //終了時のアニメ
    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(R.animator.in_left,R.animator.out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("debug4","SpotList onDestroy!!");
        // This runs after super.onDestroy and clears drawables from the spotList root downward.
        cleanupView(findViewById(R.id.spotList)); // rootViewは解放したいViewのルートとなるView
    }

    /**
     * Drops image and background drawables on every view in the tree, depth first. ImageButton is
     * tested before ImageView because it is a subclass, so it only gets its image drawable
     * cleared.
     */
    public static final void cleanupView(View view) {

        Log.d("debug4","SpotList cleanupView!!");

        if (view instanceof ImageButton) {
            ImageButton ib = (ImageButton) view;
            ib.setImageDrawable(null);
        }
        else if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            iv.setImageDrawable(null);
            iv.setImageBitmap(null);
        }

        view.setBackgroundDrawable(null);

        if (view instanceof ViewGroup){
            ViewGroup vg = (ViewGroup) view;
            int size = vg.getChildCount();
            for (int i = 0; i < size; i++) {
                cleanupView(vg.getChildAt(i));
            }
        }
    }

    /**
     * メニュータブの切り替え
     */
    private View.OnClickListener menuTapped = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("debug","tag = " + v.getTag());
            // A non-numeric tag throws NumberFormatException here. For tag "2", the pager moves to
            // page 2 and the strip scrolls to its right end.
            slidePageView(Integer.valueOf(v.getTag().toString()));
            moveScroll(Integer.valueOf(v.getTag().toString()));
        }
    };
    /**
     * Tracks whether a page change came from a finger drag. Changes made by setCurrentItem in
     * slidePageView arrive with isDragged false, and slidePageView updates the tabs itself.
     */
    private ViewPager.OnPageChangeListener pageSwiped = new ViewPager.OnPageChangeListener(){

        private boolean isDragged = false;
        private int closeCount = 0;
        private boolean isPulling = false;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // 先頭ページでさらに引っ張り続けたら閉じる
            if(position==0 && positionOffset==0 && isPulling){
                closeCount++;
            }else{
                closeCount = 0;
                isPulling = false;
            }

            if(closeCount>50){
                finish();
            }

        }

        @Override
        public void onPageSelected(int position) {

            // This ignores programmatic page changes, so tab state is not updated twice.
            if(!isDragged){ return; }

            restoreTabs();
            current_page = position;
            selectedTab();

            moveScroll(current_page);

        }

        @Override
        public void onPageScrollStateChanged(int state) {

            switch (state) {
                case ViewPager.SCROLL_STATE_DRAGGING: //ドラッグで移動中
                    Log.d("debug", "onPageScrollStateChanged state: SCROLL_STATE_DRAGGING");

                    // Each new drag starts counting from zero and arms the pull-to-close check.
                    closeCount = 0;
                    isPulling = true;
                    isDragged = true;
                    break;
                case ViewPager.SCROLL_STATE_SETTLING: //指が離れてスクロール中
                    Log.d("debug", "onPageScrollStateChanged state: SCROLL_STATE_SETTLING");
                    break;
                case ViewPager.SCROLL_STATE_IDLE: //スクロール停止してアイドリング中
                    Log.d("debug", "onPageScrollStateChanged state: SCROLL_STATE_IDLE");

                    // isDragged clears only at idle, so a page selected while settling after a
                    // fling still counts as a swipe.
                    isDragged = false;
                    break;
                default:
                    Log.d("debug", "onPageScrollStateChanged state: default");
                    break;
            }

        }
    };

    /**
     * Lifts the current tab to top margin 0 and paints the belt in that tab's color. Callers run
     * restoreTabs first, or the previously selected tab stays raised.
     */
    private void selectedTab(){
        /**
         * タブを選択状態にする
         */
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams)tabs[current_page].getLayoutParams();
        margin.setMargins(margin.leftMargin,0,margin.rightMargin,margin.bottomMargin);
        tabs[current_page].setLayoutParams(margin);

        findViewById(R.id.belt).setBackgroundColor(Color.parseColor(colors[current_page]));
    }

    private void restoreTabs(){
        /**
         * タブを非選択状態に戻す
         */
        for (RelativeLayout tab: tabs) {
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams)tab.getLayoutParams();
            margin.setMargins(margin.leftMargin,topMargin,margin.rightMargin,margin.bottomMargin);
            tab.setLayoutParams(margin);
        }

    }

    /**
     * Animates the tab strip's scrollX over 100 ms. Pages 0 and 1 scroll to 0, and later pages
     * scroll to the far right. For example, with content 600 px wide in a 400 px viewport, t =
     * 200.
     */
    private void moveScroll(int page){
        HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        int t = 0;
        // With four tabs this is true for pages 2 and 3.
        if(page >= tabs.length-2){
            t = findViewById(R.id.horizontalLinear).getWidth() - scrollView.getWidth();
        }

        Log.d("debug","scrollX = " + scrollView.getScrollX());
        Log.d("debug","t = " + t);

        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(scrollView, "scrollX", t);
        objectAnimator.setDuration(100);
        objectAnimator.start();
    }

    private void slidePageView(int position){

        if (current_page == position)//現在開いているページが指定されたら何もせず
            return;

        ViewPager viewPager = (ViewPager) findViewById(R.id.spotTable);
        // This fires onPageSelected, but isDragged is false then, so the listener leaves the tabs
        // alone and the next three lines update them.
        viewPager.setCurrentItem(position);

        restoreTabs();
        current_page = position;
        selectedTab();

    }

}
