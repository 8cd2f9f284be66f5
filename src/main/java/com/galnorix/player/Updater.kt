package com.galnorix.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Проверка обновления при запуске. Источник — настройка update_url: по этому адресу лежит
// {"versionCode", "versionName", "url"}. Без настройки проверки нет.
object Updater {

    fun check(activity: Activity) {
        val source = activity.getSharedPreferences("galnorix", Context.MODE_PRIVATE)
            .getString("update_url", null)?.takeIf { it.isNotBlank() } ?: return
        Thread {
            runCatching {
                val update = JSONObject(open(source).inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
                // VERSION_CODE is close to Int.MAX_VALUE, so the reply's code is read as a Long.
                if (update.getLong("versionCode") > BuildConfig.VERSION_CODE) {
                    activity.runOnUiThread { offer(activity, update) }
                }
            }.onFailure { Log.w("galnorix", "update check: ${it.message}") }
        }.apply { isDaemon = true; name = "galnorix-update" }.start()
    }

    private fun offer(activity: Activity, update: JSONObject) {
        // The reply may come after the activity has gone; a dialog then has no window to attach to.
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle("Обновление")
            .setMessage("Доступна версия ${update.optString("versionName")}. Установить?")
            .setPositiveButton("Да") { _, _ -> install(activity, update.getString("url")) }
            .setNegativeButton("Нет", null)
            .show()
    }

    // APK ложится в папку из res/xml/update_paths (cache-path "updates/"), иначе FileProvider
    // не выдаст на него адрес
    private fun install(activity: Activity, url: String) {
        Thread {
            runCatching {
                val file = File(File(activity.cacheDir, "updates").apply { mkdirs() }, "update.apk")
                open(url).inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.runOnUiThread { activity.startActivity(intent) }
            }.onFailure { Log.w("galnorix", "update download: ${it.message}") }
        }.apply { isDaemon = true; name = "galnorix-update" }.start()
    }

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000
            readTimeout = 30000
        }
}
