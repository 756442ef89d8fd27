/*
 * Shows an intro screen for adding a baby's age, with a close button and a next button, and logs a
 * Firebase event each time it is created. Close finishes the screen. Next opens SettingAgeActivity
 * for a result, and when that screen returns RESULT_OK this one finishes too, so the user goes
 * back past both screens.
 */
package jp.solrevel.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AgeActivity extends AppCompatActivity {

    /**
     * The only request code used; onActivityResult matches it to decide whether to finish.
     */
    private static final int REQUEST_CLOSE = 1;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * One listener is shared by both buttons and dispatches on the clicked view's id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;
            switch (view.getId()) {
                case R.id.closeButton:
                    finish();
                    break;
                case R.id.nextButton:
                    intent = new Intent(getApplication(), SettingAgeActivity.class);
                    // Started for REQUEST_CLOSE, so an OK result from the age setting screen also
                    // closes this screen.
                    startActivityForResult(intent, REQUEST_CLOSE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_age);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The bundled font is needed to draw the close glyph set on the button below.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "solrevel.ttf");

        Button button = (Button) this.findViewById(R.id.closeButton);
        button.setTypeface(typeface);
        button.setText("☓");
        button.setOnClickListener(mClickListener);
        button = (Button) this.findViewById(R.id.nextButton);
        button.setOnClickListener(mClickListener);
        //月齢選択画面が表示されたらログを取る
        mFirebaseAnalytics.logEvent("月齢が追加されました画面開く", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancel from the age setting screen, leave this
        // screen open.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == REQUEST_CLOSE) finish();
                break;
            default:
                break;
        }
    }
}
