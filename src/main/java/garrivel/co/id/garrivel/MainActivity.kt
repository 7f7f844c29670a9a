/*
 * Hosts the site in one WebView. viewDidLoad sets up the WebView with the custom clients, opens
 * BaseUrl, and through delayedProcess fetches the Firebase instance ID token, which is only
 * logged. Permission results go to PermissionManager's pending callback. The back button walks
 * WebView history first, then returns to BaseUrl, and exits only from the home page.
 */
package garrivel.co.id.garrivel

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.sidhiartha.libs.activities.BaseActivity
import com.sidhiartha.libs.apps.logIfDebug
import kotlinx.android.synthetic.main.activity_main.*
import garrivel.co.id.garrivel.constants.BaseUrl
import garrivel.co.id.garrivel.permissions.PermissionManager
import garrivel.co.id.garrivel.webClients.WebChromeClient
import garrivel.co.id.garrivel.webClients.WebViewClient

class MainActivity : BaseActivity() {

    override val layoutResource: Int
        get() = R.layout.activity_main

    override fun viewDidLoad() {
        initiateWebView()
        loadHomePage()
        initiateMessagingIdDelayed()
    }

    private fun initiateWebView() {
        webView.webViewClient = WebViewClient(this)
        webView.webChromeClient = WebChromeClient(this)
        webView.settings.javaScriptEnabled = true
        // Multiple-window requests are allowed, but scripts cannot open windows without a user
        // gesture.
        webView.settings.setSupportMultipleWindows(true)
        webView.settings.javaScriptCanOpenWindowsAutomatically = false
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            // Downloads are handed to an external app
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }
    }

    private fun loadHomePage() {
        webView.loadUrl(BaseUrl)
    }

    private fun initiateMessagingIdDelayed() {
        delayedProcess { initiateMessagingId() }
    }

    private fun initiateMessagingId() {
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
            override fun onSuccess(instanceResult: InstanceIdResult) {
                this@MainActivity.logIfDebug("FCM Token ${instanceResult.token}")
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The result reaches PermissionManager only when a callback is pending; otherwise only the
        // superclass sees it.
        PermissionManager.pendingCallback?.let { PermissionManager.onRequestPermissionResult(requestCode, grantResults, it) }
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            // With no history left, any page other than the home page goes back to BaseUrl. The
            // match is exact string equality, so any other path or suffix counts as a different
            // page.
            if (webView.url != BaseUrl) {
                webView.loadUrl(BaseUrl)
            } else {
                // isNeedToShowCloseWarning comes from the base activity. When it returns true,
                // this press only shows the toast and does not close the screen.
                if (isNeedToShowCloseWarning()) {
                    Toast.makeText(this, "Klik \"Back\" Sekali lagi untuk Keluar", Toast.LENGTH_SHORT).show()
                } else {
                    super.onBackPressed()
                }
            }
        }
    }
}
