/*
 * Drives the location permission flow of the launched MainActivity through its WebView. The chrome
 * client's geolocation prompt must explain with a dialog first and then request fine and coarse
 * location. A page URL carrying allow=gps must request directly. Every geolocation callback answer
 * lands in answers, so the tests can check when and how the page was answered.
 */
package garrivel.co.id.garrivel

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import garrivel.co.id.garrivel.permissions.PermissionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LocationPermissionTest {

    private val activity = launchApp()
    private val webView = activity.findViewById<WebView>(R.id.webView)!!
    private val answers = mutableListOf<Triple<String?, Boolean, Boolean>>()

    /**
     * The lambda serves as the GeolocationPermissions.Callback and appends each call's origin,
     * allow and retain values to answers.
     */
    private fun prompt() = shadowOf(webView).webChromeClient
        .onGeolocationPermissionsShowPrompt("https://shop.example") { origin, allow, retain -> answers += Triple(origin, allow, retain) }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Clicks OK, then idles with zero delay so tasks posted by the click run before the next
     * check.
     */
    private fun pressOk(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleFor(0)
    }

    @Test
    fun promptExplainsThenRequestsAndAllowsTheOriginOnceGranted() {
        prompt()
        val explanation = latestDialog()
        assertTrue(explanation.isShowing)
        pressOk(explanation)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        // While the request is pending, no answer may be given even after 1500 ms. The explanation
        // must also stay the only dialog ever shown.
        idleFor(1500)
        assertTrue(answers.isEmpty())
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        // Results of granted then denied, with fine location granted, must allow the origin
        // without retaining the choice.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertEquals(listOf(Triple("https://shop.example", true, false)), answers)
    }

    @Test
    fun promptWithRationaleDueAsksToEnableFromSettings() {
        // When a rationale is due, OK must lead to a dialog pointing to settings and an immediate
        // refusal with retain false.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        prompt()
        pressOk(latestDialog())
        assertTrue(message(latestDialog()).contains("enable the location permission from settings"))
        assertEquals(listOf(Triple("https://shop.example", false, false)), answers)
    }

    @Test
    fun pageAllowingGpsRequestsLocationAndResultsMapToOutcomes() {
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://shop.example/toko?allow=gps", null)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())

        val results = mutableListOf<String>()
        // Traced grant arrays: empty maps to denied, and both denied maps to denied; denied plus
        // granted maps to granted, and granted alone maps to granted.
        for (grants in listOf(intArrayOf(), intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED), intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED), intArrayOf(PERMISSION_GRANTED))) {
            PermissionManager.onRequestPermissionResult(request.requestCode, grants) { results += it }
        }
        // A request code that does not match must not call back, so results holds only the four
        // answers above.
        PermissionManager.onRequestPermissionResult(request.requestCode + 1, intArrayOf(PERMISSION_GRANTED)) { results += it }
        val denied = PermissionManager.PERMISSION_DENIED
        val granted = PermissionManager.PERMISSION_GRANTED
        assertEquals(listOf(denied, denied, granted, granted), results)
    }
}
