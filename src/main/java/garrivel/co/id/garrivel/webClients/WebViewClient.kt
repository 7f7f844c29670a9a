/*
 * A WebView client that loads only http and https URLs in the WebView and sends other URLs to an
 * external app through an ACTION_VIEW intent, showing a toast when no app can open them. Page
 * start, finish and error callbacks show or hide the optional activity's loading bar. Page start
 * also reads the URL's "allow" query parameter and asks for location permission when it is "gps".
 * Safe Browsing hits send the user back to safety with a toast.
 */
package garrivel.co.id.garrivel.webClients

import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.webkit.SafeBrowsingResponse
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Toast

import com.sidhiartha.libs.activities.BaseActivity
import com.sidhiartha.libs.apps.logIfDebug

import garrivel.co.id.garrivel.permissions.PermissionManager

/**
 * The activity may be null, and then the loading-bar calls are skipped. It must be non-null for
 * any page whose URL has allow=gps, because the permission path uses activity!!.
 */
class WebViewClient(private val activity: BaseActivity? = null) : android.webkit.WebViewClient() {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            logIfDebug(this, "${request?.url} should override?")
            if (isWebPageRequest(request?.url)) {
                super.shouldOverrideUrlLoading(view, request)
            } else {
                openInOtherApp(view, request?.url)
                true
            }
        } else {
            super.shouldOverrideUrlLoading(view, request)
        }
    }

    /**
     * String overload for older platforms. A null URL goes straight to super, and any other value
     * follows the same scheme rule as the request overload.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return if (url != null) {
            val uri = Uri.parse(url)
            if (isWebPageRequest(uri)) {
                super.shouldOverrideUrlLoading(view, url)
            } else {
                openInOtherApp(view, uri)
                true
            }
        } else {
            super.shouldOverrideUrlLoading(view, url as String?)
        }
    }

    /**
     * A null Uri or a null scheme counts as not a web page.
     */
    private fun isWebPageRequest(url: Uri?) =
        (url != null && url.scheme != null && url.scheme == "http") ||
                url != null && url.scheme != null && url.scheme == "https"

    private fun openInOtherApp(view: WebView?, url: Uri?) {
        try {
            Intent(Intent.ACTION_VIEW, url).let { view?.context?.startActivity(it) }
            logIfDebug(this, "opening $url on other app")
        } catch (noHandler: ActivityNotFoundException) {
            view?.context?.let {
                Toast
                    .makeText(
                        it,
                        "Aplikasi yang anda maksud tidak terinstall, silahkan install terlebih dahulu aplikasi tersebut",
                        Toast.LENGTH_SHORT
                    )
                    .show()
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Runs on every page start, before the loading bar is shown.
        processRequestPermissionIfNecessary(url)
        activity?.showLoadingBar()
        logIfDebug(this, "$url started loading")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        logIfDebug(this, "$url finished loading")
        activity?.hideLoadingBar()
        super.onPageFinished(view, url)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        logIfDebug(this, "$request requesting error with $error")
        activity?.hideLoadingBar()
        super.onReceivedError(view, request, error)
    }

    override fun onSafeBrowsingHit(view: WebView?, request: WebResourceRequest?, threatType: Int, callback: SafeBrowsingResponse?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // backToSafety(true) navigates away from the unsafe page. Older versions fall back to
            // goBack() instead.
            callback?.backToSafety(true)
            view?.context?.let {
                Toast.makeText(
                    it,
                    "Unsafe web page blocked.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            view?.goBack()
            view?.context?.let { Toast.makeText(it, "Unsafe web page blocked.", Toast.LENGTH_SHORT).show() }
        }
    }

    private fun processRequestPermissionIfNecessary(url: String?) {
        logIfDebug(this, "ask permission for url $url if necessary")
        val uri = if (url != null) Uri.parse(url) else null
        if (uri != null) {
            logIfDebug(this, "uri $uri")
            logIfDebug(this, "query ${uri.query}")
            logIfDebug(this, "query allow ${uri.getQueryParameter("allow")}")
            if (isUriAllow(uri, "gps")) {
                PermissionManager.askForLocationPermission(activity!!) {}
            }
        }
    }

    private fun isUriAllow(uri: Uri, featureName: String): Boolean {
        val allowQuery = uri.getQueryParameter("allow")
        // Exact match only, so "allow=gps" passes but "allow=gps,camera" does not.
        return allowQuery != null && allowQuery == featureName
    }
}
