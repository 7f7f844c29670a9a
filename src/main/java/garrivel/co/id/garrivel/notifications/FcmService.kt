/*
 * Receives Firebase Cloud Messaging callbacks and acts on two of them independently. A newly
 * issued registration token is sent to the server through NotificationAPI, and the outcome is
 * shown as a toast. Each incoming message that carries a notification payload becomes a local
 * system notification that opens MainActivity when tapped.
 */
package garrivel.co.id.garrivel.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sidhiartha.libs.apps.logIfDebug
import garrivel.co.id.garrivel.MainActivity
import garrivel.co.id.garrivel.R
import garrivel.co.id.garrivel.networks.NotificationAPI

class FcmService : FirebaseMessagingService()
{
    override fun onNewToken(token: String)
    {
        super.onNewToken(token)
        logIfDebug(this, "FCM Token " + token)
        sendRegistrationTokenToServer(token)
    }

    private fun sendRegistrationTokenToServer(token: String)
    {
        // The callback receives either data or an error message, and a null data value is treated
        // as the failure case.
        NotificationAPI(token).execute(String::class.java) { data, errorMessage ->
            if (data == null)
            {
                Toast.makeText(this, errorMessage!!, Toast.LENGTH_SHORT).show()
            }
            else
            {
                logIfDebug(this, "api response " + data)
                Toast.makeText(this, data.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage)
    {
        super.onMessageReceived(message)

        logIfDebug(this, "Message " + message)
        logIfDebug(this, "Notification " + message.notification)
        // Data-only messages have no notification part, so they are logged but never shown.
        message.notification?.let { notification ->
            logIfDebug(this, "Notification message " + notification.body)
            val text = notification.body ?: "Something new on Vape Magz"
            showNotification(text)
        }
    }

    private fun showNotification(text: String?)
    {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Request code 2 is fixed and FLAG_UPDATE_CURRENT is set, so each new notification updates
        // the same pending intent instead of creating another.
        val pendingIntent =
            PendingIntent.getActivity(applicationContext, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Posts on the "Default" channel id, registered here since on Android 8+ nothing shows
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            manager.createNotificationChannel(NotificationChannel("Default", "Default", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(applicationContext, "Default")
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setAutoCancel(true)
            .build()

        // The fixed id 1 means each new message replaces the previous notification rather than
        // adding a second one.
        manager.notify(1, notification)
    }
}
