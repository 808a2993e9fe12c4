/*
 * Gives the UI its presets through PresetRepository: loadPreset answers null at once when no id is
 * given and otherwise hands the lookup and callback to the repository, while loadLiveData starts a
 * repository load and exposes its presets LiveData.
 */
package app.audio

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.preset.repository.PresetRepository
import com.dalviren.bassbooster.presets.Preset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

class SlotViewModel(private val presetRepository: PresetRepository) : ViewModel(), CoroutineScope {

	/**
	 * Paired with the main dispatcher below, so coroutines launched in this scope run on the main
	 * thread.
	 */
	private var job: Job = Job()
	/**
	 * Stays null until loadLiveData has been called.
	 */
	var liveData: LiveData<List<Preset>>? = null
		private set

	override val coroutineContext: CoroutineContext
		get() = Dispatchers.Main + job

	fun loadPreset(id: Long?, callback: (Preset?) -> Unit) {
		if (id == null){
			callback.invoke(null)
		} else {
			presetRepository.loadPreset(id, callback)
		}
	}

	fun loadLiveData() {
		// loadPresets runs only once per instance, and later calls keep the first
		// LiveData.
		if (liveData == null) {
			presetRepository.loadPresets()
			liveData = presetRepository.presets
		}
	}
}
