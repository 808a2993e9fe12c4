package app.audio

import androidx.lifecycle.ViewModel
import androidx.lifecycle.t_2
import app.preset.repository.PresetRepository
import com.dalviren.bassbooster.presets.Preset
import i6.a1_2
import i6.y1_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class PresetViewModel(private val presetRepository: PresetRepository) : ViewModel(), CoroutineScope {
    private var job = y1_2.b()
    override val coroutineContext: CoroutineContext
        get() = a1_2.c() + job

    /**
     * Null until loadPresets runs, so findPreset returns null before then.
     */
    var presetsLiveData: t_2? = null
        private set

    /**
     * onDone runs inside the launched coroutine after savePresets completes, not on the caller's
     * stack.
     */
    fun savePresets(onDone: (() -> Unit)?, vararg presets: Preset) {
        launch {
            presetRepository.savePresets(*presets)
            onDone?.invoke()
        }
    }

    fun findPreset(presetId: Long): Preset? {
        // -1 is the no-preset sentinel, matching the call preset ids.
        if (presetId == -1L) {
            return null
        }
        @Suppress("UNCHECKED_CAST")
        val list = presetsLiveData?.e() as List<Preset>?
        if (list != null) {
            for (preset in list) {
                if (preset.presetId == presetId) {
                    return preset
                }
            }
        }
        return null
    }

    fun loadPresets() {
        // Initialises and fetches only once; later calls keep the first live data.
        if (presetsLiveData == null) {
            presetRepository.initPresets()
            presetsLiveData = presetRepository.getAllPresets()
        }
    }
}
