/*
 * Runs a download queue on top of ProQueueStore and publishes its entries, the active job's
 * progress and a user-facing problem message as state flows. refresh must run before other queue
 * work, because its first call recovers interrupted publications and clears leftover transfer
 * directories. completeOne claims one entry, downloads it through ProDownloader, and records
 * either a receipt or a failure. Saved files are looked up again through MediaStore and trusted
 * only when their current size still matches the recorded byte count.
 */
package com.zendaza.nativeapp

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class ProQueueController(private val app: Context) {
    companion object {
        @Volatile private var instance: ProQueueController? = null
        /**
         * Double-checked locking keeps one controller per process, and it holds the application
         * context so no Activity is retained.
         */
        fun get(context: Context): ProQueueController =
            instance ?: synchronized(this) { instance ?: ProQueueController(context.applicationContext).also { instance = it } }
    }

    internal val store = ProQueueStore(app)
    private val downloader = ProDownloader(app)
    /**
     * Holds older saved receipts keyed by a review and quality string; existing reads it with
     * "|name" and "|bytes" suffixes added to the key.
     */
    internal val previousReceipts = app.getSharedPreferences("verified-pro-downloads", Context.MODE_PRIVATE)
    /**
     * Reviews cached by entry id at enqueue time, so completeOne can skip a fresh inspect call;
     * each one is removed when it is used.
     */
    private val recentReviews = ConcurrentHashMap<String, ProReview>()
    private val mutableJobs = MutableStateFlow<List<QueueEntry>>(emptyList())
    val jobs = mutableJobs.asStateFlow()
    private val mutableProgress = MutableStateFlow<QueueProgress?>(null)
    val progress = mutableProgress.asStateFlow()
    private val mutableProblem = MutableStateFlow("")
    val problem = mutableProblem.asStateFlow()
    private val lifecycleLock = Any()
    /**
     * Guarded by lifecycleLock, so recovery and cleanup run at most once for each controller.
     */
    private var loaded = false

    suspend fun refresh() = withContext(Dispatchers.IO) {
        synchronized(lifecycleLock) {
            if (!loaded) {
                // Recovery runs before the entries are published, so a file already published from
                // an interrupted run appears as saved rather than stuck.
                store.recover { receipt -> recoverPublication(receipt) }
                // Leftover transfer directories from an interrupted run are discarded on first load.
                app.cacheDir.listFiles()
                    ?.filter { it.isDirectory && it.name.startsWith("pro-transfer-") }
                    ?.forEach { it.deleteRecursively() }
                loaded = true
            }
            mutableJobs.value = store.entries()
        }
    }

    suspend fun enqueue(reviewed: List<Pair<ProReview, ProQuality>>): List<QueueEntry> = withContext(Dispatchers.IO) {
        refresh()
        // refresh runs first so a new enqueue always sees a recovered store.
        val queued = store.enqueue(reviewed.map { (review, quality) -> QueueSelection.from(review, quality) })
        // Each queued entry is matched back to the first reviewed pair with the same selection, so
        // duplicate selections share one review.
        queued.forEach { entry ->
            reviewed.firstOrNull { (review, quality) -> entry.selection.matches(review, quality) }
                ?.let { (review, _) -> recentReviews[entry.id] = review }
        }
        refresh()
        queued
    }

    suspend fun retry(id: String): Boolean = withContext(Dispatchers.IO) { store.retry(id).also { refresh() } }
    suspend fun remove(id: String): Boolean = withContext(Dispatchers.IO) {
        store.remove(id).also { removed ->
            if (removed) recentReviews.remove(id)
            refresh()
        }
    }

    suspend fun recentFiles(): List<Pair<String, Saved>> = withContext(Dispatchers.IO) {
        // Walks the store newest-first and keeps at most five saved entries whose files still
        // verify; entries with a missing or mismatched file are skipped, not counted.
        store.entries().asReversed().asSequence()
            .filter { it.state == QueueState.SAVED }
            .mapNotNull { entry -> entry.receipt?.let { verifiedExisting(it) }?.let { entry.id to it } }
            .take(5)
            .toList()
    }

    fun start() {
        mutableProblem.value = ""
        try {
            app.startForegroundService(Intent(app, ProQueueService::class.java))
        } catch (error: Exception) {
            mutableProblem.value = "Android could not start the queue. Open ZendaZa and tap Start queue again."
        }
    }
    fun stopActive(id: String) {
        // Ignored unless the id belongs to the job currently in progress, so a stale tap cannot
        // stop a different download.
        if (mutableProgress.value?.id != id) return
        try {
            app.startService(Intent(app, ProQueueService::class.java).setAction(ProQueueService.CANCEL_ACTIVE))
        } catch (error: IllegalStateException) {
            showProblem("Open ZendaZa to stop the active download.")
        }
    }
    fun showProblem(message: String) { mutableProblem.value = message }

    /**
     * Returns false only when no entry could be claimed, so a caller can loop until it gets false;
     * it returns true once a claimed job is settled as saved or failed.
     */
    suspend fun completeOne(): Boolean {
        var claimed: QueueEntry? = null
        return try {
            refresh()
            withContext(Dispatchers.IO) { claimed = store.claimNext() }
            val job = claimed ?: return false
            refresh()
            mutableProgress.value = QueueProgress(job.id, "Checking the selected quality", null)
            val selection = job.selection
            // Uses the cached review when there is one, otherwise inspects the URL again, and then
            // requires the same quality to still be offered.
            val review = recentReviews.remove(job.id) ?: downloader.inspect(selection.url)
            val quality = review.qualities.firstOrNull { selection.matches(review, it) }
                ?: throw IOException("The selected quality is no longer available. Check the link to choose again.")
            val saved = downloader.download(
                review,
                quality,
                false,
                { saved, bytes -> store.stage(job.id, QueueReceipt(saved.uri.toString(), saved.mime, saved.name, bytes)) },
            ) { phase, fraction ->
                if (mutableProgress.value?.id == job.id) mutableProgress.value = QueueProgress(job.id, phase, fraction)
            }
            // NonCancellable makes sure a finished download is recorded even if the coroutine is
            // cancelled at this point.
            withContext(NonCancellable + Dispatchers.IO) {
                val bytes = app.contentResolver.openFileDescriptor(saved.uri, "r")
                    ?.use { it.statSize } ?: 0L
                // A zero or unreadable size fails the check, and the general Exception branch
                // below turns that into a failed entry.
                check(bytes > 0L) { "Downloads could not reopen the saved file." }
                store.finish(job.id, QueueReceipt(saved.uri.toString(), saved.mime, saved.name, bytes))
            }
            true
        } catch (error: TimeoutCancellationException) {
            claimed?.let { settleFailure(it, "The source took too long to respond. Retry starts over with the same quality.") }
            true
        } catch (error: CancellationException) {
            // With nothing claimed there is nothing to settle, so the cancellation is rethrown as
            // it is; otherwise the entry is marked interrupted and the cancellation still
            // propagates.
            settleFailure(
                claimed ?: throw error,
                "Download interrupted. Retry starts over with the same quality.",
                interrupted = true,
            )
            throw error
        } catch (error: IOException) {
            settleFailure(
                claimed ?: throw error,
                error.message?.takeIf { safeMessage(it) } ?: "The source could not finish this download. Retry starts over with the same quality.",
            )
            true
        } catch (error: IllegalArgumentException) {
            settleFailure(
                claimed ?: throw error,
                error.message?.takeIf { safeMessage(it) } ?: "The selected file could not be verified. Retry starts over with the same quality.",
            )
            true
        } catch (error: Exception) {
            settleFailure(claimed ?: throw error, "Download failed. Retry starts over with the same quality.")
            true
        } finally {
            mutableProgress.value = null
            // Refresh is non-cancellable so the published entries match the store even when
            // completeOne ends by cancellation.
            withContext(NonCancellable) { refresh() }
        }
    }

    suspend fun existing(review: ProReview, quality: ProQuality): Saved? = withContext(Dispatchers.IO) {
        val selection = QueueSelection.from(review, quality)
        // Queue entries are checked first, newest-first, and only saved ones with the same quality
        // whose file still verifies are accepted.
        store.entries().asReversed().firstNotNullOfOrNull { entry ->
            entry.receipt?.takeIf { entry.state == QueueState.SAVED && entry.selection.sameQuality(selection) }
                ?.let { verifiedExisting(it) }
        } ?: run {
            // For example, identity abc, selector best, extension mp4, height 720 and short edge
            // 720 give the key "abc|best|mp4|720|720".
            val key = "${review.identity}|${quality.selector}|${quality.extension}|" +
                "${quality.expectedHeight}|${quality.expectedShortEdge}"
            previousReceipts.getString(key, null)?.let { uri ->
                verifiedExisting(
                    QueueReceipt(
                        uri,
                        quality.mime,
                        previousReceipts.getString("$key|name", null) ?: review.title,
                        previousReceipts.getLong("$key|bytes", -1L),
                    )
                )
            }
        }
    }

    // A file that was already published is kept as saved instead of being marked failed.
    private suspend fun settleFailure(job: QueueEntry, message: String, interrupted: Boolean = false) {
        withContext(NonCancellable + Dispatchers.IO) {
            // The entry is read again because a receipt staged during the download is not in the
            // claimed copy.
            val current = store.entries().firstOrNull { it.id == job.id }
            val publication = current?.receipt?.let { recoverPublication(it) }
            if (publication != null) store.finish(job.id, publication)
            else store.fail(job.id, message, interrupted)
        }
    }

    // Only MediaStore entries whose current size matches the recorded size are trusted.
    private fun verifiedUri(receipt: QueueReceipt): Uri? {
        val uri = Uri.parse(receipt.uri)
        // Only content URIs under the MediaStore authority with a positive recorded size are
        // considered.
        if (uri.scheme != ContentResolver.SCHEME_CONTENT || uri.authority != MediaStore.AUTHORITY || receipt.bytes <= 0L) return null
        return uri.takeIf {
            try {
                // A missing descriptor or any exception while opening counts as not verified.
                app.contentResolver.openFileDescriptor(it, "r")?.use { file -> file.statSize == receipt.bytes } ?: false
            } catch (error: Exception) {
                false
            }
        }
    }
    internal fun verifiedExisting(receipt: QueueReceipt): Saved? =
        verifiedUri(receipt)?.let { Saved(it, receipt.mime, receipt.name) }

    /**
     * Returns a receipt only for a verified file whose MediaStore row can be read, and clears the
     * pending flag first if it is set.
     */
    internal fun recoverPublication(receipt: QueueReceipt): QueueReceipt? {
        val resolver = app.contentResolver
        val uri = verifiedUri(receipt) ?: return null
        return runCatching {
            val pendingAndName = resolver.query(
                uri,
                arrayOf(MediaStore.Downloads.IS_PENDING, MediaStore.Downloads.DISPLAY_NAME),
                null, null, null,
            )?.use { row -> if (row.moveToFirst()) row.getInt(0) to row.getString(1) else null } ?: return null
            if (pendingAndName.first == 1) {
                val values = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
                // Exactly one row must be updated; any other count throws, and runCatching turns
                // that into null.
                check(resolver.update(uri, values, null, null) == 1) { "Check failed." }
            }
            // The display name comes from MediaStore, since it can differ from the staged name,
            // and the result is recorded in FileLibrary.
            receipt.copy(name = pendingAndName.second).also { FileLibrary(app).record(it.asSaved()) }
        }.getOrNull()
    }

    /**
     * Accepts at most 160 characters, with no control characters and no forward or back slashes.
     */
    private fun safeMessage(text: String) = text.length <= 160 && text.none { it.isISOControl() || it == '/' || it == '\\' }
}
