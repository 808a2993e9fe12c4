/*
 * Saves the current audio preset and can tie it to the title, album, artist or genre of the media
 * now playing. On creation it fills the form from the given preset, takes one reading of the media
 * tags through MediaMetadata, and asks the view model for a preset already tied to each tag. When
 * one is found, the matching radio button is relabelled to name it. Save inserts or updates the
 * preset, then passes the resulting row id to associateSelected, which links it to the checked tag
 * before dismissing. A locked dialog skips the save and only links. A content observer keeps the
 * volume checkbox label current until onStop unregisters it.
 */
package com.dalviren.bassbooster

import android.app.Activity
import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View.GONE
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.dalviren.bassbooster.database.PresetDatabase
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassbooster.util.AudioUtils
import com.dalviren.bassbooster.util.MediaMetadata
import com.dalviren.bassboosterpro.R
import kotlin.math.roundToLong

/**
 * isExisting chooses an update over an insert on save. isLocked disables name editing, hides the
 * three control checkboxes and makes Save only associate the preset's own id.
 */
class PresetSaveDialog(
    activity: Activity? = null,
    private val preset: Preset = Preset(),
    private val isExisting: Boolean = false,
    private val isLocked: Boolean = false
) : AppCompatDialog(activity) {

    /**
     * Read once at construction, so the tag fields below keep the values seen when the dialog was
     * built. After a successful save, lastPresetId is written back through this object.
     */
    private val metadata: MediaMetadata = MediaMetadata(context)
    private val nothingLabel: String = context.getString(R.string.nothing_detected)

    private val title: String? = metadata.title
    private val album: String? = metadata.album
    private val artist: String? = metadata.artist
    private val genre: String? = metadata.genre

    /**
     * Only a null tag falls back to the nothing-detected text. A blank but non-null title such as
     * "" becomes an empty label.
     */
    private val titleLabel: String = title ?: nothingLabel
    private val albumLabel: String = album ?: nothingLabel
    private val artistLabel: String = artist ?: nothingLabel
    private val genreLabel: String = genre ?: nothingLabel

    /**
     * Blank tags count as absent. A title of "" gives hasTitle false, so its radio button is
     * disabled even though a label is shown.
     */
    private val hasTitle: Boolean = !title.isNullOrBlank()
    private val hasAlbum: Boolean = !album.isNullOrBlank()
    private val hasArtist: Boolean = !artist.isNullOrBlank()
    private val hasGenre: Boolean = !genre.isNullOrBlank()

    /**
     * Assigned in onCreate; savePreset and associateSelected reach it only through button
     * listeners set up after that.
     */
    private lateinit var viewModel: PresetViewModel

    private var audioManager: AudioManager? = null
    private var settingsObserver: SettingsObserver? = null

    /**
     * Filled asynchronously by the find*Preset callbacks; the first value is passed to the
     * associate* calls. If Save is pressed before a callback arrives, the field is still null and
     * null is passed.
     */
    private var titleMatch: Pair<Long, Preset?>? = null
    private var albumMatch: Pair<Long, Preset?>? = null
    private var artistMatch: Pair<Long, Preset?>? = null
    private var genreMatch: Pair<Long, Preset?>? = null

    /**
     * Inner so onChange can reach refreshVolumeLabel; its Handler decides the thread onChange runs
     * on.
     */
    inner class SettingsObserver(context: Context, handler: Handler) : ContentObserver(handler) {
        /**
         * Refreshes the volume label when system settings change
         */
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            refreshVolumeLabel()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_preset_save)

        // Applied after setContentView so the dialog spans the full width and only as tall as its
        // content.
        window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        setTitle(R.string.savePreset)
        viewModel = PresetDatabase.getPresetViewModel(context)
        audioManager = ContextCompat.getSystemService(context, AudioManager::class.java)

        findViewById<AppCompatEditText>(R.id.presetNameTextEdit).setText(preset.name)
        findViewById<AppCompatEditText>(R.id.presetNameTextEdit).isEnabled = !isLocked
        findViewById<CheckBox>(R.id.checkbox_control_eq).isChecked = preset.controlsEq
        // Checked only when bass boost, loudness and virtualizer are all controlled. savePreset
        // writes this one box to all three, so bass true with loudness false shows unchecked and
        // saving clears all three.
        findViewById<CheckBox>(R.id.checkbox_control_fx).isChecked =
            preset.controlsBassBoost && preset.controlsLoudness && preset.controlsVirtualizer
        findViewById<CheckBox>(R.id.checkbox_control_vol).isChecked = preset.controlsVolume

        if (isLocked) {
            findViewById<CheckBox>(R.id.checkbox_control_eq).isEnabled = false
            findViewById<CheckBox>(R.id.checkbox_control_eq).visibility = GONE
            findViewById<CheckBox>(R.id.checkbox_control_vol).isEnabled = false
            findViewById<CheckBox>(R.id.checkbox_control_vol).visibility = GONE
            findViewById<CheckBox>(R.id.checkbox_control_fx).isEnabled = false
            findViewById<CheckBox>(R.id.checkbox_control_fx).visibility = GONE
        }

        // Starts on the no-association option, so associateSelected takes its else branch unless
        // the user picks a tag.
        findViewById<RadioButton>(R.id.thisNothing).isChecked = true

        findViewById<RadioButton>(R.id.thisTitle).text =
            HtmlCompat.fromHtml(
                context.getString(
                    R.string.thisTitle,
                    titleLabel
                ), 0
            )
        // The tag replaces the name only when the current name is blank or equals one of the tags.
        // A typed name like "My EQ" is kept, while a name equal to the album switches to the
        // title.
        findViewById<RadioButton>(R.id.thisTitle).setOnClickListener {
            val text = findViewById<AppCompatEditText>(R.id.presetNameTextEdit).text.toString()
            if (!isNameAvailable(text)) {
                findViewById<AppCompatEditText>(R.id.presetNameTextEdit).setText(title)
            }
        }
        // A disabled button cannot be checked, which keeps the title!! in associateSelected from
        // seeing null.
        findViewById<RadioButton>(R.id.thisTitle).isEnabled = hasTitle

        findViewById<RadioButton>(R.id.thisAlbum).text =
            HtmlCompat.fromHtml(
                context.getString(
                    R.string.thisAlbum,
                    albumLabel
                ), 0
            )
        findViewById<RadioButton>(R.id.thisAlbum).setOnClickListener {
            val text = findViewById<AppCompatEditText>(R.id.presetNameTextEdit).text.toString()
            if (!isNameAvailable(text)) {
                findViewById<AppCompatEditText>(R.id.presetNameTextEdit).setText(album)
            }
        }
        findViewById<RadioButton>(R.id.thisAlbum).isEnabled = hasAlbum

        findViewById<RadioButton>(R.id.thisArtist).text =
            HtmlCompat.fromHtml(
                context.getString(
                    R.string.thisArtist,
                    artistLabel
                ), 0
            )
        findViewById<RadioButton>(R.id.thisArtist).setOnClickListener {
            val text = findViewById<AppCompatEditText>(R.id.presetNameTextEdit).text.toString()
            if (!isNameAvailable(text)) {
                findViewById<AppCompatEditText>(R.id.presetNameTextEdit).setText(artist)
            }
        }
        findViewById<RadioButton>(R.id.thisArtist).isEnabled = hasArtist


        findViewById<RadioButton>(R.id.thisGenre).text = HtmlCompat.fromHtml(
            context.getString(
                R.string.thisGenre,
                genreLabel
            ), 0
        )
        findViewById<RadioButton>(R.id.thisGenre).setOnClickListener {
            val text = findViewById<AppCompatEditText>(R.id.presetNameTextEdit).text.toString()
            if (!isNameAvailable(text)) {
                findViewById<AppCompatEditText>(R.id.presetNameTextEdit).setText(genre)
            }
        }
        findViewById<RadioButton>(R.id.thisGenre).isEnabled = hasGenre

        // The title lookup also takes the artist. The pair is stored even when null, and the label
        // changes only when an existing preset came back.
        viewModel.findTitlePreset(title, artist) {

            titleMatch = it

            if (it?.second != null)
                findViewById<RadioButton>(
                    R.id.thisTitle
                ).text =
                    HtmlCompat.fromHtml(
                        context.getString(
                            R.string.thisTitleInsteadOf,
                            titleLabel,
                            it.second!!.name
                        ), 0
                    )
        }


        viewModel.findAlbumPreset(album) {

            albumMatch = it

            if (it?.second != null)
                findViewById<RadioButton>(
                    R.id.thisAlbum
                ).text =
                    HtmlCompat.fromHtml(
                        context.getString(
                            R.string.thisAlbumInsteadOf,
                            albumLabel,
                            it.second!!.name
                        ), 0
                    )
        }


        viewModel.findArtistPreset(artist) {

            artistMatch = it

            if (it?.second != null)
                findViewById<RadioButton>(
                    R.id.thisArtist
                ).text =
                    HtmlCompat.fromHtml(
                        context.getString(
                            R.string.thisArtistInsteadOf,
                            artistLabel,
                            it.second!!.name
                        ), 0
                    )
        }


        viewModel.findGenrePreset(genre) {

            genreMatch = it

            if (it?.second != null)
                findViewById<RadioButton>(
                    R.id.thisGenre
                ).text =
                    HtmlCompat.fromHtml(
                        context.getString(
                            R.string.thisGenreInsteadOf,
                            genreLabel,
                            it.second!!.name
                        ),
                        0
                    )
        }

        // A locked dialog never saves fields; it only links preset.id to the chosen tag.
        findViewById<Button>(R.id.button_save).setOnClickListener {
            if (isLocked)
                associateSelected(preset.id) {
                    dismiss()
                }
            else
                savePreset()
        }
        findViewById<Button>(R.id.button_close).setOnClickListener {
            dismiss()
        }

        // Sets the first label; after that, until the dialog is dismissed, the observer updates it
        // on any change under Settings.System or its descendants.
        refreshVolumeLabel()

        // The no-argument Handler binds to the looper of the thread running onCreate, so onChange
        // can update the checkbox on that thread.
        val mHandler = Handler()
        val settingsObs =
            SettingsObserver(context, mHandler)
        settingsObserver = settingsObs
        // Registered with notifyForDescendants true on the application context's resolver, the
        // same one onStop unregisters from.
        context.applicationContext.contentResolver
            .registerContentObserver(
                Settings.System.CONTENT_URI,
                true, settingsObs
            )
    }

    override fun onStop() {
        settingsObserver?.let { context.applicationContext.contentResolver.unregisterContentObserver(it) }
        super.onStop()
    }

    /**
     * Copies the form into preset, persists it and then associates it. An empty name aborts with a
     * toast before anything is written.
     */
    private fun savePreset() {

        preset.name = findViewById<AppCompatEditText>(R.id.presetNameTextEdit).text.toString()

        // Only an empty string is rejected; a name of spaces passes.
        if (preset.name.isEmpty()) {
            Toast.makeText(
                context,
                context.getString(R.string.toast_preset_empty_name),
                Toast.LENGTH_SHORT
            )
                .show()
            return
        }

        // Only category 0 copies the new name into originalName; other categories keep theirs.
        if (preset.category == 0) {
            preset.originalName = preset.name
        }

        // A fresh lookup, separate from the field. Volume is captured only when its box is checked
        // and a manager exists. Otherwise controlsVolume becomes false and the old preset.volume
        // value stays as it was.
        val audioManager =
            ContextCompat.getSystemService(context, AudioManager::class.java)


        if (findViewById<CheckBox>(R.id.checkbox_control_vol).isChecked && audioManager != null) {
            preset.controlsVolume = true
            preset.volume = AudioUtils.getVolumeLevel(audioManager)
        } else {
            preset.controlsVolume = false
        }

        preset.controlsEq = findViewById<CheckBox>(R.id.checkbox_control_eq).isChecked
        preset.controlsBassBoost = findViewById<CheckBox>(R.id.checkbox_control_fx).isChecked
        preset.controlsLoudness = findViewById<CheckBox>(R.id.checkbox_control_fx).isChecked
        preset.controlsVirtualizer = findViewById<CheckBox>(R.id.checkbox_control_fx).isChecked

        // On insert, the first returned row id becomes lastPresetId and is associated. An empty id
        // list is logged and the dialog closes with no association.
        if (!isExisting)
            viewModel.insertPreset({ rowIds ->
                if (rowIds.isNotEmpty()) {
                    metadata.lastPresetId = rowIds.first()

                    associateSelected(rowIds.first()) {
                        dismiss()
                    }
                } else {
                    Logger.d(
                        "PresetSaveDialog",
                        "Failed to save new preset ${preset.name}"
                    )
                    dismiss()
                }
            }, preset)
        else {
            // An update keeps the existing id, so that id is used for lastPresetId and the
            // association.
            viewModel.updatePreset({
                metadata.lastPresetId = preset.id

                associateSelected(preset.id) {
                    dismiss()
                }
            }, preset)
        }
    }

    /**
     * The level is scaled by 100 and rounded, so 0.467 becomes 46.7 and shows as 47. The observer
     * calls this on every settings change while registered.
     */
    fun refreshVolumeLabel() {
        val volumePercent =
            (100.0 * AudioUtils.getVolumeLevel(this.audioManager)).roundToLong()

        findViewById<CheckBox>(
            R.id.checkbox_control_vol
        ).text =
            context.getString(
                R.string.checkbox_associate_volume,
                volumePercent
            )
    }

    // True when the name is not blank and differs from every detected tag
    private fun isNameAvailable(name: String?): Boolean {
        return if (name.isNullOrBlank()) {
            false
        } else when (name) {
            title ->
                false
            artist ->
                false
            album ->
                false
            genre ->
                false
            else ->
                true
        }
    }

    /**
     * Links rowId to the tag of the checked radio button, passing the stored match id for that
     * tag. onDone runs from the view model callback, or at once when no tag is chosen.
     */
    private fun associateSelected(rowId: Long, onDone: () -> Unit) {
        when (findViewById<RadioGroup>(
            R.id.associationsRadioGroup
        ).checkedRadioButtonId) {
            R.id.thisTitle -> {
                // Safe only because thisTitle is disabled when the title is null or blank, so it
                // cannot be checked then.
                viewModel.associateTitle(
                    rowId,
                    titleMatch?.first,
                    title!!,
                    artist
                ) {
                    onDone()
                }
            }
            R.id.thisAlbum -> {
                viewModel.associateAlbum(
                    rowId,
                    albumMatch?.first,
                    album!!
                ) {
                    onDone()
                }
            }
            R.id.thisArtist -> {
                viewModel.associateArtist(
                    rowId,
                    artistMatch?.first,
                    artist!!
                ) {
                    onDone()
                }
            }
            R.id.thisGenre -> {
                viewModel.associateGenre(
                    rowId,
                    genreMatch?.first,
                    genre!!
                ) {
                    onDone()
                }
            }
            else -> {
                onDone()
            }
        }
    }

    companion object {}
}
