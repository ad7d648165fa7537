package com.apps.oneplansoftware.oneplan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class BackgroundTest extends AppTest {

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Stands in for the fused provider (Play services), which cannot be reached here. */
    private static void fusedFix(Location l) throws Exception {
        Field f = LocationTracker2.class.getDeclaredField("lastLocation");
        f.setAccessible(true);
        f.set(null, l);
    }

    @Test
    public void explore() throws Exception {
        fusedFix(null);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        System.out.println("T "+System.currentTimeMillis()); MainRota rota = openRota("1001", "carer1", "pass1");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                alarms.fireAlarm(alarms.getScheduledAlarms().get(0)); System.out.println("T "+System.currentTimeMillis());
        waitFor(() -> true);
        System.out.println("after alarm no fix: " + server.locations());
        shadowOf(lm).simulateLocation(fix(53.80, -1.55));
        waitFor(() -> server.locations().size() == 1);
        System.out.println("after rota fix: " + server.locations());
        fusedFix(fix(53.81, -1.56));
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0)); System.out.println("T "+System.currentTimeMillis());
        waitFor(() -> server.locations().size() == 2);
        System.out.println("after alarm: " + server.locations());
        Intent open = new Intent(app, SingleRotaMain.class).putExtra("data", todaysVisit("9002"));
        SingleRotaMain visit = Robolectric.buildActivity(SingleRotaMain.class, open).setup().get();
        visit.findViewById(R.id.clockinBut).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.received("clockin.php").size() == 1);
        waitFor(() -> visit.isFinishing());
        System.out.println("clockin: " + server.received("clockin.php") + " toast " + ShadowToast.getTextOfLatestToast() + " clocked " + new OnePlanStorage(app).getClockedTask());
        shadowOf(lm).simulateLocation(fix(53.82, -1.57));
        waitFor(() -> server.locations().size() == 3);
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0)); System.out.println("T "+System.currentTimeMillis());
        waitFor(() -> server.locations().size() == 4);
        System.out.println("after clock: " + server.locations());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Robolectric.buildActivity(MainRota.class, rota.getIntent()).setup();
        waitFor(() -> server.received("locationError.php").size() == 1);
        System.out.println("err " + server.received("locationError.php") + " toast " + ShadowToast.getTextOfLatestToast());
        fusedFix(null);
    }
}
