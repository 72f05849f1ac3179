/*
 * Restarts the frog overlay service when the broadcast it is registered for arrives, but only if
 * FrogService last recorded service_running as true in the shared preferences file. It sends the
 * start action, so the service adds its overlay again.
 */
package com.pelrario.froginphone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelrario.froginphone.R;
import com.pelrario.froginphone.service.FrogService;
import com.pelrario.froginphone.service.ServiceActions;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string
                .app_name), 0);
        // False when the key was never written, so a fresh install starts nothing.
        boolean isRunning = settings.getBoolean("service_running", false);

        if (isRunning) {
            Intent i = new Intent(context, FrogService.class);
            i.setAction(ServiceActions.startForegroundAction);
            context.startService(i);
        }

    }
}
