package jp.solrevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubserver.Store;

/** The spot detail screen and what it opens. */
public class SpotDetailTest extends AppTest {

    // ---- helpers shared with RatingCommentTest ----

    /** Opens the spot as a card tap does (MainActivity.openSpotDetail) and waits for spots/<id>.json and the map. */
    static SpotDetailActivity openSpot(MainActivity main, int id) {
        // openSpotDetail only records the start, so getNextStartedActivity takes that Intent and
        // the overload starts SpotDetailActivity with exactly those extras.
        main.openSpotDetail(id, null);
        return openSpot(shadowOf(main).getNextStartedActivity());
    }

    static SpotDetailActivity openSpot(Intent intent) {
        // the user has allowed notices before: the screen asks nothing
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SpotDetailActivity d = start(SpotDetailActivity.class, intent).get();
        // Waits for all three: the parsed JSON, the map, and at least one marker. A map with no
        // pins would let tests that read getMarkers().get(0) fail.
        waitFor(() -> d.json != null && d.mMap != null && !d.mMap.getMarkers().isEmpty());
        return d;
    }

    /** Plays the WebView's part: the page has loaded. */
    static void pageLoaded(SpotDetailActivity d) {
        // Casting to WebView is needed for shadowOf to return a ShadowWebView.
        ShadowWebView w = shadowOf((WebView) d.webView);
        w.getWebChromeClient().onProgressChanged(d.webView, 100);
        w.getWebViewClient().onPageFinished(d.webView, "https://spotguide.example/");
        // Advances the main looper clock by 600 ms, so anything the screen posted with a delay up
        // to that runs before the caller checks views.
        later(600);
    }

    /** The first solrevel:// link with this start that the loaded page carries. */
    static String link(SpotDetailActivity d, String start) {
        Matcher m = Pattern.compile("href=\"(" + Pattern.quote(start) + "[^\"]*)\"")
                .matcher(shadowOf((WebView) d.webView).getLastLoadDataWithBaseURL().data);
        assertTrue("page has " + start, m.find());
        // The attribute's HTML-escaped ampersands are turned back so query parameters parse:
        // "a=1&amp;b=2" becomes "a=1&b=2".
        return m.group(1).replace("&amp;", "&");
    }

    /** Plays the WebView's part: the user taps the link. */
    static void tap(SpotDetailActivity d, String url) {
        // The client must return true, meaning it handled the link itself instead of letting the
        // WebView navigate. idle then runs what the handler posted.
        assertTrue(shadowOf((WebView) d.webView).getWebViewClient().shouldOverrideUrlLoading(d.webView, url));
        idle();
    }

