package ui

import android.content.Context
import android.view.ContextMenu
import android.view.Menu
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassboosterpro.R

/** Heads the preset context menu with the current preset's name. */
object PresetMenuHelper {
    fun populate(preset: Preset?, menu: Menu, context: Context) {
        (menu as? ContextMenu)?.setHeaderTitle(preset?.name ?: context.getString(R.string.no_preset_selected))
    }
}
