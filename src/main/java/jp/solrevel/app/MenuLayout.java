/*
 * Builds the left-side hamburger menu from R.layout.menu, routes every button to one shared click
 * listener and adds a swipe listener to its scroll view. It also fills in the user's face image,
 * unread count, nickname and points from the application's solrevelUser JSON. All three
 * constructors funnel into init, which must run before _refreshValues, because that method writes
 * to the face, badge, nickname and pointButton views that init looks up. Each click logs to
 * Firebase Analytics and the Google Analytics tracker, then starts another activity, opens a
 * dialog or browser, or asks app.mainActivity to hide the menu. Several paths read
 * app.mainActivity directly: for the map position, its badge and its auth. That activity must
 * therefore be set on AppController before those paths run.
 */
package jp.solrevel.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;

public class MenuLayout extends RelativeLayout {

    /**
     * Kept from the constructor's context. Every later context lookup goes through
     * mInflater.getContext(): starting activities, reading strings, building dialogs, and the
     * Activity cast in init.
     */
    LayoutInflater mInflater;

    View menuView; // 左上ハンバーガーメニューのルートView
    /**
     * The application object, cast to AppController in init. It supplies solrevelUser, the
     * analytics tracker and mainActivity to the rest of this class.
     */
    AppController app;

    private Tracker mTracker;

    /**
     * Analyticsオブジェクト
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    // 顔画像
    RoundImageView face;

    // 未読メッセージ数
    TextView badge;

    // ニックネーム
    TextView nickname;

    // ボタン類
    Button pointButton;

    /**
     * Created lazily on the first _refreshValues and reused afterwards, so repeated refreshes
     * share one Volley queue built with MyHurlStack.
     */
    private RequestQueue mQueue;

    // [START declare_auth]
    private FirebaseAuth mAuth;
    // [END declare_auth]

    private int mTouchSlop;

