/*
 * Reacts to the boot-completed broadcast and to a custom bootstrap-completed action by firing an
 * immediate broadcast at StartCheckDedicationServiceReceiver, which starts the dedication-check
 * service. Any other action is ignored.
 */
package com.mitaren.app.memories.broadcastReceiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    private static boolean scheduled = false;

    private synchronized void triggerAlarm(Context context) {
        // The intent names the receiver class directly. FLAG_UPDATE_CURRENT reuses a matching
        // PendingIntent and replaces its extras.
        PendingIntent alarmIntentToFire = PendingIntent.getBroadcast(context,3389,
                new Intent(context, StartCheckDedicationServiceReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            // send() delivers the broadcast at once rather than on a schedule. A cancelled
            // PendingIntent only logs its stack trace.
            alarmIntentToFire.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.i("BootReceiver", "Boot completed received. We start alarm manager.");
            triggerAlarm(context);
        } else if (intent.getAction().equals("com.mitaren.memories.intent.action.BOOTSTRAP_COMPLETED")) {
            Log.i("BootReceiver", "Bootstrap completed received");
            triggerAlarm(context);
        }
    }
}
