/*
 * Shows a list of places for a search screen and acts on taps in it. The caller fills the words
 * field with row maps and then calls build, which wires the list adapter, the click and long-click
 * handlers, analytics and the history and favorite stores. Every change to stored data reloads
 * words from the history store and calls build again to redraw. searchMode picks the row kind (0
 * history, 1 suggestion, anything else keyword result), and mode picks what a tap does: with 1 it
 * moves the main screen's map, otherwise it returns the place to the calling activity as a result.
 */
package jp.solrevel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.ApiException;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Each row is a HashMap of string fields read by key, such as primaryText, secondaryText, lat,
 * lng, placeID, ID and favorite_id; numeric fields are parsed on use, so a missing or non-numeric
 * value throws.
 */
public class SearchTable extends LinearLayout implements AdapterView.OnItemClickListener {
  public static String TAG = "SearchTable";
  /**
   * The hosting context; build, onItemClick and cellLongPressed cast it to Activity, so the view
   * must live in an activity.
   */
  Context context;
  /**
   * Rows shown by the list; it must be set before build, which hands it to a new adapter, and it
   * is replaced by historyModel.list() after each stored change.
   */
  ArrayList<HashMap<String, String>> words;
  /**
   * 1 means the search came from the main screen and a tap moves its map; any other value returns
   * the chosen place to the calling activity as a result.
   */
  private int mode = 1;
  private int searchMode;
  /**
   * Used only when favoriting a history row that has a place ID, so the caller must assign it
   * before such a tap.
   */
  public PlacesClient placesClient;
  private FirebaseAnalytics mFirebaseAnalytics;
  private Tracker mTracker;
  private HistoryModel historyModel;
  private FavoriteModel favoriteModel;

  public SearchTable(Context context) {
    super(context);
    this.context = context;
  }

  public SearchTable(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }


