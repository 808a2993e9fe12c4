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

	/** Searches and loads still running are cancelled, so no callback runs for a gone owner. */
	override fun onCleared() {
		job.cancel()
	}

	/**
	 * The repository search still runs when notify is null; only its result is dropped.
	 */
	fun searchByAlbum(selectedId: Long, presetId: Long?, album: String, notify: ((Long?) -> Unit)?) {
		launch { notify?.invoke(presetRepository.addAlbumArtistAssociation(selectedId, presetId, album)) }
	}

	fun searchByArtist(selectedId: Long, presetId: Long?, artist: String, notify: ((Long?) -> Unit)?) {
		launch { notify?.invoke(presetRepository.addArtistAssociation(selectedId, presetId, artist)) }
	}

	fun searchByGenre(selectedId: Long, presetId: Long?, genre: String, notify: ((Long?) -> Unit)?) {
		launch { notify?.invoke(presetRepository.addGenreAssociation(selectedId, presetId, genre)) }
	}

	fun searchByTitle(selectedId: Long, presetId: Long?, title: String, artist: String?, notify: ((Long?) -> Unit)?) {
		launch { notify?.invoke(presetRepository.addTitleAssociation(selectedId, presetId, title, artist)) }
	}


	/**
	 * The four look-ups answer (preset, association id), the association's preset first.
	 */
	fun loadPreset(name: String?, callback: ((Pair<Preset?, Long?>?) -> Unit)?) {
		launch {
			val preset = presetRepository.findPresetByAlbum(name)
			callback?.invoke(preset?.let { it.second to it.first })
		}
	}

	fun findPreset(name: String?, callback: ((Pair<Preset?, Long?>?) -> Unit)?) {
		launch {
			val preset = presetRepository.findPresetByArtist(name)
			callback?.invoke(preset?.let { it.second to it.first })
		}
	}

	fun loadPresetInfo(name: String?, callback: ((Pair<Preset?, Long?>?) -> Unit)?) {
		launch {
			val presetInfo = presetRepository.findPresetByGenre(name)
			callback?.invoke(presetInfo?.let { it.second to it.first })
		}
	}

	fun renamePreset(oldName: String?, newName: String?, callback: ((Pair<Preset?, Long?>?) -> Unit)?) {
		launch {
			val rename = presetRepository.findPresetByTrackAndArtist(oldName, newName)
			callback?.invoke(rename?.let { it.second to it.first })
		}
	}

	/**
	 * Presets is vararg, so the callback comes first; it receives the new ids that savePresets
	 * returns.
	 */
	fun savePresets(callback: ((List<Long>) -> Unit)?, vararg presets: Preset) {
		launch {
			callback?.invoke(presetRepository.savePresets(*presets))
		}
	}

	/**
	 * The callback runs only after updatePresets returns; if that call throws, the callback is
	 * skipped.
	 */
	fun updatePresets(callback: (() -> Unit)?, vararg presets: Preset) {
		launch {
			presetRepository.updatePresets(arrayOf(*presets))
			callback?.invoke()
		}
	}

	companion object {
		private val TAG = PresetViewModel2::class.java.simpleName
	}
}
