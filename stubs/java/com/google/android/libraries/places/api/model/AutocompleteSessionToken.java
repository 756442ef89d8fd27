// Small working replacement for the Places SDK's AutocompleteSessionToken, written from the app's callers (not from the vendor's source).
package com.google.android.libraries.places.api.model;

import java.util.UUID;

/** Groups the autocomplete requests of one search; the replacement only carries it. */
public final class AutocompleteSessionToken {
    private final String value;

    private AutocompleteSessionToken(String value) {
        this.value = value;
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken(UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return value;
    }
}
