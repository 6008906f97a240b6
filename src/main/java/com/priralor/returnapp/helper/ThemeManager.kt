/*
 * Maps a stored theme preference string to the app-wide AppCompat night mode. applyTheme compares
 * the string with three string resources and passes the matching mode to setDefaultNightMode. A
 * string that matches none of them is only logged, and the current mode stays as it is.
 */
package com.priralor.returnapp.helper

import android.content.Context
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate

import com.priralor.returnapp.R

object ThemeManager{

    private val tag: String = "com.priralor.returnapp.ThemeManager"

    private fun setNightMode(@AppCompatDelegate.NightMode nightMode:Int){
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }

    fun applyTheme(context:Context, prefString:String){
        Log.d(tag, "apply Theme $prefString")
        when {
            prefString == context.getString(R.string.pref_light_theme_value) -> {
                setNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            prefString == context.getString(R.string.pref_dark_theme_value) -> {
                setNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
            prefString == context.getString(R.string.pref_follow_system_value) -> {
                setNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }
    }
}
