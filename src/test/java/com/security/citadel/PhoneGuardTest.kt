/*
 * Checks the phone protections on the main screen: the call-forwarding check over USSD and the SMS
 * link warning. CarrierNetwork takes over TelephonyManager.sendUssdRequest through the @Config
 * shadow, records the request in asked, and posts answer, or a failure when answer is null, to the
 * caller's handler. answerPermission feeds a grant or a refusal back for the last permission
 * request. receiveSms broadcasts a hand-built SMS. The SMS test shows that a warning appears only
 * after the disclosure is accepted, the permission is granted and a text carries a listed link.
 */
package com.security.citadel

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.provider.Telephony
import android.telephony.TelephonyManager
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTelephonyManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneGuardTest.CarrierNetwork::class])
class PhoneGuardTest {
    /** Stands in for the carrier: answers a USSD request with [answer], or fails when it is null. */
    @Implements(TelephonyManager::class)
    class CarrierNetwork : ShadowTelephonyManager() {
        @Implementation
        fun sendUssdRequest(request: String, callback: TelephonyManager.UssdResponseCallback, handler: Handler) {
            asked = request
            val manager = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)
            // The reply is posted rather than called directly, so it arrives only when the
            // handler's looper runs, which Screens.settle does after the click.
            handler.post {
                answer?.let { callback.onReceiveUssdResponse(manager, request, it) }
                    ?: callback.onReceiveUssdResponseFailed(manager, request, TelephonyManager.USSD_RETURN_FAILURE)
            }
        }

        companion object {
            var answer: String? = null
            var asked: String? = null
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("citadel_prefs", Context.MODE_PRIVATE)

    private fun mainScreen(disclosureShown: Boolean = true): MainActivity {
        prefs.edit().putBoolean("onboarding_done", true).putBoolean("sms_disclosure_shown", disclosureShown).commit()
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The user answers the system's permission dialog. */
    private fun answerPermission(main: MainActivity, granted: Boolean) {
        val request = shadowOf(main).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result goes straight to onRequestPermissionsResult with the request's own code and
        // permissions. A single result value fits requests for one permission.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        Screens.settle()
    }

    @Test
    fun callForwardingCheckShowsTheCarrierAnswer() {
        val main = mainScreen()
        val status = main.binding.txtCallFwdStatus
        main.binding.btnCheckCallFwd.performClick()
        // Refusing the phone permission must leave the status reporting the refusal instead of
        // asking the carrier.
        answerPermission(main, false)
        assertTrue(status.text.startsWith("Phone permission refused"))

        shadowOf(app).grantPermissions("android.permission.CALL_PHONE")
        CarrierNetwork.answer = "Call forwarding\nVoice: forwarded to +49 170 1234567"
        main.binding.btnCheckCallFwd.performClick()
        Screens.settle()
        // *#21# is the GSM code that asks for call-forwarding status, and the check must send
        // exactly that.
        assertEquals("*#21#", CarrierNetwork.asked)
        // The forwarding target from the carrier's text must appear in the warning, along with
        // ##21#, the code that cancels forwarding.
        assertTrue(status.text.startsWith("⚠️ Your calls are forwarded to +49 170 1234567.\nTo turn it off, dial ##21#"))

        CarrierNetwork.answer = "Call forwarding\nVoice: not forwarded"
        main.binding.btnCheckCallFwd.performClick()
        Screens.settle()
        assertTrue(status.text.startsWith("✅ Your calls are not forwarded."))

        CarrierNetwork.answer = null
        main.binding.btnCheckCallFwd.performClick()
        Screens.settle()
        // A null answer makes CarrierNetwork report USSD_RETURN_FAILURE, which the status must
        // show as no answer.
        assertTrue(status.text.startsWith("No answer from your carrier"))
    }

    /** An incoming SMS as the telephony stack broadcasts it: one GSM deliver PDU in UCS-2. */
    private fun receiveSms(text: String) {
        // The body is encoded as UTF-16BE, the byte order of UCS-2, so the length byte that
        // follows counts two bytes for each character.
        val body = text.toByteArray(Charsets.UTF_16BE)
        val address = byteArrayOf(0x94.toByte(), 0x71, 0x10, 0x32, 0x54) // 4917012345, nibbles swapped
        val timestamp = byteArrayOf(0x42, 0x10, 0x10, 0, 0, 0, 0)
        val pdu = byteArrayOf(0, 0x04, 10, 0x91.toByte()) + address + byteArrayOf(0, 0x08) + timestamp +
            byteArrayOf(body.size.toByte()) + body
        // pdus and format are the extras an SMS_RECEIVED broadcast carries, and
        // Telephony.Sms.Intents.getMessagesFromIntent reads those extras.
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp"))
        Screens.settle()
    }

    @Test
    fun smsLinkProtectionWarnsOnlyWhileOnAndOnlyForListedLinks() {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Only notifications on the citadel_sms_shield channel count, and the getter reads them
        // again each time it is used.
        val notifications = object {
            val allNotifications get() = manager.allNotifications.filter { it.channelId == "citadel_sms_shield" }
        }
        val scam = "Your vehicle fine is due, pay now at http://rto-gov.in/pay"
        // With the disclosure not yet shown and no SMS permission, the first scam text must raise
        // no warning.
        val main = mainScreen(disclosureShown = false)
        receiveSms(scam)
        assertTrue(notifications.allNotifications.isEmpty())

        // Accepting the disclosure leads to the RECEIVE_SMS request, which is then granted; both
        // the guard flag and the disclosure flag must then be stored.
        val disclosure = ShadowDialog.getLatestDialog() as AlertDialog
        disclosure.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.settle()
        answerPermission(main, true)
        assertEquals(listOf("android.permission.RECEIVE_SMS"), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(prefs.getBoolean("sms_guard_enabled", false))
        assertTrue(prefs.getBoolean("sms_disclosure_shown", false))

        // A text with no link must pass without a warning, while the scam's link must raise
        // exactly one warning that names its domain.
        receiveSms("See you at the station at 6")
        assertTrue(notifications.allNotifications.isEmpty())

        receiveSms(scam)
        val warning = notifications.allNotifications.single()
        assertEquals("citadel_sms_shield", warning.channelId)
        assertTrue(warning.extras.getString("android.text")!!.contains("rto-gov.in"))
        assertFalse(disclosure.isShowing)
    }
}
