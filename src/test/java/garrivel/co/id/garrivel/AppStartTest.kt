/*
 * Checks the app's cold start under Robolectric. The launcher intent must open SplashActivity,
 * which shows the app name and starts MainActivity only once the delay has passed. The main
 * screen's WebView must come up with JavaScript and multiple windows on, the app's own clients
 * set, and BaseUrl loaded.
 */
package garrivel.co.id.garrivel

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import garrivel.co.id.garrivel.constants.BaseUrl
import garrivel.co.id.garrivel.webClients.WebChromeClient
import garrivel.co.id.garrivel.webClients.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherShowsSplashThenStartsMainAfterTheDelay() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is GarriVelApplication)
        val splash = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertTrue(splash is SplashActivity)
        // The first child of the splash's content frame must be a TextView whose text is the
        // app_name string.
        val content = splash.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        assertEquals(app.getString(R.string.app_name), content.text.toString())
        // After 1000 ms nothing may be started yet; after 1000 more, 2000 in all and equal to
        // BaseActivity.PROCESS_DELAY_MILLIS, MainActivity must be. nextStartedActivity removes the
        // intent it returns, so the empty first check leaves nothing behind.
        idleFor(1000)
        assertNull(shadowOf(splash).nextStartedActivity)
        idleFor(1000)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun homePageLoadsWithJavaScriptWindowsAndClients() {
        val webView = launchApp().findViewById<WebView>(R.id.webView)!!
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.supportMultipleWindows())
        assertTrue(shadowOf(webView).webViewClient is WebViewClient)
        assertTrue(shadowOf(webView).webChromeClient is WebChromeClient)
        assertEquals(BaseUrl, shadowOf(webView).lastLoadedUrl)
    }
}
