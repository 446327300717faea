/*
 * Robolectric tests of the app-control channel and of the MainActivity set-up around it. They
 * cover plugin registration and title, the build number, interstitial loading and showing, the
 * Umeng start, settings and links, and update downloads. Interstitial and Umeng calls depend on
 * stored consent. Interstitial loads also need window focus, a non-blank code id and no other load
 * in progress. The download tests inspect the requests and receivers recorded by Robolectric's
 * shadows, then drive completion by setting a request's status and sending the completion
 * broadcast.
 */
package com.torlera.lanmao

import android.app.ActivityManager
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import f6.i0
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import q4.f

@RunWith(RobolectricTestRunner::class)
class AppControlChannelTest {
    /**
     * requestId names the load for the later ready, show and cancel calls, and toolId marks the
     * tool whose interstitial counts as shown.
     */
    private val load = mapOf("requestId" to "r1", "toolId" to "tool", "codeId" to "code", "useMediation" to true)

    @Test
    fun configuresTheEngineAndTitlesTheScreen() {
        val activity = launchMain().get()
        // Without consent, i0 is registered with the engine and f is not. After grantConsent, a
        // newly launched activity has f as well.
        assertTrue(activity.flutterEngine.plugins.has(i0::class.java))
        assertFalse(activity.flutterEngine.plugins.has(f::class.java))
        assertEquals("蓝猫", activity.title)
        // The task description label, read from a private field, must carry the same title as the
        // activity.
        assertEquals("蓝猫", ReflectionHelpers.getField<ActivityManager.TaskDescription>(activity, "mTaskDescription").label)
        grantConsent()
        assertTrue(launchMain().get().flutterEngine.plugins.has(f::class.java))
    }

    @Test
    fun answersTheBuildNumberAndNotImplemented() {
        val activity = launchMain().get()
        // The build number comes back as a string.
        assertEquals("336", activity.call(APP_CONTROL, "getAppBuildNumber").value)
        assertEquals("notImplemented", activity.call(APP_CONTROL, "noSuchMethod").errorCode)
    }

    @Test
    fun showsAnInterstitialOncePerTool() {
        grantConsent()
        val activity = launchMain().get()
        val shownTool = load + ("toolId" to "shown-tool")
        // With consent and focus the load answers ready, and request r1 can then be shown and
        // closed.
        assertEquals("ready", activity.call(APP_CONTROL, "loadInterstitialAd", shownTool).value)
        assertEquals(true, activity.call(APP_CONTROL, "isInterstitialAdReady", mapOf("requestId" to "r1")).value)
        assertEquals(
            mapOf("status" to "closed", "shown" to true),
            activity.call(APP_CONTROL, "showInterstitialAd", mapOf("requestId" to "r1")).value,
        )
        assertEquals(true, activity.call(APP_CONTROL, "hasShownToolInterstitial", mapOf("toolId" to "shown-tool")).value)
        // Once shown, the same toolId is answered unavailable, even under a new request id.
        assertEquals("unavailable", activity.call(APP_CONTROL, "loadInterstitialAd", shownTool + ("requestId" to "r2")).value)
    }

    @Test
    fun refusesInterstitialLoadsWithoutConsentCodeFocusOrWhileBusy() {
        val controller = launchMain()
        val activity = controller.get()
        // The gates are opened one at a time: no consent, then a blank code, then lost focus. Each
        // of them alone gives unavailable.
        assertEquals("unavailable", activity.call(APP_CONTROL, "loadInterstitialAd", load).value)
        grantConsent()
        assertEquals("unavailable", activity.call(APP_CONTROL, "loadInterstitialAd", load + ("codeId" to " ")).value)
        controller.windowFocusChanged(false)
        assertEquals("unavailable", activity.call(APP_CONTROL, "loadInterstitialAd", load).value)
        controller.windowFocusChanged(true)
        assertEquals("ready", activity.call(APP_CONTROL, "loadInterstitialAd", load).value)
        // While r1 is loaded and not yet shown, a second request gets busy.
        assertEquals("busy", activity.call(APP_CONTROL, "loadInterstitialAd", load + ("requestId" to "r2")).value)
    }

    @Test
    fun cancelsAPendingInterstitialAndShowsNoneBeforeALoad() {
        grantConsent()
        val activity = launchMain().get()
        // Showing before any load answers unavailable with shown false.
        assertEquals(
            mapOf("status" to "unavailable", "shown" to false),
            activity.call(APP_CONTROL, "showInterstitialAd", mapOf("requestId" to "r1")).value,
        )
        // The load is left unsettled, so it is still pending when the cancel arrives. The held
        // call then gets cancelled, and r1 is not ready.
        val pending = activity.call(APP_CONTROL, "loadInterstitialAd", load, settle = false)
        activity.call(APP_CONTROL, "cancelInterstitialAd", mapOf("requestId" to "r1"))
        assertEquals("cancelled", pending.value)
        assertEquals(false, activity.call(APP_CONTROL, "isInterstitialAdReady", mapOf("requestId" to "r1")).value)
    }

