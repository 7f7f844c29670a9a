/*
 * Runs the location permission flow for a BaseActivity: an optional explanation dialog, then a
 * check of the current grant, then the system request dialog. The answer goes to a callback as one
 * of three string results. The system dialog answers later, so the activity must pass its
 * permission result into onRequestPermissionResult. The state lives in this singleton, so
 * numberOfRequest counts attempts from every caller for the life of the process.
 */
package garrivel.co.id.garrivel.permissions

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.sidhiartha.libs.activities.BaseActivity
import garrivel.co.id.garrivel.extensions.showLocationUsageExplanation

object PermissionManager
{
    // Incremented on every askForLocationPermission call, and while it is 0 the explanation is
    // always shown first.
    var numberOfRequest = 0
    const val PERMISSION_GRANTED = "permission granted"
    const val PERMISSION_DENIED = "permission denied"
    const val NEED_EXPLANATION = "need explanation"
    // Matched in onRequestPermissionResult, so results for any other request code are ignored.
    private const val LOCATION_PERMISSIONS_REQUEST_CODE = 38461
    // Waits for the system dialog's result, which the activity hands on.
    var pendingCallback: ((String) -> Unit)? = null

    fun startLocationPermissionProcess(activity: BaseActivity, callback: (String) -> Unit)
    {
        if (needToShowMessage(activity))
        {
            activity.showLocationUsageExplanation(callback = {
                askForLocationPermission(activity, callback)
            })
        }
        else
        {
            askForLocationPermission(activity, callback)
        }
    }

    fun askForLocationPermission(activity: BaseActivity, callback: (String) -> Unit)
    {
        // Counted before the check, so an immediate grant still counts as a request.
        numberOfRequest++
        if (isLocationPermissionEnabled(activity))
        {
            callback(PERMISSION_GRANTED)
        }
        else if (shouldShowPermissionRationale(activity))
        {
            // The system asks for a rationale after an earlier refusal, so the caller is told to
            // explain instead of the dialog being shown again.
            callback(NEED_EXPLANATION)
        }
        else
        {
            // Stored before the request so that the activity can hand it to
            // onRequestPermissionResult once the dialog closes.
            pendingCallback = callback
            ActivityCompat.requestPermissions(
                activity, arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), LOCATION_PERMISSIONS_REQUEST_CODE
            )
        }
    }

    private fun needToShowMessage(activity: BaseActivity): Boolean
    {
        // Example: the first call has a count of 0, so the result is true. After one call, with
        // fine location granted, the result is false.
        return numberOfRequest == 0 || !isLocationPermissionEnabled(activity)
    }

    private fun isLocationPermissionEnabled(activity: BaseActivity): Boolean
    {
        // Either permission is enough, so coarse location alone counts as enabled.
        return (ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED)
    }

    private fun shouldShowPermissionRationale(activity: BaseActivity): Boolean
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(
            activity, Manifest.permission.ACCESS_FINE_LOCATION
        )
                || ActivityCompat.shouldShowRequestPermissionRationale(
            activity, Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }

    fun onRequestPermissionResult(requestCode: Int, grantResults: IntArray, callback: (String) -> Unit)
    {
        when (requestCode)
        {
            LOCATION_PERMISSIONS_REQUEST_CODE -> {
                // Denial is checked first, so an empty result array reports PERMISSION_DENIED
                // rather than falling through.
                if (isPermissionDenied(grantResults))
                {
                    callback(PERMISSION_DENIED)
                }
                else if (isPermissionGranted(grantResults))
                {
                    callback(PERMISSION_GRANTED)
                }
                else
                {
                    // Reached only when an entry is neither granted nor denied, since the two
                    // checks above cover every mix of those two values.
                    callback(NEED_EXPLANATION)
                }
            }
        }
    }

    private fun isPermissionGranted(grantResults: IntArray): Boolean
    {
        // Entries follow the request order, with index 0 for fine and index 1 for coarse, and
        // either one granted is enough. For example, [DENIED, GRANTED] gives true.
        return (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                || (grantResults.size > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)
    }

    private fun isPermissionDenied(grantResults: IntArray): Boolean
    {
        // An empty array counts as denied. Otherwise both entries must be denied, and a single
        // entry decides the result alone.
        return (grantResults.isEmpty())
                || (grantResults[0] == PackageManager.PERMISSION_DENIED &&
                (grantResults.size <= 1 || grantResults[1] == PackageManager.PERMISSION_DENIED))
    }
}
