/*
 * Holds one untyped loader reference and has no behaviour of its own.
 */
package host

class EngineHolder(val loader: Any)
