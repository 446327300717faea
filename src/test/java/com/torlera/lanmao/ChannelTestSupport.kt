/*
 * Shared helpers for the Robolectric channel tests: channel names, a Reply that records what a
 * call got, consent set-up and activity launch. call sends through the engine's binary messenger,
 * as the Dart side does. By default it then runs the main looper for up to 5 s, so answers posted
 * from other threads arrive.
 */
package com.torlera.lanmao

import android.content.Context
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

const val APP_CONTROL = "youxiang_mangabzly/app_control"
const val HISTORY = "com.torlera.lanmao/short_drama_history"
const val DRAMA = "com.torlera.lanmao/short_drama"

/** What the Dart side got back from one call. */
class Reply : MethodChannel.Result {
    /**
     * answers counts every reply, so a test can see a call that is still unanswered (0).
     */
    var answers = 0
    var value: Any? = null
    var errorCode: String? = null

    override fun success(result: Any?) {
        answers++
        value = result
    }

    /**
     * The message and details are dropped; tests compare only the code.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answers++
        this.errorCode = errorCode
    }

    /**
     * notImplemented is stored as the code "notImplemented", so tests check it like an error.
     */
    override fun notImplemented() {
        answers++
        errorCode = "notImplemented"
    }
}

fun grantConsent() {
    RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .edit().putBoolean("flutter.privacy_consent_agreed", true).commit()
}

/**
 * setup brings the activity to resumed, but window focus is a separate event. With focused = false
 * the window stays unfocused.
 */
fun launchMain(focused: Boolean = true): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also { if (focused) it.windowFocusChanged(true) }

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Plays the Dart side's call. Unless told not to settle, it runs the main looper until the call is
 * answered, as storage answers from its own thread.
 */
fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any?> = emptyMap(), settle: Boolean = true): Reply {
    val reply = Reply()
    flutterEngine.dartExecutor.binaryMessenger.invokeMethod(channel, method, arguments, reply)
    if (!settle) return reply
    idleMain()
    // The loop polls in 5 ms steps and returns after 5 s with answers still 0, rather than
    // hanging.
    val deadline = System.currentTimeMillis() + 5_000
    while (reply.answers == 0 && System.currentTimeMillis() < deadline) {
        Thread.sleep(5)
        idleMain()
    }
    return reply
}