    /**
     * Each constructor stores the inflater before calling init, because init inflates the layout
     * and resolves the Activity through it.
     */
    public MenuLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public MenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public MenuLayout(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    /**
     * 初期化
     */
    public void init() {

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        // With attachToRoot true the inflated children are added to this layout and the returned
        // view is this layout itself. The findViewById calls below therefore search the children
        // just added.
        menuView = mInflater.inflate( R.layout.menu, this, true);


        // Requires the inflater's context to be an Activity whose Application is an AppController;
        // any other context makes one of these casts throw ClassCastException.
        app = (AppController)(((Activity)mInflater.getContext()).getApplication());

        /**
         * Analyticsオブジェクト
         */
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(menuView.getContext());
        // The GA tracker comes from the application, so every menu instance reports through the
        // same shared tracker.
        mTracker = app.getDefaultTracker();


        // [スクロールムービングイベント設定]

        // スワイプ判定用のタッチスロップ
         mTouchSlop = ViewConfiguration.get(menuView.getContext()).getScaledTouchSlop();

        // Only the scroll view gets the touch listener, so the left-swipe-to-close gesture is
        // detected over the scrollable menu body.
        View scrollView = menuView.findViewById(R.id.scrollView);
        scrollView.setOnTouchListener(scrollTouched);

        // [スクロールムービングイベント設定]


        // [フォント設定]
        Typeface typeface = Typeface.createFromAsset(menuView.getContext().getAssets(), "solrevel.ttf");

        // The close and notice buttons get the asset font and their glyph texts in code; the same
        // two views are looked up again below for their click listeners.
        Button b = (Button)menuView.findViewById(R.id.closeButton);
        b.setTypeface(typeface);
        b.setText("☓");

        Button b2 = (Button)menuView.findViewById(R.id.noticeButton);
        b2.setTypeface(typeface);
        b2.setText("📧");

        // [フォント設定]

        // [ボタン設定]

        // 顔
        face = (RoundImageView)menuView.findViewById(R.id.face);

        // 閉じる
        Button close = (Button)menuView.findViewById(R.id.closeButton);

        // お知らせ
        Button noticeButton = (Button)menuView.findViewById(R.id.noticeButton);

        // 未読メッセージ数
        badge = (TextView)menuView.findViewById(R.id.badge);

        // ニックネーム
        nickname = (TextView)menuView.findViewById(R.id.nickname);

        // ボタン類
        pointButton = (Button)menuView.findViewById(R.id.pointButton);

        // ｐの字
        View p_label = menuView.findViewById(R.id.p_label);
        // Raises the label to the top of its parent's drawing order so it is drawn above any
        // sibling views it overlaps.
        p_label.bringToFront();

        // [リスナー登録]

        face.setOnClickListener(mClickListener);
        // Close and notice share the one listener with every other button; onClick tells them
        // apart only by view id.
        close.setOnClickListener(mClickListener);
        noticeButton.setOnClickListener(mClickListener);

        // A new menu entry needs both a registration here and a matching case in mClickListener,
        // otherwise clicks on it do nothing.
        menuView.findViewById(R.id.spotPostButton).setOnClickListener(mClickListener);
        menuView.findViewById(R.id.cameraPostButton).setOnClickListener(mClickListener);
        menuView.findViewById(R.id.imagePostButton).setOnClickListener(mClickListener);
        menuView.findViewById(R.id.favoriteButton).setOnClickListener(mClickListener);
        menuView.findViewById(R.id.stationButton).setOnClickListener(mClickListener);
        menuView.findViewById(R.id.areaButton).setOnClickListener(mClickListener);
        menuView.findViewById(R.id.settingButton).setOnClickListener(mClickListener);
        menuView.findViewById(R.id.howToButton).setOnClickListener(mClickListener);
        menuView.findViewById(R.id.contactButton).setOnClickListener(mClickListener);
        // This is the same view as the nickname field; tapping it opens the rename dialog case in
        // onClick.
        menuView.findViewById(R.id.nickname).setOnClickListener(mClickListener);
        menuView.findViewById(R.id.terms).setOnClickListener(mClickListener);
        menuView.findViewById(R.id.privacy).setOnClickListener(mClickListener);
        menuView.findViewById(R.id.restaurantButton).setOnClickListener(mClickListener);

        // [リスナー登録]

        // [ボタン設定]


        // [ボタンのエフェクト設定]
        AppController.buttonEffect(noticeButton);

    }

    /**
     * メニュー画面の値を反映
     */
    public void _refreshValues(){

        // app.solrevelUser must already be set. This line sits outside the try, so a null user
        // throws instead of being caught below.
        Log.d("debug","solrevelUser = " + app.solrevelUser.toString());

        // [表示]
        try {

            // The queue is created only once and then reused by every later refresh.
            if(mQueue == null){
                mQueue = Volley.newRequestQueue(mInflater.getContext(), new MyHurlStack());
            }

            // [画像読み込み]
            String url = "https://service.example/img/icon_app/" + app.solrevelUser.getJSONObject("User").getString("face") + ".png";

            // The face image name from the User object becomes the last path segment of the icon
            // URL before ".png".
            Log.d("debug","face url = " + url);

            // This cache never stores anything and getBitmap always returns null, so every lookup
            // misses and each image is fetched through the Volley queue.
            ImageLoader imageLoader= new ImageLoader(mQueue, new ImageLoader.ImageCache() {

                @Override
                public void putBitmap(String key, Bitmap bitmap) {
                }

                @Override
                public Bitmap getBitmap(String key) {
                    return null;
                }
            });

            // RoundImageView loads the URL through the loader; a failing JSON read above skips
            // this line and leaves the previous image.
            face.setImageUrl(url,imageLoader);
            // [画像読み込み]

            // 未読メール数

            // 0.未読なし
            if(app.solrevelUser.getJSONObject("User").getInt("notification_count") == 0){

                // 他の画面のバッチも非表示にしとく
                app.mainActivity.badge.setVisibility(View.GONE);

                // A count of 0 hides both this badge and the main screen's badge, keeping the two
                // in step.
                badge.setVisibility(View.GONE);
            }
            // 1.未読あり
            else{

                // 他の画面のバッチも表示
                app.mainActivity.badge.setVisibility(View.VISIBLE);

                // Any nonzero count, including a negative one, takes this branch and shows both
                // badges.
                badge.setVisibility(View.VISIBLE);

                // Read again as a string so it can go straight into setText; for example, a count
                // of 3 shows "3" on both badges.
                String notificationCount = app.solrevelUser.getJSONObject("User").getString("notification_count");

                // Requires app.mainActivity to be set; both badges always receive the same text.
                app.mainActivity.badge.setText(notificationCount);
                badge.setText(notificationCount);
            }

            // ニックネーム
            if(app.solrevelUser.getJSONObject("User").isNull("name") || StringUtils.isBlank(app.solrevelUser.getJSONObject("User").getString("name"))){
                // Used when name is JSON null or blank (empty or whitespace only, per
                // StringUtils.isBlank); for example, "  " falls back to the default string.
                nickname.setText(R.string.名無しママ);
            }else{
                // Points are shown below as the raw string from the User object, with no number
                // formatting.
                nickname.setText(app.solrevelUser.getJSONObject("User").getString("name"));
            }

            // ボタン類
            pointButton.setText(app.solrevelUser.getJSONObject("User").getString("point"));

        }catch(JSONException je){
            // A missing key or wrong type stops the remaining steps, so views after the failing
            // read keep their earlier values. The exception is logged and not rethrown.
            je.printStackTrace();
            Log.d("debug","_refreshValues JSONException!!");
        }
        // [表示]


    }

    /**
     * メニューのイベント
     */
    private View.OnClickListener mClickListener=new View.OnClickListener() {
        // Most cases log a Firebase event named 左上ハンバーガ_ plus the action, and a GA event with the
        // same category and action, before acting. Close and the terms and privacy links log
        // nothing, and the restaurant banner logs only to Firebase.
        @Override
        public void onClick(View v) {

            // [場所探す]

            switch(v.getId()){
                // スポット投稿画面を表示
                case R.id.spotPostButton:

                    mFirebaseAnalytics.logEvent("左上ハンバーガ_スポット投稿", null);

                    // GA
                    // [スクリーンのトラッキング]
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("左上ハンバーガ")
                            .setAction("スポット投稿")
                            .build());
                    // [スクリーンのトラッキング]

                    Intent intent = new Intent(mInflater.getContext(), PlacePickerActivity.class);
                    // Passes the main map camera's current center, so the place picker opens where
                    // the map is looking; this needs app.mainActivity and its mMap to be set.
                    intent.putExtra("lat",app.mainActivity.mMap.getCameraPosition().target.latitude);
                    intent.putExtra("lng",app.mainActivity.mMap.getCameraPosition().target.longitude);
                    mInflater.getContext().startActivity(intent);

                    break;

                // カメラ投稿画面を表示
                case R.id.cameraPostButton:

                    mFirebaseAnalytics.logEvent("左上ハンバーガ_カメラ投稿", null);

                    // GA
                    // [スクリーンのトラッキング]
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("左上ハンバーガ")
                            .setAction("カメラ投稿")
                            .build());
                    // [スクリーンのトラッキング]

                    Intent cameraPostIntent = new Intent(mInflater.getContext(), ImagePostActivity.class);
                    // Camera post and image post start the same activity; only the tag extra
                    // differs, 1 here and 2 in the next case.
                    cameraPostIntent.putExtra("tag", 1);
                    mInflater.getContext().startActivity(cameraPostIntent);

                    break;

                // 画像投稿画面を表示
                case R.id.imagePostButton:

                    mFirebaseAnalytics.logEvent("左上ハンバーガ_画像投稿", null);

                    // GA
                    // [スクリーンのトラッキング]
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("左上ハンバーガ")
                            .setAction("画像投稿")
                            .build());
                    // [スクリーンのトラッキング]

                    Intent imagePostIntent = new Intent(mInflater.getContext(), ImagePostActivity.class);
                    // Same activity as camera post; the tag value 2 is the only thing that
                    // separates the two entries.
                    imagePostIntent.putExtra("tag", 2);
                    mInflater.getContext().startActivity(imagePostIntent);


                    break;

                // お気に入り
                case R.id.favoriteButton:

                    mFirebaseAnalytics.logEvent("左上ハンバーガ_お気に入り", null);

                    // GA
                    // [スクリーンのトラッキング]
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("左上ハンバーガ")
                            .setAction("お気に入り")
                            .build());
                    // [スクリーンのトラッキング]

