/*
 * Sets up process-wide audio handling when the application starts. It clears old logs, initializes
 * the shared logger, then registers three broadcast receivers on the application context, so they
 * stay active for the life of the process rather than for a single screen. The static trackEvent
 * helpers forward events to one shared tracker instance.
 */
package com.dalviren.bassbooster;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.audio.AppHelper;
import app.audio.CallReceiver;
import app.audio.CurrentMusicReceiver;
import analytics.Tracker;
import app.audio.LogHolder;

public final class BassBoosterApplication extends Application {
    // The analytics the older screens report to: a stand-in that sends nothing (README, "Stand-ins").
    public static final Tracker tracker = new Tracker();

    /**
     * Forwards with a null label, so callers without one use the same three-argument path.
     */
    public static void trackEvent(String category, String action) {
        tracker.trackEvent(category, action, null);
    }

    public static void trackEvent(String category, String action, String label) {
        tracker.trackEvent(category, action, label);
    }

    @Override
    public void onCreate(){
        super.onCreate();

        AppHelper.cleanOldLogs(this);

        LogHolder.logger.initialize(this);

        // Register receivers
        IntentFilter eqFilter = new IntentFilter();
        eqFilter.addAction(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
        eqFilter.addAction(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        // From Android 13 (TIRAMISU), a receiver registered at runtime must say whether it is
        // exported. Exported lets audio-session broadcasts from other apps reach it, while older
        // versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.getApplicationContext().registerReceiver(new AudioSessionIdReceiver(), eqFilter,
                    Context.RECEIVER_EXPORTED);
        else
            this.getApplicationContext().registerReceiver(new AudioSessionIdReceiver(), eqFilter);

        IntentFilter callFilter = new IntentFilter();
        callFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        this.getApplicationContext()
                .registerReceiver(new CallReceiver(), callFilter);

        IntentFilter musicFilter = new IntentFilter();
        // Every action in AppHelper.musicChangedActions is added to one filter, so a single
        // receiver hears all of them.
        for(int i = 0; i < AppHelper.musicChangedActions.length; i++)
            musicFilter.addAction(AppHelper.musicChangedActions[i]);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.getApplicationContext()
                    .registerReceiver(new CurrentMusicReceiver(), musicFilter,
                            Context.RECEIVER_EXPORTED);
        else
            this.getApplicationContext()
                    .registerReceiver(new CurrentMusicReceiver(), musicFilter);
    }
}
