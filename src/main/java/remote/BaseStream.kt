/*
 * Keeps a stream's state, which starts as Initial, along with a resettable backoff delay and an
 * optional pending health check. When StreamTask runs, it clears that check and moves Open to
 * Healthy, leaving every other state unchanged.
 */
package remote

import scheduling.WorkQueue
import timers.TaskSlots

class BaseStream(val queue: WorkQueue) {
    var state = StreamState.Initial
    val backoff = Backoff()
    var healthCheck: TaskSlots? = null

    companion object {
        const val healthCheckDelay = 10_000L
    }
}

enum class StreamState { Initial, Open, Healthy }

class Backoff {
    var currentDelayMillis = 0L

    fun reset() { currentDelayMillis = 0 }
}

class StreamTask(val stream: BaseStream, val kind: Int): Runnable {
    override fun run() {
        stream.healthCheck = null
        if (stream.state == StreamState.Open) stream.state = StreamState.Healthy
    }
}
