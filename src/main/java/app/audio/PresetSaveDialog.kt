/*
 * Shows a dialog that saves the given preset, or, for a built-in one, only links it to the track
 * last recorded in BassBoostPrefs by title, album, artist or genre. onCreate fills the views from
 * the preset and those detected values, then starts four lookups whose callbacks store their
 * results and relabel the radio buttons. Save runs savePreset, then the save or update callback,
 * then applyAssociation, and dismisses only after its final callback. A SettingsObserver
 * registered in onCreate and removed in onStop keeps the volume label current while the dialog is
 * shown.
 */
package app.audio

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import com.dalviren.bassbooster.database.DatabaseProvider
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassboosterpro.R
import app.audio.core.BassBoostPrefs
import app.audio.core.getCurrentVolumeFraction
import app.ui.binding.PresetSaveBinding
import androidx.core.text.HtmlCompat
import androidx.core.content.ContextCompat
import kotlin.math.roundToLong

/** Shows a dialog for saving presets and manual associations. */
class PresetSaveDialog(
    context: Context,
    private val preset: Preset,
    private val isExisting: Boolean,
    private val builtIn: Boolean,
) : AppCompatDialog(context) {

  private val prefs: BassBoostPrefs = BassBoostPrefs(context)
  private val nothingDetected: String = context.getString(R.string.nothing_detected)
  /**
   * The four detected values are read once when the dialog is built, so later changes in prefs are
   * not seen while it is open.
   */
  private val detectedTitle: String? = prefs.getLastPlayedTitle()
  private val detectedAlbum: String? = prefs.getLastPlayedAlbum()
  private val detectedArtist: String? = prefs.getLastPlayedArtist()
  private val detectedGenre: String? = prefs.getLastPlayedGenre()
  /**
   * Only null falls back to the placeholder; a blank detected value is shown as it is, but its
   * button is still disabled.
   */
  private val displayTitle: String = detectedTitle ?: nothingDetected
  private val displayAlbum: String = detectedAlbum ?: nothingDetected
  private val displayArtist: String = detectedArtist ?: nothingDetected
  private val displayGenre: String = detectedGenre ?: nothingDetected
  /**
   * A button is enabled only for a non-null, non-blank value. A disabled button cannot be checked,
   * so the non-null assertions in applyAssociation rely on this.
   */
  private val titleEnabled: Boolean = !(detectedTitle == null || detectedTitle.isBlank())
  private val albumEnabled: Boolean = !(detectedAlbum == null || detectedAlbum.isBlank())
  private val artistEnabled: Boolean = !(detectedArtist == null || detectedArtist.isBlank())
  private val genreEnabled: Boolean = !(detectedGenre == null || detectedGenre.isBlank())
  /**
   * Set by the lookup callbacks. The first value names a preset already linked to this field, and
   * the second is passed on unchanged to the matching association call.
   */
  private var titleMatches: Pair<Preset?, Long?>? = null
  private var albumMatches: Pair<Preset?, Long?>? = null
  private var artistMatches: Pair<Preset?, Long?>? = null
  private var genreMatches: Pair<Preset?, Long?>? = null
  private lateinit var viewModel: PresetSaveViewModel
  private lateinit var binding: PresetSaveBinding
  private var audioManager: AudioManager? = null
  private var settingsObserver: SettingsObserver? = null

  /**
   * Blank text counts as not custom. For example, with title "Song" and artist "Band", the name
   * "Band" is not custom, while "My mix" is.
   */
  private fun isCustomText(text: String?): Boolean =
      text != null &&
          !text.isBlank() &&
          text != detectedTitle &&
          text != detectedArtist &&
          text != detectedAlbum &&
          text != detectedGenre

  /**
   * Tapping the title button puts the detected title into the name field only if the field holds
   * nothing the user typed. With the example above, "Band" becomes "Song", and "My mix" stays. The
   * album, artist and genre versions below work the same way.
   */
  private fun resetTitle(view: View) {
    val nameText: String = binding.presetNameEditText.text.toString()
    if (!isCustomText(nameText)) {
      binding.presetNameEditText.setText(detectedTitle)
    }
  }

  private fun resetAlbum(view: View) {
    val nameText: String = binding.presetNameEditText.text.toString()
    if (!isCustomText(nameText)) {
      binding.presetNameEditText.setText(detectedAlbum)
    }
  }

  private fun onCancelClick(view: View) {
    dismiss()
  }

  private fun resetArtist(view: View) {
    val nameText: String = binding.presetNameEditText.text.toString()
    if (!isCustomText(nameText)) {
      binding.presetNameEditText.setText(detectedArtist)
    }
  }

  private fun resetGenre(view: View) {
    val nameText: String = binding.presetNameEditText.text.toString()
    if (!isCustomText(nameText)) {
      binding.presetNameEditText.setText(detectedGenre)
    }
  }

  private fun showTitleMatches(flags: Int, matches: Pair<Preset?, Long?>?) {
    // The result is stored even when it holds no preset, so its second value still reaches
    // applyAssociation. The label changes only when a preset was found.
    titleMatches = matches
    val preset: Preset? = matches?.first
    if (preset != null) {
      binding.titleRadioButton.text =
          HtmlCompat.fromHtml(
              context.getString(R.string.thisTitleInsteadOf, displayTitle, preset.name), flags)
    }
  }

  private fun showAlbumMatches(flags: Int, matches: Pair<Preset?, Long?>?) {
    albumMatches = matches
    val preset: Preset? = matches?.first
    if (preset != null) {
      binding.albumRadioButton.text =
          HtmlCompat.fromHtml(
              context.getString(R.string.thisAlbumInsteadOf, displayAlbum, preset.name), flags)
    }
  }

  private fun showArtistMatches(flags: Int, matches: Pair<Preset?, Long?>?) {
    artistMatches = matches
    val preset: Preset? = matches?.first
    if (preset != null) {
      binding.artistRadioButton.text =
          HtmlCompat.fromHtml(
              context.getString(R.string.thisArtistInsteadOf, displayArtist, preset.name), flags)
    }
  }

  private fun showGenreMatches(flags: Int, matches: Pair<Preset?, Long?>?) {
    genreMatches = matches
    val preset: Preset? = matches?.first
    if (preset != null) {
      binding.genreRadioButton.text =
          HtmlCompat.fromHtml(
              context.getString(R.string.thisGenreInsteadOf, displayGenre, preset.name), flags)
    }
  }

  private fun onSaveClick(view: View) {
    // A built-in preset is never written back. Only the association is saved, under its existing
    // id.
    if (builtIn) {
      applyAssociation(preset.presetId) {
        dismiss()
      }
    } else {
      savePreset()
    }
  }

  private fun savePreset() {
    preset.name = binding.presetNameEditText.text.toString()
    // Only a zero-length name is refused, so a name of spaces passes. After the toast the dialog
    // stays open for another try.
    if (preset.name.length == 0) {
      Toast.makeText(context, context.getString(R.string.toast_preset_empty_name), Toast.LENGTH_SHORT).show()
    } else {
      // Only a preset whose builtIn is 0 copies its name into autoDetectName.
      if (preset.builtIn == 0) {
        preset.autoDetectName = preset.name
      }

      val audioManager: AudioManager? = ContextCompat.getSystemService(context, AudioManager::class.java)
      // If the box is checked but no AudioManager is available, controlVolume is set to false, and
      // the earlier volume value is left as it is.
      if (binding.volumeCheckBox.isChecked && audioManager != null) {
        preset.controlVolume = true
        preset.volume = getCurrentVolumeFraction(audioManager)
      } else {
        preset.controlVolume = false
      }

      preset.controlEQ = binding.equalizerCheckBox.isChecked
      // One checkbox sets all three effect flags, matching onCreate, which checks it only when all
      // three are true.
      preset.controlBB = binding.effectsCheckBox.isChecked
      preset.controlVZ = binding.effectsCheckBox.isChecked
      preset.controlRV = binding.effectsCheckBox.isChecked
      // A new preset takes the first id returned by the save. An existing one goes through
      // updatePresets, whose callback continues in onExistingPresetSaved with the preset's own id.
      if (!this.isExisting) {
        viewModel.savePresets({ ids -> onNewPresetSaved(ids) }, preset)
      } else {
        viewModel.updatePresets({ onExistingPresetSaved() }, preset)
      }
    }
  }

  private fun onNewPresetSaved(ids: List<Long>) {
    // An empty id list means nothing was saved. The warning is logged and the dialog closes
    // without an association.
    if (!ids.isEmpty()) {
      // The first new id becomes the last selected preset before the association is written.
      prefs.setPresetLastSelected(ids.first())
      applyAssociation(ids.first()) {
        dismiss()
      }
    } else {
      AppHelper.logWarning("PresetSaveDialog", "Failed to save new preset ${preset.name}")
      dismiss()
    }
  }

  private fun onExistingPresetSaved() {
    // An update keeps the preset's own id for both the last-selected pref and the association.
    prefs.setPresetLastSelected(preset.presetId)
    applyAssociation(preset.presetId) {
      dismiss()
    }
  }

  /**
   * The checked radio button selects the save call. It receives the second value of the earlier
   * lookup for that field, or null if the lookup found nothing. The nothing button or no selection
   * goes straight to onDone.
   */
  private fun applyAssociation(id: Long, onDone: () -> Unit) {
    when (binding.associationsRadioGroup.checkedRadioButtonId) {
      R.id.thisAlbum -> {
        viewModel.addAlbumAssociation(id, albumMatches?.second, detectedAlbum!!) { onDone() }
      }
      R.id.thisArtist -> {
        viewModel.addArtistAssociation(id, artistMatches?.second, detectedArtist!!) { onDone() }
      }
      R.id.thisGenre -> {
        viewModel.addGenreAssociation(id, genreMatches?.second, detectedGenre!!) { onDone() }
      }
      R.id.thisTitle -> {
        // The title association also passes the detected artist, which may be null;
        // findPresetByTrackAndArtist was given the same pair.
        viewModel.addTitleAssociation(id, titleMatches?.second, detectedTitle!!, detectedArtist) { onDone() }
      }
      else -> {
        onDone()
      }
    }
  }

  fun updateVolumeLabel() {
    // Uses the field set in onCreate, so it must not run before onCreate. For example, a fraction
    // of 0.456 gives 45.6, which rounds to 46 in the label.
    val fraction: Double = getCurrentVolumeFraction(audioManager)
    binding.volumeCheckBox.text = context.getString(R.string.checkbox_associate_volume, (100.0 * fraction).roundToLong())
  }

  public override fun onBackPressed() {
    // The base call runs first, then dismiss closes the dialog even when the base call did not.
    super.onBackPressed()
    dismiss()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = PresetSaveBinding.inflate(layoutInflater)
    setContentView(binding.root)
    // A full-width dialog whose height follows its content.
    window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    setCancelable(true)
    setCanceledOnTouchOutside(true)
    setTitle(R.string.savePreset)
    viewModel = DatabaseProvider.createPresetSaveViewModel(context)
    audioManager = ContextCompat.getSystemService(context, AudioManager::class.java)
    binding.presetNameEditText.setText(preset.name)
    // For a built-in preset the name is shown but cannot be edited, and the three control
    // checkboxes below are disabled and hidden, so only the association can be chosen.
    binding.presetNameEditText.isEnabled = !builtIn
    binding.equalizerCheckBox.isChecked = preset.controlEQ
    // Checked only if the bass, virtualizer and reverb flags are all true, since savePreset sets
    // all three from this one box.
    binding.effectsCheckBox.isChecked = preset.controlBB && preset.controlVZ && preset.controlRV
    binding.volumeCheckBox.isChecked = preset.controlVolume
    if (builtIn) {
      binding.equalizerCheckBox.isEnabled = false
      binding.equalizerCheckBox.visibility = View.GONE
      binding.volumeCheckBox.isEnabled = false
      binding.volumeCheckBox.visibility = View.GONE
      binding.effectsCheckBox.isEnabled = false
      binding.effectsCheckBox.visibility = View.GONE
    }

    // The nothing option starts checked, so a save with no other choice skips every association.
    binding.nothingRadioButton.isChecked = true
    // These first labels show only the detected value. The lookup callbacks below may replace them
    // with a label that names a preset already linked.
    binding.titleRadioButton.text =
        HtmlCompat.fromHtml(
            context.getString(R.string.thisTitle, displayTitle),
            HtmlCompat.FROM_HTML_MODE_LEGACY)
    binding.titleRadioButton.setOnClickListener { view -> resetTitle(view) }
    binding.titleRadioButton.isEnabled = titleEnabled
    binding.albumRadioButton.text =
        HtmlCompat.fromHtml(
            context.getString(R.string.thisAlbum, displayAlbum),
            HtmlCompat.FROM_HTML_MODE_LEGACY)
    binding.albumRadioButton.setOnClickListener { view -> resetAlbum(view) }
    binding.albumRadioButton.isEnabled = albumEnabled
    binding.artistRadioButton.text =
        HtmlCompat.fromHtml(
            context.getString(R.string.thisArtist, displayArtist),
            HtmlCompat.FROM_HTML_MODE_LEGACY)
    binding.artistRadioButton.setOnClickListener { view -> resetArtist(view) }
    binding.artistRadioButton.isEnabled = artistEnabled
    binding.genreRadioButton.text =
        HtmlCompat.fromHtml(
            context.getString(R.string.thisGenre, displayGenre),
            HtmlCompat.FROM_HTML_MODE_LEGACY)
    binding.genreRadioButton.setOnClickListener { view -> resetGenre(view) }
    binding.genreRadioButton.isEnabled = genreEnabled
    // Each lookup gets the detected value, which may be null. Its callback both stores the result
    // and updates the button label, so a later save uses whatever results have arrived by then.
    viewModel.findPresetByTrackAndArtist(detectedTitle, detectedArtist) { matches ->
      showTitleMatches(HtmlCompat.FROM_HTML_MODE_LEGACY, matches)
    }
    viewModel.findPresetByAlbum(detectedAlbum) { matches ->
      showAlbumMatches(HtmlCompat.FROM_HTML_MODE_LEGACY, matches)
    }
    viewModel.findPresetByArtist(detectedArtist) { matches ->
      showArtistMatches(HtmlCompat.FROM_HTML_MODE_LEGACY, matches)
    }
    viewModel.findPresetByGenre(detectedGenre) { matches ->
      showGenreMatches(HtmlCompat.FROM_HTML_MODE_LEGACY, matches)
    }
    binding.saveButton.setOnClickListener { view -> onSaveClick(view) }
    binding.closeButton.setOnClickListener { view -> onCancelClick(view) }
    // Sets the label once now. After that, the observer refreshes it.
    updateVolumeLabel()
    // Until the dialog is dismissed, the label refreshes on any change under the system settings
    // URI and its descendants. Handler() posts onChange to the looper of the thread running
    // onCreate.
    val observer = SettingsObserver(context, Handler())
    settingsObserver = observer
    context.applicationContext.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, observer)
  }

  override fun onStop() {
    // Does nothing if onCreate never registered an observer. The field keeps its value, so a later
    // onStop unregisters the same observer again.
    settingsObserver?.let { context.applicationContext.contentResolver.unregisterContentObserver(it) }
    super.onStop()
  }

  /** Observes settings changes to update volume display. */
  inner class SettingsObserver(private val context: Context, handler: Handler) :
      ContentObserver(handler) {
    /**
     * As an inner class, it refreshes the outer dialog's volume label for every settings change,
     * whether or not that change was to the volume.
     */
    override fun onChange(selfChange: Boolean) {
      super.onChange(selfChange)
      updateVolumeLabel()
    }
  }

  companion object
}
