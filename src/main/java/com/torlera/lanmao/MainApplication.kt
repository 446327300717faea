/*
 * Sets a static instance reference and, once the Flutter-stored privacy-consent flag is true,
 * initializes the analytics SDK at process start; without consent that happens later from
 * MainActivity.
 */
package com.torlera.lanmao

import android.app.Application
import app.tellato.UmengInitializer

class MainApplication : Application() {
    companion object {
        lateinit var instance: MainApplication
            private set

        private const val FLUTTER_PREFS_NAME = "FlutterSharedPreferences"
        private const val FLUTTER_PRIVACY_CONSENT_KEY = "flutter.privacy_consent_agreed"
    }

    init {
        // Assigned during construction, so instance is set before onCreate runs.
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        // Uses the same preferences file and key as MainActivity.
        if (isPrivacyConsentAgreed()) {
            UmengInitializer.initUmeng(this)
        }
    }

    private fun isPrivacyConsentAgreed(): Boolean {
        return getSharedPreferences(FLUTTER_PREFS_NAME, MODE_PRIVATE)
            .getBoolean(FLUTTER_PRIVACY_CONSENT_KEY, false)
    }
}
