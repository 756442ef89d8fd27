/*
 * Volley success handler for the place-save request. It logs the response and its "success" flag,
 * and a missing flag only prints a stack trace.
 */
package jp.solrevel.app;

import android.util.Log;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class PlaceAddSuccessListener implements Response.Listener<JSONObject> {
    final PlaceLookupListener parent;
    PlaceAddSuccessListener(PlaceLookupListener parent) {this.parent = parent;}
    @Override
    public void onResponse(JSONObject response) {
        try {
            Log.d("MainActivity", "object = " + response.toString());
            boolean success = response.getBoolean("success");
            Log.d("MainActivity", "/places/add.json response: " + success);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
