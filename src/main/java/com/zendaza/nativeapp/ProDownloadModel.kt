/*
 * Backs a screen that downloads one shared link or reviews a batch of links, exposing Compose
 * state that the UI reads but only this model writes. Most actions pass through run, which allows
 * one coroutine at a time, keeps phase non-empty while it works and turns failures into a user
 * message. A single download is added to the shared queue and its job id is remembered; a
 * collector started in init watches the queue's jobs and copies that job's outcome into result or
 * message. Batch work goes inspectBatch, then optional adjustBatch edits, then enqueueBatch.
 */
package com.zendaza.nativeapp

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

internal class ProDownloadModel(private val app: Application) : AndroidViewModel(app) {
    val queue = ProQueueController.get(app)
    private val downloader = ProDownloader(app)
    /**
     * Job of the action currently in run; run checks it to ignore new actions, and cancelLookup
     * cancels it.
     */
    private var running: Job? = null
    /**
     * Last shared text applied, so handing over the same share again does not reset the screen.
     */
    private var consumedShare: String? = null
    /**
     * Id of the queue job whose outcome the collector reports; every action that changes the link,
     * quality or result clears it.
     */
    private var trackedId: String? = null

    var link by mutableStateOf("")
        private set
    var review by mutableStateOf<ProReview?>(null)
        private set
    var selection by mutableStateOf<ProQuality?>(null)
        private set
    /**
     * Non-empty only while run is working; receive ignores shares during that time.
     */
    var phase by mutableStateOf("")
        private set
    var message by mutableStateOf("")
        private set
    var result by mutableStateOf<Saved?>(null)
        private set
    /**
     * Set when start finds an already saved copy; cleared by dismissDuplicate or useExisting, or
     * by a later start.
     */
    var duplicate by mutableStateOf<Saved?>(null)
        private set
    var batch by mutableStateOf<List<ReviewedQueueLink>>(emptyList())
        private set
    var batchReport by mutableStateOf("")
        private set

    init {
        viewModelScope.launch {
            try {
                queue.refresh()
            } catch (error: Exception) {
                // A failed refresh only sets the message; the job collector below still starts.
                showQueueFailure()
            }
        }
        viewModelScope.launch {
            queue.jobs.collect { jobs ->
                val job = jobs.firstOrNull { it.id == trackedId } ?: return@collect
                if (job.state == QueueState.SAVED && job.receipt != null) {
                    result = job.receipt.asSaved()
                    // Clearing the id makes later emissions for this job skip, so the success
                    // message is not overwritten.
                    trackedId = null
                    message = "Saved to Downloads."
                }
                if (job.state == QueueState.INTERRUPTED || job.state == QueueState.FAILED) {
                    trackedId = null
                    message = job.message
                }
            }
        }
    }

    fun receive(shared: String) {
        if (consumedShare == shared || phase.isNotEmpty()) return
        consumedShare = shared
        // Keeps the first https address up to the next whitespace; text with no such address is
        // used whole.
        changeLink(Regex("https://[^\\s]+").find(shared)?.value ?: shared)
    }

    fun changeLink(value: String) {
        // An unchanged value returns early so the review and selection survive.
        if (value == link) return
        link = value
        review = null
        selection = null
        result = null
        trackedId = null
        message = ""
    }

    fun inspect() {
        run("Checking link") {
            result = null
            review = null
            selection = null
            trackedId = null
            val next = downloader.inspect(link)
            review = next
            // Defaults to the first quality, or null when the review lists none, which leaves
            // start doing nothing.
            selection = next.qualities.firstOrNull()
        }
    }

    fun choose(quality: ProQuality) {
        selection = quality
        trackedId = null
        result = null
        message = ""
    }

    fun start(downloadAgain: Boolean = false) {
        run("Preparing download") {
            // With no review or selection the block returns quietly; run's finally still clears
            // phase.
            val item = review ?: return@run
            val quality = selection ?: return@run
            duplicate = null
            if (!downloadAgain) {
                // Unless downloadAgain is true, an already saved copy is offered through duplicate
                // instead of queueing again.
                queue.existing(item, quality)?.let {
                    duplicate = it
                    return@run
                }
            }
            result = null
            // enqueue returns only the jobs it added, so an empty list means the pair was already
            // queued and nothing is tracked.
            trackedId = queue.enqueue(listOf(item to quality)).singleOrNull()?.id
            if (trackedId == null) message = "This quality is already in your queue."
            queue.start()
        }
    }

