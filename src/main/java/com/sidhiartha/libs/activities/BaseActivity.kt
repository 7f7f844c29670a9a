package com.sidhiartha.libs.activities

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity

/**
 * Sets [layoutResource] as the content view, then calls [viewDidLoad]. Adds a loading bar over the
 * content, hidden until [showLoadingBar].
 */
abstract class BaseActivity : AppCompatActivity() {

    abstract val layoutResource: Int

    abstract fun viewDidLoad()

    private lateinit var loadingBar: ProgressBar

    /**
     * Uptime in ms before which another Back confirms closing; 0 means no warning is pending.
     */
    private var closeWarningUntil = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutResource)
        // Added after setContentView, so it is the last child of the content frame and draws over
        // the layout.
        loadingBar = ProgressBar(this)
        loadingBar.visibility = View.GONE
        addContentView(
            loadingBar,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        )
        // Runs last, so subclasses may already call showLoadingBar here.
        viewDidLoad()
    }

    /** Runs [process] on the main thread once [PROCESS_DELAY_MILLIS] have passed. */
    fun delayedProcess(process: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(process, PROCESS_DELAY_MILLIS)
    }

    /** True for a first Back; false for a Back that follows it within [CLOSE_WARNING_MILLIS]. */
    fun isNeedToShowCloseWarning(): Boolean {
        // Uptime does not jump when the wall clock is changed.
        val now = SystemClock.uptimeMillis()
        if (now < closeWarningUntil) {
            return false
        }
        // Example: a Back at 10000 warns until 12000. A Back at 11500 returns false without moving
        // the window, and one at 12000 warns again.
        closeWarningUntil = now + CLOSE_WARNING_MILLIS
        return true
    }

    fun showLoadingBar() {
        loadingBar.visibility = View.VISIBLE
    }

    fun hideLoadingBar() {
        loadingBar.visibility = View.GONE
    }

    companion object {
        const val PROCESS_DELAY_MILLIS = 2000L
        const val CLOSE_WARNING_MILLIS = 2000L
    }
}
