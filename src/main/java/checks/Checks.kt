/*
 * Throws IllegalStateException carrying the message when condition is false, through Kotlin's
 * check.
 */
package checks

object Checks {
    fun assertState(message: String, condition: Boolean) = check(condition) { message }
}
