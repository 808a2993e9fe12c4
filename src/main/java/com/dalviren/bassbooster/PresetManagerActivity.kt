package com.dalviren.bassbooster

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.preset.repository.PresetRepository
import com.dalviren.bassbooster.database.DatabaseProvider
import com.dalviren.bassboosterpro.R
import ui.ConfirmDialogHelper
import ui.WindowInsetsHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Activity for managing saved presets.
 * It allows the user to:
 * -Restore the built-in presets
 * -Import lists of associations from a V3
 * -Import custom presets from a V3
 */
class PresetManagerActivity : AppCompatActivity() {

    private lateinit var repo: PresetRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preset_manager)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        // Must come before any supportActionBar access, which is null until a toolbar is set.
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Enable the Up button
        // Up navigation is not the same as the Back button.
        // Up will take you to the logical parent activity in the app hierarchy. When the target
        // activity is the app’s "home" activity, up navigation is the same and Back.
        supportActionBar?.setDisplayShowHomeEnabled(true)



        // Assigned before any menu item can run, since the lateinit repo is only read from the
        // menu handlers.
        repo = DatabaseProvider.createDataSource(this)

        // Handle full edge to edge
        val contentView = findViewById<ViewGroup>(android.R.id.content)
        // The content frame may have no child yet, so insets are applied only when one exists.
        val child = contentView.getChildAt(0)
        if (child != null) {
            WindowInsetsHelper.applyInsets(child)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.manage_presets_menu, menu)
        // Return true to display the menu.
        return true
    }

    // React to selections on the App Bar.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // Each import or restore runs only after the user accepts the confirmation dialog.
            // Cancelling does nothing.
            R.id.menu_import_v3_associations -> ConfirmDialogHelper.confirm(
                this@PresetManagerActivity,
                R.string.menu_import_v3_associations_confirmation
            ) {
                // Runs on the IO dispatcher to keep database work off the main thread.
                // applicationContext is passed rather than the Activity.
                CoroutineScope(Dispatchers.IO).launch {
                    repo.importV3Associations(applicationContext)
                }
            }
            R.id.menu_import_v3_custom_presets -> ConfirmDialogHelper.confirm(
                this@PresetManagerActivity,
                R.string.menu_import_v3_presets_confirmation
            ) {
                CoroutineScope(Dispatchers.IO).launch {
                    repo.importV3Presets(applicationContext)
                }
            }

            R.id.menu_restore_builtin_presets -> ConfirmDialogHelper.confirm(
                this@PresetManagerActivity,
                R.string.menu_restore_builtin_presets_confirmation
            ) {
                CoroutineScope(Dispatchers.IO).launch {
                    repo.populateWithBuiltInPresets(applicationContext)
                }
            }
        }
        // Every item, handled or not, falls through to super, so its result is returned instead of
        // true.
        return super.onOptionsItemSelected(item)
    }

}
