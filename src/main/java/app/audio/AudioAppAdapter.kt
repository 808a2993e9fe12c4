/*
 * Shows one row per audio app in a RecyclerView and lets a tap store that app's audio session id
 * as the selected one. The selected id lives in default shared preferences under
 * key_audio_session_id. bindAppItem reads it to pick each row's icon. onAppClicked writes it,
 * starts BassBoosterService, then asks only the rows holding the old or new id to rebind.
 * setAudioApps swaps the whole list and refreshes every row.
 */
package app.audio

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.dalviren.bassbooster.AudioApp
import com.dalviren.bassbooster.BassBoosterService
import com.dalviren.bassboosterpro.R
import app.ui.binding.AudioAppItemBinding

/**
 * The list is held by reference and replaced in setAudioApps; positions from RecyclerView index
 * straight into it.
 */
class AudioAppAdapter(private var audioApps: ArrayList<AudioApp>, context: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioAppViewHolder {
        val binding = AudioAppItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return AudioAppViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as AudioAppViewHolder).let { bindAppItem(it, position) }
    }

    override fun getItemCount() = audioApps.size
    private val context: Context
    private val playIcon: Drawable?
    private val lockIcon: Drawable?
    private val preferences: SharedPreferences

    /**
     * Resolves preferences and both state icons once, so binding a row does no resource lookups.
     */
    init {
        this.context = context
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context)
        playIcon = ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_white_24dp)
        lockIcon = ContextCompat.getDrawable(context, R.drawable.ic_lock_outline_white_24dp)
    }

    fun bindAppItem(holder: AudioAppViewHolder, position: Int) {
        val app = audioApps[position]
        holder.appName.text = app.appName
        holder.appLayout.setOnClickListener { onAppClicked(app, it) }
        holder.appIcon.setImageDrawable(app.packageIcon)

        // A row counts as selected when its session id equals the stored one, or 0 when nothing is
        // stored. For example, stored 42 gives session 42 the visible play icon. Every other row
        // gets the lock icon, shown only if the app is closed and otherwise invisible so the row
        // keeps its layout space.
        if (app.audioSessionId == preferences.getInt("key_audio_session_id", 0)) {
            holder.stateIcon.setImageDrawable(playIcon)
            holder.stateIcon.visibility = View.VISIBLE
        } else {
            holder.stateIcon.setImageDrawable(lockIcon)
            holder.stateIcon.visibility = if (app.closed) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun onAppClicked(app: AudioApp, view: View) {
        // Reads the old id before overwriting it, so both the previously selected row and the new
        // one can be redrawn below.
        val previousSessionId = preferences.getInt("key_audio_session_id", 0)

        preferences.edit {
            this.putInt("key_audio_session_id", app.audioSessionId)
        }

        // A failure to start the service is only logged; the saved choice and the row refresh
        // still go ahead.
        try {
            ContextCompat.startForegroundService(context, Intent(context, BassBoosterService::class.java))
        } catch (ex: Exception) {
            AppHelper.logWarning(
                TAG,
                "Could not start service: ${ex.javaClass.simpleName}: ${ex.message}"
            )
        }

        notifyMatchingSessions(app.audioSessionId, previousSessionId)
    }

    /**
     * With previous 10 and new 42, every app whose session is 10 or 42 gets notifyItemChanged and
     * all others are left alone; tapping the same app twice makes both ids match the same rows.
     */
    private fun notifyMatchingSessions(sessionId: Int, previousSessionId: Int) {
        for (i in 0 until audioApps.size) {
            AppHelper.logDebug(
                TAG, "${audioApps[i].packageName} : ${audioApps[i].audioSessionId} = $sessionId " +
                    "or $previousSessionId ?"
            )
            if (audioApps[i].audioSessionId == sessionId ||
                audioApps[i].audioSessionId == previousSessionId) {
                notifyItemChanged(i)
            }
        }
    }

    fun setAudioApps(audioApps: ArrayList<AudioApp>) {
        this.audioApps = audioApps
        notifyDataSetChanged()
    }

    inner class AudioAppViewHolder(itemBinding: AudioAppItemBinding) : RecyclerView.ViewHolder(itemBinding.root) {
        val appName: TextView = itemBinding.viewAudioappName
        val appLayout: RelativeLayout = itemBinding.layoutViewAudioapp
        val appIcon: ImageView = itemBinding.viewAudioappIcon
        val stateIcon: ImageView = itemBinding.viewAudioappState
    }

    companion object {
        private const val TAG = "AudioAppAdapter"
    }
}
