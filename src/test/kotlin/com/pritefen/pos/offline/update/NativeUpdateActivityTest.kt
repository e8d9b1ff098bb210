package com.pritefen.pos.offline.update

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.pritefen.pos.offline.MainActivity
import com.pritefen.pos.offline.R
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import stubs.UpdateFeed

@RunWith(stubs.ProviderInstallingTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeUpdateActivityTest {
    private lateinit var screen: NativeUpdateActivity

    @Before
    fun feed() {
        // The update code needs an "AndroidKeyStore" provider, which Robolectric lacks, so it is
        // installed before any activity starts; a second install() does nothing.
        stubs.AndroidKeyStoreStub.install()
        UpdateFeed.start()
        UpdateFeed.apply {
            // This baseline matches the installed version (code 1020) that `installed` expects,
            // and it lists no installation ids, so a first check reports the app as up to date.
            version = "0.1.0-native-preview.20"; versionCode = 1020; notes = "Stand-in release."; installationIds.clear()
            sequence = 1; enabled = true; signWithOtherKey = false; overrides.clear()
        }
    }

    /**
     * Flattens the view tree depth-first, each parent before its children, so list order follows
     * on-screen tree order.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Only views that are actually shown are kept, so a status or button hidden by the screen
     * drops out of the list.
     */
    private fun texts() = views(screen.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private fun string(id: Int, vararg args: Any) = screen.getString(id, *args)

    private val installed get() = string(R.string.update_current, "0.1.0-native-preview.20")

    /**
     * Background work runs on real threads, so the main looper is drained and the thread sleeps in
     * turns until the condition holds; after 30 s the test fails instead of hanging.
     */
    private fun idle(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "the update screen did not settle" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun button(label: String) = views(screen.window.decorView).filterIsInstance<Button>().single { it.text == label }

    /** Taps Check (or Install, then the dialog's Install) and waits for the task to end; returns the status. */
    private fun tap(id: Int): String {
        button(string(id)).performClick()
        // Install first opens a confirmation dialog; its positive button is what starts the
        // download.
        if (id == R.string.update_install) ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // One drain before polling lets the click's posted work start, so the wait below does not
        // pass on the state from before the tap.
        shadowOf(Looper.getMainLooper()).idle()
        // The task has ended once Check is enabled again and neither the checking nor the
        // downloading text is shown.
        idle { button(string(R.string.update_check)).isEnabled && texts().none { it == string(R.string.update_checking) || it == string(R.string.update_downloading) } }
        // Relies on the status TextView coming right after the current-version TextView in tree
        // order.
        return texts().let { it[it.indexOf(installed) + 1] }
    }

    /** From the welcome screen: Check for updates opens this screen; returns the installation's id shown on it. */
    private fun open(): String {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        lateinit var check: Button
        // The welcome screen may build its buttons after setup, so this waits until a Check for
        // updates button exists.
        idle { views(main.window.decorView).filterIsInstance<Button>().firstOrNull { it.text == main.getString(R.string.update_check) }?.also { check = it } != null }
        check.performClick()
        // Robolectric does not start the next activity; the recorded intent is replayed to build
        // the update screen, so the screen gets exactly what MainActivity sent.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(NativeUpdateActivity::class.java.name, intent.component?.className)
        screen = Robolectric.buildActivity(NativeUpdateActivity::class.java, intent).setup().get()
        assertTrue(installed in texts())
        // Formatting update_id with an empty argument gives its label prefix, which finds the
        // line; the id is the text after ": ".
        val id = texts().single { it.startsWith(string(R.string.update_id, "")) }.substringAfter(": ")
        assertTrue(id, Regex("[a-f0-9]{32}").matches(id))
        return id
    }

    /**
     * With the default code 1021 the version becomes "0.1.0-native-preview.21" (1021 - 1000 = 21);
     * a null id leaves the id list empty.
     */
    private fun release(id: String?, code: Long = 1021) = UpdateFeed.apply {
        version = "0.1.0-native-preview.${code - 1000}"; versionCode = code; notes = "Fixes"
        installationIds.clear(); id?.let { installationIds += it }
    }

    @Test
    fun checkShowsUpToDateFoundNotReleasedOrFailed() {
        val id = open()
        assertEquals(string(R.string.update_latest), tap(R.string.update_check))
        release(id)
        assertEquals(string(R.string.update_found, "0.1.0-native-preview.21", "Fixes"), tap(R.string.update_check))
        assertTrue(button(string(R.string.update_install)).isShown)
        // Thirty-two 'f' characters are a well-formed id that is not this installation's, so the
        // release is reported as not released rather than as failed.
        release("f".repeat(32))
        assertEquals(string(R.string.update_not_released), tap(R.string.update_check))
        assertFalse(button(string(R.string.update_install)).isShown)
        release(id)
        // A disabled release shows the same not-released status as one for other installations.
        UpdateFeed.enabled = false
        assertEquals(string(R.string.update_not_released), tap(R.string.update_check))
        UpdateFeed.enabled = true
        // A feed signed by a key the app does not trust gives the failed status.
        UpdateFeed.signWithOtherKey = true
        assertEquals(string(R.string.update_failed), tap(R.string.update_check))
        // The sequence seen last is kept: an older feed is refused.
        UpdateFeed.signWithOtherKey = false
        UpdateFeed.sequence = 5
        tap(R.string.update_check)
        UpdateFeed.sequence = 4
        assertEquals(string(R.string.update_failed), tap(R.string.update_check))
    }

    @Test
    fun installAsksForThePermissionThenHandsTheVerifiedArchiveToTheInstaller() {
        release(open())
        assertEquals(string(R.string.update_found, "0.1.0-native-preview.21", "Fixes"), tap(R.string.update_check))
        // Without permission to install unknown apps, the first Install only asks for it, by
        // opening the settings screen for this package.
        assertEquals(string(R.string.update_permission), tap(R.string.update_install))
        val settings = shadowOf(screen).nextStartedActivity
        assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:${screen.packageName}"), listOf(settings.action, settings.dataString))
        shadowOf(screen.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(string(R.string.update_system_install), tap(R.string.update_install))
        val installer = shadowOf(screen).nextStartedActivity
        // The archive is handed over through a content URI under the authority
        // "<package>.updates", with the APK MIME type and a read grant.
        assertEquals(listOf(Intent.ACTION_VIEW, "content", "${screen.packageName}.updates", "application/vnd.android.package-archive"),
            listOf(installer.action, installer.data!!.scheme, installer.data!!.authority, installer.type))
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The bytes the installer can read through the URI must equal the bytes the feed serves.
        val served = URL("https://updates.example" + UpdateFeed.apkPath).readBytes()
        assertArrayEquals(served, screen.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun installRefusesAnArchiveFromAnotherSignerThanTheInstalledApp() {
        release(open())
        shadowOf(screen.packageManager).setCanRequestPackageInstalls(true)
        // Gives the installed app a different signing certificate, so the downloaded archive's
        // signer no longer matches it.
        shadowOf(screen.packageManager).getInternalMutablePackageInfo(screen.packageName).signingInfo =
            stubs.DevicePackages.signingInfo(listOf("another signer".toByteArray()))
        tap(R.string.update_check)
        assertEquals(string(R.string.update_failed), tap(R.string.update_install))
        // After the refusal the verified-updates folder holds no file, and no installer intent was
        // started.
        assertEquals(emptyList<String>(), File(screen.cacheDir, "verified-updates").list()!!.toList())
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
