/*
 * Tests three parts of the main screen with Robolectric on a launched MainActivity: the sizes of
 * marker icons that MakeMarker redraws for each status, the distance text, distance icon and vote
 * bar in SpotListActivity's list cells, and movePlace for a place the server already stores. Spots
 * for an area arrive asynchronously. The move helper therefore waits for main.json to be replaced
 * by a new object, and cells reads the list only after that. Reads of the server's store are made
 * while holding its lock.
 */
package jp.solrevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Rules of the main screen's parts: MakeMarker, SpotTable's cells, the place lookup. */
public class MapRulesTest extends AppTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void makeMarker_canvasSizePerStatus() throws Exception {
        // The first sponsor's first URL is the only entry in the URL list, so MakeMarker has an
        // image to draw for every case.
        MainActivity main = launch();
        ArrayList<String> urls = new ArrayList<>();
        urls.add(main.json.getJSONArray("sponsors").getJSONObject(0).getJSONArray("urls").getString(0));
        // The expected sizes are built from this bitmap's pixel size, so they still hold if the
        // drawable changes.
        Bitmap icon = BitmapFactory.decodeResource(main.getResources(), R.drawable.pin_status1_m);
        int w = icon.getWidth(), h = icon.getHeight();
        // density 2: the icon's height plus 17, 21, 28 or 13 dp; "focus" a fixed 91x90 dp
        String[][] cases = {{"1", w + "x" + (h + 34)}, {"2", w + "x" + (h + 42)}, {"3", w + "x" + (h + 56)},
                {"focus", "182x180"}, {"0", w + "x" + (h + 26)}};
        // For example, status "2" at density 2 expects the icon's width and the icon's height plus
        // 42 px (21 dp × 2).
        for (String[] c : cases) {
            // Each case uses a new marker, so the icon replaced by one case is never the reference
            // for the next case.
            Marker marker = main.mMap.addMarker(new MarkerOptions().position(new LatLng(35.66, 139.70)));
            // MakeMarker sets the icon later, so the test waits until the descriptor is no longer
            // this same object.
            BitmapDescriptor before = marker.getIcon();
            new MakeMarker(main, marker, c[0], "pin_status1_m", urls).run();
            waitFor(() -> marker.getIcon() != before);
            Bitmap b = marker.getIcon().getBitmap();
            // The case's status is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], c[1], b.getWidth() + "x" + b.getHeight());
        }
        // no URL: the marker keeps its icon
        Marker marker = main.mMap.addMarker(new MarkerOptions().position(new LatLng(35.66, 139.70)));
        BitmapDescriptor before = marker.getIcon();
        new MakeMarker(main, marker, "1", "pin_status1_m", new ArrayList<String>()).run();
        // Drains pending work, so any icon change would have happened before the identity check
        // below.
        idle();
        assertSame(before, marker.getIcon());
    }

    /** Moves the map and waits for the spots of the new area. */
    private static void move(MainActivity main, double lat, double lng, boolean searched) {
        // moveCamera leads to main.json being replaced for the new area. Comparing by identity
        // detects the new answer even if its content is equal.
        JSONObject before = main.json;
        main.moveCamera(lat, lng, 15.f, searched);
        waitFor(() -> main.json != before);
    }

    /** The cells of the first list of a new SpotListActivity, each drawn fresh, by spot name. */
    private static TreeMap<String, View> cells() throws Exception {
        // Each call starts its own SpotListActivity. Its cells therefore reflect MainActivity's
        // searchedMarker and mLastLocation as they are at that moment, which the distance test
        // depends on after changing them.
        SpotListActivity list = start(SpotListActivity.class, new Intent()).get();
        ViewGroup pager = list.findViewById(R.id.spotTable);
        // The pager's pages are added after the activity starts, so this waits for the first page
        // to exist.
        waitFor(() -> pager.getChildCount() > 0);
        ListView lv = pager.getChildAt(0).findViewById(R.id.list);
        TreeMap<String, View> cells = new TreeMap<>();
        ListAdapter adapter = lv.getAdapter();
        // getView with a null convertView makes a new cell for each row. Spots with the same name
        // would keep only the last cell in the map.
        for (int i = 0; i < adapter.getCount(); i++) {
            JSONObject spot = (JSONObject) adapter.getItem(i);
            cells.put(spot.getJSONObject("Spot").getString("name"), adapter.getView(i, null, lv));
        }
        return cells;
    }

    private static String distance(View cell) {
        return ((TextView) cell.findViewById(R.id.distance)).getText().toString();
    }

    private static int icon(View cell) {
        // The Robolectric shadow records which resource id the drawable was created from, so the
        // icon can be compared with R.drawable constants.
        return shadowOf(((ImageView) cell.findViewById(R.id.distanceIcon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void spotTable_distanceFromSearchedPinElseLastLocation() throws Exception {
        MainActivity main = launch();
        // searched pin in Shibuya, list of the Shinjuku area: km with one decimal
        move(main, 35.658, 139.701, true);
        move(main, 35.6864, 139.7053, false);
        TreeMap<String, View> cells = cells();
        assertEquals("ここから3.3km", distance(cells.get("新宿駅南口 おむつ替えコーナー")));
        assertEquals("ここから3.1km", distance(cells.get("新宿御苑 授乳室")));
        // The presentsearch icon shows that the distance is measured from the searched pin.
        assertEquals(R.drawable.list_icon_presentsearch, icon(cells.get("新宿御苑 授乳室")));

        // no searched pin: from the last location (908 m is above 900: 0.9km)
        main.searchedMarker = null;
        main.mLastLocation = new Location("gps");
        main.mLastLocation.setLatitude(35.6852);
        main.mLastLocation.setLongitude(139.7101);
        cells = cells();
        assertEquals("ここから0.9km", distance(cells.get("新宿駅南口 おむつ替えコーナー")));
        // The presentlocation icon marks distances measured from the last location.
        assertEquals(R.drawable.list_icon_presentlocation, icon(cells.get("新宿駅南口 おむつ替えコーナー")));

        // neither: no distance
        main.mLastLocation = null;
        cells = cells();
        // Without any origin, the whole distanceBox is hidden, not only its text.
        assertEquals(View.GONE, cells.get("新宿御苑 授乳室").findViewById(R.id.distanceBox).getVisibility());
    }

    @Test
    public void spotTable_voteBarOnlyForSpotsWithVotesInReusedCells() throws Exception {
        MainActivity main = launch();
        move(main, 35.6864, 139.7053, false);
        SpotListActivity list = start(SpotListActivity.class, new Intent()).get();
        ViewGroup pager = list.findViewById(R.id.spotTable);
        waitFor(() -> pager.getChildCount() > 0);
        ListView lv = pager.getChildAt(0).findViewById(R.id.list);
        ListAdapter adapter = lv.getAdapter();
        // -1 stays only if a name is missing from the list; getView would then fail on the lookup.
        int none = -1, voted = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            String name = ((JSONObject) adapter.getItem(i)).getJSONObject("Spot").getString("name");
            if (name.equals("新宿駅南口 おむつ替えコーナー")) none = i;
            if (name.equals("新宿御苑 授乳室")) voted = i;
        }
        View cell = adapter.getView(none, null, lv);
        assertEquals(View.GONE, cell.findViewById(R.id.graphView).getVisibility());
        // the same cell reused for a spot with 5 likes and no hate
        assertSame(cell, adapter.getView(voted, cell, lv));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.graphView).getVisibility());
        assertEquals("5", ((TextView) cell.findViewById(R.id.gCount)).getText().toString());
        assertEquals("0", ((TextView) cell.findViewById(R.id.bCount)).getText().toString());
        // With 5 likes and no hate, the good bar is expected to take the full 80 dp, converted
        // with the activity's density and truncated to int.
        assertEquals((int) (80 * main.density), cell.findViewById(R.id.goodBar).getLayoutParams().width);
        // and back to a spot without votes
        adapter.getView(none, cell, lv);
        assertEquals(View.GONE, cell.findViewById(R.id.graphView).getVisibility());
    }

    @Test
    public void placeLookup_placeKnownToTheServerMovesTheMapWithoutPlaces() throws Exception {
        MainActivity main = launch();
        int known;
        // The store's places are read while holding the store's lock.
        synchronized (server.store) {
            known = server.store.places.size();
        }
        // the uncached path (Places, then places/add.json) is j05's
        main.movePlace("pl_shinjuku_gyoen", 0, 0);
        // The hidden indicator marks the end of the lookup.
        waitFor(() -> main.indicator.getVisibility() == View.GONE);
        // The searched pin and the camera target both end at the stored place's coordinates.
        assertAt(35.685176, 139.710052, main.searchedMarker.getPosition());
        assertAt(35.685176, 139.710052, main.mMap.getCameraPosition().target);
        synchronized (server.store) {
            // An unchanged count shows that no place was added to the server during the lookup.
            assertEquals(known, server.store.places.size());
        }
    }
}
