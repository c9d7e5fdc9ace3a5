// Stand-in for Play services' FusedLocationProviderApi. The real one asks the Play services app,
// a device service that is not here; this one reads the device's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /**
     * The most recent of the last known locations of the device's providers, or null when there
     * is none. Throws IllegalStateException when the client is not connected, as the real one does.
     */
    Location getLastLocation(GoogleApiClient client);
}
