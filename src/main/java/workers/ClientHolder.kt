/*
 * Holds a nullable client and a mutable pending task that is null at first.
 */
package workers

import com.google.android.gms.common.internal.r_2

class ClientHolder(val client: r_2?) {
    var pendingTask: Any? = null
}
