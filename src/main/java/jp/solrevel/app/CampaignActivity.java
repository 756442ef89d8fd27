/*
 * Shows one campaign passed as a JSON string in the "campaign" extra: its image, plus buttons
 * chosen by whether it has a url. Opening the screen logs the campaign title to Firebase Analytics
 * and to the analytics tracker from AppController. With an empty url only the OK button shows.
 * Otherwise the close and link buttons show, and clickLink logs again, opens the url in a viewing
 * app and finishes. onCreate stores the parsed JSON and the trackers in fields that clickLink
 * reads later.
 */
package jp.solrevel.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignActivity extends AppCompatActivity {

    JSONObject campaign = null;
    AppController app;
    private Tracker mTracker;
    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaign);
        Intent intent = getIntent();
        String text = intent.getStringExtra("campaign");
        try {
            campaign = new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
            // On unparsable JSON it returns after the layout is set, so the views keep their
            // layout defaults.
            return;
        }

        Button button;
        ImageView imageView;
        app = (AppController) this.getApplication();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mTracker = app.getDefaultTracker();
        // A missing key throws JSONException and skips the rest of this block, e.g. no "url"
        // leaves the buttons and image unset.
        try {
            //firebaseログ取得
            mFirebaseAnalytics.logEvent("キャンペーン_" + campaign.getString("title"), null);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("キャンペーン")
                    .setAction(campaign.getString("title"))
                    .build());

            if (campaign.getString("url").equals("")) {
                this.findViewById(R.id.closeButton).setVisibility(View.GONE);
                this.findViewById(R.id.linkButton).setVisibility(View.GONE);
            } else {
                this.findViewById(R.id.okButton).setVisibility(View.GONE);
                button = (Button) this.findViewById(R.id.linkButton);
                // An empty "link_title" falls back to "OK" as the label.
                button.setText(campaign.getString("link_title").equals("") ? "OK" : campaign.getString("link_title"));
            }
            imageView = (ImageView) this.findViewById(R.id.imageView);
            // The placeholder shows until the image loads, and DiskCacheStrategy.ALL caches the
            // data on disk for later openings.
            Glide.with(this).load(campaign.getString("image_url")).placeholder(R.drawable.placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void clickClose(View view) {
        finish();
    }

    public void clickOK(View view) {
        finish();
    }

    public void clickLink(View view) {
        String url;
        try {
            url = campaign.getString("url");
            // With an empty url nothing happens and the screen stays open.
            if (!url.equals("")) {
                //firebaseログ取得
                mFirebaseAnalytics.logEvent("キャンペーン_" + campaign.getString("title") + "_リンク開く", null);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("キャンペーン")
                        .setAction(campaign.getString("title"))
                        .setLabel("リンク開く")
                        .build());

                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                // Finishing after the viewer starts means returning from it does not show the
                // campaign again.
                this.finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