    @Test
    fun startsUmengWithTheGatedPluginsOnlyAfterConsent() {
        val activity = launchMain().get()
        val prepare = "prepareUmengAnalyticsInitialization"
        // Before consent, prepare fails with privacy_not_agreed, registers no Umeng plugin and
        // logs no init.
        assertEquals("privacy_not_agreed", activity.call(APP_CONTROL, prepare).errorCode)
        assertFalse(activity.flutterEngine.plugins.has(UmengCommonSdkPlugin::class.java))
        assertTrue(ShadowLog.getLogsForTag("UMConfigure").isEmpty())
        grantConsent()
        activity.call(APP_CONTROL, prepare)
        // prepare is called twice, yet the log holds one init line, so the second call starts
        // nothing more. That line shows the key and channel that reached UMConfigure.init.
        activity.call(APP_CONTROL, prepare)
        assertTrue(activity.flutterEngine.plugins.has(UmengCommonSdkPlugin::class.java))
        assertEquals(
            listOf("init appkey=umeng_appkey_placeholder channel=umeng_channel_placeholder"),
            ShadowLog.getLogsForTag("UMConfigure").map { it.msg },
        )
    }

    @Test
    fun opensSettingsAndLinksAndMovesToTheBackground() {
        val activity = launchMain().get()
        assertEquals(true, activity.call(APP_CONTROL, "openAppSettings").value)
        // nextStartedActivity takes the oldest intent not yet taken, so each check sees the intent
        // of the call just made.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.torlera.lanmao", settings.dataString)
        // The URL is trimmed before it is opened, as the intent's data shows.
        assertEquals(true, activity.call(APP_CONTROL, "openExternalUrl", mapOf("url" to " https://example.com/a ")).value)
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/a", link.action to link.dataString)
        // A blank URL answers false and starts no activity.
        assertEquals(false, activity.call(APP_CONTROL, "openExternalUrl", mapOf("url" to " ")).value)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(true, activity.call(APP_CONTROL, "moveTaskToBackground").value)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun downloadsTheUpdateIntoTheAppDownloadFolder() {
        val activity = launchMain().get()
        assertEquals(false, activity.call(APP_CONTROL, "downloadUpdatePackage", mapOf("url" to " ")).value)
        // A file URL is refused, like a blank one; only the https URL is queued.
        assertEquals(false, activity.call(APP_CONTROL, "downloadUpdatePackage", mapOf("url" to "file:///u.apk")).value)
        assertEquals(true, activity.call(APP_CONTROL, "downloadUpdatePackage", mapOf("url" to "https://example.com/u.apk")).value)
        // getRequest(0) is the first request given to the shadow DownloadManager. Its file must
        // land directly in the app's external Downloads folder.
        val request = shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0)
        assertEquals("https://example.com/u.apk", shadowOf(request).uri.toString())
        assertEquals(
            activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            File(shadowOf(request).destination.path!!).parentFile,
        )
    }

    @Test
    fun checksTheCompletedDownloadBeforeInstalling() {
        val activity = launchMain().get()
        activity.call(APP_CONTROL, "downloadUpdatePackage", mapOf("url" to "https://example.com/u.apk"))
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        // Download id 0 matches the first request, so the receiver finds the request whose status
        // the test sets.
        val complete = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
        // The download provider sends the broadcast from its own process.
        val receiver = shadowOf(activity.application).registeredReceivers.single { it.intentFilter.hasAction(complete.action) }
        // Masking keeps just the exported flag, so other registration flags do not affect the
        // check.
        assertEquals(Context.RECEIVER_EXPORTED, receiver.flags and Context.RECEIVER_EXPORTED)
        // A failed status must produce the download-failure toast.
        request.status = DownloadManager.STATUS_FAILED
        activity.sendBroadcast(complete)
        // idleMain runs the main-looper work that the broadcast queued before the toast is read.
        idleMain()
        assertEquals("更新包下载失败，请稍后重试", ShadowToast.getTextOfLatestToast())
        // A finished archive that is not signed like the app is deleted, not installed.
        val archive = File(request.destination.path!!).apply { writeText("not an archive") }
        request.status = DownloadManager.STATUS_SUCCESSFUL
        activity.sendBroadcast(complete)
        idleMain()
        // The verification-failure toast replaces the earlier one, the file is gone and no
        // installer activity was started.
        assertEquals("更新包校验失败，请重新下载", ShadowToast.getTextOfLatestToast())
        assertFalse(archive.exists())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
