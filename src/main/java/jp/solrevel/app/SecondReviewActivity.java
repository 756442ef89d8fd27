/*
 * Asks the user to rate the app and routes the answer. The later and close buttons log an
 * analytics event and close the screen, while the yes button reads the rating bar and opens the
 * store listing for four stars or more, or otherwise a prefilled support email. Either launch is
 * started for a result, and onActivityResult closes the screen when it returns, whatever the
 * outcome.
 */
package jp.solrevel.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class SecondReviewActivity extends AppCompatActivity {
  /**
   * Request codes that let onActivityResult tell the support email apart from the store listing;
   * both lead to finish.
   */
  private static final int REQUEST_CONTACT = 1;
  private static final int REQUEST_YES = 2;
  AppController app;
  private FirebaseAuth mAuth;
  public FirebaseAnalytics mFirebaseAnalytics;
  public Tracker mTracker;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_second_review);

    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    //Google Analyticsトラッカーの取得。
    app = (AppController)getApplication();
    // Analytics handles are set here before any button can be tapped, since the click listener
    // uses them.
    mTracker = app.getDefaultTracker();

    // [START initialize_auth]
    mAuth = FirebaseAuth.getInstance();
    // [END initialize_auth]
    // フォントセット
    Typeface font = Typeface.createFromAsset(getAssets(), "solrevel.ttf");
    
    // ここから３つのボタンに関する処理
    Button closeButton = (Button) findViewById(R.id.closeButton);
    closeButton.setTypeface(font);
    // This glyph is drawn with solrevel.ttf, which is set just above.
    closeButton.setText("\u2613");
    // One shared listener handles all three buttons and tells them apart by view ID.
    closeButton.setOnClickListener(mClickListener);
    Button yesButton = (Button) findViewById(R.id.yesButton);
    yesButton.setOnClickListener(mClickListener);
    Button noButton = (Button) findViewById(R.id.noButton);
    noButton.setOnClickListener(mClickListener);

    //versionName
    String versionName = AppController.GetVersionName(this);

    //バージョンに関する文言設定
    TextView versionView = (TextView) findViewById(R.id.versionLabel);
    // The label shows the installed version name, for example Ver.2.0 にアップデート! for a version name
    // of 2.0.
    versionView.setText("Ver." + versionName + " にアップデート!");
  }  


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    
    // Any result code, including a cancel, closes the screen, so returning from the store or the
    // mail app ends the prompt.
    if (requestCode == REQUEST_CONTACT) {
      finish();

    } else if (requestCode == REQUEST_YES) {
      finish();
    }
  }


  // OnClickListenerをprivateで作成
  private View.OnClickListener mClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      String tag;
      switch (v.getId()) {
        case R.id.noButton:
          tag = "応援しますかからあとで";
          mFirebaseAnalytics.logEvent(tag, null);
          mTracker.send(new HitBuilders.EventBuilder()
              .setCategory("応援しますか")
              .setAction("あとで")
              .build());
          finish();
          break;
        case R.id.closeButton:
          tag = "応援しますかから閉じる";
          mFirebaseAnalytics.logEvent(tag, null);
          mTracker.send(new HitBuilders.EventBuilder()
              .setCategory("応援しますか")
              .setAction("閉じる")
              .build());
          finish();
          break;
        case R.id.yesButton:
          // レビュー判定
          RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
          Log.d("debug", "rating = " + ratingBar.getRating());

          // The threshold is inclusive: a rating of 4.0 goes to the store, while 3.5 goes to the
          // email branch.
          if (ratingBar.getRating() >= 4) {
            try {
              // The market scheme URI names this app's package; any failure to start it is only
              // printed, and the screen stays open.
              Uri uri = Uri.parse("market://details?id="
                  + getPackageName());
              Intent i = new Intent(Intent.ACTION_VIEW, uri);
              startActivityForResult(i, REQUEST_YES);
            } catch (Exception e) {
              e.printStackTrace();
            }
          } else {
            // メールアプリ起動
            Intent email = new Intent();
            email.setAction(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email.
            email.setType("message/rfc822");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@contact.example"});
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.お問い合わせ));
            String mailText = "☆を４つ以上付けられない理由は何ですか?\n"
                + "より良いアプリになるようご協力お願いします。\n\n\n\n\n\n";
            // A footer after the blank lines gives support the diagnostic details gathered below;
            // the user ID is added only when someone is signed in.
            mailText += "---------------\n";
            // objectId(FirebaseのユーザーID)
            FirebaseUser currentUser = mAuth.getCurrentUser();
            if (currentUser != null) {
              mailText += "objectId : " + mAuth.getCurrentUser().getUid() + "\n";
            }
            // osバージョン
            mailText += "SDK : " + Build.VERSION.SDK_INT + "\n";
            // 端末機種
            mailText += "MODEL : " + android.os.Build.MODEL + "\n";
            // versionCode
            int versionCode = AppController.GetVersionCode(SecondReviewActivity.this);
            mailText += "versionCode : " + versionCode + "\n";
            // versionName
            String versionName = AppController.GetVersionName(SecondReviewActivity.this);
            mailText += "versionName : " + versionName + "\n";
            mailText += "---------------\n";

            email.putExtra(Intent.EXTRA_TEXT, mailText);
            // With no app to handle the email intent, a dialog explains that mail cannot be sent,
            // and the screen stays open.
            try {
              startActivityForResult(email, REQUEST_CONTACT);
            } catch (ActivityNotFoundException e) {
              e.printStackTrace();
              AlertDialog.Builder alertDialog = new AlertDialog.Builder(SecondReviewActivity.this);
              alertDialog.setTitle(getString(R.string.お問い合わせ))
                      .setMessage(getString(R.string.メールを送信できる環境にはありません))
                      .setPositiveButton("OK", null)
                      .show();
            }
          }
          break;
      }
    }
  };
  
}
