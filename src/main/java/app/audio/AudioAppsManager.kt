/*
 * Keeps an in-memory list of audio apps, matched by package name, and mirrors it as a JSON array
 * under one key in the default shared preferences. The constructor loads the list at once. saveApp
 * and findApp touch only memory, so saveApps must be called to persist changes and to broadcast
 * that new session info exists. Loading converts entries stored in a legacy shape and writes them
 * back in the current format. Unless display init is skipped, it then fills each app's display
 * fields from the context.
 */
package app.audio

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.dalviren.bassbooster.AudioApp
import com.dalviren.bassbooster.AudioAppLegacy
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonParser
import logging.logDebug
import logging.logError
import logging.logVerbose

/**
 * Saves/loads audio apps in the default shared preferences
 */
class AudioAppsManager(
    private var context: Context, private var skipDisplayInit: Boolean
) {
    private val tag = "AudioAppsManager"

    /**
     * Every loadApps call replaces this with a new list, so references taken earlier go stale.
     */
    var apps = ArrayList<AudioApp>()
        private set
    private val gson = Gson()
    private val preferences: SharedPreferences

    init {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        loadApps()
    }

    /**
     * Linear scan that returns the first match's position or -1. A null name matches only an app
     * whose package name is also null.
     */
    private fun indexOfPackage(packageName: String?): Int {
        for (i in apps.indices) {
            if (packageName == apps[i].packageName)
                return i
        }
        return -1
    }

    /**
     * @param app the app to update audio session info with
     */
    fun saveApp(app: AudioApp) {
        val index = indexOfPackage(app.packageName)
        // A new app goes to the front of the list. For a known package, only the audio session id
        // is copied onto the stored entry, and the argument's other fields are dropped.
        if (index < 0) {
            logVerbose(tag, "saving new app " + app.packageName)
            apps.add(0, app)
        } else {
            logVerbose(tag, "updating " + app.packageName)
            apps[index].audioSessionId = app.audioSessionId
        }
    }

    /**
     * Attempt to load an AudioApp from memory, if not make a new one, don't save it.
     *
     * @param packageName the apps' package name
     */
    fun findApp(packageName: String): AudioApp {
        for (app in apps) {
            if (packageName == app.packageName)
                return app
        }
        // Repeated calls for an unknown package return a distinct new instance each time.
        return AudioApp(packageName)
    }

    fun loadApps(): ArrayList<AudioApp> {
        apps = ArrayList()
        // With no stored key the list stays empty and display init is skipped. A stored value that
        // is not a JSON array throws out of this method, because only per-entry parsing is
        // guarded.
        if (!preferences.contains("KEY_AUDIO_SESSIONS")) {
            return apps
        }
        val array = JsonParser.parseString(
            preferences.getString("KEY_AUDIO_SESSIONS", null)
        ).asJsonArray

        // Set to 1 when any entry has the legacy shape, which triggers a rewrite after the loop.
        var isObjectOldVersion = 0
        for (entry in array) {
            /*
            Compatibility for data migration
             */
            var app: AudioApp? = null
            var crashed = false
            var err: Exception? = null
            try {
                /*
                We can check if some fields exist or not in order to determine which object
                is presenting itself: legacy entries carry the field "a".
                 */
                if (!entry.asJsonObject.has("a")) {
                    app = gson.fromJson(entry, AudioApp::class.java)
                } else {
                    logDebug(tag, "############## FROM LEGACY $entry")
                    isObjectOldVersion = 1
                    // A legacy entry whose conversion fails is reported like any other failure.
                    // app stays null unless toAudioApp returned, so the entry is skipped.
                    crashed = try {
                        val legacy = gson.fromJson(entry, AudioAppLegacy::class.java)
                        app = legacy.toAudioApp()
                        false
                    } catch (e: Exception) {
                        err = e
                        true
                    }
                }
            } catch (e: Exception) {
                err = e
                crashed = true
            }
            if (crashed) {
                // err is set in both catch blocks before crashed becomes true, so it is non-null
                // here.
                FirebaseCrashlytics.getInstance().recordException(err!!)
                logError(tag, "Couldn't parse AudioApp: $entry", err)
            }
            if (app == null) {
                continue
            }
            if (!crashed) {
                try {
                    logDebug(tag, gson.toJson(app))
                } catch (e: Error) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    logError(tag, "Couldn't parse AudioApp: $entry", e)
                }
            }
            apps.add(app)
        }

        // Entries that failed to parse are not in apps, so this synchronous rewrite drops them
        // from storage. It also sorts the list and sends the broadcast before display fields are
        // filled.
        if (isObjectOldVersion == 1) {
            /*
            Persist the entries read in the legacy format
             */
            saveApps(true)
        }
        if (skipDisplayInit) {
            return apps
        }
        for (app in apps) {
            app.initDisplayFields(context)
        }
        return apps
    }

    fun saveApps(commit: Boolean) {
        // Sorting uses AudioApp's natural ordering and reorders the in-memory list itself, so
        // positions found by indexOfPackage change across saves.
        apps.sort()
        val json = gson.toJson(apps)
        val editor = preferences.edit()
        editor.putString("KEY_AUDIO_SESSIONS", json)
        // commit writes synchronously and its result is ignored; apply queues the write in the
        // background.
        if (commit)
            editor.commit()
        else
            editor.apply()

        // A broadcast failure is recorded and swallowed, and the preference write still stands.
        try {
            /*
            Send broadcast to tell listeners that there is some new info
             */
            context.sendBroadcast(Intent("com.dalviren.bassboosterpro.NEW_AUDIO_SESSION_INFO"))
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            logError(tag, "Couldn't send broadcast", e)
        }

    }
}
