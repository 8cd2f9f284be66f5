package com.galnorix.player

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

// Поиск альбома и трека в Discogs по имени папки или файла. Ответы
// (в том числе пустые) держатся в небольшом кэше в памяти.
object Discogs {

    // Адрес по умолчанию; настройка discogs_api может указать другой сервер
    private const val API = "https://api.discogs.com"
    private const val UA = "galnoRix/1.0 +https://player.example"

    // Ключ приложения для Discogs
    private const val CONSUMER_KEY = "YOUR_DISCOGS_CONSUMER_KEY"
    private const val CONSUMER_SECRET = "YOUR_DISCOGS_CONSUMER_SECRET"

    // пауза между запросами, мс
    private const val SPACING = 1100L

    private var nextRequestAt = 0L
    private val gate = Any()

    /**
     * With access order on, this map evicts the least recently used entry once it holds more than
     * 32. Values may be null, meaning "searched, nothing found".
     */
    private val releases = object : LinkedHashMap<String, Release?>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Release?>): Boolean = size > 32
    }
    private val lines = object : LinkedHashMap<String, String?>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String?>): Boolean = size > 32
    }

    data class Release(
        val title: String,
        val artists: String,
        val year: String,
        val tracks: List<String>,
        val cover: String?
    ) {
        val line get() = buildString {
            if (artists.isNotBlank()) append(artists).append(" - ")
            append(title)
            if (year.isNotBlank()) append(" · ").append(year)
        }
    }

    // Для видеофайлов Discogs не спрашиваем
    private val VIDEO_EXTENSIONS = setOf(
        "mkv", "mp4", "avi", "mov", "webm", "3gp", "ts", "mts", "m2ts",
        "vob", "mpeg", "mpg", "flv", "f4v", "m2v", "asf"
    )
    /**
     * A name without an extension counts as supported.
     */
    fun supports(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() !in VIDEO_EXTENSIONS

    fun enabled(context: Context): Boolean =
        prefs(context).getBoolean("discogs_enabled", true)

    // Переключение заодно чистит сохранённые в базе теги
    fun setEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("discogs_enabled", on).apply()
        // Tags already stored in the base would not match the new setting. A failed delete is
        // ignored, and the switch is still saved.
        runCatching { IndexDb.database(context).delete("tags", null, null) }
    }

    // Релиз по имени папки. null, если в имени не осталось значимых слов.
    fun album(context: Context, name: String?): Release? {
        if (!enabled(context)) return null
        val query = query(name) ?: return null
        // слишком короткие и общие имена папок не ищем
        if (query.text.length < 3 || query.text in GENERIC) return null
        return cachedRelease(context, query)
    }

    fun albumLine(context: Context, name: String?): String? = album(context, name)?.line

    // Строка под треком — по имени файла
    fun trackLine(context: Context, name: String?): String? {
        if (name != null && !supports(name)) return null
        if (!enabled(context)) return null
        val query = query(name) ?: return null
        return cachedLine(context, query)
    }

    // Имя начинается с номера трека: "01.", "1 -", "2)", "a1 "
    fun numbered(name: String?): Boolean =
        name != null && TRACK_NUMBER.containsMatchIn(name)

    // Имя вида "Artist - Title": есть пробел, тире между буквами или цифрами
    // и больше одного значимого слова
    fun named(name: String?): Boolean {
        if (name == null) return false
        return name.any { it.isWhitespace() } &&
            DASH.containsMatchIn(name) &&
            words(name).size > 1
    }

    // Релиз по папке; если трека в нём нет, а имя файла само похоже на
    // "Artist - Title" — релиз по имени трека
    fun lookup(context: Context, album: String?, track: String?): Release? {
        if (track != null && !supports(track)) return null
        if (!enabled(context)) return null
        val release = this.album(context, album)
        if (track == null) return release
        if (release != null && trackTitle(release, track) != null) return release
        // A numbered name or one without "Artist - Title" shape is not searched, because its words
        // rarely identify a release.
        if (numbered(track) || !named(track)) return null
        val query = query(track) ?: return null
        val byTrack = cachedRelease(context, query)
        // A release found by track name is kept only if it contains the track, or if its artist
        // and title cover two thirds of the query.
        return if (byTrack != null && (trackTitle(byTrack, track) != null ||
                query.matches("${byTrack.artists} ${byTrack.title}"))
        ) byTrack else null
    }

    // Название трека из релиза, чьи слова совпадают с именем файла
    fun trackTitle(release: Release, track: String?): String? {
        if (track == null) return null
        val wanted = words(track)
        if (wanted.isEmpty()) return null
        return release.tracks.firstOrNull {
            val words = words(it)
            // A match works in either direction, so "Another Brick in the Wall" matches "Another
            // Brick in the Wall, Part 2".
            words.isNotEmpty() && (wanted.containsAll(words) || words.containsAll(wanted))
        }
    }

    fun cover(context: Context, release: Release): Bitmap? {
        val uri = release.cover ?: return null
        return runCatching {
            val connection = (URL(uri).openConnection() as HttpURLConnection).apply {
                setRequestProperty("User-Agent", UA)
                connectTimeout = 5000
                readTimeout = 10000
            }
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        }.onFailure { Log.w("galnorix", "discogs cover: ${it.message}") }.getOrNull()
    }

    private class Query(val text: String, val core: List<String>) {
        // Ответ подходит, если в нём есть не меньше двух третей ключевых слов
        fun matches(haystack: String): Boolean {
            // matches checks only the words outside brackets when there are any. score and the
            // search text still count bracketed words.
            val need = core.ifEmpty { words(text) }
            if (need.isEmpty()) return false
            val have = words(haystack)
            // This is an integer form of "at least two thirds". With 3 words, 2 are enough (6 >=
            // 6). With 4 words, 3 are needed (9 >= 8, while 6 < 8).
            return need.count { it in have } * 3 >= need.size * 2
        }

        // сколько слов запроса нашлось в ответе
        fun score(haystack: String): Int {
            val have = words(haystack)
            return words(text).count { it in have }
        }
    }

    // Скобки выкидываем вместе с содержимым; если без них остаётся меньше
    // двух слов, ищем по всем словам имени
    private fun query(name: String?): Query? {
        if (name == null) return null
        val all = words(name).distinct()
        if (all.isEmpty()) return null
        val core = words(BRACKETS.replace(name, " ")).distinct()
        return Query(
            text = (if (core.size < 2) all else core).joinToString(" "),
            core = core
        )
    }

    private fun cachedLine(context: Context, query: Query): String? {
        synchronized(lines) {
            if (lines.containsKey(query.text)) return lines[query.text]
        }
        val best = hit(context, query)
        val line = best?.optString("title")?.let(::display)?.takeIf { it.isNotEmpty() }?.let { title ->
            val year = best.optString("year").takeIf { it.isNotBlank() }
            if (year == null) title else "$title · $year"
        }
        // A null line is cached too, so a miss is not asked again.
        synchronized(lines) { lines[query.text] = line }
        return line
    }

    // Пустой ответ тоже кэшируется
    private fun cachedRelease(context: Context, query: Query): Release? {
        synchronized(releases) {
            // Use containsKey, not a null check, so a cached miss is not searched again. The
            // search runs outside the lock, so two threads may search the same text and the last
            // write wins.
            if (releases.containsKey(query.text)) return releases[query.text]
        }
        val release = search(context, query)
        synchronized(releases) { releases[query.text] = release }
        return release
    }

    // Из подходящих результатов поиска — тот, где совпало больше всего слов;
    // при равенстве — первый в выдаче
    private fun hit(context: Context, query: Query): JSONObject? {
        val response = get(
            context,
            "/database/search?type=release&per_page=10" +
                "&q=" + URLEncoder.encode(query.text, "UTF-8")
        ) ?: return null
        val results = response.optJSONArray("results") ?: return null
        return results.objects()
            .filter { query.matches(it.optString("title")) }
            .ifEmpty { return null }
            .maxBy { query.score(it.optString("title")) }
    }

    private fun search(context: Context, query: Query): Release? {
        val best = hit(context, query) ?: return null
        val id = best.optString("id").takeIf { it.isNotBlank() } ?: return null
        val full = get(context, "/releases/$id") ?: return null
        return parse(full)
    }

    private fun parse(json: JSONObject): Release? {
        val title = json.optString("title").let(::display).takeIf { it.isNotEmpty() } ?: return null
        val tracks = json.optJSONArray("tracklist")?.objects()
            .orEmpty()
            .filter { it.optString("type_") != "heading" }
            .map { it.optString("title") }
            .filter { it.isNotBlank() }
        val images = json.optJSONArray("images")?.objects().orEmpty()
        // Prefer the primary image and fall back to the first one. With no images, the release has
        // no cover.
        val cover = images.firstOrNull { it.optString("type") == "primary" }
            ?: images.firstOrNull()
        val artists = json.optJSONArray("artists")?.objects().orEmpty()
            .map { display(it.optString("name")) }
            .filter { it.isNotEmpty() }
            .joinToString(", ")
        // optInt gives 0 when the year is missing, and that is stored as an empty string.
        val year = json.optInt("year").takeIf { it > 0 }?.toString().orEmpty()
        return Release(
            title = title,
            artists = artists,
            year = year,
            tracks = tracks,
            cover = cover?.optString("uri")?.takeIf { it.isNotBlank() }
        )
    }

    // Запросы идут не чаще одного в SPACING мс, из каких бы потоков ни шли
    @Throws(InterruptedException::class)
    private fun awaitTurn() {
        val wait = synchronized(gate) {
            val now = System.currentTimeMillis()
            // The slot is reserved under the lock, but the sleep happens outside it, so other
            // threads can book later slots meanwhile. Three calls at the same moment wait 0, 1100
            // and 2200 ms.
            val at = maxOf(now, nextRequestAt)
            nextRequestAt = at + SPACING
            // The current time is read again, so time spent waiting for the lock is not slept a
            // second time.
            at - System.currentTimeMillis()
        }
        if (wait > 0) Thread.sleep(wait)
    }

    private fun get(context: Context, path: String): JSONObject? = runCatching {
        awaitTurn()
        val connection = (URL(prefs(context).getString("discogs_api", API) + path).openConnection() as HttpURLConnection).apply {
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept", "application/json")
            setRequestProperty(
                "Authorization",
                "Discogs key=$CONSUMER_KEY, secret=$CONSUMER_SECRET"
            )
            connectTimeout = 4000
            readTimeout = 8000
        }
        val code = connection.responseCode
        // On an error code the error body is read only for the log. errorStream may be null, and
        // the body then stays empty.
        val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
            ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        if (code !in 200..299) error("HTTP $code $body")
        JSONObject(body)
    }.onFailure { Log.w("galnorix", "discogs $path: ${it.message}") }.getOrNull()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("galnorix", Context.MODE_PRIVATE)

    // Убирает номера вида "(2)" и лишние пробелы
    private fun display(value: String): String {
        // This removes disambiguation suffixes, so "Nirvana (2)" becomes "Nirvana".
        return value.replace(Regex("\\s*\\(\\d+\\)"), " ")
            .replace(Regex("\\s+"), " ").trim()
    }

    // Все объекты массива, прочие элементы пропускаются
    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).mapNotNull { optJSONObject(it) }

    // Без расширения, диакритики, номера в начале и знаков препинания
    private fun clean(value: String): String {
        val bare = NOISE.replace(value, "")
        // NFD splits off the accents and the next line removes them, so "Beyoncé" becomes
        // "Beyonce".
        val folded = Normalizer.normalize(bare, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
        // The leading number is stripped only when a separator follows it, as in "01 - ", "3." or
        // "7_". A bare "01 Title" keeps its number until words() drops all-digit tokens.
        return folded.replace(Regex("^\\s*\\d+\\s*[-._]\\s*"), "")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
    }

    // Значимые слова названия/папки: длина, не число, не формат, не артикль
    private fun words(value: String): List<String> {
        // For "Pink Floyd - The Wall (2011 Remaster).flac" this gives [pink, floyd, wall]. The
        // extension, the year, "the" and "remaster" are all filtered out.
        return clean(value).lowercase().split(' ').filter {
            it.length > 2 && !it.all(Char::isDigit) && !RATE.matches(it) &&
                it !in FORMATS && !PARTICLES.matches(it)
        }
    }

    private val NOISE = Regex(
        "\\.(flac|wav|wave|mkv|mka|mp4|m4a|m4b|m4p|mp3|mp2|aac|ogg|oga|opus|dts|" +
            "dtshd|ac3|eac3|ec3|thd|truehd|avi|mov|webm|3gp|wma|amr|mha|mhas|alac|" +
            "aif|aiff|dff|dsf|wv|cue|iso|sacd|2ch|aob|m2ts|ts|vob|" +
            "flv|f4v|m2v|mpeg|mpg|asf)$",
        RegexOption.IGNORE_CASE
    )
    private val PARTICLES = Regex("^(the|a|an|feat|ft|vs|vol)$")

    // Номер трека в начале имени: "01.", "1 -", "2)", "a1 "
    private val TRACK_NUMBER = Regex("^\\s*(?:\\d{1,3}\\s*[._)-]|[a-dA-D]\\d{1,2}\\s)")
    private val DASH = Regex("[\\p{L}\\p{N}]\\s*[-–—]\\s*[\\p{L}\\p{N}]")

    // частота, разрядность, каналы, битрейт: по ним не ищем
    private val RATE = Regex("\\d+(khz|hz|bit|ch|kbps|mbps)$")

    // Общие имена папок, которые ничего не говорят об альбоме
    private val GENERIC = setOf(
        "music",
        "музыка",
        "downloads",
        "загрузки",
        "audio",
        "albums",
        "flac",
        "dsd",
        "new folder",
        "media",
        "music 2"
    )

    /**
     * This pattern handles one level of nested parentheses, for example "(Remaster (2011))".
     */
    private val BRACKETS = Regex("\\([^()]*(?:\\([^()]*\\)[^()]*)*\\)|\\[[^\\[\\]]*\\]")

    private val FORMATS = setOf(
        "flac", "wav", "wave", "iso", "sacd", "dsd", "dsd64", "dsd128", "dsf",
        "dff", "dts", "hires", "remaster", "remastered", "deluxe", "edition",
        "vinyl", "dvd", "digital", "mp3", "mfsl", "shm", "aiff", "aif",
        "alac", "aac", "ogg", "oga", "opus", "wv", "ape", "m4a", "m4b",
        "mkv", "mka", "mp4", "mov", "webm", "track", "tracks", "untitled",
        "test", "tests"
    )
}
