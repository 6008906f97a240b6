/*
 * A switch preference that restyles its row each time it is bound. The title gets a fixed text
 * colour and, if the font resource loads, a bold typeface. The switch gets thumb and track tint
 * lists, and the whole row background is chosen from the switch's checked state. All of this runs
 * in onBindViewHolder after the base class has bound the row, so the state it reads comes from
 * that binding.
 */
package com.priralor.returnapp.helper

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.util.Log

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreferenceCompat

import com.google.android.material.textview.MaterialTextView
import com.priralor.returnapp.R

class SwitchPreferenceWithBgColor : SwitchPreferenceCompat{

    /**
     * Used only as the log tag when the font lookup fails.
     */
    private val tag = "com.priralor.returnapp.helper.SwitchPreferenceWithBgColor"

    /**
     * Each constructor forwards unchanged to the matching SwitchPreferenceCompat constructor.
     */
    constructor(context:Context?, attrs:AttributeSet?, defStyleAttr:Int):super(context, attrs, defStyleAttr)
    constructor(context:Context?, attrs: AttributeSet?):super(context, attrs)
    constructor(context:Context?):super(context)

    @SuppressLint("ResourceType")
        override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        // The base binding must run first so the title and switch views are populated before they
        // are restyled.
        super.onBindViewHolder(holder)
            holder?.itemView?.apply {
                // The row's title view must be a MaterialTextView; the cast throws if it is
                // another type or missing.
                val title = holder.findViewById(android.R.id.title) as MaterialTextView
                title.setTextColor(
                    ContextCompat.getColor(
                        this@SwitchPreferenceWithBgColor.context,
                        R.color.dnSwitchTextColor
                    )
                );
                // A missing font is only logged, and the title keeps whatever typeface it already
                // had.
                try {
                    title.typeface = ResourcesCompat.getFont(this@SwitchPreferenceWithBgColor.context, R.font.nunito_sans_bold)
                }catch (e:Resources.NotFoundException){
                    Log.e(this@SwitchPreferenceWithBgColor.tag, "Resources.NotFoundException Typeface not found")
                }

                // The row layout must contain a SwitchCompat with this id, otherwise the tint
                // calls below fail.
                val switchWidget = this.findViewById<SwitchCompat>(R.id.switchWidget)
                switchWidget.setThumbTintList(
                    ContextCompat.getColorStateList(
                        this@SwitchPreferenceWithBgColor.context,
                        R.drawable.pref_switch_thumb
                    )
                );
                switchWidget.setTrackTintList(
                    ContextCompat.getColorStateList(
                        this@SwitchPreferenceWithBgColor.context,
                        R.drawable.pref_switch_thumb_path
                    )
                );

                // The background is set only here, so it reflects the checked state as of the last
                // bind.
                if (switchWidget.isChecked) {
                    setBackgroundResource(R.color.red700)
                } else {
                    setBackgroundResource(R.color.dnSwitchBackgroundColorInactive)
                }
            }
        }
}
