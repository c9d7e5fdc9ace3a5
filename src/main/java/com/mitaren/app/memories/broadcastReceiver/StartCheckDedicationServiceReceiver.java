/*
 * Receives the broadcast that BootReceiver fires and only starts CheckDedicationService with an
 * explicit intent that carries no extras.
 */
package com.mitaren.app.memories.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mitaren.app.memories.services.CheckDedicationService;

public class StartCheckDedicationServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //we just need to start the service.
        Log.d("StartCheckDedicationSer", "Starting checkDedicationService from alarm");
        context.startService(new Intent(context, CheckDedicationService.class));
    }
}
