/*
 * Exercises FcmService against a local HTTPS ShopBackend. A new token is posted for registration,
 * and its outcome is shown as a toast. Notification messages must become a notification that opens
 * MainActivity. The toast is not expected to exist yet when onNewToken returns, so
 * registerAndAwaitToast polls for it.
 */
package garrivel.co.id.garrivel

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import example.shop.ShopBackend
import garrivel.co.id.garrivel.notifications.FcmService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FcmServiceTest {

    private val service = Robolectric.setupService(FcmService::class.java)

    /**
     * Clears earlier toasts so only this registration's toast counts. It then runs up to 200
     * rounds of 50 ms sleeps, about 10 s, idling the main looper each round so callbacks posted
     * from other threads run, and returns the first toast text. The return inside let leaves the
     * whole function because repeat and let are inline.
     */
    private fun registerAndAwaitToast(token: String): String {
        ShadowToast.reset()
        service.onNewToken(token)
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no toast")
    }

    @Test
    fun newTokenIsRegisteredWithTheShop() {
        val backend = ShopBackend().start()
        try {
            val answer = registerAndAwaitToast("token-123")
            // The backend records each registered token together with the os field of its JSON
            // body.
            assertEquals("Android", backend.registrations["token-123"])
            assertTrue(answer, answer.contains("\"status\":true"))
        } finally {
            backend.stop()
        }
    }

    @Test
    fun refusedOrFailedRegistrationShowsTheError() {
        val backend = ShopBackend().start()
        try {
            // An empty token makes the backend answer 400, since it needs a non-empty token. The
            // toast must begin with that status followed by a space.
            assertTrue(registerAndAwaitToast("").startsWith("400 "))
        } finally {
            backend.stop()
        }
        // The backend is stopped by now, so the connection is refused and the toast must name a
        // ConnectException.
        assertTrue(registerAndAwaitToast("token-123").contains("ConnectException"))
    }

    @Test
    fun notificationMessagesShowANotificationThatOpensMain() {
        val manager = service.getSystemService(NotificationManager::class.java)!!
        // A message without a notification part must post nothing.
        service.onMessageReceived(RemoteMessage(null))
        assertEquals(0, shadowOf(manager).size())

        service.onMessageReceived(RemoteMessage(RemoteMessage.Notification("Diskon 50%")))
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("Default", shown.channelId)
        assertNotNull(manager.getNotificationChannel("Default"))
        assertEquals(service.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Diskon 50%", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)

        // A null body must still give non-blank default text. single() also demands that this
        // notification replaces the earlier one rather than adding a second.
        service.onMessageReceived(RemoteMessage(RemoteMessage.Notification(null)))
        val defaultText = shadowOf(manager).allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT)
        assertFalse(defaultText.isNullOrBlank() || defaultText.toString() == "Diskon 50%")
    }
}
