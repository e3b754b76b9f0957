/*
 * Runs one of many small deferred actions as a Runnable, choosing the action by the integer kind
 * and casting payload to the type that kind expects. Instances are handed to executors and work
 * queues, and several kinds re-enqueue a fresh dispatcher with the same payload and kind, forming
 * repeating loops for serial draining, index backfill and garbage collection. The secondary
 * constructor fixes kind 0 and stores an operation, and kind 0 is the only branch that reads it. A
 * payload that does not match its kind fails with a ClassCastException when run.
 */
package app.dispatch

import activity.CallbackRegistry
import activity.FullyDrawnExecutor

import android.support.v4.media.session.b_2

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import auth.User

import bundles.CallContext
import bundles.TaskBundle

import callbacks.MultiCallback

import checks.Checks

import clients.ConnectionState

import com.google.android.gms.tasks.Task

import functions.TaskFunction

import host.EngineHolder

import java.util.HashSet

import local.GarbageCollector
import local.GcParams
import local.IndexBackfill
import local.RowHandler
import local.SqlStore

import migrations.MigrationStep

import pending.ResultHolder

import remote.BaseStream
import remote.Connection
import remote.OnlineTracker
import remote.StreamState
import remote.StreamTask

import scheduling.TimerKind
import scheduling.WorkQueue

import serial.SerialRunner

import services.GcScheduler
import services.NativeLoader

import streams.StreamCallback

import suppliers.BoundSupplier

import timers.TaskSlots

import workers.ClientHolder
import workers.Refresher
import workers.Session

/**
 * Any kind outside 0 to 17 falls through to the Session branch rather than failing.
 */
class TaskDispatcher(val payload: Any, val kind: Int): Runnable {

    /**
     * Set only by the secondary constructor and null otherwise; kind 0 passes it on unchecked.
     */
    private var operation: Operation? = null

    constructor(controller: EffectsController, operation: Operation) : this(controller, 0) {
        this.operation = operation
    }

