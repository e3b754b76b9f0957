/*
 * Holds an untyped info value and a mutable result that stays null until it is set.
 */
package remote

class Connection(val info: Any?) {
    var result: Any? = null
}
