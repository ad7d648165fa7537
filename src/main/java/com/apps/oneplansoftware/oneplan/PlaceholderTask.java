/*
 * A Runnable whose run method does nothing when invoked.
 */
package com.apps.oneplansoftware.oneplan;

class PlaceholderTask implements java.lang.Runnable {
    public void run() {
    }
}
