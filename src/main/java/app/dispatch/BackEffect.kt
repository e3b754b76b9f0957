/*
 * Base class for a predictive-back effect: runPredictive is required, while progress and finish
 * default to no-ops.
 */
package app.dispatch

import activity.BackEvent

import android.view.ViewGroup

abstract class BackEffect {
    @JvmField
    var started = false
    abstract fun runPredictive(container: ViewGroup)
    open fun setBackProgress(backEvent: BackEvent, container: ViewGroup) { }
    open fun finishBack(container: ViewGroup) { }
}
