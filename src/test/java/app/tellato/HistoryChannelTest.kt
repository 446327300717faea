/*
 * Robolectric tests of the history channel. They cover reading, deleting and clearing the watch
 * history, and adding, replacing, deleting and clearing favorites. Each write passes the revision
 * from the previous reply. setUp stores consent before the launch. Stale revisions, a bad favorite
 * and withdrawn consent each get their own error code.
 */
package app.tellato

import com.torlera.lanmao.DRAMA
import com.torlera.lanmao.HISTORY
import com.torlera.lanmao.MainActivity
import com.torlera.lanmao.Reply
import com.torlera.lanmao.call
import com.torlera.lanmao.grantConsent
import com.torlera.lanmao.launchMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryChannelTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        grantConsent()
        activity = launchMain().get()
    }

    /**
     * The call settles, so answers posted from the storage thread arrive before it returns.
     */
    private fun history(method: String, arguments: Map<String, Any?> = emptyMap()) = activity.call(HISTORY, method, arguments)

    private fun favorite(id: String, title: String = "Drama $id") =
        mapOf("id" to id, "title" to title, "cover" to "https://example.com/$id.jpg", "episodes" to 40, "finished" to false)

    /**
     * Both accessors expect a successful reply whose value is a map holding entries and revision.
     */
    @Suppress("UNCHECKED_CAST")
    private val Reply.entries get() = (value as Map<String, Any?>)["entries"] as List<Map<String, Any?>>

    private val Reply.revision get() = (value as Map<*, *>)["revision"]

    @Test
    fun readsDeletesAndClearsTheWatchHistory() {
        for (id in listOf("1", "2")) {
            activity.call(DRAMA, "recordHistory", mapOf("entry" to mapOf("id" to id, "title" to "Drama $id", "cover" to "", "episode" to 3)))
        }
        val read = history("read")
        // Ids 1 and 2 are recorded in that order and read back as 2, 1, because record puts each
        // new episode first.
        assertEquals(listOf("2", "1"), read.entries.map { it["id"] })
        // Every write returns a new revision, so delete uses the one from the read and clear uses
        // the one from the delete.
        val deleted = history("delete", mapOf("id" to "2", "revision" to read.revision))
        assertEquals(listOf("1"), deleted.entries.map { it["id"] })
        assertEquals(emptyList<Any>(), history("clear", mapOf("revision" to deleted.revision)).entries)
        assertEquals(emptyList<Any>(), history("read").entries)
    }

    @Test
    fun addsReplacesDeletesAndClearsFavorites() {
        val added = history("favoriteAdd", mapOf("revision" to history("favoritesRead").revision, "entry" to favorite("7")))
        // Adding id 7 again with a new title replaces the row rather than adding a second one.
        val replaced = history("favoriteAdd", mapOf("revision" to added.revision, "entry" to favorite("7", "Renamed")))
        assertEquals(listOf("Renamed"), history("favoritesRead").entries.map { it["title"] })
        val withTwo = history("favoriteAdd", mapOf("revision" to replaced.revision, "entry" to favorite("8")))
        val deleted = history("favoriteDelete", mapOf("revision" to withTwo.revision, "entry" to mapOf("id" to "8")))
        assertEquals(listOf("7"), deleted.entries.map { it["id"] })
        assertEquals(emptyList<Any>(), history("favoritesClear", mapOf("revision" to deleted.revision)).entries)
    }

    @Test
    fun refusesStaleRevisions() {
        history("read")
        // The read creates the store with its first revision, so "stale" cannot match it and clear
        // is refused.
        assertEquals("history_changed", history("clear", mapOf("revision" to "stale")).errorCode)
        assertEquals("favorites_changed", history("favoriteAdd", mapOf("revision" to "stale", "entry" to favorite("7"))).errorCode)
    }

    @Test
    fun badFavoriteLeavesTheStoreAsItWas() {
        val read = history("favoritesRead")
        // A favorite whose id is not-a-number is expected to fail in storage. The next read equals
        // the earlier one, revision included, so nothing was written.
        val failed = history("favoriteAdd", mapOf("revision" to read.revision, "entry" to favorite("not-a-number")))
        assertEquals("favorites_storage_failed", failed.errorCode)
        assertEquals(read.value, history("favoritesRead").value)
    }

    @Test
    fun touchesNoStorageWithoutConsent() {
        // Clearing the shared preferences withdraws the consent that setUp stored.
        activity.getSharedPreferences("FlutterSharedPreferences", 0).edit().clear().commit()
        assertEquals("privacy_required", history("read").errorCode)
        assertEquals("privacy_required", history("favoritesRead").errorCode)
        // An empty no-backup folder shows that neither read created a store file, as readStore
        // does on a first read.
        assertTrue(activity.noBackupFilesDir.list().isNullOrEmpty())
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // favoritesExport is not a handled method, so Reply records notImplemented.
        assertEquals("notImplemented", history("favoritesExport").errorCode)
    }
}
