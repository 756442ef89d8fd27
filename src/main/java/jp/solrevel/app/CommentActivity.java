/*
 * Lists one spot's comments and sends a new or edited comment from a single text box. onCreate
 * reads spot_id, comment_id and two keyboard flags from the intent and starts the list request.
 * When the screen is opened for editing, it also fetches that comment's text into the box.
 * Pressing send checks the text against app.mainActivity.comment_limit and posts a form through
 * CustomRequest; a success reply resets the screen to add mode and reloads the list. The list
 * shows an edit button only on the user's own comments and hands that comment's id to EditComment.
 */
package jp.solrevel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * スポットのコメント一覧と投稿。自分のコメントは EditComment から編集・削除する。
 * 編集中は comment_id が 0 以外で、送信は comments/edit になる。
 * 何か変わったら (isChanged) 閉じるときに RESULT_OK を返す。
 */
public class CommentActivity extends SolrevelActivity {

    AppController app;
    /**
     * Defaults to 0 when the intent has none, and is used as is in the list and add URLs.
     */
    int spot_id;
    /**
     * Any non-zero value makes send edit that comment, whether or not loadComment filled the box;
     * a successful send sets it back to 0.
     */
    int comment_id = 0;
    /**
     * Only set true after a successful send and never cleared, so one change is enough for finish
     * to report it.
     */
    boolean isChanged = false;
    /**
     * Created in onCreate and stopped in onDestroy; it stays null if onCreate returned early.
     */
    private RequestQueue mQueue;
    ListView listView;
    EditText editText;
    Button sendButton;
    ProgressBar indicator;
    /**
     * Shared by reference with each new CommentAdapter; loadComments clears and refills it before
     * setting the adapter.
     */
    ArrayList<JSONObject> comments = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        app = (AppController) getApplication();
        // 投稿時に app.mainActivity.comment_limit を読むので mainActivity が無ければ終了
        if (app.mainActivity == null) {
            finish();
            return;
        }
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(this, new MyHurlStack());
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.コメント));

        Intent intent = getIntent();
        spot_id = intent.getIntExtra("spot_id", 0);
        // openKeybord only shows the keyboard for a new comment; openEditKeybord also makes
        // onCreate load comment_id's text.
        boolean openKeybord = intent.getBooleanExtra("openKeybord", false);
        boolean openEditKeybord = intent.getBooleanExtra("openEditKeybord", false);
        comment_id = intent.getIntExtra("comment_id", 0);

        listView = (ListView) findViewById(R.id.listView);
        editText = (EditText) findViewById(R.id.editText);
        sendButton = (Button) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(mClickListener);
        // The touch effect's listener returns false, so mClickListener still gets the click.
        AppController.buttonEffect(sendButton);

        indicator = (ProgressBar) findViewById(R.id.progressBar);
        // Hidden until a post is in flight.
        indicator.setVisibility(View.GONE);

        // キーボードを表示するかどうか
        if (openKeybord || openEditKeybord) {
            editText.requestFocus();
            // Shows the keyboard as soon as the window takes focus, with editText already focused.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // The list request and the single-comment request run independently and can finish in
        // either order.
        loadComments();

        // 自分のコメントの編集で開かれた場合は編集するコメントを読み込む
        if (openEditKeybord && comment_id != 0) {
            loadComment();
        }
    }

    /**
     * Reports RESULT_OK when a comment was added, edited or deleted, so the spot reloads.
     */
    @Override
    public void finish() {
        if (isChanged) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    // 戻る
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    // コメント一覧を読み込む
    public void loadComments() {
        // Needs a signed-in user, since getCurrentUser() is dereferenced without a check.
        final String url = BuildConfig.MAMAMAPURL + "comments/index/" + spot_id + ".json?firebase_id=" + mAuth.getCurrentUser().getUid();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) {
                        try {
                            Log.d("debug", "comments = " + object.toString());
                            JSONArray list = object.getJSONArray("comments");
                            // The array is read before clearing, so a reply without "comments"
                            // throws first and the old list stays shown.
                            comments.clear();
                            for (int i = 0; i < list.length(); i++) {
                                comments.add(list.getJSONObject(i));
                            }
                            // A fresh adapter wraps the same comments list each time.
                            listView.setAdapter(new CommentAdapter(CommentActivity.this, comments));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged, and whatever the list showed before remains.
                Log.d("debug", "Response.ErrorListener!! url = " + url);
            }
        });
        // Uses a 10-second first timeout with Volley's default retry count and backoff, unlike the
        // send request, which never retries.
        request.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    // comment_id のコメントを編集欄に読み込む
    public void loadComment() {
        final String url = BuildConfig.MAMAMAPURL + "comments/view/" + comment_id + ".json?firebase_id=" + mAuth.getCurrentUser().getUid();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) {
                        try {
                            Log.d("debug", "comment = " + object.toString());
                            // Expects {"Comment": {"comment": ...}}; if that key is missing
                            // nothing below runs, so the box and the button keep their state.
                            editText.setText(object.getJSONObject("Comment").getString("comment"));
                            // Puts the cursor after the loaded text so typing continues at the
                            // end.
                            editText.setSelection(editText.getText().length());
                            editText.requestFocus();
                            // Stays on the update label until a successful send sets it back.
                            sendButton.setText(getString(R.string.comment_update));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("debug", "Response.ErrorListener!! url = " + url);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.sendButton:
                    // Trimmed first, so a body of only spaces counts as empty and is ignored
                    // without a message.
                    String body = editText.getText().toString().trim();
                    // 空のコメントは何もしない (AfterRaitingActivity と同じ)
                    if (body.isEmpty()) {
                        return;
                    }
                    // Compared as UTF-16 length after trimming; e.g. with comment_limit 10, a
                    // 9-character body shows the error and nothing is sent.
                    int min_comment = app.mainActivity.comment_limit;
                    if (body.length() < min_comment) {
                        new AlertDialog.Builder(CommentActivity.this)
                                .setTitle("コメントエラー")
                                .setMessage(min_comment + " 文字以上で入力して下さい")
                                .setPositiveButton("OK", null)
                                .show();
                        return;
                    }

                    Map<String, String> params = new HashMap<String, String>();
                    String url;
                    if (comment_id != 0) {
                        // 自分のコメントの編集
                        params.put("data[Comment][body]", body);
                        url = BuildConfig.MAMAMAPURL + "comments/edit/" + comment_id + ".json?firebase_id=" + mAuth.getCurrentUser().getUid();
                    } else {
                        // 新規コメント (評価なしなので status は 0)
                        try {
                            // Each put below needs app.solrevelUser's User object; if a key is
                            // missing, the exception is printed and the post still goes out with
                            // only the params put before it.
                            JSONObject solrevelUser = app.solrevelUser;
                            BabyAge babyAge = new BabyAge(getApplicationContext());
                            params.put("data[Comment][user_id]", solrevelUser.getJSONObject("User").getString("id"));
                            params.put("data[Comment][body]", body);
                            params.put("data[Comment][spot_id]", String.valueOf(spot_id));
                            params.put("data[Comment][status]", "0");
                            // month is what BabyAge.month returns for the user's stored birth
                            // string.
                            params.put("data[Comment][month]", String.valueOf(babyAge.month(solrevelUser.getJSONObject("User").getString("birth"))));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        url = BuildConfig.MAMAMAPURL + "comments/add/" + spot_id + ".json?firebase_id=" + mAuth.getCurrentUser().getUid();
                    }

                    // The button stays disabled and dimmed until the reply or the error arrives,
                    // so repeated taps cannot queue a second post.
                    indicator.setVisibility(View.VISIBLE);
                    v.setEnabled(false);
                    v.setAlpha(0.5f);

                    final String postUrl = url;
                    CustomRequest req = new CustomRequest(Request.Method.POST, postUrl, params,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject object) {
                                    indicator.setVisibility(View.GONE);
                                    v.setEnabled(true);
                                    v.setAlpha(1.0f);
                                    try {
                                        Log.d("debug", "object = " + object.toString());
                                        // A success false reply keeps the text and the edit mode
                                        // so the user can send again.
                                        if (object.getBoolean("success")) {
                                            editText.setText("");
                                            // Back to add mode, so the next send creates a new
                                            // comment instead of editing this one.
                                            comment_id = 0;
                                            sendButton.setText(getString(R.string.comment_send));
                                            isChanged = true;
                                            // Reloads so the list shows the new or edited comment.
                                            loadComments();
                                        } else {
                                            dispErrorAlert();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network failure keeps the text and comment_id, and only the button
                            // and the spinner are restored.
                            Log.d("debug", "Response.ErrorListener!! url = " + postUrl);
                            indicator.setVisibility(View.GONE);
                            v.setEnabled(true);
                            v.setAlpha(1.0f);
                        }
                    });
                    // 二重投稿しないようにリトライなし
                    req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    mQueue.add(req);
                    break;
            }
        }
    };

    /**
     * Shown when the server answers with success false.
     */
    private void dispErrorAlert() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.エラー))
                .setMessage(getString(R.string.投稿できませんでした))
                .setPositiveButton("OK", null)
                .show();
    }

    // コメント一覧のセル
    private class CommentAdapter extends ArrayAdapter<JSONObject> {
        private LayoutInflater inflater;

        public CommentAdapter(Context context, ArrayList<JSONObject> list) {
            super(context, R.layout.comment_cell, list);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Recycled cells come back with the previous row's values, so every label and the edit
            // button are set again below.
            if (convertView != null) {
                view = convertView;
            } else {
                view = inflater.inflate(R.layout.comment_cell, parent, false);
            }
            TextView nameLabel = (TextView) view.findViewById(R.id.nameLabel);
            TextView dateLabel = (TextView) view.findViewById(R.id.dateLabel);
            TextView bodyLabel = (TextView) view.findViewById(R.id.bodyLabel);
            TextView likeCountLabel = (TextView) view.findViewById(R.id.likeCountLabel);
            Button editButton = (Button) view.findViewById(R.id.editButton);
            try {
                // Each item holds "Comment" and "User" objects; a missing key stops the filling,
                // and a recycled cell then keeps its old values.
                JSONObject comment = getItem(position).getJSONObject("Comment");
                JSONObject user = getItem(position).getJSONObject("User");
                // 名前が未設定なら名無しママ
                String name = user.isNull("name") ? "" : user.getString("name");
                nameLabel.setText(StringUtils.isBlank(name) ? getString(R.string.名無しママ) : name);
                dateLabel.setText(comment.getString("created"));
                bodyLabel.setText(comment.getString("comment"));
                likeCountLabel.setText("\uD83D\uDC4D " + comment.getString("like_count"));

                // 自分のコメントだけ編集・削除メニューを出す
                if (comment.getBoolean("is_mine")) {
                    // Copied into a final local for the listener, which opens EditComment for this
                    // row's id.
                    final int id = comment.getInt("id");
                    editButton.setVisibility(View.VISIBLE);
                    editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The new EditComment is not kept by this screen.
                            new EditComment(CommentActivity.this, id, true);
                        }
                    });
                } else {
                    editButton.setVisibility(View.GONE);
                    // Cleared so a reused cell that once held the user's own comment cannot open
                    // the editor for another row.
                    editButton.setOnClickListener(null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue's dispatcher threads end with the screen.
        if (mQueue != null) {
            // Null when onCreate finished early because no main screen was set, hence the check.
            mQueue.stop();
        }
    }
}
