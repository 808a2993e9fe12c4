package com.dalviren.bassbooster.database

import android.content.Context
import app.audio.AppHelper
import app.audio.core.BassBoostPrefs
import k1.n_2
import k1.r_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.preset.repository.PresetDao

abstract class AppDatabase : r_2() {
    abstract fun getPresetDao(): PresetDao

    companion object {
        private var INSTANCE: AppDatabase? = null

        /**
         * Synchronized on both the read and the write, so concurrent first calls build one
         * instance.
         */
        @Synchronized
        fun getDatabase(context: Context): AppDatabase {
            // The file name "main" and the application context are fixed for the whole process.
            return INSTANCE ?: n_2.a(
                context.applicationContext,
                AppDatabase::class.java,
                "main"
            ).c().a(DatabaseCallback(context)).b().also { INSTANCE = it }
        }

        private class DatabaseCallback(private val context: Context) : r_2.b_2() {
            override fun b(db: s1.b_2) {
                super.b(db)
                AppHelper.logDebug("AppDatabase", "AppDatabase.onCreate()")
                // Seeding is launched on IO and not awaited, so this callback returns before the
                // data exists and an early read can see an empty table.
                CoroutineScope(Dispatchers.IO).launch {
                    populateDatabase(context)
                    AppHelper.logDebug("AppDatabase", "AppDatabase.onCreate() is done!")
                }
            }

            override fun d(db: s1.b_2) {
                super.d(db)
                AppHelper.logDebug("AppDatabase", "AppDatabase.onDestructiveMigration()")
                AppHelper.logDebug("AppDatabase", "Version: " + db.b0())

                // Only a reported value of 1 repopulates; other values leave the table as it is.
                if (db.b0() == 1) {
                    CoroutineScope(Dispatchers.IO).launch {
                        populateDatabase(context)
                        AppHelper.logDebug("AppDatabase", "AppDatabase.onDestructiveMigration() is done!")
                    }
                }
            }
        }

        /**
         * Order matters: all seed steps run before getAll(), so migrateIfNeeded sees the full
         * seeded preset list.
         */
        suspend fun populateDatabase(context: Context) {
            val repository = DatabaseProvider.createDataSource(context)
            repository.seedInitialData(context)
            repository.seedAdditionalData(context)
            repository.completeSeeding(context)

            val prefs = BassBoostPrefs(context)
            val presets = repository.getAll().map { it.preset }
            prefs.migrateIfNeeded(presets)
        }
    }
}
