/*
 * Supplies the pages of a swipeable pager: the constructor copies the recommended spot JSON
 * objects into a position-keyed map with one null entry at the ad index, and instantiateItem
 * builds a page for each position. A null entry becomes an ad page, either a static AdMob layout
 * or an i-mobile native ad that is filled in asynchronously. A spot entry becomes a card with
 * name, status colour, thumbnail, counts and a like/hate bar, and the card opens the spot detail
 * when clicked. Each position is built at most once, and destroyItem leaves pages in place.
 */
package jp.solrevel.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;
import jp.co.imobile.sdkads.android.ImobileSdkAdsNativeAdData;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopSwipeAdapter extends PagerAdapter {

    /**
     * i-mobile publisher, media and spot IDs passed to registerSpotInline; the spot ID also keys
     * start and getNativeAdData.
     */
    static final String IMOBILE_NATIVE_PID = "IMOBILE_PUBLISHER_ID";
    static final String IMOBILE_NATIVE_MID = "IMOBILE_MEDIA_ID";
    static final String IMOBILE_NATIVE_SID = "IMOBILE_SPOT_ID";

    private Context ctx;
    /**
     * Maps pager position to spot JSON, where a null value marks the ad slot; keys run
     * contiguously from 0, so count equals the map size.
     */
    private HashMap<Integer, JSONObject> spots = new HashMap<>();
    private int count;
    /**
     * Every position handed out by instantiateItem; entries are never removed, since destroyItem
     * does nothing.
     */
    private List<Integer> instantiatedPositions = new ArrayList<Integer>();
    private LayoutInflater layoutInflater;
    /**
     * Multiplies the 0 to 100 like-bar width into pixels in instantiateItem.
     */
    double density;
    /**
     * Selects the ad page: "admob" uses the static AdMob layout, and any other value takes the
     * i-mobile native ad path.
     */
    String bannerType;

    // adsIndex の位置には広告枠 (null) を挟む
    public TopSwipeAdapter(Context ctx, JSONArray recommend_spot, int adsIndex, double density, String bannerType) {
        // index runs one ahead of i once the ad slot is passed. Example: 3 spots with adsIndex 1
        // give 0→spot0, 1→null, 2→spot1, 3→spot2 and count 4. adsIndex 0 puts the ad first. An
        // adsIndex that is negative or not below the array length adds no ad slot, and an empty
        // array yields count 0.
        int index = 0;
        try {
            for(int i=0; i<recommend_spot.length(); i++) {
                if(index == adsIndex){
                    spots.put(index, null);
                    index++;
                }
                spots.put(index, recommend_spot.getJSONObject(i));
                index++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("debug","TopSwipeAdapter JSONException!!");
        }
        this.ctx = ctx;
        // count is fixed here and not changed afterwards, so the pager length stays constant.
        this.count = spots.size();
        this.density = density;
        this.bannerType = bannerType;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so an identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // View を生成
        View itemView = null;
        // A position already built returns null without adding a view, so each page is inflated at
        // most once for the adapter's lifetime.
        if (instantiatedPositions.contains(position)) {
            return null;
        }
        instantiatedPositions.add(position);
        layoutInflater = (LayoutInflater)this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cast assumes the inflater's context is an Activity whose Application is an
        // AppController; its mainActivity hosts the ads and the detail screen.
        final AppController app = (AppController) ((Activity) layoutInflater.getContext()).getApplication();

        if (spots.get(position) == null) {
            // 広告枠
            if (this.bannerType.equals("admob")) {
                itemView = layoutInflater.inflate(R.layout.top_swipe_admob, container, false);
            } else {
                itemView = layoutInflater.inflate(R.layout.top_swipe_ad, container, false);
                // Registration and start come before the native ad request for the same spot ID,
                // and they run whenever an ad page is built.
                ImobileSdkAd.registerSpotInline(app.mainActivity, IMOBILE_NATIVE_PID, IMOBILE_NATIVE_MID, IMOBILE_NATIVE_SID);
                ImobileSdkAd.start(IMOBILE_NATIVE_SID);

                final View finalItemView = itemView;
                // The result arrives through a callback, so the view is captured in a final local
                // and may be filled after it has already been returned and added to the container.
                ImobileSdkAd.getNativeAdData(app.mainActivity, IMOBILE_NATIVE_SID, new ImobileSdkAdListener(){
                    @Override
                    public void onNativeAdDataReciveCompleted(List<ImobileSdkAdsNativeAdData> allAd){
                        // Only the first ad in the list is used, because the break ends the loop
                        // after it; an empty list leaves the layout's default content.
                        for (ImobileSdkAdsNativeAdData data : allAd) {
                            // Fill in the native ad views with the first ad
                            TextView adTitleLabel = (TextView) finalItemView.findViewById(R.id.adTitleLabel);
                            TextView adDescriptionLabel = (TextView) finalItemView.findViewById(R.id.adDescriptionLabel);
                            final ImageView adImageView = (ImageView) finalItemView.findViewById(R.id.adImageView);
                            // Set text
                            adTitleLabel.setText(data.getTitle());
                            adDescriptionLabel.setText(data.getDescription());
                            // Set image
                            data.getAdImage(app.mainActivity, new ImobileSdkAdListener(){
                                @Override
                                public void onNativeAdImageReciveCompleted(Bitmap bitmap){
                                    adImageView.setImageBitmap(bitmap);
                                }
                            });
                            // Set clickEvent to ad's view
                            data.setClickEvent(finalItemView);
                            break;
                        }
                    }
                });
            }
        } else {
            itemView = layoutInflater.inflate(R.layout.top_swipe, container, false);
            Log.d("debug", spots.get(position).toString());


            TextView spotName = (TextView) itemView.findViewById(R.id.spotName);
            View Belt = itemView.findViewById(R.id.Belt);
            ImageView Status = (ImageView)itemView.findViewById(R.id.Status);
            ImageView Thumb = (ImageView) itemView.findViewById(R.id.Thumb);
            // The custom asset font is loaded for each spot page and applied to the four icon
            // labels below.
            Typeface font = Typeface.createFromAsset( itemView.getContext().getAssets(), "solrevel.ttf" );
            TextView cameraIcon = (TextView)itemView.findViewById(R.id.cameraIcon);
            TextView commentIcon = (TextView)itemView.findViewById(R.id.commentIcon);
            TextView Good = (TextView)itemView.findViewById(R.id.Good);
            TextView Bad = (TextView)itemView.findViewById(R.id.Bad);
            TextView iCount = (TextView)itemView.findViewById(R.id.iCount);
            TextView cCount = (TextView)itemView.findViewById(R.id.cCount);
            TextView nCount = (TextView)itemView.findViewById(R.id.nCount);
            TextView csCount = (TextView)itemView.findViewById(R.id.csCount);
            View goodBar = itemView.findViewById(R.id.goodBar);

            // materialize spotName
            try {
                spotName.setText(spots.get(position).getJSONObject("Spot").getString("name"));

                // The class string picks the belt colour and tag image, and any value other than
                // the three handled leaves the layout defaults. A missing class key throws and
                // skips the rest of the card setup.
                if (spots.get(position).getString("class").equals("statusW")) {
                    Belt.setBackgroundColor(Color.rgb(0x33, 0xAF, 0x97));
                    Status.setImageResource(R.drawable.tag_w);
                } else if (spots.get(position).getString("class").equals("status1")) {
                    Belt.setBackgroundColor(Color.rgb(0xE6, 0x83, 0x86));
                    Status.setImageResource(R.drawable.tag_status1);
                } else if (spots.get(position).getString("class").equals("status2")) {
                    Belt.setBackgroundColor(Color.rgb(0x4B, 0xA6, 0xDD));
                    Status.setImageResource(R.drawable.tag_status2);
                }
                // Glide shows the placeholder while loading and caches both the source and the
                // transformed image on disk.
                Glide.with( itemView.getContext() ).load(spots.get(position).getString("img")).placeholder( R.drawable.placeholder).diskCacheStrategy(DiskCacheStrategy.ALL).into(Thumb);

                cameraIcon.setTypeface(font);
                cameraIcon.setText("\uD83D\uDCF7");
                commentIcon.setTypeface(font);
                commentIcon.setText("\uD83D\uDCAD");
                Good.setTypeface(font);
                Good.setText("\uD83D\uDC4D");
                Bad.setTypeface(font);
                Bad.setText("\uD83D\uDC4E");

                // icons
                iCount.setText(spots.get(position).getJSONObject("Spot").getString("spot_image_count"));
                cCount.setText(spots.get(position).getJSONObject("Spot").getString("comment_count"));
                // getString returns the text null for a JSON null, so a blank value or that text
                // falls back to "-".
                if(!StringUtils.isBlank(spots.get(position).getJSONObject("Spot").getString("nroom_count")) && !spots.get(position).getJSONObject("Spot").getString("nroom_count").equals("null")) {
                    nCount.setText(spots.get(position).getJSONObject("Spot").getString("nroom_count"));
                } else {
                    nCount.setText("-");
                }
                if(!StringUtils.isBlank(spots.get(position).getJSONObject("Spot").getString("cstation_count")) && !spots.get(position).getJSONObject("Spot").getString("cstation_count").equals("null")) {
                    csCount.setText(spots.get(position).getJSONObject("Spot").getString("cstation_count"));
                } else {
                    csCount.setText("-");
                }
                // With no likes and no hates the graph is hidden, which also keeps the division
                // below from using a zero sum.
                if(spots.get(position).getJSONObject("Spot").getInt("like_count") <= 0 && spots.get(position).getJSONObject("Spot").getInt("hate_count") <= 0){
                    itemView.findViewById(R.id.graphView).setVisibility(View.GONE);
                } else {
// graph
                    double x = spots.get(position).getJSONObject("Spot").getDouble("like_count");
                    double y = spots.get(position).getJSONObject("Spot").getDouble("hate_count");
                    double w = 100;
                    Log.d("debug","w=" + w + " x=" +x + " y=" + y);
                    ViewGroup.LayoutParams lp = goodBar.getLayoutParams();
                    // goodBar takes the like share of 100 units, scaled by density. Example: like
                    // 3, hate 1 and density 2.0 give 100 * 3 / 4 * 2.0 = 150 pixels.
                    lp.width = (int) (w * x / (x + y) * this.density);
                    goodBar.setLayoutParams(lp);
                }
                // tag
                itemView.setTag(spots.get(position).getJSONObject("Spot").getInt("id"));
                itemView.setOnClickListener(new LinearLayout.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("debug spot_id=", v.getTag() + "");
                        app.mainActivity.openSpotDetail((Integer)v.getTag(), null);
                    }
                });
            } catch (JSONException e) {
                // A JSON error leaves the card partly filled, but the view is still added and
                // returned below.
                e.printStackTrace();
                Log.d("debug3 json","JSONException!!");
            }
        }
        // Every built page, ad or spot, is added here, including ad pages whose content arrives
        // later.
        container.addView(itemView);
        return itemView;
    }

    /**
     * Pages stay attached when the pager releases them, matching the build-once rule in
     * instantiateItem.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

}
