/*
 * Starts a CareServer on a free port, points the app's server address at it, builds the activity
 * that the manifest names for launching with the phone's launch intent, and prints every visible
 * text view of its window in depth-first order.
 */
package com.apps.oneplansoftware.oneplan;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CareServer;

/**
 * The host's start: CareServer on a free port, the app pointed at it, the manifest's launcher
 * activity built the way the phone starts it, and the visible text of its screen printed.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose any free port, and port() reads the bound one back, so the
        // app's URL is built after the start.
        CareServer server = CareServer.start(0);
        try {
            // This is set before the activity is built, so anything the screen requests during
            // setup goes to this server.
            OnePlan.server = "http://127.0.0.1:" + server.port();
            Application app = RuntimeEnvironment.getApplication();
            AppTest.installProviders();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The class comes from the launch intent's component; asSubclass throws
            // ClassCastException if that class is not an Activity.
            Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
            System.out.println("CareServer at " + OnePlan.server + "; screen " + cls.getSimpleName() + ":");
            print(activity.getWindow().getDecorView());
        } finally {
            // Stopping the server in finally frees the port even when building the screen fails.
            server.stop();
        }
    }

    static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text prints the hint in brackets, and a missing hint prints "[null]".
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
