// Plain stand-in for phone sign-in, written from the app's callers (SMSActivity): no SMS is sent.
// verifyPhoneNumber makes a 6-digit code and a verification id and reports them through onCodeSent
// on the main looper; FirebaseAuth.signInWithCredential accepts only that code for that id.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    static final String PROVIDER_ID = "phone";

    // Stand-in hook: the code a device would get by SMS (the last one made), for a host or test to type in.
    public static volatile String lastCode;

    private static final PhoneAuthProvider instance = new PhoneAuthProvider();
    // verification id -> {phone number, code}
    private static final Map<String, String[]> sent = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        final String verificationId = UUID.randomUUID().toString();
        final String code = String.format("%06d", random.nextInt(1000000));
        synchronized (sent) {
            sent.put(verificationId, new String[]{phoneNumber, code});
        }
        lastCode = code;
        Log.d("PhoneAuthProvider", "verifyPhoneNumber " + phoneNumber + " -> code sent, id=" + verificationId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    // The phone number the credential verifies, or null when its code is not the one sent for its id.
    static String check(PhoneAuthCredential credential) {
        String[] entry;
        synchronized (sent) {
            entry = sent.get(credential.verificationId);
        }
        if (entry == null || !entry[1].equals(credential.smsCode)) {
            return null;
        }
        return entry[0];
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
