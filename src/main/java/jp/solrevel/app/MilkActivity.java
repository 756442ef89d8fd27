/*
 * Shows one shop's details, taken from a HashMap in the launching intent, and lets the user close
 * the screen or open the shop's link. onCreate fills the name, address, phone, hours, holiday and
 * link views from that map. The link text it puts on linkButton is later read back by clickLink,
 * which logs a Firebase Analytics event with the url and starts an ACTION_VIEW intent for it.
 */
package jp.solrevel.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

public class MilkActivity extends AppCompatActivity {
    private static String TAG = "MilkActivity";
    Button linkButton;
    public FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_milk);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Intent intent = getIntent();
        String languageCode = intent.getStringExtra("languageCode");
        HashMap<String, Object> data = (HashMap<String, Object>) intent.getSerializableExtra("data");

        Log.d(TAG, data.toString());
        // ユーザーの言語に合わせて店名を切り替える
        TextView shopNameView = findViewById(R.id.shop_name);
        // Any language other than ja uses name_en when that key holds a value; ja, or a null
        // name_en, falls back to name. For example, languageCode "en" with name_en null shows
        // name.
        if (!languageCode.equals("ja") && data.get("name_en") != null) {
            shopNameView.setText(data.get("name_en").toString());
        } else {
            shopNameView.setText(data.get("name").toString());
        }
        TextView addressTextView = findViewById(R.id.addressTextView);
        addressTextView.setText(data.get("address").toString());
        TextView telTextView = findViewById(R.id.telTextView);
        telTextView.setText(data.get("tel").toString());
        TextView hoursTextView = findViewById(R.id.hoursTextView);
        hoursTextView.setText(data.get("business_hours").toString());
        TextView holidayTextView = findViewById(R.id.holidayTextView);
        holidayTextView.setText(data.get("holiday").toString());
        linkButton = findViewById(R.id.linkButton);
        linkButton.setText(data.get("url").toString());
    }

    public void clickClose(View view) {
        finishAfterTransition();
    }

    public void clickLink(View view) {
        // Empty button text means there is no link, so nothing is logged or opened; otherwise the
        // text is parsed as a Uri, logged as the url parameter, then viewed.
        if (!linkButton.getText().toString().equals("")) {
            Uri uri = Uri.parse(linkButton.getText().toString());
            Bundle params = new Bundle();
            params.putString("url", uri.toString());
            mFirebaseAnalytics.logEvent("液体ミルク取扱店リンク", params);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
}
