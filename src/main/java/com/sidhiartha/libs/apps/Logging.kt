package com.sidhiartha.libs.apps

import android.util.Log

/** Logs [message] under the caller's class name when the app is a debug build. */
fun logIfDebug(caller: Any, message: String) {
    if (BaseApplication.isDebug) {
        Log.d(caller.javaClass.simpleName, message)
    }
}

/**
 * Without it, the extension and the top-level function share one JVM signature, logIfDebug(Object,
 * String).
 */
@JvmName("logIfDebugFrom")
fun Any.logIfDebug(message: String) = logIfDebug(this, message)
