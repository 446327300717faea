/*
 * Connects a Flutter method channel to the watch-history and favorites storage on the device.
 * handleCall accepts seven method names and refuses them until privacy consent is granted. It
 * reads the arguments and passes the work to DramaRepository.submit, whose callback hands the
 * Result to replyWithResult to turn failures into channel error codes. dispose detaches the
 * handler.
 */
package app.tellato

import android.content.Context
import com.torlera.lanmao.DramaRepository
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class TellaToHistoryPlugin(context: Context, messenger: BinaryMessenger) {
    private val channel = MethodChannel(messenger, "com.torlera.lanmao/short_drama_history")

    private val appContext = context.applicationContext

    /**
     * Set by dispose; results that arrive afterwards are dropped without a reply.
     */
    private var disposed = false

    init {
        channel.setMethodCallHandler { call, result -> handleCall(call, result) }
    }

    fun dispose() {
        disposed = true
        channel.setMethodCallHandler(null)
    }

    private fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "read", "delete", "clear", "favoritesRead", "favoriteAdd", "favoriteDelete", "favoritesClear" -> {
                // Consent is checked before any argument is read or any storage is touched.
                if (!PrivacyConsent.isGranted(appContext)) {
                    result.error("privacy_required", "请先阅读并同意应用隐私政策", null)
                    return
                }
                // A missing argument only surfaces inside the submitted block as a requireNotNull
                // failure, which is reported as a storage_failed code.
                val id = call.argument<String>("id")
                val expectedRevision = call.argument<String>("revision")
                val entry = call.argument<Map<String, Any?>>("entry")
                val store = FavoritesStore(appContext)
                DramaRepository(appContext).submit({
                    when (call.method) {
                        "read" -> readHistory()
                        "delete" -> delete(
                            requireNotNull(id),
                            requireNotNull(expectedRevision),
                        )
                        "clear" -> delete(null, requireNotNull(expectedRevision))
                        "favoritesRead" -> store.readEntries()
                        else -> store.updateFavorites(
                            call.method,
                            requireNotNull(expectedRevision),
                            entry,
                        )
                    }
                }, { replyWithResult(result, call, it) })
            }
            else -> result.notImplemented()
        }
    }

    private fun replyWithResult(
        result: MethodChannel.Result,
        call: MethodCall,
        response: Result<Map<String, Any?>>,
    ) {
        if (disposed) return
        response.fold(
            onSuccess = { result.success(it) },
            onFailure = {
                val code =
                    when (it.message) {
                        "history_changed" -> "history_changed"
                        "favorites_changed" -> "favorites_changed"
                        else -> if (call.method.startsWith("favorite")) {
                            "favorites_storage_failed"
                        } else {
                            "history_storage_failed"
                        }
                    }
                val message =
                    when (it.message) {
                        "history_changed" -> "观看记录已变化，请重新读取后再操作"
                        "favorites_changed" -> "收藏已变化，请重新读取后再操作"
                        else ->
                            if (call.method.startsWith("favorite")) {
                                "本机收藏操作失败，请重试"
                            } else {
                                "本机观看记录操作失败，请重试"
                            }
                    }
                result.error(code, message, null)
            },
        )
    }

}
