/*
 * Hosts the Flutter engine and answers the Dart side's app-control method channel, routing
 * interstitial-ad calls to a lazily created InterstitialAdManager and handling settings, external
 * links, moving to the background and in-app updates. Plugins are registered in two stages: a base
 * set always, and a second set only once the privacy-consent flag, written by Flutter into shared
 * preferences, is true. An update runs startDownload, which stores apkFile and downloadId, then a
 * completion receiver, isDownloadSuccessful and openApkInstaller, which checks the package
 * signature before launching the system installer. The resumed flag and the channel handlers are
 * kept in step with activity and engine lifecycle callbacks.
 */
package com.torlera.lanmao

import android.app.ActivityManager
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import app.tellato.R
import app.tellato.TellaToChannel
import app.tellato.TellaToHistoryPlugin
import app.tellato.UmengInitializer
import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import f6.i0
import g6.bb
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import l5.d0
import q4.f

class MainActivity : FlutterActivity() {
    /**
     * -1 means nothing has been enqueued; each startDownload overwrites it, so completions of
     * earlier downloads no longer match and are ignored by the receiver.
     */
    private var downloadId: Long = -1L
    /**
     * Set before enqueueing so the completion receiver knows which file to verify and install; it
     * always refers to the latest request.
     */
    private var apkFile: File? = null
    private var downloadReceiver: BroadcastReceiver? = null
    private var dramaChannelHandler: TellaToChannel? = null
    private var historyChannelHandler: TellaToHistoryPlugin? = null
    private var interstitialAdManager: InterstitialAdManager? = null
    /**
     * Guards registerPluginsOnce so the consent-gated plugins are added to an engine only once;
     * cleanUpFlutterEngine resets it.
     */
    private var pluginsRegistered = false
    /**
     * True between onResume and onPause, so a drama handler created by configureFlutterEngine
     * while already resumed still receives onResume.
     */
    private var resumed = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The base plugins do not depend on consent and are registered before the consent check.
        registerBasePlugins(flutterEngine)
        // Any handler from an earlier engine is disposed before being replaced.
        dramaChannelHandler?.dispose()
        dramaChannelHandler = TellaToChannel(this, flutterEngine.dartExecutor.binaryMessenger).also { handler ->
            if (resumed) {
                handler.onResume()
            }
        }
        historyChannelHandler?.dispose()
        historyChannelHandler = TellaToHistoryPlugin(this, flutterEngine.dartExecutor.binaryMessenger)
        // Without consent, the gated plugins are added later by the
        // prepareUmengAnalyticsInitialization call.
        if (isPrivacyConsentAgreed()) {
            registerPluginsOnce(flutterEngine)
        }
        scheduleTitleUpdates()
        // Each branch answers result once, either directly or by passing result on to the ad
        // manager's load or showAd.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            APP_CONTROL_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getAppBuildNumber" -> result.success("336")
                "isInterstitialAdReady" -> {
                    val requestId = call.argument<String>("requestId").orEmpty()
                    // Without a manager the comparison null == true yields false, so nothing is
                    // reported ready before a load.
                    result.success(interstitialAdManager?.isReadyToShow(requestId) == true)
                }
                "hasShownToolInterstitial" -> {
                    val toolId = call.argument<String>("toolId").orEmpty()
                    // Called on the class rather than an instance, so it answers even when no
                    // manager has been created.
                    result.success(InterstitialAdManager.contains(toolId))
                }
                "loadInterstitialAd" -> {
                    // The manager is created on the first load; its lambda rereads the stored
                    // consent flag on every call instead of capturing the current value.
                    val manager = interstitialAdManager
                        ?: InterstitialAdManager(this) { isPrivacyConsentAgreed() }.also {
                            interstitialAdManager = it
                        }
                    manager.load(
                        id = call.argument<String>("requestId").orEmpty(),
                        tool = call.argument<String>("toolId").orEmpty(),
                        codeId = call.argument<String>("codeId").orEmpty(),
                        shouldMute = call.argument<Boolean>("useMediation") ?: true,
                        result = result
                    )
                }
                "showInterstitialAd" -> {
                    val manager = interstitialAdManager
                    // Showing before any load replies with an "unavailable" status map rather than
                    // an error.
                    if (manager == null) {
                        result.success(mapOf("status" to "unavailable", "shown" to false))
                        return@setMethodCallHandler
                    }
                    manager.showAd(call.argument<String>("requestId").orEmpty(), result)
                }
                "cancelInterstitialAd" -> {
                    // Without a manager this is a no-op, and the call still succeeds with null.
                    interstitialAdManager?.cancelFor(call.argument<String>("requestId").orEmpty())
                    result.success(null)
                }
                "prepareUmengAnalyticsInitialization" -> {
                    // The distinct error code lets Dart tell a missing consent apart from other
                    // failures.
                    if (!isPrivacyConsentAgreed()) {
                        result.error(
                            PRIVACY_NOT_AGREED_ERROR_CODE,
                            "Privacy consent is required before initializing Umeng.",
                            null
                        )
                        return@setMethodCallHandler
                    }
                    // The gated plugins are added (a no-op if already done) before the analytics
                    // SDK is initialized.
                    registerPluginsOnce(flutterEngine)
                    UmengInitializer.initUmeng(this)
                    result.success(null)
                }
                "openAppSettings" -> {
                    try {
                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")
                        ).apply {
                            // NEW_TASK is set on this intent; the failure of startActivity, for
                            // example when no activity handles it, is caught and reported as
                            // false.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(intent)
                        result.success(true)
                    } catch (_: Exception) {
                        result.success(false)
                    }
                }
                "openExternalUrl" -> {
                    // A null or blank url is treated as empty and answered with false without
                    // launching anything.
                    val rawUrl = call.argument<String>("url")?.trim().orEmpty()
                    if (rawUrl.isEmpty()) {
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    try {
                        // Uri.parse does no validation, so a malformed or unhandled URL surfaces
                        // as an exception from startActivity and becomes false.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl)))
                        result.success(true)
                    } catch (_: Exception) {
                        result.success(false)
                    }
                }
                "moveTaskToBackground" -> {
                    // A finishing or destroyed activity reports false instead of moving its task.
                    if (isFinishing || isDestroyed) {
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    try {
                        // With true, the task is moved even when this activity is not its root;
                        // the boolean returned says whether it moved.
                        result.success(moveTaskToBack(true))
                    } catch (_: Exception) {
                        result.error("move_task_failed", "返回桌面失败，请重试", null)
                    }
                }
                "downloadUpdatePackage" -> {
                    val rawUrl = call.argument<String>("url")?.trim().orEmpty()
                    if (rawUrl.isEmpty()) {
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    try {
                        // startDownload returns false for a non-http(s) scheme or missing download
                        // directory; exceptions, such as from enqueue, become a
                        // download_update_failed error.
                        result.success(startDownload(rawUrl))
                    } catch (exception: Exception) {
                        result.error("download_update_failed", exception.message, null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The drama channel handler sees activity results first, and only results it does not
        // consume reach super.
        if (dramaChannelHandler?.onActivityResult(requestCode, resultCode, data) == true) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title is first applied at creation and again at each resume and engine
        // configuration.
        scheduleTitleUpdates()
    }

    override fun onResume() {
        super.onResume()
        // Set after super.onResume, and cleared before super.onPause below, so the flag brackets
        // the resumed state.
        resumed = true
        dramaChannelHandler?.onResume()
        scheduleTitleUpdates()
    }

    override fun onPause() {
        resumed = false
        dramaChannelHandler?.onPause()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        dramaChannelHandler?.onFocusChanged(hasFocus)
    }

    override fun onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, so the failure is
        // swallowed; clearing the field lets a later registerDownloadReceiver register again.
        downloadReceiver?.let { receiver ->
            runCatching { unregisterReceiver(receiver) }
        }
        downloadReceiver = null
        super.onDestroy()
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Cancelling and nulling the manager and handlers means later channel calls see no manager
        // and an ad show answers "unavailable".
        interstitialAdManager?.cancel()
        interstitialAdManager = null
        dramaChannelHandler?.dispose()
        dramaChannelHandler = null
        historyChannelHandler?.dispose()
        historyChannelHandler = null
        // A later engine needs the consent-gated plugins added again.
        pluginsRegistered = false
        super.cleanUpFlutterEngine(flutterEngine)
    }

    private fun startDownload(rawUrl: String): Boolean {
        val url = Uri.parse(rawUrl)
        val scheme = url.scheme?.lowercase(Locale.ROOT)
        if (scheme != "https" && scheme != "http") return false
        // The app-specific external downloads directory can be null when external storage is
        // unavailable; the result of mkdirs is not checked.
        val downloadDirectory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return false
        if (!downloadDirectory.exists()) {
            downloadDirectory.mkdirs()
        }
        // A millisecond timestamp gives each download its own file name, so a new download never
        // reuses an older file.
        val targetFile = File(downloadDirectory, "jth_lanmao_update_${System.currentTimeMillis()}.apk")
        apkFile = targetFile

        // The request shows a notification during and after the download and may run over metered
        // and roaming networks.
        val request = DownloadManager.Request(url)
            .setTitle("正在下载更新包")
            .setDescription("下载完成后将打开安装界面")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(Uri.fromFile(targetFile))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        downloadId = manager.enqueue(request)
        // The receiver is registered only after downloadId is set, so its first broadcast is
        // compared against the new ID.
        registerDownloadReceiver()
        Toast.makeText(this, "更新包已开始下载", Toast.LENGTH_SHORT).show()
        return true
    }

    private fun registerDownloadReceiver() {
        // One receiver serves all downloads for the activity's lifetime; it stays registered until
        // onDestroy.
        if (downloadReceiver != null) return
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast lacking the extra yields -1, which never equals an enqueued ID.
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                if (id != downloadId) return
                // DOWNLOAD_COMPLETE is broadcast for failed downloads too, so the stored status
                // decides between installing and the failure toast.
                if (isDownloadSuccessful(id)) {
                    openApkInstaller()
                } else {
                    Toast.makeText(context, "更新包下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
                }
            }
        }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // From API 33 the overload with an explicit export flag is used; the receiver is exported
        // because the download provider sends the broadcast from its own process. Older versions
        // use the deprecated two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(downloadReceiver, filter)
        }
    }

    private fun isDownloadSuccessful(id: Long): Boolean {
        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(id)
        // use closes the cursor on every return path; a missing row, for instance after the
        // download was removed, counts as failure.
        manager.query(query).use { cursor ->
            if (!cursor.moveToFirst()) return false
            val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            // getColumnIndex returns -1 when the column is absent, which is treated as failure.
            if (statusIndex < 0) return false
            return cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL
        }
    }

    private fun openApkInstaller() {
        // With no recorded file nothing happens.
        val file = apkFile ?: return
        if (!file.exists()) {
            Toast.makeText(this, "更新包不存在，请重新下载", Toast.LENGTH_SHORT).show()
            return
        }
        // A file that fails the signature check is deleted so it cannot be installed later from
        // this path.
        if (!isSignedLikeThisApp(file)) {
            runCatching { file.delete() }
            Toast.makeText(this, "更新包校验失败，请重新下载", Toast.LENGTH_SHORT).show()
            return
        }
        // From Android O, installing requires the per-app unknown-sources permission; without it
        // the user is sent to that settings page and the installer is not opened in this pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            Toast.makeText(this, "请允许安装未知来源应用后继续更新", Toast.LENGTH_LONG).show()
            startActivity(intent)
            return
        }

        // getUriForFile needs a provider declared with this authority whose paths cover the
        // download directory; the content URI lets the installer read a file private to this app.
        val uri = FileProvider.getUriForFile(this, "com.torlera.lanmao.update.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant applies to the URI in the intent's data, giving the installer
            // temporary access.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(intent)
    }

    @Suppress("DEPRECATION")
    private fun isSignedLikeThisApp(file: File): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val flags = PackageManager.GET_SIGNING_CERTIFICATES
                val archive = packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
                if (archive.packageName != packageName) return false
                val archiveSigning = archive.signingInfo ?: return false
                val installedSigning = packageManager.getPackageInfo(packageName, flags).signingInfo ?: return false
                // With multiple signers the current signer set is used; with one signer the
                // certificate history is used, which includes certificates from key rotation.
                val archiveSigners = if (archiveSigning.hasMultipleSigners()) {
                    archiveSigning.apkContentsSigners
                } else {
                    archiveSigning.signingCertificateHistory
                } ?: return false
                val installedSigners = installedSigning.apkContentsSigners ?: return false
                // Every installed signer must appear in the archive's set; extra archive entries
                // are allowed. For example, installed [A] against history [A0, A] passes, while
                // installed [A] against [B] fails.
                archiveSigners.isNotEmpty() && installedSigners.isNotEmpty() &&
                    installedSigners.all { it in archiveSigners }
            } else {
                val flags = PackageManager.GET_SIGNATURES
                val archive = packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
                if (archive.packageName != packageName) return false
                val archiveSignatures = archive.signatures ?: return false
                val installedSignatures = packageManager.getPackageInfo(packageName, flags).signatures ?: return false
                // Before Android P the two signature sets must be exactly equal.
                archiveSignatures.isNotEmpty() && archiveSignatures.toSet() == installedSignatures.toSet()
            }
        } catch (_: Exception) {
            // Any exception, for example an unparseable archive or a package-not-found lookup,
            // counts as a failed check.
            false
        }
    }

    /**
     * Applies the title now, after already queued messages, and again after 500 ms and 1500 ms;
     * every caller posts its own three callbacks.
     */
    private fun scheduleTitleUpdates() {
        applyTitleAndTaskDescription()
        window.decorView.post { applyTitleAndTaskDescription() }
        window.decorView.postDelayed({ applyTitleAndTaskDescription() }, TITLE_DELAY_SHORT_MS)
        window.decorView.postDelayed({ applyTitleAndTaskDescription() }, TITLE_DELAY_LONG_MS)
    }

    private fun registerBasePlugins(engine: FlutterEngine) {
        // Each registration goes through registerPlugin, so one failure does not stop the rest.
        registerPlugin(engine, JniPlugin())
        registerPlugin(engine, JniFlutterPlugin())
        registerPlugin(engine, i0())
        registerPlugin(engine, d0())
        registerPlugin(engine, bb())
    }

    private fun registerPluginsOnce(engine: FlutterEngine) {
        if (pluginsRegistered) return
        registerPlugin(engine, f())
        registerPlugin(engine, x4.a())
        registerPlugin(engine, y4.a())
        registerPlugin(engine, UmengCommonSdkPlugin())
        // Set even if individual registrations failed, because registerPlugin swallows their
        // exceptions.
        pluginsRegistered = true
    }

    private fun isPrivacyConsentAgreed(): Boolean {
        // The Dart shared_preferences plugin stores its keys in this file with a "flutter."
        // prefix; a missing key reads as not agreed.
        return getSharedPreferences(FLUTTER_PREFS_NAME, MODE_PRIVATE)
            .getBoolean(FLUTTER_PRIVACY_CONSENT_KEY, false)
    }

    private fun applyTitleAndTaskDescription() {
        // A blank app_name resource falls back to the literal name.
        val appName = getString(R.string.app_name).trim().ifEmpty { "蓝猫" }
        setTitle(appName)
        @Suppress("DEPRECATION")
        setTaskDescription(ActivityManager.TaskDescription(appName))
    }

    private fun registerPlugin(engine: FlutterEngine, plugin: FlutterPlugin) {
        try {
            // Exceptions from adding a plugin are ignored, so startup continues with the remaining
            // plugins.
            engine.plugins.add(plugin)
        } catch (_: Exception) {
        }
    }

    private companion object {
        /**
         * Must match the channel name the Dart side uses.
         */
        const val APP_CONTROL_CHANNEL = "youxiang_mangabzly/app_control"
        const val FLUTTER_PREFS_NAME = "FlutterSharedPreferences"
        const val FLUTTER_PRIVACY_CONSENT_KEY = "flutter.privacy_consent_agreed"
        const val PRIVACY_NOT_AGREED_ERROR_CODE = "privacy_not_agreed"
        /**
         * Delays for the later two of the four title applications in scheduleTitleUpdates.
         */
        const val TITLE_DELAY_SHORT_MS = 500L
        const val TITLE_DELAY_LONG_MS = 1500L
    }
}
