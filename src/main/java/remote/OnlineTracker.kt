/*
 * Holds a mutable int state and a timer, and transitionTo overwrites state without any check.
 */
package remote

import android.support.v4.media.session.b_2

class OnlineTracker {
    var state = 0
    var timer: Any? = null

    fun logWarning(message: String) = b_2.l(2, "OnlineStateTracker", "%s", message)

    fun transitionTo(state: Int) { this.state = state }
}
