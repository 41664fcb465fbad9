/*
 * Keeps a download queue as a JSON array in an atomic file and moves entries through WAITING,
 * ACTIVE, PUBLISHING, SAVED, FAILED and INTERRUPTED. Every public mutation goes through change,
 * which reads the whole list under a lock, applies an update that returns the new list plus a
 * result, and writes only when the list changed. The lock lives in the companion object, so all
 * instances in the process share it. claimNext refuses work while anything is ACTIVE or
 * PUBLISHING, so entries left in those states from an earlier run block the queue until recover
 * turns them into INTERRUPTED or SAVED.
 */
package com.zendaza.nativeapp

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class ProQueueStore(location: File) {
    private val file = AtomicFile(location)

    constructor(context: Context) : this(File(context.noBackupFilesDir, "pro-download-queue.json"))

    fun entries(): List<QueueEntry> = synchronized(lock) { read() }

    /**
     * A selection is dropped if sameQuality matches a waiting-work entry or a selection already
     * accepted in this call. FAILED or INTERRUPTED entries replaced by an addition are removed
     * before the limit check. For example, 63 unsaved entries plus 2 additions gives 65 > 64, so
     * check throws and nothing is written. The method returns only the new entries.
     */
    fun enqueue(selections: List<QueueSelection>): List<QueueEntry> = change { all ->
        val pending = all.filter { it.waitingWork }
        val additions = selections.fold(emptyList<QueueEntry>()) { accepted, selection ->
            val duplicate = (pending + accepted).any { it.selection.sameQuality(selection) }
            if (duplicate) accepted else accepted + QueueEntry(UUID.randomUUID().toString(), selection)
        }
        val returnable = all.filterNot {
            it.state in setOf(QueueState.FAILED, QueueState.INTERRUPTED) &&
                additions.any { addition -> addition.selection.sameQuality(it.selection) }
        }
        check(returnable.count { it.state != QueueState.SAVED } + additions.size <= LIMIT) {
            "The queue is full. Remove some items to add more."
        }
        returnable + additions to additions
    }

    /**
     * Only one entry is in flight at a time. The first WAITING entry in list order is claimed, and
     * retried entries are appended at the end, so they are claimed after older waiting ones.
     */
    fun claimNext(): QueueEntry? = change { all ->
        if (all.any { it.state == QueueState.ACTIVE || it.state == QueueState.PUBLISHING }) all to null
        else all.firstOrNull { it.state == QueueState.WAITING }?.let { entry ->
            val active = entry.copy(state = QueueState.ACTIVE, message = "")
            all.map { if (it.id == active.id) active else it } to active
        } ?: all to null
    }

    /**
     * This throws once fail or recover has moved the entry out of ACTIVE. An unknown id changes
     * nothing and does not throw.
     */
    fun stage(id: String, receipt: QueueReceipt) = replace(id) { entry ->
        check(entry.state == QueueState.ACTIVE) { "This download was stopped before saving." }
        entry.copy(state = QueueState.PUBLISHING, receipt = receipt)
    }

    /**
     * A new receipt replaces the staged one, and a null receipt keeps it. Entries in any other
     * state, such as one that failed in the meantime, are left as they are.
     */
    fun finish(id: String, receipt: QueueReceipt? = null) = replace(id) { entry ->
        if (entry.state != QueueState.PUBLISHING || entry.receipt == null) entry
        else entry.copy(state = QueueState.SAVED, receipt = receipt ?: entry.receipt)
    }

    /**
     * This is ignored unless the entry is in flight. It clears the receipt so no stale receipt
     * survives into retry.
     */
    fun fail(id: String, message: String, interrupted: Boolean = false) = replace(id) { entry ->
        if (entry.state != QueueState.ACTIVE && entry.state != QueueState.PUBLISHING) entry
        else entry.copy(
            state = if (interrupted) QueueState.INTERRUPTED else QueueState.FAILED,
            message = message,
            receipt = null,
        )
    }

    /**
     * Entries that are in flight cannot be removed. The method returns true only when an entry was
     * actually dropped.
     */
    fun remove(id: String): Boolean = change { all ->
        val next = all.filterNot { it.id == id && it.state !in setOf(QueueState.ACTIVE, QueueState.PUBLISHING) }
        next to (next.size != all.size)
    }

    /**
     * The method returns false for an unknown id, for a state other than FAILED or INTERRUPTED, or
     * when waiting work of the same quality already exists. Otherwise the entry keeps its id and
     * moves to the end as WAITING.
     */
    fun retry(id: String): Boolean = change { all ->
        val entry = all.firstOrNull {
            it.id == id && it.state in setOf(QueueState.FAILED, QueueState.INTERRUPTED)
        } ?: return@change all to false
        if (all.any { it.waitingWork && it.selection.sameQuality(entry.selection) }) all to false
        else {
            val waiting = entry.copy(state = QueueState.WAITING, message = "", receipt = null)
            (all.filterNot { it.id == id } + waiting) to true
        }
    }

    /**
     * For PUBLISHING entries, a non-null result from verifyPublication marks the entry SAVED with
     * that receipt. A null result, or a missing receipt, makes it INTERRUPTED.
     */
    fun recover(verifyPublication: (QueueReceipt) -> QueueReceipt?) = change { all ->
        all.map { entry ->
            when (entry.state) {
                QueueState.PUBLISHING -> entry.receipt?.let(verifyPublication)
                    ?.let { entry.copy(state = QueueState.SAVED, receipt = it) }
                    ?: interrupted(entry)
                QueueState.ACTIVE -> interrupted(entry)
                else -> entry
            }
        } to Unit
    }

    private fun interrupted(entry: QueueEntry) = entry.copy(
        state = QueueState.INTERRUPTED,
        message = "Download interrupted. Retry starts over with the same quality.",
        receipt = null,
    )

    private fun replace(id: String, update: (QueueEntry) -> QueueEntry) = change { all ->
        all.map { if (it.id == id) update(it) else it } to Unit
    }

    private fun <T> change(update: (List<QueueEntry>) -> Pair<List<QueueEntry>, T>): T = synchronized(lock) {
        val before = read()
        val (after, result) = update(before)
        // No-op transitions, such as fail on an idle entry, return an equal list and skip the
        // write.
        if (before != after) {
            // Only the most recent saved entries are kept as history.
            val saved = after.filter { it.state == QueueState.SAVED }.takeLast(HISTORY_LIMIT).map { it.id }.toSet()
            write(after.filterNot { it.state == QueueState.SAVED && it.id !in saved })
        }
        result
    }

    private fun read(): List<QueueEntry> {
        val array = try {
            JSONArray(file.readFully().decodeToString())
        } catch (missing: FileNotFoundException) {
            // A missing file means an empty queue. A FileNotFoundException while the base file
            // exists becomes an IOException, so change aborts instead of overwriting an unreadable
            // queue.
            if (file.baseFile.exists()) throw IOException("The download queue could not be opened.", missing)
            return emptyList()
        }
        return List(array.length()) { position ->
            val item = array.getJSONObject(position)
            val source = item.getJSONObject("selection")
            val selection = QueueSelection(
                url = source.getString("url"),
                identity = source.getString("identity"),
                title = source.getString("title"),
                selector = source.getString("selector"),
                height = source.getInt("height"),
                shortEdge = source.getInt("shortEdge"),
                extension = source.getString("extension"),
                mime = source.getString("mime"),
                label = source.getString("label"),
                audioOnly = source.getBoolean("audioOnly"),
            )
            // A null receipt is omitted on write because put with null removes the key, so the
            // receipt reads back as absent.
            val receipt = item.optJSONObject("receipt")?.let {
                QueueReceipt(it.getString("uri"), it.getString("mime"), it.getString("name"), it.getLong("bytes"))
            }
            QueueEntry(
                item.getString("id"),
                selection,
                QueueState.valueOf(item.getString("state")),
                item.optString("message"),
                receipt,
            )
        }
    }

    private fun write(entries: List<QueueEntry>) {
        val encoded = JSONArray().apply {
            entries.forEach { entry ->
                val selection = JSONObject()
                    .put("url", entry.selection.url)
                    .put("identity", entry.selection.identity)
                    .put("title", entry.selection.title)
                    .put("selector", entry.selection.selector)
                    .put("height", entry.selection.height)
                    .put("shortEdge", entry.selection.shortEdge)
                    .put("extension", entry.selection.extension)
                    .put("mime", entry.selection.mime)
                    .put("label", entry.selection.label)
                    .put("audioOnly", entry.selection.audioOnly)
                val receipt = entry.receipt?.let {
                    JSONObject()
                        .put("uri", it.uri)
                        .put("mime", it.mime)
                        .put("name", it.name)
                        .put("bytes", it.bytes)
                }
                put(
                    JSONObject()
                        .put("id", entry.id)
                        .put("state", entry.state.name)
                        .put("message", entry.message)
                        .put("selection", selection)
                        .put("receipt", receipt),
                )
            }
        }
        // If the write fails, failWrite discards the partial output and the previous file stays in
        // place, and the rethrow makes the caller's change fail.
        val output = file.startWrite()
        try {
            output.write(encoded.toString().encodeToByteArray())
            file.finishWrite(output)
        } catch (failure: Exception) {
            file.failWrite(output)
            throw failure
        }
    }

    companion object {
        /**
         * LIMIT counts unsaved entries, while HISTORY_LIMIT caps the SAVED ones separately.
         */
        const val LIMIT = 64
        private const val HISTORY_LIMIT = 128
        private val lock = Any()
    }
}
