// Stand-in for Google Maps' IndoorLevel, written from the app's callers (not from the vendor's source).
package com.google.android.gms.maps.model;

/** One floor of an IndoorBuilding. */
public final class IndoorLevel {
    private final String name;

    IndoorLevel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
