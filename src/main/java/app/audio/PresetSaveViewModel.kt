/*
 * Gives the UI callback-style access to the preset repository: each method launches a coroutine in
 * this view model's own scope, awaits one suspending repository call and passes the result to an
 * optional callback. Every launch is a child of one Job, so clearing the view model cancels all
 * pending look-ups and saves at once.
 */
package app.audio

import androidx.lifecycle.ViewModel
import app.preset.repository.PresetRepository
import com.dalviren.bassbooster.presets.Preset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class PresetSaveViewModel(private val presetRepository: PresetRepository) : ViewModel(), CoroutineScope {

	/**
	 * Cancelled in onCleared and never replaced, so a launch made after clearing is cancelled
	 * before it runs.
	 */
	private var job: Job = Job()

	/**
	 * Every launch runs on the main dispatcher, so each callback below is invoked on the main
	 * thread.
	 */
	override val coroutineContext: CoroutineContext
		get() = Dispatchers.Main + job

	/** Look-ups and saves still running are cancelled, so no callback runs for a gone owner. */
	override fun onCleared() {
		job.cancel()
	}

	/**
	 * The association is still stored when notify is null; only its result is dropped.
	 */
	fun addAlbumAssociation(presetId: Long, associationId: Long?, album: String, notify: ((Long?) -> Unit)?) {
		launch { notify?.invoke(presetRepository.addAlbumArtistAssociation(presetId, associationId, album)) }
	}

	fun addArtistAssociation(presetId: Long, associationId: Long?, artist: String, notify: ((Long?) -> Unit)?) {
		launch { notify?.invoke(presetRepository.addArtistAssociation(presetId, associationId, artist)) }
	}

	fun addGenreAssociation(presetId: Long, associationId: Long?, genre: String, notify: ((Long?) -> Unit)?) {
		launch { notify?.invoke(presetRepository.addGenreAssociation(presetId, associationId, genre)) }
	}

	fun addTitleAssociation(presetId: Long, associationId: Long?, title: String, artist: String?, notify: ((Long?) -> Unit)?) {
		// A null artist is handed to the repository as it is.
		launch { notify?.invoke(presetRepository.addTitleAssociation(presetId, associationId, title, artist)) }
	}


	/**
	 * The four look-ups answer (preset, association id), the association's preset first.
	 */
	fun findPresetByAlbum(album: String?, callback: ((Pair<Preset?, Long?>?) -> Unit)?) {
		launch {
			val match = presetRepository.findPresetByAlbum(album)
			// The repository's pair is reversed: an answer (42, preset) reaches the callback as
			// (preset, 42), and no match gives null.
			callback?.invoke(match?.let { it.second to it.first })
		}
	}

	fun findPresetByArtist(artist: String?, callback: ((Pair<Preset?, Long?>?) -> Unit)?) {
		launch {
			val match = presetRepository.findPresetByArtist(artist)
			callback?.invoke(match?.let { it.second to it.first })
		}
	}

	fun findPresetByGenre(genre: String?, callback: ((Pair<Preset?, Long?>?) -> Unit)?) {
		launch {
			val match = presetRepository.findPresetByGenre(genre)
			callback?.invoke(match?.let { it.second to it.first })
		}
	}

	fun findPresetByTrackAndArtist(track: String?, artist: String?, callback: ((Pair<Preset?, Long?>?) -> Unit)?) {
		launch {
			val match = presetRepository.findPresetByTrackAndArtist(track, artist)
			callback?.invoke(match?.let { it.second to it.first })
		}
	}

	/**
	 * Presets is vararg, so the callback comes first; it receives the new ids that savePresets
	 * returns.
	 */
	fun savePresets(callback: ((List<Long>) -> Unit)?, vararg presets: Preset) {
		launch {
			// The callback gets exactly what savePresets returns; with no presets the repository
			// is still called.
			callback?.invoke(presetRepository.savePresets(*presets))
		}
	}

	/**
	 * The callback runs only after updatePresets returns; if that call throws, the callback is
	 * skipped.
	 */
	fun updatePresets(callback: (() -> Unit)?, vararg presets: Preset) {
		launch {
			// arrayOf(*presets) copies the vararg into a new array for the repository.
			presetRepository.updatePresets(arrayOf(*presets))
			callback?.invoke()
		}
	}

	companion object {
		private val TAG = PresetSaveViewModel::class.java.simpleName
	}
}
