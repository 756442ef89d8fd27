// Plain stand-in screen for LINE login (declared in the app's manifest), written from the app's callers
// (PointActivity): no LINE here. "ログイン" (tag "login") returns RESULT_OK with a LINE profile: a generated
// user id and a display name made from it; "キャンセル" (tag "cancel") returns a cancel.
package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linecorp.linesdk.LineApiResponseCode;

import java.util.UUID;

/**
 * A local two-button screen that contacts no LINE server, unlike the LINE SDK's login, which
 * authenticates through LINE; the channel id put in the intent is never read.
 */
public class LineLoginActivity extends Activity {

    static final String EXTRA_CHANNEL_ID = "line_channel_id";
    static final String EXTRA_RESPONSE_CODE = "line_response_code";
    static final String EXTRA_USER_ID = "line_user_id";
    static final String EXTRA_DISPLAY_NAME = "line_display_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("LINE ログイン (stand-in)");
        layout.addView(title);

        Button login = new Button(this);
        login.setTag("login");
        login.setText("ログイン");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(EXTRA_RESPONSE_CODE, LineApiResponseCode.SUCCESS.name());
                String userId = "U" + UUID.randomUUID().toString().replace("-", "");
                data.putExtra(EXTRA_USER_ID, userId);
                data.putExtra(EXTRA_DISPLAY_NAME, "LINEユーザー" + userId.substring(1, 5));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        layout.addView(login);

        Button cancel = new Button(this);
        cancel.setTag("cancel");
        cancel.setText("キャンセル");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(EXTRA_RESPONSE_CODE, LineApiResponseCode.CANCEL.name());
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });
        layout.addView(cancel);

        setContentView(layout);
    }
}
