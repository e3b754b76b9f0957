/*
 * Holds one optional Runnable, which is null when nothing is waiting.
 */
package activity

class FullyDrawnExecutor {
    var pendingRunnable: Runnable? = null
}
