/*
 * Holds one untyped stream reference and has no methods of its own.
 */
package streams

class StreamCallback(val stream: Any)