    fun inspectBatch(input: String) {
        run("Reviewing links") {
            batch = emptyList()
            batchReport = ""
            // Taking one more than the limit lets the size check catch oversized input.
            val links = input.lineSequence()
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .take(21)
                .toList()
            // The check throws IllegalArgumentException, which run shows as is; blank and repeated
            // lines are dropped first, so 21 distinct lines fail while 25 lines holding 20
            // distinct links pass.
            require(links.size in 1..20) { "Enter between 1 and 20 links, one per line." }
            val ready = mutableListOf<ReviewedQueueLink>()
            var failed = 0
            links.forEachIndexed { index, value ->
                phase = "Reviewing link ${index + 1} of ${links.size}"
                try {
                    val item = downloader.inspect(value)
                    // A review with no qualities makes first() throw, which the generic catch
                    // counts as a failure.
                    ready.add(ReviewedQueueLink(item, item.qualities.first()))
                } catch (error: TimeoutCancellationException) {
                    failed++
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    failed++
                }
            }
            batch = ready
            // For example 3 reviewed and 2 failed gives "3 ready · 2 could not be opened".
            batchReport = "${ready.size} ready" + if (failed > 0) " · $failed could not be opened" else ""
        }
    }

    fun adjustBatch(index: Int, entry: ReviewedQueueLink) {
        // Only the entry at index is replaced; an index outside the list leaves the batch
        // unchanged.
        batch = batch.mapIndexed { position, item -> if (position == index) entry else item }
    }

    fun enqueueBatch(startNow: Boolean) {
        run("Preparing the queue") {
            val selected = batch.filter { it.selected }
            val accepted = selected.filterNot { queue.existing(it.review, it.quality) != null }
            val jobs = queue.enqueue(accepted.map { it.review to it.quality })
            // Counts both saved copies filtered out above and pairs enqueue drops as already
            // queued: 5 selected, 1 saved, 3 added gives 2 skipped.
            val skipped = selected.size - jobs.size
            batchReport = "${jobs.size} added to the queue" + if (skipped > 0) " · $skipped already saved or queued" else ""
            batch = emptyList()
            if (startNow && jobs.isNotEmpty()) queue.start()
        }
    }

    fun retry(id: String) {
        run("Reopening download") {
            // retry returns false when the job is already waiting, so nothing is tracked or
            // started.
            if (queue.retry(id)) {
                trackedId = id
                result = null
                queue.start()
            } else {
                message = "This quality is already waiting in the queue."
            }
        }
    }

    /**
     * Going through run means removal is ignored while another action is active.
     */
    fun remove(id: String) = run("Updating queue") { queue.remove(id) }
    fun cancel(entry: QueueEntry) = remove(entry.id)
    fun dismiss(entry: QueueEntry) = remove(entry.id)
    fun retry(entry: QueueEntry) = retry(entry.id)
    fun stop(entry: QueueEntry) = queue.stopActive(entry.id)
    fun dismissDuplicate() { duplicate = null }
    fun useExisting() {
        result = duplicate
        dismissDuplicate()
    }

    fun cancelLookup() {
        running?.cancel()
    }

    fun openFailed() {
        message = "Open Downloads to find the saved file."
    }

    private fun showQueueFailure() {
        message = "The download queue could not be opened."
    }

    /**
     * Runs outside run so it does not block other actions; any failure except cancellation yields
     * null.
     */
    suspend fun loadThumbnail(address: String): Bitmap? =
        try {
            downloader.thumbnail(address)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }

    private fun run(initialPhase: String, work: suspend () -> Unit) {
        // A second action while one is active is dropped, not queued.
        if (running?.isActive == true) return
        phase = initialPhase
        message = ""
        running = viewModelScope.launch {
            try {
                work()
            } catch (error: TimeoutCancellationException) {
                message = "The source took too long to respond. Try again."
            } catch (error: CancellationException) {
                message = "Link check cancelled."
                throw error
            } catch (error: IOException) {
                // Only short single-line messages without paths are shown as they are.
                message = error.message?.takeIf { it.length <= 160 && !it.contains('\n') && !it.contains('/') }
                    ?: "Try again or check the source link."
            } catch (error: IllegalArgumentException) {
                message = error.message ?: "This link could not be opened."
            } catch (error: IllegalStateException) {
                message = error.message?.takeIf { it.length <= 160 && !it.contains('\n') && !it.contains('/') }
                    ?: "Could not update the download queue."
            } catch (error: Exception) {
                message = "Could not check this link. Choose a finished public video and try again."
            } finally {
                // Runs on every outcome, so the UI leaves its busy state even after errors or
                // cancellation.
                phase = ""
            }
        }
    }
}
