/*
 * Keeps app state in SharedPreferences and mirrors it as an AppState in a StateFlow that load()
 * rebuilds from the stored keys. select and setRoutingEnabled write one key and patch the flow in
 * place. update fetches the subscription on the IO dispatcher, stores it, then tries the routing
 * profile and geo files before reloading the whole state. The geo files live under filesDir/geo:
 * ensureGeoFiles seeds them from assets, and updateGeo replaces them only after a sha256 match.
 */
package net.lorvinia.app.data

import android.content.Context

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONArray

/**
 * Состояние приложения в SharedPreferences. Подписка обновляется тут же.
 */
class Store(private val ctx: Context) {
    private val prefs = ctx.getSharedPreferences("inti", Context.MODE_PRIVATE)
    /**
     * load() runs during construction and reads prefs, so prefs must be declared above this field.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<AppState> = _state

    /**
     * mkdirs runs on every access, so the directory exists before any file in it is opened.
     */
    val geoDir: File get() = File(ctx.filesDir, "geo").apply { mkdirs() }

    private fun load(): AppState {
        // Malformed stored JSON yields an empty server list instead of throwing.
        val servers = runCatching {
            val arr = JSONArray(prefs.getString("servers", "[]"))
            (0 until arr.length()).map { Server.fromJson(arr.getJSONObject(it)) }
        }.getOrDefault(emptyList())
        val routing = routingProfile()
        // selected is clamped into the server range. With 3 servers, a stored 5 becomes 2. With
        // none, the range is 0..0, giving 0. An expire of 0 becomes null.
        return AppState(
            subscriptionUrl = prefs.getString("sub_url", "") ?: "",
            title = prefs.getString("title", "") ?: "",
            servers = servers,
            selected = prefs.getInt("selected", 0).coerceIn(0, (servers.size - 1).coerceAtLeast(0)),
            expireAt = prefs.getLong("expire", 0).takeIf { it > 0 },
            usedBytes = prefs.getLong("used", 0),
            supportUrl = prefs.getString("support", "") ?: "",
            webPageUrl = prefs.getString("web", "") ?: "",
            routingEnabled = prefs.getBoolean("routing_on", true),
            routingName = routing?.name ?: "",
            updatedAt = prefs.getLong("updated", 0),
        )
    }

    /**
     * Returns null when the key is absent or parsing throws.
     */
    fun routingProfile(): RoutingProfile? =
        prefs.getString("routing", null)?.let { runCatching { RoutingProfile.parse(it) }.getOrNull() }

    /**
     * getOrNull gives null for an empty list or an out-of-range index.
     */
    fun selectedServer(): Server? = _state.value.servers.getOrNull(_state.value.selected)

    fun select(i: Int) {
        // The index is stored unclamped here. load clamps it on the next read.
        prefs.edit().putInt("selected", i).apply()
        _state.value = _state.value.copy(selected = i)
    }

    fun setRoutingEnabled(on: Boolean) {
        prefs.edit().putBoolean("routing_on", on).apply()
        _state.value = _state.value.copy(routingEnabled = on)
    }

    /** Обновить подписку (сервера + маршрутизация). Бросает ошибку при неудаче. */
    suspend fun update(url: String = _state.value.subscriptionUrl): Unit = withContext(Dispatchers.IO) {
        // Both checks throw before any key is written, so a failed update leaves the stored state
        // untouched.
        require(url.isNotBlank()) { "Нет адреса подписки" }
        val sub = Subscription.fetch(url)
        if (sub.servers.isEmpty()) error("В подписке нет ключей")
        // держим выбор пользователя, если такой сервер остался
        val keep = selectedServer()?.let { s -> sub.servers.indexOfFirst { it.name == s.name } }
        prefs.edit()
            .putString("sub_url", url.trim())
            .putString("title", sub.title)
            .putString("servers", JSONArray(sub.servers.map { it.toJson() }).toString())
            .putInt("selected", (keep ?: -1).coerceAtLeast(0))
            .putLong("expire", sub.expireAt ?: 0)
            .putLong("used", sub.usedBytes)
            .putString("support", sub.supportUrl)
            .putString("web", sub.webPageUrl)
            .putLong("updated", System.currentTimeMillis())
            .apply()
        // профиль маршрутизации — best-effort
        runCatching {
            val profile = RoutingProfile.fetch(sub.routingUrl)
            // The old profile is read before it is overwritten, so the comparison uses the
            // previous lastUpdated.
            val previous = routingProfile()
            prefs.edit().putString("routing", profile.raw).apply()
            if (previous == null || profile.lastUpdated > previous.lastUpdated) {
                updateGeo(profile) // свежий профиль — свежие гео-базы
            }
        }
        // apply updates the in-memory prefs at once, so load sees every value just written.
        _state.value = load()
    }

    /** Качает geoip/geosite с проверкой sha256. Best-effort. */
    private fun updateGeo(p: RoutingProfile) {
        // Each file has its own runCatching, so a failure on geoip does not stop geosite.
        for ((url, name) in listOf(p.geoipUrl to "geoip.dat", p.geositeUrl to "geosite.dat")) {
            if (url.isBlank()) continue
            runCatching {
                // Only the first 64 characters are kept, the length of a hex SHA-256 string, to
                // compare with sha256() output.
                val sha = httpText("$url.sha256").trim().take(64)
                val target = File(geoDir, name)
                if (target.exists() && sha256(target) == sha) return@runCatching // актуально
                val tmp = File(geoDir, "$name.tmp")
                httpToFile(url, tmp)
                // Downloading into a temp file means a partial or mismatched download never
                // replaces the target. A mismatch deletes the temp file.
                if (sha256(tmp) == sha) tmp.renameTo(target) else tmp.delete()
            }
        }
    }

    /** Первый запуск: кладём geoip/geosite из assets. */
    fun ensureGeoFiles() {
        for (name in listOf("geoip.dat", "geosite.dat")) {
            val target = File(geoDir, name)
            // Only missing files are copied, so downloaded updates are never overwritten by the
            // assets.
            if (!target.exists()) {
                ctx.assets.open(name).use { input ->
                    target.outputStream().use { input.copyTo(it) }
                }
            }
        }
    }

    private fun httpText(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 20_000
        c.setRequestProperty("User-Agent", Subscription.USER_AGENT)
        return try { c.inputStream.bufferedReader().readText() } finally { c.disconnect() }
    }

    private fun httpToFile(url: String, out: File) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        // The read timeout is longer than in httpText because this fetches whole data files.
        c.readTimeout = 60_000
        c.setRequestProperty("User-Agent", Subscription.USER_AGENT)
        try {
            c.inputStream.use { i -> out.outputStream().use { o -> i.copyTo(o) } }
        } finally { c.disconnect() }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { i ->
            val buf = ByteArray(65536)
            // read returns -1 at end of stream, which ends the loop.
            while (true) { val n = i.read(buf); if (n <= 0) break; md.update(buf, 0, n) }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
