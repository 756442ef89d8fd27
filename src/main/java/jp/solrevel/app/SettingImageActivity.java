/*
 * Lets the user pick a new face icon from six randomly drawn candidates and saves the choice to
 * the server. onCreate shows the current icon, binds the six candidate views in faces to
 * tappedFace and fills them through shuffleFaces. If the user record has no phone, a dialog closes
 * the screen. The change button fades the candidates out, reshuffles them and fades them back in.
 * Each candidate's tag holds its icon number, which tappedFace posts as the new face; on success
 * the shared user JSON in AppController is replaced and the main screen is refreshed before
 * finishing with RESULT_OK.
 */
package jp.solrevel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingImageActivity extends SolrevelActivity {

	private RequestQueue mQueue;
	AppController app;

	private Tracker mTracker;
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * The six candidate views in layout order face1 to face6. shuffleFaces and both listeners
	 * index it 0 to 5, so it must be filled before shuffleFaces first runs.
	 */
	ArrayList<NetworkImageView> faces = new ArrayList<NetworkImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_image);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		app = (AppController) getApplication();
		mTracker = app.getDefaultTracker();

		// check
		if (app.mainActivity == null) {
			// A successful save calls _refreshValues on the main screen, so without one the screen
			// closes at once and the return skips the rest of setup.
			finish();
			return;
		}

		if (mQueue == null) {
			// One queue per screen, built on MyHurlStack and stopped in onDestroy.
			mQueue = Volley.newRequestQueue(this, new MyHurlStack());
		}

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.画像));

		try {
			NetworkImageView faceImage = (NetworkImageView) findViewById(R.id.faceImage);
			// The current icon URL comes from the user's face value; a face of 12 gives
			// .../icon_app/12.png.
			String url = "https://service.example/img/icon_app/"
					+ app.solrevelUser.getJSONObject("User").getString("face")
					+ ".png";
			// This cache's getBitmap always returns null and putBitmap stores nothing, so the
			// loader keeps no bitmaps in memory between loads.
			ImageLoader imageLoader = new ImageLoader(mQueue,
					new ImageLoader.ImageCache() {
						@Override
						public Bitmap getBitmap(String url) {
							return null;
						}

						@Override
						public void putBitmap(String url, Bitmap bitmap) {
						}
					});
			faceImage.setImageUrl(url, imageLoader);

			// View ids are looked up by the names face1 to face6, and i - 1 turns them into list
			// indexes 0 to 5.
			for (int i = 1; i <= 6; i++) {
				int id = getResources().getIdentifier("face" + (i),
						"id", getPackageName());
				faces.add((NetworkImageView) findViewById(id));
				faces.get(i - 1).setOnClickListener(tappedFace);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		findViewById(R.id.changeFaceButton).setOnClickListener(changeFace);

		// Runs only after the loop above has filled faces, because shuffleFaces sets URLs and tags
		// on all six entries.
		shuffleFaces();

		// phoneがNULL
		try {
			// A null phone, an empty one or one made only of spaces all count as unregistered, and
			// the dialog's OK button closes the screen.
			if (app.solrevelUser.getJSONObject("User").isNull("phone") ||
				StringUtils.isBlank(app.solrevelUser.getJSONObject("User").getString("phone"))) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(getString(R.string.画像変更)).setMessage(
						getString(R.string.画像変更するには会員登録が必要です)).setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								finish();
							}
						}).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mFirebaseAnalytics.logEvent("画像変更画面開く", null);
	}

	/**
	 * The Up arrow closes the screen, and returning true marks the navigation as handled.
	 */
	public boolean onSupportNavigateUp() {
		finish();

		return true;
	}

	private View.OnClickListener changeFace = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < faces.size(); i++) {
				// Fades every candidate out over 400 ms. The runnable posted for 420 ms then
				// starts a 200 ms fade-in and assigns new URLs, so the swap begins after the
				// fade-out has had time to finish.
				faces.get(i).animate().alpha(0).setDuration(400);
			}
			// A Handler made with no Looper uses the current thread's Looper, here the main thread
			// that runs onClick, so the runnable can touch the views.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < faces.size(); i++) {
						faces.get(i).animate().alpha(1).setDuration(200);
					}
					shuffleFaces();
				}
			}, 420);
		}
	};

	private View.OnClickListener tappedFace = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tapped view's tag is the Integer icon number set by shuffleFaces; toString turns
			// it into the face parameter.
			final NetworkImageView face = (NetworkImageView) v;

			Map<String, String> params = new HashMap<String, String>();
			try {
				params.put("data[User][id]", app.solrevelUser.getJSONObject("User").getString("id"));
				params.put("data[User][face]", face.getTag().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// mAuth is an inherited field; the user's Firebase uid goes in the query string while
			// id and face go in the POST body.
			final String url = "https://service.example/users/change_face.json?firebase_id=" + mAuth.getCurrentUser().getUid();
			CustomRequest req = new CustomRequest(
					Request.Method.POST,
					url,
					params,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject json) {
							try {
								// On success the returned user object replaces app.solrevelUser,
								// so it must again hold a User object for screens that read it the
								// same way.
								if (json.getBoolean("success")) {
									// 保存成功
									app.solrevelUser = json.getJSONObject("user");
									app.mainActivity._refreshValues();
									Intent intent = new Intent();
									setResult(RESULT_OK, intent);
									finish();
								} else {
									AlertDialog.Builder dialog = new AlertDialog.Builder(SettingImageActivity.this);
									dialog.setTitle(getString(R.string.エラー))
											.setMessage(getString(R.string.保存できませんでした))
											.setPositiveButton("OK", null)
											.show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A network error or timeout is only logged. No dialog is shown, and
							// the user can tap another face to try again.
							Log.d("debug", "Response.ErrorListener!! url = "
									+ url);
						}
					});

			// A 10 s timeout with Volley's default retry count and backoff, so a timed-out POST
			// may be sent again.
			req.setRetryPolicy(new DefaultRetryPolicy(
					10000,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

			mQueue.add(req);
		}
	};

	/**
	 * Draws six distinct numbers from 1 to 200. A draw already in rands is dropped and drawn
	 * again, so the draws 17, 17, 90 keep 17 and 90. Each number then becomes both the view's icon
	 * URL and its tag.
	 */
	private void shuffleFaces() {
		ArrayList<Integer> rands = new ArrayList<>();

		int i = 0;
		while (i <= 5) {
			int rand = new Random().nextInt(200) + 1;
			if (rands.indexOf(rand) == -1) {
				rands.add(rand);
				i++;
			}
		}
		for (i = 0; i <= 5; i++) {
			String url = "https://service.example/img/icon_app/"
					+ rands.get(i) + ".png";
			ImageLoader imageLoader = new ImageLoader(mQueue,
					new ImageLoader.ImageCache() {
						@Override
						public Bitmap getBitmap(String url) {
							return null;
						}

						@Override
						public void putBitmap(String url, Bitmap bitmap) {
						}
					});
			faces.get(i).setImageUrl(url, imageLoader);
			// The tag is stored as an Integer; tappedFace reads it back when posting.
			faces.get(i).setTag(rands.get(i));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The queue's dispatcher threads end with the screen.
		if (mQueue != null) {
			// mQueue is still null when onCreate ended early, which is why stop sits behind the
			// null check.
			mQueue.stop();
		}
	}
}
