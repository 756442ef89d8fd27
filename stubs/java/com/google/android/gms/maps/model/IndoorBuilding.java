// Stand-in for Google Maps' IndoorBuilding, written from the app's callers (not from the vendor's source).
// The stand-in map has no indoor data, so it never hands one out.
package com.google.android.gms.maps.model;

import java.util.List;

public final class IndoorBuilding {
    private final List<IndoorLevel> levels;
    private final int activeLevelIndex;

    IndoorBuilding(List<IndoorLevel> levels, int activeLevelIndex) {
        this.levels = levels;
        this.activeLevelIndex = activeLevelIndex;
    }

    public int getActiveLevelIndex() {
        return activeLevelIndex;
    }

    public List<IndoorLevel> getLevels() {
        return levels;
    }
}
