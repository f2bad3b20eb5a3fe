package com.security.citadel

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Reads and presses what a person sees on a screen. */
object Screens {
    fun visibleTexts(root: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun visibleTexts(activity: Activity) = visibleTexts(activity.window.decorView)

    fun click(activity: Activity, text: String) {
        val views = ArrayList<View>()
        activity.window.decorView.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT)
        val view = views.first { it.isShown && (it as TextView).text.toString() == text }
        view.performClick()
        settle()
    }

    /** Runs the main looper past pending animations and posted work. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Settles the main looper until [what] gives a value, while the app's threads work. */
    fun <T> waitFor(what: () -> T?): T {
        repeat(500) {
            settle()
            what()?.let { return it }
            Thread.sleep(20)
        }
        error("timed out")
    }
}