  /**
   * Can be called many times: each call makes a new adapter over the current words, resets the
   * listeners and replaces the history and favorite stores, which is how the list is redrawn after
   * an edit.
   */
  public void build(int searchMode, int mode) {
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
    AppController app = ((AppController) ((Activity) context).getApplication());
    mTracker = app.getDefaultTracker();
    this.searchMode = searchMode;
    this.mode = mode;
    ListView list = (ListView) findViewById(R.id.list);
    list.setAdapter(new CustomArrayAdapter(context, words, searchMode));
    list.setOnItemClickListener(this);
    // Returning true from the long-click handler consumes the event, so a long press does not also
    // fire onItemClick.
    list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        cellLongPressed(parent, position);
         return true;
      }
    });
    historyModel = new HistoryModel(context);
    favoriteModel = new FavoriteModel(context);
  }


  /**
   * Binds each row map to the search_table_cell layout: title, address and, for history rows only,
   * a favorite toggle.
   */
  private class CustomArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
    private LayoutInflater inflater;
    private Typeface font;
    private int searchMode;

    public CustomArrayAdapter(Context context, ArrayList<HashMap<String, String>> words, int searchMode) {
      super(context, R.layout.search_table_cell, words);
      this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // The custom font is loaded from assets once per adapter, that is once per build call, and
      // applied to the favorite button.
      this.font = Typeface.createFromAsset(context.getAssets(), "solrevel.ttf");
      this.searchMode = searchMode;
    }

    public View getView(final int _position, View convertView, ViewGroup parent) {

      View view = null;
      // A recycled row view still carries the old row's text and button state, so everything below
      // is written again for the current position.
      if (convertView != null) {
        view = convertView;
      } else {
        view = this.inflater.inflate(R.layout.search_table_cell, parent, false);
      }

      final HashMap<String, String> location = this.getItem(_position);
      TextView wordView = (TextView) view.findViewById(R.id.word);
      TextView addressView = (TextView) view.findViewById(R.id.address);
      final Button favoriteButton = (Button) view.findViewById(R.id.favoriteButton);
      wordView.setText(location.get("primaryText"));
      addressView.setText(location.get("secondaryText"));
      Log.d(TAG, "secondaryText=" + location.get("secondaryText"));
      favoriteButton.setTypeface(this.font);
      favoriteButton.setText("\uD83C\uDF1F");
      // Only history rows show the toggle; its color is orange when the row's favorite_id is found
      // in the favorite store and grey otherwise.
      switch (searchMode) {
        case 0:
          // favorite_id が存在するかどうか、localdbから引いて判別させたい
          if (favoriteModel.isExist(Integer.parseInt(location.get("favorite_id")))) {
            favoriteButton.setTextColor(Color.rgb(243, 152, 0));
          } else {
            favoriteButton.setTextColor(Color.rgb(144, 144, 144));
          }
          // The position is kept on the button because the click handler reads the row back
          // through the tag, which follows the view as it is recycled.
          favoriteButton.setTag(_position);
          favoriteButton.setVisibility(View.VISIBLE);
          favoriteButton.setOnClickListener(new View.OnClickListener() {
            // Per-listener flag that ignores further taps while a favorite change is in progress;
            // a new listener, with the flag false, is made each time the row is bound.
            boolean isFavoriting = false;

            public void onClick(View v) {
              if (isFavoriting) {
                return;
              }
              isFavoriting = true;
              Log.d(TAG,"getTag = " + v.getTag());
              int position = (int)v.getTag();
              final HashMap<String, String> location = CustomArrayAdapter.this.getItem(position);
              if (!favoriteModel.isExist(Integer.parseInt(location.get("favorite_id")))) {
                // favorite_id が存在しない
                String tag = "検索バー履歴からお気に入り";
                // Event names count positions from one, so a tap on the first row logs
                // 検索バー履歴からお気に入り1.
                mFirebaseAnalytics.logEvent(tag + (position + 1), null);
                mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("検索バー")
                    .setAction("履歴からお気に入り" + (position + 1))
                    .build());

                String placeID = location.get("placeID");
                double lat = Double.parseDouble(location.get("lat"));
                double lng = Double.parseDouble(location.get("lng"));
                // Without a place ID the row's own lat and lng are stored as the favorite; with
                // one, the coordinates come from the Places service instead of the stored values.
                if (StringUtils.isBlank(placeID)) {
                  int zoom = 16;
                  long favoriteID = favoriteModel.insertFromHistory(location.get("primaryText"), lat, lng, zoom);
                  // The history row is linked to the new favorite's ID so that the star shows
                  // orange once words is reloaded and the list rebuilt.
                  historyModel.update(Integer.parseInt(location.get("ID")), favoriteID);
                  words = historyModel.list();
                  build(searchMode, mode);
                  isFavoriting = false;
                } else {
                  // Only ID, name and location are requested from the place lookup.
                  final List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
                  final FetchPlaceRequest request = FetchPlaceRequest.newInstance(placeID, placeFields);

                  // The favorite is written inside the success callback, so it happens after this
                  // click handler returns; on failure nothing is stored and only the flag is
                  // cleared.
                  placesClient.fetchPlace(request).addOnSuccessListener(response -> {
                    Place place = response.getPlace();
                    Log.i(TAG, "Place found: " + place.getName());

                    long favoriteID = 0;
                    double placeLat = place.getLatLng().latitude;
                    double placeLng = place.getLatLng().longitude;
                    int zoom = 16;
                    favoriteID = favoriteModel.insertFromHistory(location.get("primaryText"), placeLat, placeLng, zoom);
                    historyModel.update(Integer.parseInt(location.get("ID")), favoriteID);
                    words = historyModel.list();
                    build(searchMode, mode);
                  }).addOnFailureListener((exception) -> {
                    if (exception instanceof ApiException) {
                      final ApiException apiException = (ApiException) exception;
                      final int statusCode = apiException.getStatusCode();
                      Log.e(TAG, "Place not found: " + exception.getMessage());
                      // TODO: Handle error with given status code.
                    }
                    isFavoriting = false;
                  });

                }
              } else {
                String tag = "検索バー履歴からお気に入り削除";
                mFirebaseAnalytics.logEvent(tag + (position + 1), null);
                mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("検索バー")
                    .setAction("履歴からお気に入り削除" + (position + 1))
                    .build());
                  // favoriteModelから削除
                favoriteModel.delete(Integer.parseInt(location.get("favorite_id")));
                // favorite_idを0にして、UIに反映
                historyModel.update(Integer.parseInt(location.get("ID")), 0L);
                words = historyModel.list();
                build(searchMode, mode);
                isFavoriting = false;
              }
            }
          });
          break;
        case 1:
          favoriteButton.setVisibility(View.GONE);
          break;
        case 2:
          favoriteButton.setVisibility(View.GONE);
          break;
        default:
          favoriteButton.setVisibility(View.GONE);
          break;
      }
      return view;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Rows come back through the adapter, so a null item ends the tap without logging or closing
    // the screen.
    HashMap<String, String> location = (HashMap<String, String>) parent.getAdapter().getItem(position);
    if (location == null) {
      return;
    }
    String tag;
    String placeID = location.get("placeID");
    String primaryText = location.get("primaryText");
    String secondaryText = location.get("secondaryText"); // historyにsecondaryTextがない場合はnullが入る
    double lat = 0.0, lng = 0.0;
    int favoriteID = 0;
    // Each mode sets the coordinates that are passed on and stored: history rows use their saved
    // lat and lng and keep their favorite link, suggestions use 0.0 for both, and keyword results
    // use their parsed lat and lng.
    switch (this.searchMode) {
      case 0 :
        tag = "検索バー履歴";
        mFirebaseAnalytics.logEvent(tag + (position + 1), null);
        mTracker.send(new HitBuilders.EventBuilder()
            .setCategory("検索バー")
            .setAction("履歴" + (position + 1))
            .build());
        // historyModelからのクリックの場合 favoriteIDを取り出す。
        favoriteID = Integer.parseInt(location.get("favorite_id"));
        lat = Double.parseDouble(location.get("lat"));
        lng = Double.parseDouble(location.get("lng"));
        // The history row is deleted here and inserted again below with the same text, place ID,
        // address and favorite ID, so a reused entry is stored as a new row.
        historyModel.delete(Integer.parseInt(location.get("ID")));
        break;
      case 1:
        tag = "検索バーサジェスト";
        mFirebaseAnalytics.logEvent(tag + (position + 1), null);
        mTracker.send(new HitBuilders.EventBuilder()
            .setCategory("検索バー")
            .setAction("サジェスト" + (position + 1))
            .build());
        // history / favoriteに登録処理のため、lngとlatの両方について0を入れておく。
        lat = 0.0;
        lng = 0.0;
        break;
      default:
        tag = "検索バーキーワード検索";
        mFirebaseAnalytics.logEvent(tag + (position + 1), null);
        mTracker.send(new HitBuilders.EventBuilder()
            .setCategory("検索バー")
            .setAction("キーワード検索" + (position + 1))
            .build());
        lat = Double.parseDouble(location.get("lat"));
        lng = Double.parseDouble(location.get("lng"));
        break;
    }

    AppController app = (AppController) ((Activity) context).getApplication();
    // Both branches hand off the place; the history insert and finish below then run in either
    // case.
    if (mode == 1) {
      // mainからの検索の場合
      app.mainActivity.movePlace(placeID, lat, lng);
      app.mainActivity.placeholder.setText(primaryText);
      {
        Bundle params = new Bundle();
        params.putString("item_name", primaryText);
        this.mFirebaseAnalytics.logEvent("search_spot", params);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("検索バー")
                .setAction("スポット検索")
                .setLabel(primaryText)
                .build());
      }

    } else {
      // 投稿情報のlocationをセットするための検索の場合
      Intent data = new Intent();
      // The caller reads placeID, title, lat and lng from the result intent; for a suggestion lat
      // and lng are 0.0.
      data.putExtra("placeID", placeID);
      data.putExtra("title", primaryText);
      data.putExtra("lat", lat);
      data.putExtra("lng", lng);
      ((Activity)context).setResult(Activity.RESULT_OK, data);
    }

    // Every tap records the place in history, including one picked from history, which replaces
    // the row deleted above.
    historyModel.insert(primaryText, placeID, secondaryText, favoriteID, lat, lng);
    historyModel.trace();
    ((Activity) SearchTable.this.context).finish();
  }

  /**
   * Only history mode reacts to a long press; the other modes do nothing.
   */
  public void cellLongPressed(AdapterView parent, int position) {
    String tag;
    switch (this.searchMode) {
      case 0:
        tag = "検索バー履歴削除";
        mFirebaseAnalytics.logEvent(tag, null);
        mTracker.send(new HitBuilders.EventBuilder()
            .setCategory("検索バー")
            .setAction("履歴削除")
            .build());

        final HashMap<String, String> map = (HashMap<String, String>) parent.getAdapter().getItem(position);
        // Deletion waits for the OK button of the confirmation dialog, whose message is formatted
        // with the row's title; Cancel just closes it.
        new AlertDialog.Builder(context)
          .setTitle(context.getString(R.string.検索履歴))
          .setMessage(context.getString(R.string.history_message, map.get("primaryText")))
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The row map captured at long-press time supplies the ID, then the list is reloaded
              // and rebuilt.
              historyModel.delete(Integer.parseInt(map.get("ID")));
              words = historyModel.list();
              build(searchMode, mode);
            }
          })
        .setNegativeButton("Cancel", null)
        .show();
        break;
      case 1 :
        break;
      case 2:
        break;
      default :
        break;
    }
  }
}
