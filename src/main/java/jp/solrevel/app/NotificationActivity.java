/*
 * Lists the signed-in user's notifications fetched from a web service, and opens a spot's detail
 * screen when a row that carries a spot_id is tapped. onCreate sends one Volley GET. Its success
 * handler fills the notifications list, attaches CustomArrayAdapter and this activity as the click
 * listener, and stores the returned user on AppController before refreshing the main activity.
 * Tapping an unread row clears its is_unread flag in the shared list, so the adapter redraws it in
 * normal type. Finishing also hides the main activity's menu.
 */
package jp.solrevel.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// メール（お知らせ）
public class NotificationActivity extends SolrevelActivity implements AdapterView.OnItemClickListener {

    private RequestQueue mQueue;
    ProgressBar indicator;
    ListView list;
    /**
     * The adapter wraps this same list, so changes to its JSONObjects show once the ListView
     * redraws.
     */
    ArrayList<JSONObject> notifications = new ArrayList<JSONObject>();
    private Tracker mTracker;
    AppController app;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        app = (AppController) getApplication();
        mTracker = app.getDefaultTracker();

        // Without a registered main activity the screen closes at once; the finish override checks
        // it again and skips hiding the menu.
        if (app.mainActivity == null) {
            finish();
            return;
        }


        if (mQueue == null) {
            // The queue sends requests through MyHurlStack, and onDestroy stops it.
            mQueue = Volley.newRequestQueue(this, new MyHurlStack());
        }


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.お知らせ));


        indicator = findViewById(R.id.progressBar);
        list = findViewById(R.id.listView);

        // WEBからお知らせ取得
        String url = "https://app-service.example/notifications/index.json?firebase_id=" + mAuth.getCurrentUser().getUid();
        // The url carries the current user's uid from mAuth as the firebase_id query parameter.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                // Success
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // An empty notifications array leaves the list with no adapter and no
                            // click listener. The user update below still runs.
                            if (response.getJSONArray("notifications").length() > 0) {
                                for (int i = 0; i < response.getJSONArray("notifications").length(); i++) {
                                    notifications.add(response.getJSONArray("notifications").getJSONObject(i));
                                }

                                CustomArrayAdapter adapter = new CustomArrayAdapter(getApplicationContext(), notifications);
                                list.setAdapter(adapter);
                                list.setOnItemClickListener(NotificationActivity.this);
                            }

                            // アプリ変数更新
                            app.solrevelUser = response.getJSONObject("user");
                            // A missing notifications array or user object throws before this
                            // line, so the app user is not updated and the main activity is not
                            // refreshed.
                            app.mainActivity._refreshValues();
                            indicator.setVisibility(View.GONE);

                        } catch (JSONException e) {
                            // The indicator is hidden on a parse failure too, so the spinner
                            // always stops once a response has been handled.
                            e.printStackTrace();
                            Log.d("debug", "notifications JSONException!!");
                            indicator.setVisibility(View.GONE);
                        }
                    }
                },
                // Error
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors only log and hide the spinner, leaving the list
                        // empty.
                        Log.d("debug", "Response.ErrorListener!! notifications/index.json. " + error.toString());
                        indicator.setVisibility(View.GONE);
                    }
                }
        );
        // Each attempt waits 10000 ms, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    // 戻る
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    // 閉じる
    @Override
    public void finish() {
        // This runs for every close, including the up button through onSupportNavigateUp.
        super.finish();
        if (app.mainActivity != null) {
            app.mainActivity.hideMenu();
        }
    }

    // テーブルのクリック
    @Override
    public void onItemClick (AdapterView< ? > parent, View view, int position, long id) {
        JSONObject object = (JSONObject) parent.getAdapter().getItem(position);
        try {
            JSONObject notification = object.getJSONObject("Notification");
            // Rows whose spot_id is zero or negative do nothing when tapped.
            if (notification.getInt("spot_id") > 0) {
                boolean is_thankyou = false;
                // 未読の場合
                if (notification.getBoolean("is_unread")) {
                    // The flag is changed on the JSONObject held in the adapter's list, and
                    // invalidateViews redraws the row in normal type. For that reason isThankYou
                    // is true only on the first tap of an unread item.
                    notification.put("is_unread", false);
                    list.invalidateViews();
                    is_thankyou = true;
                }
                mFirebaseAnalytics.logEvent("お知らせからスポット詳細開く", null);
                // The event label is the spot_id as text.
                mTracker.send(new HitBuilders.EventBuilder().setCategory("お知らせ").setAction("スポット詳細開く").setLabel(notification.getString("spot_id")).build());

                // スポット詳細開く
                Intent intent = new Intent(getApplication(), SpotDetailActivity.class);
                intent.putExtra("spot_id", notification.getInt("spot_id"));
                intent.putExtra("isThankYou", is_thankyou); // 未読の場合のみ、サンクスの表記
                startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            Log.d("debug", "JSONException onItemClick in NotificationSpotActivity!!");
        }
    }

    // テーブルアダプター
    private class CustomArrayAdapter extends ArrayAdapter<JSONObject> {
        private LayoutInflater inflater;

        public CustomArrayAdapter(Context context, ArrayList<JSONObject> objects) {
            super(context, R.layout.notification_table_cell, objects);

            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. Because of this, every branch below sets the typeface and the
            // arrow visibility again instead of relying on the defaults.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.notification_table_cell, parent, false);
            }

            try {
                JSONObject object = getItem(position);
                JSONObject notification = object.getJSONObject("Notification");
                TextView subjectLabel = (TextView) convertView.findViewById(R.id.subjectLabel);
                TextView bodyLabel = (TextView) convertView.findViewById(R.id.bodyLabel);
                TextView dateLabel = (TextView) convertView.findViewById(R.id.dateLabel);
                // 未読の場合は太字
                if (notification.getBoolean("is_unread")) {
                    subjectLabel.setTypeface(null, Typeface.BOLD);
                    bodyLabel.setTypeface(null, Typeface.BOLD);
                    dateLabel.setTypeface(null, Typeface.BOLD);
                } else {
                    subjectLabel.setTypeface(null, Typeface.NORMAL);
                    bodyLabel.setTypeface(null, Typeface.NORMAL);
                    dateLabel.setTypeface(null, Typeface.NORMAL);
                }
                subjectLabel.setText(notification.getString("subject"));
                // org.json returns a JSON null as the text "null", so that case is shown as an
                // empty body.
                if (notification.getString("body").equals("null")) {
                    bodyLabel.setText("");
                    } else {
                    bodyLabel.setText(notification.getString("body"));
                }
                dateLabel.setText(notification.getString("created"));
                // スポットIDがある場合
                if (notification.getInt("spot_id") > 0) {
                    // The arrow appears only on rows that onItemClick will open.
                    convertView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
                } else { // スポットIDがない場合
                    convertView.findViewById(R.id.arrow).setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // A missing field leaves the row partly filled with the previous item's values,
                // and the row is still returned.
                e.printStackTrace();
                Log.d("debug", "JSONException getView in NotificationActivity!!");
            }
            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue's dispatcher threads end with the screen.
        if (mQueue != null) {
            // Stopping the queue ends its dispatcher threads.
            mQueue.stop();
        }
    }
}
