/*
 * Wraps one read-only Float value named progress.
 */
package activity

class BackEvent(val progress: Float)
