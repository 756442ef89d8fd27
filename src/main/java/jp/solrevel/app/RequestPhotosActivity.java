/*
 * Shows a server web form for the spot given by spot_id inside a WebView and sends that form's
 * contents itself instead of letting the page submit. When the page finishes loading, injected
 * JavaScript reroutes the first form's submit to processHTML on the bridge object. processHTML
 * turns the URL-encoded fields into a map and posts them with Volley to the JSON form of the same
 * address. The isPost flag, shared by the bridge and the response callbacks, allows one request at
 * a time. Success shows a dialog whose OK returns RESULT_OK; failures show an error dialog. The
 * request queue lives from onCreate until onDestroy stops it.
 */
package jp.solrevel.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestPhotosActivity extends SolrevelActivity {
    /**
     * Read from the "spot_id" extra in onCreate, 0 when the extra is missing; it is put into both
     * the page URL and the post URL.
     */
    int spot_id;
    AppController app;
    WebView webView;
    ProgressBar indicator;

    private FirebaseAnalytics mFirebaseAnalytics;
    private Tracker mTracker;
    private RequestQueue mQueue;

    /**
     * Only the close button is handled; any other view id does nothing.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            int id = v.getId();
            if ( id == R.id.closeButton){
                finish();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_photos);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        app = (AppController) this.getApplication();
        mTracker = app.getDefaultTracker();

        // Without a main activity the screen closes at once, and returning here also leaves mQueue
        // null, which onDestroy checks for.
        if( app.mainActivity == null){
            finish();
            return;
        }
        // Instantiate the RequestQueue.
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(this,new MyHurlStack());
        }

        Intent intent = getIntent();
        spot_id = intent.getIntExtra("spot_id", 0);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "solrevel.ttf");

        TextView icon = (TextView)findViewById(R.id.textIcon);
        icon.setTypeface(typeface);
        icon.setText("📷");

        Button closeButton = (Button)findViewById(R.id.closeButton);
        closeButton.setTypeface(typeface);
        closeButton.setText("☓");
        closeButton.setOnClickListener(mClickListener);

        webView = (WebView)findViewById(R.id.webView);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "MYOBJECT");
        webView.getSettings().setUserAgentString("- UIWebView Android");

        // Needs a signed-in user: getCurrentUser() is dereferenced here and again when posting,
        // and its uid goes in the query string.
        String url = "https://service.example/spots/revise_photo/" + String.valueOf(spot_id) + "?firebase_id=" + mAuth.getCurrentUser().getUid();
        webView.loadUrl(url);

        // The indicator is looked up after loadUrl, which only starts loading; onPageFinished
        // arrives later on the main thread, so the field is set by then.
        indicator = (ProgressBar)findViewById(R.id.progressBar);

        mFirebaseAnalytics.logEvent("写真削除依頼",null);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("スポット詳細")
                .setAction("写真削除依頼")
                .build());
    }

    /**
     * Runs after every finished page load, so the submit handler is injected again each time a
     * page in the WebView loads.
     */
    private WebViewClient webViewClient = new WebViewClient(){
        public void onPageFinished(WebView view, String url) {
            Log.d("debug", "onPageFinished");
            indicator.setVisibility(View.GONE);
            // Submitボタンのハンドル処理

            String block = "javascript:" +
                    "document.getElementsByTagName('form')[0].onsubmit = function () {" +
                    "window.MYOBJECT.processHTML($('form').serialize());" +
                    "return false;" +
                    "};";
            // The script expects the page to have at least one form and to define jQuery's $. Its
            // handler returns false, so the WebView never navigates on submit and the serialized
            // string goes to processHTML instead.
            view.loadUrl(block);
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning false leaves the alert to the WebView's default handling.
            return false;
        }
    };

    /**
     * Set on the first submit so repeated taps send one request. It is cleared when the server
     * answers with success false or the request fails, so after a success or a malformed
     * response, further submits are ignored.
     */
    boolean isPost = false;

    class MyJavaScriptInterface {

        /**
         * Called from page JavaScript on a WebView background thread, not the main thread; data is
         * the serialized form, for example "a=1&b=2".
         */
        @JavascriptInterface
        public void processHTML(final String data) {
            if(isPost)return;
            isPost = true;

            // フォームの送信内容を取得
            Log.d("debug",data);
            try {
                // postData
                Map<String, String> params = new HashMap<String, String>();
                // The pairs are split while still encoded, and each key and value is decoded once
                // below, so "note=a%26b" gives "a&b".
                String decoded_string = URLDecoder.decode(data,"UTF-8");
                // This decoded copy is only logged; the map below is built from the raw data.
                Log.d("debug", decoded_string);
                String[] split  = data.split("&");
                int idx = 0;
                for(String s:split){
                    int q=s.indexOf("=");
                    // Keys containing "[]" get the pair's position, so in the third pair it
                    // becomes "[2]". Any other repeated key overwrites its earlier value in the
                    // HashMap.
                    params.put( URLDecoder.decode(s.substring(0,q),"UTF-8").replace("[]","["+idx+"]"),
                            URLDecoder.decode(s.substring(q+1),"UTF-8"));
                    idx++;
                }
                Log.d("debug", params.toString());
                // Same path as the page URL with ".json" added, and the map goes in the request
                // body through CustomRequest.
                final String url = "https://service.example/spots/revise_photo/" + String.valueOf(spot_id) + ".json?firebase_id=" + mAuth.getCurrentUser().getUid();

                CustomRequest req = new CustomRequest(Request.Method.POST, url, params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Volley delivers responses on the main thread, so dialogs can be
                                // built here.
                                try {
                                    Log.d("debug", "object = " + response.toString());
                                    // Both branches read "message". If "success" or "message" is
                                    // missing, the JSONException is only printed and no dialog
                                    // appears.
                                    if( response.getBoolean("success")){
                                        new AlertDialog.Builder(RequestPhotosActivity.this)
                                                .setTitle(getString(R.string.修正依頼))
                                                .setMessage(response.getString("message"))
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent intent = new Intent();
                                                        // The empty intent carries no data; the caller only
                                                        // sees RESULT_OK.
                                                        setResult(Activity.RESULT_OK,intent);
                                                        finish();
                                                    }
                                                })
                                                .show();

                                        mFirebaseAnalytics.logEvent("写真削除依頼完了",null);
                                        mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("スポット詳細")
                                                .setAction("写真削除依頼完了")
                                                .build());
                                    }else{
                                        dispErrorAlert(response.getString("message"));
                                        isPost = false;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("debug", "Response.ErrorListener!! url = " + url);
                        Log.d("debug", error.toString());
                        dispErrorAlert(getString(R.string.修正依頼できませんでした));
                        isPost = false;
                    }
                });
                // The timeout is 10000 ms with one retry. With multiplier 1.0 the timeout grows by
                // itself for the retry, so the second try waits 20000 ms, about 30 s in all before
                // onErrorResponse runs.
                req.setRetryPolicy(new DefaultRetryPolicy(
                        10000,
                        1,
                        1.0f));
                // add the request object to the queue to be executed
                mQueue.add(req);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Shared by both failure paths. The OK button has no listener, so it only dismisses the dialog
     * and the form stays open for another submit.
     */
    private void dispErrorAlert(String message){
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.入力エラー))
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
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
