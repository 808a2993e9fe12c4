/*
 * Configures a plugin action that applies a preset. It extends the library's config helper and
 * names the class that holds the action's input and the class that runs the action. It leaves the
 * input's summary blurb unchanged.
 */
package app.audio

import com.dalviren.bassbooster.BBApplyPresetActionRunner
import com.dalviren.bassbooster.BBApplyPresetTaskerInput
import com.fenvolia.taskerpluginlibrary.config.TaskerPluginConfig
import com.fenvolia.taskerpluginlibrary.config.TaskerPluginConfigHelper
import com.fenvolia.taskerpluginlibrary.input.TaskerInput

class ApplyPresetTaskerPlugin(config: TaskerPluginConfig) : TaskerPluginConfigHelper<BBApplyPresetTaskerInput>(config) {
    override fun inputClass(): Class<*> {
        return BBApplyPresetTaskerInput::class.java
    }

    override fun runnerClass(): Class<*> {
        return BBApplyPresetActionRunner::class.java
    }

    override fun addToStringBlurb(input: TaskerInput<BBApplyPresetTaskerInput>, blurbBuilder: StringBuilder) {
        // Nothing is added to the blurb.
    }
}
