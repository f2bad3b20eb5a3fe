/*
 * Robolectric tests that drive MainActivity's boost and battery screens. They install fake
 * packages through the shadow package manager, seed memory info, a sticky battery broadcast and
 * battery-optimization exemptions, then open a screen via ActivityValueProvider and settle. They
 * check the rendered rows and which settings intent a row click starts. KillRecorder replaces
 * ActivityManager's shadow so every killBackgroundProcesses call is kept in order, in a list held
 * in its companion.
 */
package com.security.citadel

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.BatteryManager
import android.os.PowerManager
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.TextView
import caldalia.ui.ActivityValueProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BoostBatteryTest.KillRecorder::class])
class BoostBatteryTest {
    /** Robolectric keeps only the last package asked; this records every one. */
    @Implements(ActivityManager::class)
    class KillRecorder : ShadowActivityManager() {
        @Implementation
        override fun killBackgroundProcesses(packageName: String) {
            // The list lives in the companion and is not cleared here, so its assertion counts
            // every kill recorded so far.
            killed += packageName
        }

        companion object {
            val killed = mutableListOf<String>()
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Because perms is a vararg after a defaulted parameter, callers must pass system explicitly
     * to supply permissions.
     */
    private fun install(pkg: String, label: String, system: Boolean = false, vararg perms: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            requestedPermissions = arrayOf(*perms)
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        })
    }

    private fun mainScreen(): MainActivity {
        // commit writes synchronously, so the flags are stored before the activity is built and
        // set up.
        app.getSharedPreferences("citadel_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("onboarding_done", true).putBoolean("sms_disclosure_shown", true).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Every child of the list must be a TextView, or the cast throws.
     */
    private fun rows(list: LinearLayout) = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }

    private fun assertOpensAppDetails(main: MainActivity, pkg: String) {
        // nextStartedActivity removes the intent it returns, so each call checks the next launch.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.action)
        assertEquals("package:$pkg", next.dataString)
    }

    private fun memory(total: Long, avail: Long) =
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().also { it.totalMem = total; it.availMem = avail })

    @Test
    fun boostListsBootStartingUserAppsAndEndsTheirBackgroundProcesses() {
        val boot = "android.permission.RECEIVE_BOOT_COMPLETED"
        install("com.zulu.chat", "Zulu", false, boot)
        install("com.mid.notes", "Mid")
        install("com.alpha.mail", "alpha", false, boot)
        install("com.vendor.sync", "Vendor Sync", true, boot)
        // With 4,000,000,000 total and 1,000,000,000 available bytes, 3,000,000,000 are in use,
        // which is 75%.
        memory(4_000_000_000, 1_000_000_000)
        val main = mainScreen()

        ActivityValueProvider(main, 3).invoke()
        Screens.settle()
        assertEquals("RAM in use: 75%", main.binding.txtRamUsage.text.toString())
        // Only user apps with the boot permission are listed: the system Vendor Sync and the
        // permission-less Mid are left out. "alpha" sorts before "Zulu" even though 'Z' precedes
        // 'a' in plain string order.
        assertEquals(listOf("Start on boot (2)", "alpha", "Zulu"), rows(main.binding.layoutStartupApps))

        // Memory is changed before the click, so the refresh after the boost reads 2,000,000,000
        // free of 4,000,000,000, which is 50%.
        memory(4_000_000_000, 2_000_000_000)
        main.binding.btnBoostRam.performClick()
        // Kills follow the listed order, by label, not the order of installation.
        assertEquals(listOf("com.alpha.mail", "com.zulu.chat"), KillRecorder.killed)
        assertEquals("RAM in use: 50%", main.binding.txtRamUsage.text.toString())

        // Child 0 is the header, so child 2 is Zulu's row.
        main.binding.layoutStartupApps.getChildAt(2).performClick()
        assertOpensAppDetails(main, "com.zulu.chat")
    }

    @Test
    fun batteryCardShowsTheBroadcastAndTheDoctorListsExemptApps() {
        // Level 73 on a scale of 100 gives 73%, and the temperature extra is in tenths of a
        // degree, so 312 gives 31.2 °C.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 73).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
        install("com.keeper.app", "Keeper")
        install("com.plain.app", "Plain")
        install("com.vendor.sync", "Vendor Sync", true)
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        power.setIgnoringBatteryOptimizations("com.keeper.app", true)
        power.setIgnoringBatteryOptimizations("com.vendor.sync", true)
        val main = mainScreen()

        ActivityValueProvider(main, 4).invoke()
        Screens.settle()
        assertEquals("73%", main.binding.txtBatteryLevel.text.toString())
        assertEquals("Temperature: 31.2 °C", main.binding.txtBatteryTemp.text.toString())
        assertEquals("About 7 h 18 min of web browsing left", rows(main.binding.layoutBatteryEstimates)[0])
        // Only Keeper is listed: Plain is not exempt and the exempt Vendor Sync is a system app.
        assertEquals(listOf("Apps bypassing battery optimization (1)", "Keeper"), rows(main.binding.layoutBatteryDoctor))

        // Child 1 is the first app row, after the header.
        main.binding.layoutBatteryDoctor.getChildAt(1).performClick()
        assertOpensAppDetails(main, "com.keeper.app")
    }
}
