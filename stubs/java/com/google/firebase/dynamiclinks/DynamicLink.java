// Plain stand-in, written from the app's callers (SpotDetailActivity's share): the builder logs what it is given;
// buildShortDynamicLink gives a Task whose short link is the given prefix with the given link as its "link" parameter.
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * No request goes to the Dynamic Links service here, unlike Firebase, which returns a
 * server-shortened URL, so the resulting link is not short.
 */
public class DynamicLink {

    public static class Builder {

        private Uri link;
        private String domainUriPrefix;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        /**
         * The parameters are dropped, unlike Firebase, which adds them to the link; iOS parameters
         * are only logged.
         */
        public Builder setAndroidParameters(AndroidParameters parameters) {
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            Log.d("DynamicLink", "iOS bundle id " + parameters.bundleId);
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            TaskCompletionSource<ShortDynamicLink> source = new TaskCompletionSource<>();
            if (link == null || domainUriPrefix == null) {
                source.setException(new IllegalStateException("link and domain uri prefix are required"));
                return source.getTask();
            }
            Uri shortLink = Uri.parse(domainUriPrefix).buildUpon()
                    .appendQueryParameter("link", link.toString())
                    .build();
            Log.d("DynamicLink", "buildShortDynamicLink " + link + " -> " + shortLink);
            source.setResult(new ShortDynamicLink(shortLink));
            return source.getTask();
        }
    }

    public static class AndroidParameters {

        AndroidParameters() {
        }

        public static class Builder {
            public Builder() {
            }

            public AndroidParameters build() {
                return new AndroidParameters();
            }
        }
    }

    public static class IosParameters {

        final String bundleId;

        IosParameters(String bundleId) {
            this.bundleId = bundleId;
        }

        public static class Builder {
            private final String bundleId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public IosParameters build() {
                return new IosParameters(bundleId);
            }
        }
    }
}
