// Stand-in for the Tasker plugin library (not served here): the action runner an app extends, and
// the call that runs the runner a fired bundle names. See README, "Stand-ins".
package com.fenvolia.taskerpluginlibrary.action

import android.content.Context
import android.content.Intent
import android.util.Log
import com.fenvolia.taskerpluginlibrary.input.TaskerInput
import intents.IntentHelper
import java.lang.reflect.ParameterizedType

abstract class TaskerPluginRunnerAction<TInput : Any> {
    /** Does the action with the input the host fired. */
    abstract fun run(context: Context, input: TaskerInput<TInput>)

    /** One run of the runner named by the intent's bundle, with the input rebuilt from it. */
    class Call(private val context: Context, private val intent: Intent) {
        /** False when the intent names no runner or the runner failed. */
        fun run(): Boolean {
            val bundle = intent.getBundleExtra(IntentHelper.EXTRA_BUNDLE) ?: return false
            val inputClass = bundle.getString(IntentHelper.KEY_INPUT_CLASS) ?: return false
            val runnerClass = bundle.getString(IntentHelper.KEY_RUNNER_CLASS) ?: return false
            return try {
                // The receiver is exported: only a runner of this library, with the input it takes, is built.
                val runnerType = Class.forName(runnerClass, false, context.classLoader)
                val inputType = (runnerType.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.firstOrNull()
                if (!TaskerPluginRunnerAction::class.java.isAssignableFrom(runnerType) ||
                    inputType != Class.forName(inputClass, false, context.classLoader)) return false
                val input = TaskerInput.fromBundle(inputType as Class<*>, bundle)
                @Suppress("UNCHECKED_CAST")
                val runner = runnerType.getDeclaredConstructor().newInstance() as TaskerPluginRunnerAction<Any>
                runner.run(context, input)
                true
            } catch (e: Exception) {
                Log.e("TaskerPlugin", "Running $runnerClass failed", e)
                false
            }
        }
    }

    companion object {
        @JvmStatic
        fun call(context: Context, intent: Intent): Call = Call(context, intent)
    }
}
