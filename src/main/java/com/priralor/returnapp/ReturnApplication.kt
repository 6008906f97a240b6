package com.priralor.returnapp

import android.app.Application
import com.priralor.returnapp.helper.Preferences
import com.priralor.returnapp.helper.ThemeManager

class ReturnApplication : Application() {
    /**
     * Built once, on first access, and shared by the whole process.
     */
    private val preferencesLazy = lazy { Preferences(this) }
    fun getPreferences(): Preferences = preferencesLazy.value

    fun applyAppTheme() {
        ThemeManager.applyTheme(this, getPreferences().appTheme)
    }

    override fun onCreate() {
        super.onCreate()
        // Runs after super.onCreate and before any activity of this process is created.
        applyAppTheme()
    }
}
