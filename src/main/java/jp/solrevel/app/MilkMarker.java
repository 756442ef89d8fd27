/*
 * Pairs a map marker with its data map, keeping the map's "id" entry, which must be a Long, as a
 * long.
 */
package jp.solrevel.app;

import com.google.android.gms.maps.model.Marker;

import java.util.Map;

// マーカー情報保持
public class MilkMarker {
    Marker marker;
    Map<String, Object> data;
    long id;

    public MilkMarker(Marker marker, Map<String, Object> data) {
        this.marker = marker;
        this.data = data;
        this.id = (Long) data.get("id");
    }
}
