package caldalia.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.security.citadel.MainActivity;

/**
 * The NotificationChannel constructor and the flags form of registerReceiver need API 26 or later.
 */
public abstract class NotificationChannels {
    public static void setScannerChannelDescription(NotificationChannel channel) {
        channel.setDescription("Caldalia alerts for malicious app detections");
    }

    public static final void registerReceiverCompat(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter) {
        // Only broadcasts from this app reach the receiver.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static NotificationChannel createScannerChannel() {
        // After a channel exists on a device, its importance cannot be changed by code, so
        // changing it here requires a new ID.
        return new NotificationChannel("citadel_scanner", "Threat Alerts", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createProtectionChannel() {
        // Protection notices show without sound.
        return new NotificationChannel("citadel_protection", "Caldalia Protection", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setSmsShieldChannelDescription(NotificationChannel channel) {
        channel.setDescription("Caldalia alerts for malicious links in SMS");
    }

    public static NotificationChannel createSmsShieldChannel() {
        return new NotificationChannel("citadel_sms_shield", "SMS Link Protection", NotificationManager.IMPORTANCE_HIGH);
    }
}
