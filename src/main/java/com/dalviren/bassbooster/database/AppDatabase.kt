/*
 * Defines the Room database for presets, EQ bands and preset associations, and keeps one cached
 * instance behind a synchronized getter. Schema changes with no migration path drop and recreate
 * the tables. A callback then seeds the data in a background coroutine, either when the database
 * is first created or after a destructive migration when the version reads 1. populateDatabase
 * inserts the built-in presets, imports the V3 presets and associations, and then migrates the
 * preferences against the stored presets.
 */
package com.dalviren.bassbooster.database

import android.content.Context
import app.audio.AppHelper
import app.audio.core.BassBoostPrefs
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import app.preset.repository.EQBand
import app.preset.repository.PresetAssociation
import com.dalviren.bassbooster.presets.Preset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.preset.repository.PresetDao

/**
 * Changing any of these entities needs a higher version, and with the destructive fallback every
 * stored row is lost on that upgrade.
 */
@Database(entities = [Preset::class, EQBand::class, PresetAssociation::class], version = 5, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun getPresetDao(): PresetDao

    companion object {
        private var INSTANCE: AppDatabase? = null

        /**
         * Synchronized on the companion, so concurrent first calls build only one instance, and
         * later calls return the cached one.
         */
        @Synchronized
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "main"
            ).fallbackToDestructiveMigration().addCallback(DatabaseCallback(context)).build().also { INSTANCE = it }
        }

        private class DatabaseCallback(private val context: Context) : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                AppHelper.logDebug("AppDatabase", "AppDatabase.onCreate()")
                // The coroutine is not tied to any lifecycle, and onCreate returns before seeding
                // ends, so early readers can find empty tables.
                CoroutineScope(Dispatchers.IO).launch {
                    populateDatabase(context)
                    AppHelper.logDebug("AppDatabase", "AppDatabase.onCreate() is done!")
                }
            }

            override fun onDestructiveMigration(db: SupportSQLiteDatabase) {
                super.onDestructiveMigration(db)
                AppHelper.logDebug("AppDatabase", "AppDatabase.onDestructiveMigration()")
                AppHelper.logDebug("AppDatabase", "Version: " + db.version)

                // Seeding here runs only when db.version equals 1, and any other value skips it.
                if (db.version == 1) {
                    CoroutineScope(Dispatchers.IO).launch {
                        populateDatabase(context)
                        AppHelper.logDebug("AppDatabase", "AppDatabase.onDestructiveMigration() is done!")
                    }
                }
            }
        }

        /**
         * The order matters, because migrateIfNeeded reads every stored preset and so must run
         * after the built-in and V3 inserts.
         */
        suspend fun populateDatabase(context: Context) {
            // This goes back through DatabaseProvider to the cached AppDatabase instance rather
            // than the db handle passed to the callback.
            val repository = DatabaseProvider.createDataSource(context)
            repository.populateWithBuiltInPresets(context)
            repository.importV3Presets(context)
            repository.importV3Associations(context)

            val prefs = BassBoostPrefs(context)
            val presets = repository.getAll().map { it.preset }
            prefs.migrateIfNeeded(presets)
        }
    }
}
