/*
 * Holds the collector, params and queue untyped, along with a started flag and a scheduled slot.
 */
package services

import timers.TaskSlots

class GcScheduler(val collector: Any, val params: Any, val queue: Any) {
    var started = false
    var scheduled: TaskSlots? = null
}
