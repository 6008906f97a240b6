/*
 * Shared helpers for the settings tests. idle runs the work queued on the main looper, and waitFor
 * polls through TestSupport.waitUntil. The preference helpers find a row by key, lay the list out
 * so the row's view exists, and click it. click builds on row and row builds on layOut, so every
 * preference click in these tests goes through a real row view and then drains the looper.
 */
package com.priralor.returnapp.settings

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroupAdapter
import androidx.recyclerview.widget.RecyclerView
import com.priralor.returnapp.R
import com.priralor.returnapp.TestSupport
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Helpers of the settings tests: waiting for the app's background work, finding and clicking preference rows. */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Passes only the condition to TestSupport.waitUntil and leaves its other arguments at their
 * defaults.
 */
internal fun waitFor(condition: () -> Boolean) = TestSupport.waitUntil(condition = condition)

/**
 * Resolves string resources against the test application, as used for preference keys and expected
 * texts.
 */
internal fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

/** The preference screen the settings activity shows now. */
internal fun FragmentActivity.screen() =
    supportFragmentManager.findFragmentById(R.id.preferenceFrameLayout) as PreferenceFragmentCompat

/**
 * The !! throws when no preference has the key, so a wrong key fails at the lookup and not at a
 * later click.
 */
internal fun <T : Preference> PreferenceFragmentCompat.pref(key: String): T = findPreference(key)!!

/** Lays the list out on a phone-sized screen, so that its rows exist as the user sees them. */
internal fun RecyclerView.layOut() {
    // Exact 1080 × 1920 measure specs give the list a fixed size, so RecyclerView creates view
    // holders for every row that fits.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

/** The row the user sees for the preference, scrolled into view. */
internal fun PreferenceFragmentCompat.row(pref: Preference): View {
    // Scrolling first lets a row below the visible area get a view holder in the next layout;
    // without it, findViewHolderForAdapterPosition gives null and the !! throws.
    val pos = (listView.adapter as PreferenceGroupAdapter).getPreferenceAdapterPosition(pref)
    listView.scrollToPosition(pos)
    listView.layOut()
    return listView.findViewHolderForAdapterPosition(pos)!!.itemView
}

internal fun PreferenceFragmentCompat.click(pref: Preference) {
    row(pref).performClick()
    // Idling lets the click's posted work, such as fragment switches and dialogs, run before the
    // caller asserts.
    idle()
}

/** The text of the snackbar shown last in the activity, or null. */
internal fun Activity.snackbarText(): CharSequence? {
    // Walks the view tree depth first in child order, so the text of the last snackbar_text view
    // found is returned.
    fun texts(view: View): List<CharSequence> = when {
        view.id == com.google.android.material.R.id.snackbar_text -> listOf((view as TextView).text)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
    return texts(window.decorView).lastOrNull()
}
