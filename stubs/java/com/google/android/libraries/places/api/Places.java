// Small working replacement for the Places SDK's Places, written from the app's callers (not from the vendor's source).
// Places come from the data file places.json beside this package (id, name, address, lat, lng),
// all of them in Japan; nothing goes over the network.
package com.google.android.libraries.places.api;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Places {
    private static final String DATA = "/com/google/android/libraries/places/places.json";
    // at most this many suggestions per query
    private static final int MAX_PREDICTIONS = 5;

    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey) {
        Places.apiKey = apiKey;
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }

    /**
     * Unlike the real Places.createClient, which throws IllegalStateException when initialize has
     * not been called, this stub makes a client without checking for a prior initialize and
     * ignores the context.
     */
    public static synchronized PlacesClient createClient(Context context) {
        return new LocalPlacesClient(load());
    }

    private static JSONArray load() {
        try (InputStream in = Places.class.getResourceAsStream(DATA)) {
            if (in == null) {
                throw new IllegalStateException("missing " + DATA);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("places");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + DATA, e);
        }
    }

    private static final class LocalPlacesClient implements PlacesClient {
        private final JSONArray places;

        LocalPlacesClient(JSONArray places) {
            this.places = places;
        }

        @Override
        public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
            TaskCompletionSource<FetchPlaceResponse> source = new TaskCompletionSource<>();
            try {
                for (int i = 0; i < places.length(); i++) {
                    JSONObject p = places.getJSONObject(i);
                    if (p.getString("id").equals(request.getPlaceId())) {
                        List<Place.Field> fields = request.getPlaceFields();
                        Place place = new Place(
                                fields.contains(Place.Field.ID) ? p.getString("id") : null,
                                fields.contains(Place.Field.NAME) ? p.getString("name") : null,
                                fields.contains(Place.Field.ADDRESS) ? p.getString("address") : null,
                                fields.contains(Place.Field.LAT_LNG) ? new LatLng(p.getDouble("lat"), p.getDouble("lng")) : null);
                        source.setResult(FetchPlaceResponse.newInstance(place));
                        return source.getTask();
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException("bad entry in " + DATA, e);
            }
            Log.d("Places", "no place with id " + request.getPlaceId());
            source.setException(new ApiException(new Status(CommonStatusCodes.ERROR, "NOT_FOUND: no place with id " + request.getPlaceId())));
            return source.getTask();
        }

        // places whose name or address contains the query, ignoring case, in the file's order
        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
            TaskCompletionSource<FindAutocompletePredictionsResponse> source = new TaskCompletionSource<>();
            List<AutocompletePrediction> predictions = new ArrayList<>();
            String query = request.getQuery() == null ? "" : request.getQuery().trim();
            if (!query.isEmpty()) {
                String q = query.toLowerCase(Locale.ROOT);
                try {
                    for (int i = 0; i < places.length() && predictions.size() < MAX_PREDICTIONS; i++) {
                        JSONObject p = places.getJSONObject(i);
                        String name = p.getString("name");
                        String address = p.getString("address");
                        if (name.toLowerCase(Locale.ROOT).contains(q) || address.toLowerCase(Locale.ROOT).contains(q)) {
                            predictions.add(new AutocompletePrediction(p.getString("id"), name, address));
                        }
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException("bad entry in " + DATA, e);
                }
            }
            source.setResult(FindAutocompletePredictionsResponse.newInstance(predictions));
            return source.getTask();
        }
    }
}
