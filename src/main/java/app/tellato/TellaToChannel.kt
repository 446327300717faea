package app.tellato

import android.app.Activity
import android.content.Intent
import com.bytedance.sdk.djx.DJXRewardAdResult
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.torlera.lanmao.DramaRepository
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Short-drama bridge: unlocks episodes with a reward ad and records watched episodes into the
 * history that TellaToHistoryPlugin reads.
 */
class TellaToChannel(private val activity: Activity, messenger: BinaryMessenger) {
    private val channel = MethodChannel(messenger, "com.torlera.lanmao/short_drama")
    private val rewardAdController = RewardAdController(activity)
    private var resumed = false
    private var focused = false

    init {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "unlockEpisode" -> rewardAdController.loadAd(
                    call.argument<String>("codeId").orEmpty(),
                    object : IDJXDramaUnlockListener.CustomAdCallback {
                        override fun onShow(ecpm: String) = Unit

                        override fun onRewardVerify(rewardResult: DJXRewardAdResult) =
                            result.success(rewardResult.isVerify)

                        override fun onError() = result.success(false)
                    },
                )
                "recordHistory" -> recordHistory(call, result)
                else -> result.notImplemented()
            }
        }
    }

    private fun recordHistory(call: MethodCall, result: MethodChannel.Result) {
        // The same consent gate and error as the history channel.
        if (!PrivacyConsent.isGranted(activity)) {
            result.error("privacy_required", "请先阅读并同意应用隐私政策", null)
            return
        }
        val entry = call.argument<Map<String, Any?>>("entry")
        DramaRepository(activity).submit({ record(requireNotNull(entry)) }) { response ->
            response.fold(
                onSuccess = { result.success(it) },
                onFailure = { result.error("history_storage_failed", "本机观看记录操作失败，请重试", null) },
            )
        }
    }

    fun onResume() {
        resumed = true
        updateController()
    }

    fun onPause() {
        resumed = false
        updateController()
    }

    fun onFocusChanged(hasFocus: Boolean) {
        focused = hasFocus
        updateController()
    }

    /**
     * Ads are shown only while the screen is both resumed and focused, as interstitials need.
     */
    private fun updateController() {
        if (resumed && focused) rewardAdController.resume() else rewardAdController.pause()
    }

    /**
     * Nothing here starts an activity for a result, so no result is consumed.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    fun dispose() {
        // A pending unlock gets onError, so its call is answered.
        rewardAdController.destroy()
        channel.setMethodCallHandler(null)
    }
}
