/*
 * Holds two mutable flags, stopping and stopped, which are both false at construction.
 */
package clients

class ConnectionState {
    var stopping = false
    var stopped = false
}
