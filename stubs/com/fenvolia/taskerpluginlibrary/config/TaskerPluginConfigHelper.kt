// Stand-in for the Tasker plugin library (not served here): the config helper, which turns the
// config's input into the bundle and blurb the host keeps. See README, "Stand-ins".
package com.fenvolia.taskerpluginlibrary.config

import android.app.Activity
import android.content.Intent
import com.fenvolia.taskerpluginlibrary.input.TaskerInput
import intents.IntentHelper

abstract class TaskerPluginConfigHelper<TInput : Any>(val config: TaskerPluginConfig) {
    /** The input class, rebuilt from the bundle when the host fires the action. */
    abstract fun inputClass(): Class<*>

    /** The runner class run when the host fires the action. */
    abstract fun runnerClass(): Class<*>

    /** Adds to the blurb, which already lists the input's fields. */
    abstract fun addToStringBlurb(input: TaskerInput<TInput>, blurbBuilder: StringBuilder)

    /** Returns the config's input to the host (bundle and blurb) and closes the config activity. */
    fun finishForTasker() {
        @Suppress("UNCHECKED_CAST")
        val input = config.inputForTasker as TaskerInput<TInput>
        val bundle = input.toBundle()
        bundle.putString(IntentHelper.KEY_INPUT_CLASS, inputClass().name)
        bundle.putString(IntentHelper.KEY_RUNNER_CLASS, runnerClass().name)
        val blurb = StringBuilder(input.describe())
        addToStringBlurb(input, blurb)
        val activity = config.context as Activity
        activity.setResult(
            Activity.RESULT_OK,
            Intent().putExtra(IntentHelper.EXTRA_BUNDLE, bundle).putExtra(IntentHelper.EXTRA_BLURB, blurb.toString())
        )
        activity.finish()
    }
}
