/*
 * Holds three mutable untyped slots, and clearSchedule nulls only context, leaving owner and task
 * in place.
 */
package timers

class TaskSlots(var owner: Any?, var context: Any?, var task: Any?) {
    fun clearSchedule() { context = null }
}
