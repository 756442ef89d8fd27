/*
 * Handles the server's lookup result for a place id. When the response holds a cached place, the
 * main activity's map camera moves there at zoom 16. Otherwise the place is fetched from the
 * Places SDK, the camera moves to it, and its id and coordinates are posted to the server for
 * later lookups. It uses the activity's placesClient, request queue, indicator and signed-in user.
 */
package jp.solrevel.app;

import android.util.Log;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.common.api.ApiException;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PlaceLookupListener implements Response.Listener<JSONObject> {
    final String placeId;
    final MainActivity activity;

    PlaceLookupListener(MainActivity activity, String placeId) {
        this.activity = activity;
        this.placeId = placeId;
    }

    @Override
    public void onResponse(JSONObject response) {
        Log.d("MainActivity", "place = " + response.toString());

        JSONObject place = null;
        try {
            // A missing "place" key throws here and leaves place null, which is handled as a cache
            // miss.
            place = response.getJSONObject("place");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(place == null) {
            // Only the id, name and coordinates are requested, since nothing else is read.
            List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
            FetchPlaceRequest request = FetchPlaceRequest.newInstance(placeId, placeFields);
            activity.placesClient.fetchPlace(request).addOnSuccessListener((fetchResponse) -> {
                Place googlePlace = fetchResponse.getPlace();
                Log.i("MainActivity", "Place found: " + googlePlace.getName());
                activity.moveCamera(googlePlace.getLatLng().latitude, googlePlace.getLatLng().longitude, 16.f, true);
                activity.indicator.setVisibility(View.GONE);
                //save place
                Map<String, String> params = new HashMap<>();
                params.put("data[Place][place_id]", googlePlace.getId());
                params.put("data[Place][_lat]", String.valueOf(googlePlace.getLatLng().latitude));
                params.put("data[Place][_lng]", String.valueOf(googlePlace.getLatLng().longitude));
                String url = "https://app.example/places/add.json?firebase_id=" + activity.mAuth.getCurrentUser().getUid();
                CustomRequest saveRequest = new CustomRequest(Request.Method.POST, url, params, new PlaceAddSuccessListener(this), new PlaceAddErrorListener(this, url));
                // 10-second timeout with Volley's default retries.
                saveRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                activity.mQueue.add(saveRequest);
            }).addOnFailureListener((exception) -> {
                // On failure the indicator stays visible and the camera does not move; only
                // ApiException failures are logged.
                if (exception instanceof ApiException) {
                    ApiException apiException = (ApiException) exception;
                    apiException.getStatusCode();
                    Log.e("MainActivity", "Place not found: " + exception.getMessage());
                }
            });
        } else {
            Log.d("MainActivity", "place cache hit!: " + placeId);
            try {
                // The cached record nests lat/lng under "Place". If either is missing, the camera
                // and indicator are left as they are.
                activity.moveCamera(place.getJSONObject("Place").getDouble("lat"), place.getJSONObject("Place").getDouble("lng"), 16.f, true);
                activity.indicator.setVisibility(View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
