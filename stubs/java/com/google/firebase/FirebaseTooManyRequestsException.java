// Plain stand-in, written from the app's callers (SMSActivity tests for it); the stand-in auth never sends it.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
