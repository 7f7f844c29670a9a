/*
 * Checks the WebView's clients on the launched MainActivity. The loading bar must follow page
 * start, finish and error, and non-web schemes must leave for other apps. A Safe Browsing hit must
 * go back to safety, and share links opened as new windows must go to the matching installed app
 * or else to the browser. Each hand-off is read from the next started intent, which Robolectric
 * removes as it returns it.
 */
package garrivel.co.id.garrivel

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.SafeBrowsingResponse
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import android.widget.ProgressBar
import garrivel.co.id.garrivel.constants.BaseUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class WebClientsTest {

    private val activity = launchApp()
    private val webView = activity.findViewById<WebView>(R.id.webView)!!

    /**
     * A minimal main-frame GET request with a user gesture, enough for client callbacks that take
     * a WebResourceRequest.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun loadingBarShowsWhileAPageLoads() {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The bar is the ProgressBar that BaseActivity adds to the content frame beside the
        // layout. single() fails unless there is exactly one.
        val bar = (0 until content.childCount).map { content.getChildAt(it) }.single { it is ProgressBar }
        val client = shadowOf(webView).webViewClient
        assertEquals(View.GONE, bar.visibility)
        client.onPageStarted(webView, BaseUrl, null)
        assertEquals(View.VISIBLE, bar.visibility)
        client.onPageFinished(webView, BaseUrl)
        assertEquals(View.GONE, bar.visibility)
        // A failed load must hide the bar just as a finished one does.
        client.onPageStarted(webView, BaseUrl, null)
        client.onReceivedError(webView, request(BaseUrl), object : WebResourceError() {
            override fun getErrorCode() = ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun otherSchemesGoToOtherAppsAndWebPagesStay() {
        val client = shadowOf(webView).webViewClient
        // A tel: URL must be taken over (true) and handed to another app as ACTION_VIEW with the
        // same data.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:0211234567")))
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, call.action)
        assertEquals("tel:0211234567", call.dataString)

        // Web URLs must stay in the WebView through both the request overload and the string
        // overload, starting nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://shop.example/cart")))
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://shop.example/cart"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // checkActivities makes starting an activity fail when nothing resolves the intent, so
        // this scheme has no handler. The URL must still be consumed, and a toast must tell the
        // user.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "whatsapp://send?text=hi"))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("tidak terinstall"))
    }

    @Test
    fun unsafePageGoesBackToSafety() {
        var reported: Boolean? = null
        val response = object : SafeBrowsingResponse() {
            override fun showInterstitial(allowReporting: Boolean) {}
            override fun proceed(report: Boolean) {}
            override fun backToSafety(report: Boolean) {
                reported = report
            }
        }
        // The client must choose backToSafety with reporting on and show a toast.
        shadowOf(webView).webViewClient.onSafeBrowsingHit(webView, request("https://bad.example/"), 0, response)
        assertEquals(true, reported)
        assertEquals("Unsafe web page blocked.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Reports a tapped link to url and requires onCreateWindow to return false, so no new window
     * is made. It then returns whatever intent was started in its place.
     */
    private fun openWindow(url: String): Intent? {
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url))
        assertFalse(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, null))
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Registers a package with the shadow package manager so the app sees it as installed.
     */
    private fun install(packageName: String) =
        shadowOf(activity.packageManager).installPackage(PackageInfo().also { it.packageName = packageName })

    @Test
    fun shareLinksOpenTheirAppWhenInstalledElseTheBrowser() {
        val item = "https://shop.example/produk/1"
        // The item URL goes encoded into linkurl, and a share intent's EXTRA_TEXT must hold it
        // decoded, equal to item.
        val facebook = "https://www.addtoany.com/add_to/facebook?linkurl=" + Uri.encode(item)
        val twitter = "https://www.addtoany.com/add_to/twitter?linkurl=" + Uri.encode(item)

        // Before its app is installed, a share link opens itself with ACTION_VIEW. After the
        // install it becomes ACTION_SEND aimed at that package, carrying the item.
        assertEquals(Intent.ACTION_VIEW to facebook, openWindow(facebook)?.let { it.action to it.dataString })
        install("com.facebook.katana")
        val share = openWindow(facebook)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("com.facebook.katana", share.`package`)
        assertEquals(item, share.getStringExtra(Intent.EXTRA_TEXT))

        install("com.twitter.android")
        assertEquals("com.twitter.android", openWindow(twitter)?.`package`)

        // A plain item link, not a share link, must open with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to item, openWindow(item)?.let { it.action to it.dataString })

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // With checkActivities on and no handler for this market: URL, nothing may be started.
        assertNull(openWindow("market://details?id=garrivel.co.id.garrivel"))
    }
}
