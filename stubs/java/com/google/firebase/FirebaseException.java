// Plain stand-in for Firebase's base exception, written from the app's callers (SMSActivity): no Firebase here.
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
