/*
 * Supplies the pages of a ViewPager that shows a spot's photos: one page per entry of the
 * spotImages JSON array, then a final camera page that opens the activity's camera modal. Each
 * listener is one shared instance attached to the views of every page, and the listeners
 * coordinate through the mode field. A tap on a photo animates the activity's photoView taller and
 * sets mode to 1. A background tap, or an upward drag-and-drop, shrinks it back to 200dp and sets
 * mode to 0. instantiateItem records each page's views in per-position maps, so expand and reduce
 * can show or hide that page's comment, like button and like count. Like taps POST to the API
 * through a lazily created Volley queue and raise the matching count on success.
 */
package jp.solrevel.app;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSwipeAdapter extends PagerAdapter {

	// スポット画像データ
	private JSONArray spotImages;

	// Context
	private Context ctx;
	/**
	 * Fetched again on every instantiateItem call and used only there.
	 */
	private LayoutInflater layoutInflater;
	/**
	 * Owner of the shared views and analytics objects; the expand and shrink animations resize
	 * activity.photoView, not the page's own ImageView.
	 */
	private SpotDetailActivity activity;

	// 位置ごとのViewを保持
	Map<Integer, ImageView> images = new HashMap<>();
	/**
	 * Filled only for photo pages, so lookups for the camera position return null, and expand and
	 * reduce return before touching these maps for that position. put replaces any older view
	 * stored at the same position when a page is instantiated again.
	 */
	Map<Integer, TextView> comments = new HashMap<>();
    Map<Integer, Button> likeButtons = new HashMap<>();
    Map<Integer, TextView> likeCounts = new HashMap<>();

	// 現在のモード(0：スライド中、1：フォト詳細写真拡大中)
	int mode = 0;

	// 画像をクリックした場合の処理
	private View.OnClickListener
		imageClick = new View.OnClickListener() {
		// Ignores taps while already expanded; mode becomes 1 at the end of this method, before
		// the animation finishes, so a second tap during the 400 ms animation is ignored too.
		@Override
		public void onClick(View v) {

			// すでに画像が拡大中の場合は拡大処理を実行しない
			if (mode == 1) return;

			// 背景を表示
			activity.bgView.setVisibility(View.VISIBLE);
			activity.bgView.bringToFront();
			// The background is stretched to the webView's height so it covers the detail content
			// behind the enlarged photo.
			activity.bgView.getLayoutParams().height = activity.webView.getHeight();
			activity.bgView.requestLayout();

			// 写真を前面に出す
			activity.photoView.bringToFront();

			// アニメーション変化前の写真サイズを取得（変化後と比較するため）
			final int fromHeight = activity.photoView.getHeight();

			// 変化後の写真サイズを設定
			final int toHeight = (int)(activity.scrollView.getHeight() - 100.0 * activity.density);

			Log.d("debug", "fromHeight=" + fromHeight + " toHeight=" + toHeight);

			Animation a = new Animation() {
				// アニメーション中の処理（サイズを徐々に変化させる）
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					ViewGroup.LayoutParams params = activity.photoView.getLayoutParams();
					// Linear interpolation between the captured heights. For example, with density
					// 2, a scrollView height of 1400px and fromHeight 600px, toHeight is 1400 -
					// 200 = 1200, and at interpolatedTime 0.5 the height is 600 + 300 = 900px.
					params.height = fromHeight + (int) ((toHeight - fromHeight) * interpolatedTime);
					activity.photoView.setLayoutParams(params);
					// On the final frame, expand runs with the position that instantiateItem
					// stored on the tapped ImageView.
					if (interpolatedTime == 1){
						// アニメーション終了後の処理（スポット画像以外の要素を show）
						expand((Integer)v.getTag(R.string.app_name));
					}
				}
			};

			a.setDuration(400);

			activity.photoView.startAnimation(a);

			// [ClickEvent]スポット詳細_写真拡大
			activity.mFirebaseAnalytics.logEvent("スポット詳細写真拡大", null);

			activity.mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("スポット詳細")
					.setAction("写真拡大")
					.build());
			mode = 1;
		}
	};

	// 背景をクリックした場合の処理
	private View.OnClickListener
		bgViewClick = new View.OnClickListener() {

		// Reverse of imageClick: shrinks photoView back to a fixed 200dp. On the last frame it
		// hides the extras of the page at activity.pageViewerPosition, because the background view
		// carries no position tag.
		@Override
		public void onClick(View view) {

			// 写真が縮小中の場合は処理しない
			if (mode == 0) return;

			// 背景を非表示に
			activity.bgView.setVisibility(View.GONE);

			// 前面に持ってきているUI要素を元に戻す（前面に出す）
			activity.statusIcon.bringToFront();
			// statusIcon and thumbButton were covered when bgView and photoView were brought to
			// front, so they are raised again.
			activity.thumbButton.bringToFront();

			// アニメーション変化前の写真サイズを取得（変化後と比較するため）
			final int fromHeight = activity.photoView.getHeight();

			// 変化後の写真サイズを設定
			final int toHeight = (int)(200.0 * activity.density);

			Log.d("debug", "fromHeight=" + fromHeight + " toHeight=" + toHeight);

			Animation a = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					ViewGroup.LayoutParams params = activity.photoView.getLayoutParams();
					params.height = fromHeight + (int) ((toHeight - fromHeight) * interpolatedTime);
					activity.photoView.setLayoutParams(params);
					if (interpolatedTime == 1){
						// アニメーション終了後の処理
						reduce(activity.pageViewerPosition);
					}
				}
			};

			a.setDuration(400);

			activity.photoView.startAnimation(a);

			// Set before the shrink animation ends, so a photo tap during the shrink starts a new
			// expansion.
			mode = 0;
		}
	};

    // スポット画像の移動時のリスナー
    private View.OnDragListener
            imageViewDrag = new View.OnDragListener() {

        // One listener instance serves every page, so this holds the start Y, in dp, of whichever
        // drag is in progress.
        private float prevY = 0;

        @Override
        public boolean onDrag(View v, DragEvent event) {

            Log.d("debug", "onDrag");

            // 拡大中でなければ、ドラッグ処理はしない
            if (mode == 0) return false;

            // Reached only while expanded; returning false earlier declines the remaining events
            // of this drag.
            final int action = event.getAction();
            switch(action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    Log.d("debug", "--ACTION_DRAG_STARTED");

                    // 画像を移動中に隠す
                    activity.photoView.setVisibility(View.GONE);

                    // Y is divided by density so the 50 threshold below is in dp.
                    prevY = event.getY() / (float)activity.density;

                    break;

                case DragEvent.ACTION_DRAG_LOCATION:
                    Log.d("debug", "--ACTION_DRAG_LOCATION");
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    Log.d("debug", "--ACTION_DRAG_ENDED");

                    // 画像を再び表示
                    activity.photoView.setVisibility(View.VISIBLE);
                    break;

                case DragEvent.ACTION_DROP:
                    Log.d("debug", "--ACTION_DROP");
                    float current_y = event.getY() / (float)activity.density;

                    // A positive diff means the finger moved up. For example, at density 2 a start
                    // Y of 400px is 200dp and a drop Y of 200px is 100dp, so diff is 100, which
                    // exceeds 50 and reverts the photo. A downward drop gives a negative diff and
                    // changes nothing.
                    float diff = prevY - current_y;
                    Log.d("debug", "diff = " + diff);

                    if (diff > 50) {
                        revertPhotoView((Integer)v.getTag(R.string.app_name));
                    }

                    break;
            }
            // Returning true keeps this view receiving the later drag events, including the drop.
            return true;
        }
    };


    /**
     * Turns a long movement on an expanded photo into a system drag, which imageViewDrag then
     * handles.
     */
    private View.OnTouchListener
            imageViewTouch = new View.OnTouchListener() {
        // Counts ACTION_MOVE events since the last down, up or cancel; like prevY, it is shared by
        // all pages.
        int move_count = 0;

        @Override
        public boolean onTouch(final View v, MotionEvent event) {

            Log.d("debug", "onTouch");

            // 拡大中でなければ、ドラッグ処理はしない
            if (mode == 0) return false;

            // Keeps the enclosing scroll view from taking over the gesture while the photo is
            // expanded.
            activity.scrollView.requestDisallowInterceptTouchEvent(true);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("debug", "--ACTION_DOWN");
                    move_count = 0;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Log.d("debug", "--ACTION_CANCEL or ACTION_UP");
                    move_count = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.d("debug", "--ACTION_MOVE");
                    // After more than 15 moves, startDrag is called with the touched view as its
                    // shadow and no clip data or local state.
                    move_count++;
                    break;
                default:
                    Log.d("debug", "--UNKNOWN");
            }

            // 動いている回数が15を超えた時はドラッグ＆ドロップ処理
            if (move_count > 15) {

                // ドラッグ状態の「影」を設定
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);

                // ドラッグイベント
                v.startDrag(
                        null,
                        shadowBuilder,
                        null,
                        0);
            }

            // onTouchでイベントを消費するとonDragやスライドが動作しないため、falseを返す
            return false;
        }
    };

	/**
	 * Sends a like for the spot image whose id is the button's tag, and raises the shown count
	 * only after the server reports success.
	 */
	private View.OnClickListener
			likeButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {

			Log.d("debug", "tag=" + v.getTag());

			// The queue is built on the first like tap and reused for later ones.
			if (mQueue == null) {
				mQueue = Volley.newRequestQueue(ctx, new MyHurlStack());
			}

            // ボタンを一瞬フェードさせる
			if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.JELLY_BEAN) {
				// Fades the button to transparent over 200 ms, then restores full opacity at once;
				// withEndAction needs API 16, so older devices skip the effect.
				v.animate().alpha(0).setDuration(200).withEndAction(new Runnable() {
					@Override
					public void run() {
						v.setAlpha(1);
					}
				}).start();
			}

			// APIにPOSTするパラメータ
			Map<String, String> params = new HashMap<>();
			// A JSONException here is only logged, and the request below is still sent with
			// whatever params were added.
			try {
				params.put("data[Like][user_id]", activity.app.solrevelUser.getJSONObject("User").getString("id"));
				params.put("data[Like][spot_image_id]", v.getTag().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// APIのURL
			String url = "https://api.example/spots/good_spot_image.json?firebase_id=" + ((SolrevelActivity)ctx).mAuth.getCurrentUser().getUid();

			// The URL above casts ctx to SolrevelActivity and reads its current Firebase user, so
			// ctx must be that activity, with a signed-in user.
			CustomRequest request = new CustomRequest(Request.Method.POST,
					url,
					params, // パラメータ

					// responseListener
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject object) {
							try {
								Log.d("debug", "object = " + object.toString());
								Log.d("debug", "success = " + object.getBoolean("success"));
								if(object.getBoolean("success")){

									// 押されたボタンと同じタグのいいね数を1増やす
									for (TextView like_cnt : likeCounts.values()) {

										// Each count carries the same image id as its button, set
										// in instantiateItem, so the first TextView with an equal
										// Integer tag is the one raised; for example, text "12"
										// becomes "13".
										if ( like_cnt.getTag().equals(v.getTag()) ) {

											int cnt = Integer.valueOf(like_cnt.getText().toString()) + 1;
											like_cnt.setText(String.valueOf(cnt));
											break;
										}
									}
								}
							} catch (JSONException e) {
								// JSON解析に失敗した場合
								e.printStackTrace();
							}
						}
					},

					// errorListener
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
                            Log.d("debug","Response.ErrorListener!! good_spot_image.json. "+error.toString());
						}
					});

			// 10 s timeout, zero retries and a backoff of 1.0, so a slow or failed like is tried
			// once and only logged by the error listener.
			request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
			mQueue.add(request);

			// 写真の「いいね」が押されたのでFirebase Analyticsにレポートする
			activity.mFirebaseAnalytics.logEvent("写真いいね", null);

			// 写真の「いいね」が押されたのでGoogle Analyticsにレポートする
			activity.mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("スポット詳細")
					.setAction("写真いいね")
					.build());
		}
	};

	// Volley オブジェクトの宣言
	private RequestQueue mQueue = null;
    /**
     * Attached only to the button on the camera page.
     */
    private View.OnClickListener
            cameraClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 最後のスライドからカメラロールした場合にFirebase Analyticsにレポートする
            activity.mFirebaseAnalytics.logEvent("最後のスライドからカメラロール", null);

            // 最後のスライドからカメラロールした場合Google Analyticsにレポートする
            activity.mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("スポット詳細")
                    .setAction("最後のスライドからカメラロール")
                    .build());
            activity.openCameraModal();
        }
    };


	/**
	 * Attaches the background click handler at construction, so taps on bgView shrink the photo
	 * from then on.
	 */
	public PhotoSwipeAdapter(Context context, JSONArray spotImages, SpotDetailActivity activity) {
		ctx = context;
		this.spotImages = spotImages;
		this.activity = activity;

		// 背景をクリックした際の処理をセット
		activity.bgView.setOnClickListener(bgViewClick);
	}

	// スポット画像数＋カメラスライド（一つ）
	@Override
	public int getCount() {
		// The last position, equal to spotImages.length(), is the camera slide.
		return spotImages.length() + 1;
	}

	/**
	 * instantiateItem returns the inflated layout root as the page key, so the key and the view
	 * are the same object.
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (LinearLayout)object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position){
		View layout = null;

		layoutInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ImageView imageView;
		TextView comment;
        LikeButton likeButton;
		TextView count;


		// カメラのスライド（最後の一枚）
		if (position == spotImages.length()) {
			// Camera page: only its ImageView is set up and stored, so expand and reduce have
			// nothing else to change for this position.
			layout = layoutInflater.inflate(R.layout.no_photo_swipe, container, false);

			imageView = (ImageView) layout.findViewById(R.id.noImageView);

			ImageButton cameraButton = (ImageButton) layout.findViewById(R.id.cameraButton);
			cameraButton.setOnClickListener(cameraClick);

        // 通常のスポット画像スライド表示の場合
		} else {

			// スポット画像登録
			layout = layoutInflater.inflate(R.layout.photo_swipe, container, false);
			imageView = (ImageView) layout.findViewById(R.id.imageView);

            // コメント
            comment = (TextView) layout.findViewById(R.id.comment);
            // いいね
            likeButton = (LikeButton) layout.findViewById(R.id.likeButton);

            // いいね数
            count = (TextView) layout.findViewById(R.id.count);


			// スポット画像のURLを登録
			try {
				// Glide loads imageUrl asynchronously, showing the placeholder until the image
				// arrives and caching both the source and the transformed image on disk.
				Glide.with(layout.getContext())
						.load(spotImages.getJSONObject(position).getString("imageUrl"))
                        .placeholder(R.drawable.placeholder)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.into(imageView);

				// クリックリスナーを登録
				imageView.setOnClickListener(imageClick);

				// タッチリスナーを登録
				imageView.setOnTouchListener(imageViewTouch);

				// ドラッグ＆ドロップリスナーを登録
				imageView.setOnDragListener(imageViewDrag);

                comment.setText( spotImages.getJSONObject(position).getString("comment") );

                // いいねボタン
                likeButton.setTypeface(activity.font);
                likeButton.setText("\uD83D\uDC4D");

                // いいね数
                count.setText(spotImages.getJSONObject(position).getString("like_count"));

				// 拡大中のみコメント・いいねを表示
				int display_flag = View.GONE;
				// Pages created while a photo is expanded start with their extras shown, matching
				// the current mode.
				if (mode != 0) {
					display_flag = View.VISIBLE;
				}

				comment.setVisibility(display_flag);
				likeButton.setVisibility(display_flag);
				count.setVisibility(display_flag);

				// ボタンにいいねtagを登録
				likeButton.setTag(spotImages.getJSONObject(position).getInt("id"));
                likeButton.setOnClickListener(likeButtonClick);

				// Same id as the button's tag; likeButtonClick finds this count by comparing the
				// two.
				count.setTag(spotImages.getJSONObject(position).getInt("id"));

				comments.put(position, comment);
                likeButtons.put(position, likeButton);
                likeCounts.put(position, count);

			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("debug pw", "JSONException!!");
			}
		}

		// 写真の position を保持
		imageView.setTag(R.string.app_name, position);

		// Expanded photos use FIT_CENTER to show the whole image, while the slide state crops to
		// fill; expand and reduce switch between the two later.
		if (mode == 0) {
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		// Stored for both page types, so expand and reduce can set the scale type even on the
		// camera page.
		images.put(position, imageView);

		container.addView(layout);
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object){
		Log.d("debug", "destroyItem!! position=" + position);
		// The removed page's views stay in the position maps; instantiateItem overwrites them when
		// the page comes back.
		container.removeView((LinearLayout) object);
	}

	// 広げた写真を戻す処理
	public void revertPhotoView(int pageViewerPosition) {

		// 背景を非表示に
		activity.bgView.setVisibility(View.GONE);

		// 前面に持ってきているUI要素を元に戻す（前面に出す）
		activity.statusIcon.bringToFront();
		// Unlike bgViewClick, this snaps photoView to 200dp with no animation, hides the page's
		// extras, and then shows photoView again, since the drag hid it when it started.
		activity.thumbButton.bringToFront();

		// 変化後の写真サイズを設定
		ViewGroup.LayoutParams origParam = activity.photoView.getLayoutParams();
		origParam.height = (int)(200.0 * activity.density);
		activity.photoView.setLayoutParams(origParam);

		reduce(pageViewerPosition);

		activity.photoView.setVisibility(View.VISIBLE);

		mode = 0;
	}

	// スポット画像以外の要素を show
	public void expand(int position_id) {
		// position_id must belong to a page that has been instantiated, because the ImageView
		// comes from the images map.
		Log.d("debug", "expand! position=" + position_id);

		ImageView img = images.get(position_id);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// カメラスライドの場合はなにもしない
		if (position_id == spotImages.length()) return;

		comments.get(position_id).setVisibility(View.VISIBLE);
        likeButtons.get(position_id).setVisibility(View.VISIBLE);
        likeCounts.get(position_id).setVisibility(View.VISIBLE);

		// Raised so the extras draw above the enlarged ImageView within their parent.
		comments.get(position_id).bringToFront();
        likeButtons.get(position_id).bringToFront();
        likeCounts.get(position_id).bringToFront();
	}

	// スポット画像以外の要素を hide
	public void reduce(int position_id) {
		Log.d("debug", "reduce! position=" + position_id);

		// Same lookup rule as expand; for the camera page only the scale type is reset.
		ImageView img = images.get(position_id);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// カメラスライドの場合はなにもしない
		if (position_id == spotImages.length()) return;

		comments.get(position_id).setVisibility(View.GONE);
        likeButtons.get(position_id).setVisibility(View.GONE);
        likeCounts.get(position_id).setVisibility(View.GONE);
	}
}
