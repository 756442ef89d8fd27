/*
 * Shows a feedback prompt with close, yes and no buttons, and logs each choice to Firebase and
 * Google Analytics through one shared click listener. Close ends the screen at once. Yes starts
 * SecondReviewActivity, and no opens a mail composer filled in with a contact subject and device
 * and app details. Both launches use startActivityForResult, and onActivityResult finishes this
 * activity when either returns, whatever the result code. If no app can handle the mail intent, an
 * alert is shown and the screen stays open.
 */
package jp.solrevel.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

public class FirstReviewActivity extends AppCompatActivity {

    AppController app;
    public FirebaseAnalytics mFirebaseAnalytics;
    public Tracker mTracker;
    /**
     * Used only to add the signed-in user's uid to the mail body.
     */
    private FirebaseAuth mAuth;

    /**
     * These request codes let onActivityResult tell the mail composer and SecondReviewActivity
     * apart, though both lead to finish().
     */
    private static final int REQUEST_CONTACT = 1;
    private static final int REQUEST_YES = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_review);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Obtain the shared Tracker instance.
        app = (AppController)getApplication();
        mTracker = app.getDefaultTracker();

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        // The font is loaded from the app's assets and applied only to the close button.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "solrevel.ttf");

        Button closeBtn = (Button)findViewById(R.id.closeButton);
        closeBtn.setTypeface(typeface);
        // This character is drawn with the bundled solrevel.ttf set just above, so it must exist in
        // that font.
        closeBtn.setText("\u2613");
        closeBtn.setOnClickListener(mClickListener);

        Button yesBtn = (Button)findViewById(R.id.yesButton);
        yesBtn.setOnClickListener(mClickListener);

        Button noBtn = (Button)findViewById(R.id.noButton);
        noBtn.setOnClickListener(mClickListener);

        // Firebase Analytics
        mFirebaseAnalytics.logEvent("役に立ってますか画面開く", null);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AlertDialog.Builder alertDlg;
            // Dispatches on the clicked view's id. All three buttons share this listener, and any
            // other id matches no case and does nothing.
            switch (v.getId()) {
                case R.id.closeButton:
                    // Firebase Analytics
                    mFirebaseAnalytics.logEvent("お役に立ってますかから閉じる", null);

                    // Google Analytics
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("お役に立ってますか")
                            .setAction("閉じる")
                            .build());

                    finish();
                    break;
                case R.id.yesButton:
                    // Firebase Analytics
                    mFirebaseAnalytics.logEvent("お役に立ってますかからはい", null);

                    // Google Analytics
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("お役に立ってますか")
                            .setAction("はい")
                            .build());

                    Intent yesIntent = new Intent(getApplication(), SecondReviewActivity.class);
                    startActivityForResult(yesIntent, REQUEST_YES);

                    break;
                case R.id.noButton:

                    // Firebase Analytics
                    mFirebaseAnalytics.logEvent("お役に立ってますかからいいえ", null);

                    // Google Analytics
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("お役に立ってますか")
                            .setAction("いいえ")
                            .build());

                    //メール起動
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    // The message/rfc822 type narrows the handlers Android offers to apps that
                    // accept email messages.
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@service.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.お問い合わせ));
                    // The blank lines leave room for the user's own text above the separator block
                    // of diagnostic details.
                    String  body = "ご不満な点は何ですか?\n"+ "より良いアプリになるようご協力お願いします。\n\n\n\n\n\n";
                    body += "---------------\n";
                    // The uid line is written only when a user is signed in, so the mail can still
                    // be prepared without one.
                    if (mAuth.getCurrentUser() != null)
                        body += "objectId : " + mAuth.getCurrentUser().getUid() + "\n";
                    body += "SDK : " + Build.VERSION.SDK_INT  + "\n";
                    body += "MODEL : " + Build.MODEL + "\n";
                    body += "versionCode : " + AppController.GetVersionCode(FirstReviewActivity.this) + "\n";
                    body += "versionName : " + AppController.GetVersionName(FirstReviewActivity.this) + "\n";
                    body += "---------------\n";
                    intent.putExtra(Intent.EXTRA_TEXT, body);
                    try {
                        // Launching for a result means that returning from the mail app reaches
                        // onActivityResult with REQUEST_CONTACT, which closes this screen.
                        startActivityForResult(intent, REQUEST_CONTACT);
                    }catch (ActivityNotFoundException e){
                        e.printStackTrace();
                        // When no mail-capable app is installed, the user sees this alert instead
                        // and the activity stays open.
                        alertDlg = new AlertDialog.Builder(FirstReviewActivity.this);
                        alertDlg.setTitle(getString(R.string.お問い合わせ));
                        alertDlg.setMessage(getString(R.string.メールを送信できる環境にはありません));
                        alertDlg.setPositiveButton("OK",null);
                        alertDlg.show();
                    }
                    break;
            }
        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unknown request codes are ignored. For the two known codes neither the result code nor
        // the data is checked, so cancelling the mail or the second screen still closes this one.
        switch(requestCode){
            case REQUEST_CONTACT:
                finish();
                break;
            case REQUEST_YES:
                // SecondReviewActivityがfinishしてきた場合ここが呼ばれる
                finish();
                break;
        }
    }
}
