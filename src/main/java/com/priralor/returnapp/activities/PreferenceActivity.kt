/*
 * Hosts the settings fragment in a single frame and closes itself from the action bar's up button.
 */
package com.priralor.returnapp.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.priralor.returnapp.databinding.ActivityPreferenceBinding
import com.priralor.returnapp.fragments.PreferenceFragment

/**
 * The settings screen: shows PreferenceFragment, whose preferences may open further fragments in
 * the same frame.
 */
class PreferenceActivity : AppCompatActivity() {
    private lateinit var mainBinding: ActivityPreferenceBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainBinding = ActivityPreferenceBinding.inflate(layoutInflater)
        setContentView(mainBinding.root)
        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // fragment and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(mainBinding.preferenceFrameLayout.id, PreferenceFragment())
                .commit()
        }
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up simply finishes, which returns to whatever screen is below instead of navigating
            // to a declared parent.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
