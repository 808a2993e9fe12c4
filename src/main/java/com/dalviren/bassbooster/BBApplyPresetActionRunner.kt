/*
 * Runs the host's apply-preset action: loads the stored preset id from the database, applies it
 * through a slot handler keyed by the stored slot, then starts the effects service.
 */
package com.dalviren.bassbooster

import android.content.Context
import android.media.AudioManager
import app.audio.AppHelper
import app.audio.core.BassBoostPrefs
import app.audio.core.startBassBoosterService
import app.preset.repository.PresetSlotHandler
import com.dalviren.bassbooster.database.DatabaseProvider
import com.fenvolia.taskerpluginlibrary.action.TaskerPluginRunnerAction
import com.fenvolia.taskerpluginlibrary.input.TaskerInput
import kotlinx.coroutines.runBlocking

/**
 * Applies the preset and keeps the state it replaced in the slot. Runs on the plugin service's
 * worker thread.
 */
class BBApplyPresetActionRunner : TaskerPluginRunnerAction<BBApplyPresetTaskerInput>() {
    override fun run(context: Context, input: TaskerInput<BBApplyPresetTaskerInput>) {
        // runBlocking holds this thread until the suspending load returns.
        val preset = runBlocking { DatabaseProvider.createDataSource(context).loadPreset(input.regular.presetId) }
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The slot key must match BBRestoreActionRunner's, which also uses AppHelper.taskerKey, so
        // a restore finds this state.
        PresetSlotHandler(AppHelper.taskerKey(input.regular.slot), BassBoostPrefs(context)).applyPreset(preset, audio)
        startBassBoosterService(context, false)
    }
}
