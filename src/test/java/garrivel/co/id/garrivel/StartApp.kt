/*
 * Holds the launch helpers the other tests share, plus a runnable example. The example starts the
 * app as the launcher would, waits out the delay, and prints the application, the shown activity,
 * the WebView's last URL and every captured log line.
 */
package garrivel.co.id.garrivel

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.sidhiartha.libs.activities.BaseActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The start command's example: launches the app as Android does and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val main = launchApp()
        idleFor(BaseActivity.PROCESS_DELAY_MILLIS)
        println("Application: ${RuntimeEnvironment.getApplication().javaClass.name}")
        println("Showing: ${main.javaClass.name}")
        println("WebView loaded: ${shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl}")
        ShadowLog.getLogs().forEach { println("log ${it.tag}: ${it.msg}") }
    }
}

/** Starts the manifest's launcher activity, lets the splash delay pass and starts what it started. */
fun launchApp(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val splash = start(launcher)
    idleFor(BaseActivity.PROCESS_DELAY_MILLIS)
    // The intent the splash started is taken off the queue by nextStartedActivity and launched as
    // the returned activity.
    return start(shadowOf(splash).nextStartedActivity)
}

/**
 * Loads the activity class named in the intent's component and runs setup(), which carries it
 * through create, start and resume. The intent must name a component, or the !! throws.
 */
@Suppress("UNCHECKED_CAST")
fun start(intent: Intent): Activity =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

/**
 * Advances the paused main looper's clock by millis and runs every task that falls due; 0 runs
 * only what is already due.
 */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
