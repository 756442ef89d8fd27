/*
 * Shows either a member page in a WebView or a registration screen, chosen by two intent flags.
 * Registration starts from an SMS screen (clickPost) or from LINE login (clickLine). Both results
 * come back through onActivityResult, which builds form fields from the stored user id and the new
 * identity and posts them through registUser. The server's numeric status picks the outcome. On
 * success the user JSON held by the application object is replaced, the main activity refreshes
 * and the member page loads. Status 3 leads to changeAlert, which can post a member transfer
 * instead.
 */
package jp.solrevel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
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
import com.google.firebase.auth.FirebaseAuth;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PointActivity extends SolrevelActivity {

    /**
     * Created once in onCreate with MyHurlStack and stopped in onDestroy. Both the registration
     * and the transfer requests go through it.
     */
    private RequestQueue mQueue;
    private FirebaseAuth mAuth;

    /**
     * When either flag is true, the registration form stays visible. When both are false, onCreate
     * switches to the member page.
     */
    boolean isFromConfig = false;
    boolean isFromProductView = false;

    private FirebaseAnalytics mFirebaseAnalytics;
    private Tracker mTracker;
    AppController app;

    ProgressBar indicator;
    Button postButton;

    /**
     * Request codes that onActivityResult uses to tell the SMS result from the LINE result.
     */
    private static final int REQUEST_REGIST = 1;
    private static final int REQUEST_LINE = 2;
    /**
     * Host that isMemberHost compares against, ignoring case, to decide whether a tapped link gets
     * the Firebase uid.
     */
    private static final String MEMBER_HOST = "service.example";
    /**
     * Set when LINE login succeeds. If the server then reports an existing "line" registration,
     * changeAlert sends it as the phone field.
     */
    String lineid;
    String facebookid;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        app = (AppController)getApplication();
        mTracker = app.getDefaultTracker();
        // Later success paths call app.mainActivity._refreshValues(), so without a main activity
        // the screen closes before any setup. app must be assigned first because the overridden
        // finish() reads it.
        if(app.mainActivity == null){
            finish();
            return;
        }
        // The null check keeps to one queue per activity instance.
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(this, new MyHurlStack());
        }
        mAuth = FirebaseAuth.getInstance();

        Intent intent = getIntent();
        isFromConfig = intent.getBooleanExtra("isFromConfig", false);
        isFromProductView = intent.getBooleanExtra("isFromProductView", false);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        indicator = findViewById(R.id.progressBar);

        // The member page needs a signed-in Firebase user, since prepareMemberPage puts the uid
        // into its URL. The registration view only retitles the bar and hides the spinner, which
        // is meant for page loads.
        if(!isFromConfig && !isFromProductView) {
            mFirebaseAnalytics.logEvent("会員ページ", null);
            prepareMemberPage();
        }else{
            actionBar.setTitle(getString(R.string.会員登録));
            mFirebaseAnalytics.logEvent("会員登録", null);
            indicator.setVisibility(View.GONE);
        }
        // Looked up in both branches because clickPost and the response handlers toggle it.
        postButton = findViewById(R.id.postButton);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Every way of closing this screen, including the up arrow, also hides the main activity's
     * menu, as long as that activity still exists.
     */
    @Override
    public void finish() {
        super.finish();
        if(app.mainActivity != null){
            app.mainActivity.hideMenu();
        }
    }

    /**
     * Disabled so a second tap cannot start a second SMS flow. It is re-enabled when the SMS screen
     * is left without signing in, or the registration request errors or its reply cannot be parsed.
     */
    public void clickPost(View v){
        postButton.setEnabled(false);
        //SMS登録へ
        Intent intent = new Intent(getApplication(), SMSActivity.class);
        startActivityForResult(intent, REQUEST_REGIST);
    }
    /**
     * The result arrives under REQUEST_LINE. An exception while building the login intent is only
     * logged, so the tap then shows nothing.
     */
    public void clickLine(View v){
        try
        {
            Intent loginIntent = LineLoginApi.getLoginIntent(v.getContext(), "YOUR_LINE_CHANNEL_ID");
            startActivityForResult(loginIntent, REQUEST_LINE);
        }

        catch (Exception e)
        {
            Log.e("ERROR", e.toString());
        }
    }

    /**
     * Each link tapped in the member page opens in PointWebActivity. Returning true keeps this
     * WebView on its current page.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("debug", "shouldOverrideUrlLoading url=" + url);
            Intent intent = new Intent(PointActivity.this, PointWebActivity.class);
            String pageUrl = url;
            if (isMemberHost(url)) {
                pageUrl = url + (url.contains("?") ? "&" : "?") + "firebase_id=" + mAuth.getCurrentUser().getUid();
            }
            intent.putExtra("pageUrl", pageUrl);
            startActivity(intent);
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // The spinner stays up until the first member page load finishes.
            indicator.setVisibility(View.GONE);
        }
    };

    private static boolean isMemberHost(String url) {
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && MEMBER_HOST.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Hides the registration scroll view and turns the screen into the member page. It runs from
     * onCreate and again after a successful registration or transfer. The URL carries the device
     * time zone id, such as "Asia/Tokyo", and the Firebase uid.
     */
    private void prepareMemberPage(){
        View view = findViewById(R.id.scrollView);
        view.setVisibility(View.GONE);
        getSupportActionBar().setTitle(getString(R.string.会員ページ));
        WebView web = (WebView) findViewById(R.id.webView);
        String url = "https://service.example/products?time_zone=" + TimeZone.getDefault().getID() + "&firebase_id=" + mAuth.getCurrentUser().getUid();
        web.setWebViewClient(webViewClient);
        web.loadUrl(url);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setUserAgentString("- UIWebView Android");
    }


    /**
     * Informational dialog whose OK button only dismisses it.
     */
    private void dispAlert(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.会員登録));
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.show();
    }


    /**
     * Shown for status 3, where sns names how the account is already registered. OK posts
     * change_member with the user id, sns and an identity in the phone field. That identity is the
     * Firebase phone number for "phone", facebookid for "facebook" and lineid for "line"; any
     * other value sends no phone field. Cancel does nothing.
     */
    private void changeAlert(final String sns){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.会員登録));
        builder.setMessage(getString(R.string.alreadyRegisted));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Map<String, String> params = new HashMap<>();
                {
                    try {
                        params.put("data[User][id]", app.solrevelUser.getJSONObject("User").getString("id"));
                        params.put("data[User][sns]", sns);
                        if(sns.equals("phone")) {
                            params.put("data[User][phone]", mAuth.getCurrentUser().getPhoneNumber());
                        }else if(sns.equals("facebook")) {
                            params.put("data[User][phone]", facebookid);
                        }else if(sns.equals("line")) {
                            params.put("data[User][phone]", lineid);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String url = "https://service.example/users/change_member.json?firebase_id=" + mAuth.getCurrentUser().getUid();
                CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, params,
                        new Response.Listener<JSONObject>() {
                            
                            @Override
                            public void onResponse(JSONObject response) {
                                try{
                                    // On success the member page reloads in place. A false result
                                    // shows an alert, and a JSON parse error is only printed.
                                    if(response.getBoolean("success")) {
                                        app.solrevelUser = response.getJSONObject("user");
                                        app.mainActivity._refreshValues();
                                        mFirebaseAnalytics.logEvent("会員引き継ぎ", null);
                                        mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("会員")
                                                .setAction("引き継ぎ")
                                                .build());
                                        prepareMemberPage();
                                    }else{
                                        dispAlert(getString(R.string.会員の引き継ぎができませんでした));
                                    }
                                }catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("debug", "Response.ErrorListener!! url = " + url);
                    }
                });
                // 10 second timeout with Volley's default retry count, unlike registUser, which
                // allows no retries.
                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                        10000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                mQueue.add(jsObjRequest);
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * The LINE branch is tested before resultCode because the LINE result carries its own response
     * code. The SMS branch needs RESULT_OK. Any other result for REQUEST_REGIST re-enables the
     * post button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        final Map<String, String> params = new HashMap<>();
        //line
        if (requestCode == REQUEST_LINE)
        {
            LineLoginResult lineLoginResult = LineLoginApi.getLoginResultFromIntent(resultIntent);
            switch (lineLoginResult.getResponseCode())
            {
                case SUCCESS:
                    // Log message & store line id
                    Log.d("debug", "line_profile" + lineLoginResult.getLineProfile().toString());
                    try {
                        params.put("data[User][id]", app.solrevelUser.getJSONObject("User").getString("id"));
                        params.put("data[User][phone]", lineLoginResult.getLineProfile().getUserId());
                        params.put("data[User][display_name]", lineLoginResult.getLineProfile().getDisplayName());
                        // A missing picture URL is sent as an empty string, so the field is
                        // present on every LINE registration.
                        if(lineLoginResult.getLineProfile().getPictureUrl() != null){
                            params.put("data[User][picture_url]", lineLoginResult.getLineProfile().getPictureUrl().toString());
                        }else{
                            params.put("data[User][picture_url]", "");
                        }
                        params.put("data[User][firebase_id]", mAuth.getCurrentUser().getUid());
                        params.put("data[User][sns]", "line");

                        // Kept for changeAlert in case the server answers with status 3 and sns
                        // "line".
                        lineid = lineLoginResult.getLineProfile().getUserId();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    registUser(params);
                    break;


                // A cancelled LINE login only logs. The post button is untouched because clickLine
                // never disabled it.
                case CANCEL:
                    Log.e("ERROR", "LINE Login Canceled by user!!");

                    break;

                default:
                    Log.e("ERROR", "Login FAILED!");
                    Log.e("ERROR", lineLoginResult.getErrorData().toString());

            }
        }
        else if (resultCode == RESULT_OK) {
            //SMS(REQUEST_REGIST)
            if(requestCode == REQUEST_REGIST) {
                Log.d("debug", "SMS認証完了!");
                Log.d("debug", "phone number uid = " + mAuth.getCurrentUser().getUid());

                {
                    try {
                        params.put("data[User][id]", app.solrevelUser.getJSONObject("User").getString("id"));
                        // After SMS verification the Firebase user holds the verified phone
                        // number, which becomes the registered identity.
                        params.put("data[User][phone]", mAuth.getCurrentUser().getPhoneNumber());
                        params.put("data[User][firebase_id]", mAuth.getCurrentUser().getUid());
                        params.put("data[User][sns]", "phone");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                registUser(params);

            }
        } else if (requestCode == REQUEST_REGIST) {
            // Backing out of the SMS screen lets the user start it again.
            postButton.setEnabled(true);
        }

    }

    /**
     * Posts the fields to regist_member. Status 1 means registered: an alert shows, the user JSON
     * is replaced and the member page loads. Status 2 means already registered. Status 3 opens
     * changeAlert with the server's "sns" value. Any other positive status is an unexpected error,
     * and zero or below means registration failed.
     */
    private void registUser(Map<String, String> params){

        {
            String url = "https://service.example/users/regist_member.json?&firebase_id=" + mAuth.getCurrentUser().getUid();
            CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try{
                                Log.d("registUser", response.toString());
                                if(response.getInt("status") > 0) {
                                    if(response.getInt("status") == 1) {
                                        dispAlert(getString(R.string.会員登録が完了しました));
                                        app.solrevelUser = response.getJSONObject("user");
                                        app.mainActivity._refreshValues();
                                        mFirebaseAnalytics.logEvent("会員登録完了", null);
                                        mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("会員")
                                                .setAction("登録完了")
                                                .build());
                                        prepareMemberPage();
                                    }else if(response.getInt("status") == 2){
                                        //既に登録済み
                                        dispAlert(getString(R.string.既に会員登録済みです));

                                    }else if(response.getInt("status") == 3){
                                        //既に登録済み
                                        changeAlert(response.getString("sns"));

                                    }else{
                                        dispAlert(getString(R.string.予期しないエラーが発生しました));
                                    }
                                }else{
                                    dispAlert(getString(R.string.エラーのため会員登録できませんでした));
                                }
                            }catch (JSONException e) {
                                e.printStackTrace();
                                // Besides the error listener and a cancelled SMS screen, this is
                                // the only place the post button comes back.
                                postButton.setEnabled(true);
                            }


                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("debug", "Response.ErrorListener!! url = " + url);
                    postButton.setEnabled(true);
                }
            });
            // 10 second timeout and zero retries, so a slow reply does not cause the registration
            // POST to be sent again.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            mQueue.add(jsObjRequest);

        }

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
