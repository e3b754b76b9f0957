/*
 * Starts the back effects of queued operations on one container that have not started yet, and
 * removes each handled operation from pending.
 */
package app.dispatch

import android.view.ViewGroup

class EffectsController(val container: ViewGroup) {
    val pending = ArrayList<Operation>()

    fun applyOperation(operation: Operation?) {
        // A null operation means every pending operation, walked over a copy because pending
        // shrinks inside the loop.
        for (op in if (operation == null) ArrayList(pending) else listOf(operation)) {
            for (effect in op.effects.filter { !it.started }) {
                effect.started = true
                effect.runPredictive(container)
            }
            pending.remove(op)
        }
    }
}

class Operation(val effects: List<BackEffect>)
