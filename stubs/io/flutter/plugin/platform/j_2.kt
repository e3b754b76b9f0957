// Stand-in for the engine's platform part.
package io.flutter.plugin.platform

class j_2 {
    var flag: Boolean? = null

    fun c(flag: Boolean) { this.flag = flag }
}
