// Stand-in for the app's logger, writing to android.util.Log.
package android.support.v4.media.session

import android.util.Log

object b_2 {
    fun l(level: Int, tag: String, format: String, vararg args: Any?) {
        val message = String.format(format, *args)
        if (level == 1) Log.d(tag, message) else Log.w(tag, message)
    }
}
