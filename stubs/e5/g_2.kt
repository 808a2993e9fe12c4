// Stand-in for the Tasker plugin library (not served here): the config helper, which turns the
// config's input into the bundle and blurb the host keeps. See README, "Stand-ins".
package e5

import android.app.Activity
import android.content.Intent
import g5.a_2
import intents.IntentHelper

abstract class g_2<TInput : Any>(private val config: e_2) {
    /** The input class, rebuilt from the bundle when the host fires the action. */
    abstract fun j(): Class<*>

    /** The runner class run when the host fires the action. */
    abstract fun o(): Class<*>

    /** Adds to the blurb, which already lists the input's fields. */
    abstract fun d(input: a_2<TInput>, blurbBuilder: StringBuilder)

    fun g(): e_2 = config

    /** Returns the config's input to the host (bundle and blurb) and closes the config activity. */
    fun finishForTasker() {
        @Suppress("UNCHECKED_CAST")
        val input = config.inputForTasker as a_2<TInput>
        val bundle = input.toBundle()
        bundle.putString(IntentHelper.KEY_INPUT_CLASS, j().name)
        bundle.putString(IntentHelper.KEY_RUNNER_CLASS, o().name)
        val blurb = StringBuilder(input.describe())
        d(input, blurb)
        val activity = config.context as Activity
        activity.setResult(
            Activity.RESULT_OK,
            Intent().putExtra(IntentHelper.EXTRA_BUNDLE, bundle).putExtra(IntentHelper.EXTRA_BLURB, blurb.toString())
        )
        activity.finish()
    }
}
