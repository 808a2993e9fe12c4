// Stand-in for the Tasker plugin library (not served here): the plugin config, what a config
// activity hands its config helper. See README, "Stand-ins".
package e5

import android.content.Context
import g5.a_2

interface e_2 {
    /** The config activity itself; its result goes to the host. */
    val context: Context

    /** The input the activity returns to the host. */
    val inputForTasker: a_2<*>
}
