// Stand-in for a Play services client.
package com.google.android.gms.common.internal

class r_2(val b: Any) {
    var disconnected = false

    fun k() { disconnected = true }
}
