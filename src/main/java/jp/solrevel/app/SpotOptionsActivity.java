/*
 * Lists spots near the main map's current center that match one option, chosen by the row index
 * passed in the Intent. onCreate turns the row into a server option id with rowToOptionId. It then
 * builds a near.json GET from the map camera target, that id and the current user's uid, and
 * queues it on a Volley queue. A successful response's "spots" array is handed to the SpotTable
 * view and built. The queue is stopped in onDestroy.
 */
package jp.solrevel.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotOptionsActivity extends SolrevelActivity{

    private RequestQueue mQueue;    // Volleyを使う時は必須
    private FirebaseAnalytics mFirebaseAnalytics;
    private Tracker mTracker; // Google Analytics

    /**
     * Taken from the Intent extra "row", defaulting to 0. It reaches the server only through
     * rowToOptionId.
     */
    int row;
    ProgressBar indicator;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spot_options);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        AppController application = (AppController) getApplication();
        mTracker = application.getDefaultTracker();

        if (application.mainActivity == null){
            finish();
            return;
        }

        // On a new instance mQueue is null here, so a queue is created with MyHurlStack as its
        // HTTP stack.
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(this, new MyHurlStack());
        }

        // 各種設定
        final Intent intent = getIntent();
        row = intent.getIntExtra("row", 0);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(intent.getStringExtra("title"));
        actionBar.setDisplayHomeAsUpEnabled(true);//戻るボタン

        final SpotTable spotTable = (SpotTable) findViewById(R.id.spotTable);
        indicator = (ProgressBar) findViewById(R.id.progressBar);

        // near.jsonのリクエストデータ作成
        int option_id = rowToOptionId();

        // The coordinates are the main map's camera target at this moment, so the results follow
        // wherever that map was last left.
        String url = "https://spots.example/spots/near.json?"
                + "lat=" + application.mainActivity.mMap.getCameraPosition().target.latitude
                + "&lng=" + application.mainActivity.mMap.getCameraPosition().target.longitude
                + "&option=" + option_id
                + "&firebase_id=" + mAuth.getCurrentUser().getUid();

        // Volley delivers both listeners on the main thread, so spotTable and indicator can be
        // touched directly inside them.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The progress bar is hidden on success and on a network error. On a null body
                    // or a JSONException it stays visible.
                    if(response != null){
                        ArrayList<JSONObject> spots = new ArrayList<>();
                        // If the "spots" key is missing, this throws JSONException, leaving the
                        // table unbuilt and the indicator showing.
                        for(int i=0;i<response.getJSONArray("spots").length();i++){
                            spots.add(response.getJSONArray("spots").getJSONObject(i));
                        }
                        // The table's spots are replaced before build is called.
                        spotTable.spots = spots;
                        spotTable.build();

                        indicator.setVisibility(View.GONE);
                    }
                    else{
                        Log.d("debug json","is null");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("debug","NearJson JSONException SpotOptionsActivity!!");
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("debug","Response.ErrorListener!! near.json. " + error.toString());
                indicator.setVisibility(View.GONE);
            }
        });

        // With backoff 1.0, Volley raises the timeout by itself on retry: the first attempt waits
        // 10000 ms and the single retry waits 20000 ms.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));//タイムアウト(ミリ秒)、最大リトライ回数、バックオフ倍率

        // リクエストのキューに登録
        mQueue.add(jsObjRequest);
    }

    //終了時のアニメ
    @Override
    public void finish(){
        // overridePendingTransition must come right after finish to replace the default exit
        // animation.
        super.finish();
        overridePendingTransition(R.animator.in_left,R.animator.out_right);
    }

    /**
     * The action bar's up arrow goes through finish, so it plays the same exit animation.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Maps list rows 0 to 11 onto server option ids, for example row 2 to 7 and row 9 to 2. The
     * twelve rows cover ids 1 to 12 with no repeats. Any other row value, including a negative
     * one, is returned unchanged as the id.
     */
    private int rowToOptionId(){

        int option_id = row;
        switch (row){
            case 0:
                option_id = 11;
                break;
            case 1:
                option_id = 1;
                break;
            case 2:
                option_id = 7;
                break;
            case 3:
                option_id = 6;
                break;
            case 4:
                option_id = 3;
                break;
            case 5:
                option_id = 4;
                break;
            case 6:
                option_id = 5;
                break;
            case 7:
                option_id = 12;
                break;
            case 8:
                option_id = 9;
                break;
            case 9:
                option_id = 2;
                break;
            case 10:
                option_id = 10;
                break;
            case 11:
                option_id = 8;
                break;
        }
        return option_id;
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
