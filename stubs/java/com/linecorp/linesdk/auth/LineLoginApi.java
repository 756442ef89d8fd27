// Plain stand-in for LINE login, written from the app's callers (PointActivity): no LINE here.
// The login intent opens the stand-in screen LineLoginActivity; its result intent becomes a LineLoginResult.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;

public class LineLoginApi {

    public static Intent getLoginIntent(Context context, String channelId) {
        Intent intent = new Intent(context, LineLoginActivity.class);
        intent.putExtra(LineLoginActivity.EXTRA_CHANNEL_ID, channelId);
        return intent;
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null || intent.getStringExtra(LineLoginActivity.EXTRA_RESPONSE_CODE) == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, new LineApiError("no login result"));
        }
        LineApiResponseCode code = LineApiResponseCode.valueOf(intent.getStringExtra(LineLoginActivity.EXTRA_RESPONSE_CODE));
        if (code != LineApiResponseCode.SUCCESS) {
            return new LineLoginResult(code, null, new LineApiError(code.name()));
        }
        LineProfile profile = new LineProfile(intent.getStringExtra(LineLoginActivity.EXTRA_USER_ID),
                intent.getStringExtra(LineLoginActivity.EXTRA_DISPLAY_NAME), null);
        return new LineLoginResult(code, profile, null);
    }
}
