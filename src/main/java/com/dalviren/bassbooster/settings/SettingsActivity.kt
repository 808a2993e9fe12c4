/*
 * Hosts the settings screens, putting the root SettingsFragment into R.id.settings and swapping in
 * any subscreen that a preference names, with animations and a back stack entry. Up navigation
 * pops those subscreens before it leaves the activity, and once the stack is empty the title
 * reverts to the settings title. Permission requests made by SettingsFragment report back here.
 * Codes 1 and 2 store the outcome through BassBoostPrefs and sync the matching switch while the
 * root screen is on top.
 */
package com.dalviren.bassbooster.settings

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference
import app.audio.core.BassBoostPrefs
import com.dalviren.bassboosterpro.R
import ui.WindowInsetsHelper

open class SettingsActivity : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // A recreated activity gets its fragments and back stack back as they were.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().replace(R.id.settings, SettingsFragment()).commit()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        findViewById<ViewGroup>(android.R.id.content).getChildAt(0)?.let {
            WindowInsetsHelper.applyInsets(it)
        }
        // Subscreens such as the advanced one set their own title on resume, so returning to the
        // root must put the settings title back.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) setTitle(R.string.title_activity_settings)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val bbPrefs = BassBoostPrefs(this)
        when (requestCode) {
            1 -> {
                // A cancelled request gives an empty grantResults, and firstOrNull then yields
                // null, which counts as denied.
                val permissionAllowed = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
                bbPrefs.setAutoDetectGenre(permissionAllowed)
                val preference = findPreferenceInFragment(bbPrefs.getAutoDetectGenreKey()) as TwoStatePreference?
                preference?.isChecked = permissionAllowed
            }
            2 -> {
                val permissionAllowed = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
                bbPrefs.setShowVisualizer(permissionAllowed)
                val preference = findPreferenceInFragment(bbPrefs.getShowVisualizerKey()) as TwoStatePreference?
                preference?.isChecked = permissionAllowed
                // Only the visualizer result also marks customization as needing an update, which
                // matches SettingsFragment's visualizer change handler.
                bbPrefs.setCustomizationUpdateNeeded(true)
            }
        }
    }

    /**
     * Uses the top fragment only when it is the root SettingsFragment, and returns null otherwise,
     * so with a subscreen on top the stored flag still changes but no switch is updated.
     */
    private fun findPreferenceInFragment(key: String): Preference? {
        val fragment = supportFragmentManager.fragments.lastOrNull()
        return when (fragment) {
            is SettingsFragment -> fragment.findPreference<Preference>(key)
            else -> null
        }
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        val args = pref.extras
        // The preference library calls this only for preferences that name a fragment class, and
        // its extras become the new fragment's arguments.
        val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, pref.fragment!!)
        fragment.arguments = args
        fragment.setTargetFragment(caller, 0)
        // The four animations are enter, exit, pop-enter and pop-exit, so going back slides the
        // subscreen out and fades the root in.
        supportFragmentManager.beginTransaction().setCustomAnimations(
            R.anim.slide_in, R.anim.fade_out,
            R.anim.fade_in, R.anim.slide_out
        )
            .replace(R.id.settings, fragment)
            .addToBackStack(null)
            .commit()
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        // Pops one subscreen if there is one, and only an empty back stack falls through to the
        // default up behaviour.
        if (supportFragmentManager.popBackStackImmediate()) return true
        return super.onSupportNavigateUp()
    }
}
