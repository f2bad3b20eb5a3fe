/*
 * Robolectric tests of MainActivity's installed-app list, cache clearing and photo cleanup. Before
 * each test the onboarding flag is committed and a fresh activity is built. MediaStoreStandIn is
 * registered under MediaStore's authority. It serves fake image rows, records delete requests and
 * drops the requested rows at once, so a rescan after a confirmed delete sees them gone. Its
 * companion lists are shared, which is why the photo test clears them first.
 */
package com.security.citadel

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import caldalia.ui.ActivityValueProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CleanTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity

    @Before
    fun openMain() {
        // commit is synchronous, so the flag is stored before the activity reads it during setup.
        app.getSharedPreferences("citadel_prefs", Context.MODE_PRIVATE).edit().putBoolean("onboarding_done", true).commit()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun install(pkg: String, label: String, flags: Int = 0) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; this.flags = flags }
        })
    }

    /**
     * The cast fails if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun dialogTexts() = Screens.visibleTexts(latestDialog().window!!.decorView)

    /** Waits for the photo scan thread's result to reach the dialog. */
    private fun settleUntil(done: () -> Boolean) {
        // Polls every 10 ms for up to 5 seconds, settling the main looper each time so results
        // posted from the scan thread get applied.
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            Screens.settle()
        }
    }

    @Test
    fun appListShowsUserAppsInLabelOrderAndRowsLeadToUninstall() {
        // Labels are crossed with package names, so alpha appearing before Zeta proves sorting by
        // label, ignoring case, not by package name.
        install("com.aaa", "Zeta")
        install("com.zzz", "alpha")
        install("com.sys", "Sysapp", ApplicationInfo.FLAG_SYSTEM)
        ActivityValueProvider(main, 2).invoke()
        Screens.settle()
        val texts = Screens.visibleTexts(main.binding.layoutInstalledApps)
        assertFalse("Sysapp" in texts)
        assertTrue(texts.indexOf("alpha") >= 0 && texts.indexOf("alpha") < texts.indexOf("Zeta"))
        // Within a row, the package name is the text right after the label.
        assertEquals("com.aaa", texts[texts.indexOf("Zeta") + 1])

        fun row(label: String) = (0 until main.binding.layoutInstalledApps.childCount)
            .map { main.binding.layoutInstalledApps.getChildAt(it) }
            .first { label in Screens.visibleTexts(it) }
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // With com.aaa as an active device admin, its positive button leads to security settings,
        // while non-admin com.zzz gets its app-details page.
        shadowOf(dpm).setActiveAdmin(ComponentName("com.aaa", "com.aaa.Admin"))
        row("Zeta").performClick()
        Screens.settle()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.settle()
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(main).nextStartedActivity.action)

        row("alpha").performClick()
        Screens.settle()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.settle()
        val appInfo = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.action)
        assertEquals("package:com.zzz", appInfo.dataString)
    }

    @Test
    fun clearCacheRemovesFilesFromTheCacheFolder() {
        File(main.cacheDir, "thumbs").mkdirs()
        // 3000 bytes plus 1 byte, one of them in a subfolder; the toast is only checked to start
        // with "Cache cleared: 3".
        File(main.cacheDir, "thumbs/a.jpg").writeBytes(ByteArray(3000))
        File(main.cacheDir, "b.tmp").writeText("x")
        main.binding.cardClearCache.performClick()
        assertEquals(0, main.cacheDir.listFiles()!!.size)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cache cleared: 3"))
    }

    @Test
    fun photoCleanupAsksPermissionScansGroupsAndDeletesOneGroup() {
        MediaStoreStandIn.rows.clear()
        MediaStoreStandIn.requested.clear()
        // Two screenshots of 0.4 and 0.5 MB, and camera photos of 8 MB and 1 MB. Only the 8 MB
        // photo is over 5 MB, giving the counts of 2 and 1 checked below.
        MediaStoreStandIn.rows += listOf(Triple(1L, 400_000L, "Screenshots"), Triple(2L, 500_000L, "Screenshots"),
            Triple(3L, 8_000_000L, "Camera"), Triple(4L, 1_000_000L, "Camera"))
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)

        ActivityValueProvider(main, 5).invoke()
        val ask = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), ask.requestedPermissions.toList())
        // Simulates a denial, which should bring up the dialog explaining that nothing can be
        // scanned.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Screens.settle()
        assertTrue(dialogTexts().any { it.startsWith("Without access to your photos nothing can be scanned") })

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Asked again after the grant, the scan runs off the main thread, hence settleUntil.
        ActivityValueProvider(main, 5).invoke()
        settleUntil { dialogTexts().any { it.startsWith("Screenshots: ") } }
        assertTrue(dialogTexts().any { it.startsWith("Screenshots: 2 ") })
        assertTrue(dialogTexts().any { it.startsWith("Large photos (over 5 MB): 1 ") })

        val views = ArrayList<View>()
        latestDialog().window!!.decorView.findViewsWithText(views, "Delete screenshots", View.FIND_VIEWS_WITH_TEXT)
        // single fails unless exactly one view carries that text.
        views.single().performClick()
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Only rows 1 and 2, the screenshots, are requested, in id order.
        assertEquals(listOf(1L, 2L).map { ContentUris.withAppendedId(images, it) }, MediaStoreStandIn.requested)
        val sent = shadowOf(main).lastIntentSenderRequest
        // RESULT_OK plays the user confirming the system delete prompt.
        shadowOf(main).callOnActivityResult(sent.requestCode, Activity.RESULT_OK, null)
        assertEquals("Photos deleted", ShadowToast.getTextOfLatestToast())
        settleUntil { dialogTexts().any { it.startsWith("Screenshots: 0 ") } }
    }
}

/** Stands in for the host's MediaStore images: rows of (id, size, bucket); a delete request removes its rows as if confirmed. */
class MediaStoreStandIn : ContentProvider() {
    companion object {
        /**
         * Static and shared by every instance and test in the JVM.
         */
        val rows = mutableListOf<Triple<Long, Long, String>>()
        val requested = mutableListOf<Uri>()
    }

    override fun onCreate() = true

    /**
     * Selection, arguments and sort order are ignored, and every row is returned. _ID maps to the
     * id, SIZE to the size, and any other column to the bucket name. A null projection throws.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply {
            // Iterating over a copy keeps a concurrent change to rows from disturbing the loop.
            for ((id, size, bucket) in rows.toList()) addRow(projection!!.map {
                when (it) { MediaStore.MediaColumns._ID -> id; MediaStore.MediaColumns.SIZE -> size; else -> bucket }
            })
        }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        // Any method other than a delete request fails the test.
        assertEquals("create_delete_request", method)
        @Suppress("DEPRECATION")
        val clip = extras!!.getParcelable<ClipData>("clip_data")!!
        val uris = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        requested += uris
        // Rows are removed right away, as if the user had already confirmed the deletion.
        rows.removeAll { ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.first) in uris }
        // The PendingIntent handed back is what the activity launches as its intent-sender
        // request.
        val intent = PendingIntent.getActivity(context, 0, Intent("stand-in.DELETE"), PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", intent) }
    }

    /**
     * The remaining provider operations do nothing and report no result.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
