/*
 * Runs one rewarded video ad at a time to unlock a drama episode, turning the ad SDK's load and
 * show callbacks into calls on a CustomAdCallback. loadAd opens a session, starts a 30-second
 * timeout and requests the ad. The loaded ad is shown only while the host is resumed, so resume
 * retries a show that is waiting. SDK callbacks are posted again to the main-thread handler and
 * dropped once their session is no longer current or the activity is finishing. The finished flag
 * lets each session report at most one outcome, and release clears the session, cancels the
 * timeout and destroys the ad on a later main-loop turn.
 */
package app.tellato

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.bytedance.sdk.djx.DJXRewardAdResult
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot

class RewardAdController(
    private val activity: Activity,
) {
    /**
     * Per-request state. showing stops a second show call, showReported makes onShow fire once and
     * gates rewards, and finished keeps the callback to a single outcome.
     */
    private class RewardSession(val callback: IDJXDramaUnlockListener.CustomAdCallback) {
        var ad: TTRewardVideoAd? = null
        var showing = false
        var showReported = false
        var rewarded = false
        var finished = false
        var timeoutTask: Runnable? = null
    }

    /**
     * Every session check and change runs on the main thread through this handler, so the flags
     * need no locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var session: RewardSession? = null
    /**
     * Starts false, so an ad that loads before resume() waits instead of showing.
     */
    private var resumed = false

    fun pause() {
        resumed = false
    }

    fun resume() {
        resumed = true
        // showAd returns at once if nothing has loaded yet or the ad is already showing.
        session?.let { showAd(it) }
    }

    fun destroy() {
        // Gives the callback onError if no outcome was reported yet, then releases the session.
        session?.let { reportFailure(it, "player_destroyed") }
    }

    fun loadAd(codeId: String, callback: IDJXDramaUnlockListener.CustomAdCallback) {
        // A second request while one is in flight is refused right away with onError and no new
        // session, so the first request keeps its callback.
        if (session != null || codeId.isBlank() || !TTAdSdk.isSdkReady()) {
            Toast.makeText(activity, "广告暂不可用，请稍后重试", Toast.LENGTH_SHORT).show()
            callback.onError()
            return
        }
        val current = RewardSession(callback)
        session = current
        // One timeout covers both loading and showing. onAdShow or release cancels it; otherwise
        // it fails the session after 30,000 ms.
        current.timeoutTask = Runnable { reportFailure(current, "load_or_show_timeout") }.also {
            handler.postDelayed(it, 30_000)
        }

        try {
            val slot = AdSlot.Builder()
                .setCodeId(codeId)
                .setAdLoadType(TTAdLoadType.LOAD)
                .setOrientation(1)
                .setUserID("short_drama_unlock")
                .setMediationAdSlot(
                    MediationAdSlot.Builder()
                        .setRewardName("短剧集数解锁")
                        .setRewardAmount(1)
                        .setMuted(false)
                        .build(),
                ).build()
            TTAdSdk.getAdManager().createAdNative(activity)
                .loadRewardVideoAd(slot, object : TTAdNative.RewardVideoAdListener {
                    override fun onError(code: Int, message: String?) {
                        postIfActive(current) {
                            reportFailure(current, "load_error_$code")
                        }
                    }

                    // Both the load and the cached callbacks route here. Whichever arrives first
                    // supplies the ad.
                    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) = postAdLoaded(current, ad)

                    override fun onRewardVideoCached() = Unit

                    override fun onRewardVideoCached(ad: TTRewardVideoAd?) = postAdLoaded(current, ad)
                })
        } catch (e: Exception) {
            // Covers exceptions thrown while building or sending the request itself, before any
            // listener call.
            reportFailure(current, "request_${e::class.java.simpleName}")
        }
    }

    private fun postAdLoaded(current: RewardSession, ad: TTRewardVideoAd?) {
        handler.post {
            if (session === current && !activity.isFinishing && !activity.isDestroyed) {
                // Keeps the first ad. A later callback reuses it, and showAd then returns because
                // showing is already set.
                current.ad = current.ad ?: ad
                showAd(current)
            } else if (ad !== current.ad) {
                // A late or duplicate ad that will never be shown is released right away.
                ad?.mediationManager?.destroy()
            }
        }
    }

    private fun showAd(current: RewardSession) {
        // Ad display needs a resumed host, no show in progress and a session that is still
        // current.
        if (!resumed || current.showing || session !== current) return
        val ad = current.ad ?: return
        current.showing = true
        try {
            ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                override fun onAdShow() {
                    postIfActive(current) {
                        // A repeated show event must not report onShow or reset state a second
                        // time.
                        if (current.showReported) return@postIfActive
                        current.showReported = true
                        current.timeoutTask?.let(handler::removeCallbacks)
                        // Falls back to an empty string when no eCPM is available or reading it
                        // throws.
                        val ecpm = runCatching {
                            ad.mediationManager?.showEcpm?.ecpm.orEmpty()
                        }.getOrDefault("")
                        current.callback.onShow(ecpm)
                    }
                }

                override fun onAdVideoBarClick() = Unit

                override fun onAdClose() {
                    postIfActive(current) {
                        try {
                            // Closing without any reward outcome counts as not rewarded. The
                            // finally block releases the session even if the callback throws.
                            if (!current.finished) verifyReward(current, false)
                        } finally {
                            release(current)
                        }
                    }
                }

                override fun onVideoComplete() = Unit

                override fun onVideoError() {
                    postIfActive(current) { reportFailure(current, "video_error") }
                }

                override fun onRewardVerify(
                    rewardVerify: Boolean,
                    rewardAmount: Int,
                    rewardName: String?,
                    errorCode: Int,
                    errorMsg: String?,
                ) = Unit

                override fun onSkippedVideo() {
                    postIfActive(current) {
                        // Skipping reports no reward. Because this sets finished, a reward that
                        // arrives later is ignored.
                        if (!current.rewarded) verifyReward(current, false)
                    }
                }

                override fun onRewardArrived(
                    isRewardValid: Boolean,
                    rewardType: Int,
                    extraInfo: Bundle?,
                ) {
                    postIfActive(current) {
                        // A reward counts only after the show was reported, so the timeout has
                        // already been cancelled.
                        if (current.showReported) verifyReward(current, isRewardValid)
                    }
                }
            })
            ad.showRewardVideoAd(activity)
        } catch (e: Exception) {
            reportFailure(current, "show_${e::class.java.simpleName}")
        }
    }

    private fun verifyReward(current: RewardSession, rewardValid: Boolean) {
        // The first outcome wins, and later reward, skip or close events do nothing.
        if (session !== current || current.finished) return
        current.finished = true
        current.rewarded = rewardValid
        current.callback.onRewardVerify(DJXRewardAdResult(rewardValid))
    }

    private fun reportFailure(current: RewardSession, reason: String) {
        // Ignores late failures from a session that was already released or replaced.
        if (session !== current) return
        Log.w("TellaToRewardAd", "custom reward failed=$reason")
        if (!activity.isFinishing && !activity.isDestroyed) {
            Toast.makeText(activity, "广告暂不可用，请稍后重试", Toast.LENGTH_SHORT).show()
        }
        try {
            if (!current.finished) {
                current.finished = true
                current.callback.onError()
            }
        } finally {
            release(current)
        }
    }

    private fun postIfActive(current: RewardSession, block: () -> Unit) {
        handler.post {
            // Drops callbacks from an old session or a closing activity.
            if (session === current && !activity.isFinishing && !activity.isDestroyed) block()
        }
    }

    private fun release(current: RewardSession) {
        if (session !== current) return
        session = null
        current.timeoutTask?.let(handler::removeCallbacks)
        // Posted so the ad is destroyed on a later main-loop turn, not inside the SDK callback
        // that triggered the release.
        handler.post { current.ad?.mediationManager?.destroy() }
    }
}
