/*
 * Gives the UI a lazily loaded LiveData list of presets from a repository, plus deletion and
 * lookup by id. Coroutines run on the main dispatcher under a job that onCleared cancels, so a
 * pending delete and its onDone callback may be dropped after clearing. loadPresets must run
 * before findPreset can find anything.
 */
package app.audio

import androidx.lifecycle.ViewModel
import androidx.lifecycle.LiveData
import app.preset.repository.PresetRepository
import com.dalviren.bassbooster.presets.Preset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class PresetViewModel(private val presetRepository: PresetRepository) : ViewModel(), CoroutineScope {
    private var job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onCleared() {
        job.cancel()
    }

    var presetsLiveData: LiveData<List<Preset>>? = null
        private set

    /**
     * onDone runs inside the launched coroutine after deletePresets completes, not on the caller's
     * stack.
     */
    fun deletePresets(onDone: (() -> Unit)?, vararg presets: Preset) {
        launch {
            presetRepository.deletePresets(*presets)
            onDone?.invoke()
        }
    }

    fun findPreset(presetId: Long): Preset? {
        if (presetId == -1L) {
            return null
        }
        // Searches only the value LiveData currently holds. Before the first emission this is
        // null, so the result is null.
        val list = presetsLiveData?.value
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
        if (presetsLiveData == null) {
            presetRepository.loadPresets()
            presetsLiveData = presetRepository.presets
        }
    }
}
