/*
 * A Runnable whose run method is empty, so running it does nothing.
 */
package com.apps.oneplansoftware.oneplan;

class LocationTask implements Runnable{

	@Override
	public void run() {
	}
}
