/*
 * Responds to each delivered broadcast, logged as a device reboot, by running geofence
 * configuration on a background thread via AsyncTask.execute, off the thread that calls onReceive.
 */
package com.zenvemex.AllPaws.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("INFO", "Device Reboot Broadcast Received!");

        // start new thread to configure
        context.getApplicationContext();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                GeofenceConfigurationManager.getInstance().configureGeofence();
            }
        });
    }
}
