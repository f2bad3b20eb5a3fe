package caldalia.ui

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.security.citadel.MainActivity

/** Opens MainActivity on a page from another screen. */
object Navigation {
    /** The extra holding the page's key; MainActivity runs that page's action. */
    const val EXTRA_PAGE = "page"

    @JvmStatic
    fun openPage(activity: AppCompatActivity, context: AppCompatActivity, key: String?) {
        // CLEAR_TOP with MainActivity's singleTop brings the running main screen back (onNewIntent).
        activity.startActivity(
            Intent(context, MainActivity::class.java).putExtra(EXTRA_PAGE, key).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )
    }

    @JvmStatic
    fun openToolPage(activity: AppCompatActivity, context: AppCompatActivity, key: String) {
        openPage(activity, context, key)
    }
}
