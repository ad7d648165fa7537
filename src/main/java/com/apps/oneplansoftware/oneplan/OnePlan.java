package com.apps.oneplansoftware.oneplan;

import android.app.Application;

public class OnePlan extends Application {

	// Base address (scheme, host, port) that every server URL starts with; runs and tests point it at CareServer.
	public static String server = "https://care.oneplansoftware.co.uk";

	@Override
	public void onCreate(){
		super.onCreate();
		
		// Initialised once per process, before any activity starts.
		LocationTracker2.getInstance().init(this);
	}
	
}
