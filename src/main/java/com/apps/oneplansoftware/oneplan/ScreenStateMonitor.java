/*
 * Listens for screen on and off broadcasts through a given context. When the screen turns off, it
 * brings MainLoginActivity to the front and clears the activities above it in its task. register
 * and unregister must be paired on the same context, as MarChartListActivity does in onCreate and
 * onDestroy.
 */
package com.apps.oneplansoftware.oneplan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class ScreenStateMonitor {

    private Context context;
    private BroadcastReceiver receiver;

    public ScreenStateMonitor(Context c){

        this.context = c;

        receiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {

                Log.i("[BroadcastReceiver]", "MyReceiver");

                String strAction = "";

                // Screen-on is only logged, and any other action returns before the final log.
                if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                    strAction = "Screen ON";
                }
                else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    strAction = "Screen OFF";

                    // With CLEAR_TOP, an existing MainLoginActivity instance in the task has the
                    // activities above it finished, which closes the chart screens.
                    Intent forceClose = new Intent(context.getApplicationContext(),
                            MainLoginActivity.class);
                    // NEW_TASK: the receiver's context need not be an activity.
                    forceClose.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(forceClose);

                }

                else { return; }

                Log.i("[BroadcastReceiver]", strAction);


            }

        };

    }

    /**
     * The platform delivers screen on and off broadcasts only to receivers registered in code, so
     * this registration at run time is needed. Both filters share one receiver object, so a single
     * unregister removes both.
     */
    public void register(){

        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    public void unregister(){

        // Throws IllegalArgumentException if register was not called first on this context.
        context.unregisterReceiver(receiver);
    }

}
