/*
 * Checks MainActivity's Back handling, its hand-off of downloads to another app, and its delayed
 * logging of the messaging token on a freshly launched app.
 */
package garrivel.co.id.garrivel

import android.content.Intent
import android.webkit.WebView
import com.google.firebase.iid.FirebaseInstanceId
import com.sidhiartha.libs.activities.BaseActivity
import garrivel.co.id.garrivel.constants.BaseUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = launchApp()
    private val webView = activity.findViewById<WebView>(R.id.webView)!!

    @Test
    fun backGoesThroughHistoryThenHomeThenClosesOnSecondPress() {
        // When the WebView has history, one Back must step it back exactly once.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        // With no history on a page other than home, Back must load BaseUrl again instead of
        // closing.
        shadowOf(webView).setCanGoBack(false)
        webView.loadUrl(BaseUrl + "cart")
        activity.onBackPressed()
        assertEquals(BaseUrl, shadowOf(webView).lastLoadedUrl)

        // On the home page the first Back only shows the warning toast. The second, with no looper
        // time passed in between, must finish the activity.
        activity.onBackPressed()
        assertEquals("Klik \"Back\" Sekali lagi untuk Keluar", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadsGoToAnotherApp() {
        // A download must start an ACTION_VIEW intent whose data is the download URL.
        shadowOf(webView).downloadListener.onDownloadStart(BaseUrl + "katalog.pdf", "", "", "application/pdf", 10)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(BaseUrl + "katalog.pdf", intent.dataString)
    }

    @Test
    fun messagingTokenIsLoggedAfterTheDelay() {
        // getInstance shares one lazily made instance whose token is fixed at creation, so this is
        // the token the activity logs. The log line is expected under tag MainActivity once
        // PROCESS_DELAY_MILLIS have passed.
        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token
        idleFor(BaseActivity.PROCESS_DELAY_MILLIS)
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg == "FCM Token $token" })
    }
}
