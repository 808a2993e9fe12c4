// Stand-in for the Tasker plugin library (not served here): the plugin config, what a config
// activity hands its config helper. See README, "Stand-ins".
package com.fenvolia.taskerpluginlibrary.config

import android.content.Context
import com.fenvolia.taskerpluginlibrary.input.TaskerInput

interface TaskerPluginConfig {
    /** The config activity itself; its result goes to the host. */
    val context: Context

    /** The input the activity returns to the host. */
    val inputForTasker: TaskerInput<*>
}
