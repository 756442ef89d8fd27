/*
 * Exercises the main map screen end to end under Robolectric against the stub server. launch waits
 * for the user and the visible area's spots; tests then tap markers, cards, the side menu and list
 * buttons, and follow the Intents those taps queue. Each queued screen is built with start, and
 * results go back through receiveResult, so steps run in the order a person takes them. Expected
 * values come from main.json, the server's store and seed, or the local HistoryModel and
 * FavoriteModel. The helpers at the end find markers by title, read texts, press a dialog's OK and
 * fetch a page from the stub server.
 */
package jp.solrevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, its search, lists, menu and the screens it starts. */
public class MainScreenTest extends AppTest {

    @Test
    public void launchLoadsUserMenuMarkersAndCards() throws Exception {
        MainActivity main = launch();
        // Launch registers the screen with the app; other screens such as search and favourites
        // close when it is missing.
        assertSame(main, app().mainActivity);
        assertEquals(server.store.users.get(uid()).id, app().solrevelUser.getJSONObject("User").getInt("id"));
        // a new user: no name, no points, every notice unread (menu and main badge)
        View menu = main.findViewById(R.id.menuLayout);
        assertEquals(main.getString(R.string.名無しママ), text(menu, R.id.nickname));
        assertEquals("0", text(menu, R.id.pointButton));
        // Every notice is unread, so the badge count equals the store's notice count.
        String unread = String.valueOf(server.store.notices.size());
        assertEquals(unread, text(menu, R.id.badge));
        assertEquals(unread, main.badge.getText().toString());
        assertEquals(View.VISIBLE, main.badge.getVisibility());

        JSONArray markers = main.json.getJSONArray("markers");
        JSONArray milks = main.json.getJSONArray("milks");
        // One map marker for each markers entry plus each milks entry.
        assertEquals(markers.length() + milks.length(), main.mMap.getMarkers().size());
        for (int i = 0; i < markers.length(); i++) {
            JSONObject m = markers.getJSONObject(i);
            // Built from the lower-cased class, the size and a camera suffix when image_1 is set;
            // for example class "A", size "2" and an image give "pin_a_2_camera".
            String pin = "pin_" + m.getString("class").toLowerCase() + "_" + m.getString("size") + (m.getString("image_1").isEmpty() ? "" : "_camera");
            Marker marker = marker(main, m.getString("id"));
            // The snippet begins with the pin name and a comma; its second field is used for the
            // highlighted width below.
            assertTrue(marker.getSnippet(), marker.getSnippet().startsWith(pin + ","));
            assertTrue(marker.getIcon().getBitmap() != null);
        }
        // the sponsor's pin is redrawn taller, with its image above the pin
        Marker sponsor = marker(main, main.json.getJSONArray("sponsors").getJSONObject(0).getString("id"));
        // The plain height comes from the bitmap named by the snippet's first field.
        int plain = main.getBitmap(sponsor.getSnippet().split(",")[0]).getBitmap().getHeight();
        // The taller icon is drawn once its image has loaded, so the test waits for it.
        waitFor(() -> sponsor.getIcon().getBitmap().getHeight() > plain);
        assertEquals(milks.length(), main.milkMarkers.size());
        // Milk shop markers are kept in their own list and are also on the map.
        assertTrue(main.mMap.getMarkers().contains(main.milkMarkers.get(0).marker));

        assertEquals(main.json.getJSONArray("recommends").length(), main.scrollBox.getAdapter().getCount());
        JSONObject first = spot(main, "recommends", 0);
        // Each card view is tagged with its spot id, which is how it is found.
        assertEquals(first.getString("name"), text(main.scrollBox.findViewWithTag(first.getInt("id")), R.id.spotName));
    }

