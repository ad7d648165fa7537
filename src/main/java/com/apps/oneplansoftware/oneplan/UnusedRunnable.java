/*
 * Provides a Runnable whose constructor and run method do nothing.
 */
package com.apps.oneplansoftware.oneplan;

class UnusedRunnable implements Runnable {

    public UnusedRunnable() {
    }


    public void run() {

    }

}
