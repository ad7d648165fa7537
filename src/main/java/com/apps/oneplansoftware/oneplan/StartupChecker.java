package com.apps.oneplansoftware.oneplan;

import android.content.Context;

/**
 * Registers DateTimeReceiver for clock and time zone broadcasts on the application context. The
 * static flag keeps it to one registration per process, however often the login screen opens.
 */
public class StartupChecker {

    private static boolean registered = false;

    public StartupChecker(Context context) {
        if (!registered) {
            context.getApplicationContext().registerReceiver(new DateTimeReceiver(), DateTimeReceiver.actionFilter);
            registered = true;
        }
    }
}
