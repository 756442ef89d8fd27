/*
 * Drives the posting screens end to end against the stub server: a new spot found by search,
 * photos added to an existing spot, GPS photos matched to nearby spots, and the error paths when a
 * photo file vanishes or the server is down. Each test launches the main screen, then walks the
 * chain of screens by taking each started intent with `next` and starting that activity by hand.
 * Results are handed back with `receiveResult`, since the shadowed activities do not deliver them
 * themselves. Outcomes are checked in `server.store`. The last test runs `MyWorker` through a real
 * WorkManager on a single-thread executor.
 */
package jp.solrevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.exifinterface.media.ExifInterface;
import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;

import cc.dagger.photopicker.PhotoPickerActivity;
import stubserver.Store;

/** Posting and the background worker. */
public class PostingTest extends AppTest {

    @Test
    public void postingANewSpotStoresItAndOpensItsDetail() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.menuButton).performClick();
        main.findViewById(R.id.spotPostButton).performClick();
        // The picker is started from the intent the main screen queued, so its extras are exactly
        // what the menu button produced.
        PlacePickerActivity picker = start(PlacePickerActivity.class, next(PlacePickerActivity.class)).get();
        idle();

        // the place by search: the picker asks SearchActivity for a result
        picker.findViewById(R.id.searchButton).performClick();
        // The intent is kept because `receiveResult` needs the same intent to route the search
        // result back to the picker.
        Intent toSearch = next(SearchActivity.class);
        SearchActivity search = start(SearchActivity.class, toSearch).get();
        ((EditText) search.findViewById(R.id.searchText)).setText("新宿御苑");
        ListView list = search.findViewById(R.id.list);
        // The search answer arrives later, so the row is tapped only once the adapter holds at
        // least one result.
        waitFor(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());
        // The search screen's result code and data are passed to the picker by hand, as if the
        // system returned them.
        shadowOf(picker).receiveResult(toSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        waitFor(() -> picker.place.getString("place_id").length() > 0);

        picker.findViewById(R.id.decideButton).performClick();
        Intent toAddSpot = next(AddSpotActivity.class);
        // Mode 0 is the new-spot mode; the default of -1 makes a missing extra fail the assertion.
        assertEquals(0, toAddSpot.getIntExtra("mode", -1));
        AddSpotActivity add = start(AddSpotActivity.class, toAddSpot).get();
        idle();
        // name and address come from the searched place
        assertEquals("新宿御苑", ((EditText) add.findViewById(R.id.spotName)).getText().toString());
        ((EditText) add.findViewById(R.id.nroomCount)).setText("2");
        // Only check3 is tapped here, yet the stored icons below are 1 and 3.
        add.findViewById(R.id.check3).performClick();
        add.findViewById(R.id.postButton).performClick();
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Lookup is by name, so this fails with an AssertionError if the post never reached the
        // server.
        Store.Spot spot = spotNamed("新宿御苑");
        assertEquals("日本、〒160-0014 東京都新宿区内藤町11", spot.address);
        assertEquals(35.685176, spot.lat, 1e-6);
        assertEquals(139.710052, spot.lng, 1e-6);
        assertEquals("2", spot.nroom);
        assertEquals(List.of(1, 3), spot.icons);
        // The spot belongs to the signed-in user's record in the stub store.
        assertEquals(server.store.users.get(uid()).id, spot.userId);

        // the picker closes with the post, and the main screen opens the new spot's detail
        shadowOf(picker).receiveResult(toAddSpot, Activity.RESULT_OK, new Intent());
        assertTrue(picker.isFinishing());
        // The detail screen is started after a delay on the main thread; 400 ms of looper time
        // lets that delayed start run.
        later(400);
        assertEquals(spot.id, next(SpotDetailActivity.class).getIntExtra("spot_id", 0));

        // a later map read of that area shows it
        main.mMap.dragTo(new LatLng(spot.lat, spot.lng));
        // The trailing comma in the match stops a longer id from passing: for id 12 the text
        // `"id":12,` is not found inside `"id":123,`.
        waitFor(() -> main.json.getJSONArray("spots").toString().contains("\"id\":" + spot.id + ","));
    }

    @Test
    public void addingPhotosFromThePickerStoresThemOnTheSpot() throws Exception {
        launch();
        Store.Spot spot = spotNamed("代官山 キッズカフェ");
        // Images stored before this test are counted so that only this post's entries are checked.
        int before = server.store.images.size();
        photo("a.jpg", 0, 0);
        photo("b.png", 0, 0);
        // The permission is granted before the screen starts, because with no passed photo the
        // picker opens at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        // as SpotDetailActivity.openCameraModal starts it (no passed photo: the picker opens at once)
        AddImageActivity add = start(AddImageActivity.class, new Intent().putExtra("spot_id", spot.id)).get();
        idle();
        // Cells 0 and 1 pick both photos written above, one JPEG and one PNG.
        List<String> picked = pick(add, 0, 1);
        ((EditText) add.findViewById(R.id.comment1)).setText("広い");
        add.findViewById(R.id.postButton).performClick();
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // The entries past the first `before` are taken as this post's images.
        List<Store.Image> added = new ArrayList<>(server.store.images.values()).subList(before, server.store.images.size());
        assertEquals(picked.size(), added.size());
        for (Store.Image im : added) {
            assertEquals(spot.id, im.spotId);
            assertEquals(server.store.users.get(uid()).id, im.userId);
            // Every stored image must start with the JPEG marker, including the one made from the
            // PNG file.
            assertTrue(isJpeg(im.jpeg));
        }
        assertEquals("広い", added.get(0).comment);
        // The comment goes only to the first photo; the second is stored with an empty string.
        assertEquals("", added.get(1).comment);
    }

    @Test
    public void aPhotoGoneBeforeThePostOrAServerOutOfReachGivesAnError() throws Exception {
        launch();
        Store.Spot spot = spotNamed("代官山 キッズカフェ");
        int before = server.store.images.size();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        photo("a.jpg", 0, 0);
        AddImageActivity add = start(AddImageActivity.class, new Intent().putExtra("spot_id", spot.id)).get();
        idle();
        // The file is deleted after it was picked but before the post, so the post has nothing to
        // read.
        new File(pick(add, 0).get(0)).delete();
        add.findViewById(R.id.postButton).performClick();
        // This dialog is kept so that the later wait can tell a new error dialog from this one.
        Dialog gone = ShadowDialog.getLatestDialog();
        assertTrue(gone.isShowing());

        // The file is written again so this second attempt fails only because the server is down.
        photo("a.jpg", 0, 0);
        AddImageActivity again = start(AddImageActivity.class, new Intent().putExtra("spot_id", spot.id)).get();
        idle();
        pick(again, 0);
        server.down = true;
        again.findViewById(R.id.postButton).performClick();
        // The dialog check compares against `gone`, so it passes only on a new error dialog after
        // the indicator hides.
        waitFor(() -> again.indicator.getVisibility() == View.GONE && ShadowDialog.getLatestDialog() != gone);
        // Neither failed attempt may add an image.
        assertEquals(before, server.store.images.size());
    }

    @Test
    public void aNewSpotWhosePhotoIsGoneOrWhoseServerIsOutOfReachKeepsItsForm() throws Exception {
        launch();
        String path = photo("shot.jpg", 0, 0);
        // The screen is opened as the picker would open it: mode 0, a position, the photo path,
        // and an empty place JSON object.
        AddSpotActivity add = start(AddSpotActivity.class, new Intent().putExtra("mode", 0).putExtra("lat", 35.7101)
                .putExtra("lng", 139.8107).putExtra("postImagePath", path).putExtra("place", "{}")).get();
        idle();
        add.spotName.setText("押上 授乳室");
        add.cstationCount.setText("1");
        add.spotAddress.setText("東京都墨田区押上1丁目");
        // The photo is removed after the form is filled, which is the first failure case.
        new File(path).delete();
        add.postButton.performClick();
        Dialog gone = ShadowDialog.getLatestDialog();
        assertTrue(gone.isShowing());
        // The button stays enabled so the same form can be posted again.
        assertTrue(add.postButton.isEnabled());

        photo("shot.jpg", 0, 0);
        server.down = true;
        add.postButton.performClick();
        // The wait needs all three conditions: the button enabled again, the indicator hidden, and
        // a new dialog.
        waitFor(() -> add.postButton.isEnabled() && add.indicator.getVisibility() == View.GONE && ShadowDialog.getLatestDialog() != gone);
        // The screen stays open with its form after the network failure.
        assertFalse(add.isFinishing());
    }

    @Test
    public void aPhotoWithGpsListsTheSpotsNearbyAndGoesToThePickedSpot() throws Exception {
        MainActivity main = launch();
        Store.Spot hikarie = spotNamed("渋谷ヒカリエ ベビー休憩室");
        // The photo lies 0.0002° of latitude north of the spot, about 22 m, since one degree of
        // latitude is about 111 km.
        String path = photo("shot.jpg", hikarie.lat + 0.0002, hikarie.lng);

        main.findViewById(R.id.menuButton).performClick();
        main.findViewById(R.id.imagePostButton).performClick();
        ImagePostActivity post = start(ImagePostActivity.class, next(ImagePostActivity.class)).get();
        // The only photo in the folder is picked, and the picker returns its absolute path.
        assertEquals(List.of(path), pick(post, 0));

        ListView list = post.findViewById(R.id.listView);
        // The adapter is set once the nearby-spot lookup has returned.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, post.findViewById(R.id.noteLabel).getVisibility());
        // Each row is a JSON object with the spot under the key "Spot"; row 0 is expected to be
        // the nearest.
        JSONObject nearest = (JSONObject) list.getAdapter().getItem(0);
        assertEquals(hikarie.id, nearest.getJSONObject("Spot").getInt("id"));
        list.performItemClick(null, 0, 0);
        assertTrue(post.isFinishing());
        // The detail is opened after a delay, so the looper is advanced before the intent is
        // looked for.
        later(400);
        Intent toDetail = next(SpotDetailActivity.class);
        assertEquals(hikarie.id, toDetail.getIntExtra("spot_id", 0));
        assertEquals(path, toDetail.getStringExtra("postImagePath"));

        // the detail passes the photo on to AddImageActivity, whose post stores it on the spot
        start(SpotDetailActivity.class, toDetail);
        // The detail starts AddImageActivity on a delay as well; 200 ms of looper time lets it
        // run.
        later(200);
        Intent toAddImage = next(AddImageActivity.class);
        assertEquals(path, toAddImage.getStringExtra("postImagePath"));
        AddImageActivity add = start(AddImageActivity.class, toAddImage).get();
        int before = server.store.images.size();
        // With the photo passed in, no picker is involved: the post is made at once.
        add.findViewById(R.id.postButton).performClick();
        waitFor(add::isFinishing);
        // The value at index `before` is the first image added by this post.
        Store.Image im = new ArrayList<>(server.store.images.values()).get(before);
        assertEquals(hikarie.id, im.spotId);
        assertTrue(isJpeg(im.jpeg));
    }

    @Test
    public void withNoSpotNearbyThePhotoGoesWithANewSpotAtTheLastLocation() throws Exception {
        // the device knows where it is (no GPS in the photo); no spot lies within 1 km of it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.7101);
        here.setLongitude(139.8107);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MainActivity main = launch();
        // Latitude 0 means `photo` writes no GPS tags, so the device location is used instead.
        String path = photo("shot.jpg", 0, 0);

        main.findViewById(R.id.menuButton).performClick();
        main.findViewById(R.id.cameraPostButton).performClick();
        Intent toPost = next(ImagePostActivity.class);
        // The camera button marks its intent with tag 1, which the image-post button's intent is
        // not checked for.
        assertEquals(1, toPost.getIntExtra("tag", 0));
        ImagePostActivity post = start(ImagePostActivity.class, toPost).get();
        pick(post, 0);
        // With no nearby spot, the place selection is shown instead of the list.
        waitFor(() -> post.findViewById(R.id.selectPlace).getVisibility() == View.VISIBLE);
        later(200);
        Intent toPicker = next(PlacePickerActivity.class);
        // The photo path is forwarded to the picker, which passes it on to AddSpotActivity.
        assertEquals(path, toPicker.getStringExtra("postImagePath"));
        PlacePickerActivity picker = start(PlacePickerActivity.class, toPicker).get();
        idle();
        // Deciding without a search keeps the position the picker started with.
        picker.findViewById(R.id.decideButton).performClick();
        AddSpotActivity add = start(AddSpotActivity.class, next(AddSpotActivity.class)).get();
        idle();
        ((EditText) add.findViewById(R.id.spotName)).setText("押上 授乳室");
        ((EditText) add.findViewById(R.id.cstationCount)).setText("1");
        ((EditText) add.findViewById(R.id.spotAddress)).setText("東京都墨田区押上1丁目");
        ((EditText) add.findViewById(R.id.imageComment)).setText("入口");
        add.findViewById(R.id.postButton).performClick();
        waitFor(add::isFinishing);

        Store.Spot spot = spotNamed("押上 授乳室");
        // A tolerance of 1e-4 degrees is about 11 m of latitude.
        assertEquals(35.7101, spot.lat, 1e-4);
        assertEquals(139.8107, spot.lng, 1e-4);
        List<Store.Image> images = new ArrayList<>();
        for (Store.Image i : server.store.images.values()) {
            if (i.spotId == spot.id) images.add(i);
        }
        // Exactly one image must be tied to the new spot, and it carries the comment typed on the
        // spot form.
        assertEquals(1, images.size());
        assertEquals("入口", images.get(0).comment);
        assertTrue(isJpeg(images.get(0).jpeg));
    }

    @Test
    public void myWorkerSucceedsWhenWorkManagerRunsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the app's own process (WorkManager runs work at once only there)
        ShadowApplication.setProcessName(context.getApplicationInfo().processName);
        // A single-thread executor runs the work off the test thread, so the test waits for a
        // finished state instead of assuming it.
        WorkManager.initialize(context, new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
        OneTimeWorkRequest request = OneTimeWorkRequest.from(MyWorker.class);
        WorkManager wm = WorkManager.getInstance(context);
        wm.enqueue(request);
        waitFor(() -> wm.getWorkInfoById(request.getId()).get().getState().isFinished());
        // Any finished state satisfies the wait, so this line separates success from failure or
        // cancellation.
        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(request.getId()).get().getState());
    }

    // ---- the host's part and small lookups ----

    /** The next started screen of that type (others started meanwhile are skipped). */
    private static Intent next(Class<?> type) {
        // Started intents are drained in order and any of another type are consumed, so a later
        // call cannot find them again.
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Implicit intents have no component and are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        // The queue ran empty without a match.
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Lets delayed main-thread work run. */
    private static void later(long ms) {
        // The paused main looper's clock moves forward by `ms`, and tasks due in that window run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A small picture in the device's pictures folder, with GPS in its EXIF when lat is not 0. */
    private static String photo(String name, double lat, double lng) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The folder may not exist yet in the test file system.
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff70c0f9);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A name ending in ".png" gives a PNG file; any other name gives JPEG at quality 90.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A latitude of exactly 0 is taken as "no GPS", so `lng` is ignored then.
        if (lat != 0) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setLatLong(lat, lng);
            exif.saveAttributes();
        }
        // The absolute path is what the picker and the screens pass around, so tests compare
        // against it.
        return file.getAbsolutePath();
    }

    /** Plays the user in the photo picker the screen opened: taps the grid cells, then OK. */
    private static List<String> pick(Activity screen, int... cells) {
        // The screen must already have started the picker; `next` throws if it has not.
        Intent toPicker = next(PhotoPickerActivity.class);
        PhotoPickerActivity picker = start(PhotoPickerActivity.class, toPicker).get();
        AdapterView<?> grid = picker.getWindow().getDecorView().findViewWithTag("grid");
        for (int cell : cells) {
            // Each cell index is used as both position and id of the tapped grid item.
            grid.performItemClick(null, cell, cell);
        }
        picker.getWindow().getDecorView().findViewWithTag("ok").performClick();
        Intent result = shadowOf(picker).getResultIntent();
        // The original picker intent is passed back so the screen receives the result under its
        // own request.
        shadowOf(screen).receiveResult(toPicker, shadowOf(picker).getResultCode(), result);
        // The selected paths come back in the "select_result" string list extra.
        return result.getStringArrayListExtra("select_result");
    }

    private Store.Spot spotNamed(String name) {
        // The first stored spot with this exact name is returned.
        for (Store.Spot s : server.store.spots.values()) {
            if (s.name.equals(name)) return s;
        }
        throw new AssertionError("no spot " + name);
    }

    private static boolean isJpeg(byte[] b) {
        // JPEG data begins with the bytes 0xFF 0xD8; null or data of two bytes or fewer is
        // rejected.
        return b != null && b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
    }
}
