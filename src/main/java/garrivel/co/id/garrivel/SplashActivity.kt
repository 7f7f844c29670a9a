/*
 * Shows the splash layout and then starts MainActivity from a delayedProcess block.
 */
package garrivel.co.id.garrivel

import com.sidhiartha.libs.activities.BaseActivity
import org.jetbrains.anko.startActivity

class SplashActivity : BaseActivity() {

    override val layoutResource: Int
        get() = R.layout.activity_splash

    override fun viewDidLoad() {
        delayedProcess {
            startActivity<MainActivity>()
        }
    }
}
