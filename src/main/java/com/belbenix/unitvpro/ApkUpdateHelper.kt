/*
 * Downloads an update APK and hands it to the system installer, and also reads the installed
 * version code and checks or requests the permission to install packages. downloadApk fetches the
 * URL with the app's shared OkHttp client on the IO dispatcher and writes the body to a fixed file
 * under the cache directory. installApk turns that file into a content URI of the package's
 * FileProvider and starts an ACTION_VIEW intent for it. The permission helpers share one rule:
 * below Android 8 both report success without asking the system.
 */
package com.belbenix.unitvpro

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

object ApkUpdateHelper {

    fun localVersionCode(context: Context): Int = try {
        val p = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // toInt keeps only the low 32 bits, so a code of 2^32 + 5 becomes 5.
            p.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            p.versionCode
        }
    } catch (_: Exception) {
        // Any failure to read package info yields 0 instead of throwing.
        0
    }

    /** Android 8+: asks the package manager whether this app may request package installs. */
    fun canInstallPackages(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            true
        }

    /**
     * Opens system settings where "Install unknown apps" can be granted.
     * Returns false only when no settings screen could be started.
     */
    fun openInstallPermissionSettings(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val pkgUri = Uri.parse("package:${activity.packageName}")
        // Tried in order until one screen can be started.
        val attempts = listOf(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(pkgUri),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(pkgUri),
            Intent(Settings.ACTION_SECURITY_SETTINGS),
        )
        // Every exception moves on to the next intent, so false comes back only when all three
        // starts throw.
        for (intent in attempts) {
            try {
                activity.startActivity(intent)
                return true
            } catch (_: ActivityNotFoundException) {
            } catch (_: Exception) {
            }
        }
        return false
    }

    /**
     * Errors, including HTTP status and I/O failures, come back as Result.failure instead of being
     * thrown.
     */
    suspend fun downloadApk(context: Context, url: String): Result<File> = withContext(Dispatchers.IO) {
        try {
            val client = UnitVApp.instance.networkManager.okHttpClient
            val req = Request.Builder().url(url).get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    return@withContext Result.failure(IllegalStateException("HTTP ${resp.code}"))
                }
                val body = resp.body ?: return@withContext Result.failure(IllegalStateException("Resposta vazia"))
                val dir = File(context.cacheDir, "updates").apply { mkdirs() }
                // The fixed name means each download overwrites the previous one.
                val out = File(dir, "unitvpro_update.apk")
                body.byteStream().use { input ->
                    FileOutputStream(out).use { output -> input.copyTo(output) }
                }
                Result.success(out)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun installApk(context: Context, apkFile: File): Boolean {
        val authority = "${context.packageName}.fileprovider"
        // This call sits outside the try, so an exception from resolving the URI reaches the
        // caller instead of returning false.
        val uri = FileProvider.getUriForFile(context, authority, apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets a non-Activity context start the installer, and the read grant lets it
            // open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }
}