    @Test
    public void markerTapHighlightsThePinAndMovesTheCards_milkPinOpensTheShop() throws Exception {
        MainActivity main = launch();
        Marker marker = marker(main, spot(main, "recommends", 1).getString("id"));
        String[] snippet = marker.getSnippet().split(",");
        // Width before the tap, for comparison with the enlarged icon.
        int plain = marker.getIcon().getBitmap().getWidth();
        main.mMap.clickMarker(marker);
        // The tapped icon is redrawn at the snippet's second field rounded, for example "52.5"
        // gives 53.
        assertEquals(Math.round(Double.parseDouble(snippet[1])), marker.getIcon().getBitmap().getWidth());
        assertTrue(marker.getIcon().getBitmap().getWidth() > plain);
        // A z-index of 1 draws the tapped marker above the others.
        assertEquals(1f, marker.getZIndex(), 0);
        // The cards follow the marker: it belongs to recommends entry 1, so page 1 shows.
        assertEquals(1, main.scrollBox.getCurrentItem());
        main.mMap.clickMarker(marker(main, spot(main, "recommends", 0).getString("id")));
        // Tapping another marker drops the first back to 0.
        assertEquals(0f, marker.getZIndex(), 0);
        assertEquals(0, main.scrollBox.getCurrentItem());

        main.mMap.clickMarker(main.milkMarkers.get(0).marker);
        // next reads the app-wide queue; the milk marker opens the shop screen with that shop's
        // address.
        MilkActivity milk = start(MilkActivity.class, next(MilkActivity.class)).get();
        JSONObject shop = main.json.getJSONArray("milks").getJSONObject(0);
        assertEquals(shop.getString("address"), text(milk, R.id.addressTextView));
    }

    @Test
    public void cardTapOpensTheSpot() throws Exception {
        MainActivity main = launch();
        int id = spot(main, "recommends", 1).getInt("id");
        // Cards are found by the spot-id tag set when they were built.
        main.scrollBox.findViewWithTag(id).performClick();
        assertEquals(id, next(SpotDetailActivity.class).getIntExtra("spot_id", 0));
    }

    @Test
    public void movingTheMapReloadsSpots() throws Exception {
        MainActivity main = launch();
        JSONObject before = main.json;
        main.mMap.dragTo(new LatLng(35.6876, 139.7005));
        // Moving the camera makes the screen load again, and a new JSON object marks the answer.
        waitFor(() -> main.json != before);
        LatLngBounds bounds = main.mMap.getProjection().getVisibleRegion().latLngBounds;
        assertEquals(main.json.getJSONArray("markers").length() + main.json.getJSONArray("milks").length(), main.mMap.getMarkers().size());
        for (Marker m : main.mMap.getMarkers()) {
            // The title is the failure message, so a stray marker is named.
            assertTrue(m.getTitle(), bounds.contains(m.getPosition()));
        }
        // The first spot after the move is the one the seed places near that point.
        assertEquals("新宿駅南口 おむつ替えコーナー", spot(main, "spots", 0).getString("name"));
    }

    @Test
    public void searchPickMovesTheMapAndIsWrittenToHistory() throws Exception {
        MainActivity main = launch();
        SearchActivity search = pick(main, "ヒカリエ");
        HashMap<String, String> history = new HistoryModel(main).list().get(0);
        assertEquals("渋谷ヒカリエ", history.get("primaryText"));
        // "0" means the history row is not linked to any favourite.
        assertEquals("0", history.get("favorite_id"));
        assertTrue(search.isFinishing());
        // not cached on the server: the Places lookup moves the map and the server keeps the place
        String placeID = history.get("placeID");
        // The place is known only once the server has stored it, so the test waits for that first.
        waitFor(() -> server.store.places.containsKey(placeID));
        double[] place = server.store.places.get(placeID);
        // Both the camera and the searched marker sit on the stored coordinates.
        assertAt(place[0], place[1], main.mMap.getCameraPosition().target);
        assertAt(place[0], place[1], main.searchedMarker.getPosition());
        assertEquals("渋谷ヒカリエ", main.placeholder.getText().toString());
        // The loading indicator is hidden once the move is done.
        assertEquals(View.GONE, main.indicator.getVisibility());
    }

