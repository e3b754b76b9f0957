/*
 * When run, it casts owner to Refresher and calls refresh, so any other owner throws
 * ClassCastException.
 */
package app.dispatch

import workers.Refresher

class Action(val owner: Any, val kind: Int): Runnable {
    override fun run() = (owner as Refresher).refresh()
}
