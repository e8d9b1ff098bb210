/*
 * Shows an in-app update screen that checks a signed release feed and, when a newer eligible build
 * is announced, downloads it, verifies it and hands it to the system installer. Every button task
 * goes through run, which allows one task at a time on the main thread and shows a generic failure
 * message for any exception. check fetches the feed through manifest and stores an eligible
 * release in the release field. install reads that field, fetches the feed again, downloads and
 * checks the archive, then opens the installer. While a task runs, the working flag blocks new
 * tasks, the close button and back navigation.
 */
package com.pritefen.pos.offline.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.pritefen.pos.offline.BuildConfig
import com.pritefen.pos.offline.OfflineApplication
import com.pritefen.pos.offline.R
import com.pritefen.pos.offline.store.NativeJson
import com.pritefen.pos.offline.store.nativeObject
import com.pritefen.pos.offline.store.nativeText
import com.pritefen.pos.offline.sync.BoundedResponse
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class NativeUpdateActivity : Activity() {
    /**
     * SupervisorJob keeps one failed task from cancelling the scope. Main lets tasks update views
     * directly, and network work switches to IO. onDestroy cancels the scope.
     */
    private val jobs = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Redirects are off, so a 3xx reply fails the 200 check. callTimeout limits the whole call,
     * including reading the body, to 120 s.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .build()
    /**
     * Holds the release found by the last successful check. It is null when no eligible newer
     * build is known, and install does nothing while it is null.
     */
    private var release: NativeUpdateManifest? = null
    /**
     * Set only by run and cleared in its finally block. The close button and back press also read
     * it.
     */
    private var working = false
    private lateinit var status: TextView
    private lateinit var check: Button
    private lateinit var download: Button

    private val prefs get() = getSharedPreferences("native-updates", MODE_PRIVATE)
    // Stable per-installation id, created on first use
    private val id get() = prefs.getString("installation", null) ?: UUID.randomUUID().toString()
        .replace("-", "").also { prefs.edit().putString("installation", it).commit() }
    private val repository get() = (application as OfflineApplication).nativeStore

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(28, 44, 28, 24)
        root.setBackgroundColor(0xfff3f6fb.toInt())
        root.addView(TextView(this).apply {
            text = getString(R.string.update_title); textSize = 26f; setTextColor(0xff142846.toInt())
        })
        root.addView(TextView(this).apply {
            text = getString(R.string.update_current, "0.1.0-native-preview.20"); textSize = 17f
        })
        status = TextView(this).apply {
            text = getString(R.string.update_help); textSize = 16f; setPadding(0, 24, 0, 24)
        }
        root.addView(status)
        check = Button(this).apply {
            text = getString(R.string.update_check)
            isAllCaps = false
            // The download button starts hidden and becomes visible only after check stores an
            // eligible release.
            setOnClickListener { check() }
        }
        root.addView(check)
        download = Button(this).apply {
            text = getString(R.string.update_install)
            isAllCaps = false
            visibility = View.GONE
            setOnClickListener { confirmInstall() }
        }
        root.addView(download)
        root.addView(TextView(this).apply {
            text = getString(R.string.update_id, this@NativeUpdateActivity.id)
            textSize = 12f
            setTextIsSelectable(true)
        })
        root.addView(Button(this).apply {
            text = getString(R.string.update_close)
            isAllCaps = false
            setOnClickListener { if (!working) finish() }
        })
        setContentView(ScrollView(this).apply { addView(root) })
    }

    // Runs one update task at a time with the buttons disabled
    private fun run(action: suspend () -> Unit) {
        // A second tap while a task runs is ignored rather than queued.
        if (working) return
        working = true; check.isEnabled = false; download.isEnabled = false
        jobs.launch {
            // Cancellation is rethrown so the scope can stop the task. Any other exception,
            // including a failed require, only shows the generic failure text.
            try { action() } catch (_: CancellationException) { throw CancellationException() }
            catch (_: Exception) { status.text = getString(R.string.update_failed) }
            finally { working = false; check.isEnabled = true; download.isEnabled = true }
        }
    }

    // Fetches the release feed and verifies it against the bundled trust anchor
    private suspend fun manifest(): NativeUpdateManifest = withContext(Dispatchers.IO) {
        // The trust anchor is read from assets on every call. It supplies feedBase and
        // publicKeySpki.
        val trust = nativeObject(NativeJson.parse(
            assets.open("native-update-trust.json").bufferedReader(Charsets.UTF_8).use { it.readText() }))
        // The feed URL is feedBase with "android.json" appended directly, so feedBase must end
        // with its own separator.
        client.newCall(Request.Builder()
            .url(nativeText(trust, "feedBase") + "android.json")
            .header("Accept", "application/json").build()).execute().use { response ->
            require(response.code == 200 && response.body?.contentType()?.subtype == "json")
            // The body is capped at 65536 bytes, and the declared length is passed along with the
            // cap.
            val bytes = BoundedResponse.read(
                response.body!!.byteStream(), 65536, response.body!!.contentLength()
            )
            // Verification gets the current time in epoch seconds and the last stored sequence,
            // which is 0 before the first successful check.
            NativeUpdateManifest.verify(
                BoundedResponse.utf8(bytes), nativeText(trust, "publicKeySpki"),
                System.currentTimeMillis() / 1000, prefs.getLong("sequence", 0)
            )
        }
    }

    private fun check() = run {
        status.text = getString(R.string.update_checking)
        // The old release is cleared first, so a failed check cannot leave a stale release
        // installable.
        release = null; download.visibility = View.GONE
        val next = manifest()
        // The sequence is stored before the version comparison, so an up-to-date result still
        // advances it.
        prefs.edit().putLong("sequence", next.sequence).commit()
        when {
            // Any release at or below the installed version code (BuildConfig.VERSION_CODE) counts as up to date.
            next.versionCode <= BuildConfig.VERSION_CODE -> status.text = getString(R.string.update_latest)
            // Eligibility also depends on this installation's id. For example, with installed code
            // 20, an eligible manifest with code 21 shows the install button.
            next.eligible(id, BuildConfig.VERSION_CODE.toLong()) -> {
                release = next
                status.text = getString(R.string.update_found, next.version, next.notes)
                download.visibility = View.VISIBLE
            }
            else -> status.text = getString(R.string.update_not_released)
        }
    }

    private fun confirmInstall() {
        val current = release ?: return
        AlertDialog.Builder(this).setTitle(R.string.update_install)
            .setMessage(getString(R.string.update_found, current.version, current.notes))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.update_install) { _, _ -> install() }
            .show()
    }

    private fun install() = run {
        val selected = release ?: return@run
        // The feed must still announce the same release before downloading
        val latest = manifest()
        require(latest == selected && latest.eligible(id, BuildConfig.VERSION_CODE.toLong()))
        // The repository's block is checked here and again after the download, since its state can
        // change while the download runs.
        if (repository.updateBlocked()) { status.text = getString(R.string.update_busy); return@run }
        status.text = getString(R.string.update_downloading)
        val apk = withContext(Dispatchers.IO) {
            val dir = File(cacheDir, "verified-updates").apply { mkdirs() }
            // Bytes go to a temporary file and are renamed to the final name only after every
            // check passes.
            val partial = File(dir, "download.part")
            val output = File(dir, "acme-${selected.versionCode}.apk")
            try {
                client.newCall(Request.Builder().url(selected.url).build()).execute().use { response ->
                    require(response.code == 200 && response.body?.contentLength() == selected.bytes)
                    val digest = MessageDigest.getInstance("SHA-256")
                    var total = 0L
                    response.body!!.byteStream().use { input ->
                        partial.outputStream().use { file ->
                            val buffer = ByteArray(32768)
                            while (true) {
                                // This lets a cancelled scope, for example after onDestroy, stop
                                // the loop between reads.
                                ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                total += read
                                // The download stops as soon as it exceeds the announced size
                                // instead of reading further.
                                require(total <= selected.bytes)
                                digest.update(buffer, 0, read)
                                file.write(buffer, 0, read)
                            }
                            // The data is flushed to disk before the archive is parsed and
                            // renamed.
                            file.fd.sync()
                        }
                    }
                    // %02x formats a Byte as unsigned, so -1 becomes "ff". The manifest hash must
                    // therefore be 64 lowercase hex characters.
                    require(total == selected.bytes && digest.digest()
                        .joinToString("") { "%02x".format(it) } == selected.sha256)
                }
                verifyApk(partial, selected)
                if (output.exists()) output.delete()
                // A failed rename raises an error. Either way, the finally block removes any
                // leftover temporary file; after a successful rename the delete simply finds
                // nothing.
                require(partial.renameTo(output))
            } finally {
                partial.delete()
            }
            output
        }
        if (repository.updateBlocked()) { status.text = getString(R.string.update_busy); return@run }
        // When the permission is missing, the settings screen opens and the task ends. Tapping
        // install again repeats the fetch and the download.
        if (Build.VERSION.SDK_INT >= 26 && !packageManager.canRequestPackageInstalls()) {
            status.text = getString(R.string.update_permission)
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")))
            return@run
        }
        // The session is logged out before the installer is opened.
        repository.logout()
        // The authority must match a FileProvider declared for this package. The read grant lets
        // the installer open the cached file.
        val uri = FileProvider.getUriForFile(this, "$packageName.updates", apk)
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        status.text = getString(R.string.update_system_install)
    }

    // The archive must match the manifest and be signed by the single installed signer
    private fun verifyApk(file: File, expected: NativeUpdateManifest) {
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // A null result means the archive could not be parsed, and run reports it as a failure.
        val info = packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw IllegalStateException("UPDATE_APK")
        val current = packageManager.getPackageInfo(packageName, flags)
        val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else {
            @Suppress("DEPRECATION") info.versionCode.toLong()
        }
        // Package name, version code and version name must all match the manifest.
        require(info.packageName == packageName && code == expected.versionCode &&
            info.versionName == expected.version)
        fun digests(value: PackageInfo) = if (Build.VERSION.SDK_INT >= 28) {
            // Each signer certificate is reduced to a SHA-256 hex string, in the same format as
            // the download hash.
            value.signingInfo!!.apkContentsSigners.map { sha256Hex(it.toByteArray()) }
        } else {
            @Suppress("DEPRECATION") value.signatures!!.map { sha256Hex(it.toByteArray()) }
        }
        val installed = digests(current); val candidate = digests(info)
        // The installed app must have exactly one signer. The archive's list must equal it, and
        // that one digest must equal the manifest's signingSha256.
        require(installed.size == 1 && candidate == installed && candidate.single() == expected.signingSha256)
    }

    private fun sha256Hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256")
        .digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Cancelling the scope stops a running download at its next ensureActive, and the finally
     * block then deletes the temporary file.
     */
    override fun onDestroy() { jobs.cancel(); super.onDestroy() }
    @Suppress("DEPRECATION") override fun onBackPressed() {
        // Back navigation is ignored while a task runs, matching the close button.
        if (!working) super.onBackPressed()
    }
}