    override fun run() {
        when (kind) {
            0 -> (payload as EffectsController).applyOperation(operation)
            1 -> {
                val runner = payload as SerialRunner
                val executor = runner.executor
                val queue = runner.queue
                val running = runner.running
                // Only one dispatcher can drain the runner at a time; a concurrent one that loses
                // the compareAndSet returns at once and relies on the winner's finally block to
                // reschedule.
                if (running.compareAndSet(false, true)) {
                    try {
                        // At most one queued task runs per dispatch, and poll returns null on an
                        // empty queue, so nothing runs then.
                        queue.poll()?.run()
                    } finally {
                        // The flag is cleared before the queue check so the next dispatcher can
                        // acquire it; with three tasks queued, one runs here and the two left
                        // cause a new kind-1 dispatcher to be submitted, even if the task threw.
                        running.set(false)
                        if (!queue.isEmpty()) {
                            executor.execute(TaskDispatcher(runner, 1))
                        }
                    }
                }
            }
            2 -> ((payload as EngineHolder).loader as NativeLoader).jni.prefetchDefaultFontManager()
            3 -> {
                val owner = payload as ProcessLifecycleOwner
                val registry = owner.registry
                // Pause is sent only when no activity is resumed, and stop only once a pause was
                // sent and nothing is started, so this path never stops before pausing.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            4 -> {
                val executor = payload as FullyDrawnExecutor
                val pending = executor.pendingRunnable
                // The pending runnable runs once and is then cleared; if it throws, the field
                // keeps its value.
                if (pending != null) {
                    pending.run()
                    executor.pendingRunnable = null
                }
            }
            5 -> CallbackRegistry.notifyCallbacks(payload as CallbackRegistry)
            6 -> {
                val bundle = payload as TaskBundle
                val connection = bundle.connection as Connection
                val context = CallContext(connection.info)
                @Suppress("UNCHECKED_CAST")
                val task = (bundle.function as TaskFunction).apply(context) as Task<Any?>
                task.addOnCompleteListener((bundle.queue as WorkQueue).executor, MultiCallback(14, bundle, context))
            }
            7 -> (payload as io.flutter.plugin.platform.j_2).c(false)
            8 -> {
                val slots = payload as TaskSlots
                val backfill = slots.owner as IndexBackfill
                // Backfill runs in a transaction that returns the count written, which is logged;
                // the next run is then queued after a fixed delay and its handle kept in
                // slots.task.
                val written = backfill.persistence.runTransaction("Backfill Indexes", BoundSupplier(backfill, 8)) as Int
                b_2.l(1, "IndexBackfiller", "Documents written: %s", written)
                slots.task = (slots.context as WorkQueue).enqueueAfterDelay(
                    TimerKind.INDEX_BACKFILL, IndexBackfill.delayMillis, TaskDispatcher(slots, 8))
            }
            9 -> {
                val scheduler = payload as GcScheduler
                val collector = scheduler.collector as GarbageCollector
                val params = scheduler.params as GcParams
                // Collection runs in a transaction, after which the next run is queued after
                // GcParams.delayMillis, so collection repeats until the handle in scheduled is
                // cancelled.
                collector.persistence.runTransaction("Collect garbage", MultiCallback(18, collector, params))
                scheduler.started = true
                scheduler.scheduled = (scheduler.queue as WorkQueue).enqueueAfterDelay(
                    TimerKind.GARBAGE_COLLECTION, GcParams.delayMillis, TaskDispatcher(scheduler, 9))
            }
            10 -> {
                // A one-element array lets the row handler record a result from inside its
                // callback, read below as whether the migration still has to run.
                val pendingMigration = arrayOf(false)
                val store = (payload as MigrationStep).store as SqlStore
                store.query("SELECT migration_name FROM data_migrations").forEachRow(RowHandler(pendingMigration, 1))
                if (pendingMigration[0]) {
                    // The set holds distinct user ids so each user's mutation queue is visited
                    // once; use closes the cursor even on error.
                    val userIds = HashSet<String>()
                    store.query("SELECT DISTINCT uid FROM mutation_queues").cursor().use { cursor ->
                        while (cursor.moveToNext()) {
                            userIds.add(cursor.getString(0))
                        }
                    }
                    for (uid in userIds) {
                        val user = User(uid)
                        val mutationQueue = store.getMutationQueue(user, store.getIndexManager(user))
                        // Keys from all of the user's batches are merged, and a key in several
                        // batches is kept once.
                        val keys = HashSet<Any?>()
                        for (batch in mutationQueue.allMutationBatches()) {
                            keys.addAll(batch.keys())
                        }
                        val overlays = store.getDocumentOverlayCache(user)
                        val indexManager = store.getIndexManager(user)
                        val remoteDocuments = store.remoteDocuments
                        LocalView(remoteDocuments, mutationQueue, overlays, indexManager, 12)
                            .recalculateOverlays(remoteDocuments.getAll(keys))
                    }
                    // The migration row is removed only after every user is processed, so a
                    // failure midway leaves it to run again.
                    store.execute("DELETE FROM data_migrations WHERE migration_name = ?", "BUILD_OVERLAYS")
                }
            }
            11 -> (payload as ResultHolder).complete(null)
            12 -> {
                val stream = (payload as StreamCallback).stream as BaseStream
                b_2.l(1, stream.javaClass.simpleName, "(%x) Stream is open", System.identityHashCode(stream))
                // Opening resets the backoff and arms a health-check timer only if none exists, so
                // repeated opens do not stack timers.
                stream.state = StreamState.Open
                stream.backoff.reset()
                if (stream.healthCheck == null) {
                    val check = StreamTask(stream, 1)
                    stream.healthCheck = stream.queue.enqueueAfterDelay(
                        TimerKind.HEALTH_CHECK_TIMEOUT, BaseStream.healthCheckDelay, check)
                }
            }
            13 -> {
                val tracker = payload as OnlineTracker
                // The timer reference is dropped because this run is that timer firing; the
                // assertion requires state 1 before the move to state 3.
                tracker.timer = null
                Checks.assertState("Timer should be canceled if we transitioned to a different state.",
                    tracker.state == 1)
                tracker.logWarning("Backend didn't respond within 10 seconds\n")
                tracker.transitionTo(3)
            }
            14 -> {
                val error = payload as Throwable
                // This branch always throws: an OutOfMemoryError is replaced by a new one carrying
                // the original as its cause, keeping the error type, and anything else is wrapped
                // in a RuntimeException.
                if (error is OutOfMemoryError) {
                    val outOfMemory = OutOfMemoryError("Firestore (25.1.4) ran out of memory. Check your queries to make sure they are not loading an excessive amount of data.")
                    outOfMemory.initCause(error)
                    throw outOfMemory
                }
                throw RuntimeException("Internal error in Cloud Firestore (25.1.4).", error)
            }
            15 -> {
                val slots = payload as TaskSlots
                (slots.owner as WorkQueue).verifyOnQueue()
                if (slots.context != null) {
                    slots.clearSchedule()
                    (slots.task as Runnable).run()
                }
            }
            16 -> {
                val holder = payload as ClientHolder
                val client = holder.client
                // k is called only when the connection state is neither stopped nor stopping,
                // while pendingTask is cleared in every case.
                if (client != null) {
                    val state = client.b as ConnectionState
                    if (!state.stopped && !state.stopping) {
                        client.k()
                    }
                }
                holder.pendingTask = null
            }
            17 -> (payload as Refresher).refresh()
            else -> {
                // Reached by any unlisted kind, the payload is treated as a Session and an Action
                // of kind 26 is submitted to its owner's runner.
                val owner = (payload as Session).owner
                owner.runner.submit(Action(owner, 26))
            }
        }
    }
}
