/*
 * An Executor that adds each task to a concurrent FIFO queue and then hands the wrapped executor
 * one TaskDispatcher over this runner for each call.
 */
package serial

import app.dispatch.TaskDispatcher
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class SerialRunner(val executor: Executor): Executor {
    val queue = ConcurrentLinkedQueue<Runnable>()
    val running = AtomicBoolean()

    override fun execute(task: Runnable) {
        queue.add(task)
        executor.execute(TaskDispatcher(this, 1))
    }
}