    /** Starts the screen `from` started last, with the Intent it passed. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // A null result means `from` started nothing. The class-name check catches a start of some
        // other screen.
        ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("started " + type.getSimpleName(), r);
        assertEquals(type.getName(), r.intent.getComponent().getClassName());
        // Starting with r.intent, the same object the parent recorded, is what lets back match the
        // result to the parent's request later.
        return start(type, r.intent).get();
    }

    /** Hands a finished screen's result to the screen that started it. */
    static void back(Activity child, Activity parent) {
        // The child must already have called finish. receiveResult finds the parent's request by
        // the child's Intent and calls its onActivityResult with the child's code and data.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static AlertDialog dialog() {
        // idle first, so a dialog shown from a posted task exists before the latest one is read;
        // the cast fails if the latest dialog is not an appcompat AlertDialog.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        // Throws if the dialog has no message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void later(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The server's record for the signed-in user, so tests can check likes stored under that
     * user's id.
     */
    Store.User me() {
        return server.store.users.get(uid());
    }

    // ---- jobs ----

    @Test
    public void viewSpot() throws Exception {
        launch();
        // started as a notice opens it (NotificationActivity): with the thank-you overlay
        SpotDetailActivity d = openSpot(new Intent().putExtra("spot_id", 1).putExtra("isThankYou", true));
        Store.Spot spot = server.store.spots.get(1);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) d.webView).getLastLoadDataWithBaseURL();
        // The HTML is loaded with a base URL, so relative references in the page resolve against
        // the site.
        assertEquals("https://spotguide.example/", page.baseUrl);
        assertTrue(page.data.contains(spot.name));
        assertEquals(View.VISIBLE, d.statusIcon.getVisibility());
        // photo pager: one page per photo plus the add-photo page
        assertEquals(4, d.pageViewer.getAdapter().getCount());
        assertEquals(View.GONE, d.noPhotoView.getVisibility());
        // map: the spot's pin and one marker per nearby spot; the cards follow the same spots
        Marker pin = d.mMap.getMarkers().get(0);
        assertEquals("searchedMarker", pin.getTitle());
        assertEquals(spot.lat, pin.getPosition().latitude, 1e-9);
        assertEquals(spot.lat, d.mMap.getCameraPosition().target.latitude, 1e-6);
        assertEquals(d.json.getJSONObject("markers").length() + 1, d.mMap.getMarkers().size());
        assertEquals(d.json.getJSONArray("spots").length(), d.scrollBox.getAdapter().getCount());
        assertTrue(d.shareButton.isEnabled());
        // the map area and the banner appear once the page has loaded
        assertEquals(View.GONE, d.bannerView.getVisibility());
        pageLoaded(d);
        assertEquals(View.VISIBLE, d.bannerView.getVisibility());
        assertEquals(View.VISIBLE, d.mapAreaView.getVisibility());
        // thank-you overlay: a tap slides it away
        View overlay = d.spotDetailView.getChildAt(d.spotDetailView.getChildCount() - 1);
        assertEquals(0x99000000, ((ColorDrawable) overlay.getBackground()).getColor());
        ((android.view.ViewGroup) overlay).getChildAt(0).performClick();
        // 800 ms lets the slide finish; indexOfChild gives -1 once the overlay has been removed
        // from spotDetailView.
        later(800);
        assertEquals(-1, d.spotDetailView.indexOfChild(overlay));
    }

    @Test
    public void photos() throws Exception {
        SpotDetailActivity d = openSpot(launch(), 1);
        PhotoSwipeAdapter photos = d.photoAdapter;
        // enlarge, then shrink by the dim background
        photos.images.get(0).performClick();
        // mode is 1 while a photo is enlarged and 0 otherwise, and bgView is shown only in mode 1.
        assertEquals(1, photos.mode);
        assertEquals(View.VISIBLE, d.bgView.getVisibility());
        d.bgView.performClick();
        assertEquals(0, photos.mode);
        assertEquals(View.GONE, d.bgView.getVisibility());
        // like the first photo: the server counts it and the count on screen goes up
        TextView count = photos.likeCounts.get(0);
        // The count is read before the click so the expected value can be derived: "2" before
        // means "3" after.
        int before = Integer.parseInt(count.getText().toString());
        photos.likeButtons.get(0).performClick();
        // The like button's tag holds the image id, which finds the server's record.
        Store.Image image = server.store.images.get((Integer) photos.likeButtons.get(0).getTag());
        // Waits for both effects, because the request and the text update complete asynchronously.
        waitFor(() -> image.likes.contains(me().id) && count.getText().toString().equals(String.valueOf(before + 1)));
        // the last slide adds a photo
        d.pageViewer.setCurrentItem(3, false);
        idle();
        d.pageViewer.findViewById(R.id.cameraButton).performClick();
        AddImageActivity add = next(d, AddImageActivity.class);
        // getIntExtra's default 0 would show up as a missing spot id.
        assertEquals(1, add.getIntent().getIntExtra("spot_id", 0));
        // the collection button shows every photo
        d.thumbButton.performClick();
        PhotoCollectionActivity collection = next(d, PhotoCollectionActivity.class);
        assertEquals(3, ((GridView) collection.findViewById(R.id.gridView)).getAdapter().getCount());
    }

    @Test
    public void favouriteOnOff() {
        SpotDetailActivity d = openSpot(launch(), 2);
        // The page is marked loaded before the favourite button is used.
        pageLoaded(d);
        d.favoriteButton.performClick();
        // A fresh FavoriteModel reads stored state, so this proves the click persisted the
        // favourite, not just recoloured the button.
        assertTrue(new FavoriteModel(d).isExistSpot(2));
        // Opaque colours: 0xfff48c while on, grey 0x808080 when off.
        assertEquals(0xfffff48c, d.favoriteButton.getCurrentTextColor());
        d.favoriteButton.performClick();
        assertFalse(new FavoriteModel(d).isExistSpot(2));
        assertEquals(0xff808080, d.favoriteButton.getCurrentTextColor());
    }

    @Test
    public void share() {
        SpotDetailActivity d = openSpot(launch(), 2);
        d.shareButton.performClick();
        idle();
        Intent chooser = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // ACTION_CHOOSER wraps the real send Intent in EXTRA_INTENT. Its text is a URL on the link
        // host whose "link" parameter carries the spot page's address.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri link = Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("links.spotguide.example", link.getHost());
        assertEquals("https://spotguide.example/spots/2", link.getQueryParameter("link"));
    }

    @Test
    public void pageLinks() throws Exception {
        MainActivity main = launch();
        SpotDetailActivity d = openSpot(main, 1);
        // an option icon's tooltip
        String tooltip = link(d, "solrevel://tooltip?");
        tap(d, tooltip);
        idle();
        TextView tip = (TextView) ((android.view.ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView()).getChildAt(0);
        assertEquals(Uri.parse(tooltip).getQueryParameter("title"), tip.getText().toString());
        // like a comment
        Uri good = Uri.parse(Uri.parse(link(d, "solrevel://add_good")).getQueryParameter("url"));
        tap(d, link(d, "solrevel://add_good"));
        Store.Comment comment = server.store.comments.get(Integer.parseInt(good.getLastPathSegment().replace(".json", "")));
        waitFor(() -> comment.likes.contains(me().id));
        // Liking a comment is also expected to set isAnyAction on the MainActivity that opened the
        // spot.
        assertTrue(main.isAnyAction);
        // telephone: a dialog, then the dialer
        tap(d, link(d, "solrevel://tel"));
        AlertDialog tel = dialog();
        assertEquals(server.store.spots.get(1).tel, message(tel));
        ok(tel);
        Intent dial = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + server.store.spots.get(1).tel, dial.getDataString());
        // change request
        tap(d, link(d, "solrevel://request_change"));
        RequestChangeActivity change = next(d, RequestChangeActivity.class);
        // icount 3 matches spot 1's three photos.
        assertEquals(3, change.icount);
        assertEquals(server.store.spots.get(1).lng, change.lng, 1e-9);
        // the nearest station moves the main map there and closes the spot
        Uri station = Uri.parse(link(d, "solrevel://move"));
        tap(d, station.toString());
        LatLng target = main.mMap.getCameraPosition().target;
        assertEquals(Double.parseDouble(station.getQueryParameter("lat")), target.latitude, 1e-6);
        assertEquals(Double.parseDouble(station.getQueryParameter("lng")), target.longitude, 1e-6);
        assertTrue(d.isFinishing());
    }

    /**
     * Shared by the three revision tests: taps the change-request link and returns the screen it
     * started.
     */
    private RequestChangeActivity requestChange(SpotDetailActivity d) {
        tap(d, link(d, "solrevel://request_change"));
        return next(d, RequestChangeActivity.class);
    }

    @Test
    public void detailRevision() throws Exception {
        SpotDetailActivity d = openSpot(launch(), 1);
        RequestChangeActivity change = requestChange(d);
        // Next with no box clicked leads to AddSpotActivity in mode 1.
        change.findViewById(R.id.nextButton).performClick();
        AddSpotActivity edit = next(change, AddSpotActivity.class);
        assertEquals(1, edit.mode);
        Store.Spot spot = server.store.spots.get(1);
        // Editing waits until the form shows the spot's current name and the map has loaded, so
        // the load cannot overwrite the typed name.
        waitFor(() -> edit.spotName.getText().toString().equals(spot.name) && edit.isLoadedMap);
        edit.spotName.setText("渋谷ヒカリエ 6F ベビー休憩室");
        edit.postButton.performClick();
        // Posting is asynchronous; the test waits for a showing AlertDialog, then confirms it,
        // after which the store's spot already carries the new name.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ok(dialog());
        assertEquals("渋谷ヒカリエ 6F ベビー休憩室", spot.name);
        // Returning the edit screen's result makes RequestChangeActivity set RESULT_OK itself.
        back(edit, change);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
    }

    @Test
    public void photoRevision() throws Exception {
        SpotDetailActivity d = openSpot(launch(), 1);
        RequestChangeActivity change = requestChange(d);
        // Clicking photoBox before Next routes to RequestPhotosActivity instead of the edit
        // screen.
        change.findViewById(R.id.photoBox).performClick();
        change.findViewById(R.id.nextButton).performClick();
        RequestPhotosActivity photos = next(change, RequestPhotosActivity.class);
        assertEquals("https://service.example/spots/revise_photo/1?firebase_id=" + uid(), shadowOf(photos.webView).getLastLoadedUrl());
        // the form's submit, as the page's script hands it to the bridge ($('form').serialize())
        int first = d.json.getJSONArray("SpotImage").getJSONObject(0).getInt("id");
        int third = d.json.getJSONArray("SpotImage").getJSONObject(2).getInt("id");
        // Calling the bridge registered as "MYOBJECT" stands in for the page's script posting the
        // serialized form.
        RequestPhotosActivity.MyJavaScriptInterface bridge =
                (RequestPhotosActivity.MyJavaScriptInterface) shadowOf(photos.webView).getJavascriptInterface("MYOBJECT");
        String box = "data%5BSpotImage%5D%5B%5D=";
        // The checkbox key repeats once per ticked image. In the comment value, + encodes a space
        // and %26 and %25 keep & and % as data rather than separators.
        String form = box + first + "&" + box + third + "&data%5BSpot%5D%5Bcomment%5D=%E9%87%8D%E8%A4%87+%26+50%25";
        // out of reach: an error, and the form can be sent again
        server.down = true;
        bridge.processHTML(form);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog failed = dialog();
        ok(dialog());
        server.down = false;
        // The same form string is sent again to show that a failure leaves the flow able to retry.
        bridge.processHTML(form);
        waitFor(() -> !server.store.reports.isEmpty());
        Store.Report report = server.store.reports.get(0);
        assertEquals("photo", report.kind);
        // The regex accepts the two ids in either order, followed by a space and the comment
        // decoded.
        assertTrue(report.body.matches("(" + first + "," + third + "|" + third + "," + first + ") 重複 & 50%"));
        waitFor(() -> ShadowDialog.getLatestDialog() != failed);
        ok(dialog());
        back(photos, change);
        assertTrue(change.isFinishing());
    }

    @Test
    public void duplicate() throws Exception {
        SpotDetailActivity d = openSpot(launch(), 1);
        RequestChangeActivity change = requestChange(d);
        // With duplicateBox clicked, Next sends a duplicate report from this screen, with no
        // further screen.
        change.findViewById(R.id.duplicateBox).performClick();
        // out of reach: an error, and the button comes back
        server.down = true;
        change.findViewById(R.id.nextButton).performClick();
        // The wait covers both the re-enabled button and the error dialog, so a failed send leaves
        // Next usable again.
        waitFor(() -> change.findViewById(R.id.nextButton).isEnabled() && ShadowDialog.getLatestDialog() != null);
        Dialog failed = dialog();
        ok(dialog());
        server.down = false;
        change.findViewById(R.id.nextButton).performClick();
        // The success dialog is told apart from the earlier error dialog by identity. Its title
        // must be the R.string.重複報告 text.
        waitFor(() -> server.store.reports.size() == 1 && ShadowDialog.getLatestDialog() != failed);
        assertEquals("duplicate", server.store.reports.get(0).kind);
        assertEquals(change.getString(R.string.重複報告), ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }
}
