/*
 * Robolectric tests that run TaskDispatcher with a payload and an int kind, then check what each
 * kind did. Each test gets a new WorkQueue and an in-memory SqlStore, and its record Runnable
 * appends the current thread, so threads shows how many runs happened and where they ran.
 */
package app.dispatch

import activity.*
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.*
import bundles.*
import clients.*
import com.google.android.gms.common.internal.r_2
import com.google.android.gms.tasks.Tasks
import functions.*
import host.*
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.platform.j_2
import java.util.concurrent.*
import local.*
import migrations.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog
import pending.*
import remote.*
import scheduling.*
import serial.*
import services.*
import streams.*
import timers.*
import workers.*

@RunWith(RobolectricTestRunner::class)
class TaskDispatcherTest {
    private val queue = WorkQueue()
    // SQLiteDatabase.create(null) opens an in-memory database, so SqlStore's init creates the
    // tables for every test.
    private val store = SqlStore(SQLiteDatabase.create(null))
    private val threads = ConcurrentLinkedQueue<Thread>()
    private val record = Runnable { threads += Thread.currentThread() }
    private val refresher = object : Refresher(Executors.newSingleThreadExecutor()) {
        override fun refresh() = record.run()
    }

    private fun dispatch(payload: Any, kind: Int) = TaskDispatcher(payload, kind).run()

    // Builds one placeholder per value, so three values give VALUES (?, ?, ?).
    private fun insert(table: String, vararg values: Any?) =
        store.execute("INSERT INTO $table VALUES (${values.joinToString { "?" }})", *values)

    // Returns the last column of each row, ordered by the first column.
    private fun lastColumn(table: String) = ArrayList<String?>().also { rows ->
        store.query("SELECT * FROM $table ORDER BY 1").forEachRow { rows += it.getString(it.columnCount - 1) }
    }

    @Test fun appliesEffectsOnceInOrder() {
        val controller = EffectsController(FrameLayout(RuntimeEnvironment.getApplication()))
        val ran = ArrayList<Any>()
        val effects = List(3) { object : BackEffect() {
            override fun runPredictive(container: ViewGroup) { ran += this to container }
        } }
        val operation = Operation(effects.take(2))
        // The second operation shares effects[1] with the first, so after the first is applied,
        // only effects[2] still needs to start.
        controller.pending += listOf(operation, Operation(effects.drop(1)))
        TaskDispatcher(controller, operation).run()
        assertEquals(2, ran.size)
        dispatch(controller, 0)
        // Expects each effect to run exactly once, in list order, on the controller's container.
        assertEquals(effects.map { it to controller.container }, ran)
        assertTrue(controller.pending.isEmpty())
    }

    @Test fun runsTasksInOrder() {
        val ran = ConcurrentLinkedQueue<Int>()
        val runner = SerialRunner(Executors.newFixedThreadPool(2))
        // done is queued last, so its snapshot must hold 0 to 199 in order even though the runner
        // sits on a pool of two threads.
        repeat(200) { i -> runner.execute { ran += i } }
        val done = FutureTask { ran.toList() }
        runner.execute(done)
        assertEquals((0 until 200).toList(), done.get(9, TimeUnit.SECONDS))
    }

    @Test fun prefetchesFonts() =
        assertTrue(FlutterJNI().also { dispatch(EngineHolder(NativeLoader(it)), 2) }.fontManagerPrefetched)

    @Test fun pausesThenStops() {
        // With a startedCounter of 1, only ON_PAUSE is expected, and after it drops to 0, the next
        // dispatch must give ON_STOP.
        val owner = ProcessLifecycleOwner().apply { startedCounter = 1 }
        dispatch(owner, 3)
        assertEquals(Lifecycle.Event.ON_PAUSE, owner.registry.event)
        owner.startedCounter = 0
        dispatch(owner, 3)
        assertEquals(Lifecycle.Event.ON_STOP, owner.registry.event)
    }

    @Test fun fullyDrawnRunsOnce() {
        val executor = FullyDrawnExecutor().apply { pendingRunnable = record }
        // Two dispatches but only one recorded run, so the pending runnable must run at most once.
        repeat(2) { dispatch(executor, 4) }
        assertEquals(1, threads.size)
    }

    @Test fun notifiesCallbacks() {
        dispatch(CallbackRegistry().apply { repeat(2) { callbacks += record } }, 5)
        assertEquals(2, threads.size)
    }

    @Test fun deliversResultOrError() {
        val value = Exception()
        // A success that returns the context's info and a failure with value must both leave value
        // as connection.result.
        for (function in listOf(TaskFunction { Tasks.forResult(it.info) }, TaskFunction { Tasks.forException<Any>(value) })) {
            val connection = Connection(value)
            dispatch(TaskBundle(connection, function, queue), 6)
            // Asserts on the queue thread and waits, so an assertion failure surfaces through get.
            queue.executor.submit(Callable { assertSame(value, connection.result) }).get()
        }
    }

    @Test fun tellsPlatformFalse() = assertEquals(false, j_2().also { dispatch(it, 7) }.flag)

