/*
 * Builds a multi-page onboarding screen entirely in code, with no layout resources, in one of
 * three modes chosen by intent extras. In the normal and "is_help" modes, onCreate calls buildUI
 * once to create the shared views and then shows page 0. showPage records currentPage and
 * cross-fades into bindPage, which repaints the background, status bar, icon, texts and dots, and
 * rewires both buttons for that page. The "is_whats_new" mode takes a separate path that builds a
 * static scrolling feature list and returns before buildUI, so the lateinit views are never
 * assigned in that mode. In normal mode, Skip, Get Started and Back on the first page all end in
 * continueSetup, which writes the preferences and opens MainActivity.
 */
package com.security.citadel

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

import com.cryosim.caldalia.R

/**
 * ONBOARDING / TUTORIAL SCREEN — shown on first launch.
 *
 * HOW IT WORKS:
 *  - 6 screens explain what Caldalia does
 *  - Skip / Next navigation at the bottom
 *  - "Get Started" on the last screen leads to MainActivity
 *  - With "is_help" it runs as a tutorial that simply closes when done
 *  - With "is_whats_new" it shows the list of new features instead
 *
 * HOW TO CUSTOMISE:
 *  - Edit the pages list to change text, icons, or colors
 *  - To add a screen: add a new WelcomePage entry to the list
 *
 * HOW TO CHANGE BACKGROUND ON A PAGE:
 *  - Set bgColor to any hex colour string in each WelcomePage entry
 */
class WelcomeActivity : AppCompatActivity() {

    /**
     * The features entries are rendered only by the What's New branch of onCreate, one TextView
     * each, in list order.
     */
    companion object {
        // Entries of the "What's New" screen (simple HTML)
        private val features = listOf(
            "\ud83d\udd12 <b>Ransomware Shield</b> \u2014 New! Real-time file monitoring detects ransomware encryption and alerts you instantly.",
            "\ud83d\udd75\ufe0f <b>Advanced Spyware Detection</b> \u2014 New heuristic engine catches stalkerware, call recorders, and silent surveillance apps.",
            "\ud83e\uddc5 <b>Deep Root Detection</b> \u2014 Detects Magisk, Frida server, Xposed Framework, and other compromise tools.",
            "\ud83e\udda0 <b>Expanded Threat Database</b> \u2014 100+ new malware signatures: banking trojans (SharkBot, SOVA, Godfather), RATs, fake VPNs, crypto wallet drainers.",
            "\ud83d\udccb <b>Privacy Policy</b> \u2014 Full privacy policy added at privacy-policy.example/privacy.",
            "\u2b50 <b>Points System</b> \u2014 Earn 1000 points as a Joining Bonus. Share your referral code to earn more.",
            "\ud83d\udd0b <b>Battery Doctor</b> \u2014 Shows apps bypassing battery optimization.",
            "\ud83c\udf10 <b>Web Shield</b> \u2014 DNS-only VPN routing with phishing protection."
        )

        /**
         * Static wrapper around the private instance bindPage; it needs an activity whose buildUI
         * has already run, since bindPage writes to the lateinit views.
         */
        @JvmStatic
        fun bindPage(activity: WelcomeActivity, page: WelcomePage, idx: Int, isLast: Boolean) =
            activity.bindPage(page, idx, isLast)
    }

    // ── Page model ────────────────────────────────────────────────────────
    data class WelcomePage(
        val iconRes: Int,           // drawable resource ID
        val title: String,
        val body: String,
        val bgColor: String,        // hex colour for the screen background
        val tintIcon: Boolean = false
    )

