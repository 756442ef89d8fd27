/*
 * Shows a list of spot JSON records as table cells with a status colour, thumbnail, vote bar,
 * option icons and distance, optionally with one ad cell spliced in. The caller sets spots and
 * then calls build, which picks the reference location from the main activity, inserts a null
 * entry as a banner slot when remote config names a banner type, attaches CustomArrayAdapter and
 * starts loading an interstitial. CustomArrayAdapter renders null entries as AdMob or i-mobile ad
 * cells and all other entries as spot cells. The scroll listener shows the loaded interstitial on
 * first reaching the bottom, and onItemClick opens the detail screen for spot entries.
 */
package jp.solrevel.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.maps.model.LatLng;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;
import jp.co.imobile.sdkads.android.ImobileSdkAdsNativeAdData;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotTable extends LinearLayout implements AdapterView.OnItemClickListener{
	Context context;
	private static final String TAG = "SpotTable";
	AppController app;
    /**
     * Set only by the load callback in build; it stays null until an ad loads and is reset to null
     * if loading fails, in which case the scroll listener just logs.
     */
    private InterstitialAd interstitial; //インタースティシャル
    static final String IMOBILE_NATIVE_PID = "IMOBILE_PID_PLACEHOLDER";
    static final String IMOBILE_NATIVE_MID = "IMOBILE_MID_PLACEHOLDER";
    static final String IMOBILE_NATIVE_SID = "IMOBILE_SID_PLACEHOLDER";

	
	/**
	 * Filled by the caller before build; build may replace it with a copy that holds one null
	 * entry marking the banner cell.
	 */
	ArrayList<JSONObject> spots = new ArrayList<JSONObject>();
	
	/**
	 * Reference point for the distance shown in each cell; set in build and read by getView, and
	 * null when no position is known.
	 */
	LatLng currentLocation=null;
	boolean isMyLocation=false;//現在地？検索場所？　false 検索場所
    private AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener () {
    	// Only ever set to true, so the interstitial is offered at most once per table instance.
    	boolean  isBottom = false;
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The last item is visible when the first visible index plus the visible count equals
			// the total, e.g. 20 items with 5 visible starting at index 15.
			if(totalItemCount-visibleItemCount == firstVisibleItem && isBottom == false) {
		        //リストが一番下までスクロールされたときの処理
				 isBottom = true;
		         
		 		// 読み込み済みのインタースティシャル広告を表示する
		 				              if (interstitial != null) {
		 				            	 interstitial.show((Activity)  context);
		 				              } else {
		 				                Log.d("TAG", "The interstitial ad wasn't ready yet.");
		 				              }
		     }
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
    };
	public SpotTable(Context context) {
		super(context);
		this.context = context;
	}
	
	public SpotTable(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
	}
	
	/**
	 * Must run after spots is assigned and after this layout's children exist, since it reads the
	 * list and looks up R.id.list among them.
	 */
	public void build(){
		app = ((AppController) ((Activity) context).getApplication());
	    
	    // A searched marker wins over the last known location, and isMyLocation then stays false.
	    // With neither, currentLocation stays null and every cell hides its distance box.
	    if(app.mainActivity.searchedMarker != null){
	    	currentLocation = app.mainActivity.searchedMarker.getPosition();
	    }
	    else if(app.mainActivity.mLastLocation != null){
	    	isMyLocation=true;
	    	currentLocation = new LatLng(app.mainActivity.mLastLocation.getLatitude(),app.mainActivity.mLastLocation.getLongitude());
		}
	    
	    String bannerType="";
	    
	    //バナー3択choice
	    Locale locale = Locale.getDefault();
	    // The key carries the device language code, e.g. list_banner_type_ja; the value admob
	    // picks an AdMob cell, any other non-empty value an i-mobile cell, and an empty value
	    // means no ad cell.
	    bannerType=app.mainActivity.mFirebaseRemoteConfig.getString("list_banner_type_"+locale.getLanguage());
	 	    
	    //なんちゃって広告
	    if(!StringUtils.isEmpty(bannerType))
	    {
	    	// nextInt(3) yields 0 to 2, so the ad lands at index 2, 3 or 4.
	    	int bannerposition = new Random().nextInt(3)+2; //バナーを挿入する位置(2〜4)
	    	
	    	ArrayList<JSONObject>tempSpots = new ArrayList<JSONObject>();
	    	int t=0;
	    	
	    	// The banner check runs before each spot is added, so a list no longer than
	    	// bannerposition gets no ad: with position 3, spots A,B,C,D become A,B,C,null,D, but
	    	// A,B,C stays without a slot.
	    	for(int i=0;i<spots.size(); i++){
		    	if(t == bannerposition){
		    		tempSpots.add(t, null);
		    		t++;
		    	}
	    		tempSpots.add(t, spots.get(i));
	    		t++;
		    }
	    	// The caller's list is left untouched; only this table's reference switches to the
	    	// copy.
	    	spots = tempSpots;
	    }
	    
		ListView listView = (ListView)findViewById(R.id.list);
		listView.setAdapter(
				new CustomArrayAdapter(context, spots, app.mainActivity.density,bannerType));
		listView.setOnItemClickListener(this);
		
		listView.setOnScrollListener(scroll);//スクロール監視

		//インタースティシャル広告読み込み
    	AdRequest interstitialAdRequest = new AdRequest.Builder().build();        
    	
    	//対象となるActivity、広告ID、広告リクエストをパラメータとして広告のロードを開始
    	InterstitialAd.load(context, "ca-app-pub-0000000000000000/0000000000", interstitialAdRequest,
    			new InterstitialAdLoadCallback() {
    				// 広告の読み込みが成功すると呼び出される
    				@Override
    				public void onAdLoaded(InterstitialAd loadedAd) {
    					interstitial = loadedAd;
    					Log.i(TAG, "onAdLoaded");
    				}

    				// 広告の読み込みが失敗したときに呼び出される
    				@Override
    				public void onAdFailedToLoad(LoadAdError adError) {
    					Log.i(TAG, adError.getMessage());
    					interstitial = null;
    				}
    			}
    	);
		
	}
	
    /**
     * Inflates one spot_table_cell layout per row and switches it between ad and spot content
     * depending on whether the item is null.
     */
    private class CustomArrayAdapter extends ArrayAdapter<JSONObject> {

        private double density; 
        private LayoutInflater inflater;
        private String bannerType;
        /**
         * Screen size in pixels, read once; a width of 320 or less narrows the icon margins.
         */
        private Point size;
        public CustomArrayAdapter(Context context, ArrayList<JSONObject> objects, double density, String bannerType) {
            super(context, R.layout.spot_table_cell, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.density = density;
            this.bannerType = bannerType;
            
            Display disp = ((Activity) context).getWindowManager().getDefaultDisplay();
            size = new Point();
            disp.getSize(size);
            Log.d("debug","width=" + size.x);
            
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
        	
            // Rows are recycled, so every branch below must reset any view it changes for another
            // row kind.
            View view = convertView;
            if (view == null) {
                // Get new view from layout
            	 view = inflater.inflate(R.layout.spot_table_cell, parent, false);
            }
            
            JSONObject json = getItem(position);
            
            //いったん全て非表示にする
            view.findViewById(R.id.spotBox).setVisibility(View.GONE);
            view.findViewById(R.id.admob).setVisibility(View.GONE);
            view.findViewById(R.id.imobile).setVisibility(View.GONE);
            
            if(json == null){//バナースポット
            	if(bannerType.equals("admob")){
            		view.findViewById(R.id.admob).setVisibility(View.VISIBLE);
            	}
            	else{
            		
            		view.findViewById(R.id.imobile).setVisibility(View.VISIBLE);
            		
            		//i-mobileのSpotを登録
            	    ImobileSdkAd.registerSpotInline((Activity) context, IMOBILE_NATIVE_PID, IMOBILE_NATIVE_MID, IMOBILE_NATIVE_SID); //一覧に出るバナー


            	    //i-mobile広告リクエスト
            	    ImobileSdkAd.start(IMOBILE_NATIVE_SID);
            		
            		// Captured for the asynchronous callback, which may arrive after this view has
            		// been recycled.
            		final View cellView = view;
            	  ImobileSdkAd.getNativeAdData((Activity)context, IMOBILE_NATIVE_SID, new ImobileSdkAdListener(){

            	     @Override
            	     public void onNativeAdDataReciveCompleted(List<ImobileSdkAdsNativeAdData> nativeAdData)
            	        {
            	        // A cell recycled for a spot meanwhile keeps its spot.
            	        if (cellView.findViewById(R.id.spotBox).getVisibility() == View.VISIBLE) return;
            	        // Only the first delivered ad is used; the break leaves the loop after
            	        // wiring it.
            	        for (ImobileSdkAdsNativeAdData nativeAd : nativeAdData) {
            	            
            	            final TextView titleText = (TextView)cellView.findViewById(R.id.adTitleLabel);
            	            final TextView description = (TextView)cellView.findViewById(R.id.adDescriptionLabel);
            	            final ImageView adImageView = (ImageView)cellView.findViewById(R.id.adImageView);
            	            
            	            titleText.setText(nativeAd.getTitle());
            	            description.setText(nativeAd.getDescription());
            	            nativeAd.getAdImage((Activity) context, new ImobileSdkAdListener() {
            	                @Override
            	                
            	                public void onNativeAdImageReciveCompleted(final Bitmap bm) {
            	                         adImageView.setImageBitmap(bm);
            	                }
            	            });
            	        
            	            // おすすめアプリ用のViewにクリックイベントを設定する。
            	            nativeAd.setClickEvent(cellView);
            	            break;
            	        }
            	    }
            	});
            	}
            	
            	
            }
            else{//通常spot
            
            	
            view.findViewById(R.id.spotBox).setVisibility(View.VISIBLE);
            // The thumbs, camera and comment glyphs below are drawn with the bundled solrevel.ttf
            // font.
            Typeface typeFace = Typeface.createFromAsset(view.getContext().getAssets(),"solrevel.ttf");
			View belt = view.findViewById(R.id.Belt2);
			ImageView status = (ImageView) view.findViewById(R.id.Status);
			TextView spotName = (TextView) view.findViewById(R.id.spotName);
			ImageView thumb =  (ImageView) view.findViewById(R.id.Thumb);
			TextView Good =  (TextView) view.findViewById(R.id.Good);
			TextView Bad =  (TextView) view.findViewById(R.id.Bad);
			TextView gCount = (TextView) view.findViewById(R.id.gCount);
			TextView bCount = (TextView) view.findViewById(R.id.bCount);
			View gBar = view.findViewById(R.id.goodBar);
			TextView Camera = (TextView) view.findViewById(R.id.cameraIcon);
			TextView Comment = (TextView) view.findViewById(R.id.commentIcon);
			TextView iCount = (TextView) view.findViewById(R.id.iCount);
			TextView cCount = (TextView) view.findViewById(R.id.cCount);
			TextView nCount = (TextView) view.findViewById(R.id.nCount);
			TextView csCount = (TextView) view.findViewById(R.id.csCount);

			try {
				// Class values statusW, status1 and status2 each set a belt colour and a matching
				// status icon.
				if(json.getString("class").equals("statusW")){
					belt.setBackgroundColor(Color.rgb(51, 175, 151));
		            status.setImageResource(R.drawable.list_icon_w);
				}else if(json.getString("class").equals("status1")){
					belt.setBackgroundColor(Color.rgb(230, 131, 134));
		            status.setImageResource(R.drawable.list_icon_status1);
				}else if(json.getString("class").equals("status2")){
					belt.setBackgroundColor(Color.rgb(75, 166, 221));
		            status.setImageResource(R.drawable.list_icon_status2);
				}
	            
				spotName.setText(json.getJSONObject("Spot").getString("name"));
				
				Glide.with(view.getContext()).load(json.getString("img")).placeholder(R.drawable.placeholder).diskCacheStrategy(DiskCacheStrategy.ALL).into(thumb);
				
				Good.setTypeface(typeFace);
				Good.setText("\uD83D\uDC4D");
				Bad.setTypeface(typeFace);
				Bad.setText("\uD83D\uDC4E");
				
				
				Camera.setTypeface(typeFace);
				Camera.setText("\uD83D\uDCF7"); //camera
				Comment.setTypeface(typeFace);
				Comment.setText("\uD83D\uDCAD"); //comment
				
				
				iCount.setText(json.getJSONObject("Spot").getString("spot_image_count"));
				cCount.setText(json.getJSONObject("Spot").getString("comment_count"));
				
				// A JSON null reads back from getString as the text null, so both blank text and
				// that text show a dash.
				if(!StringUtils.isBlank(json.getJSONObject("Spot").getString("nroom_count")) && !json.getJSONObject("Spot").getString("nroom_count").equals("null")){
					nCount.setText(json.getJSONObject("Spot").getString("nroom_count"));	
				}
				else{
					nCount.setText("-");
				}
				
				if(!StringUtils.isBlank(json.getJSONObject("Spot").getString("cstation_count")) && !json.getJSONObject("Spot").getString("cstation_count").equals("null")){
					csCount.setText(json.getJSONObject("Spot").getString("cstation_count"));	
				}
				else{
					csCount.setText("-");
				}
				
				// The vote graph appears only when at least one like or hate exists, which also
				// keeps the ratio below from dividing by zero.
				if(json.getJSONObject("Spot").getInt("like_count")>0 || json.getJSONObject("Spot").getInt("hate_count")>0){
					view.findViewById(R.id.graphView).setVisibility(View.VISIBLE);
					gCount.setText(json.getJSONObject("Spot").getString("like_count"));
					bCount.setText(json.getJSONObject("Spot").getString("hate_count"));
					
					double like = json.getJSONObject("Spot").getDouble("like_count");
					double hate = json.getJSONObject("Spot").getDouble("hate_count");
					// Share of likes scaled to at most 80 dp: 3 likes and 1 hate give 0.75, so 60
					// dp, i.e. 120 px at density 2.
					double good = like / (like + hate);
					ViewGroup.LayoutParams param = gBar.getLayoutParams();
					param.width = (int)(80 * good * density);
					gBar.setLayoutParams(param);
					
				}
				else{
					view.findViewById(R.id.graphView).setVisibility(View.GONE);
				}
				
				/// -------------------- icons ----------------
				LinearLayout iconsView = (LinearLayout)view.findViewById(R.id.iconsView);
				// Icons are rebuilt from scratch because a recycled row still holds the previous
				// spot's icons.
				iconsView.removeAllViews();
			
				int i = 3; //option number
				int margin = 5;
				if(size.x <= 320) margin = 2;
				// Option ids 3 to 14 each get one 21-unit square icon, twelve in all, in id order.
				while (i != 15){
					boolean isOn = false;
					
					String suffix = "";
					// An id found in the Icon array selects the normal drawable, otherwise the
					// _off variant, e.g. list_option_status5_off.
					for(int k = 0;k < json.getJSONArray("Icon").length();k++){
				    	if(i == json.getJSONArray("Icon").getJSONObject(k).getInt("id")){
							isOn = true;
		               		break;
		               	}
					}	
					if(!isOn)
						suffix = "_off";
						
					ImageView child = new ImageView(context);
					// The drawable is looked up by name at run time, so every id and suffix pair
					// needs a matching resource.
					int id = getResources().getIdentifier("list_option_status"+String.valueOf(i)+suffix,"drawable", context.getPackageName());
				    child.setImageResource(id);
				   
				    child.setScaleType(ImageView.ScaleType.FIT_XY);
				    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)density * 21, (int)density * 21);
				    lp.setMargins((int)density * margin,(int)density * 2,0,0);
				    iconsView.addView(child,lp);
				    i++;
				}
				if(currentLocation == null){
					view.findViewById(R.id.distanceBox).setVisibility(View.GONE);
				}else{
					view.findViewById(R.id.distanceBox).setVisibility(View.VISIBLE);
					LatLng spotlocation = new LatLng(json.getJSONObject("Spot").getDouble("lat"), json.getJSONObject("Spot").getDouble("lng"));
					float results[] = new float [3];
					// results[0] receives the distance in meters.
					Location.distanceBetween(currentLocation.latitude, currentLocation.longitude, spotlocation.latitude, spotlocation.longitude, results);
					// Meters are truncated to an int before formatting.
					int m = (int)results[0];
					String s;
					// Up to 900 m shows whole meters; above that, kilometres rounded half up to
					// one decimal, e.g. 1250 m gives 1.3km.
					if(m <= 900)
						s = m +"m";
					else
						s = new BigDecimal(m/(double)1000).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue() + "km";
					Log.d("debug","m=" +m);
					Log.d("debug","s=" +s);
					((TextView)view.findViewById(R.id.distance)).setText(context.getString(R.string.how_far, s));
					
					ImageView distanceIcon = (ImageView) view.findViewById(R.id.distanceIcon);
					// The icon tells whether the distance is measured from the device position or
					// from the searched marker.
					if(isMyLocation)
						distanceIcon.setImageResource(R.drawable.list_icon_presentlocation);
					else
						distanceIcon.setImageResource(R.drawable.list_icon_presentsearch);
				}
				
			
			
		
			} catch (IllegalArgumentException e) {
				// A missing key or wrong type ends filling at that point; the row keeps whatever
				// was already set.
				e.printStackTrace();
				Log.d("debug","SpotTable CustomArrayAdapter IllegalArgumentException!!");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("debug","SpotTable CustomArrayAdapter JSONException!!");
			}
			
            
        	
            }
        	
            return view;
        }
    }


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The item comes from the adapter, so positions count the inserted null banner entry too.
		JSONObject spot = (JSONObject) parent.getAdapter().getItem(position);
		
		if(spot == null) return; //バナーの場合
		
    	try {
    		Log.d("debug spot_id=", spot.getJSONObject("Spot").getString("id"));
			// The id is read as text and parsed to an int before opening the detail screen.
			app.mainActivity.openSpotDetail(Integer.parseInt(spot.getJSONObject("Spot").getString("id")), null);//スポット詳細へ
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("debug","SpotTable onItemClick!!");
		}
	}
	

}
