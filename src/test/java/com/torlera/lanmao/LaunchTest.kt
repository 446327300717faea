/*
 * Robolectric tests of app start. MainApplication starts Umeng only once consent is stored. The
 * splash shows the launch image, opens MainActivity with its own intent extras after 1.2 s and
 * then finishes. A destroyed splash opens nothing. Time is moved forward by idling the main looper
 * for exact durations.
 */
package com.torlera.lanmao

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.ImageView
import app.tellato.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun applicationStartsUmengOnlyWithStoredConsent() {
        val application = RuntimeEnvironment.getApplication() as MainApplication
        // onCreate is called again by hand. Without consent, no UMConfigure line is logged.
        application.onCreate()
        assertTrue(ShadowLog.getLogsForTag("UMConfigure").isEmpty())
        grantConsent()
        // With consent stored, the next onCreate logs exactly one init.
        application.onCreate()
        assertEquals(1, ShadowLog.getLogsForTag("UMConfigure").size)
    }

    @Test
    fun splashShowsTheLaunchImageThenOpensMainWithTheExtras() {
        val startedAt = SystemClock.elapsedRealtime()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent().putExtra("from", "push")).setup().get()
        val image = splash.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ImageView
        assertEquals(R.drawable.launch_image, shadowOf(image.drawable).createdFromResId)
        // The 1.2 s count from the splash's start, and its first frame falls within them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(startedAt + 1199 - SystemClock.elapsedRealtime()))
        // The clock now stands 1 ms before the 1.2 s mark counted from startedAt, so nothing has
        // started; the next 1 ms reaches the mark.
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        val main = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // The from=push extra set on the splash intent reaches MainActivity.
        assertEquals("push", main.getStringExtra("from"))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun destroyedSplashOpensNothing() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        controller.pause().stop().destroy()
        // Two seconds pass the 1.2 s delay, yet nothing starts once the splash is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