    // ── ↓↓↓ EDIT THIS LIST TO CHANGE CONTENT ↓↓↓ ────────────────────────
    private val pages = listOf(
        WelcomePage(
            R.mipmap.ic_launcher,
            "Welcome to Caldalia",
            "Your all-in-one Android security guard.\n\nSwipe through to learn how Caldalia keeps you protected.",
            "#1A237E", false
        ),
        WelcomePage(
            android.R.drawable.ic_search_category_default,
            "Threat Scanner",
            "Scans all installed apps for malware, spyware, hidden apps, dangerous permissions, and known viruses.\n\nResults explained in plain language — no technical jargon.",
            "#B71C1C", true
        ),
        WelcomePage(
            android.R.drawable.ic_menu_compass,
            "Web Shield",
            "Routes your DNS through Cloudflare's malware-blocking servers (1.1.1.2).\n\nBlocks phishing sites before they load in ANY browser or app — without slowing down your internet.",
            "#1565C0", true
        ),
        WelcomePage(
            android.R.drawable.ic_lock_idle_lock,
            "Vault Lock",
            "Detects when your phone is stationary using the motion sensor.\n\nAuto-blocks internet after your chosen time — so background spyware can't upload your data while you sleep.",
            "#2E7D32", true
        ),
        WelcomePage(
            android.R.drawable.ic_menu_delete,
            "Clean & Boost",
            "Free up storage, uninstall unwanted apps, clear background RAM, and review which apps auto-start on boot.\n\nEverything in one place to keep your phone fast.",
            "#E65100", true
        ),
        WelcomePage(
            android.R.drawable.ic_dialog_info,
            "Before You Begin",
            "Caldalia works within Android's standard security sandbox and uses heuristic analysis. It cannot guarantee detection of every threat — no security app can.\n\nAll findings are risk indicators, not definitive verdicts. Always keep your device and apps updated.\n\nCaldalia is not affiliated with any bank, government body, or other company.\n\nPrivacy Policy: privacy-policy.example/privacy\nAll data is processed on-device only.",
            "#1A1A2E", true
        )
    )
    // ── ↑↑↑ END OF PAGE CONTENT ↑↑↑ ─────────────────────────────────────

    @JvmField
    var currentPage = 0
    /**
     * In help mode no button or Back press reaches continueSetup, so onboarding_done and the
     * points are never written from this mode.
     */
    private var isHelp = false   // true when opened as a help tutorial
    /**
     * When true, onCreate returns before buildUI, so none of the lateinit views below are assigned
     * and no code that uses them may run.
     */
    private var isWhatsNew = false

    // Views assigned in buildUI() before any page is shown
    private lateinit var rootLayout: LinearLayout
    /**
     * showPage animates only this panel's alpha, so the icon, title and body fade, while the
     * background, dots and buttons switch at once at the midpoint of the fade.
     */
    lateinit var contentPanel: LinearLayout
    private lateinit var iconView: ImageView
    private lateinit var titleView: TextView
    private lateinit var bodyView: TextView
    /**
     * Holds one view per entry in pages, in page order; bindPage relies on a dot's index matching
     * the page index.
     */
    private lateinit var dots: ArrayList<View>
    /**
     * The text, visibility and click listener of both buttons are replaced on every bindPage call,
     * depending on the mode and whether the page is the last one.
     */
    private lateinit var btnLeft: Button
    private lateinit var btnRight: Button
    // ─────────────────────────────────────────────────────────────────────