    @Test
    public void historyStarFavouritesTheRowAndLongPressDeletesIt() throws Exception {
        MainActivity main = launch();
        pick(main, "ヒカリエ");
        HistoryModel history = new HistoryModel(main);
        FavoriteModel favorites = new FavoriteModel(main);
        // Mode 1 as the main screen sends it (pick checks this), with an empty box so the list
        // shows history.
        SearchActivity search = start(SearchActivity.class, new Intent().putExtra("mode", 1)).get();
        ListView list = search.findViewById(R.id.list);
        star(list).performClick();
        // The favourite is written by the star's handler, so the test waits for the row.
        waitFor(() -> favorites.list().size() == 1);
        assertEquals("渋谷ヒカリエ", favorites.list().get(0).get("title"));
        // The history row now holds the favourite's ID as text.
        assertEquals(String.valueOf(favorites.list().get(0).get("ID")), history.list().get(0).get("favorite_id"));
        assertEquals(Color.rgb(243, 152, 0), star(list).getCurrentTextColor());
        star(list).performClick();
        assertEquals(0, favorites.list().size());
        assertEquals("0", history.list().get(0).get("favorite_id"));
        assertEquals(Color.rgb(144, 144, 144), star(list).getCurrentTextColor());
        // picking the row again keeps it un-favourited
        shadowOf(list).performItemClick(0);
        assertEquals("0", history.list().get(0).get("favorite_id"));

        search = start(SearchActivity.class, new Intent().putExtra("mode", 1)).get();
        ListView rows = search.findViewById(R.id.list);
        // The listener is called directly with a null view for a long press on row 0; OK in its
        // dialog deletes the row.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        pressOk();
        assertEquals(0, history.list().size());
        // The list is rebuilt right away, not on the next visit.
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void spotListTabsDistancesOptionsAndRows() throws Exception {
        // the device's last location (host part)
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.6595);
        here.setLongitude(139.7005);
        // Set before launch so the app reads this position when it asks for the last location.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MainActivity main = launch();
        main.findViewById(R.id.listButton).performClick();
        SpotListActivity spotList = start(SpotListActivity.class, next(SpotListActivity.class)).get();
        ViewPager pager = spotList.findViewById(R.id.spotTable);
        // Page 0 of the pager is the list of all spots.
        ListView all = pager.getChildAt(0).findViewById(R.id.list);
        assertEquals(main.json.getJSONArray("spots").length(), all.getAdapter().getCount());
        JSONObject spot = ((JSONObject) all.getAdapter().getItem(0)).getJSONObject("Spot");
        float[] d = new float[1];
        Location.distanceBetween(35.6595, 139.7005, spot.getDouble("lat"), spot.getDouble("lng"), d);
        // The distance is cut to whole metres, for example 123.9 shown as "123m".
        assertEquals(main.getString(R.string.how_far, (int) d[0] + "m"), text(all.getAdapter().getView(0, null, all), R.id.distance));

        // The nroom tab turns the pager to page 1, whose rows are only of class status1 or
        // statusW.
        spotList.findViewById(R.id.nroomTab).performClick();
        assertEquals(1, pager.getCurrentItem());
        ListView nroom = pager.getChildAt(1).findViewById(R.id.list);
        assertTrue(nroom.getAdapter().getCount() > 0);
        for (int i = 0; i < nroom.getAdapter().getCount(); i++) {
            assertTrue(((JSONObject) nroom.getAdapter().getItem(i)).getString("class").matches("status1|statusW"));
        }

        spotList.findViewById(R.id.etcTab).performClick();
        // Runs pending main looper work before page 3's list is read.
        idle();
        ListView etc = pager.getChildAt(3).findViewById(R.id.list);
        // Row 1 of that page opens the nearby list for that option.
        shadowOf(etc).performItemClick(1);
        SpotOptionsActivity options = start(SpotOptionsActivity.class, next(SpotOptionsActivity.class)).get();
        ListView near = options.findViewById(R.id.list);
        // The nearby spots come from the server, so the test waits for rows.
        waitFor(() -> near.getAdapter() != null && near.getAdapter().getCount() > 0);
        // sorted from the map's centre (the last location)
        for (int i = 0, last = 0; i < near.getAdapter().getCount(); i++, last = (int) d[0]) {
            JSONObject s = ((JSONObject) near.getAdapter().getItem(i)).getJSONObject("Spot");
            Location.distanceBetween(35.6595, 139.7005, s.getDouble("lat"), s.getDouble("lng"), d);
            assertTrue(d[0] >= last);
        }
        // Back on the all-spots list, row 0 opens the spot whose distance was checked above.
        shadowOf(all).performItemClick(0);
        assertEquals(spot.getInt("id"), next(SpotDetailActivity.class).getIntExtra("spot_id", 0));
    }

