// Plain stand-in, written from the app's callers (SMSActivity): the stand-in auth fails a phone sign-in
// with a wrong or unknown code with it.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
