package com.fenvolia.taskerpluginlibrary.action

import android.content.Intent
import com.fenvolia.taskerpluginlibrary.runner.e_2
import intents.IntentHelper

class IntentServiceAction : e_2("IntentServiceTaskerAction") {
    override fun h(intent: Intent) {
        val isTaskerIntent = IntentHelper.isTaskerIntent(intent)
        l(isTaskerIntent)
        // l receives the Tasker flag once before the run and again only when the runner's check
        // returns false.
        if (!TaskerPluginRunnerAction.a(this, intent).a()) {
            l(isTaskerIntent)
        }
    }
}
