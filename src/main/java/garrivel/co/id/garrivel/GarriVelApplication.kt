/*
 * Application class whose only added work is installing MultiDex after the superclass has attached
 * the base context.
 */
package garrivel.co.id.garrivel

import android.content.Context
import androidx.multidex.MultiDex
import com.sidhiartha.libs.apps.BaseApplication

class GarriVelApplication : BaseApplication() {

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
