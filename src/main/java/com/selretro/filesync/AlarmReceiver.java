/*
 * Starts SyncService each time this receiver's broadcast arrives, so every delivered alarm leads
 * to one more sync run; the intent's contents are not read.
 */
package com.selretro.filesync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the sync again when the alarm SyncService set goes off
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, SyncService.class));
    }
}
