package app.audio

import com.dalviren.bassbooster.BBApplyPresetActionRunner
import com.dalviren.bassbooster.BBApplyPresetTaskerInput
import e5.e_2
import e5.g_2
import g5.a_2

class ApplyPresetTaskerPlugin(config: e_2) : g_2<BBApplyPresetTaskerInput>(config) {
    override fun j(): Class<*> {
        return BBApplyPresetTaskerInput::class.java
    }

    override fun o(): Class<*> {
        return BBApplyPresetActionRunner::class.java
    }

    /**
     * Leaves blurbBuilder unchanged, so nothing from the input is appended to the blurb.
     */
    override fun d(input: a_2<BBApplyPresetTaskerInput>, blurbBuilder: StringBuilder) {
        // Nothing is added to the blurb.
    }
}
