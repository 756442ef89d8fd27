// Small working replacement for the Places SDK's PlacesClient, written from the app's callers (not from the vendor's source).
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

/** Made by Places.createClient; it answers from the replacement's data file. */
public interface PlacesClient {
    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);

    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);
}
