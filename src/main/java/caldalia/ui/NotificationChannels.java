package caldalia.ui;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.security.citadel.MainActivity;

/**
 * The NotificationChannel constructor and the flags form of registerReceiver need API 26 or later.
 */
public abstract class NotificationChannels {
    public static void prepare() {}

    public static void setScannerChannelDescription(NotificationChannel channel) {
        channel.setDescription("Caldalia alerts for malicious app detections");
    }

    public static final void registerReceiverCompat(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter) {
        // Flag 4 is RECEIVER_NOT_EXPORTED, so only broadcasts from this app reach the receiver.
        activity.registerReceiver(receiver, filter, 4);
    }

    public static NotificationChannel createScannerChannel() {
        // Importance 4 is IMPORTANCE_HIGH. After a channel exists on a device, its importance
        // cannot be changed by code, so changing it here requires a new ID.
        return new NotificationChannel("citadel_scanner", "Threat Alerts", 4);
    }

    public static NotificationChannel createProtectionChannel() {
        // Importance 2 is IMPORTANCE_LOW, so protection notices show without sound.
        return new NotificationChannel("citadel_protection", "Caldalia Protection", 2);
    }

    public static void setSmsShieldChannelDescription(NotificationChannel channel) {
        channel.setDescription("Caldalia alerts for malicious links in SMS");
    }

    public static NotificationChannel createSmsShieldChannel() {
        return new NotificationChannel("citadel_sms_shield", "SMS Link Protection", 4);
    }
}
