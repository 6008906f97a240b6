/*
 * Swaps the check box widget for a radio button layout and copies the preference's checked state
 * into it on each bind, while the base CheckBoxPreference still holds and persists the value.
 */
package com.priralor.returnapp.helper

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import com.priralor.returnapp.R
import com.priralor.returnapp.databinding.PreferenceWidgetRadiobuttonBinding

/**
 * Two-state preference shown as a radio button: a tap on a checked one leaves it checked.
 */
class RadioButtonPreference(context: Context, attrs: AttributeSet?) : CheckBoxPreference(context, attrs) {

    init {
        widgetLayoutResource = R.layout.preference_widget_radiobutton
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val widgetFrame = holder.findViewById(android.R.id.widget_frame) as ViewGroup
        // The widget layout is inflated as the frame's first child, so child 0 is the radio button
        // bound here.
        PreferenceWidgetRadiobuttonBinding.bind(widgetFrame.getChildAt(0)).root.isChecked = isChecked
    }

    override fun onClick() {
        if (!isChecked) super.onClick()
    }
}
