/*
 * Stores favorite entries as one JSON document in an AtomicFile in the app's no-backup directory,
 * guarded by a revision token. readStore loads and validates the document, creating an empty one
 * on first use. updateFavorites rebuilds the entry array for an add, delete or clear, and
 * writeStore validates, writes and reads back the result. Callers must send the revision from
 * their last snapshot, and every successful update issues a fresh random one.
 */
package app.tellato

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class FavoritesStore(context: Context) {
    private val appContext = context.applicationContext

    fun readEntries(): Map<String, Any?> = toSnapshot(readStore())

    fun updateFavorites(
        operation: String,
        revision: String,
        entry: Map<String, Any?>?,
    ): Map<String, Any?> {
        val root = readStore()
        // The caller's revision must equal the stored one, otherwise favorites_changed is thrown
        // and the file is left untouched.
        if (root.getString("revision") != revision) throw IllegalStateException("favorites_changed")
        val normalizedId = entry?.get("id") as? String
        // Every operation except favoritesClear needs an id that parses to a positive Long: "42"
        // passes, while "0", "-3" or "abc" fail with IllegalArgumentException.
        if (operation != "favoritesClear") require((normalizedId?.toLongOrNull() ?: 0L) > 0L)
        val entries = root.getJSONArray("entries")
        val next = JSONArray()
        // The new entry goes in first, and the copy loop below drops any stored row with the same
        // id, so re-adding id 42 replaces the old row and moves it to the top.
        if (operation == "favoriteAdd") {
            requireNotNull(entry)
            val title = entry["title"] as? String ?: throw IllegalArgumentException()
            val cover = entry["cover"] as? String ?: throw IllegalArgumentException()
            val episodes = entry["episodes"] as? Number ?: throw IllegalArgumentException()
            val finished = entry["finished"] as? Boolean ?: throw IllegalArgumentException()
            next.put(
                JSONObject()
                    .put("id", normalizedId)
                    .put("title", title)
                    .put("cover", cover)
                    .put("episodes", episodes.toInt())
                    .put("finished", finished)
                    .put("savedAt", System.currentTimeMillis()),
            )
        }
        // For favoriteDelete this filtered copy is the whole change; favoritesClear skips it and
        // leaves next empty.
        if (operation != "favoritesClear") {
            for (index in 0 until entries.length()) {
                val rowEntry = entries.getJSONObject(index)
                if (rowEntry.getString("id") != normalizedId) next.put(rowEntry)
            }
        }
        // The new random revision makes any client still holding the old one get favorites_changed
        // on its next update.
        root
            .put("entries", next)
            .put("revision", UUID.randomUUID().toString())
        writeStore(root)
        return toSnapshot(root)
    }

    fun getStore(): AtomicFile = AtomicFile(File(appContext.noBackupFilesDir, "short_drama_favorites.v1.json"))

    fun readStore(): JSONObject {
        val atomic = getStore()
        // Neither the file nor its backup exists yet: start with an empty store.
        if (!atomic.baseFile.exists() && !File("${atomic.baseFile.path}.bak").exists()) {
            return JSONObject()
                .put("version", 1)
                .put("revision", UUID.randomUUID().toString())
                .put("entries", JSONArray())
                .also { writeStore(it) }
        }
        return atomic.openRead().use { input ->
            val length = atomic.baseFile.length()
            // Empty files and files over 8 MiB (8,388,608 bytes) are rejected before parsing,
            // matching the cap in writeStore.
            require(length in 1L..8L * 1024L * 1024L)
            val root = JSONObject(String(input.readBytes(), Charsets.UTF_8))
            validate(root)
            root
        }
    }

    fun toSnapshot(root: JSONObject): Map<String, Any?> {
        val entries = root.getJSONArray("entries")
        val items =
            (0 until entries.length())
                .map { entries.getJSONObject(it) }
                .sortedByDescending { it.getLong("savedAt") }
                .map {
                    mapOf(
                        "id" to it.getString("id"),
                        "title" to it.getString("title"),
                        "cover" to it.getString("cover"),
                        "episodes" to it.getInt("episodes"),
                        "finished" to it.getBoolean("finished"),
                        "savedAt" to it.getLong("savedAt"),
                    )
                }
        return mapOf("revision" to root.getString("revision"), "entries" to items)
    }

    fun validate(root: JSONObject) {
        // The JSON getters throw when a key is missing or has the wrong type, so a malformed
        // document fails here as well.
        require(root.getInt("version") == 1 && root.getString("revision").isNotEmpty())
        val entries = root.getJSONArray("entries")
        val ids = mutableSetOf<String>()
        for (index in 0 until entries.length()) {
            val entry = entries.getJSONObject(index)
            val id = entry.getString("id")
            // ids.add returns false for a repeated id, so duplicates fail just like non-positive
            // ids.
            require((id.toLongOrNull() ?: 0L) > 0L && ids.add(id))
            require(entry.getString("title").isNotBlank() && entry.getString("title").length <= 2048)
            require(entry.getString("cover").length <= 16 * 1024)
            require(entry.getInt("episodes") >= 0)
            entry.getBoolean("finished")
            require(entry.getLong("savedAt") in 1L..8_640_000_000_000_000L)
        }
    }

    fun writeStore(root: JSONObject) {
        // Validating first keeps a malformed document from ever replacing the file.
        validate(root)
        val bytes = root.toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= 8 * 1024 * 1024)
        val atomic = getStore()
        val output = atomic.startWrite()
        try {
            output.write(bytes)
            atomic.finishWrite(output)
        } catch (error: Exception) {
            // failWrite discards the partial output, so the previous file stays in place; the
            // error is then rethrown to the caller.
            atomic.failWrite(output)
            throw error
        }
        // Read the file back to confirm the new revision was persisted.
        val readBack =
            atomic.openRead().use { input ->
                JSONObject(String(input.readBytes(), Charsets.UTF_8))
            }
        check(readBack.getString("revision") == root.getString("revision"))
    }
}
