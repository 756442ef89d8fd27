/*
 * Edits the user's display name and saves it to the server. onCreate fills the text field from the
 * shared user JSON when a name is set and not blank. The save listener rejects blank input with a
 * dialog; otherwise it disables the button and posts the trimmed name. The button is enabled again
 * on a failed save, a bad reply or a network error. On success the returned user replaces
 * app.solrevelUser, the main screen refreshes and the activity finishes with RESULT_OK.
 */
package jp.solrevel.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

public class SettingNameActivity extends SolrevelActivity {

	private RequestQueue mQueue;
	AppController app;

	private Tracker mTracker;
	private FirebaseAnalytics mFirebaseAnalytics;

	EditText name;
	/**
	 * Disabled while a request is in flight, so repeated taps cannot queue duplicate saves.
	 */
	Button saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_name);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		app = (AppController) getApplication();
		mTracker = app.getDefaultTracker();

		// check
		if (app.mainActivity == null) {
			// A successful save calls _refreshValues on the main screen, so the screen closes at
			// once without one.
			finish();
			return;
		}

		if (mQueue == null) {
			mQueue = Volley.newRequestQueue(this, new MyHurlStack());
		}

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.名前));

		name = (EditText) findViewById(R.id.nameEditText);
		saveButton = (Button) findViewById(R.id.saveButton);

		try {
			// The name is copied only when the key is present, not JSON null and not blank;
			// otherwise the field keeps its layout default.
			if (!app.solrevelUser.getJSONObject("User").isNull("name") &&
					!StringUtils.isBlank(app.solrevelUser.getJSONObject("User").getString("name"))) {
				name.setText(app.solrevelUser.getJSONObject("User").getString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Same view as saveButton, looked up again by the same id.
		findViewById(R.id.saveButton).setOnClickListener(mClickListener);

		mFirebaseAnalytics.logEvent("名前変更画面開く", null);
	}

	public boolean onSupportNavigateUp() {
		finish();

		return true;
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// name
			if (StringUtils.isBlank(SettingNameActivity.this.name.getText().toString())) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(SettingNameActivity.this);
				dialog.setTitle(getString(R.string.入力エラー)).setMessage(
						getString(R.string.名前を入力して下さい)).setPositiveButton("OK",
						null).show();
			} else {
				// Disabled before the request is built, so a second tap cannot start another save.
				saveButton.setEnabled(false);

				// リクエストのためのキーとバリューを登録する
				Map<String, String> params = new HashMap<String, String>();
				try {
					params.put("data[User][id]", app.solrevelUser.getJSONObject("User").getString("id"));
					params.put("data[User][name]", SettingNameActivity.this.name.getText().toString().trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				final String url = "https://service.example/users/change_name.json?firebase_id=" + mAuth.getCurrentUser().getUid();
				CustomRequest req = new CustomRequest(
						Request.Method.POST,
						url,
						params,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject json) {
								try {
									// On success the returned user object replaces
									// app.solrevelUser and must hold a User object for later
									// reads.
									if (json.getBoolean("success")) {
										// 保存成功
										app.solrevelUser = json.getJSONObject("user");
										app.mainActivity._refreshValues();
										Intent intent = new Intent();
										setResult(RESULT_OK, intent);
										finish();
									} else {
										AlertDialog.Builder dialog = new AlertDialog.Builder(SettingNameActivity.this);
										dialog.setTitle(getString(R.string.エラー))
												.setMessage(getString(R.string.保存できませんでした))
												.setPositiveButton("OK", null)
												.show();
										// Enabled again so the user can retry after closing the
										// failure dialog.
										saveButton.setEnabled(true);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									saveButton.setEnabled(true);
								}
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Log.d("debug", "Response.ErrorListener!! url = "
										+ url);
								// A network error or timeout shows no dialog; it only logs and
								// enables the button again.
								saveButton.setEnabled(true);
							}
						});

				// リトライ無効に
				req.setRetryPolicy(new DefaultRetryPolicy(
						10000,
						0,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

				// Volley runs the request off the main thread and calls the listeners on the main
				// thread, so they can update views directly.
				mQueue.add(req);
			}
		}
	};

	private void dispErrorAlert() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The queue's dispatcher threads end with the screen.
		if (mQueue != null) {
			// mQueue is still null when onCreate ended early, hence the check before stop.
			mQueue.stop();
		}
	}
}
