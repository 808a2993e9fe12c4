/*
 * Static helpers for building preference key strings, writing log messages, pruning stored logs
 * and working with other installed apps. Each logging method swaps a null message for a
 * placeholder, forwards it to AppLog and, for debug, warning and error, adds a prefixed breadcrumb
 * to Crashlytics. The package and intent checks query the PackageManager. openMarketPage relies on
 * canHandleIntent before it starts an activity. The only shared state is the public array of
 * broadcast action names.
 */
package app.audio;

import logging.AppLog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.dalviren.bassboosterpro.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.Date;

public abstract class AppHelper {

    /**
     * Broadcast action names from many media players, most ending in metachanged and a few with
     * their own action names. The final modifier fixes only the array reference, so every caller
     * shares these same entries.
     */
    public static final String[] musicChangedActions = {
            "com.android.music.metachanged",
            "com.jetappfactory.jetaudio.metachanged",
            "com.jetappfactory.jetaudioplus.metachanged",
            "com.real.RealPlayer.metachanged",
            "com.jrtstudio.music.metachanged",
            "com.tbig.playerpro.metachanged",
            "com.tbig.playerprotrial.metachanged",
            "com.piratemedia.musicmod.metachanged",
            "com.andrew.apollo.metachanged",
            "org.iii.romulus.meridian.metachanged",
            "org.abrantix.rockon.rockonnggl.metachanged",
            "com.jrtstudio.AnotherMusicPlayer.metachanged",
            "com.mrgreensoft.nrg.player.metachanged",
            "com.astroplayerbeta.metachanged",
            "com.astroplayer.metachanged",
            "fm.last.android.metachanged",
            "com.underwood.now_playing.metachanged",
            "com.miui.player.metachanged",
            "com.htc.music.metachanged",
            "com.real.IMP.metachanged",
            "com.sonyericsson.music.metachanged",
            "com.sonyericsson.music.playbackcontrol.ACTION_PLAYBACK_PLAY",
            "com.lge.music.metachanged",
            "net.sourceforge.subsonic.androidapp.EVENT_META_CHANGED",
            "com.amazon.mp3.metachanged",
            "com.rdio.android.metachanged",
            "com.bmayers.bTunesRelease.metachanged",
            "com.uberdroidstudio.ubermusic.metachanged",
            "com.spotify.music.metachanged",
            "media.audioplayer.musicplayer.metachanged",
            "com.maxmpz.audioplayer.metachanged",
            "com.musicplayer.player.mp3player.white.metachanged",
            "com.kodarkooperativet.blackplayerfree.metachanged",
            "media.music.musicplayer.metachanged",
            "music.search.player.mp3player.cut.music.metachanged",
            "justmoby.justmusic.player.metachanged",
            "com.musicplayer.music.metachanged",
            "audio.mp3.music.player.metachanged",
            "com.cmdev.music.player.metachanged",
            "ru.stellio.player.metachanged",
            "com.Project100Pi.themusicplayer.metachanged",
            "media.mp3player.musicplayer.metachanged",
            "com.mjc.mediaplayer.metachanged",
            "org.videolan.vlc.metachanged",
    };

    /* Tasker keys */

    public static String taskerKey(int slot) {
        // Slot 0 gets its own name, and any other slot appends its number: slot 3 gives "tasker_3"
        // and slot -1 gives "tasker_-1".
        return (slot == 0) ? "tasker_default" : ("tasker_" + slot);
    }

    /* Key Builders */

    public static String eqBandGainKey(int bandId) {
        // Band 4 gives "eq_band_gain_4", so each band id maps to its own key.
        return "eq_band_gain_" + bandId;
    }

    /* Logging */

    public static File logFile(Context context) {
        // The current epoch milliseconds go between the literal and a second ".txt", so each
        // export gets a distinct name that ends in ".txt" twice.
        return AppLog.exportLogFile(context, "Log_last_3_days.txt" +
                String.valueOf(new Date().getTime()) + ".txt", false);
    }

    public static void cleanOldLogs(Context context) {
        // Remove all older messages than 3 days
        // on all stored logs
        AppLog.deleteLogsOlderThan(context, 259200);

        // clear everything once too many logs are stored
        if (AppLog.getLogCount() > 20000)
            AppLog.deleteAllLogs();

        AppLog.trimLogFiles(3);
    }

    /* Helper Methods */

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        // Flags 0 asks for basic package info only. A NameNotFoundException means the package is
        // not installed, and that becomes false rather than an error.
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean canHandleIntent(Intent i, Context context) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which is what
        // an implicit startActivity can resolve to. Any single match makes the result true.
        return (context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
    }

    public static void logDebug(String tag, String m) {
        // A null message becomes a fixed placeholder, so AppLog and Crashlytics never get null.
        // The other log methods do the same.
        if (m == null) m = "<null log>";
        AppLog.debug(tag, m);
        // Debug and warning messages also go to Crashlytics with a level prefix. Info and verbose
        // stay in AppLog only.
        FirebaseCrashlytics.getInstance().log("D:" + tag + ": " + m);
    }

    public static void logInfo(String tag, String m) {
        if (m == null) m = "<null log>";
        AppLog.log(tag, m);
    }

    public static void logError(String tag, String m, Throwable e) {
        if (m == null) m = "<null log>";
        if (e == null) {
            AppLog.log(tag, "An null error occurred!");
            AppLog.log(tag, m);
            FirebaseCrashlytics.getInstance().log("E:" + tag + ": " + m + " (null error)");
        } else {
            // When the throwable has a message, it is logged before the caller's text. The stack
            // trace goes only to AppLog and never to Crashlytics.
            if (e.getMessage() != null) {
                AppLog.log(tag, e.getMessage());
                FirebaseCrashlytics.getInstance().log("E:" + tag + ": " + e.getMessage());
            }
            AppLog.log(tag, m);
            FirebaseCrashlytics.getInstance().log("E:" + tag + ": " + m);
            AppLog.log(tag, Log.getStackTraceString(e));
        }
    }

    public static void logVerbose(String tag, String m) {
        if (m == null) m = "<null log>";
        AppLog.verbose(tag, m);
    }

    public static void logWarning(String tag, String m) {
        if (m == null) m = "<null log>";
        AppLog.warn(tag, m);
        FirebaseCrashlytics.getInstance().log("W:" + tag + ": " + m);
    }

    public static boolean launchApp(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();

        try {
            Intent i = packageManager.getLaunchIntentForPackage(packageName);

            // No launch intent means the package is absent or has no launcher entry, and false is
            // returned without starting anything.
            if (i == null) {
                return false;
            }

            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);

            return true;

        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void openMarketPage(String packageName, Context context) {
        String url = "market://details?id=" + packageName;

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // Checking first means a device with no store app shows a toast instead of throwing
        // ActivityNotFoundException.
        if (AppHelper.canHandleIntent(i, context)) {
            context.startActivity(i);
        } else {
            Toast.makeText(context, R.string.toast_app_store_not_found, Toast.LENGTH_SHORT).show();
        }
    }
}
