/*
 * Holds a lazily built Preferences and applies the saved app theme through ThemeManager when the
 * application object is created.
 */
package com.priralor.returnapp

import android.app.Application
import com.priralor.returnapp.helper.Preferences
import com.priralor.returnapp.helper.ThemeManager

class ReturnApplication : Application() {
    val preferences: Preferences by lazy { Preferences(this) }

    fun applyAppTheme() {
        ThemeManager.applyTheme(this, preferences.appTheme)
    }

    override fun onCreate() {
        super.onCreate()
        applyAppTheme()
    }
}
