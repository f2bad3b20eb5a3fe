/*
 * Orders PackageInfo entries alphabetically by lowercased application label, reading labels
 * through a PackageManager passed in directly (mode 0) or taken from a MainActivity (any other
 * mode).
 */
package caldalia.ui

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.security.citadel.MainActivity

class AppLabelComparator(private val mode: Int, private val source: Any) : Comparator<Any?> {
    override fun compare(first: Any?, second: Any?): Int {
        return when (mode) {
            0 -> {
                val packageManager = source as PackageManager
                // Lowercasing makes "camera" sort before "Clock", which a case-sensitive compare
                // would reverse; applicationInfo!! throws for a package that has none.
                compareValues(
                    packageManager.getApplicationLabel((first as PackageInfo).applicationInfo!!).toString().lowercase(),
                    packageManager.getApplicationLabel((second as PackageInfo).applicationInfo!!).toString().lowercase(),
                )
            }
            else -> {
                val activity = source as MainActivity
                compareValues(
                    activity.packageManager.getApplicationLabel((first as PackageInfo).applicationInfo!!).toString().lowercase(),
                    activity.packageManager.getApplicationLabel((second as PackageInfo).applicationInfo!!).toString().lowercase(),
                )
            }
        }
    }
}
