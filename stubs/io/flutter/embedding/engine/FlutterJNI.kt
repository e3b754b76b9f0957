// Stand-in for the engine's FlutterJNI.
package io.flutter.embedding.engine

class FlutterJNI {
    var fontManagerPrefetched = false

    /**
     * Sets a flag, unlike FlutterJNI, which calls into native code.
     */
    fun prefetchDefaultFontManager() { fontManagerPrefetched = true }
}
