/*
 * Opens the server's help page in a WebView, with an up arrow that closes the screen, and hides
 * the loading spinner when the page finishes.
 */
package jp.solrevel.app;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * 使い方。サーバーの pages/howto を表示する。
 */
public class HowToActivity extends AppCompatActivity {

    AppController app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to);
        app = (AppController) getApplication();
        // Closes right away when no main screen is registered, the same check CommentActivity
        // makes.
        if (app.mainActivity == null) {
            finish();
            return;
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.howto_title));

        WebView web = (WebView) findViewById(R.id.webView);
        // With a WebViewClient set, followed links load inside this WebView; this client only adds
        // the onPageFinished hook.
        web.setWebViewClient(webViewClient);
        web.loadUrl(BuildConfig.MAMAMAPURL + "pages/howto");
    }

    // 閉じる
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("debug", "onPageFinished url=" + url);
            // onPageFinished may run more than once, for example on redirects; hiding the spinner
            // again does no harm.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    };
}
