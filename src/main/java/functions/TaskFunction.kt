/*
 * A functional interface that maps a CallContext to a Play services Task of any result type.
 */
package functions

import bundles.CallContext
import com.google.android.gms.tasks.Task

fun interface TaskFunction {
    fun apply(context: CallContext): Task<*>
}
