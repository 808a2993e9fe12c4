/*
 * Runs the host's restore action: a slot handler keyed by the stored slot restores the state that
 * slot kept, then the effects service is started.
 */
package com.dalviren.bassbooster

import android.content.Context
import android.media.AudioManager
import app.audio.AppHelper
import app.audio.core.BassBoostPrefs
import app.audio.core.startBassBoosterService
import app.preset.repository.PresetSlotHandler
import com.fenvolia.taskerpluginlibrary.action.TaskerPluginRunnerAction
import com.fenvolia.taskerpluginlibrary.input.TaskerInput

/** Puts back the state the slot kept, as CallReceiver does after a call. */
class BBRestoreActionRunner : TaskerPluginRunnerAction<BBRestoreTaskerInput>() {
    override fun run(context: Context, input: TaskerInput<BBRestoreTaskerInput>) {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Keyed the same way as BBApplyPresetActionRunner, so it reads the state that runner saved
        // for this slot.
        PresetSlotHandler(AppHelper.taskerKey(input.regular.slot), BassBoostPrefs(context)).restorePreset(audio)
        startBassBoosterService(context, false)
    }
}
