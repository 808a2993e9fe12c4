// Stand-in for the Tasker plugin library (not served here): the receiver of the host's
// FIRE_SETTING, which hands the fired bundle to IntentServiceAction. See README, "Stand-ins".
package com.fenvolia.taskerpluginlibrary.action

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import intents.IntentHelper

class BroadcastReceiverAction : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != IntentHelper.ACTION_FIRE_SETTING) return
        val serviceIntent = Intent(context, IntentServiceAction::class.java)
            .setAction(intent.action)
            .putExtras(intent)
        ContextCompat.startForegroundService(context, serviceIntent)
    }
}
