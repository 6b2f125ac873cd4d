/*
 * Tests DriverAppUpdateManager.check against an AppUpdateService dispatcher on a MockWebServer,
 * using APKs that aapt and apksigner build from the app's own manifest at a chosen versionCode,
 * package and signing key. Each built APK is parsed with aapt and JarFile, and its PackageInfo is
 * registered with Robolectric under the cache path the manager downloads to. A test publishes a
 * release, calls check, which pumps the main looper until the callback fires, and then inspects
 * the result, the cached file and the requests the server recorded.
 */
package com.telretor.battery.app.driver

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.telretor.battery.app.driver.stubs.AppUpdateService
import java.io.File
import java.nio.file.Files
import java.util.jar.JarFile
import mockwebserver3.MockWebServer
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverAppUpdateManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val packageManager = shadowOf(context.packageManager)
    private val service = AppUpdateService()
    private val server = MockWebServer().apply { dispatcher = service; start() }
    private val work = Files.createTempDirectory("app-update").toFile()
    /**
     * A key generated per test instance: the installed app gets its certificate before each test,
     * and apk signs with it by default, so those builds match the installed signer.
     */
    private val appKey = HeldCertificate.Builder().build()
    /**
     * The download location the tests expect; parseDownloadAs registers archive info for exactly
     * this path, and the tests compare its bytes or check that it is absent.
     */
    private val cachedApk = File(context.cacheDir, "driver-app-updates/latest.apk")

    private fun signers(vararg certificates: java.security.cert.Certificate) =
        SigningInfo().also { shadowOf(it).setSignatures(certificates.map { Signature(it.encoded) }.toTypedArray()) }

    @Before
    fun installAppSigner() {
        // What a device shows for the installed app (versionCode 47 from the manifest).
        packageManager.getInternalMutablePackageInfo(context.packageName).signingInfo = signers(appKey.certificate)
    }

    @After
    fun tearDown() {
        server.close()
        work.deleteRecursively()
    }

    private fun sh(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        // Read to the end before waitFor, so a tool whose output fills the pipe cannot block while
        // the test waits on it.
        val output = process.inputStream.bufferedReader().readText()
        // Resolves to Kotlin's standard check(Boolean, lazyMessage), not the class's parameterless
        // check; a nonzero exit throws IllegalStateException carrying the merged stdout and
        // stderr.
        check(process.waitFor() == 0) { output }
        return output
    }

    /** The app's own manifest and resources at another version (or package), packaged by aapt, signed by apksigner. */
    private fun apk(versionCode: Int, key: HeldCertificate = appKey, packageName: String = context.packageName): File {
        val dir = Files.createTempDirectory(work.toPath(), "apk").toFile()
        // Any digits in versionCode are replaced, so apk(48) declares versionCode 48; the package
        // attribute changes only where it reads exactly the app's package name.
        File(dir, "AndroidManifest.xml").writeText(
            File("src/main/AndroidManifest.xml").readText()
                .replace(Regex("android:versionCode=\"\\d+\""), "android:versionCode=\"$versionCode\"")
                .replace("package=\"${context.packageName}\"", "package=\"$packageName\"")
        )
        File(dir, "key.pk8").writeBytes(key.keyPair.private.encoded)
        File(dir, "cert.der").writeBytes(key.certificate.encoded)
        sh("aapt", "package", "-f", "-F", "$dir/unsigned.apk", "-M", "$dir/AndroidManifest.xml", "-S", "src/main/res",
            "-I", "/usr/share/android-framework-res/framework-res.apk")
        // JAR (v1) signing stays on because parseDownloadAs reads the signers from the JAR entry's
        // certificates.
        sh("apksigner", "sign", "--key", "$dir/key.pk8", "--cert", "$dir/cert.der", "--v1-signing-enabled", "true",
            "--v4-signing-enabled", "false", "--out", "$dir/update.apk", "$dir/unsigned.apk")
        return File(dir, "update.apk")
    }

    /**
     * Robolectric's PackageManager.getPackageArchiveInfo stops at the signer (Android's APK signature
     * verifier needs Android's NIO), so the test host reads the archive as a device would, with aapt and
     * the JAR signature, and hands it to Robolectric for the path the app downloads to.
     */
    private fun parseDownloadAs(apk: File) {
        val (name, code, version) = Regex("package: name='([^']+)' versionCode='(\\d+)' versionName='([^']*)'")
            .find(sh("aapt", "dump", "badging", apk.path))!!.destructured
        // JarEntry.certificates stays null until the entry has been read to its end, so the
        // manifest entry is read before its certificates are taken.
        val certificates = JarFile(apk).use { jar ->
            jar.getJarEntry("AndroidManifest.xml").also { jar.getInputStream(it).readBytes() }.certificates
        }
        // Registered under cachedApk rather than the built file's path, because that is the path
        // the manager is expected to parse after downloading.
        packageManager.setPackageArchiveInfo(cachedApk.absolutePath, PackageInfo().apply {
            packageName = name
            longVersionCode = code.toLong()
            versionName = version
            signingInfo = signers(*certificates)
        })
    }

    /**
     * A new manager per call; the loop idles the main looper every 10 ms so that work posted
     * there, such as the callback, can run. It gives up after 30 s, at which point result!!
     * throws.
     */
    private fun check(): AppUpdateCheckResult {
        var result: AppUpdateCheckResult? = null
        val manager = DriverAppUpdateManager(context)
        manager.check(server.url(AppUpdateService.METADATA_PATH).toString()) { result = it }
        val deadline = System.currentTimeMillis() + 30_000
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        manager.release()
        return result!!
    }

    @Test
    fun newerApkOfTheSameAppIsOfferedAndKeptForTheNextCheck() {
        val apk = apk(48)
        parseDownloadAs(apk)
        service.publish(apk.readBytes(), 48, "0.1.47", "修复换电导航")

        val update = AppUpdateCheckResult.UpdateAvailable(DownloadedAppUpdate(cachedApk, "0.1.47", 48, "修复换电导航"))
        assertEquals(update, check())
        assertArrayEquals(apk.readBytes(), cachedApk.readBytes())
        // The second check finds the same file by its ETag and downloads nothing.
        assertEquals(update, check())
        val requests = List(server.requestCount) { server.takeRequest() }
        assertEquals("47", requests[0].url.queryParameter("current_version_code"))
        // Three GETs, then one HEAD: the second check's last request fetches no body, which
        // matches the ETag reuse asserted above.
        assertEquals(listOf("GET", "GET", "GET", "HEAD"), requests.map { it.method })
    }

    @Test
    fun releaseThatIsNotNewerIsNotDownloaded() {
        // versionCode 47 equals the installed one, so nothing is offered and only the metadata
        // request reaches the server.
        service.publish(ByteArray(16), 47, "0.1.46", "")
        assertEquals(AppUpdateCheckResult.NoUpdate, check())
        assertEquals(1, server.requestCount)
    }

    @Test
    fun downloadsThatCannotReplaceTheAppAreRefused() {
        // Publishes a release and casts the outcome to Failed, so any other result ends the test
        // with ClassCastException.
        fun refusal(published: File, versionCode: Long = 48, apkUrl: String? = null): String {
            service.publish(published.readBytes(), versionCode, "0.1.47", "", apkUrl)
            return (check() as AppUpdateCheckResult.Failed).reason
        }
        // Not an APK at all: Robolectric's own parser reads nothing from it.
        assertEquals("invalidApk", refusal(File(work, "broken.apk").apply { writeText("not a zip") }))
        // The broken archive above is refused before any parseDownloadAs call has registered info
        // for cachedApk; from here on, each build is parsed before it is published.
        apk(48, packageName = "com.example.other").let { parseDownloadAs(it); assertEquals("packageMismatch", refusal(it)) }
        apk(48, key = HeldCertificate.Builder().build()).let { parseDownloadAs(it); assertEquals("signatureMismatch", refusal(it)) }
        val apk = apk(48).also { parseDownloadAs(it) }
        // The APK declares versionCode 48 while the metadata claims 49.
        assertEquals("versionMismatch", refusal(apk, versionCode = 49))
        assertEquals("invalidUrl", refusal(apk, apkUrl = "ftp://localhost/driver.apk"))
        // None of the refused releases leaves a file at the download path.
        assertFalse(cachedApk.exists())
    }
}
