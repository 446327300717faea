package com.torlera.lanmao

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The local watch history: one JSON file beside the favorites file. Every delete must carry the
 * revision from the last read, and each write issues a new random one.
 */
class DramaRepository(context: Context) {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs the task on the storage thread and hands its outcome to the callback on the main thread.
     */
    fun submit(
        task: DramaRepository.() -> Map<String, Any?>,
        callback: (Result<Map<String, Any?>>) -> Unit,
    ) {
        storageExecutor.execute {
            val response = runCatching { task() }
            mainHandler.post { callback(response) }
        }
    }

    fun readHistory(): Map<String, Any?> = toSnapshot(readStore())

    /**
     * A null id clears the whole history.
     */
    fun delete(id: String?, revision: String): Map<String, Any?> {
        val root = readStore()
        // The plugin maps this exact message to its own error code.
        if (root.getString("revision") != revision) throw IllegalStateException("history_changed")
        val next = JSONArray()
        if (id != null) copyEntriesExcept(root, id, next)
        return writeStore(root.put("entries", next))
    }

    /**
     * The episode goes first, so the history stays newest first, and an older row of the same id
     * is dropped.
     */
    fun record(entry: Map<String, Any?>): Map<String, Any?> {
        val root = readStore()
        val id = entry["id"] as String
        val next = JSONArray().put(
            JSONObject()
                .put("id", id)
                .put("title", entry["title"] as String)
                .put("cover", entry["cover"] as String)
                .put("episode", (entry["episode"] as Number).toInt())
                .put("watchedAt", System.currentTimeMillis()),
        )
        copyEntriesExcept(root, id, next)
        return writeStore(root.put("entries", next))
    }

    private fun copyEntriesExcept(root: JSONObject, id: String, next: JSONArray) {
        val entries = root.getJSONArray("entries")
        for (index in 0 until entries.length()) {
            val rowEntry = entries.getJSONObject(index)
            if (rowEntry.getString("id") != id) next.put(rowEntry)
        }
    }

    private fun getStore(): AtomicFile = AtomicFile(File(appContext.noBackupFilesDir, "short_drama_history.v1.json"))

    private fun readStore(): JSONObject =
        try {
            JSONObject(String(getStore().readFully(), Charsets.UTF_8))
        } catch (_: FileNotFoundException) {
            // No history yet: start with an empty store.
            JSONObject().put("version", 1).put("entries", JSONArray()).also { writeStore(it) }
        }

    private fun writeStore(root: JSONObject): Map<String, Any?> {
        root.put("revision", UUID.randomUUID().toString())
        val atomic = getStore()
        val output = atomic.startWrite()
        try {
            output.write(root.toString().toByteArray(Charsets.UTF_8))
            atomic.finishWrite(output)
        } catch (error: Exception) {
            // failWrite discards the partial write and leaves the previous file in place.
            atomic.failWrite(output)
            throw error
        }
        return toSnapshot(root)
    }

    private fun toSnapshot(root: JSONObject): Map<String, Any?> {
        val entries = root.getJSONArray("entries")
        val items = (0 until entries.length()).map {
            val entry = entries.getJSONObject(it)
            mapOf(
                "id" to entry.getString("id"),
                "title" to entry.getString("title"),
                "cover" to entry.getString("cover"),
                "episode" to entry.getInt("episode"),
                "watchedAt" to entry.getLong("watchedAt"),
            )
        }
        return mapOf("revision" to root.getString("revision"), "entries" to items)
    }

    private companion object {
        /**
         * One thread for every instance, so storage operations run one at a time.
         */
        val storageExecutor = Executors.newSingleThreadExecutor()
    }
}
