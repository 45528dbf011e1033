package com.galtatix.mymobilesecure.throttle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ThrottleAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The daily alarm has no work yet.
    }
}
