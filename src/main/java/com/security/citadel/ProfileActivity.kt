/*
 * Shows the user's point total, a dated history of point awards and a referral code, all rebuilt
 * inside one scrolling vertical container by showProfile. onCreate builds the toolbar and
 * container once, then calls showProfile. Applying a friend's code writes the new total, a log
 * entry and a used flag in a single preferences edit, then calls showProfile again so the screen
 * shows them. Preference keys and the bonus amount come from DataGuardService constants, and the
 * history is a JSON array stored as one string.
 */
package com.security.citadel

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.util.LazyValue
import caldalia.ui.ActivityLaunchAction
import caldalia.ui.ContextActionSupplier
import com.google.android.material.appbar.MaterialToolbar
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Points, their history and the referral code. */
class ProfileActivity : AppCompatActivity() {

    /**
     * LazyValue runs its initializer once, on the first read of value (see LibraryTest), so the
     * supplier does nothing while the activity is being constructed.
     */
    private val profilePrefs = LazyValue(ContextActionSupplier(this, 2))
    /**
     * Each read casts the cached value, so a supplier yielding anything other than
     * SharedPreferences throws ClassCastException here.
     */
    val prefs: SharedPreferences
        get() = profilePrefs.value as SharedPreferences
    /**
     * Must be assigned in onCreate before showProfile runs, since reading a lateinit property
     * earlier throws.
     */
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = MaterialToolbar(this).apply {
            title = "Profile"
            setTitleTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#1A237E"))
            // Item ids are ActivityLaunchAction's modes.
            listOf("Help", "Home", "Clean", "Boost", "Battery", "Photo Cleanup", "System Info", "Profile")
                .forEachIndexed { mode, label -> menu.add(0, mode, mode, label) }
            // Returning true marks every menu click as handled.
            setOnMenuItemClickListener {
                ActivityLaunchAction(this@ProfileActivity, this@ProfileActivity, it.itemId).invoke()
                true
            }
            // The overflow icon can be null, hence the safe call.
            overflowIcon?.setTint(Color.WHITE)
        }
        // Padding values are raw pixels, not dp.
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 32, 48, 32) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            // A ScrollView takes a single child, so every row goes into content rather than the
            // ScrollView itself.
            addView(ScrollView(this@ProfileActivity).apply { addView(content) })
        })
        showProfile()
    }

    /**
     * A missing key yields "[]" and so an empty array, while a malformed stored string throws
     * JSONException.
     */
    private fun pointsLog() = JSONArray(prefs.getString(DataGuardService.PREF_POINTS_LOG, null) ?: "[]")

    /**
     * Each call appends one TextView, so the call order in showProfile is the on-screen order.
     */
    private fun label(text: String, size: Float, bold: Boolean = false) {
        content.addView(TextView(this).apply {
            this.text = text
            textSize = size
            if (bold) setTypeface(null, Typeface.BOLD)
            setPadding(0, 12, 0, 12)
        })
    }

    private fun button(text: String, onClick: () -> Unit) {
        content.addView(Button(this).apply { this.text = text; setOnClickListener { onClick() } })
    }

    private fun showProfile() {
        // Clearing first lets applyFriendCode call this again without duplicating rows.
        content.removeAllViews()
        label("Your points", 16f)
        label(prefs.getInt(DataGuardService.PREF_POINTS, 0).toString(), 36f, true)
        label("History", 18f, true)
        val log = pointsLog()
        // Locale.US keeps the digits ASCII on any device, and the default time zone decides which
        // day a timestamp falls on.
        val dates = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        for (i in 0 until log.length()) {
            val entry = log.getJSONObject(i)
            // Absent fields fall back to 0, "" and the epoch. For example,
            // {"pts":50,"desc":"Referral bonus","ts":0} gives "+50  Referral bonus  1970-01-01" in
            // a UTC zone.
            label("+${entry.optInt("pts")}  ${entry.optString("desc")}  ${dates.format(Date(entry.optLong("ts")))}", 14f)
        }
        // Made on the first visit and kept from then on.
        val code = prefs.getString(DataGuardService.PREF_REFERRAL_CODE, null)
            ?: ("CAL" + (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString(""))
                .also { prefs.edit().putString(DataGuardService.PREF_REFERRAL_CODE, it).apply() }
        label("Your referral code", 18f, true)
        // A new code is "CAL" plus six symbols drawn from a 32-character alphabet without I, O, 0
        // and 1, giving 32^6 (about 1.07 billion) possible codes.
        label(code, 24f, true)
        button("Share code") {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Join me on Caldalia and use my referral code $code")
            // The chooser makes the user pick a target app each time rather than reusing a
            // default.
            startActivity(Intent.createChooser(send, "Share code"))
        }
        // The friend's code field and button appear only while this flag is set.
        if (DataGuardService.REFERRAL_ACTIVE) {
            label("Got a friend's code?", 18f, true)
            val input = EditText(this).apply { hint = "Friend's code" }
            content.addView(input)
            // Trimming means input made only of spaces counts as empty.
            button("Apply code") { applyFriendCode(input.text.toString().trim()) }
        }
    }

    /**
     * Branch order matters: empty input is rejected before the used flag is checked, and only the
     * final branch changes any stored data.
     */
    private fun applyFriendCode(code: String) {
        val message = when {
            code.isEmpty() -> "Enter your friend's code first"
            prefs.getBoolean(DataGuardService.PREF_REFERRAL_USED, false) -> "You have already used a friend's code"
            else -> {
                val points = DataGuardService.POINTS_REFERRAL_RECEIVER
                // The new entry is appended to a freshly parsed copy of the stored log, which is
                // then written back whole.
                val log = pointsLog().put(
                    JSONObject().put("pts", points).put("desc", "Referral bonus").put("ts", System.currentTimeMillis())
                )
                // All three keys go into one editor, so a single apply writes the flag, the total
                // and the log together. For example, a total of 120 with a bonus of 50 stores 170.
                prefs.edit()
                    .putBoolean(DataGuardService.PREF_REFERRAL_USED, true)
                    .putInt(DataGuardService.PREF_POINTS, prefs.getInt(DataGuardService.PREF_POINTS, 0) + points)
                    .putString(DataGuardService.PREF_POINTS_LOG, log.toString())
                    .apply()
                // apply updates the in-memory preferences at once, so this rebuild already reads
                // the new total and log.
                showProfile()
                "+$points points added"
            }
        }
        // The toast shows whichever message the when produced.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
