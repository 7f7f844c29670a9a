/*
 * Handles two WebView callbacks on behalf of a BaseActivity: requests to open a new window, and
 * page requests for geolocation. A new-window link is read from the hit test result. It is then
 * sent either to an installed share app as plain text or to whichever app views the link, and the
 * WebView itself never opens the window. Geolocation prompts are answered through
 * PermissionManager, which may show an explanation or the system dialog before the page's callback
 * is invoked.
 */
package garrivel.co.id.garrivel.webClients

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import com.sidhiartha.libs.activities.BaseActivity
import com.sidhiartha.libs.apps.logIfDebug
import garrivel.co.id.garrivel.extensions.showLocationUsageExplanation
import garrivel.co.id.garrivel.permissions.PermissionManager

class WebChromeClient(var activity: BaseActivity) : android.webkit.WebChromeClient()
{
    /**
     * Set from the WebView on each new-window request. The startActivity calls below use it
     * through safe calls, so they do nothing while it is null.
     */
    var context: Context? = null

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean
    {
        context = view?.context
        // The hit test extra holds the URL under the tapped link, and it can be null when no link
        // was hit.
        val uri = view?.hitTestResult?.extra
        logIfDebug(this, "uri " + uri)
        // Returning false tells the WebView no new window was created, since the link was handed
        // to another app or there was none.
        if (uri != null)
        {
            processDataExtra(uri)
        }
        return false
    }

    private fun processDataExtra(data: String)
    {
        val uri = Uri.parse(data)
        if (uri != null)
        {
            // Only share links whose target app is installed go to that app. Every other link,
            // including share links whose app is missing, opens through ACTION_VIEW.
            if (isShareUrlAndAppropriateAppInstalled(uri))
            {
                logIfDebug(this, "open in app " + uri)
                openShareAppBaseOnUrl(uri)
            }
            else
            {
                logIfDebug(this, "open in browser " + uri)
                openInBrowser(uri)
            }
        }
    }

    /**
     * A URL qualifies only when its host is the share host and its path names one of the two
     * services. For example, a path containing "twitter" leads to a check for com.twitter.android.
     */
    private fun isShareUrlAndAppropriateAppInstalled(url: Uri): Boolean
    {
        if (isShareUrl(url))
        {
            logIfDebug(this, "is share url " + url)
            if (isShareToFacebook(url))
            {
                logIfDebug(this, "is share to facebook " + url)
                return isFacebookInstalled()
            }
            else if (isShareToTwitter(url))
            {
                logIfDebug(this, "is share to twitter " + url)
                return isTwitterInstalled()
            }
        }
        logIfDebug(this, "not share url " + url)
        return false
    }

    private fun isShareUrl(url: Uri): Boolean
    {
        logIfDebug(this, "host url is " + url.host)
        // The host must match exactly, so the same host without the www prefix is not treated as a
        // share URL.
        return url.host == "www.addtoany.com"
    }

    private fun isShareToFacebook(url: Uri): Boolean
    {
        logIfDebug(this, "path url is " + url.path)
        return url.path?.contains("facebook") == true
    }

    private fun isFacebookInstalled(): Boolean
    {
        return isAppInstalled("com.facebook.katana")
    }

    private fun isAppInstalled(packageName: String): Boolean
    {
        return try
        {
            // getPackageInfo throws NameNotFoundException for a missing package, and that
            // exception is the only way this returns false.
            context?.packageManager?.apply {
                getPackageInfo(packageName, 0)
            }
            logIfDebug(this, "app $packageName is installed")
            true
        }
        catch (e: PackageManager.NameNotFoundException)
        {
            logIfDebug(this, "app $packageName not installed")
            false
        }
    }

    private fun isShareToTwitter(url: Uri): Boolean
    {
        logIfDebug(this, "path url is " + url.path)
        return url.path?.contains("twitter") == true
    }

    private fun isTwitterInstalled(): Boolean
    {
        return isAppInstalled("com.twitter.android")
    }

    private fun openShareAppBaseOnUrl(url: Uri)
    {
        // The path is tested in the same order as in isShareUrlAndAppropriateAppInstalled, so the
        // app opened is the one whose installation was checked.
        url.path?.apply {
            if (contains("facebook"))
            {
                logIfDebug(this@WebChromeClient, "share to facebook " + url)
                openFacebookApp(url)
            }
            else if (contains("twitter"))
            {
                logIfDebug(this@WebChromeClient, "share to twitter " + url)
                openTwitterApp(url)
            }
        }
    }

    private fun openFacebookApp(link: Uri)
    {
        logIfDebug(this, "open facebook app " + link.getQueryParameter("linkurl"))
        // The text shared is the linkurl query parameter of the share URL, not the share URL
        // itself.
        openShareApp("com.facebook.katana", link.getQueryParameter("linkurl"))
    }

    private fun openShareApp(packageName: String, link: String?)
    {
        try
        {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_TEXT, link ?: "")
            // setPackage limits the ACTION_SEND intent to one app, so no chooser is shown and only
            // that app can receive the text.
            sendIntent.setPackage(packageName)
            context?.startActivity(sendIntent)
            logIfDebug(this, "open $link on app $packageName")
        }
        catch (e: Exception)
        {
            e.printStackTrace()
            logIfDebug(this, "error on opening $link on app $packageName, open in browser instead")
            // On any failure the shared link itself is opened in a viewer, instead of the share
            // page.
            openInBrowser(Uri.parse(link ?: ""))
        }
    }

    private fun openTwitterApp(link: Uri)
    {
        logIfDebug(this, "open twitter app " + link.getQueryParameter("linkurl"))
        openShareApp("com.twitter.android", link.getQueryParameter("linkurl"))
    }

    private fun openInBrowser(url: Uri)
    {
        val intent = Intent(Intent.ACTION_VIEW, url)
        try
        {
            context?.startActivity(intent)
            logIfDebug(this, "opening $url on browser intent")
        }
        catch (e: ActivityNotFoundException)
        {
            // When no app can view the link, the failure is only logged and nothing else happens.
            logIfDebug(this, "no app opens $url")
        }
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?)
    {
        logIfDebug(this, "onGeolocationPermissionsShowPrompt from $origin")
        // The prompt is not answered here but later, from the PermissionManager callback.
        requestPermission(origin, callback)
    }

    private fun requestPermission(origin: String?, callback: GeolocationPermissions.Callback?)
    {
        PermissionManager.startLocationPermissionProcess(activity = activity, callback = { result ->
            when(result)
            {
                PermissionManager.PERMISSION_GRANTED -> {
                    // The last argument, false, means the grant is not retained, so the page is
                    // asked again on its next request.
                    callback?.invoke(origin, true, false)
                }

                // Ask again when denied
                PermissionManager.PERMISSION_DENIED -> {
                    // The whole process restarts. With no grant held, needToShowMessage is true,
                    // so the explanation is shown again before the next request.
                    requestPermission(origin, callback)
                }

                else -> {
                    // The explanation asks for the permission from settings; the page is refused
                    // for now.
                    activity.showLocationUsageExplanation()
                    callback?.invoke(origin, false, false)
                }
            }
        })
    }
}
