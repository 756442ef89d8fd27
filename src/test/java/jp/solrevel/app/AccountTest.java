/*
 * Drives the account screens under Robolectric as a person would, against the in-process stub
 * server. Each test launches MainActivity, taps a button, builds the screen that tap queued and
 * checks both its views and the user stored on the server. Started screens do not run by
 * themselves: started takes the matching Intent from the queue, start builds the activity, and
 * results are handed back with receiveResult. serverSide changes the stored user under the store's
 * lock and then makes the app load it again.
 */
package jp.solrevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.LocalDate;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.Store;

/** Notices, settings, name, face icon and baby's age, opened from the menu as a person does. */
public class AccountTest extends AppTest {

    @Test
    public void noticesListAndTapOpensSpotWithThankYou() {
        MainActivity main = launch();
        // A new user has unread notices, so the menu badge starts visible.
        assertEquals(View.VISIBLE, main.badge.getVisibility());
        main.findViewById(R.id.noticeButton).performClick();
        // Launch also queues other screens, and started skips past them to the notices screen.
        NotificationActivity notices = start(NotificationActivity.class, started(main, NotificationActivity.class)).get();
        ListView list = notices.findViewById(R.id.listView);
        // The adapter is set only after the server's reply reaches the main looper.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(server.store.notices.size(), list.getAdapter().getCount());
        // the server marked them read: the reply's user clears the menu's badge
        assertEquals(View.GONE, main.badge.getVisibility());

        // newest first: the notice about spot 1, unread
        View cell = list.getAdapter().getView(0, null, list);
        // The arrow marks a row that is still unread.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.arrow).getVisibility());
        list.performItemClick(cell, 0, 0);
        Intent spot = started(notices, SpotDetailActivity.class);
        assertEquals(1, spot.getIntExtra("spot_id", 0));
        assertTrue(spot.getBooleanExtra("isThankYou", false));
        // read now: the second open has no thank-you
        list.performItemClick(cell, 0, 0);
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(started(notices, SpotDetailActivity.class).getBooleanExtra("isThankYou", true));
    }

    @Test
    public void withTheServerDownNoticesStopSpinningAndASwitchKeepsItsSavedState() {
        MainActivity main = launch();
        SettingActivity setting = openSetting(main);
        // Set before the notices screen starts, so its request fails.
        server.down = true;
        main.findViewById(R.id.noticeButton).performClick();
        long before = volleyThreads();
        ActivityController<NotificationActivity> notices = start(NotificationActivity.class, started(main, NotificationActivity.class));
        waitFor(() -> notices.get().indicator.getVisibility() == View.GONE);
        // Destroying the screen must stop its queue, and the thread count then falls back to the
        // earlier value.
        notices.pause().stop().destroy();
        waitFor(() -> volleyThreads() == before);

        Switch good = setting.findViewById(R.id.goodSwitch);
        boolean saved = good.isChecked();
        // With the server down the change cannot be saved, so the switch returns to its saved
        // state once its indicator hides.
        good.setChecked(!saved);
        waitFor(() -> setting.goodIndicator.getVisibility() == View.GONE);
        assertEquals(saved, good.isChecked());
    }

    @Test
    public void settingsShowTheUserSwitchNoticesAndLeave() {
        MainActivity main = launch();
        // A birth five months back and a phone login; the phone is what turns the member row into
        // the leave entry checked below.
        Store.User u = serverSide(server, main, x -> {
            x.name = "あおいママ";
            x.birth = LocalDate.now().minusMonths(5).toString();
            x.phone = "+819011110000";
            x.sns = "phone";
        });
        SettingActivity setting = openSetting(main);
        assertEquals("あおいママ", text(setting, R.id.nameLabel));
        // The age label counts whole months from the birth date, here five.
        assertEquals(setting.getString(R.string.perMonth, "5"), text(setting, R.id.ageLabel));
        assertEquals(setting.getString(R.string.退会する), text(setting, R.id.memberTextView));

        Switch good = setting.findViewById(R.id.goodSwitch);
        Switch comment = setting.findViewById(R.id.commentSwitch);
        assertTrue(good.isChecked() && comment.isChecked());
        good.performClick();
        // The wait covers both the server flag and the hidden indicator, because the reply updates
        // them at different moments.
        waitFor(() -> !u.isGood && setting.findViewById(R.id.goodIndicator).getVisibility() == View.GONE);
        // Turning off the good switch must leave the comment flag on the server untouched.
        assertTrue(u.isComment);
        comment.performClick();
        waitFor(() -> !u.isComment && setting.findViewById(R.id.commentIndicator).getVisibility() == View.GONE);

        setting.findViewById(R.id.memberRL).performClick();
        // The first dialog asks for confirmation; pressing OK sends the leave request, and its
        // completion dialog follows.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> setting.getString(R.string.退会処理が完了しました).equals(message(dialog())));
        // Leaving clears the phone from the stored user.
        assertNull(u.phone);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK button posted, so the screen is finishing when checked.
        idle();
        assertTrue(setting.isFinishing());
    }

