package com.security.citadel

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import androidx.core.app.NotificationCompat
import caldalia.ui.NotificationChannels

/**
 * SMS Link Protection: while it is on, an incoming SMS whose text holds a known malicious link
 * pattern posts a warning on the SMS shield channel.
 */
class SmsShieldReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val prefs = context.getSharedPreferences(DataGuardService.PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(DataGuardService.PREF_SMS_GUARD, false)) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        // A long SMS arrives in parts; a link may span two of them.
        val text = messages.joinToString("") { it?.messageBody.orEmpty() }
        val pattern = Indicators.INSTANCE.getMALICIOUS_URL_PATTERNS().firstOrNull { text.contains(it, ignoreCase = true) } ?: return
        val sender = messages.firstNotNullOfOrNull { it?.originatingAddress } ?: "an unknown sender"
        val channel = NotificationChannels.createSmsShieldChannel()
        NotificationChannels.setSmsShieldChannelDescription(channel)
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
        val body = "The SMS from $sender holds a known scam link ($pattern). Do not open it or reply."
        val notification = NotificationCompat.Builder(context, channel.id)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("⚠ Dangerous link in SMS")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // Fixed ID apart from the service's 2, 3000 and 9001: a newer SMS warning replaces the last one.
        manager.notify(4000, notification)
    }
}
