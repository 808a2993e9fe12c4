/*
 * Builds the preset view models, each a new instance given the PresetRepository returned by
 * PresetRepository.getInstance, which wraps the DAO of the single cached AppDatabase.
 */
package com.dalviren.bassbooster.database

import android.content.Context
import app.audio.PresetViewModel
import app.audio.PresetSaveViewModel
import app.audio.SlotViewModel
import app.preset.repository.PresetRepository

object DatabaseProvider {
    fun createPresetViewModel(context: Context): PresetViewModel {
        return PresetViewModel(createDataSource(context))
    }

    fun createSlotViewModel(context: Context): SlotViewModel {
        return SlotViewModel(createDataSource(context))
    }

    fun createDataSource(context: Context): PresetRepository {
        // The application context is passed so the database never holds a reference to an
        // activity.
        return PresetRepository.getInstance(AppDatabase.getDatabase(context.applicationContext).getPresetDao())
    }

    fun createPresetSaveViewModel(context: Context): PresetSaveViewModel {
        return PresetSaveViewModel(createDataSource(context))
    }
}
