/*
 * Works out a loudness correction for each track, caches it and keeps a readable status line for
 * the player. A Session is built for a URI and track and sets the time range to analyse. On gain()
 * it looks up the loudness table by an id made of source key, track, range, method and VERSION,
 * and the row must also match the file's size and modified time. On a miss it runs the caller's
 * analysis, the native analysis, or the SourceLoudness fallback for pcm, and stores only usable
 * results. The parsed key=value result sets outputGain, measured and the shared debug text;
 * sourceKey makes the cache keys and the debugRows keys match.
 */
package com.galnorix.player

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.util.Locale
import java.util.concurrent.Future
import kotlin.math.pow

object Normalization {
    /**
     * Part of every cache id, so changing it makes all existing rows miss.
     */
    private const val VERSION = 4
    @Volatile var current: Session? = null
    /**
     * Last status line; each Session writes it, so it reflects whichever session ran last.
     */
    @Volatile var debug = "Нормализация: выкл."

    fun sourceKey(uri: Uri): String {
        // Drops the query, then re-adds the other parameters in sorted name order, so URIs that
        // differ only in parameter order or in the listed parameters give the same key; e.g.
        // ?b=2&name=x&a=1 becomes ?a=1&b=2.
        val clean = uri.buildUpon().clearQuery()
        uri.queryParameterNames.sorted().filter {
            it !in setOf("read_scope", "disc_album", "audio_variant", "audio_label", "chapter_ms", "chapter_title", "name")
        }.forEach { name -> uri.getQueryParameters(name).forEach { clean.appendQueryParameter(name, it) } }
        return clean.build().toString()
    }

    fun debugRows(context: Context): Map<String, String> {
        val values = mutableMapOf<String, String>()
        // Rows come in updated order, so a later row overwrites the label of an earlier row that
        // maps to the same key.
        IndexDb.database(context).rawQuery("SELECT source, result FROM loudness ORDER BY updated", null).use {
            while (it.moveToNext()) {
                val source = it.getString(0)
                val text = describe(fields(it.getString(1)))
                values[source] = text
                // Also files the row under the key of its iso file or its source parameter, and
                // marks non-album results as belonging to the last analysed track.
                val uri = Uri.parse(source)
                (uri.getQueryParameter("iso")?.let { path -> Uri.fromFile(File(path)) }
                    ?: uri.getQueryParameter("source")?.let { exact -> Uri.parse(exact) })
                    ?.let { exact -> values[sourceKey(exact)] = if (fields(it.getString(1))["scope"] == "album") text else "$text (последний трек)" }
            }
        }
        return values
    }

    /**
     * Parses key=value lines; the value is everything after the first '=', and a repeated key
     * keeps its last value.
     */
    private fun fields(text: String) = text.lineSequence().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
    private fun describe(values: Map<String, String>): String {
        if (values["status"] == "unavailable") return "Норм.: без коррекции (${values["reason"].orEmpty()})"
        if (values["status"] == "silent") return "Норм.: тишина, 0 dB"
        val loudness = values["loudness"]?.toDoubleOrNull() ?: return "Норм.: без данных"
        // Clamped to ±10 dB, the same range used when the gain is applied.
        val gain = values["gain_db"]?.toDoubleOrNull()?.coerceIn(-10.0, 10.0) ?: 0.0
        if (values["status"] == "dialnorm") return String.format(Locale.ROOT, "Норм.: Dolby ≈ %.1f LUFS · %+.0f dB", loudness, gain)
        val scope = if (values["scope"] == "album") "альбом ≈" else "исходник ≈"
        return String.format(Locale.ROOT, "Норм.: %s %.1f LUFS · %+.1f dB", scope, loudness, gain)
    }

    class Session(private val context: Context, uri: Uri, private val track: Int, startMs: Long, endMs: Long, private val preparation: Future<*>? = null, private val hasVideo: Boolean = false) {
        /**
         * Whole-disc playback means disc_album is set and there is no cue_part; the range then
         * runs from 0 to the duration parameter, or to Long.MAX_VALUE when that is missing or not
         * positive.
         */
        private val album = uri.getQueryParameter("disc_album") != null && uri.getQueryParameters("cue_part").isEmpty()
        val startMs = if (album) 0L else startMs
        val endMs = if (album) uri.getQueryParameter("duration")?.toLongOrNull()?.takeIf { it > 0L } ?: Long.MAX_VALUE else endMs
        /**
         * Files with video never get correction, whatever the preference says.
         */
        val enabled = !hasVideo && context.getSharedPreferences("galnorix", Context.MODE_PRIVATE).getBoolean("normalization_enabled", false)
        private val source = sourceKey(uri)
        /**
         * Modified time of the local file or iso image, or 0 when neither applies, so such rows
         * match on size alone.
         */
        private val modified = (if (uri.scheme == "file") uri.path else uri.getQueryParameter("iso"))
            ?.let { File(it).lastModified() } ?: 0L
        var outputGain = 1f
            private set
        var measured = false
            private set
        private var result: Map<String, String>? = null
        /**
         * Set by the caller before gain(); when positive it caps the end of the analysed range.
         */
        var containerDurationMs = 0L

