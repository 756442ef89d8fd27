/*
 * Shows the current user's settings, read from app.solrevelUser, and saves changes to the server.
 * onCreate fills the name, face image, age and two notification switches from the "User" object,
 * then attaches listeners. Row taps open the name, image, age or point screens for a result, and
 * onActivityResult re-reads app.solrevelUser to refresh the matching view. Switch toggles and the
 * leave-member confirmation each POST through one Volley queue, store the returned "user" in
 * app.solrevelUser and call app.mainActivity._refreshValues(). The screen depends on
 * app.mainActivity and closes at once when it is null.
 */
package jp.solrevel.app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen. It fills its labels and switches from the "User" object in app.solrevelUser and
 * opens the sub-screens that edit it. On return it re-reads app.solrevelUser rather than the result
 * Intent, so a sub-screen must store the updated user there before finishing with RESULT_OK.
 */
public class SettingActivity extends SolrevelActivity
{
    /**
     * Application object holding the shared solrevelUser JSON and mainActivity; it is set first in
     * onCreate, so finish() can use it even on the early exit.
     */
    AppController app;
    TextView ageLabel;
    TextView nameLabel;
    /**
     * Turns the "birth" string into display text; created in onCreate and reused by
     * onActivityResult.
     */
    BabyAge babyAge;

    /**
     * One Volley queue per screen instance, used for the face image and both POST requests, and
     * stopped in onDestroy.
     */
    private RequestQueue mQueue;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Tracker mTracker;

    /**
     * Request codes passed to startActivityForResult; onActivityResult refreshes a view only for
     * REQUEST_NAME, REQUEST_AGE and REQUEST_IMAGE.
     */
    private final int REQUEST_NAME = 1;
    private final int REQUEST_IMAGE = 2;
    private final int REQUEST_POINT = 3;
    private final int REQUEST_AGE = 4;

    private FirebaseAuth mAuth;

