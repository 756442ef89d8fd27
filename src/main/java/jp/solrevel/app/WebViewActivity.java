package jp.solrevel.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.commons.lang.StringUtils;

/**
 * Shows the "url" extra. A "solrevel" link is handed to the main activity; any other link opens in
 * a new instance of this activity.
 */
public class WebViewActivity extends AppCompatActivity {

    private static final String TAG = "WebViewActivity";

    // Obtain the shared Tracker instance.
    private Tracker mTracker;
    String title = null;
    AppController app;
    boolean isViewShowed = false;
    private static final int REQUEST_END_POINT = 1;
    private FirebaseAnalytics mFirebaseAnalytics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        app = (AppController) getApplication();
        mTracker = app.getDefaultTracker();
        // Navigation, the menu and the action flag all go through mainActivity, so without it the
        // screen closes at once.
        if(app.mainActivity == null){
            finish();
            return;
        }
        Intent intent = this.getIntent();
        String url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
        // title
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);

        Log.d(TAG, title + ":" + url);
        // A screen view is sent to the Tracker only when a title was passed.
        if(!StringUtils.isBlank(title)){
            mTracker.setScreenName(title);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        WebView webView = (WebView)findViewById(R.id.webView);
        // WebViewがURLを読み込む前に設定する必要がある
        webView.getSettings().setAllowFileAccess(true);     // --- assetsからファイルを開く
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebViewClient(this.webViewClient);
        // webviewからhtmlからjavascriptを呼び出す
        webView.getSettings().setJavaScriptEnabled(true);
        // Userアゲント
        webView.getSettings().setUserAgentString("- UIWebView Android");
        webView.loadUrl(url);
        // アクション有をセット
        app.mainActivity.isAnyAction = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // hideMenu runs only on the first resume of this instance.
        if(!isViewShowed) {
            app.mainActivity.hideMenu(false);
            isViewShowed = true;
        }
    }

    // 戻る
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    // WebViewに設定するクライアント。 (WebViewにロードしたURLへのイベントハンドリング)
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading url=" + url );

            Uri uri = Uri.parse(url);
            // A "solrevel" link passes the URL to the main activity, returns RESULT_OK and closes
            // this screen.
            if (uri.getScheme().equals("solrevel")) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent );
                app.mainActivity.moveDestination(url);
                finish();
            } else {
                // 新しいWebViewActivityでURLを開く
                Intent intent = new Intent(view.getContext(), WebViewActivity.class);
                intent.putExtra("title", "");
                intent.putExtra("url", url);
                // Started for a result so a "solrevel" exit deep in a chain closes every WebView
                // screen above main. Each one gets RESULT_OK and finishes with RESULT_OK in turn.
                startActivityForResult(intent, REQUEST_END_POINT);

            }
            // trueを返すと、WebView自身はこのURLを読み込まない
            return true;

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished url=" + url );

            // With a blank title, the page's own title is shown and indexed.
            if(StringUtils.isBlank(title)){
                // 取得できたら動的に変更
                ActionBar ab = getSupportActionBar();
                // title
                ab.setTitle(view.getTitle());
                indexNote(view.getTitle(), url);
            } else {
                indexNote(title, url);
            }
            // The progress bar is hidden after every page finish, including nested loads.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }


        // 何もしない
        public void indexNote(String title, String url) {
        }
    } ;
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Back navigation from a nested screen returns the default RESULT_CANCELED, so only
        // "solrevel" exits propagate.
        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_END_POINT) {
            // main側にわたす
            Intent intent = new Intent() ;
            setResult(Activity.RESULT_OK, intent );
            finish();
        }
    }
}
