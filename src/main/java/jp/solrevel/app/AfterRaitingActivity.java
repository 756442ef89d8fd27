/*
 * Asks for an optional comment right after the user rates a spot good or not, and posts it with
 * the rating to the server. The status extra chooses the prompt text, the analytics events and the
 * rating code sent (1 for good, 2 otherwise), and for a non-good rating it hides the close button.
 * Every exit goes through the overridden finish, so the caller always gets RESULT_OK; leaving a
 * good rating without commenting also sets app.launchOnetapComment.
 */
package jp.solrevel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AfterRaitingActivity extends SolrevelActivity {

    AppController app;
    int spot_id;
    /**
     * Rating from the launching screen; it is compared only with "good" and read without a null
     * check, so the extra must be supplied.
     */
    String status;
    ProgressBar indicator;
    private FirebaseAnalytics mFirebaseAnalytics;
    private RequestQueue mQueue;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_raiting);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Obtain the shared Tracker instance.
        app = (AppController) getApplication();
        mTracker = app.getDefaultTracker();
        // The send button reads app.mainActivity.comment_limit, so the screen cannot work without
        // it.
        if(app.mainActivity == null) {
            // mainActivityが読み込まれていない場合は終了
            finish();
            return;
        }
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(this, new MyHurlStack());
        }
        Intent intent = getIntent();
        spot_id = intent.getIntExtra("spot_id", 0);
        status = intent.getStringExtra("status");

        // close / send buttons
        final Typeface font = Typeface.createFromAsset(getAssets(), "solrevel.ttf");
        Button closeButton = (Button)findViewById(R.id.closeButton);
        closeButton.setTypeface(font);
        closeButton.setText("\u2613");
        Button sendButton = (Button)findViewById(R.id.sendButton);
        closeButton.setOnClickListener(mClickListener);
        sendButton.setOnClickListener(mClickListener);

        AppController.buttonEffect(sendButton);

        TextView noteLabel = (TextView)findViewById(R.id.noteLabel);
        // Analytics for the rating itself are sent here, once per screen creation, separately from
        // the comment events sent on posting.
        if(status.equals("good")) {
            noteLabel.setText(getString(R.string.よろしければいいねの理由も教えてください));
            mFirebaseAnalytics.logEvent("スポットいいね", null);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("スポット詳細")
                    .setAction("スポットいいね")
                    .build());
        }
        else {
            noteLabel.setText(getString(R.string.よろしければうーんの理由も教えてください));
            // With the close button hidden after a non-good rating, only sending or the back key
            // leave the screen.
            closeButton.setVisibility(View.GONE);
            mFirebaseAnalytics.logEvent("スポットうーん", null);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("スポット詳細")
                    .setAction("スポットうーん")
                    .build());
        }

        // キーボードを表示する
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        indicator = findViewById(R.id.progressBar);
        indicator.setVisibility(View.GONE);

    }

    /**
     * Overridden so that closing, back, a successful post and the error dialog all report
     * RESULT_OK with an empty intent; the caller cannot tell whether a comment was saved.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        super.finish();
    }

    // Called when the user touches the button
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.sendButton:
                    EditText editText = (EditText)findViewById(R.id.editText);
                    // Pressing send with blank text does nothing, not even an alert.
                    if(!editText.getText().toString().trim().isEmpty()) {
                        int min_comment = app.mainActivity.comment_limit;
                        // Length is counted on trimmed text. For example, with comment_limit 10, "
                        // nice spot  " trims to 9 characters and is rejected with the limit shown
                        // in the message.
                        if(editText.getText().toString().trim().length() < min_comment) {
                            new AlertDialog.Builder(AfterRaitingActivity.this)
                                    .setTitle("コメントエラー")
                                    .setMessage(min_comment + " 文字以上で入力して下さい")
                                    .setPositiveButton("OK", null)
                                    .show();
                            return;
                        }

                        indicator.setVisibility(View.VISIBLE);
                        // The button is disabled and dimmed before queuing, so a second tap cannot
                        // post the comment twice. It stays disabled after an error, since the
                        // error dialog closes the screen.
                        v.setEnabled(false);
                        v.setAlpha(0.5f);

                        int ratingCode = 1;
                        // Any status other than "good" is sent as 2.
                        if (!status.equals("good")) {
                            ratingCode = 2;
                        }

                        // 月齢を計算する
                        BabyAge babyAge = new BabyAge(getApplicationContext());

                        Map<String, String> params = new HashMap<String, String>();
                        try {
                            JSONObject solrevelUser = app.solrevelUser;
                            params.put("data[Comment][user_id]", solrevelUser.getJSONObject("User").getString("id"));
                            params.put("data[Comment][body]", editText.getText().toString().trim());
                            params.put("data[Comment][spot_id]", String.valueOf(spot_id));
                            params.put("data[Comment][status]", String.valueOf(ratingCode));
                            // month is worked out by BabyAge from the birth field of the user
                            // stored in app.solrevelUser.
                            params.put("data[Comment][month]", String.valueOf(babyAge.month(solrevelUser.getJSONObject("User").getString("birth"))));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // spot_id appears both in the path and in data[Comment][spot_id]; the uid
                        // comes from the signed-in user.
                        String url = "https://spot-service.example/comments/add/" + String.valueOf(spot_id) + ".json?firebase_id=" + mAuth.getCurrentUser().getUid();
                        final CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, params,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject object) {
                                        // 結果をセット
                                        try {
                                            Log.d("debug", "object = " + object.toString());
                                            boolean success = object.getBoolean("success");
                                            // Success ends the screen through the overridden
                                            // finish, so the caller receives RESULT_OK.
                                            if (success) {
                                                finish();
                                            } else {
                                                // エラーを表示
                                                dispErrorAlert();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d("debug", "Response.ErrorListener!! url = " + url);
                                indicator.setVisibility(View.GONE);
                                dispErrorAlert();
                            }
                        });
                        // One attempt with a 10-second timeout and no retries; a timeout reaches
                        // the error listener, which hides the spinner and shows the dialog.
                        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                                10000,
                                0,
                                1
                        ));
                        mQueue.add(jsObjRequest);

                        // These events are logged as soon as the request is queued, not on
                        // success.
                        if (status.equals("good")) {
                            mFirebaseAnalytics.logEvent("スポットいいね後コメント投稿", null);
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("スポット詳細")
                                    .setAction("スポットいいね")
                                    .setLabel("後のコメント投稿")
                                    .build());
                        } else {
                            mFirebaseAnalytics.logEvent("スポットうーん後コメント投稿", null);
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("スポット詳細")
                                    .setAction("スポットうーん")
                                    .setLabel("後のコメント投稿")
                                    .build());
                        }
                    }
                    break;
                case R.id.closeButton:
                    // Closing after a good rating sets launchOnetapComment on the shared
                    // AppController for other screens to read; a non-good rating never reaches
                    // here because the button is hidden.
                    if (status.equals("good")) {
                        app.launchOnetapComment = true;
                    }
                    finish();
                    break;
            }
        }
    };

    private void dispErrorAlert() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.エラー))
                .setMessage(getString(R.string.投稿できませんでした))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        // Back mirrors the close button, so a good rating left by either path sets
        // launchOnetapComment.
        if (status.equals("good")) {
            app.launchOnetapComment = true;
        }
        super.onBackPressed();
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
