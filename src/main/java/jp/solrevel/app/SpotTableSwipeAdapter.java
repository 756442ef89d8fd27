/*
 * Supplies the four pages of a swipe view: positions 0, 1 and 2 are SpotTable lists fed allSpots,
 * nroomSpots and diaperSpots, and position 3 is a SpotEtcTable. Each page built logs a Firebase
 * event and an analytics hit naming the page, then gets its list assigned and build called before
 * it is added to the container.
 */
package jp.solrevel.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SpotTableSwipeAdapter extends PagerAdapter {
	private LayoutInflater layoutInflater;
	private FirebaseAnalytics mFirebaseAnalytics;
	private Tracker mTracker;
	/**
	 * Positions already instantiated; a repeated request for one of them builds nothing and
	 * returns null.
	 */
	private List<Integer> list = new ArrayList<Integer>();
	private Context ctx;
	
	ArrayList<JSONObject> allSpots = new ArrayList<JSONObject>();
	ArrayList<JSONObject> nroomSpots = new ArrayList<JSONObject>();
	ArrayList<JSONObject> diaperSpots = new ArrayList<JSONObject>();
	
	/**
	 * The lists are kept by reference and handed to the pages as they stand when each page is
	 * built.
	 */
	public SpotTableSwipeAdapter(Context context, ArrayList<JSONObject> allspots, ArrayList<JSONObject> nroomspots, ArrayList<JSONObject>diaperspots) {
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
		mTracker = ((AppController) ((Activity) context).getApplication()).getDefaultTracker();
		ctx = context;
		allSpots= allspots;
		nroomSpots = nroomspots;
		diaperSpots = diaperspots;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are LinearLayout subclasses, so the key object is the page view itself.
		return view == ((LinearLayout) object);
	}

	 @Override
	 public Object instantiateItem(ViewGroup container, int position) {
	  // 一度生成したページは再生成しない
	  if (list.contains(position)) {
	   return null;
	  } else {
	   list.add(position);
	  }
	  
	  layoutInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  
	  // Positions 0 to 2 share the SpotTable layout and differ only in the list and the analytics
	  // label; spots must be set before build, which reads it.
	  if (position <= 2) {
		  SpotTable view = (SpotTable)layoutInflater.inflate(R.layout.spot_table, container, false);
		  if(position==1)
	       {
			  mFirebaseAnalytics.logEvent("リスト表示授乳室",null);
			  mTracker.send(new HitBuilders.EventBuilder()
		    	    .setCategory("リスト")
		    	    .setAction("授乳室")
		    	    .build());
			  
			  view.spots = nroomSpots;
	       }
	       else if(position==2)
	       {
	    	   mFirebaseAnalytics.logEvent("リスト表示おむつ",null);
	    	   mTracker.send(new HitBuilders.EventBuilder()
		    	    .setCategory("リスト")
		    	    .setAction("おむつ")
		    	    .build());
	    	   
	    	   view.spots = diaperSpots;
	       }
		   else
		   {
			   mFirebaseAnalytics.logEvent("リスト表示全て",null);
			   mTracker.send(new HitBuilders.EventBuilder()
		    	    .setCategory("リスト")
		    	    .setAction("全て")
		    	    .build());
			   view.spots = allSpots;
		   }
		   view.build();
		   
		   container.addView(view);
		   return view;	 
	  }
	  
	  SpotEtcTable view = (SpotEtcTable) layoutInflater.inflate(R.layout.spot_etc_table, container,false);
	  
	  mFirebaseAnalytics.logEvent("リスト表示オプション",null);
	  mTracker.send(new HitBuilders.EventBuilder()
	    .setCategory("リスト")
	    .setAction("オプション")
	    .build());
	  
	  view.build();
	  
	  container.addView(view);
	  return view;
	 }
	 
	 @Override
	 public void destroyItem(ViewGroup container, int position, Object object) {
	  
	 }

	
	/**
	 * Fixed at four: three SpotTable pages and one SpotEtcTable page.
	 */
	@Override
	public int getCount() {
		// return total number of pages 
		return 4;
	}

}
