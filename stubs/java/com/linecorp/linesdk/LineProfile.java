// Plain stand-in, written from the app's callers (PointActivity): the profile the stand-in login screen returns.
package com.linecorp.linesdk;

import android.net.Uri;

public class LineProfile {

    private final String userId;
    private final String displayName;
    private final Uri pictureUrl;

    public LineProfile(String userId, String displayName, Uri pictureUrl) {
        this.userId = userId;
        this.displayName = displayName;
        this.pictureUrl = pictureUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    // null: the stand-in profile has no picture
    public Uri getPictureUrl() {
        return pictureUrl;
    }
}
