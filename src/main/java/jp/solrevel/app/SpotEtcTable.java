/*
 * A custom LinearLayout that lists twelve option labels, each with a status icon, and opens
 * SpotOptionsActivity for the tapped row. build must be called after the child views exist, since
 * it looks up R.id.list, and with an Activity context, which it casts. It reads labels from the
 * strings search_icon_1 to search_icon_12, wires the adapter and the click and scroll listeners,
 * and starts loading an interstitial ad. The scroll listener tries to show that ad the first time
 * the list reaches its bottom.
 */
package jp.solrevel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class SpotEtcTable extends LinearLayout implements AdapterView.OnItemClickListener {

	Context context;
	/**
	 * Labels in row order. It backs the adapter, so it is filled before the adapter is built.
	 */
	ArrayList<String> icons = new ArrayList<>();
	private Tracker mTracker;
	private FirebaseAnalytics mFirebaseAnalytics;

	private InterstitialAd interstitial;
	private static final String TAG = "SpotEtcTable";

	public SpotEtcTable(Context context) {
		super(context);
		this.context = context;
	}

	public SpotEtcTable(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void build() {

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
		// Casting context to Activity means a layout created with a non-Activity context throws
		// ClassCastException here.
		AppController app = (AppController) ((Activity) context).getApplication();
		mTracker = app.getDefaultTracker();

		for (int i = 1; i <= 12; i++) {
			// getIdentifier returns 0 for a missing name, and getString(0) then throws
			// Resources.NotFoundException, so all twelve strings must exist.
			int id = getResources().getIdentifier("search_icon_" + i,
					"string", context.getPackageName());
			icons.add(context.getString(id));
		}
		Log.d("debug", "icons=" + icons.toString());

		CustomArrayAdapter adapter = new CustomArrayAdapter(context);

		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		listView.setOnScrollListener(scroll);

		AdRequest adRequest = new AdRequest.Builder().build();
		// Loading is asynchronous; the callbacks below set interstitial once the result arrives.
		InterstitialAd.load(context,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						// interstitial stays null until an ad is loaded.
						interstitial = interstitialAd;
						Log.i(TAG, "onAdLoaded");
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						// Handle the error
						Log.i(TAG, loadAdError.getMessage());
						// Reset to null on failure, so the scroll listener logs instead of showing
						// an ad.
						interstitial = null;
					}
				});

	}


	/**
	 * Maps a zero-based row to the number in its icon's drawable name list_option_statusN; row 0
	 * gives 14 and row 2 gives 9. Rows 0 to 11 map to 3 to 14 with no repeats, and any other row
	 * maps to itself.
	 */
	private int rowToId(int row) {
		switch (row) {
			case 9:
				return 4;
			case 1:
				return 3;
			case 4:
				return 5;
			case 5:
				return 6;
			case 0:
				return 14;
			case 6:
				return 7;
			case 11:
				return 10;
			case 10:
				return 13;
			case 7:
				return 12;
			case 8:
				return 11;
			case 3:
				return 8;
			case 2:
				return 9;
		}
		return row;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// Event names are one-based: row 0 logs オプション展開1 to both Firebase and the tracker.
		mFirebaseAnalytics.logEvent("オプション展開" + (position + 1), null);
		mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("リスト")
                .setAction("オプション展開" + (position + 1))
				.build());

		// The label string from icons, passed as the options screen title.
		String title = (String) parent.getAdapter().getItem(position);

		Intent intent = new Intent(context, SpotOptionsActivity.class);
		intent.putExtra("title", title);
		// The row is passed zero-based, without rowToId.
		intent.putExtra("row", position);
		context.startActivity(intent);
		Activity activity = (Activity) context;
		// The slide-in transition must follow startActivity to apply to this launch.
		activity.overridePendingTransition(R.animator.in_right, R.animator.out_left);
	}

	// カスタムアダプタ
	private class CustomArrayAdapter extends ArrayAdapter<String>
	{
		// レイアウトインフレーター
		private LayoutInflater inflater;

		// コンストラクタ
		public CustomArrayAdapter(Context context)
		{
			super(context,
				  R.layout.spot_etc_table_cell,
				  icons);

			// レイアウトインフレータを取得
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// getViewをオーバーライド
		@Override
		public View getView(int position,
							View convertView,
							ViewGroup parent)
		{
			View view;

			// セルをインフレーションする
			if (convertView != null) {
				view = convertView;
			} else {
				view = inflater.inflate(R.layout.spot_etc_table_cell, parent, false);
			}

			String item = getItem(position);

			ImageView img = (ImageView)view.findViewById(R.id.icon);
			TextView txtName = (TextView)view.findViewById(R.id.label);

			// Position 2 becomes rowToId 9 and loads list_option_status9.
			int id = SpotEtcTable.this.getResources().getIdentifier(
					"list_option_status" + String.valueOf(SpotEtcTable.this.rowToId(position)),
					"drawable",
					SpotEtcTable.this.context.getPackageName());
			img.setImageResource(id);
			txtName.setText(item);

			return view;
		}
	}

	private AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener() {

		// One-shot flag that is never reset, so only one show attempt is made, even when the ad
		// was not ready at that moment.
		boolean isBottom = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The bottom is reached when the first visible index equals total minus visible: with
			// 12 rows and 5 visible, that is index 7. If all rows fit on screen, 0 equals 12 - 12
			// and the check passes on the first callback.
			if ((totalItemCount - visibleItemCount == firstVisibleItem)
					&& isBottom == false) {
				isBottom = true;
				// show the interstitial once when the list reaches the bottom
				if (interstitial != null) {
					interstitial.show((Activity)context);
				} else {
					Log.d("TAG", "The interstitial ad wasn't ready yet.");
				}

			}
		}

	};

}
