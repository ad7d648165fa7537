package com.apps.oneplansoftware.oneplan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

/**
 * Fired by MainRota's 2-minute alarm. Sends the last fix of LocationTracker2, if there is one,
 * with the rota id the carer is clocked into, or "none".
 */
public class LocationTracker extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = LocationTracker2.getInstance().getLastLocation();

        if (location != null) {
            OnePlanStorage store = new OnePlanStorage(context);

            String rotaId = store.getClockedInServiceId();
            if (rotaId.equals("Not Clocked In")) {
                rotaId = "none";
            }

            String locData = "cnumber=" + store.getCompanyNumber() +
                    "&idstaff=" + store.getUserId() +
                    "&long=" + location.getLongitude() +
                    "&lat=" + location.getLatitude() +
                    "&idrota=" + rotaId +
                    "&version=" + MainLoginActivity.appVersion;
            new MainRota.SendLocationTask().execute(locData);
        }
    }
}
