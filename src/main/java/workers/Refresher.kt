/*
 * An abstract refresh target that owns an ExecutorService, and each Session wraps one Refresher.
 */
package workers

import java.util.concurrent.ExecutorService

abstract class Refresher(val runner: ExecutorService) {
    abstract fun refresh()
}

class Session(val owner: Refresher)
