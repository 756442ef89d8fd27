// Plain stand-in, written from the app's callers: a signed-in user of the stand-in FirebaseAuth.
// The uid is generated on sign-in; a phone sign-in gives the user a phone number and the "phone" provider.
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser {

    private final String uid;
    private String phoneNumber;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    // null while no phone number is linked
    public String getPhoneNumber() {
        return phoneNumber;
    }

    void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> providers = new ArrayList<>();
        if (phoneNumber != null) {
            providers.add(new UserInfo() {
                @Override
                public String getProviderId() {
                    return PhoneAuthProvider.PROVIDER_ID;
                }
            });
        }
        return providers;
    }

    public Task<AuthResult> unlink(String provider) {
        Log.d("FirebaseUser", "unlink " + provider + " uid=" + uid);
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        if (PhoneAuthProvider.PROVIDER_ID.equals(provider) && phoneNumber != null) {
            phoneNumber = null;
            source.setResult(new AuthResult(this));
        } else {
            source.setException(new FirebaseException("provider not linked: " + provider));
        }
        return source.getTask();
    }
}
