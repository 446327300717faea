package app.tellato

import android.content.Context

/**
 * Reads the stored privacy consent: the same file and "flutter."-prefixed key that the Flutter
 * shared_preferences plugin writes and MainActivity reads.
 */
object PrivacyConsent {
    fun isGranted(context: Context): Boolean =
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getBoolean("flutter.privacy_consent_agreed", false)
}
