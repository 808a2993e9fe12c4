package com.fenvolia.taskerpluginlibrary.action

import android.content.Intent
import com.fenvolia.taskerpluginlibrary.runner.IntentServiceParallel
import intents.IntentHelper

class IntentServiceAction : IntentServiceParallel("IntentServiceTaskerAction") {
    override fun handleIntent(intent: Intent) {
        val isTaskerIntent = IntentHelper.isTaskerIntent(intent)
        startForegroundIfNeeded(isTaskerIntent)
        // startForegroundIfNeeded receives the Tasker flag once before the run and again only
        // when the runner's check returns false.
        if (!TaskerPluginRunnerAction.call(this, intent).run()) {
            startForegroundIfNeeded(isTaskerIntent)
        }
    }
}
