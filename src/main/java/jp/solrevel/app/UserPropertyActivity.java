package jp.solrevel.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPropertyActivity extends AppCompatActivity {

    private static final String TAG = "UserPropertyActivity";

    public FirebaseAnalytics mFirebaseAnalytics;

    WebView webView;
    /**
     * Parsed in onCreate and read by both WebView callbacks; it must hold name, label, attention
     * and a select array.
     */
    JSONObject user_property;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_property);

        Intent intent = this.getIntent();
        try {
            // Any JSONException from here on skips the rest of the setup, including loading the
            // page.
            user_property = new JSONObject(intent.getStringExtra("user_property"));
            // firebaseアナリティクス
            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            bundle.putString("name", user_property.getString("name"));
            mFirebaseAnalytics.logEvent("ユーザープロパティ画面", bundle);

            ((TextView)findViewById(R.id.label)).setText(user_property.getString("label"));
            ((TextView)findViewById(R.id.attentionLabel)).setText(user_property.getString("attention"));
            Log.d(TAG, "selecdt length = " + user_property.getJSONArray("select").length());
            // More than two options enlarge the content area by 17 percent; for example, a height
            // of 600 becomes 702.
            if(user_property.getJSONArray("select").length() > 2){
                ConstraintLayout cl = (ConstraintLayout) findViewById(R.id.contentView);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) cl.getLayoutParams();
                layoutParams.height = (int)((float) layoutParams.height * 1.17);
                cl.setLayoutParams(layoutParams);
            }
            webView = (WebView)findViewById(R.id.webView);
            // The client is set before loading, so the first page's finish callback and its links
            // pass through it.
            webView.setWebViewClient(this.webViewClient);
            webView.getSettings().setJavaScriptEnabled(true);

            // --- Load HTML
            String url = "file:///android_asset/user_property.html";
            webView.loadUrl(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // WebViewに設定するクライアント。 (WebViewにロードしたURLへのイベントハンドリング)
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading url=" + url );
            Uri uri = Uri.parse(url);
            if (uri.getScheme().equals("solrevel")) {
                int selectIndex = Integer.parseInt(url.replace("solrevel://", ""));
                Log.d(TAG, "selected = " + selectIndex);

                try {
                    // ユーザーのプロパティ情報
                    Bundle bundle = new Bundle();
                    String userPropertyName = user_property.getString("name");
                    String userPropertyVal  = user_property.getJSONArray("select").getString(selectIndex) ;
                    // アナリティクス
                    bundle.putString("name", userPropertyName);
                    bundle.putString("select", userPropertyVal);
                    mFirebaseAnalytics.logEvent("ユーザープロパティ画面_選択", bundle);
                    mFirebaseAnalytics.setUserProperty(userPropertyName, userPropertyVal);
                    Log.d(TAG, "ユーザープロパティ name = " + userPropertyName + " , select = " + userPropertyVal);
                    // The screen closes only after a choice has been recorded; a JSON error keeps
                    // it open.
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // trueを返すと、WebView自身はこのURLを読み込まない
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished url=" + url );

            // The JSON is inlined as a JavaScript object literal in the call, so the page receives
            // it without further parsing.
            String javascriptCode = "javascript:init(" + user_property.toString() + ");";
            Log.d(TAG, javascriptCode);
            webView.loadUrl(javascriptCode);
        }
    } ;

}
