/*
 * Offers four kinds of change request for a spot. Tapping one of four boxes copies its numeric
 * view tag (0–3) into mode, and the Next button acts on mode. Mode 0 opens AddSpotActivity with
 * the spot's id and coordinates, and mode 1 opens RequestPhotosActivity. Modes 2 and 3 post a
 * duplicate or close report directly and show the server's message. A RESULT_OK from a child
 * screen closes this one, and RESULT_OK is passed upward only on the AddSpotActivity path. finish
 * is overridden to cancel every pending request on the queue before the screen closes.
 */
package jp.solrevel.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestChangeActivity extends SolrevelActivity {
	AppController app;
	private RequestQueue mQueue;

	int spot_id;
	/**
	 * Photo count for the spot. While it is 0, the photo box cannot be selected.
	 */
	int icount;

	/**
	 * Starts at 0, so pressing Next without tapping a box opens AddSpotActivity.
	 */
	int mode=0;
	double lat;
	double lng;
	RelativeLayout spotBox;
	RelativeLayout photoBox;
	RelativeLayout duplicateBox;
	RelativeLayout closeBox;

	ProgressBar indicator;

	private FirebaseAnalytics mFirebaseAnalytics;
	private Tracker mTracker;
	/**
	 * REQUEST_CLOSE only closes this screen, while REQUEST_CLOSE_QUESTIONS also hands RESULT_OK to
	 * the caller.
	 */
	private static final int REQUEST_CLOSE = 1;
	private static final int REQUEST_CLOSE_QUESTIONS = 2;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_change);

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		app = (AppController) getApplication();
		mTracker = app.getDefaultTracker();

		if (app.mainActivity == null) {
			finish();
			return;
		}

		if (mQueue == null) {
			mQueue = Volley.newRequestQueue(this, new MyHurlStack());
		}

		Intent intent = getIntent();

		spot_id = intent.getIntExtra("spot_id", 0);
		// A missing extra gives 0, which keeps the photo option unselectable.
		icount = intent.getIntExtra("icount", 0);
		lat = intent.getDoubleExtra("lat", 0);
		lng = intent.getDoubleExtra("lng", 0);

		Typeface iconFont = Typeface.createFromAsset(getAssets(), "solrevel.ttf" );

		// アイコン（フォント）
		Button closeButton = (Button)findViewById(R.id.closeButton);
		closeButton.setTypeface(iconFont);
		closeButton.setText("\u2613");

		TextView icon = (TextView)findViewById(R.id.duplicateIcon);
		icon.setTypeface(iconFont);
		icon.setText("\uD83C\uDFC1");

		closeButton.setOnClickListener(mClickListener);
		Button cancelButton = (Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(mClickListener);
		Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(mClickListener);

		spotBox = (RelativeLayout)findViewById(R.id.spotBox);
		photoBox = (RelativeLayout)findViewById(R.id.photoBox);
		duplicateBox = (RelativeLayout)findViewById(R.id.duplicateBox);
		closeBox = (RelativeLayout)findViewById(R.id.closeBox);

		// All four boxes share one handler, which tells them apart by their view tag. Each tag
		// must be a numeric string.
		spotBox.setOnClickListener(boxClicked);
		photoBox.setOnClickListener(boxClicked);
		duplicateBox.setOnClickListener(boxClicked);
		closeBox.setOnClickListener(boxClicked);

		indicator=(ProgressBar)findViewById(R.id.progressBar);
		indicator.setVisibility( View.GONE );

	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			switch (view.getId()) {
				// Cancel falls through to the close case, so both only finish.
				case R.id.cancelButton:		//キャンセルボタン
				case R.id.closeButton:		//X
					finish();
					break;

					case R.id.nextButton: {		//次へ
				        // AddSpotActivity receives mode 1 along with the spot id and coordinates.
				        // Its RESULT_OK is propagated through REQUEST_CLOSE_QUESTIONS.
				        if(  mode== 0) {
							Intent intent = new Intent(getApplication(), AddSpotActivity.class);
							intent.putExtra("lat", lat);
							intent.putExtra("lng", lng);
							intent.putExtra("mode", 1);
							intent.putExtra("spot_id", spot_id);
							startActivityForResult(intent,REQUEST_CLOSE_QUESTIONS);
						} else if( mode==1 ) {
							Intent intent = new Intent(getApplication(), RequestPhotosActivity.class);
							intent.putExtra("spot_id", spot_id);
							startActivityForResult(intent,REQUEST_CLOSE);

						} else {
							// Modes 2 and 3 post directly. The button stays disabled until the
							// server answers success false or the request fails.
							view.setEnabled(false);	//2重クリック防止

							indicator.setVisibility( View.VISIBLE );

							// Mode 3 selects "close"; any other mode reaching here, that is 2,
							// selects "duplicate". For example, mode 2 with spot_id 7 posts to
							// spots/duplicate/7.json.
							String  eventName,action;
							if(  mode== 3 ) {
								action		="close";
								eventName	="閉店報告";
							} else {
								action		="duplicate";
								eventName	="重複報告";
							}

							// Both analytics events are sent before the request, so they are
							// recorded even if the post fails.
							mFirebaseAnalytics.logEvent( eventName, null );
							mTracker.send(new HitBuilders.EventBuilder()
									.setCategory("スポット詳細")
									.setAction(eventName)
									.build());

							Map<String, String> postParam= new HashMap<String, String>();
							final String url ="https://app-server.example/spots/"+action+"/"+String.valueOf(spot_id)+".json?"+
									"firebase_id="+mAuth.getCurrentUser().getUid();

							try {
								postParam.put("data[Spot][user_id]",app.solrevelUser.getJSONObject("User").getString("id"));
								// The comment parameter is always sent empty.
								postParam.put("data[Spot][comment]","");		//コメント追加するか
							} catch (JSONException e) {
								e.printStackTrace();
							}
							CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, postParam, new Response.Listener<JSONObject>(){
								@Override
								public void onResponse(JSONObject object) {
									try {
										Log.d("debug","object = "+object.toString());
										// On success the button stays disabled, and the dialog's
										// OK closes the screen. The dialog title is picked by
										// mode, and the message text comes from the server.
										if( object.getBoolean("success") ) {
											AlertDialog.Builder alertDlg = new AlertDialog.Builder(RequestChangeActivity.this);
											alertDlg.setTitle( ( mode==2 ) ? getString(R.string.重複報告) : getString(R.string.閉店報告));
											alertDlg.setMessage(object.getString("message"));
											alertDlg.setPositiveButton(
													"OK",
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															finish();
														}
													}
											);
											alertDlg.show();

										} else {
											// On a false success value the server's message is
											// shown and Next is re-enabled, so the user can try
											// again.
											dispErrorAlert(object.getString("message"));
											view.setEnabled(true);		// 動作回復
											indicator.setVisibility( View.GONE );
										}

									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
							}, new Response.ErrorListener(){
								@Override
								public void onErrorResponse(VolleyError error) {
									Log.d("debug", "Response.ErrorListener!!");
									dispErrorAlert(getString(R.string.投稿できませんでした));
									view.setEnabled(true);		// 動作回復
									indicator.setVisibility( View.GONE );
								}
							});
							// Sets a 20-second timeout with no retries.
							jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1));
							mQueue.add(jsObjRequest);

						}

					}
			}
		}
	};

	private View.OnClickListener boxClicked = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The selected box turns pink and the other three turn grey, and mode takes the tag
			// value. Tag 1 while icount is 0, or any tag outside 0–3, leaves both mode and the
			// colors unchanged.
			int tag=Integer.valueOf((String)view.getTag());
			if( tag==0 ) {
				spotBox.setBackgroundColor(0xfffba3a2);
				photoBox.setBackgroundColor(0xffcccccc);
				duplicateBox.setBackgroundColor(0xffcccccc);
				closeBox.setBackgroundColor(0xffcccccc);
				mode=tag;
			} else if( tag==1 && icount>0 ) {
				spotBox.setBackgroundColor(0xffcccccc);
				photoBox.setBackgroundColor(0xfffba3a2);
				duplicateBox.setBackgroundColor(0xffcccccc);
				closeBox.setBackgroundColor(0xffcccccc);
				mode=tag;
			} else if( tag==2 ) {
				spotBox.setBackgroundColor(0xffcccccc);
				photoBox.setBackgroundColor(0xffcccccc);
				duplicateBox.setBackgroundColor(0xfffba3a2);
				closeBox.setBackgroundColor(0xffcccccc);
				mode=tag;
			} else if( tag==3 ) {
				spotBox.setBackgroundColor(0xffcccccc);
				photoBox.setBackgroundColor(0xffcccccc);
				duplicateBox.setBackgroundColor(0xffcccccc);
				closeBox.setBackgroundColor(0xfffba3a2);
				mode=tag;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK are ignored, so the screen stays open.
		if( resultCode== Activity.RESULT_OK ) {
			switch (requestCode) {
				case REQUEST_CLOSE:
					finish();
					break;
				case REQUEST_CLOSE_QUESTIONS:
					Intent intent=new Intent();
					setResult(Activity.RESULT_OK, intent);
					finish();
					break;
			}
		}
	}

	/**
	 * The OK button has no listener, so it only dismisses the dialog, and the screen stays open
	 * for another attempt.
	 */
	private void dispErrorAlert(String message) {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(getString(R.string.入力エラー));
		alertDlg.setMessage(message);
		alertDlg.setPositiveButton(
				"OK",
				null
		);
		alertDlg.show();
	}

	@Override
	public void finish() {
		if (mQueue != null) {
			mQueue.cancelAll(new RequestQueue.RequestFilter() {
				@Override
				public boolean apply(final Request<?> request) {
					// キャンセルしない条件を指定する // 今回は全てのリクエストをキャンセルする
					return true;
				}
			});
		}
		super.finish();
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
