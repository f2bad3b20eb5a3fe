/*
 * Covers the protection services: Web Shield's VPN consent, Vault Lock's stillness timing, the
 * notification's stop action and the restart on boot. started drains Robolectric's record of
 * started services into "Class action" strings, so each assertion sees only the services started
 * since the previous call. The tests show that DataGuardService starts DataGuardVpnService with
 * START_FILTER or START_BLOCK. They also show that the VPN service asks DataGuardService to send
 * the mode again when it restarts without an intent.
 */
package com.security.citadel

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ProtectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("citadel_prefs", Context.MODE_PRIVATE)

    /** Takes the services started since the last call, as "Class action". */
    private fun started(): List<String> = generateSequence { shadowOf(app).nextStartedService }
        .map { "${it.component!!.className.substringAfterLast('.')} ${it.action?.substringAfterLast('.')}" }
        .toList()

    @Test
    fun webShieldSwitchAsksVpnConsentThenFilters() {
        prefs.edit().putBoolean("onboarding_done", true).commit()
        // A non-null prepare result means VPN consent is still needed, so turning the switch on
        // must go through the consent activity.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Creating the main screen alone starts DataGuardService once.
        assertEquals(listOf("DataGuardService null"), started())
        // Each attempt clicks the switch, accepts the app's own dialog, then answers the consent
        // activity that was launched for a result with the given code.
        fun turnOnAndAnswer(result: Int) {
            main.binding.switchWebShield.performClick()
            Screens.settle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            Screens.settle()
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, result, null)
            Screens.settle()
        }
        // Refused consent must put the switch back off, write no preference and start no service.
        turnOnAndAnswer(Activity.RESULT_CANCELED)
        assertFalse(main.binding.switchWebShield.isChecked)
        assertFalse(prefs.contains("web_shield_enabled"))
        assertEquals(emptyList<String>(), started())

        turnOnAndAnswer(Activity.RESULT_OK)
        assertTrue(main.binding.switchWebShield.isChecked)
        assertTrue(prefs.getBoolean("web_shield_enabled", false))
        assertEquals(listOf("DataGuardService null"), started())
        // Running the service's start command is what makes it send the VPN service its filter
        // mode.
        Robolectric.buildService(DataGuardService::class.java).create().startCommand(0, 1)
        assertTrue(DataGuardService.isActive)
        assertEquals(listOf("DataGuardVpnService START_FILTER"), started())

        // A sticky restart (null intent) asks the protection service to send the mode again.
        Robolectric.buildService(DataGuardVpnService::class.java).create().get().onStartCommand(null, 0, 1)
        assertEquals(listOf("DataGuardService null"), started())
    }

    @Test
    fun vaultLockBlocksOnlyAfterTheChosenStillTime() {
        prefs.edit().putBoolean("vault_lock_enabled", true).putBoolean("web_shield_enabled", true)
            .putInt("dataguard_minutes", 0).commit()
        val sensors = app.getSystemService(SensorManager::class.java)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
        shadowOf(sensors).addSensor(accel)
        // Because web_shield_enabled is set, creating the service alone starts the VPN service in
        // filter mode.
        Robolectric.buildService(DataGuardService::class.java).create()
        fun samples(n: Int, x: Float): List<String> {
            repeat(n) {
                val event = SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(x, 0f, 0f)).build()
                shadowOf(sensors).sendSensorEventToListeners(event)
            }
            return started()
        }
        assertEquals(listOf("DataGuardVpnService START_FILTER"), started())
        // With dataguard_minutes at 0, four still readings start nothing and the fifth switches
        // the VPN service to START_BLOCK. One moving reading of 10 on x then returns it to
        // START_FILTER.
        assertEquals(emptyList<String>(), samples(4, 0f))
        assertEquals(listOf("DataGuardVpnService START_BLOCK"), samples(1, 0f))
        assertEquals(listOf("DataGuardVpnService START_FILTER"), samples(1, 10f))

        // With 1 minute chosen, fifteen still readings are not enough to block. Setting 0 again
        // blocks on the very next reading, so the still readings taken before still count.
        prefs.edit().putInt("dataguard_minutes", 1).commit()
        assertEquals(emptyList<String>(), samples(15, 0f))
        prefs.edit().putInt("dataguard_minutes", 0).commit()
        assertEquals(listOf("DataGuardVpnService START_BLOCK"), samples(1, 0f))
    }

    @Test
    fun notificationStopTurnsBothOffAndBootStartsTheServiceAgain() {
        prefs.edit().putBoolean("vault_lock_enabled", true).putBoolean("web_shield_enabled", true).commit()
        val controller = Robolectric.buildService(DataGuardService::class.java).create()
        // The stop action is found on the foreground notification by its title, and the intent
        // saved in its PendingIntent is run as a start command.
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Caldalia Protection", notification.publicVersion.extras.getString(Notification.EXTRA_TITLE))
        val stop = notification.actions.single { it.title == "Deactivate Protection" }
        controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        // The stop must turn both features off in the preferences and stop the service itself.
        // After destroy, no network callback may remain registered.
        assertFalse(prefs.getBoolean("vault_lock_enabled", true))
        assertFalse(prefs.getBoolean("web_shield_enabled", true))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())

        // Clears earlier starts so that only the start caused by the boot broadcast is checked.
        started()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Screens.settle()
        assertEquals(listOf("DataGuardService null"), started())
    }
}
