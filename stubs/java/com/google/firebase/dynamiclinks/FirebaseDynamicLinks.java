// Plain stand-in for Firebase Dynamic Links, written from the app's callers (SpotDetailActivity's share):
// no link service here; createDynamicLink gives the builder the app calls.
package com.google.firebase.dynamiclinks;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
