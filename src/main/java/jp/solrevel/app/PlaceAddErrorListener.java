/*
 * Volley error handler for the place-save request. It only logs the URL; there is no retry and the
 * user is not told.
 */
package jp.solrevel.app;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class PlaceAddErrorListener implements Response.ErrorListener {
    final PlaceLookupListener parent;
    final String url;
    PlaceAddErrorListener(PlaceLookupListener parent, String url) {
        this.parent = parent;
        this.url = url;
    }
    @Override
    public void onErrorResponse(VolleyError error){
        Log.d("MainActivity", "Response.ErrorListener!! url = " + url);
    }
}
