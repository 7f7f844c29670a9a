package com.sidhiartha.libs.apps

import android.app.Application
import android.content.pm.ApplicationInfo

abstract class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // The flag is set when the manifest marks the app debuggable, as debug builds are.
        isDebug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    companion object {
        /** Whether the running app is a debug build; [logIfDebug] logs only then. */
        var isDebug = false
            private set
    }
}
