/*
 * Keeps a mutable list of Runnables, and notifyCallbacks runs every one of them in insertion
 * order.
 */
package activity

class CallbackRegistry {
    val callbacks = ArrayList<Runnable>()

    companion object {
        fun notifyCallbacks(registry: CallbackRegistry) = registry.callbacks.forEach { it.run() }
    }
}
