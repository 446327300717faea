/*
 * Shows the launch image full screen, measures the time from onCreate to the first draw, and
 * schedules MainActivity for whatever remains of the minimum, forwarding the launch intent's
 * extras.
 */
package com.torlera.lanmao

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewTreeObserver
import android.widget.ImageView
import app.tellato.R

/**
 * Native launch screen shown for at least a minimum duration before opening MainActivity.
 */
class SplashActivity : Activity() {
    /**
     * Main-looper handler, so navigateToMain runs on the UI thread; one Runnable instance lets
     * onDestroy remove the pending callback.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var startTime: Long = 0
    private val navigateRunnable = Runnable { navigateToMain() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // elapsedRealtime is monotonic, so clock changes cannot shorten or stretch the wait.
        startTime = SystemClock.elapsedRealtime()

        val imageView = ImageView(this).apply {
            setImageResource(R.drawable.launch_image)
            scaleType = ImageView.ScaleType.FIT_XY
        }
        setContentView(imageView)

        imageView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removed on the first call so navigation is scheduled only once.
                imageView.viewTreeObserver.removeOnPreDrawListener(this)
                val elapsed = SystemClock.elapsedRealtime() - startTime
                // For example, a first draw 300 ms after onCreate gives 1200 − 300 = 900 ms; a
                // draw after 1500 ms gives a negative value, clamped to 0.
                val delayMs = SPLASH_MIN_DURATION_MS - elapsed
                handler.postDelayed(
                    navigateRunnable,
                    if (delayMs > 0) delayMs else 0L
                )
                return true
            }
        })
    }

    override fun onDestroy() {
        // Prevents navigation firing after the activity is destroyed.
        handler.removeCallbacks(navigateRunnable)
        super.onDestroy()
    }

    private fun navigateToMain() {
        if (isFinishing) return
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            // Extras from the launch intent are copied so MainActivity receives them.
            intent?.extras?.let { putExtras(it) }
        }
        startActivity(mainIntent)
        // Zero animations remove the transition between the two screens.
        overridePendingTransition(0, 0)
        finish()
    }

    private companion object {
        const val SPLASH_MIN_DURATION_MS = 1200L
    }
}
