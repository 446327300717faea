/*
 * Robolectric tests of the short-drama channel on a launched MainActivity. Unlocks go through the
 * reward-ad controller, and recorded episodes are read back through the history channel. Several
 * tests send an unlock with settle = false and then step the main looper themselves, so they can
 * see when the call is answered: after resume and focus, after a 30-second wait, or on destroy.
 * Recording needs consent, which grantConsent stores first.
 */
package app.tellato

import android.os.Looper
import com.torlera.lanmao.DRAMA
import com.torlera.lanmao.HISTORY
import com.torlera.lanmao.call
import com.torlera.lanmao.grantConsent
import com.torlera.lanmao.idleMain
import com.torlera.lanmao.launchMain
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DramaChannelTest {
    private val unlock = mapOf("codeId" to "reward")

    @Test
    fun unlockAnswersTrueAfterTheAdPlays() {
        assertEquals(true, launchMain().get().call(DRAMA, "unlockEpisode", unlock).value)
    }

    @Test
    fun recordedEpisodeReplacesTheOlderOneInTheHistory() {
        grantConsent()
        val activity = launchMain().get()
        for (episode in 1..2) {
            // The same id is recorded twice. record puts the newer episode first and drops the
            // older row, so one entry with episode 2 is left.
            activity.call(DRAMA, "recordHistory", mapOf("entry" to mapOf("id" to "9", "title" to "Drama", "cover" to "c", "episode" to episode)))
        }
        @Suppress("UNCHECKED_CAST")
        val entries = (activity.call(HISTORY, "read").value as Map<String, Any?>)["entries"] as List<Map<String, Any?>>
        assertEquals(listOf(listOf("9", "Drama", "c", 2)), entries.map { listOf(it["id"], it["title"], it["cover"], it["episode"]) })
    }

    @Test
    fun refusesABlankCodeAndASecondUnlockAtOnce() {
        val activity = launchMain(focused = false).get()
        // The first unlock is left pending on an unfocused screen, so the second one, sent while
        // it waits, is answered false.
        activity.call(DRAMA, "unlockEpisode", unlock, settle = false)
        assertEquals(false, activity.call(DRAMA, "unlockEpisode", unlock).value)
        // A code id of a single space is blank and is refused with false as well.
        assertEquals(false, launchMain().get().call(DRAMA, "unlockEpisode", mapOf("codeId" to " ")).value)
    }

    @Test
    fun heldUnlockOpensOnceTheScreenIsResumedAndFocused() {
        // While paused, the screen is not resumed, so updateController pauses the ad controller
        // and the unlock gets no answer.
        val controller = launchMain().pause()
        val pending = controller.get().call(DRAMA, "unlockEpisode", unlock, settle = false)
        idleMain()
        assertEquals(0, pending.answers)
        // Resuming, with focus still set, lets the held ad play, and its reward verification
        // answers true.
        controller.resume()
        idleMain()
        assertEquals(true, pending.value)
    }

    @Test
    fun heldUnlockAnswersFalseAfter30Seconds() {
        val pending = launchMain(focused = false).get().call(DRAMA, "unlockEpisode", unlock, settle = false)
        // 29 999 ms is one short of 30 s, so there is no answer yet; the next 1 ms reaches the
        // limit and gives false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29_999))
        assertEquals(0, pending.answers)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(false, pending.value)
    }

    @Test
    fun disposeDuringAnUnlockAnswersFalse() {
        val controller = launchMain(focused = false)
        val pending = controller.get().call(DRAMA, "unlockEpisode", unlock, settle = false)
        idleMain()
        // Destroying the activity must answer the held unlock with false.
        controller.pause().stop().destroy()
        assertEquals(false, pending.value)
    }

    @Test
    fun recordHistoryWithoutConsentIsRefused() {
        // No consent is stored, so recordHistory stops before it reads this incomplete entry, and
        // the reply carries only the error code.
        val reply = launchMain().get().call(DRAMA, "recordHistory", mapOf("entry" to mapOf("id" to "9")))
        assertEquals("privacy_required", reply.errorCode)
    }
}
