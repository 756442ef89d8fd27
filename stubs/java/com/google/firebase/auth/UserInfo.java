// Plain stand-in, written from the app's callers (SMSActivity reads the provider ids of the user).
package com.google.firebase.auth;

public interface UserInfo {

    String getProviderId();
}
