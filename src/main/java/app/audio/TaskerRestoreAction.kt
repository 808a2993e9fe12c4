package app.audio

import com.dalviren.bassbooster.BBRestoreActionRunner
import com.dalviren.bassbooster.BBRestoreTaskerInput
import com.dalviren.bassboosterpro.R
import e5.e_2
import e5.g_2
import g5.a_2

class TaskerRestoreAction : g_2<BBRestoreTaskerInput> {

	constructor(config: e_2) : super(config)

	override fun d(input: a_2<BBRestoreTaskerInput>, blurbBuilder: StringBuilder) {
		// A blank line separates this text from the earlier blurb, and the text is then formatted
		// with the input's slotName.
		blurbBuilder.append("\n\n")
		blurbBuilder.append(g().context.getString(R.string.tasker_restore_blurb, input.b().slotName))
	}

	override fun j(): Class<*> {
		return BBRestoreTaskerInput::class.java
	}

	override fun o(): Class<*> {
		return BBRestoreActionRunner::class.java
	}
}
