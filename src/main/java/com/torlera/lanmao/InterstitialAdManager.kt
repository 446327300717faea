/*
 * Runs one full-screen video interstitial at a time for a Flutter method channel. load records the
 * request id, tool and channel result, asks the ad SDK for a video, and answers "ready" once it is
 * cached; showAd then displays it and answers later with a status map. Every SDK callback is
 * reposted to the main-thread handler and checked against currentId, so callbacks from an ended or
 * replaced request are ignored or their ad disposed. A single timeout task guards each phase, and
 * finish resets all state, disposes the ad and answers whichever result is still pending.
 */
package com.torlera.lanmao

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import io.flutter.plugin.common.MethodChannel

class InterstitialAdManager(
    private val activity: Activity,
    private val hasPrivacy: () -> Boolean,
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A non-null value means a request is active; it is the token every callback and timeout
     * compares against.
     */
    private var currentId: String? = null
    private var toolId: String? = null
    private var videoAd: TTFullScreenVideoAd? = null
    private var loadResult: MethodChannel.Result? = null
    private var showResult: MethodChannel.Result? = null
    private var timeoutTask: Runnable? = null
    private var ready = false
    /**
     * Set as soon as showAd starts, while adShown becomes true only when the SDK reports the ad on
     * screen; adShown is what the show reply reports as "shown".
     */
    private var shown = false
    private var adShown = false
    private var muted = true

    fun load(
        id: String,
        tool: String,
        codeId: String,
        shouldMute: Boolean,
        result: MethodChannel.Result,
    ) {
        // A second caller gets "busy" and the active request is left untouched.
        if (currentId != null) {
            result.success("busy")
            return
        }
        // A tool already in ToolRegistry is refused, so each tool gets at most one displayed
        // interstitial per process.
        if (id.isBlank() || tool.isBlank() ||
            ToolRegistry.contains(tool) ||
            !hasPrivacy() ||
            !TTAdSdk.isInitSuccess() ||
            codeId.isBlank() ||
            !isActivityAlive()
        ) {
            result.success("unavailable")
            return
        }
        currentId = id
        toolId = tool
        muted = shouldMute
        loadResult = result
        // Load must reach "ready" within 12 seconds; onLoaded replaces this with a 20-second
        // expiry.
        scheduleTimeout(id, 12_000) { finish("timeout") }
        try {
            val slot = AdSlot.Builder()
                .setCodeId(codeId)
                .setOrientation(1)
                .setAdLoadType(TTAdLoadType.LOAD)
            if (shouldMute) {
                slot.setMediationAdSlot(
                    MediationAdSlot.Builder()
                        .setMuted(true)
                        .build(),
                )
            }
            TTAdSdk.getAdManager().createAdNative(activity).loadFullScreenVideoAd(
                slot.build(),
                object : TTAdNative.FullScreenVideoAdListener {
                    override fun onError(code: Int, message: String) {
                        handler.post {
                            // Once shown, failures belong to the show phase and its own timeout.
                            if (currentId != id || shown) return@post
                            Log.w("LanmaoInterstitial", "load failed: $code $message")
                            finish("failed")
                        }
                    }

                    override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd) {
                        handler.post {
                            if (currentId != id) {
                                disposeAd(ad)
                                return@post
                            }
                            // This callback only stores the ad; readiness waits for a cached
                            // callback.
                            if (ready || shown) return@post
                            videoAd = ad
                        }
                    }

                    // Relies on the ad stored by onFullScreenVideoAdLoad; if none is stored yet,
                    // onLoaded returns and the load timeout keeps running.
                    override fun onFullScreenVideoCached() {
                        handler.post { onLoaded(id, null) }
                    }

                    override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd?) {
                        handler.post { onLoaded(id, ad) }
                    }
                },
            )
        } catch (error: Exception) {
            Log.w("LanmaoInterstitial", "load exception", error)
            finish("failed")
        }
    }

    private fun onLoaded(id: String, ad: TTFullScreenVideoAd?) {
        if (currentId != id) {
            if (ad != null) disposeAd(ad)
            return
        }
        if (ready || shown) return
        if (ad != null) videoAd = ad
        if (videoAd == null) return
        ready = true
        clearTimeout()
        val pending = loadResult
        // Cleared before replying so a later finish cannot answer the same channel result a second
        // time.
        loadResult = null
        pending?.success("ready")
        // A ready ad not shown within 20 seconds ends the request with "expired".
        scheduleTimeout(id, 20_000) { finish("expired") }
    }

    /**
     * For a muted request the mediation manager must also report ready before the ad may be shown.
     */
    fun isReadyToShow(id: String): Boolean =
        currentId == id &&
            ready &&
            videoAd != null &&
            !shown &&
            !ToolRegistry.contains(toolId ?: "") &&
            hasPrivacy() &&
            isActivityAlive() &&
            (
                !muted ||
                    videoAd?.mediationManager?.isReady == true
                )

    fun showAd(id: String, result: MethodChannel.Result) {
        if (!isReadyToShow(id)) {
            // A failed check ends this id's request so the loaded ad is disposed rather than kept.
            if (currentId == id && !shown) finish("unavailable")
            result.success(mapOf("status" to "unavailable", "shown" to false))
            return
        }
        // Setting shown first makes late load callbacks ignore this request.
        shown = true
        ready = false
        showResult = result
        videoAd?.setFullScreenVideoAdInteractionListener(
            object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
                override fun onAdShow() {
                    handler.post {
                        if (currentId != id) return@post
                        adShown = true
                        // The tool is recorded only on actual display, not when showing merely
                        // starts.
                        toolId?.let { shownToolIds.add(it) }
                        // After display no timer remains; the request ends only on close or
                        // cancel.
                        clearTimeout()
                    }
                }

                override fun onAdVideoBarClick() = Unit
                override fun onAdClose() {
                    handler.post {
                        if (currentId == id) finish("closed")
                    }
                }
                override fun onVideoComplete() = Unit
                override fun onSkippedVideo() = Unit
            },
        )
        // If onAdShow does not arrive within 5 seconds, the request ends with "show_failed".
        scheduleTimeout(id, 5_000) { finish("show_failed") }
        try {
            videoAd?.showFullScreenVideoAd(activity)
        } catch (error: Exception) {
            Log.w("LanmaoInterstitial", "show exception", error)
            finish("show_failed")
        }
    }

    fun cancelFor(id: String) {
        // Does nothing once showing has begun, whereas cancel ends any state.
        if (currentId == id && !shown) finish("cancelled")
    }

    fun cancel() {
        finish("cancelled")
    }

    private fun finish(status: String) {
        clearTimeout()
        // State is captured and reset before replies go out, so callers see a clean manager.
        // Example: closing a displayed ad answers the load result nothing, since it was already
        // cleared, and the show result {"status":"closed","shown":true}.
        val pendingLoad = loadResult
        val pendingShow = showResult
        val ad = videoAd
        val wasShown = adShown
        currentId = null
        toolId = null
        videoAd = null
        loadResult = null
        showResult = null
        ready = false
        shown = false
        adShown = false
        ad?.let { disposeAd(it) }
        pendingLoad?.success(status)
        pendingShow?.success(mapOf("status" to status, "shown" to wasShown))
    }

    private fun disposeAd(ad: TTFullScreenVideoAd) {
        // Each call is wrapped separately so one throwing does not skip the other.
        runCatching { ad.setFullScreenVideoAdInteractionListener(null) }
        runCatching { ad.mediationManager?.destroy() }
    }

    // Runs the action after the delay unless another request has taken over in the meantime.
    private fun scheduleTimeout(id: String, delay: Long, action: () -> Unit) {
        clearTimeout()
        // The id check makes a timer that outlives its request do nothing.
        val task = Runnable { if (currentId == id) action() }
        handler.postDelayed(task, delay)
        timeoutTask = task
    }

    private fun clearTimeout() {
        timeoutTask?.let { handler.removeCallbacks(it) }
        timeoutTask = null
    }

    /**
     * Requiring window focus means an activity covered by a dialog also counts as not alive.
     */
    private fun isActivityAlive(): Boolean = !activity.isFinishing && !activity.isDestroyed && activity.hasWindowFocus()

    // Tool ids whose interstitial has already been shown; such tools get no further ad.
    companion object ToolRegistry {
        // Shared by all managers in the process; the shown code never removes entries.
        private val shownToolIds = linkedSetOf<String>()
        fun contains(toolId: String): Boolean = shownToolIds.contains(toolId)
    }
}
