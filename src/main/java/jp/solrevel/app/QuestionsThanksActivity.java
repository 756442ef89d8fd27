/*
 * Sends the user's survey answers to the server as one text body and shows a thank-you label and
 * image once the server reports success. onCreate reads the spot id, the question list and the
 * reply indices from the launching intent, shows the progress bar and calls postQuestions. The
 * Volley callbacks in postQuestions either reveal the thanks views or open an error dialog whose
 * OK closes the screen. The isProcessing flag is shared between those callbacks and the layout's
 * tap handler: once it is cleared, a tap returns RESULT_OK to the caller.
 */
package jp.solrevel.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsThanksActivity extends SolrevelActivity {
	AppController app;
	private RequestQueue mQueue;

	int spot_id=0;
	ArrayList<Question> questions=new ArrayList<Question>();
	ArrayList<Integer> replies;
	TextView thanksLabel;
	ImageView thanksImage;

	ProgressBar indicator;
	ListView list;
	/**
	 * Starts true, so taps on the layout are ignored until the request has produced a response or
	 * an error.
	 */
	boolean isProcessing=true;

	private Tracker mTracker;
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questions_thanks);

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		app= (AppController) getApplication();
		mTracker = app.getDefaultTracker();

		// With no main activity registered, the screen closes before any queue, view or request is
		// set up.
		if( app.mainActivity==null ) {
			finish();
			return;
		}

		if (mQueue == null) {
			mQueue = Volley.newRequestQueue(this, new MyHurlStack());
		}

		Intent intent = getIntent();

		spot_id=intent.getIntExtra("spot_id",0);
		// The unchecked cast assumes a serialized list of Question. For each i, replies entry i is
		// the index of the chosen answer for question i.
		questions=(ArrayList<Question>)intent.getSerializableExtra("questions");
		replies=intent.getIntegerArrayListExtra("replies");

		indicator=(ProgressBar)findViewById(R.id.progressBar);
		thanksLabel=(TextView)findViewById(R.id.thanksLabel);
		thanksImage=(ImageView)findViewById(R.id.thanksImage);

		// Only the progress bar is visible while the post is pending; the success branch of
		// onResponse swaps it for the thanks views.
		indicator.setVisibility( View.VISIBLE );
		thanksLabel.setVisibility( View.GONE );
		thanksImage.setVisibility( View.GONE );

		RelativeLayout layout = (RelativeLayout)findViewById(R.id.questionThanksLayout);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("debug", "onClick! view");

				// Taps are ignored while isProcessing is true. onResponse and onErrorResponse clear
				// it.
				if( !isProcessing ) {
					Intent intent=new Intent();
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});

		postQuestions();

		mFirebaseAnalytics.logEvent( "アンケート終了画面", null );

	}

	@Override
	public void onBackPressed() {
		// Disallow back button
		return;
	}

	private void postQuestions() {

		String reply="";
		// Each question adds "question : answer \n". For example, two questions A and B answered
		// with their entries "Yes" and "No" give "A : Yes \nB : No \n". The replies list must hold
		// at least as many entries as there are questions.
		for( int i=0; i<questions.size(); i++ ) {
			reply+=questions.get(i).question+" : ";
			reply+=questions.get(i).answers.get(replies.get(i))+" \n";
		}

		Log.d("debug",reply);

		Map<String, String> postParam= new HashMap<String, String>();
		// user_id is put first, so a JSONException there also leaves body and spot_id out of the
		// map. The request is still sent with whatever was added.
		try {
			postParam.put("data[Question][user_id]",app.solrevelUser.getJSONObject("User").getString("id"));
			postParam.put("data[Question][body]",reply);
			postParam.put("data[Question][spot_id]",String.valueOf(spot_id));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The UID from mAuth's current user goes in the query string, so a signed-in user is
		// needed here.
		final String url = "https://app-server.example/questions/add.json?firebase_id="+mAuth.getCurrentUser().getUid();

		CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, postParam, new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject object) {
				try {
					Log.d("debug","object = "+object.toString());

					// A false success value opens the error dialog, and the progress bar stays
					// visible behind it.
					if( object.getBoolean("success") ) {
						thanksLabel.setVisibility( View.VISIBLE );
						thanksImage.setVisibility( View.VISIBLE );
						indicator.setVisibility( View.GONE );
					} else {
						dispErrorAlert();
					}

					// This is cleared after both branches, so after a failure a tap on the layout
					// also closes the screen with RESULT_OK.
					isProcessing=false;

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("debug", "Response.ErrorListener!! url = "+url);
				dispErrorAlert();
				isProcessing=false;
			}
		});
		// Sets a 10-second timeout and zero retries; the backoff multiplier of 1 has no effect
		// without retries.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
		mQueue.add(jsObjRequest);
	}


	/**
	 * The dialog's OK finishes without calling setResult, so the caller receives the default
	 * RESULT_CANCELED instead of RESULT_OK.
	 */
	private void dispErrorAlert() {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(getString(R.string.エラー));
		alertDlg.setMessage(getString(R.string.投稿できませんでした));
		alertDlg.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}
		);
		alertDlg.show();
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