    /**
     * Spinners shown while a switch update is in flight; any response or error hides both of them.
     */
    ProgressBar goodIndicator;
    ProgressBar commentIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        app = ((AppController)getApplication());
        mTracker = app.getDefaultTracker();
        // Later callbacks call app.mainActivity (hideMenu, _refreshValues, getSolrevelUser), so
        // the screen closes before building anything when it is null; this finish() runs the
        // overridden finish, whose own null check covers this case.
        if (app.mainActivity == null) {
            finish();
            return;
        }
        if (mQueue==null) {
            mQueue = Volley.newRequestQueue(this, new MyHurlStack());
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.設定));

        findViewById(R.id.nameRL).setOnClickListener(mClickListener);
        findViewById(R.id.imageRL).setOnClickListener(mClickListener);
        findViewById(R.id.memberRL).setOnClickListener(mClickListener);
        findViewById(R.id.locationRL).setOnClickListener(mClickListener);
        findViewById(R.id.ageRL).setOnClickListener(mClickListener);

        Switch goodSwitch = (Switch) findViewById(R.id.goodSwitch);
        Switch commentSwitch = (Switch) findViewById(R.id.commentSwitch);
        // Any JSONException, such as a missing "face", "birth" or "is_good" key, skips the rest of
        // this block, so the remaining labels and switches keep their layout defaults.
        try
        {
            nameLabel = (TextView) findViewById(R.id.nameLabel);
            // A JSON null or blank name shows the 名無しママ string instead.
            if (app.solrevelUser.getJSONObject("User").isNull("name") || StringUtils.isBlank(app.solrevelUser.getJSONObject("User").getString("name"))) {
                nameLabel.setText(R.string.名無しママ);
            } else {
                nameLabel.setText(app.solrevelUser.getJSONObject("User").getString("name"));
            }

            // This cache never stores or returns a bitmap, so every setImageUrl call goes through
            // the queue to fetch the image.
            ImageLoader imageLoader = new ImageLoader(mQueue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return null;
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap)
                {
                }
            });
            NetworkImageView imageView = (NetworkImageView) findViewById(R.id.faceImage);
            // The image path is the user's "face" value with a .png suffix.
            imageView.setImageUrl("https://service.example/img/icon_app/" + app.solrevelUser.getJSONObject("User").getString("face") + ".png" ,imageLoader);


            ageLabel = (TextView) findViewById(R.id.ageLabel);
            String birth = app.solrevelUser.getJSONObject("User").getString("birth");
            Log.d("debug", "birth=" + birth);
            babyAge = new BabyAge(getApplicationContext());
            String babyAgeStr = babyAge.disp(birth);
            // When disp returns blank text, the label keeps its layout text.
            if(!StringUtils.isBlank(babyAgeStr)) {
                ageLabel.setText(babyAgeStr);
            }

            // Initial states are set here, before the listener is attached further down, so
            // filling them posts nothing to the server.
            goodSwitch.setChecked(app.solrevelUser.getJSONObject("User").getBoolean("is_good"));
            commentSwitch.setChecked(app.solrevelUser.getJSONObject("User").getBoolean("is_comment"));

            // A non-blank phone marks a member. The row then offers leaving, and the click handler
            // uses the same test to choose between joining and leaving.
            if(!app.solrevelUser.getJSONObject("User").isNull("phone") && !StringUtils.isBlank(app.solrevelUser.getJSONObject("User").getString("phone"))) {
                //会員を退会する
                TextView memberTextView = (TextView)findViewById(R.id.memberTextView);
                memberTextView.setText(R.string.退会する);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        //GPSは動的なPermission取得
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                findViewById(R.id.locationRL).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.locationRL).setVisibility(View.GONE);
        }

        goodSwitch.setOnCheckedChangeListener(changeSwitch);
        commentSwitch.setOnCheckedChangeListener(changeSwitch);

        goodIndicator = (ProgressBar)findViewById(R.id.goodIndicator);
        commentIndicator = (ProgressBar)findViewById(R.id.commentIndicator);

        // A caller can pass isSettingName true to open the name screen automatically 400 ms after
        // this screen is created; its result is handled like a tap on the name row.
        Intent intent = getIntent();
        if (intent.getBooleanExtra("isSettingName", false)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent toNameIntent = new Intent(getApplication(), SettingNameActivity.class);
                    startActivityForResult(toNameIntent, REQUEST_NAME);
                }
            }, 400);
        }

        // Assigned last; it is read only by the switch and leave-member handlers, which run after
        // onCreate returns.
        mAuth = FirebaseAuth.getInstance();

    }

    @Override
    public boolean onSupportNavigateUp()
    {
        finish();
        return true;
    }

    /**
     * Every close, including the early one in onCreate, also calls hideMenu on the main activity
     * when it exists.
     */
    @Override
    public void finish()
    {
        super.finish();
        if (app.mainActivity != null) {
            app.mainActivity.hideMenu();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK triggers a refresh, and the new values are read from app.solrevelUser.
        if (resultCode == RESULT_OK) {
            try
            {
                if (requestCode == REQUEST_NAME) {
                    // Unlike onCreate, there is no blank-name fallback here, so a blank name shows
                    // an empty label.
                    nameLabel.setText(app.solrevelUser.getJSONObject("User").getString("name"));
                } else if (requestCode == REQUEST_AGE) {
                    String birth = app.solrevelUser.getJSONObject("User").getString("birth");
                    Log.d("debug", "birth="+birth);
                    // There is no blank check here, so a blank disp result empties the label.
                    ageLabel.setText(babyAge.disp(birth));
                } else if (requestCode == REQUEST_IMAGE) {
                    // Same non-caching loader as in onCreate, built again so the new "face" image
                    // is requested.
                    ImageLoader imageLoader = new ImageLoader(mQueue, new ImageLoader.ImageCache() {
                        @Override
                        public Bitmap getBitmap(String url)
                        {
                            return null;
                        }

                        @Override
                        public void putBitmap(String url, Bitmap bitmap)
                        {
                        }
                    });
                    NetworkImageView imageView = (NetworkImageView) findViewById(R.id.faceImage);
                    imageView.setImageUrl(
                            "https://service.example/img/icon_app/" + app.solrevelUser.getJSONObject("User").getString("face") + ".png"
                            , imageLoader);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the sub-screen for the tapped row; the location row only closes this screen.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.nameRL: {
                    Intent toNameIntent = new Intent(getApplication(), SettingNameActivity.class);
                    startActivityForResult(toNameIntent, REQUEST_NAME);
                }
                break;
                case R.id.imageRL: {
                    Intent toImageIntent = new Intent(getApplication(), SettingImageActivity.class);
                    startActivityForResult(toImageIntent, REQUEST_IMAGE);
                }
                break;
                case R.id.locationRL: {
                    finish();
                }
                break;
                case R.id.memberRL: {
                    try {
                        // A non-member (phone null or blank) goes to PointActivity with
                        // isFromConfig set; a member gets a confirmation dialog, and Yes posts the
                        // leave request.
                        if(app.solrevelUser.getJSONObject("User").isNull("phone") || StringUtils.isBlank(app.solrevelUser.getJSONObject("User").getString("phone"))) {
                            //会員か？
                            Intent intent = new Intent(getApplication(), PointActivity.class);
                            intent.putExtra("isFromConfig", true);
                            startActivityForResult(intent, REQUEST_POINT);
                        } else {
                            //退会
                            new AlertDialog.Builder(SettingActivity.this)
                                    .setTitle(getString(R.string.会員))
                                    .setMessage(getString(R.string.会員から退会しますか))
                                    .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // If the id cannot be read, the map stays empty and
                                            // the request is still sent.
                                            Map<String, String> params = new HashMap<String, String>();
                                            try {
                                                params.put("data[User][id]", app.solrevelUser.getJSONObject("User").getString("id"));
                                            }
                                            catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // Needs a signed-in Firebase user; its uid goes into
                                            // the query string.
                                            String url = "https://service.example/users/leave_member.json?firebase_id=" + mAuth.getCurrentUser().getUid(); //firebase_idをセット
                                            CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject response) {
                                                    try {
                                                        // The returned user replaces app.solrevelUser before
                                                        // "success" is read, so a response without "user"
                                                        // throws here and no dialog is shown.
                                                        app.solrevelUser = response.getJSONObject("user");
                                                        app.mainActivity._refreshValues();

                                                        String message;
                                                        if (response.getBoolean("success")) {
                                                            message = getString(R.string.退会処理が完了しました);

                                                            // Analytics（Firebase）
                                                            mFirebaseAnalytics.logEvent("会員退会", null);
                                                            // Analytics（Google UA）
                                                            mTracker.send(new HitBuilders.EventBuilder().setCategory("設定").setAction("会員退会").build());

                                                            //SNSでのログイン情報を削除してログアウトする
                                                            if(!TextUtils.isEmpty(mAuth.getCurrentUser().getPhoneNumber())) {
                                                                mAuth.signOut();
                                                                mAuth.signInAnonymously()
                                                                        .addOnCompleteListener(app.mainActivity, new OnCompleteListener<AuthResult>() {
                                                                            @Override
                                                                            public void onComplete(@NonNull Task<AuthResult> task) {
                                                                                Log.d("debug", "signInAnonymously:onComplete:" + task.isSuccessful());
                                                                                // A failed sign-in leaves no user to load.
                                                                                if (!task.isSuccessful()) {
                                                                                    return;
                                                                                }
                                                                                Log.d("debug", "signOut and signIn 1 uid = " + mAuth.getCurrentUser().getUid());
                                                                                Log.d("debug", "signOut and signIn 2 uid = " + task.getResult().getUser().getUid());
                                                                                // Runs only after the anonymous sign-in succeeds,
                                                                                // when mAuth already holds the new uid.
                                                                                app.mainActivity.getSolrevelUser();
                                                                            }
                                                                        });
                                                            }
                                                        }
                                                        else {
                                                            message = getString(R.string.退会処理が完了できませんでした);
                                                        }

                                                        // Success and failure both end with this dialog, and
                                                        // its OK closes the settings screen.
                                                        new AlertDialog.Builder(SettingActivity.this)
                                                                .setTitle(getString(R.string.会員登録))
                                                                .setMessage(message)
                                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        finish();
                                                                    }
                                                                })
                                                                .show();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error)
                                                {
                                                    //★★エラー処理
                                                    Log.d("debug", "Response.ErrorListener!! url = " + url);
                                                    // A network or server error keeps the screen open;
                                                    // OK only dismisses the dialog.
                                                    new AlertDialog.Builder(SettingActivity.this)
                                                            .setTitle(getString(R.string.会員登録))
                                                            .setMessage(getString(R.string.退会処理が完了できませんでした))
                                                            .setPositiveButton("OK", null)
                                                            .show();
                                                }
                                            });
                                            // Each attempt has a 10-second timeout, with Volley's
                                            // default retry count and backoff multiplier.
                                            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                                            mQueue.add(jsObjRequest);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.No), null)
                                    .show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case R.id.ageRL: {
                    Intent toAgeIntent = new Intent(getApplication(), SettingAgeActivity.class);
                    startActivityForResult(toAgeIntent, REQUEST_AGE);
                }
                break;
            }
        }
    };

    /**
     * Posts one notification flag per toggle. The switch id picks the key, and any id other than
     * goodSwitch takes the comment branch for spinner and analytics.
     */
    private CompoundButton.OnCheckedChangeListener changeSwitch = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            String key = "";
            switch (buttonView.getId()) {
                case R.id.goodSwitch: {
                    key = "is_good";
                }
                break;
                case R.id.commentSwitch: {
                    key = "is_comment";
                }
                break;
            }

            if (key.equals("is_good")) {
                goodIndicator.setVisibility(View.VISIBLE);

                // Analytics（Firebase）
                mFirebaseAnalytics.logEvent("いいね通知設定" + "_" + String.valueOf(isChecked), null);
                // Analytics（Google UA）
                mTracker.send(new HitBuilders.EventBuilder().setCategory("設定").setAction("いいね通知設定").setLabel(String.valueOf(isChecked)).build());
            }
            else {
                commentIndicator.setVisibility(View.VISIBLE);

                // Analytics（Firebase）
                mFirebaseAnalytics.logEvent("コメント通知設定" + "_" + String.valueOf(isChecked), null);
                // Analytics（Google UA）
                mTracker.send(new HitBuilders.EventBuilder().setCategory("設定").setAction("コメント通知設定").setLabel(String.valueOf(isChecked)).build());
            }

            Map<String, String> params = new HashMap<String, String>();
            try {
                params.put("data[User][id]", app.solrevelUser.getJSONObject("User").getString("id"));
                // For example, turning goodSwitch on sends data[User][is_good]=1, and turning
                // commentSwitch off sends data[User][is_comment]=0.
                params.put("data[User][" + key + "]", isChecked ? "1" : "0");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("debug", "data=" + params.toString());
            String url = "https://service.example/users/update_setting.json?firebase_id=" + mAuth.getCurrentUser().getUid(); //firebase_idをセット
            CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response)
                {
                    try {
                        // On success the server's user becomes app.solrevelUser; the switch
                        // already shows the new state, so nothing is re-applied from it.
                        app.solrevelUser = response.getJSONObject("user");
                        app.mainActivity._refreshValues();
                        goodIndicator.setVisibility(View.GONE);
                        commentIndicator.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    //★★エラー処理
                    Log.d("debug", "Response.ErrorListener!! url = " + url);
                    goodIndicator.setVisibility(View.GONE);
                    commentIndicator.setVisibility(View.GONE);
                    // The switch goes back to the saved state, without posting again.
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(!isChecked);
                    buttonView.setOnCheckedChangeListener(changeSwitch);
                }
            });

            // Same timeout and retry settings as the leave request.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            mQueue.add(jsObjRequest);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue's dispatcher threads end with the screen.
        if (mQueue != null) {
            mQueue.stop();
        }
    }
}
