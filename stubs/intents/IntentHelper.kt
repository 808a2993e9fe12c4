// Stand-in for the Tasker plugin library (not served here): the intent helper, the host's intent
// actions and extras. See README, "Stand-ins".
package intents

import android.content.Intent

object IntentHelper {
    const val ACTION_EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING"
    const val ACTION_FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING"
    /** The bundle the host keeps and fires. */
    const val EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE"
    /** The text the host shows for the configured action. */
    const val EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB"
    /** Inside the bundle: the input class and the runner class. */
    const val KEY_INPUT_CLASS = "com.fenvolia.taskerpluginlibrary.INPUT_CLASS"
    const val KEY_RUNNER_CLASS = "com.fenvolia.taskerpluginlibrary.RUNNER_CLASS"

    /** True when the intent carries a bundle from the host. */
    fun isTaskerIntent(intent: Intent): Boolean = intent.getBundleExtra(EXTRA_BUNDLE) != null
}
