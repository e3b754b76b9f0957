// Stand-in for androidx.lifecycle.
package androidx.lifecycle

abstract class Lifecycle {
    enum class Event { ON_PAUSE, ON_STOP }
}

class LifecycleRegistry {
    var event: Lifecycle.Event? = null

    /**
     * Only stores the event, unlike androidx, which moves the state and notifies observers.
     */
    fun handleLifecycleEvent(event: Lifecycle.Event) { this.event = event }
}

class ProcessLifecycleOwner {
    var startedCounter = 0
    var resumedCounter = 0
    var pauseSent = false
    var stopSent = false
    val registry = LifecycleRegistry()
}
