/*
 * Serves two buttons of the scan results screen: mode 0 clears the shown results and closes the
 * activity, and any other mode opens the accessibility settings.
 */
package caldalia.ui

import android.content.Intent
import android.view.View
import com.security.citadel.ScanResultsActivity

class ResultsClickListener(private val activity: ScanResultsActivity, private val mode: Int) :
    View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                activity.binding.resultsLayout.removeAllViews()
                activity.results.clear()
                activity.currentResult = null
                activity.finish()
            }
            else -> {
                // A failure to launch the settings screen becomes a toast instead of a crash.
                try {
                    activity.startActivity(Intent("android.settings.ACCESSIBILITY_SETTINGS"))
                } catch (error: Throwable) {
                    activity.toast("Could not open accessibility settings")
                }
            }
        }
    }
}