    @Test
    public void favouriteTheMiddleOfTheMap() throws Exception {
        MainActivity main = launch();
        LatLng centre = main.mMap.getCameraPosition().target;
        // Saves the map's centre as a favourite.
        main.findViewById(R.id.mapFavoriteButton).performClick();
        FavoriteModel favorites = new FavoriteModel(main);
        waitFor(() -> favorites.list().size() == 1);
        // named after the nearest spot (seed data), stored as a place
        Map<String, Object> row = favorites.list().get(0);
        assertEquals("渋谷駅 東口 おむつ替え台", row.get("title"));
        // A spot_id of 0 marks a saved place rather than a spot.
        assertEquals(0L, row.get("spot_id"));
        assertAt((Double) row.get("lat"), (Double) row.get("lng"), centre);
        // The toast names the nearest spot, as the title does.
        assertEquals(main.getString(R.string.favorite_message, "渋谷駅 東口 おむつ替え台"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouritesWithoutTheMainScreenCloseAtOnce() {
        // Without a main screen there is no map to move, so favourites close at once.
        assertTrue(start(FavoriteActivity.class, new Intent()).get().isFinishing());
    }

    @Test
    public void nearbyListWithTheServerDownStopsSpinningAndItsQueueEndsWithTheScreen() {
        launch();
        // Counted before the screen builds its own request queue.
        long before = volleyThreads();
        server.down = true;
        ActivityController<SpotOptionsActivity> options = start(SpotOptionsActivity.class, new Intent().putExtra("row", 1));
        // The failed request must still hide the spinner.
        waitFor(() -> options.get().indicator.getVisibility() == View.GONE);
        // While the screen lives its queue's network threads are running.
        assertTrue(volleyThreads() > before);
        options.pause().stop().destroy();
        // Destroying the screen stops that queue, so the count falls back.
        waitFor(() -> volleyThreads() == before);
    }

    @Test
    public void favouritesOpenTheSpotMoveTheMapAndDelete() throws Exception {
        MainActivity main = launch();
        LatLng centre = main.mMap.getCameraPosition().target;
        FavoriteModel favorites = new FavoriteModel(main);
        main.findViewById(R.id.mapFavoriteButton).performClick();
        waitFor(() -> favorites.list().size() == 1);
        // A spot favourite with spot id 3, added after the place one.
        favorites.insertSpot("渋谷区役所 授乳室", 3, 35.6637, 139.6977, 16f);
        // Moves away so that opening the place favourite must bring the map back.
        main.mMap.dragTo(new LatLng(35.70, 139.75));

        FavoriteActivity page = start(FavoriteActivity.class, tap(main, R.id.favoriteButton)).get();
        ListView list = page.findViewById(R.id.listView);
        // Row 0 is the spot added later; row 1 is the place, shown with the favorite_listview
        // text.
        assertEquals("渋谷区役所 授乳室", text(list.getAdapter().getView(0, null, list), R.id.address));
        assertEquals(main.getString(R.string.favorite_listview, "渋谷駅 東口 おむつ替え台"), text(list.getAdapter().getView(1, null, list), R.id.address));
        shadowOf(list).performItemClick(0);
        // A spot row opens the spot's details and the menu stays closed.
        assertEquals(3, next(SpotDetailActivity.class).getIntExtra("spot_id", 0));
        assertEquals(View.GONE, main.findViewById(R.id.menuLayout).getVisibility());

        page = start(FavoriteActivity.class, new Intent()).get();
        ListView rows = page.findViewById(R.id.listView);
        // Deletes row 0, the spot, and leaves the place favourite.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        pressOk();
        assertEquals(1, favorites.list().size());
        assertEquals(1, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        // Tapping the remaining place row moves the main map back to where it was saved.
        assertAt(centre.latitude, centre.longitude, main.mMap.getCameraPosition().target);
    }

    @Test
    public void sideMenuOpensClosesAndStartsEachEntry() throws Exception {
        MainActivity main = launch();
        // Clears the screens launch queued, so each tap below reads its own Intent.
        shadowOf(main).clearNextStartedActivities();
        View menu = main.findViewById(R.id.menuLayout);
        main.findViewById(R.id.menuButton).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.findViewById(R.id.closeButton).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        main.findViewById(R.id.menuButton).performClick();
        View scroll = menu.findViewById(R.id.scrollView);
        long t = SystemClock.uptimeMillis();
        // A swipe from x 300 to x 20 within 50 ms closes the menu.
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300, 100, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, 100, 0));
        assertEquals(View.GONE, menu.getVisibility());

        LatLng centre = main.mMap.getCameraPosition().target;
        // The new-spot entry passes the map's centre to the place picker.
        Intent i = tap(main, R.id.spotPostButton);
        assertEquals(PlacePickerActivity.class.getName(), i.getComponent().getClassName());
        assertAt(i.getDoubleExtra("lat", 0), i.getDoubleExtra("lng", 0), centre);
        // The camera and image post entries differ only in their tag extra, 1 and 2.
        assertEquals(1, tap(main, R.id.cameraPostButton).getIntExtra("tag", 0));
        assertEquals(2, tap(main, R.id.imagePostButton).getIntExtra("tag", 0));
        Object[][] screens = {{R.id.favoriteButton, FavoriteActivity.class}, {R.id.howToButton, HowToActivity.class},
                {R.id.settingButton, SettingActivity.class}, {R.id.noticeButton, NotificationActivity.class},
                {R.id.face, PointActivity.class}, {R.id.imagePostButton, ImagePostActivity.class}};
        for (Object[] s : screens) {
            assertEquals(((Class<?>) s[1]).getName(), tap(main, (Integer) s[0]).getComponent().getClassName());
        }
        // Both pages carry the signed-in user's uid as firebase_id.
        assertEquals("https://service.example/station?firebase_id=" + uid(), tap(main, R.id.stationButton).getStringExtra("url"));
        assertEquals("https://service.example/area?firebase_id=" + uid(), tap(main, R.id.areaButton).getStringExtra("url"));
        int[] links = {R.id.terms, R.id.privacy, R.id.restaurantButton};
        String[] pages = {"pages/term", "pages/privacypolicy", "restaurant"};
        for (int k = 0; k < links.length; k++) {
            // These entries open their pages through the Intent's data URI.
            assertEquals("https://service.example/" + pages[k], tap(main, links[k]).getDataString());
        }
        Intent mail = tap(main, R.id.contactButton);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail text carries the user's uid so the message can be traced.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("objectId : " + uid()));
        assertNull(tap(main, R.id.nickname));
        pressOk();
        Intent rename = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), rename.getComponent().getClassName());
        assertTrue(rename.getBooleanExtra("isSettingName", false));
    }

