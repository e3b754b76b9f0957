/*
 * complete stores the value, even when it is null, and then sets completed to true.
 */
package pending

class ResultHolder {
    var result: Any? = null
    var completed = false

    fun complete(value: Any?) {
        result = value
        completed = true
    }
}
