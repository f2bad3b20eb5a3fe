package caldalia.ui

import androidx.appcompat.app.AppCompatActivity

/** Opens MainActivity on a page from another screen. */
object Navigation {
    @JvmStatic
    fun openPage(activity: AppCompatActivity, context: AppCompatActivity, key: String?) {
    }

    @JvmStatic
    fun openToolPage(activity: AppCompatActivity, context: AppCompatActivity, key: String) {
    }
}
