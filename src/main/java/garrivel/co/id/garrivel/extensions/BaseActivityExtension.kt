/*
 * Two AlertDialog helpers that explain why location access is wanted. The callback version runs
 * the callback only when OK is pressed, and Cancel does nothing. The no-argument version points
 * the user to settings and has a single OK button that just dismisses the dialog.
 */
package garrivel.co.id.garrivel.extensions

import androidx.appcompat.app.AlertDialog
import com.sidhiartha.libs.activities.BaseActivity

fun BaseActivity.showLocationUsageExplanation(callback: () -> Unit) {
    val alert = AlertDialog.Builder(this)
    alert.setTitle("Location Permission Needed")
    alert.setMessage("We need your location to show you the direction into our store")
    alert.setPositiveButton("OK") { dialog, whichButton ->
        callback()
    }

    alert.setNegativeButton("Cancel") { dialog, whichButton ->

    }

    alert.show()
}

fun BaseActivity.showLocationUsageExplanation() {
    val alert = AlertDialog.Builder(this)
    alert.setTitle("Location Permission Needed")
    alert.setMessage("We need your location to show you the direction into our store, please enable the location permission from settings")
    alert.setPositiveButton("OK") { dialog, whichButton ->

    }

    alert.show()
}
