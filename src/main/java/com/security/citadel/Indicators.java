/*
 * Holds fixed lookup tables for a device scan. The tables are whole package names, permission
 * names, groups of permissions that are flagged together, URL fragments, file-name endings,
 * filesystem paths, wireless network names and package-name prefixes. Each table is built once in
 * the static initializer from an inline array and assigned to a final field, so all callers share
 * the same instances. Seven tables are public static fields that are also reachable through
 * getters on INSTANCE. The other three are private and reachable only through their getters. No
 * method here does any matching; each getter returns its table reference unchanged.
 */
package com.security.citadel;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import java.util.List;
import java.util.Set;

public final class Indicators {
    /**
     * A 64-character lowercase hexadecimal string, the length of a SHA-256 digest written in hex.
     * It is a compile-time constant, so Java code that reads it has the value inlined when
     * compiled, and changing it means recompiling those callers. It has no getter.
     */
    public static final String AOSP_TEST_KEY_SHA256 = "a40da80a59d170caa950cf15c18c454d47a39b26989d8b640ecd745ba71bf5dc";
    /**
     * Static fields initialise in textual order, so this instance is created before every table
     * below is assigned. The constructor is empty, so nothing reads them yet, but code added to it
     * would see those later fields as null.
     */
    public static final Indicators INSTANCE = new Indicators();
    /**
     * Entries are whole package names, not prefixes. setOf copies the array into an
     * insertion-ordered set, so a repeated literal would collapse into one member. Membership is
     * exact, case-sensitive string equality, which is why the mixed case of the first entry
     * matters.
     */
    public static final Set<String> KNOWN_MALWARE_PACKAGES = SetsKt.setOf(new String[]{"com.ecD.IxhDbAF1",
            "com.example.personalify", "com.jdoe.security", "com.rest.data.sync", "com.rto.gov.eChallan",
            "com.parivahan.rto.challan", "in.rto.vehicle.registration", "com.echallan.fake.rto", "com.bsnl.support",
            "in.gov.uidai.aadhaar.fake", "com.income.tax.refund.helper", "com.sbi.yono.update",
            "com.icici.imobile.update", "com.hdfc.mobile.update", "com.axis.bank.update", "com.kotak.mobile.update",
            "com.lbb.fhsd", "com.zzz.mmm", "de.tlnk.dhl.fake", "com.fedex.delivery.fake", "com.xb.health.pro",
            "com.joylogics.video.editor", "com.pix.photo.blur.effect", "com.touch.android.tools",
            "in.sts.phone.cleaner", "com.security.update.service", "com.google.update.service",
            "com.samsung.update.manager", "com.flashlight.super.led", "com.clean.master.lite.fast",
            "com.phone.cleaner.virus.free", "com.antivirus.clean.junk", "com.booster.fast.cleaner", "org.anubis.rat",
            "com.cerberus.banking", "com.bankbot.android", "com.ahmyth.mine", "com.droidjack.server",
            "com.spynote.android", "org.spymax.rat", "com.androrat.client", "com.beebus.android", "com.omni.rat.client",
            "com.hoverwatch.android", "com.spyzie.client", "com.mobilespy.android", "com.flexispy.android",
            "com.cocospy.monitor", "com.famisafe.android", "com.spybubble.android", "com.minspy.android",
            "com.google.android.fake", "com.google.services.background", "com.google.update.play",
            "com.android.service.up", "com.android.system.manager", "com.android.background.service",
            "com.system.phone.manager", "com.system.core.service", "com.sms.reader.pro", "com.message.backup.reader",
            "com.sms.forwarder.remote", "com.call.recorder.hidden", "com.screen.recorder.secret",
            "com.keylogger.android.pro", "com.apphider.calculator.vault", "com.vault.hide.app",
            "com.calculator.hide.photos", "com.private.photo.vault.pro", "com.applock.fingerprint.fake",
            "com.phone.tracker.gps", "com.family.location.tracker", "com.whatsapp.spy.tracker", "com.olx.fake.app",
            "com.meesho.fake", "com.winner.cash.reward", "com.earn.money.online.free", "com.cash.reward.spin",
            "com.lottery.winner.claim", "com.kbc.winner.prize", "com.amazon.gift.fake", "com.flipkart.offer.fake",
            "com.youtube.premium.free", "com.netflix.hack.free", "com.pubg.cash.hack", "com.free.fire.hack",
            "com.mod.whatsapp.pro", "com.android.locker.files", "com.phone.decryptor.unlock", "com.decrypt.files.pro",
            "com.lock.android.secure", "com.file.encryptor.android", "com.ransomware.decrypt.key",
            "com.android.system.lock", "com.files.locked.recover", "com.androspy.hidden", "com.silent.spy.pro",
            "com.ispy.monitor", "org.csync.android", "com.ghost.android.rat", "com.invisible.agent",
            "com.remoteaccess.droid", "com.androidspy.hidden", "com.phonestalker.pro", "com.thetruthspy.android",
            "com.trackview.mobile", "com.sharkbot.android", "com.sova.android", "com.medusa.banking",
            "com.ermac.android", "com.alien.banking.trojan", "com.flubot.sms", "com.brata.banking",
            "com.godfather.trojan", "com.teabot.android", "com.vultur.banking", "com.nexus.banking.android",
            "com.hook.banking.android", "com.system.optimizer.pro", "com.android.optimizer.fast",
            "com.phone.booster.clean.pro", "com.battery.saver.ultra.fast", "com.ram.cleaner.boost.master",
            "com.wifi.signal.booster.free", "com.cpu.cooler.phone.master", "com.storage.cleaner.junk",
            "com.master.clean.virus.free", "com.speed.booster.phone.clean", "com.junk.cleaner.super.fast",
            "com.antivirus.free.cleaner.pro", "com.security.master.antivirus", "com.cm.security.applock.antivirus",
            "com.gbwhatsapp.mod", "com.yo.whatsapp", "com.fm.whatsapp", "com.aero.whatsapp", "com.whatsapp.plus.hack",
            "com.whatsapp.watch.spy", "com.wa.clone.spy", "com.instaspy.android", "com.instagram.followers.hack",
            "com.pnb.mobile.fake", "com.boi.mobile.fake", "com.union.bank.fake", "com.canara.bank.fake",
            "com.bob.mobile.fake", "com.upi.fake.app", "com.bhim.fake.upi", "com.paytm.fake.app",
            "com.phonepe.fake.app", "com.googlepay.fake.app", "com.premium.sms.sender", "com.background.sms.pro",
            "com.silent.sms.sender", "com.wap.billing.auto", "com.auto.subscribe.premium", "com.fake.metamask.android",
            "com.trust.wallet.fake", "com.coinbase.fake.android", "com.crypto.steal.android", "com.wallet.drainer.pro",
            "com.phantom.wallet.fake", "com.kl.master.android", "com.hidden.keylogger.pro",
            "com.auto.keylogger.android", "com.stealth.keylogger", "com.remote.keylogger.free",
            "com.free.vpn.unlimited.proxy", "com.super.vpn.free.master", "com.hi.vpn.android",
            "com.turbovpn.unlimited.free", "com.snap.vpn.android", "com.free.unlimited.vpn.proxy",
            "com.master.vpn.free.unlimited", "com.xnspy.android", "com.ino.spy", "com.eyezy.android",
            "com.clevguard.android", "com.mspy.android", "com.spyic.android", "com.spyier.android", "com.spyhu.android",
            "com.pcTattletale.android", "com.familyorbit.android", "com.click.fraud.invisible",
            "com.ad.fraud.background", "com.bot.clicker.android", "com.hidden.adclick.service"});
    /**
     * Holds 27 permission names, each written in full with the "android.permission." prefix.
     * Several permissions used by the combo lists below are not in this set, including INTERNET,
     * CAMERA, WRITE_EXTERNAL_STORAGE and FOREGROUND_SERVICE, so this table and the combos are
     * independent and neither is derived from the other.
     */
    public static final Set<String> SUSPICIOUS_PERMISSIONS = SetsKt.setOf(new String[]{"android.permission.READ_SMS",
            "android.permission.RECEIVE_SMS", "android.permission.SEND_SMS", "android.permission.CALL_PHONE",
            "android.permission.READ_PHONE_STATE", "android.permission.PROCESS_OUTGOING_CALLS",
            "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG",
            "android.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION", "android.permission.RECORD_AUDIO",
            "android.permission.SYSTEM_ALERT_WINDOW", "android.permission.RECEIVE_BOOT_COMPLETED",
            "android.permission.REQUEST_INSTALL_PACKAGES", "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
            "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_SETTINGS",
            "android.permission.CHANGE_NETWORK_STATE", "android.permission.DISABLE_KEYGUARD",
            "android.permission.GET_ACCOUNTS", "android.permission.BIND_ACCESSIBILITY_SERVICE",
            "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", "android.permission.BIND_DEVICE_ADMIN",
            "android.permission.PACKAGE_USAGE_STATS"});
    /**
     * Private, so it is reachable from outside only through getMALICIOUS_URL_PATTERNS. Entries are
     * fragments of several kinds: shortener host-and-path starts, lookalike hostnames, hyphenated
     * keywords, and domain endings followed by a slash such as ".tk/". None carries a scheme, so
     * none is a complete URL.
     */
    private static final Set<String> MALICIOUS_URL_PATTERNS = SetsKt.setOf(new String[]{"bit.ly/rto-", "tinyurl.com/echallan",
            "v.gd/rto", "cutt.ly/rto", "rto-gov.in", "echallan-vahan.in", "vahan-parivahan.info", "sbi-alert",
            "icici-update", "hdfc-kyc", "axis-verify", "paytm-kyc", "phonepe-offer", "googlepay-reward",
            "dhl-delivery-failed", "fedex-parcel", "bluedart-missed", "lottery-winner", "kbc-winner",
            "amazon-offer-claim", "jio-gift", "airtel-reward", "vi-offer", ".tk/", ".ml/", ".ga/", ".cf/", ".gq/",
            "apkpure.download", "happymod.", "apkmirror.fake"});
    /**
     * A list, so the listed order is kept, and a duplicate would be kept as well. Entries are
     * prefixes rather than whole names. Most are bare, such as "com.google", while "vendor." and
     * "system." end with a trailing dot.
     */
    public static final List<String> TRUSTED_SYSTEM_PREFIXES = CollectionsKt.listOf(new String[]{"android", "com.android",
            "com.google", "com.sec", "com.samsung", "com.miui", "com.xiaomi", "com.qualcomm", "com.qti", "com.qrd",
            "com.caf", "com.mediatek", "com.mtk", "com.oneplus", "com.oppo", "com.oplus", "com.vivo", "com.huawei",
            "com.hihonor", "com.honor", "com.motorola", "com.moto", "com.htc", "com.lge", "com.asus", "com.nokia",
            "org.lineageos", "org.codeaurora", "com.nothing", "com.realme", "com.coloros", "com.iqoo", "com.dsi.ant",
            "com.nxp", "com.broadcom", "com.widevine", "com.tcl", "vendor.", "system.", "com.wapi"});
    /**
     * Each inner set is one group of permissions; there are four groups, of sizes 3, 3, 5 and 3.
     * The list is built from a raw Set array, so element typing is unchecked. The fourth group,
     * {PROCESS_OUTGOING_CALLS, RECORD_AUDIO, INTERNET}, is wholly contained in the second
     * SPYWARE_COMBOS group, which only adds WRITE_EXTERNAL_STORAGE.
     */
    private static final List<Set<String>> DANGEROUS_COMBOS = CollectionsKt.listOf(new Set[]{SetsKt.setOf(new String[]{"android.permission.READ_SMS",
            "android.permission.INTERNET", "android.permission.RECEIVE_BOOT_COMPLETED"}),
            SetsKt.setOf(new String[]{"android.permission.SYSTEM_ALERT_WINDOW", "android.permission.INTERNET",
            "android.permission.BIND_ACCESSIBILITY_SERVICE"}),
            SetsKt.setOf(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO",
            "android.permission.INTERNET", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.READ_CONTACTS"}),
            SetsKt.setOf(new String[]{"android.permission.PROCESS_OUTGOING_CALLS", "android.permission.RECORD_AUDIO",
            "android.permission.INTERNET"})});
    /**
     * Three groups, of sizes 4, 3 and 4. The second group, {SYSTEM_ALERT_WINDOW,
     * RECEIVE_BOOT_COMPLETED, DISABLE_KEYGUARD}, is the only group across all three combo lists
     * that does not contain INTERNET.
     */
    public static final List<Set<String>> RANSOMWARE_COMBOS = CollectionsKt.listOf(new Set[]{SetsKt.setOf(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.INTERNET",
            "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"}),
            SetsKt.setOf(new String[]{"android.permission.SYSTEM_ALERT_WINDOW", "android.permission.RECEIVE_BOOT_COMPLETED",
            "android.permission.DISABLE_KEYGUARD"}),
            SetsKt.setOf(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.INTERNET", "android.permission.FOREGROUND_SERVICE"})});
    /**
     * Holds 33 endings, each starting with a dot. Case is mixed: ".DHARMA" and ".HELP_RECOVER" are
     * uppercase while most are lowercase, and set lookup does not fold case. Several entries are
     * prefixes of others, such as ".enc" of ".encrypted", ".lock" of ".locked" and ".locky", and
     * ".crypt" of ".crypted" and ".crypto". Exact lookup treats each of these as a separate
     * member.
     */
    private static final Set<String> RANSOMWARE_EXTENSIONS = SetsKt.setOf(new String[]{".encrypted", ".locked", ".enc",
            ".crypted", ".crypto", ".crypt", ".lock", ".locky", ".zepto", ".cerber", ".ccc", ".vvv", ".ecc", ".ezz",
            ".exx", ".zzz", ".xyz", ".aaa", ".abc", ".lol", ".fun", ".micro", ".mp3", ".HELP_RECOVER", ".DECRYPT",
            ".RESTORE", ".ransomed", ".sage", ".globe", ".wallet", ".zcrypt", ".DHARMA", ".phobos"});
    /**
     * Four groups, of sizes 6, 4, 4 and 7. Every group contains both INTERNET and RECORD_AUDIO.
     * The last group, at seven permissions, is the largest in any combo list.
     */
    public static final List<Set<String>> SPYWARE_COMBOS = CollectionsKt.listOf(new Set[]{SetsKt.setOf(new String[]{"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.READ_CONTACTS",
            "android.permission.READ_CALL_LOG", "android.permission.RECORD_AUDIO", "android.permission.INTERNET"}),
            SetsKt.setOf(new String[]{"android.permission.PROCESS_OUTGOING_CALLS", "android.permission.RECORD_AUDIO",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.INTERNET"}),
            SetsKt.setOf(new String[]{"android.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION",
            "android.permission.RECORD_AUDIO", "android.permission.ACCESS_FINE_LOCATION", "android.permission.INTERNET"}),
            SetsKt.setOf(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_SMS",
            "android.permission.READ_CONTACTS", "android.permission.INTERNET",
            "android.permission.RECEIVE_BOOT_COMPLETED"})});
    /**
     * Holds 22 absolute paths, grouped by what they belong to. They start with su binary
     * locations, then root-manager files and scripts, two hooking-server binaries, hook-framework
     * files and an installer data directory, and end with two helper binaries.
     */
    public static final List<String> ROOT_INDICATORS = CollectionsKt.listOf(new String[]{"/system/bin/su", "/system/xbin/su",
            "/sbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/bin/.ext/su",
            "/system/usr/we-need-root/su-backup", "/sbin/.magisk", "/data/adb/magisk", "/sbin/.core/mirror",
            "/cache/.disable_magisk", "/system/addon.d/99-magisk.sh", "/system/xbin/daemonsu",
            "/system/etc/init.d/99SuperSUDaemon", "/data/local/tmp/frida-server", "/data/local/tmp/re.frida.server",
            "/system/framework/XposedBridge.jar", "/system/lib/libxposed_art.so",
            "/data/data/de.robv.android.xposed.installer", "/system/bin/busybox", "/system/xbin/busybox"});
    public static final Set<String> SUSPICIOUS_SSIDS = SetsKt.setOf(new String[]{"Free WiFi", "Free_WiFi", "FreeWiFi",
            "FREE_WIFI", "Airport WiFi", "Airport_Free_WiFi", "Hotel WiFi", "Hotel_Guest", "Starbucks WiFi",
            "McDonalds WiFi", "Public WiFi", "Public_WiFi", "Android Hotspot", "iPhone Hotspot", "xfinitywifi",
            "DIRECT-", "Setup", "CafeWifi", "Cafe_WiFi", "cafe wifi", "ShoppingMall", "Mall_Free_WiFi", "TrainWifi",
            "Train_WiFi", "RailwayWifi", "BusWifi", "Bus_WiFi", "MetroWifi", "Metro_Free", "HospitalWifi",
            "Hospital_Guest", "OfficeWifi", "CompanyWifi", "JIONET", "BSNL_WIFI", "BSNL_FTTH", "TP-LINK_DEFAULT",
            "HUAWEI_DEFAULT", "AndroidAP", "DIRECT-xy", "linksys", "default", "netgear", "192.168.1.1", "belkin.setup"});

    /**
     * Private, so INSTANCE is the only instance that can exist.
     */
    private Indicators() {
    }

    /**
     * Like every getter here, it returns the static field itself rather than a copy, so all
     * callers share one list.
     */
    public final List<Set<String>> getDANGEROUS_COMBOS() {
        return DANGEROUS_COMBOS;
    }

    public final Set<String> getKNOWN_MALWARE_PACKAGES() {
        return KNOWN_MALWARE_PACKAGES;
    }

    /**
     * The only way to reach the private URL fragments from outside this class.
     */
    public final Set<String> getMALICIOUS_URL_PATTERNS() {
        return MALICIOUS_URL_PATTERNS;
    }

    public final List<Set<String>> getRANSOMWARE_COMBOS() {
        return RANSOMWARE_COMBOS;
    }

    /**
     * The only way to reach the private file-name endings from outside this class.
     */
    public final Set<String> getRANSOMWARE_EXTENSIONS() {
        return RANSOMWARE_EXTENSIONS;
    }

    public final List<String> getROOT_INDICATORS() {
        return ROOT_INDICATORS;
    }

    public final List<Set<String>> getSPYWARE_COMBOS() {
        return SPYWARE_COMBOS;
    }

    public final Set<String> getSUSPICIOUS_PERMISSIONS() {
        return SUSPICIOUS_PERMISSIONS;
    }

    public final Set<String> getSUSPICIOUS_SSIDS() {
        return SUSPICIOUS_SSIDS;
    }

    public final List<String> getTRUSTED_SYSTEM_PREFIXES() {
        return TRUSTED_SYSTEM_PREFIXES;
    }
}
