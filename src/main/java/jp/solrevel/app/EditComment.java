/*
 * Shows a three-choice dialog as soon as it is constructed, then carries out the chosen action on
 * one comment, identified by id, for the activity that created it. Editing either reloads the
 * comment in place in a CommentActivity or starts a new CommentActivity. Deleting asks for
 * confirmation, logs analytics, POSTs the comment id and user id to the server and, when the
 * response reports success, tells the host activity to reload. In both paths the isCommentPage
 * flag decides which activity class view is cast to, so it must match the real type of view.
 */
package jp.solrevel.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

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

public class EditComment {
    AppController app;
    /**
     * Comment id that is sent as data[id] on delete and passed to CommentActivity as comment_id on
     * edit.
     */
    int id;
    /**
     * Host activity. It is cast to CommentActivity when isCommentPage is true and to
     * SpotDetailActivity otherwise, so a mismatch throws ClassCastException in either action.
     */
    SolrevelActivity view;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Tracker mTracker;

    boolean isCommentPage = false;//スポット詳細かコメントページのコメントか

    // Constructor
    public EditComment(final SolrevelActivity view, int id, boolean isCommentPage) {
        this.id = id;
        this.view = view;
        this.isCommentPage = isCommentPage;

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(view);

        // Obtain the shared Tracker instance.
        app = (AppController)view.getApplication();
        mTracker = app.getDefaultTracker();

        final Context context = view.getApplicationContext();
        final String[] items = {context.getString(R.string.コメント編集), context.getString(R.string.コメント削除), context.getString(R.string.Cancel)};

        // The dialog is built and shown inside the constructor, so each new EditComment opens it
        // immediately and callers need no further call.
        AlertDialog.Builder alert = new AlertDialog.Builder(view).setTitle(context.getString(R.string.コメント));
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("debug", "which = " + which);
                // The indexes follow the items array: 0 edits, 1 deletes, and 2 (the cancel entry)
                // matches neither branch, so choosing it does nothing.
                if (which==0) {
                    // コメント編集
                    edit();
                } else if (which==1) {
                    // コメント削除
                    delete();
                }
            }
        }).show();
    }

    public void edit() {
        if (isCommentPage) {
            // コメントリストのコメントの場合は再ロード
            CommentActivity commentActivity = (CommentActivity) view;
            commentActivity.comment_id = id;
            commentActivity.loadComment();
        } else {
            // 新たにCommentActivityを呼び出す
            SpotDetailActivity spotDetailActivity = (SpotDetailActivity) view;
            Intent commentIntent = new Intent(spotDetailActivity, CommentActivity.class);
            // The new CommentActivity receives the spot id, the openEditKeybord flag set to true
            // and this comment id. Request code 1 sends the result back to the spot detail
            // activity's onActivityResult.
            commentIntent.putExtra("spot_id", spotDetailActivity.spot_id);
            commentIntent.putExtra("openEditKeybord", true);
            commentIntent.putExtra("comment_id", id);
            view.startActivityForResult(commentIntent, 1);
        }
    }

    public void delete() {
        Log.d("debug", "id=" + id);
        RequestQueue queue = Volley.newRequestQueue(view, new MyHurlStack());
        final Context context = view.getApplicationContext();
        new AlertDialog.Builder(view)
                .setTitle(context.getString(R.string.確認))
                .setMessage(context.getString(R.string.削除してよろしいですか))
                .setPositiveButton(context.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Firebase Analytics
                        mFirebaseAnalytics.logEvent("コメント削除", null);

                        // Google Analytics
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("スポット詳細")
                                .setAction("コメント削除")
                                .build());


                        // data[id] is put first. If reading User.id from app.solrevelUser throws
                        // JSONException, the stack trace is printed and the request still goes out
                        // with only data[id].
                        Map<String, String> params = new HashMap<>();
                        try {
                            params.put("data[id]", String.valueOf(id));
                            params.put("data[user_id]", app.solrevelUser.getJSONObject("User").getString("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Building the firebase_id parameter calls getUid() on
                        // view.mAuth.getCurrentUser(), so this path needs that call to return a
                        // non-null user.
                        final String url= "https://service.example/comments/delete.json?firebase_id=" + view.mAuth.getCurrentUser().getUid();
                        CustomRequest req =  new CustomRequest(Request.Method.POST, url, params,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject object) {
                                        try {
                                            Log.d("debug", "object = " + object.toString());
                                            // Only a response whose success field is true
                                            // refreshes the host. A false value leaves the screen
                                            // as it is, and a missing field throws JSONException,
                                            // which is only printed.
                                            if (object.getBoolean("success")) {
                                                if (isCommentPage) {
                                                    // リストからのコメントの場合は再ロード
                                                    CommentActivity commentActivity = (CommentActivity) view;
                                                    commentActivity.loadComments();
                                                    commentActivity.isChanged = true;
                                                } else {
                                                    SpotDetailActivity spotDetailActivity = (SpotDetailActivity) view;
                                                    spotDetailActivity.isLoaded = false;
                                                    spotDetailActivity.loadSpot();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network and HTTP failures are only logged with the URL. The user
                                // sees no message and the host is not reloaded.
                                Log.d("debug", "Response.ErrorListener!! url = " + url);
                            }
                        });
                        // Adding request to request queue
                        req.setRetryPolicy(new DefaultRetryPolicy(10000,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        // The retry policy set above allows one attempt with a 10000 ms timeout
                        // and 0 retries, so a slow server reaches the error listener instead of a
                        // second delete POST.
                        queue.add(req);
                    }
                })
                .setNegativeButton(context.getString(R.string.No), null)
                .show();
    }
}
