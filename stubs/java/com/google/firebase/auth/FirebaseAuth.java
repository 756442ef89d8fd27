// Plain stand-in for Firebase Auth, written from the app's callers: no Firebase service here.
// signInAnonymously gives a user with a generated uid, kept while the process lives (a static current user);
// signInWithCredential accepts only the code PhoneAuthProvider.verifyPhoneNumber sent. Results are gms Tasks.
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();
    private static FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    // An anonymous user already signed in is kept; otherwise a new one gets a generated uid.
    public Task<AuthResult> signInAnonymously() {
        if (currentUser == null || currentUser.getPhoneNumber() != null) {
            currentUser = new FirebaseUser(newUid());
        }
        Log.d("FirebaseAuth", "signInAnonymously uid=" + currentUser.getUid());
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult(currentUser));
        return source.getTask();
    }

    // Right code: the current user (a new one when none) gets the verified phone number.
    // Wrong or unknown code: FirebaseAuthInvalidCredentialsException.
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String phoneNumber = PhoneAuthProvider.check(credential);
        if (phoneNumber == null) {
            Log.d("FirebaseAuth", "signInWithCredential: invalid code");
            source.setException(new FirebaseAuthInvalidCredentialsException("The sms verification code is invalid."));
            return source.getTask();
        }
        if (currentUser == null) {
            currentUser = new FirebaseUser(newUid());
        }
        currentUser.setPhoneNumber(phoneNumber);
        Log.d("FirebaseAuth", "signInWithCredential uid=" + currentUser.getUid() + " phone=" + phoneNumber);
        source.setResult(new AuthResult(currentUser));
        return source.getTask();
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }

    public void signOut() {
        Log.d("FirebaseAuth", "signOut");
        currentUser = null;
    }
}