    @Test fun backfillsIndex() {
        for (path in listOf("a", "b", "c")) insert("remote_documents", path, path)
        // Row a matches, row b differs and row c is missing, so backfill should write 2 rows.
        insert("index_entries", "a", "a")
        insert("index_entries", "b", "old")
        val slots = TaskSlots(IndexBackfill(store), queue, null).also { dispatch(it, 8) }
        assertEquals(listOf("a", "b", "c"), lastColumn("index_entries"))
        assertEquals("Documents written: 2", ShadowLog.getLogsForTag("IndexBackfiller")[0].msg)
        // The backfill is expected to schedule another slot with a live context.
        assertNotNull((slots.task as TaskSlots).context)
    }

    @Test fun collectsGarbage() {
        // With a limit of 2, row c, the first one inserted, is the one expected to go.
        for (path in listOf("c", "a", "b")) insert("remote_documents", path, path)
        val scheduler = GcScheduler(GarbageCollector(store), GcParams(2), queue).also { dispatch(it, 9) }
        assertEquals(listOf("a", "b"), lastColumn("remote_documents"))
        assertNotNull(scheduler.scheduled!!.context)
    }

    @Test fun migratesOverlaysOnce() {
        // For user u, batch 2 (null) overrides batch 1 (x) on path a, and user v gives y on path
        // b. The expected overlays, null and y, mean both users are migrated.
        insert("mutation_queues", "u", 2, "a", null)
        insert("mutation_queues", "u", 1, "a", "x")
        insert("mutation_queues", "v", 3, "b", "y")
        repeat(2) {
            dispatch(MigrationStep(store), 10)
            assertEquals(listOf(null, "y"), lastColumn("document_overlays"))
            assertEquals(listOf<String>(), lastColumn("data_migrations"))
            // Added after the first pass, so unchanged overlays on the second pass show the
            // migration ran only once.
            insert("mutation_queues", "w", 4, "c", "z")
        }
    }

    @Test fun completesWithNull() {
        // Completing is expected to overwrite the preset result with null.
        val holder = ResultHolder().apply { result = 1 }.also { dispatch(it, 11) }
        assertTrue(holder.completed && holder.result == null)
    }

    @Test fun opensStream() {
        // The first dispatch must reset backoff and create a health check, and the second must
        // keep that same check.
        val stream = BaseStream(queue).apply { backoff.currentDelayMillis = 500 }
        dispatch(StreamCallback(stream), 12)
        val check = stream.healthCheck!!
        dispatch(StreamCallback(stream), 12)
        assertSame(check, stream.healthCheck)
        assertEquals(0, stream.backoff.currentDelayMillis)
        (check.task as Runnable).run()
        // The check's task only promotes Open, so reaching Healthy shows the stream was left Open.
        assertEquals(StreamState.Healthy, stream.state)
    }

    @Test fun timesOutOnlyFromStateOne() {
        // From state 1, kind 13 must move to 3 and log a warning, and from 3 it must throw.
        val tracker = OnlineTracker().apply { state = 1 }.also { dispatch(it, 13) }
        assertEquals(3, tracker.state)
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("OnlineStateTracker")[0].type)
        assertThrows(IllegalStateException::class.java) { dispatch(tracker, 13) }
    }

    @Test fun internalErrorThrows() {
        val outOfMemory = OutOfMemoryError()
        // An Error payload must come back as the cause of a thrown OutOfMemoryError, and an
        // Exception payload must surface as a RuntimeException.
        assertSame(outOfMemory, assertThrows(OutOfMemoryError::class.java) { dispatch(outOfMemory, 14) }.cause)
        assertThrows(RuntimeException::class.java) { dispatch(Exception(), 14) }
    }

    @Test fun runsDelayedTaskOnce() {
        val slots = queue.enqueueAfterDelay(TimerKind.INDEX_BACKFILL, 300, record)
        // This one is cleared at once, so only the first task may run, exactly once, on the queue
        // thread, which is checked after both delays.
        queue.enqueueAfterDelay(TimerKind.INDEX_BACKFILL, 300, record).clearSchedule()
        queue.executor.schedule(Callable { assertEquals(Thread.currentThread(), threads.single()) }, 600, TimeUnit.MILLISECONDS).get()
        // Dispatching the slot that already ran again, from the test thread, must throw
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { dispatch(slots, 15) }
    }

    @Test fun disconnectsOnlyLiveClients() {
        // Client 0 is live, client 1 is stopping and client 2 is stopped. Every holder's pending
        // task is cleared, but only client 0 disconnects.
        val clients = List(3) { r_2(ConnectionState().apply { stopping = it == 1; stopped = it == 2 }) }
        for (client in clients) assertNull(ClientHolder(client).apply { pendingTask = 1 }.also { dispatch(it, 16) }.pendingTask)
        assertEquals(listOf(true, false, false), clients.map { it.disconnected })
    }

    @Test fun refreshes() {
        dispatch(refresher, 17)
        assertEquals(1, threads.size)
    }

    @Test fun sessionRefreshesOnRunner() {
        dispatch(Session(refresher), 18)
        // The single recorded run must happen on the refresher's own runner thread.
        assertEquals(refresher.runner.submit(Callable { Thread.currentThread() }).get(), threads.single())
    }
}
