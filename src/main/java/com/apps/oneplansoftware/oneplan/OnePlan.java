package com.apps.oneplansoftware.oneplan;

import android.app.Application;

public class OnePlan extends Application {

	@Override
	public void onCreate(){
		super.onCreate();
		
		// Initialised once per process, before any activity starts.
		LocationTracker2.getInstance().init(this);
	}
	
}
