/*
 * Runs work on one scheduled thread, and verifyOnQueue throws IllegalStateException when called
 * from any other thread. enqueueAfterDelay wraps the task in a TaskSlots and stores the scheduled
 * future in its context.
 */
package scheduling

import app.dispatch.TaskDispatcher
import checks.Checks
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import timers.TaskSlots

class WorkQueue {
    private var thread: Thread? = null
    /**
     * The thread factory records the thread that verifyOnQueue compares against.
     */
    val executor = Executors.newSingleThreadScheduledExecutor { Thread(it).also { thread = it } }

    fun verifyOnQueue() = Checks.assertState("Not on the work queue", Thread.currentThread() == thread)

    fun enqueueAfterDelay(kind: TimerKind, delayMillis: Long, task: Runnable): TaskSlots {
        val slots = TaskSlots(this, null, task)
        slots.context = executor.schedule(TaskDispatcher(slots, 15), delayMillis, TimeUnit.MILLISECONDS)
        return slots
    }
}

enum class TimerKind { INDEX_BACKFILL, GARBAGE_COLLECTION, HEALTH_CHECK_TIMEOUT }
