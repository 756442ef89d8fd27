/*
 * Lets the user pick the baby's birth date on a slider and saves it to the server. onCreate maps
 * the stored "birth" to a slider position and label through BabyAge, the slider listener keeps the
 * label in step, and the save button posts the chosen birth with the user id. Only a response with
 * success true replaces app.solrevelUser and returns RESULT_OK after a save; up navigation also
 * returns RESULT_OK, without saving.
 */
package jp.solrevel.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the baby's birth date with a slider. On a successful save it stores the returned user in
 * app.solrevelUser and returns RESULT_OK, so SettingActivity re-reads the age label.
 */
public class SettingAgeActivity extends SolrevelActivity
{
    AppController app;
    private RequestQueue mQueue;
    SeekBar slider;
    BabyAge babyAge;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Tracker mTracker;
    /**
     * Disabled while a save is in flight so a second tap cannot post again; every failure path
     * enables it again.
     */
    Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_age);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        app = ((AppController)getApplication());
        mTracker = app.getDefaultTracker();
        // Same early exit as the settings screen, because the save callback calls
        // app.mainActivity._refreshValues().
        if (app.mainActivity == null) {
            finish();
            return;
        }
        if (mQueue==null) {
            mQueue = Volley.newRequestQueue(this, new MyHurlStack());
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.月齢));

        saveButton = (Button)findViewById(R.id.saveButton);
        findViewById(R.id.saveButton).setOnClickListener(mClickListener);

        babyAge = new BabyAge(getApplicationContext());

        slider = (SeekBar)findViewById(R.id.slider);
        final TextView ageLabel = (TextView)findViewById(R.id.ageLabel);

        // A missing "birth" key leaves the slider and label at their layout defaults.
        try {
            String birth = app.solrevelUser.getJSONObject("User").getString("birth");
            // The stored birth date becomes a slider position, and disp gives the matching label;
            // a blank label shows the プレママ string.
            int progress = babyAge.birthToSlide(birth);
            slider.setProgress(progress);
            ageLabel.setText(babyAge.disp(birth));
            if(StringUtils.isBlank(ageLabel.getText().toString())) {
                ageLabel.setText(getString(R.string.プレママ));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Attached after setProgress, so the initial position does not update the label again;
        // later moves rewrite it from slideToDisp.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                Log.d("debug", "progress = "  + progress);
                ageLabel.setText(babyAge.slideToDisp(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        // Analytics（Firebase）
        mFirebaseAnalytics.logEvent("月齢設定画面開く", null);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Up returns RESULT_OK even without a save, so the settings screen re-reads the unchanged
        // birth and draws the same age label.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
        return true;
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.saveButton: {
                    //多重リクエスト抑制
                    saveButton.setEnabled(false);
                    //送信
                    final String birth = babyAge.birth(slider.getProgress()-1); //最初をマイナスするため+1している
                    Log.d("debug", "birth = " + birth);
                    Map<String, String> params = new HashMap<String, String>();
                    try {
                        params.put("data[User][id]", app.solrevelUser.getJSONObject("User").getString("id"));
                        params.put("data[User][birth]", birth);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Needs a signed-in Firebase user; its uid goes into the query string.
                    String url = "https://service.example/users/change_birth.json?firebase_id=" + mAuth.getCurrentUser().getUid(); //firebase_idをセット
                    CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            try {
                                // Only success true stores the returned user, refreshes the main
                                // screen and returns RESULT_OK; success false shows an error
                                // dialog and allows another try.
                                if (response.getBoolean("success")) {
                                    app.solrevelUser = response.getJSONObject("user");
                                    app.mainActivity._refreshValues();
                                    Intent intent = new Intent();
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                                else {
                                    new AlertDialog.Builder(SettingAgeActivity.this)
                                            .setTitle(getString(R.string.エラー))
                                            .setMessage(getString(R.string.保存できませんでした))
                                            .setPositiveButton("OK", null)
                                            .show();
                                    saveButton.setEnabled(true);
                                }
                            } catch (JSONException e) {
                                // A malformed response enables the button again without any
                                // message.
                                e.printStackTrace();
                                saveButton.setEnabled(true);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            //★★エラー処理
                            Log.d("debug", "Response.ErrorListener!! url = " + url);
                            // On a network or server error the button comes back, and no dialog is
                            // shown.
                            saveButton.setEnabled(true);
                        }
                    });
                    // With zero retries, each tap sends the POST at most once, with a 10-second
                    // timeout.
                    jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    mQueue.add(jsObjRequest);
                }
                break;
            }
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