    @Test
    public void changeName() {
        MainActivity main = launch();
        SettingActivity setting = openSetting(main);
        setting.findViewById(R.id.nameRL).performClick();
        Intent toName = started(setting, SettingNameActivity.class);
        SettingNameActivity name = start(SettingNameActivity.class, toName).get();
        ((EditText) name.findViewById(R.id.nameEditText)).setText("  さくらママ ");
        name.findViewById(R.id.saveButton).performClick();
        waitFor(name::isFinishing);
        assertEquals("さくらママ", server.store.users.get(uid()).name);
        // Hands the name screen's result to settings as the framework would, which refreshes its
        // label and the main menu's nickname.
        shadowOf(setting).receiveResult(toName, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        assertEquals("さくらママ", text(setting, R.id.nameLabel));
        assertEquals("さくらママ", text(main, R.id.nickname));
    }

    @Test
    public void emptyNameIsRefused() {
        launch();
        // Started straight from an empty Intent, since this test only checks the check done on
        // saving.
        SettingNameActivity name = start(SettingNameActivity.class, new Intent()).get();
        ((EditText) name.findViewById(R.id.nameEditText)).setText("   ");
        name.findViewById(R.id.saveButton).performClick();
        assertEquals(name.getString(R.string.名前を入力して下さい), message(dialog()));
        assertTrue(name.findViewById(R.id.saveButton).isEnabled());
        assertFalse(name.isFinishing());
        // Nothing reaches the server: the new user's name is still null.
        assertNull(server.store.users.get(uid()).name);
    }

    @Test
    public void changeFaceIconMembersOnly() throws Exception {
        MainActivity main = launch();
        SettingActivity setting = openSetting(main);
        setting.findViewById(R.id.imageRL).performClick();
        SettingImageActivity image = start(SettingImageActivity.class, started(setting, SettingImageActivity.class)).get();
        // Without a phone the user is not a member, and the screen only shows this dialog.
        assertEquals(image.getString(R.string.画像変更するには会員登録が必要です), message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(image.isFinishing());

        // Adds a phone login on the server, then reloads the user so the app sees a member.
        serverSide(server, main, x -> {
            x.phone = "+819011110000";
            x.sns = "phone";
        });
        setting.findViewById(R.id.imageRL).performClick();
        SettingImageActivity member = start(SettingImageActivity.class, started(setting, SettingImageActivity.class)).get();
        // dialog() returns the latest dialog, which here is the one already dismissed; a new
        // dialog on this screen would be showing.
        assertFalse(dialog().isShowing());
        View face = member.findViewById(R.id.face3);
        // Each face view carries its face number as a tag, and that number is what gets saved.
        int n = (Integer) face.getTag();
        face.performClick();
        waitFor(member::isFinishing);
        assertEquals(n, server.store.users.get(uid()).face);
        assertEquals(Activity.RESULT_OK, shadowOf(member).getResultCode());
        // The app's cached user must carry the new face as well as the server.
        assertEquals(n, app().solrevelUser.getJSONObject("User").getInt("face"));
    }

    @Test
    public void babysAge() {
        MainActivity main = launch();
        SettingActivity setting = openSetting(main);
        setting.findViewById(R.id.ageRL).performClick();
        Intent toAge = started(setting, SettingAgeActivity.class);
        SettingAgeActivity age = start(SettingAgeActivity.class, toAge).get();
        assertEquals(age.getString(R.string.プレママ), text(age, R.id.ageLabel));
        ((SeekBar) age.findViewById(R.id.slider)).setProgress(4);
        assertEquals(age.getString(R.string.perMonth, "3"), text(age, R.id.ageLabel));
        age.findViewById(R.id.saveButton).performClick();
        waitFor(age::isFinishing);
        // The birth is saved as a date three months before today, in LocalDate's ISO form such as
        // 2024-01-15 style text.
        assertEquals(LocalDate.now().minusMonths(3).toString(), server.store.users.get(uid()).birth);
        shadowOf(setting).receiveResult(toAge, shadowOf(age).getResultCode(), shadowOf(age).getResultIntent());
        assertEquals(age.getString(R.string.perMonth, "3"), text(setting, R.id.ageLabel));
    }

    // ---- shared with MembershipTest ----

    /** The next started screen of this type (launch also opens the campaign and the like). */
    static Intent started(Activity from, Class<?> type) {
        // Drains the queue and drops every Intent of another type on the way, so each call
        // consumes what it passes.
        Intent i;
        while ((i = shadowOf(from).getNextStartedActivity()) != null) {
            // Intents without a component, such as links for other apps, are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        // fail throws AssertionError, so the return below is never reached.
        fail("not started: " + type.getSimpleName());
        return null;
    }

    /** Settings, from the menu's button. */
    static SettingActivity openSetting(MainActivity main) {
        main.findViewById(R.id.settingButton).performClick();
        return start(SettingActivity.class, started(main, SettingActivity.class)).get();
    }

    /** The server's user changes (as on another device), then MainActivity loads the user again. */
    static Store.User serverSide(StubServer server, MainActivity main, Consumer<Store.User> change) {
        // The live object in the store: changes made here are what the server sends from now on.
        Store.User u = server.store.users.get(uid());
        // The lock keeps the server's threads from reading a half-changed user.
        synchronized (server.store) {
            change.accept(u);
        }
        JSONObject before = app().solrevelUser;
        main.getSolrevelUser();
        // Each reload stores a new JSONObject, so a changed reference shows the reply has arrived.
        waitFor(() -> app().solrevelUser != before);
        return u;
    }

    static AlertDialog dialog() {
        // Can be a dialog that has already been dismissed, or null when none was ever shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog d) {
        // Returns null when there is no dialog, so a test can compare without a null check.
        return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
