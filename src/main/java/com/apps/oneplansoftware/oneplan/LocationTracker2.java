/*
 * Keeps the device's most recent location in a process-wide singleton fed by the Google Play
 * services fused location provider. init stores a context and starts updates only on its first
 * call. The API client connects asynchronously, and once it is connected a request for
 * high-accuracy updates about every two minutes is registered, with each fix overwriting the
 * shared static location. getLastLocation returns null until the first fix arrives, and a failed
 * connection only shows a toast.
 */
package com.apps.oneplansoftware.oneplan;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationTracker2 {

    private static LocationTracker2 instance = null;
    private static Location lastLocation;
    private static Context context;

    private LocationTracker2() {

    }

    /**
     * Builds the client, registers both callbacks and then calls connect; updates are requested
     * only inside onConnected, because the client cannot serve requests before it has connected.
     */
    private void startLocationUpdates() {

        final LocationRequest mLocationRequest = createLocationRequest();

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addApi(LocationServices.API);

        final GoogleApiClient googleApiClient = builder.build();
        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnectionSuspended(int i) {
            }

            @Override
            public void onConnected(Bundle bundle) {
                requestUpdates(googleApiClient, mLocationRequest);
            }
        });

        googleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                Toast.makeText(context, "Failed to send location" + connectionResult.getErrorCode(), Toast.LENGTH_LONG).show();
            }
        });
        googleApiClient.connect();

    }

    private static LocationRequest createLocationRequest() {
        LocationRequest request = new LocationRequest();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The interval is in milliseconds: 120000 ms is two minutes between desired updates.
        request.setInterval(120000);
        return request;
    }

    /**
     * Creates the single instance on first use without synchronization, so calls are expected from
     * one thread, such as the main thread.
     */
    public static LocationTracker2 getInstance() {
        if (instance == null)
            instance = new LocationTracker2();
        return instance;
    }

    private static void requestUpdates(GoogleApiClient gAC, LocationRequest request) {
        try {
            // Without location permission this call throws SecurityException, which is caught
            // here, so lastLocation keeps its previous value, or null.
            LocationServices.FusedLocationApi.requestLocationUpdates(gAC, request, new LocationListener() {

                public void onLocationChanged(Location location) {
                    lastLocation = location;
                }

            });
        } catch (SecurityException e) {

        }
    }

    /**
     * The static context also acts as a started flag: later calls do nothing, even with a
     * different context, and the first context stays in use for the failure toast.
     */
    public void init(Context cntxt) {
        if (context == null) {
            context = cntxt;
            startLocationUpdates();
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }


}
