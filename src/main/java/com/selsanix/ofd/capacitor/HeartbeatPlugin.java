/*
 * Logs the given string at info level and returns it unchanged.
 */
package com.selsanix.ofd.capacitor;

import android.util.Log;

public class HeartbeatPlugin {
    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}
