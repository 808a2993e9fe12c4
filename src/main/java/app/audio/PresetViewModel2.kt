package app.audio

import androidx.lifecycle.ViewModel
import app.preset.repository.PresetRepository
import com.dalviren.bassbooster.presets.Preset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class PresetViewModel2(private val presetRepository: PresetRepository) : ViewModel(), CoroutineScope {

	private var job: Job = Job()

	/**
	 * Every launch runs on the main dispatcher, so each callback below is invoked on the main
	 * thread.
	 */
	override val coroutineContext: CoroutineContext
		get() = Dispatchers.Main + job

	/**
	 * The repository search still runs when notify is null; only its result is dropped.
	 */
	fun searchByAlbum(selectedId: Long, presetId: Long?, album: String, notify: ((Long?) -> Unit)?) {
		launch { notify?.invoke(presetRepository.searchByAlbum(selectedId, presetId, album)) }
	}

	fun searchByArtist(selectedId: Long, presetId: Long?, artist: String, notify: ((Long?) -> Unit)?) {
		launch { notify?.invoke(presetRepository.searchByArtist(selectedId, presetId, artist)) }
	}

	fun searchByGenre(selectedId: Long, presetId: Long?, genre: String, notify: ((Long?) -> Unit)?) {
		launch { notify?.invoke(presetRepository.searchByGenre(selectedId, presetId, genre)) }
	}

	fun searchByTitle(selectedId: Long, presetId: Long?, title: String, artist: String?, notify: ((Long?) -> Unit)?) {
		launch { notify?.invoke(presetRepository.searchByTitle(selectedId, presetId, title, artist)) }
	}


	fun loadPreset(name: String?, callback: ((Pair<Preset, Long>?) -> Unit)?) {
		launch {
			val preset = presetRepository.loadPreset(name)
			callback?.invoke(preset)
		}
	}

	fun findPreset(name: String?, callback: ((Pair<Preset, Long?>?) -> Unit)?) {
		launch {
			val preset = presetRepository.findPreset(name)
			callback?.invoke(preset)
		}
	}

	fun loadPresetInfo(name: String?, callback: ((Pair<Preset, Long>?) -> Unit)?) {
		launch {
			val presetInfo = presetRepository.loadPresetInfo(name)
			callback?.invoke(presetInfo)
		}
	}

	fun renamePreset(oldName: String?, newName: String?, callback: ((Pair<String, Long>?) -> Unit)?) {
		launch {
			val rename = presetRepository.renamePreset(oldName, newName)
			callback?.invoke(rename)
		}
	}

	/**
	 * Presets is vararg, so the callback comes first; it receives the list that savePresets
	 * returns.
	 */
	fun savePresets(callback: ((List<Pair<String, Long>>) -> Unit)?, vararg presets: Preset) {
		launch {
			callback?.invoke(presetRepository.savePresets(*presets))
		}
	}

	/**
	 * The callback runs only after deletePresets returns; if that call throws, the callback is
	 * skipped.
	 */
	fun deletePresets(callback: (() -> Unit)?, vararg presets: Preset) {
		launch {
			presetRepository.deletePresets(*presets)
			callback?.invoke()
		}
	}

	companion object {
		private val TAG = PresetViewModel2::class.java.simpleName
	}
}
