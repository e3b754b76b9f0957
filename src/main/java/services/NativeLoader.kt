/*
 * Holds one FlutterJNI instance and has no behaviour of its own.
 */
package services

import io.flutter.embedding.engine.FlutterJNI

class NativeLoader(val jni: FlutterJNI)
