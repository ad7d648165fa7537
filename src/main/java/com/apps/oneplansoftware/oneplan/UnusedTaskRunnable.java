/*
 * Defines a Runnable with an empty run, so executing it has no effect.
 */
package com.apps.oneplansoftware.oneplan;

class UnusedTaskRunnable implements Runnable {

    public UnusedTaskRunnable() {
    }

    public void run() {

    }

}