    @Test
    public void stationPageLinkMovesTheMainMap_otherLinksOpenANestedPage() throws Exception {
        MainActivity main = launch();
        Intent intent = tap(main, R.id.stationButton);
        WebViewActivity page = start(WebViewActivity.class, intent).get();
        WebView web = page.findViewById(R.id.webView);
        assertEquals(intent.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
        // the person taps the first station of the page the server serves
        Matcher link = Pattern.compile("href=\"(solrevel://[^\"]+)\"").matcher(get(intent.getStringExtra("url")));
        assertTrue(link.find());
        Uri uri = Uri.parse(link.group(1));
        // Called as the WebView would for a tapped link; the solrevel link moves the main map and
        // closes the page with RESULT_OK.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
        double lat = Double.parseDouble(uri.getQueryParameter("lat"));
        double lng = Double.parseDouble(uri.getQueryParameter("lng"));
        assertAt(lat, lng, main.mMap.getCameraPosition().target);
        assertAt(lat, lng, main.searchedMarker.getPosition());
        assertEquals(uri.getQueryParameter("title"), main.placeholder.getText().toString());
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        page = start(WebViewActivity.class, intent).get();
        web = page.findViewById(R.id.webView);
        // Any other link opens a nested page screen for a result instead of loading in place.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://service.example/restaurant");
        IntentForResult nested = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), nested.intent.getComponent().getClassName());
        assertEquals("https://service.example/restaurant", nested.intent.getStringExtra("url"));
    }

    @Test
    public void campaignUserPropertyAndAgeNoticeFromTheServersUser() throws Exception {
        MainActivity main = launch();
        Map<String, Intent> started = new HashMap<>();
        // Drains what launch queued, keyed by class name, so a second Intent of the same class
        // would replace the first.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            started.put(i.getComponent().getClassName(), i);
        }
        // Launch opens exactly three screens: campaign, user question and age notice.
        assertEquals(3, started.size());
        JSONObject seed = server.store.seed;

        CampaignActivity campaign = start(CampaignActivity.class, started.get(CampaignActivity.class.getName())).get();
        assertEquals(seed.getJSONObject("campaign").getString("link_title"), text(campaign, R.id.linkButton));
        // The campaign uses its link button, so the OK button is hidden.
        assertEquals(View.GONE, campaign.findViewById(R.id.okButton).getVisibility());
        campaign.findViewById(R.id.linkButton).performClick();
        assertEquals(seed.getJSONObject("campaign").getString("url"), shadowOf(campaign).getNextStartedActivity().getDataString());
        assertTrue(campaign.isFinishing());

        UserPropertyActivity property = start(UserPropertyActivity.class, started.get(UserPropertyActivity.class.getName())).get();
        WebView web = property.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Finishing the page makes the screen load a javascript:init call holding the question.
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:init({"));
        // The link's number picks answer 1 of the question's select list.
        client.shouldOverrideUrlLoading(web, "solrevel://1");
        JSONObject question = seed.getJSONObject("user_property");
        String chosen = "setUserProperty " + question.getString("name") + "=" + question.getJSONArray("select").getString(1);
        // The chosen property is found in the log lines under the FirebaseAnalytics tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals(chosen)));
        assertTrue(property.isFinishing());

        AgeActivity age = start(AgeActivity.class, started.get(AgeActivity.class.getName())).get();
        age.findViewById(R.id.nextButton).performClick();
        IntentForResult setting = shadowOf(age).getNextStartedActivityForResult();
        assertEquals(SettingAgeActivity.class.getName(), setting.intent.getComponent().getClassName());
        // An OK result from the age setting closes the notice.
        shadowOf(age).receiveResult(setting.intent, Activity.RESULT_OK, null);
        assertTrue(age.isFinishing());

        // the age notice once (the app's own flag): the user read again does not start it
        shadowOf(main).clearNextStartedActivities();
        JSONObject before = app().solrevelUser;
        main.getSolrevelUser();
        waitFor(() -> app().solrevelUser != before);
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(AgeActivity.class.getName(), i.getComponent().getClassName());
        }
    }

    @Test
    public void reviewPromptAfterAnActionOnce() throws Exception {
        MainActivity main = launch();
        // Opening favourites counts as an action, and resuming the main screen then shows the
        // rating prompt.
        start(FavoriteActivity.class, tap(main, R.id.favoriteButton));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        FirstReviewActivity first = start(FirstReviewActivity.class, next(FirstReviewActivity.class)).get();
        first.findViewById(R.id.yesButton).performClick();
        IntentForResult yes = shadowOf(first).getNextStartedActivityForResult();
        SecondReviewActivity second = start(SecondReviewActivity.class, yes.intent).get();
        ((RatingBar) second.findViewById(R.id.ratingBar)).setRating(5);
        second.findViewById(R.id.yesButton).performClick();
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(second).getNextStartedActivityForResult().intent.getDataString());
        // The second screen's cancelled result still closes the first.
        shadowOf(first).receiveResult(yes.intent, Activity.RESULT_CANCELED, null);
        assertTrue(first.isFinishing());

        shadowOf(main).clearNextStartedActivities();
        start(FavoriteActivity.class, tap(main, R.id.favoriteButton));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // The prompt is shown once: a second action starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void howToShowsTheServersPage() throws Exception {
        MainActivity main = launch();
        HowToActivity howTo = start(HowToActivity.class, tap(main, R.id.howToButton)).get();
        WebView web = howTo.findViewById(R.id.webView);
        // The page URL is the BuildConfig base plus pages/howto.
        assertEquals(BuildConfig.MAMAMAPURL + "pages/howto", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // The progress bar hides once the page has finished.
        assertEquals(View.GONE, howTo.findViewById(R.id.progressBar).getVisibility());
    }

    // ---- helpers ----

    private SearchActivity pick(MainActivity main, String query) {
        // Tapping the search box opens search in mode 1, and typing fills the list with
        // predictions.
        main.placeholder.performClick();
        Intent intent = next(SearchActivity.class);
        assertEquals(1, intent.getIntExtra("mode", 0));
        SearchActivity search = start(SearchActivity.class, intent).get();
        ((EditText) search.findViewById(R.id.searchText)).setText(query);
        ListView list = search.findViewById(R.id.list);
        // The predictions come back asynchronously, so the test waits for a row.
        waitFor(() -> list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        return search;
    }

    private static Button star(ListView list) {
        // Builds a new row view on each call, so colours read from it follow the current state.
        return list.getAdapter().getView(0, null, list).findViewById(R.id.favoriteButton);
    }

    /** Opens the side menu, taps an entry and returns the Intent it started (null when none). */
    private static Intent tap(MainActivity main, int id) {
        // Opens the menu on each call, because a tapped entry may close it.
        main.findViewById(R.id.menuButton).performClick();
        main.findViewById(R.id.menuLayout).findViewById(id).performClick();
        // Read from the main screen's own queue, and null when the entry only shows a dialog.
        return shadowOf(main).getNextStartedActivity();
    }

    private static Intent next(Class<?> type) {
        // The queue head must be of the given type; unlike started in AccountTest, nothing is
        // skipped.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void pressOk() {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        // Runs the work the click posted before the test carries on.
        idle();
    }

    private static JSONObject spot(MainActivity main, String list, int i) throws Exception {
        // List entries wrap their spot fields under a "Spot" key.
        return main.json.getJSONArray(list).getJSONObject(i).getJSONObject("Spot");
    }

    private static Marker marker(MainActivity main, String title) {
        // Marker titles hold the entry's id as text.
        for (Marker m : main.mMap.getMarkers()) {
            if (m.getTitle().equals(title)) {
                return m;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    private static String text(Activity activity, int id) {
        // Searches the whole window, so views in the side menu are found too.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What the WebView would load: the same path and query from the stub server. */
    private String get(String url) throws Exception {
        URI u = URI.create(url);
        URL local = new URL(server.url() + u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery()));
        try (InputStream in = ((HttpURLConnection) local.openConnection()).getInputStream()) {
            // The page is read whole and decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
