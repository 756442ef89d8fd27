/*
 * Drives the member flows against the test server: the member page and product pages in WebViews,
 * joining through SMS or the LINE login screen, taking over an existing member by phone number,
 * and refusing a wrong SMS code. Helpers from AccountTest start activities from the intents that
 * were recorded, read dialogs and text views, and edit the server's user record. joinBySms goes
 * from Settings through PointActivity to SMSActivity and passes SMSActivity's result back to
 * PointActivity with receiveResult, because each activity is started separately. The join tests
 * then wait for the WebView to load a URL, as the sign that PointActivity has handled the result.
 */
package jp.solrevel.app;

import static jp.solrevel.app.AccountTest.dialog;
import static jp.solrevel.app.AccountTest.message;
import static jp.solrevel.app.AccountTest.openSetting;
import static jp.solrevel.app.AccountTest.serverSide;
import static jp.solrevel.app.AccountTest.started;
import static jp.solrevel.app.AccountTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginActivity;
import com.linecorp.linesdk.auth.LineLoginApi;

import java.util.TimeZone;

import org.junit.Test;

import stubserver.Store;

/** The member page and products, joining by SMS or LINE, taking over a member. */
public class MembershipTest extends AppTest {

    @Test
    public void memberPageProductMailAndRegistration() {
        MainActivity main = launch();
        // Tapping the face opens PointActivity. started returns the intent it was launched with,
        // and start runs it.
        main.findViewById(R.id.face).performClick();
        PointActivity point = start(PointActivity.class, started(main, PointActivity.class)).get();
        WebView web = point.findViewById(R.id.webView);
        String tz = TimeZone.getDefault().getID();
        // The member page URL carries the device's time zone id and the Firebase uid.
        assertEquals("https://service.example/products?time_zone=" + tz + "&firebase_id=" + uid(), shadowOf(web).getLastLoadedUrl());

        // a product link of the page (Pages.page "products")
        String link = "https://service.example/products/view/1?time_zone=" + Uri.encode(tz);
        // A true result means the client handles the link itself and opens a new screen instead of
        // loading it in place.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent toProduct = started(point, PointWebActivity.class);
        // firebase_id is added after the link's own query before the link is passed on as the
        // pageUrl extra.
        assertEquals(link + "&firebase_id=" + uid(), toProduct.getStringExtra("pageUrl"));
        PointWebActivity product = start(PointWebActivity.class, toProduct).get();
        WebView page = product.findViewById(R.id.webView);
        assertEquals(link + "&firebase_id=" + uid(), shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();

        // a non-member's product page offers registration
        client.shouldOverrideUrlLoading(page, "solrevel://regist");
        PointActivity regist = start(PointActivity.class, started(product, PointActivity.class)).get();
        assertEquals(regist.getString(R.string.会員登録), regist.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, regist.findViewById(R.id.scrollView).getVisibility());

        // a member with the points gets the exchange link: a mail
        serverSide(server, main, u -> {
            u.phone = "+819011110000";
            u.sns = "phone";
            u.point = 120;
        });
        // The product title is URL-encoded in the link and expected back, decoded, in the mail
        // subject.
        client.shouldOverrideUrlLoading(page, "solrevel://mailto?title=" + Uri.encode("ベビーおしりふき 1パック"));
        // Pops the next intent the product activity started, which is the mail.
        Intent mail = shadowOf(product).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@service.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(product.getString(R.string.ポイント交換) + " : ベビーおしりふき 1パック", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body names the member by uid, so the exchange can be matched to the account.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("objectId : " + uid()));
    }

    @Test
    public void joinBySmsRegistersAndMenuShowsTheMember() {
        MainActivity main = launch();
        // the server's user moved on since the menu was drawn (points earned, a name set)
        Store.User u = server.store.users.get(uid());
        // The name and points are changed while holding the store's lock.
        synchronized (server.store) {
            u.name = "ひなママ";
            u.point = 30;
        }
        PointActivity point = joinBySms(main, "+819012345678");
        // A loaded URL means PointActivity has finished handling the SMS result.
        waitFor(() -> shadowOf((WebView) point.findViewById(R.id.webView)).getLastLoadedUrl() != null);
        assertEquals("+819012345678", u.phone);
        assertEquals("phone", u.sns);
        assertEquals(point.getString(R.string.会員登録が完了しました), message(dialog()));
        // the menu shows the member the server answered
        assertEquals("ひなママ", text(main, R.id.nickname));
        assertEquals("30", text(main, R.id.pointButton));
    }

    @Test
    public void memberTakeover() {
        MainActivity main = launch();
        // Reusing the seeded user's phone number makes the join run into an existing member.
        Store.User seeded = server.store.users.get("seed-mama-1");
        String phone = seeded.phone;
        PointActivity point = joinBySms(main, phone);
        // The join is stopped by the alreadyRegisted dialog, which offers the takeover.
        waitFor(() -> point.getString(R.string.alreadyRegisted).equals(message(dialog())));
        // The positive button accepts the takeover.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf((WebView) point.findViewById(R.id.webView)).getLastLoadedUrl() != null);
        Store.User u = server.store.users.get(uid());
        // After the takeover, this uid's user carries the seeded member's name and points, and the
        // menu shows them.
        assertEquals(seeded.name, u.name);
        assertEquals(seeded.name, text(main, R.id.nickname));
        assertEquals(String.valueOf(u.point), text(main, R.id.pointButton));
        assertTrue(u.point > 0);
    }

    @Test
    public void joinByLine() {
        MainActivity main = launch();
        SettingActivity setting = openSetting(main);
        setting.findViewById(R.id.memberRL).performClick();
        PointActivity point = start(PointActivity.class, started(setting, PointActivity.class)).get();
        // the LINE button, after the SMS one
        ((ViewGroup) point.findViewById(R.id.postButton).getParent()).getChildAt(1).performClick();
        Intent toLine = started(point, LineLoginActivity.class);
        LineLoginActivity line = start(LineLoginActivity.class, toLine).get();
        // Clicking the view tagged "login" completes the LINE login and sets the activity's
        // result.
        line.getWindow().getDecorView().findViewWithTag("login").performClick();
        Intent result = shadowOf(line).getResultIntent();
        // The login result is handed to PointActivity by hand, as in joinBySms.
        shadowOf(point).receiveResult(toLine, shadowOf(line).getResultCode(), result);
        waitFor(() -> shadowOf((WebView) point.findViewById(R.id.webView)).getLastLoadedUrl() != null);
        LineProfile profile = LineLoginApi.getLoginResultFromIntent(result).getLineProfile();
        Store.User u = server.store.users.get(uid());
        // The LINE user id is stored in the phone field, with sns "line".
        assertEquals(profile.getUserId(), u.phone);
        assertEquals("line", u.sns);
        assertEquals(point.getString(R.string.会員登録が完了しました), message(dialog()));
    }

    @Test
    public void wrongSmsCodeIsRefused() {
        launch();
        // SMSActivity is started on its own with no caller, so only its own state is checked.
        SMSActivity sms = start(SMSActivity.class, new Intent()).get();
        ((EditText) sms.findViewById(R.id.phoneNumber)).setText("+819012345678");
        sms.findViewById(R.id.postButton).performClick();
        // Lets the number submission finish so that PhoneAuthProvider.lastCode holds the sent
        // code.
        idle();
        EditText code = sms.findViewById(R.id.code);
        // Chooses whichever of the two codes differs from the sent one, so the entered code is
        // always wrong.
        code.setText("000000".equals(PhoneAuthProvider.lastCode) ? "111111" : "000000");
        sms.findViewById(R.id.postButton).performClick();
        waitFor(() -> code.getError() != null);
        assertEquals("Invalid code.", code.getError().toString());
        // After the refusal, the button stays disabled, the screen stays open and the Firebase
        // user has no phone number.
        assertFalse(sms.findViewById(R.id.postButton).isEnabled());
        assertFalse(sms.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
    }

    /** Settings -> join -> SMS: the number, then the code the SMS brought; the result goes back to PointActivity. */
    private PointActivity joinBySms(MainActivity main, String phone) {
        SettingActivity setting = openSetting(main);
        setting.findViewById(R.id.memberRL).performClick();
        // The member row in Settings opens PointActivity, and its post button starts SMSActivity.
        PointActivity point = start(PointActivity.class, started(setting, PointActivity.class)).get();
        point.findViewById(R.id.postButton).performClick();
        Intent toSms = started(point, SMSActivity.class);
        SMSActivity sms = start(SMSActivity.class, toSms).get();
        ((EditText) sms.findViewById(R.id.phoneNumber)).setText(phone);
        sms.findViewById(R.id.postButton).performClick();
        // Lets the number submission finish before the sent code is read.
        idle();
        ((EditText) sms.findViewById(R.id.code)).setText(PhoneAuthProvider.lastCode);
        sms.findViewById(R.id.postButton).performClick();
        // SMSActivity finishes once the code is accepted, and only then are its result code and
        // intent set.
        waitFor(sms::isFinishing);
        // Forwards SMSActivity's result to PointActivity, which records the join with the server.
        shadowOf(point).receiveResult(toSms, shadowOf(sms).getResultCode(), shadowOf(sms).getResultIntent());
        return point;
    }
}
