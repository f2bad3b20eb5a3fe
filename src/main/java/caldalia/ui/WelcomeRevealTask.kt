/*
 * Runs later to bind one welcome page stage, then fades the content panel to full opacity over 220
 * ms.
 */
package caldalia.ui

import com.security.citadel.WelcomeActivity

class WelcomeRevealTask(
    private val activity: WelcomeActivity,
    private val page: WelcomeActivity.WelcomePage,
    private val stage: Int,
    private val animated: Boolean,
) : Runnable {
    override fun run() {
        WelcomeActivity.bindPage(activity, page, stage, animated)
        activity.contentPanel.animate().alpha(1f).setDuration(220L).start()
    }
}
