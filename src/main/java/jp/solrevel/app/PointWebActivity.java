/*
 * Shows the page given in the "pageUrl" extra and handles link taps itself instead of following
 * them. Only links with the "solrevel" scheme act. Host "mailto" composes a point exchange email
 * using the link's "title" parameter, and host "regist" opens PointActivity in registration mode.
 * Like PointActivity, it finishes at once when no main activity exists.
 */
package jp.solrevel.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

public class PointWebActivity extends AppCompatActivity {

    AppController app;
    private FirebaseAuth mAuth;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_web);
        app = (AppController)getApplication();
        if(app.mainActivity == null){
            finish();
            return;
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String pageUrl = intent.getStringExtra("pageUrl");
        WebView web = (WebView) findViewById(R.id.webView);
        web.getSettings().setAllowFileAccess(true);
        web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        web.setWebViewClient(webViewClient);
        web.loadUrl(pageUrl);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setUserAgentString("- UIWebView Android");

        // openMail reads mAuth only from a later link tap, so assigning it after loadUrl still
        // comes first.
        mAuth = FirebaseAuth.getInstance();

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("debug", "shouldOverrideUrlLoading url=" + url);
            Uri uri = Uri.parse(url);

            if(uri.getScheme().equals("solrevel")){
                if(uri.getHost().equals("mailto")){
                    String title = uri.getQueryParameter("title");
                    openMail(title);
                }else if(uri.getHost().equals("regist")){
                    Intent intent = new Intent(getApplication(), PointActivity.class);
                    intent.putExtra("isFromProductView", true);
                    startActivity(intent);
                }
            }
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("debug", "onPageFinished url=" + url);
            // The action bar shows the title of the page that just finished loading.
            getSupportActionBar().setTitle(view.getTitle());
            View indicator = findViewById(R.id.progressBar);
            indicator.setVisibility(View.GONE);
        }
    };

    /**
     * The "message/rfc822" type targets mail apps. The subject is the exchange label, " : " and
     * the product title. The body leaves blank name and address lines for the user, then adds the
     * Firebase uid between dashed lines when someone is signed in. When no app accepts the intent,
     * an alert says mail cannot be sent.
     */
    private void openMail(String productTitle){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@service.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ポイント交換) + " : " + productTitle);
        String text = getString(R.string.お名前) + " : " + "\n";
        text += getString(R.string.ご住所) + " : " + "\n\n\n\n\n";
        text += getString(R.string.以下の情報は削除しないようにお願いします) + "\n";

        if(mAuth.getCurrentUser() != null) {
            text += "---------------\n";
            text += "objectId : " + mAuth.getCurrentUser().getUid() + "\n";
            text += "---------------\n";
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try{
            startActivity(intent);
        }catch (ActivityNotFoundException e){
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.ポイント交換));
            builder.setMessage(getString(R.string.メールを送信できる環境にはありません));
            builder.setPositiveButton("OK", null);
            builder.show();
        }

    }
}