        init {
            debug = if (hasVideo) "Норм.: без коррекции — файл с видео" else if (enabled) "Нормализация: анализ…" else "Нормализация: выкл."
        }
        /**
         * Any exception resets to unity gain and stores the message in debug instead of being
         * thrown.
         */
        fun gain(fd: Int, kind: String, container: String = "raw", analysis: (() -> String?)? = null): Float = try { measure(fd, kind, container, analysis) }
            catch (e: Exception) { outputGain = 1f; measured = false; debug = "Норм.: без коррекции (${e.message})"; 1f }

        private fun measure(fd: Int, kind: String, container: String, analysis: (() -> String?)?): Float {
            // Reset first so an early return leaves no gain from an earlier call.
            outputGain = 1f
            measured = false
            if (!enabled) return 1f
            val method = if (kind == "dolby") "dialnorm" else "source"
            val id = "$source|$track|$startMs|$endMs|$method|$VERSION"
            // Uses statSize, or -1 if it can't be read; a changed size or modified time misses the
            // cache.
            val size = runCatching { ParcelFileDescriptor.fromFd(fd).use { it.statSize } }.getOrDefault(-1L)
            val database = IndexDb.database(context)
            var cached: String? = null
            database.rawQuery("SELECT result FROM loudness WHERE id=? AND size=? AND modified=?", arrayOf(id, size.toString(), modified.toString())).use {
                if (it.moveToFirst()) cached = it.getString(0)
            }
            if (cached == null) {
                val effectiveEnd = if (containerDurationMs > 0L) minOf(endMs, containerDurationMs) else endMs
                // Tries the caller's analysis first, then native loudness analysis, or the Dolby
                // dialnorm read for dolby.
                var analyzed = analysis?.invoke() ?: if (kind != "dolby") GalnorixNative.loudnessAnalyze(fd, kind, container, startMs, effectiveEnd) else GalnorixNative.loudnessDolby(fd, container)
                // For pcm, an unavailable native result falls back to SourceLoudness, which stops
                // once preparation is cancelled.
                if (kind == "pcm" && analysis == null && fields(analyzed ?: "")["status"] == "unavailable")
                    analyzed = SourceLoudness.analyze(fd, track, startMs, effectiveEnd) { preparation?.isCancelled == true }
                cached = if (album) "${analyzed.orEmpty()}\nscope=album" else analyzed
                // A cancelled analysis is neither cached nor applied.
                if (preparation?.isCancelled == true) return 1f
                // Only usable outcomes are stored, so other results are analysed again next time.
                if (fields(cached ?: "")["status"] in setOf("estimate", "silent", "dialnorm"))
                    database.insertWithOnConflict("loudness", null, ContentValues().apply {
                put("id", id)
                put("source", source)
                put("size", size)
                put("modified", modified)
                put("result", cached)
                put("updated", System.currentTimeMillis()) }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            val values = fields(cached ?: "")
            measured = values["status"] in setOf("estimate", "dialnorm")
            result = values
            debug = describe(values)
            Log.i("galnorix", debug)
            val gainDb = values["gain_db"]?.toDoubleOrNull()?.takeIf { it.isFinite() } ?: return 1f
            // Converts dB to linear amplitude as 10^(dB/20), so -6 dB gives about 0.501. Dolby
            // output stays at 1, and its gain is returned by dolbyGain instead.
            outputGain = if (kind == "dolby") 1f else 10.0.pow(gainDb.coerceIn(-10.0, 10.0) / 20.0).toFloat()
            return outputGain
        }

        fun dolbyGain(fd: Int, container: String = "mp4"): Int {
            gain(fd, "dolby", container)
            // Whole dB clamped to ±10, or 0 when absent or not an integer.
            return result?.get("gain_db")?.toIntOrNull()?.coerceIn(-10, 10) ?: 0
        }
    }
}