    // ── Lifecycle ─────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both extras are read once and default to false, which gives the normal first-launch
        // flow; if both are true, the What's New branch wins because it is checked first.
        isHelp      = intent.getBooleanExtra("is_help", false)
        isWhatsNew  = intent.getBooleanExtra("is_whats_new", false)
        if (isWhatsNew) {
            val root = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(Color.parseColor("#263238"))
            }
            val header = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // All sizes go through dp(), so this 56 becomes 168 px on a screen with density
                // 3.0.
                setPadding(dp(32), dp(56), dp(32), dp(24))
            }
            header.addView(ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(dp(72), dp(72)).apply {
                    gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(20)
                }
                setImageResource(android.R.drawable.ic_dialog_info)
                setColorFilter(Color.parseColor("#80CBC4"))
            })
            header.addView(TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(6) }
                text = "What's New"; textSize = 28f; setTextColor(Color.WHITE)
                textAlignment = View.TEXT_ALIGNMENT_CENTER; setTypeface(null, Typeface.BOLD)
            })
            header.addView(TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                text = "Caldalia v1.4"; textSize = 14f
                setTextColor(Color.parseColor("#80CBC4")); textAlignment = View.TEXT_ALIGNMENT_CENTER
            })
            // Height 0 with weight 1 lets the scroll area take whatever space the header and
            // button leave, so the button stays on screen however long the list grows.
            val featScroll = ScrollView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
                )
            }
            val featInner = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setPadding(dp(32), dp(8), dp(32), dp(16))
            }
            features.forEach { feat ->
                featInner.addView(TextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = dp(18) }
                    // Html.fromHtml turns the b tags in each entry into bold spans, so the entries
                    // must stay valid simple HTML.
                    text = Html.fromHtml(feat)
                    textSize = 15f
                    setTextColor(Color.parseColor("#CFD8DC"))
                    setLineSpacing(0f, 1.45f)
                })
            }
            featScroll.addView(featInner)
            val closeBtn = Button(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(dp(32), dp(12), dp(32), dp(48)) }
                text = "Got it!"; textSize = 16f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.WHITE)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE; cornerRadius = dp(28).toFloat()
                    setColor(Color.parseColor("#00897B"))
                }
                // This only closes the screen and writes no preferences, unlike continueSetup.
                setOnClickListener { finish() }
            }
            root.addView(header)
            root.addView(featScroll)
            root.addView(closeBtn)
            setContentView(root)
            // Returning here skips buildUI and showPage; rootLayout, dots and the other lateinit
            // views stay unassigned, and touching them would throw
            // UninitializedPropertyAccessException.
            return
        }
        // This order is required, because bindPage, reached through showPage, writes to every view
        // that buildUI assigns.
        buildUI()
        showPage(0)
    }

    // ── Build UI — called once in onCreate ────────────────────────────────

    private fun buildUI() {
        rootLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Content panel: weight=1 so it fills all space above dots+buttons
        contentPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            )
            setPadding(dp(48), dp(48), dp(48), dp(16))
        }

        // A fixed 100 dp square; FIT_CENTER scales both the mipmap launcher icon and the system
        // drawables to fit inside it without cropping.
        iconView = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(100), dp(100)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(36)
            }
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

        titleView = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(20) }
            textSize = 26f
            setTextColor(Color.WHITE)
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            setTypeface(null, Typeface.BOLD)
        }

        bodyView = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            textSize = 15f
            setTextColor(Color.parseColor("#DDEEFF"))
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            setLineSpacing(0f, 1.55f)
        }

        contentPanel.addView(iconView)
        contentPanel.addView(titleView)
        contentPanel.addView(bodyView)

        // Page indicator dots
        val dotsRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(20) }
        }
        // The dots get no background and only a placeholder 8 dp size here; bindPage draws and
        // sizes every dot, so they stay invisible until the first page is bound.
        dots = ArrayList<View>().also { list ->
            repeat(pages.size) {
                val d = View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(dp(8), dp(8)).apply {
                        marginStart = dp(5); marginEnd = dp(5)
                    }
                }
                dotsRow.addView(d)
                list.add(d)
            }
        }

        // Navigation buttons
        val navBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setPadding(dp(24), dp(8), dp(24), dp(44))
        }

        // Both buttons have width 0 and weight 1, so they split the nav bar evenly.
        btnLeft = Button(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            )
            setBackgroundColor(Color.TRANSPARENT)
            setTextColor(Color.parseColor("#AACCE8"))
            textSize = 14f
        }

        btnRight = Button(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            )
            setTextColor(Color.WHITE)
            textSize = 15f
            setTypeface(null, Typeface.BOLD)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(28).toFloat()
                // This translucent fill lets each page's background colour show through the pill
                // button.
                setColor(Color.parseColor("#33FFFFFF"))
            }
        }

        navBar.addView(btnLeft)
        navBar.addView(btnRight)

        // The add order sets the vertical order: content on top, then the dots, then the buttons.
        rootLayout.addView(contentPanel)
        rootLayout.addView(dotsRow)
        rootLayout.addView(navBar)

        setContentView(rootLayout)
    }

    // ── Render a page (with cross-fade on transition) ─────────────────────

    fun showPage(idx: Int) {
        // Out-of-range indices are ignored without touching currentPage or the views.
        if (idx < 0 || idx >= pages.size) return
        // currentPage is updated before the fade starts, so a Back press during the 140 ms
        // fade-out already steps back from the new page.
        currentPage = idx
        val page   = pages[idx]
        val isLast = idx == pages.size - 1

        // The idx == 0 test also matches Back returning to the first page, so that transition also
        // skips the fade.
        if (idx == 0) {
            // Instant on first page — no fade on cold open
            bindPage(page, idx, isLast)
        } else {
            // Fades out over 140 ms, binds the new content while the panel is transparent, then
            // fades back in over 140 ms, about 280 ms in all.
            contentPanel.animate()
                .alpha(0f).setDuration(140)
                .withEndAction {
                    bindPage(page, idx, isLast)
                    contentPanel.animate().alpha(1f).setDuration(140).start()
                }.start()
        }
    }

    /**
     * Redraws everything that depends on the page; the views must already exist from buildUI.
     */
    private fun bindPage(page: WelcomePage, idx: Int, isLast: Boolean) {
        // Color.parseColor throws IllegalArgumentException on a malformed string, so every bgColor
        // must be a #RRGGBB or #AARRGGBB value.
        rootLayout.setBackgroundColor(Color.parseColor(page.bgColor))
        window.statusBarColor = Color.parseColor(page.bgColor)
        // With false, the status bar icons are drawn light, which suits the dark page colours.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        iconView.setImageResource(page.iconRes)
        // The ImageView is reused for every page, so clearColorFilter is needed; without it the
        // white tint from a later page would stay on the untinted launcher icon after going back
        // to page 0.
        if (page.tintIcon) iconView.setColorFilter(Color.WHITE) else iconView.clearColorFilter()
        titleView.text = page.title
        bodyView.text  = page.body

        // Every dot is redrawn on each bind, the current one white at 10 dp and the rest
        // translucent at 7 dp; for example, on idx 2 only the third dot is large.
        dots.forEachIndexed { i, d ->
            d.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (i == idx) Color.WHITE else Color.parseColor("#66FFFFFF"))
            }
            val sz = dp(if (i == idx) 10 else 7)
            // Reassigning the mutated params through the layoutParams setter makes the row lay out
            // again at the new size.
            d.layoutParams = (d.layoutParams as LinearLayout.LayoutParams).apply {
                width = sz; height = sz
            }
        }

        // Listeners are set anew on each bind because each lambda captures this page's idx and
        // isLast.
        if (isHelp) {
            btnLeft.text       = "Done"
            btnLeft.visibility = View.VISIBLE
            btnLeft.setOnClickListener { finish() }
            // In help mode both buttons read "Done" on the last page, and each of them just
            // finishes.
            btnRight.text = if (isLast) "Done" else "Next →"
            btnRight.setOnClickListener { if (isLast) finish() else showPage(idx + 1) }
        } else if (isLast) {
            // INVISIBLE rather than GONE keeps the left half reserved, so Get Started does not
            // stretch to the full width.
            btnLeft.visibility = View.INVISIBLE
            btnRight.text      = "Get Started"
            btnRight.setOnClickListener { continueSetup() }
        } else {
            // VISIBLE must be restored here, since going back from the last page would otherwise
            // leave Skip hidden.
            btnLeft.visibility = View.VISIBLE
            btnLeft.text       = "Skip"
            btnLeft.setOnClickListener { continueSetup() }
            btnRight.text = "Next →"
            btnRight.setOnClickListener { showPage(idx + 1) }
        }
    }

    /**
     * Reached from Skip, Get Started and Back on page 0 in normal mode; the puts replace
     * user_points and user_points_log rather than adding to them, so each call resets them to the
     * single 1000-point entry. apply() writes to disk asynchronously, but later reads in the same
     * process see the new values at once.
     */
    fun continueSetup() {
        // Award the 1000 point joining bonus and write it to the points log
        getSharedPreferences("citadel_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("onboarding_done", true)
            .putInt("user_points", 1000)
            .putString("user_points_log", """[{"pts":1000,"desc":"Joining Bonus","ts":${System.currentTimeMillis()}}]""")
            .apply()
        // The activity finishes right after starting MainActivity, so Back from MainActivity does
        // not return to onboarding.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onBackPressed() {
        // This check must run first: in this mode currentPage stays 0, so the fall-through would
        // otherwise call continueSetup.
        if (isWhatsNew)   { finish(); return }
        if (isHelp)       { finish(); return }          // back from tutorial closes it
        // In normal mode Back steps one page backwards; on page 0 it counts as finishing
        // onboarding and calls continueSetup rather than just closing the screen.
        if (currentPage > 0) showPage(currentPage - 1)
        else continueSetup()
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel; for example, 28 dp at density
     * 2.625 gives 73.5 + 0.5 = 74 px.
     */
    private fun dp(x: Int) = (x * resources.displayMetrics.density + 0.5f).toInt()
}
