// Stand-in for Firebase Cloud Messaging's service (the real one needs Google Play services and
// Google's push servers, neither of which can be had here): only the members the app overrides.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}
}
