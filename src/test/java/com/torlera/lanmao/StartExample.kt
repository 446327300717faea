package com.torlera.lanmao

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start example, run by the README's start command: the host launches the splash, lets its
 * 1.2 s pass and starts the MainActivity intent that the splash sent.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        println("Started ${main.javaClass.simpleName} titled ${main.title}")
        println("Plugins registered: ${main.flutterEngine.plugins}")
    }
}
