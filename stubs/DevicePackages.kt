/*
 * Host part, not product code: the device's package manager reading an archive's signers. Robolectric
 * parses an APK, but gives null when GET_SIGNING_CERTIFICATES is asked for, and its installed app has no
 * signingInfo. Here the archive is verified with apksig for the device's own platform level, as a device
 * does, and its verified signers fill signingInfo; an archive that does not verify gives null. As
 * Robolectric's package manager has it, installs from unknown sources start not allowed.
 * Installed for every sandbox by robolectric.properties (shadows=).
 */
package stubs

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Build
import com.android.apksig.ApkVerifier
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class DevicePackages : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and PackageManager.GET_SIGNING_CERTIFICATES.inv())
        if (info == null || flags and PackageManager.GET_SIGNING_CERTIFICATES == 0) return info
        val level = Build.VERSION.SDK_INT
        val result = runCatching {
            ApkVerifier.Builder(File(archiveFilePath)).setMinCheckedPlatformVersion(level).setMaxCheckedPlatformVersion(level).build().verify()
        }.getOrNull()
        if (result == null || !result.isVerified) return null
        info.signingInfo = signingInfo(result.signerCertificates.map { it.encoded })
        return info
    }

    companion object {
        fun signingInfo(certificates: List<ByteArray>): SigningInfo = Shadow.newInstanceOf(SigningInfo::class.java)
            .also { shadowOf(it).setSignatures(certificates.map(::Signature).toTypedArray()) }

        /** The installed app as if this build were signed with stubs/update-apk-signer.pem. Called by the runner. */
        @JvmStatic
        fun signInstalledApp() {
            val application = RuntimeEnvironment.getApplication()
            shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName)
                .signingInfo = signingInfo(listOf(UpdateFeed.signerCertificate))
        }
    }
}
