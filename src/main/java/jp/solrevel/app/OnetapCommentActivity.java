/*
 * Shows the comment bodies passed in as JSON in a list and, on a tap, posts the chosen body as a
 * comment on the spot through Volley. postComment builds form params from the app's user JSON and
 * the spot id, and the isPost flag blocks a second post. If the response has success true, the
 * screen closes with RESULT_OK. A false success shows an alert that also closes the screen, and a
 * network error only hides the spinner so the user can tap again. The queue is created in onCreate
 * and stopped in onDestroy.
 */
package jp.solrevel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * いいねの後のワンタップコメント。onetapComment は onetap_comments.json の返事
 * {"category", "comments": [{"id", "body"}]}。
 * タップしたコメントを投稿し、成功したら RESULT_OK で閉じる。
 */
public class OnetapCommentActivity extends AppCompatActivity {

    AppController app;
    int spot_id;
    private FirebaseAuth mAuth;
    private RequestQueue mQueue;
    ProgressBar indicator;
    ListView listView;
    ArrayList<String> onetapComments = new ArrayList<String>();
    /**
     * Set when a post starts; while it is true, further taps do nothing, and only the network
     * error path clears it.
     */
    boolean isPost = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onetap_comment);

        app = (AppController) getApplication();
        if (app.mainActivity == null) {
            // mainActivityが読み込まれていない場合は終了
            finish();
            return;
        }
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(this, new MyHurlStack());
        }
        mAuth = FirebaseAuth.getInstance();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.コメント));

        Intent intent = getIntent();
        // A missing extra gives spot 0, which then goes into both the params and the URL.
        spot_id = intent.getIntExtra("spot_id", 0);
        try {
            // If the JSON is malformed, the exception is printed and the list keeps only the
            // bodies read before it, possibly none.
            JSONArray list = new JSONObject(intent.getStringExtra("onetapComment")).getJSONArray("comments");
            for (int i = 0; i < list.length(); i++) {
                onetapComments.add(list.getJSONObject(i).getString("body"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        indicator = (ProgressBar) findViewById(R.id.progressBar);
        indicator.setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.listView);
        // The adapter shows this same list, so a tapped position indexes straight into
        // onetapComments.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, onetapComments));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                postComment(onetapComments.get(position));
            }
        });
    }

    // 戻る
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    // AfterRaitingActivity と同じパラメータで投稿する (いいねの後なので status は 1)
    private void postComment(String body) {
        // The flag is set before the request leaves, so a quick second tap is dropped instead of
        // being sent as a duplicate.
        if (isPost) return;
        isPost = true;
        indicator.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<String, String>();
        try {
            JSONObject solrevelUser = app.solrevelUser;
            BabyAge babyAge = new BabyAge(getApplicationContext());
            // A JSONException from the stored user skips the remaining puts, and the request is
            // still sent with the params added so far.
            params.put("data[Comment][user_id]", solrevelUser.getJSONObject("User").getString("id"));
            params.put("data[Comment][body]", body);
            params.put("data[Comment][spot_id]", String.valueOf(spot_id));
            params.put("data[Comment][status]", "1");
            params.put("data[Comment][month]", String.valueOf(babyAge.month(solrevelUser.getJSONObject("User").getString("birth"))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The Firebase uid goes in the query string, while the comment fields go in the POST
        // params.
        final String url = BuildConfig.MAMAMAPURL + "comments/add/" + spot_id + ".json?firebase_id=" + mAuth.getCurrentUser().getUid();
        CustomRequest req = new CustomRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) {
                        indicator.setVisibility(View.GONE);
                        try {
                            Log.d("debug", "object = " + object.toString());
                            // Only a true success closes with RESULT_OK; the empty result Intent
                            // carries no data.
                            if (object.getBoolean("success")) {
                                Intent intent = new Intent();
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                // isPost stays true here, so the list ignores taps until the
                                // alert's OK closes the screen.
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
                // The flag is cleared only on network errors, so the user can retry by tapping
                // again, since the policy below sends no retries.
                isPost = false;
            }
        });
        // 二重投稿しないようにリトライなし
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request gets one attempt with a 10000 ms timeout before the error listener runs.
        mQueue.add(req);
    }

    /**
     * The OK button closes the screen without calling setResult, so the caller gets the default
     * canceled result.
     */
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
    protected void onDestroy() {
        super.onDestroy();
        // The queue's dispatcher threads end with the screen.
        if (mQueue != null) {
            mQueue.stop();
        }
    }
}