                    Intent favoriteIntent = new Intent(mInflater.getContext(), FavoriteActivity.class);
                    mInflater.getContext().startActivity(favoriteIntent);

                    break;

                // 使い方
                case R.id.howToButton:

                    mFirebaseAnalytics.logEvent("左上ハンバーガ_使い方", null);

                    // GA
                    // [スクリーンのトラッキング]
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("左上ハンバーガ")
                            .setAction("使い方")
                            .build());
                    // [スクリーンのトラッキング]

                    Intent howToIntent = new Intent(mInflater.getContext(), HowToActivity.class);
                    mInflater.getContext().startActivity(howToIntent);

                    break;

                // 駅から投稿一覧を表示
                case R.id.stationButton:

                    mFirebaseAnalytics.logEvent("左上ハンバーガ_駅から探す", null);

                    // GA
                    // [スクリーンのトラッキング]
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("左上ハンバーガ")
                            .setAction("駅から探す")
                            .build());
                    // [スクリーンのトラッキング]

                    Intent intent_station = new Intent(mInflater.getContext(), WebViewActivity.class);
                    // The title comes from a string resource and the page URL is built below with
                    // the signed-in user's uid.
                    intent_station.putExtra("title", mInflater.getContext().getString(R.string.駅から探す));
                    // Requires app.mainActivity to be set, with a signed-in user. The uid is
                    // appended to the query without encoding.
                    intent_station.putExtra("url", "https://service.example/station" + "?firebase_id=" + app.mainActivity.mAuth.getCurrentUser().getUid());
                    mInflater.getContext().startActivity(intent_station);

                    break;

                // エリアから投稿一覧を表示
                case R.id.areaButton:

                    mFirebaseAnalytics.logEvent("左上ハンバーガ_エリアから探す", null);

                    // GA
                    // [スクリーンのトラッキング]
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("左上ハンバーガ")
                            .setAction("エリアから探す")
                            .build());
                    // [スクリーンのトラッキング]

                    Intent intent_area = new Intent(mInflater.getContext(), WebViewActivity.class);
                    // Uses the same WebViewActivity as the station entry; only the title and the
                    // URL path differ.
                    intent_area.putExtra("title", mInflater.getContext().getString(R.string.エリアから探す));
                    // Same requirements as the station link: mainActivity and a non-null current
                    // user.
                    intent_area.putExtra("url", "https://service.example/area" + "?firebase_id=" + app.mainActivity.mAuth.getCurrentUser().getUid());
                    mInflater.getContext().startActivity(intent_area);

                    break;

                // [場所探す]

                // [設定画面に遷移]
                case R.id.settingButton:

                    mFirebaseAnalytics.logEvent("左上ハンバーガ_設定", null);

                    // GA
                    // [スクリーンのトラッキング]
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("左上ハンバーガ")
                            .setAction("設定")
                            .build());
                    // [スクリーンのトラッキング]

                    Intent settingIntent = new Intent(mInflater.getContext(), SettingActivity.class);
                    // Opens settings without the isSettingName extra, unlike the rename dialog's
                    // Yes button.
                    mInflater.getContext().startActivity(settingIntent);
                    break;
                // [設定画面に遷移]

                // [お知らせ画面に遷移]
                case R.id.noticeButton:

                    mFirebaseAnalytics.logEvent("左上ハンバーガ_お知らせ", null);

                    // GA
                    // [スクリーンのトラッキング]
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("左上ハンバーガ")
                            .setAction("お知らせ")
                            .build());
                    // [スクリーンのトラッキング]

                    Intent noticeIntent = new Intent(mInflater.getContext(), NotificationActivity.class);
                    // Starts the notification list; the badges are updated only by _refreshValues,
                    // not by this click.
                    mInflater.getContext().startActivity(noticeIntent);

                    break;
                // [お知らせ画面に遷移]

                // [ニックネーム変更アラート]
                case R.id.nickname:

                    mFirebaseAnalytics.logEvent("左上ハンバーガ_名前変更", null);

                    // GA
                    // [スクリーンのトラッキング]
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("左上ハンバーガ")
                            .setAction("名前変更")
                            .build());
                    // [スクリーンのトラッキング]

                    AlertDialog.Builder twoButton = new AlertDialog.Builder(mInflater.getContext());
                    // Shows a confirmation dialog before leaving the menu; nothing happens unless
                    // the user chooses Yes.
                    twoButton.setTitle(mInflater.getContext().getString(R.string.名前の変更));
                    twoButton.setMessage(mInflater.getContext().getString(R.string.名前の変更をしますか));
                    // A null listener just dismisses the dialog.
                    twoButton.setNegativeButton("No", null);
                    twoButton.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            Intent intent = new Intent(mInflater.getContext(), SettingActivity.class);
                            // isSettingName true is the only difference from the plain settings
                            // entry, so SettingActivity can tell the two apart.
                            intent.putExtra("isSettingName", true);
                            mInflater.getContext().startActivity(intent);
                        }
                    });
                    twoButton.show();

                    break;

                // [ニックネーム変更アラート]

                case R.id.contactButton:

                    mFirebaseAnalytics.logEvent("左上ハンバーガ_お問い合わせ", null);

                    // GA
                    // [スクリーンのトラッキング]
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("左上ハンバーガ")
                            .setAction("お問い合わせ")
                            .build());
                    // [スクリーンのトラッキング]

                    // お問い合わせメールを作成
                    Intent mailIntent = new Intent();

                    mailIntent.setAction(android.content.Intent.ACTION_SEND);
                    // The message/rfc822 type narrows the receivers to apps that handle mail.
                    mailIntent.setType("message/rfc822");
                    // EXTRA_EMAIL expects a String array, even for a single recipient.
                    mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"info@service.example"});
                    mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,mInflater.getContext().getString(R.string.お問い合わせ));

                    // The body is a template: labeled blank lines for the user to fill in,
                    // followed by a delimited block of diagnostic data.
                    String text = mInflater.getContext().getString(R.string.お名前) + " : \n";
                    text += mInflater.getContext().getString(R.string.お問い合わせ内容) + " : \n\n\n\n\n";
                    text += mInflater.getContext().getString(R.string.以下の情報は削除しないようにお願いします) + "\n";
                    text += "---------------\n";

                    // [FirebaseのUIDを追記]
                    if(mAuth.getCurrentUser() != null){
                        // The uid line is added only when a user is signed in; otherwise the block
                        // starts with SDK.
                        text += "objectId : " + mAuth.getCurrentUser().getUid() + "\n";
                    }
                    // [FirebaseのUIDを追記]

                    text += "SDK : " + Build.VERSION.SDK_INT + "\n";
                    text += "MODEL : " + Build.MODEL + "\n";
                    // Version code and name come from AppController helpers, so the mail
                    // identifies the installed build.
                    text += "versionCode : " + app.GetVersionCode(mInflater.getContext()) + "\n";
                    text += "versionName : " + app.GetVersionName(mInflater.getContext()) + "\n";
                    text += "---------------\n";

                    mailIntent.putExtra(android.content.Intent.EXTRA_TEXT,text);

                    // startActivity throws ActivityNotFoundException when no app can handle the
                    // mail intent; that case shows a dialog instead of crashing.
                    try{
                        mInflater.getContext().startActivity(mailIntent);
                    }catch(ActivityNotFoundException ex){
                        ex.printStackTrace();
                        //メールを送信できない環境だった場合の処理
                        new AlertDialog.Builder(mInflater.getContext())
                                .setTitle(mInflater.getContext().getString(R.string.お問い合わせ))
                                .setMessage(mInflater.getContext().getString(R.string.メールを送信できる環境にはありません))
                                .setPositiveButton("OK", null)
                                .show();
                    }

                    break;

                // [顔アクション]
                case R.id.face:

                    // Tapping the face opens PointActivity, the same destination a point-related
                    // view would expect.
                    mFirebaseAnalytics.logEvent("左上ハンバーガ_顔アイコン", null);

                    // GA
                    // [スクリーンのトラッキング]
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("左上ハンバーガ")
                            .setAction("顔アイコン")
                            .build());
                    // [スクリーンのトラッキング]

                    Intent intent_face = new Intent(mInflater.getContext(), PointActivity.class);
                    mInflater.getContext().startActivity(intent_face);
                    break;
                // [顔アクション]

                // [利用規約,プライバシーポリシー ブラウザで表示]
                case R.id.terms:
                // Terms and privacy share one case; the ternary below picks the page by view id.
                case R.id.privacy:

                    Uri uri = Uri.parse((v.getId() == R.id.terms) ?
                            "https://service.example/pages/term"
                            :
                            "https://service.example/pages/privacypolicy");

                    // ACTION_VIEW hands the page to whatever app handles web URLs, not to the
                    // in-app WebViewActivity.
                    Intent policyIntent = new Intent(Intent.ACTION_VIEW, uri);
                    mInflater.getContext().startActivity(policyIntent);

                    break;
                // [利用規約,プライバシーポリシー ブラウザで表示]

                // [閉じる]
                case R.id.closeButton:

                    // Closing only asks the main activity to hide the menu and sends no analytics.
                    app.mainActivity.hideMenu();

                    break;
                // [閉じる]

                case R.id.restaurantButton: {
                    // [レストランバナー]
                    String url = "https://service.example/restaurant";
                    // The banner opens in an external browser via ACTION_VIEW, and the Firebase
                    // event is logged after startActivity returns.
                    Intent restaurantIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mInflater.getContext().startActivity(restaurantIntent);

                    mFirebaseAnalytics.logEvent("レストランバナー", null);
                    break;
                    // [レストランバナー]
                }

            }
        }
    };

    /**
     * メニュー内タッチイベント
     */
    private View.OnTouchListener scrollTouched = new View.OnTouchListener(){

        // A value of 0 means no baseline has been recorded for the current gesture; UP and CANCEL
        // reset it to 0.
        private float prevX = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // getAction is not masked, so multi-touch pointer actions carry a pointer index and
            // fall through to default.
            int action = event.getAction();
            switch (action) {

                case MotionEvent.ACTION_DOWN:
                    Log.d("debug","--ACTION_DOWN");
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.d("debug","--ACTION_MOVE");

                    // The baseline is taken on the first MOVE, not on DOWN, so xDiff is measured
                    // from where dragging started and is 0 on that first event.
                    if(prevX == 0){
                        prevX = event.getX();
                    }

                    // For example, with a baseline of 500 and a current X of 220, xDiff is -280;
                    // with a slop of 24 the threshold is 240, so the menu closes.
                    int xDiff = (int)(event.getX() - prevX);
                    Log.d("debug", "xDiff = " + xDiff);

                    // 左方向に大きくスワイプしたら閉じる
                    if(Math.abs(xDiff) > mTouchSlop * 10 && xDiff < 0){

                        // メニュー隠す
                        app.mainActivity.hideMenu();

                    }

                    // hideMenu is called on every MOVE event that stays past the threshold, not
                    // just once per gesture.
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    Log.d("debug","--ACTION_CANCEL ACTION_UP");
                    // Clearing the baseline lets the next gesture start its own measurement.
                    prevX = 0;
                    break;

                default:
                    Log.d("debug","--UNKNOWN");

            }

            // Returning false leaves the event unconsumed, so the scroll view still scrolls
            // normally while the swipe is measured.
            return false;
        }};

}
