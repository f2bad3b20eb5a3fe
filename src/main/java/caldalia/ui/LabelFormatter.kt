/*
 * Mode 0 maps a PackageInfo through MainActivity.isSystemAppFlag; any other mode prefixes a string
 * with a bullet.
 */
package caldalia.ui

import android.content.pm.PackageInfo
import com.security.citadel.MainActivity

class LabelFormatter(private val mode: Int) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any {
        return when (mode) {
            0 -> MainActivity.isSystemAppFlag(o as PackageInfo)
            else -> "• ${o as String}"
        }
    }
}
