/*
 * Keeps the download queue running as a foreground service, processing one item at a time through
 * ProQueueController.completeOne until it reports nothing left. onCreate mirrors the controller's
 * progress flow into a single ongoing notification. onStartCommand either cancels the item in
 * flight or starts the foreground notification and launches one drain worker. The worker, the
 * in-flight Deferred and the latest start id are shared through fields, all touched on the main
 * dispatcher.
 */
package com.zendaza.nativeapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class ProQueueService : Service() {
    /**
     * SupervisorJob means a failing child does not cancel the progress collector or later workers;
     * onDestroy cancels everything here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var queue: ProQueueController
    private var worker: Job? = null
    /**
     * Holds only the item currently being awaited, so a stop request can cancel that item without
     * touching the queue loop.
     */
    private var active: Deferred<Boolean>? = null
    private var lastStart = 0

    override fun onCreate() {
        super.onCreate()
        queue = ProQueueController.get(this)
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Download progress", NotificationManager.IMPORTANCE_LOW),
        )
        scope.launch {
            queue.progress.collect { progress ->
                if (progress != null && worker?.isActive == true) {
                    manager.notify(NOTIFICATION, status(progress))
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStart = startId
        if (intent?.action == CANCEL_ACTIVE) {
            // An item in the "Saving to Downloads" phase is never interrupted; the request is
            // ignored for it.
            if (queue.progress.value?.phase != "Saving to Downloads") active?.cancel()
            // With no worker running, nothing else would stop the service, so this start is closed
            // here.
            if (worker?.isActive != true) stopSelfResult(startId)
            return START_NOT_STICKY
        }
        try {
            // If the system refuses foreground start, the user is told and no worker is launched.
            startForeground(NOTIFICATION, status(queue.progress.value), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } catch (e: Exception) {
            queue.showProblem("Android paused background downloads. Reopen ZendaZa and start the queue again.")
            stopSelfResult(startId)
            return START_NOT_STICKY
        }
        // Repeated starts while draining reuse the running worker instead of launching a second
        // loop.
        if (worker?.isActive != true) worker = scope.launch { drain() }
        return START_NOT_STICKY
    }

    private suspend fun drain() {
        try {
            supervisorScope {
                while (true) {
                    // A start during this pass may bring an item queued after the pass looked.
                    val started = lastStart
                    // async inside supervisorScope lets one item's cancellation end only that
                    // Deferred, not the loop.
                    val item = async { queue.completeOne() }
                    active = item
                    val more = try {
                        item.await()
                    } catch (e: CancellationException) {
                        // A cancelled item only ends the queue when the whole scope is cancelled.
                        ensureActive()
                        // Treating the cancelled item as "more remain" moves on to the next item.
                        true
                    } finally {
                        active = null
                    }
                    // completeOne returns false when the queue is empty, ending the drain unless
                    // a start arrived during the pass.
                    if (!more && started == lastStart) break
                    ensureActive()
                }
            }
        } catch (e: CancellationException) {
            // Cancellation from onTimeout or onDestroy passes through without a problem message.
            throw e
        } catch (e: Exception) {
            queue.showProblem("The download queue could not continue. Reopen ZendaZa and start again.")
        } finally {
            // Uses the most recent start id, so the service stops unless a newer start arrived
            // after lastStart was read.
            stopSelfResult(lastStart)
        }
    }

    /**
     * Called when the data-sync foreground time limit is reached; the worker is cancelled and the
     * service stopped.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        queue.showProblem("Android paused background downloads. Reopen ZendaZa to continue.")
        worker?.cancel()
        stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun status(progress: QueueProgress?): Notification {
        val open = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val tap = PendingIntent.getActivity(this, 1, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val saving = progress?.phase == "Saving to Downloads"
        val cancel = PendingIntent.getService(
            this,
            2,
            Intent(this, ProQueueService::class.java).setAction(CANCEL_ACTIVE),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val fraction = progress?.fraction
        val builder = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("ZendaZa Pro")
            .setContentText(progress?.phase ?: "Preparing downloads")
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setContentIntent(tap)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(100, (fraction?.times(100)?.toInt() ?: 0), fraction == null)
        // The stop action appears only when there is a running item that can still be cancelled.
        if (progress != null && !saving) {
            builder.addAction(Notification.Action.Builder(null, "Stop download", cancel).build())
        }
        return builder.build()
    }

    companion object {
        private const val CHANNEL = "pro-downloads"
        private const val NOTIFICATION = 2401
        /**
         * Public so the notification's cancel PendingIntent and onStartCommand agree on the action
         * string.
         */
        const val CANCEL_ACTIVE = "com.zendaza.nativeapp.STOP_DOWNLOAD"
    }
}
