package com.telronix.desktop

import com.telronix.data.Release
import com.telronix.data.ReleaseAsset
import com.telronix.desktop.os.AppExit
import com.telronix.i18n.L
import com.telronix.platform.Logger
import com.telronix.platform.copyCounting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration

/** How this copy of the app was installed, which decides how it can be updated. */
enum class InstallKind {
    /** An archive or installer the viewer updates by hand. */
    Manual,
    Deb,
    Rpm,
    /** Flatpak updates itself through its own tools. */
    Flatpak;

    companion object {
        /**
         * The `telronix.installKind` system property when set, else what the system says:
         * a Flatpak sandbox, or the package manager that owns the installed package.
         */
        fun detect(): InstallKind {
            System.getProperty("telronix.installKind")?.let { set ->
                entries.firstOrNull { it.name.equals(set, ignoreCase = true) }?.let { return it }
            }
            if (System.getenv("FLATPAK_ID") != null || File("/.flatpak-info").exists()) return Flatpak
            if (File("/var/lib/dpkg/info/telronix.list").exists()) return Deb
            val rpm = runCatching {
                ProcessBuilder("rpm", "-q", "telronix").redirectErrorStream(true).start().waitFor() == 0
            }.getOrDefault(false)
            return if (rpm) Rpm else Manual
        }
    }
}

/** Where an update that runs in the app stands. */
sealed interface UpdateProgress {
    data object Idle : UpdateProgress
    /** [fraction] is null while the size is unknown. */
    data class Downloading(val fraction: Float?) : UpdateProgress
    data object Verifying : UpdateProgress
    data object Installing : UpdateProgress
    /** [version] is installed and runs after a restart. */
    data class Ready(val version: String) : UpdateProgress
    data class Failed(val message: String) : UpdateProgress
}

/**
 * Updates a Deb or Rpm install in place: downloads this system's package of a release into [dir],
 * checks it against the feed's SHA-256, installs it with the package manager (through `pkexec`)
 * and restarts the app. Installing and restarting are the host system's part: with [dryRun]
 * (the `telronix.update.dryRun` property) they are only logged, saying what would be run.
 */
