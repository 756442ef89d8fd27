/*
 * Lets the user rate a spot as good or bad. Tapping either button posts the rating and opens
 * AfterRaitingActivity at once, without waiting for the server; the response and error callbacks
 * only log. When that follow-up screen returns RESULT_OK, this one passes RESULT_OK to its own
 * caller and closes. The close button finishes without setting a result.
 */
package jp.solrevel.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RaitingActivity extends SolrevelActivity {
    /**
     * Request code for AfterRaitingActivity, checked in onActivityResult.
     */
    private static final int REQUEST_RELOAD = 1;
    AppController app;

    private RequestQueue mQueue;
    int spot_id;

    ProgressBar indicator;
    Button goodButton;
    Button badButton;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raiting);

        app= (AppController) getApplication();
        // Without a main activity, the screen closes before setup; openAfterRaiting later
        // dereferences app.mainActivity.
        if( app.mainActivity==null ) {
            finish();
            return;
        }

        // インスタンス化
        if( mQueue==null ) mQueue = Volley.newRequestQueue( this, new MyHurlStack() );

        Intent intent = getIntent();
        spot_id=intent.getIntExtra("spot_id",0);

        indicator=(ProgressBar)findViewById(R.id.progressBar);
        indicator.setVisibility( View.GONE );

        // The glyph strings set on the three buttons below are drawn with this asset font.
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "solrevel.ttf" );

        // アイコン（フォント）
        Button closeButton = (Button)findViewById(R.id.closeButton);
        closeButton.setTypeface(iconFont);
        closeButton.setText("\u2613");

        goodButton = (Button)findViewById(R.id.goodButton);
        goodButton.setTypeface(iconFont);
        goodButton.setText("\ud83d\udc4d");
        badButton = (Button)findViewById(R.id.badButton);
        badButton.setTypeface(iconFont);
        badButton.setText("\ud83d\udc4e");

        AppController.buttonEffect( goodButton );
        AppController.buttonEffect( badButton );

        closeButton.setOnClickListener(mClickListener);
        goodButton.setOnClickListener(mClickListener);
        badButton.setOnClickListener(mClickListener);
    }

    /**
     * The good and bad buttons pass a status string that becomes a path segment of the rating URL.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
                case R.id.closeButton:
                    finish();
                    break;
                case R.id.goodButton:
                    openAfterRaiting("good");
                    break;
                case R.id.badButton:
                    openAfterRaiting("bad");
                    break;
            }
        }
    };

    /**
     * Posts the rating, opens the follow-up screen and flags the main activity, all in one tap.
     */
    private void openAfterRaiting(final String status) {
        indicator.setVisibility( View.VISIBLE );

        goodButton.setEnabled(false);     // 二重クリック防止
        badButton.setEnabled(false);     // 二重クリック防止
        // The dimmed, disabled state is never undone on this screen, so only one rating can be
        // sent per visit.
        goodButton.setAlpha(0.5f);
        badButton.setAlpha(0.5f);

        Map<String, String> postParam= new HashMap<String, String>();
        try {
            // If the user JSON lacks User or id, an empty parameter map is posted.
            postParam.put("user_id",app.solrevelUser.getJSONObject("User").getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // For example, status "good" with spot_id 42 gives the path spots/good/42.json, followed
        // by firebase_id set to the current user's UID.
        final String url ="https://app-server.example/spots/"+status+"/"+
                String.valueOf(spot_id)+".json?"+
                "firebase_id="+mAuth.getCurrentUser().getUid();

        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, postParam, new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject object) {
                    Log.d("debug", "object = " + object.toString());

            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("debug", "Response.ErrorListener!! " + url+" "+error.toString());
            }
        });
        // Sets a 10-second timeout with no retries.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
        mQueue.add(jsObjRequest);

        // Started right after queueing, not from a callback, so the follow-up screen opens whether
        // or not the post succeeds.
        Intent intent = new Intent(getApplication(), AfterRaitingActivity.class);
        intent.putExtra("spot_id", spot_id);
        intent.putExtra("status", status);
        startActivityForResult(intent, REQUEST_RELOAD);

        // Sets the main activity's isAnyAction flag to true on every rating.
        app.mainActivity.isAnyAction=true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK for REQUEST_RELOAD closes this screen. Any other result leaves it open
        // with both rating buttons still disabled.
        switch( requestCode ) {
            case REQUEST_RELOAD:
                if( resultCode==RESULT_OK ) {
                    Intent intent=new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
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
