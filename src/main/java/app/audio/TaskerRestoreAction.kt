/*
 * Configures a Tasker plugin restore action, naming BBRestoreTaskerInput as its input type and
 * BBRestoreActionRunner as the class that carries it out, and adds the chosen slot name to the
 * summary text.
 */
package app.audio

import com.dalviren.bassbooster.BBRestoreActionRunner
import com.dalviren.bassbooster.BBRestoreTaskerInput
import com.dalviren.bassboosterpro.R
import com.fenvolia.taskerpluginlibrary.config.TaskerPluginConfig
import com.fenvolia.taskerpluginlibrary.config.TaskerPluginConfigHelper
import com.fenvolia.taskerpluginlibrary.input.TaskerInput

class TaskerRestoreAction : TaskerPluginConfigHelper<BBRestoreTaskerInput> {

	constructor(config: TaskerPluginConfig) : super(config)

	override fun addToStringBlurb(input: TaskerInput<BBRestoreTaskerInput>, blurbBuilder: StringBuilder) {
		// Two line breaks keep the slot text apart from whatever the builder already holds.
		blurbBuilder.append("\n\n")
		blurbBuilder.append(config.context.getString(R.string.tasker_restore_blurb, input.regular.slotName))
	}

	override fun inputClass(): Class<*> {
		return BBRestoreTaskerInput::class.java
	}

	override fun runnerClass(): Class<*> {
		return BBRestoreActionRunner::class.java
	}
}