class SelfUpdate(
    private val dir: File,
    val kind: InstallKind = InstallKind.detect(),
    private val dryRun: Boolean = System.getProperty("telronix.update.dryRun") == "true",
) {
    private val _progress = MutableStateFlow<UpdateProgress>(UpdateProgress.Idle)
    val progress: StateFlow<UpdateProgress> = _progress.asStateFlow()

    private val http: HttpClient by lazy {
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).followRedirects(HttpClient.Redirect.NORMAL).build()
    }

    /** Whether this install can take [release] here: it ships this kind's package. */
    fun canUpdateTo(release: Release): Boolean =
        assetFor(kind)?.let { it in release.assets } == true && retiredLine(kind, release) == null

    /** Downloads, verifies and installs [release]; the outcome lands in [progress]. One at a time. */
    suspend fun update(release: Release) {
        val now = _progress.value
        if (now is UpdateProgress.Downloading || now == UpdateProgress.Verifying || now == UpdateProgress.Installing) return
        val asset = assetFor(kind)?.let { release.assets[it] }
        if (asset == null) {
            _progress.value = UpdateProgress.Failed(L.updateNoPackage)
            return
        }
        _progress.value = UpdateProgress.Downloading(null)
        _progress.value = try {
            val file = download(asset, File(dir, "telronix-${release.version}.${kind.name.lowercase()}"))
            _progress.value = UpdateProgress.Verifying
            verify(file, asset)
            _progress.value = UpdateProgress.Installing
            install(file, release.version)
            UpdateProgress.Ready(release.version)
        } catch (e: Exception) {
            Logger.w(TAG, "update to ${release.version} failed", e)
            UpdateProgress.Failed(L.updateFailed(e.message ?: e.javaClass.simpleName))
        }
    }

    /** Back to idle after Later or Skip; a running update is left to finish. */
    fun reset() {
        val now = _progress.value
        if (now is UpdateProgress.Failed || now == UpdateProgress.Idle) _progress.value = UpdateProgress.Idle
    }

    /** Starts the app again (the new version, once installed) and quits this one. */
    fun restart() {
        val info = ProcessHandle.current().info()
        val command = listOfNotNull(info.command().orElse(null)) + info.arguments().orElse(emptyArray())
        // The new process waits a moment, so this one has let go of the single-instance lock.
        val relaunch = listOf("sh", "-c", "sleep 2; exec \"$@\"", "telronix") + command
        if (dryRun) {
            Logger.i(TAG, "Would restart with: ${relaunch.joinToString(" ")}")
            return
        }
        runCatching { ProcessBuilder(relaunch).inheritIO().start() }
            .onFailure { Logger.w(TAG, "could not restart: ${it.message}") }
        AppExit.now()
    }

    private suspend fun download(asset: ReleaseAsset, target: File): File = withContext(Dispatchers.IO) {
        dir.mkdirs()
        val request = HttpRequest.newBuilder(URI(asset.url)).timeout(Duration.ofMinutes(30)).GET().build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofInputStream())
        if (response.statusCode() != 200) {
            response.body().close()
            throw java.io.IOException("HTTP ${response.statusCode()}")
        }
        val total = asset.size.takeIf { it > 0 } ?: response.headers().firstValueAsLong("Content-Length").orElse(0L)
        val part = File(dir, target.name + ".part")
        response.body().use { input ->
            part.outputStream().use { out ->
                copyCounting(input, out, 64 * 1024) { done ->
                    if (total > 0) _progress.value = UpdateProgress.Downloading((done.toFloat() / total).coerceAtMost(1f))
                }
            }
        }
        if (!part.renameTo(target.also { it.delete() })) throw java.io.IOException("could not keep the download")
        target
    }

    /** A package is installed only when it matches the feed's size and SHA-256. */
    private fun verify(file: File, asset: ReleaseAsset) {
        if (asset.sha256.isBlank()) throw SecurityException("the release gives no checksum")
        if (asset.size > 0 && file.length() != asset.size) throw SecurityException("the download is incomplete")
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        if (!hex.equals(asset.sha256, ignoreCase = true)) {
            file.delete()
            throw SecurityException("the download doesn't match its checksum")
        }
    }

    private suspend fun install(file: File, version: String) = withContext(Dispatchers.IO) {
        val command = when (kind) {
            InstallKind.Deb -> listOf("pkexec", "apt-get", "install", "-y", file.absolutePath)
            InstallKind.Rpm -> listOf("pkexec", "rpm", "-U", "--replacepkgs", file.absolutePath)
            else -> error("a ${kind.name} install updates elsewhere")
        }
        if (dryRun) {
            Logger.i(TAG, "Would install $version with: ${command.joinToString(" ")}")
            return@withContext
        }
        // Kept until the new version runs, which tells [failedUpdate] whether the install took.
        marker().apply { parentFile.mkdirs() }.writeText(JSONObject().put("version", version).put("from", INSTALLED).toString())
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) {
            marker().delete()
            throw java.io.IOException(output.lines().lastOrNull { it.isNotBlank() } ?: "the installer stopped")
        }
    }

    companion object {
        private const val TAG = "SelfUpdate"
        // The version of this build, kept in step with DesktopUpdates.
        private const val INSTALLED = "1.28.4"

        private fun marker() = File(DesktopPaths.cacheDir, "update/installing.json")

        /** The package tag in a release's assets that [kind] installs from; null for kinds updated elsewhere. */
        fun assetFor(kind: InstallKind): String? = when (kind) {
            InstallKind.Deb -> "linux-deb"
            InstallKind.Rpm -> "linux-rpm"
            else -> null
        }

        /** Said instead of the usual line when [release] no longer ships a package of [kind]. */
        fun retiredLine(kind: InstallKind, release: Release): String? {
            val tag = assetFor(kind) ?: return null
            val others = release.assets.keys.any { it.startsWith("linux-") && it != tag }
            return if (tag !in release.assets && others) {
                L.updateRetired(release.version, kind.name.lowercase())
            } else null
        }

        /**
         * After a restart: a message when an install this app started did not bring the new
         * version up, else "". Either way the record of that install is dropped.
         */
        suspend fun failedUpdate(): String = withContext(Dispatchers.IO) {
            val file = marker()
            val started = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return@withContext ""
            file.delete()
            if (started.optString("from") == INSTALLED) L.updateDidNotInstall(started.optString("version")) else ""
        }
    }
}
