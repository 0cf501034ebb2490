/*
 * Downloads a subscription over HTTP and builds a SubscriptionResult from it. The body is decoded
 * (plain or base64), split into trimmed non-empty lines, and each line is offered to Server.parse.
 * Response headers supply the title, traffic, expiry and links. The routing URL falls back from
 * the autorouting header, to an autorouting/onadd/ line in the body, to DEFAULT_ROUTING.
 */
package net.lorvinia.app.data

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL

/**
 * Загрузка подписки по URL.
 * Поддерживает base64-тело, base64-заголовок profile-title, строку autorouting/onadd/ в теле
 * и subscription-userinfo в заголовке.
 */
object Subscription {
    const val DEFAULT_ROUTING = "https://routing.vpnapp.example/profile.json"
    const val USER_AGENT = "INTI-Android/0.1"

    /** Блокирующая загрузка. */
    fun fetch(url: String): SubscriptionResult {
        val conn = URL(url.trim()).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("User-Agent", USER_AGENT)
        conn.setRequestProperty("Accept", "*/*")
        try {
            val status = conn.responseCode
            // error throws IllegalStateException, so a non-2xx status ends the call before the
            // body is read, and finally still disconnects.
            if (status !in 200..299) error("Сервер подписки ответил $status")

            val body = conn.inputStream.bufferedReader().readText()
            // A missing header gives null, and orEmpty turns it into "", which the ifBlank
            // fallbacks below rely on.
            val header = { name: String -> conn.getHeaderField(name).orEmpty() }

            val decoded = decodeBody(body)
            val lines = decoded.lines().map { it.trim() }.filter { it.isNotEmpty() }
            val servers = lines.mapNotNull { Server.parse(it) }
            // Only the first matching line counts, and everything after the marker is kept, e.g.
            // "x/autorouting/onadd/abc" yields "abc".
            val urlRouting = lines.firstOrNull { "autorouting/onadd/" in it }
                ?.substringAfter("autorouting/onadd/") ?: ""

            val info = parseUserInfo(header("subscription-userinfo"))

            return SubscriptionResult(
                title = decodeTitle(header("profile-title")).ifBlank { "INTI" },
                servers = servers,
                expireAt = info["expire"]?.takeIf { it > 0 },
                usedBytes = (info["download"] ?: 0L) + (info["upload"] ?: 0L),
                supportUrl = header("support-url"),
                webPageUrl = header("profile-web-page-url"),
                routingUrl = header("autorouting").ifBlank { urlRouting }.ifBlank { DEFAULT_ROUTING },
            )
        } finally {
            conn.disconnect()
        }
    }

    private fun decodeBody(body: String): String {
        val trimmed = body.trim()
        // Уже открытый список (есть vless://-подобные строки) — отдаём как есть.
        if ("://" in trimmed) return trimmed
        // Иначе — base64, раскодируем целиком.
        return try {
            String(Base64.decode(trimmed, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            // Input that is not valid base64 is returned as trimmed text instead of failing the
            // fetch.
            trimmed
        }
    }

    private fun decodeTitle(v: String): String =
        if (v.startsWith("base64:")) {
            // Nothing here catches IllegalArgumentException, so a malformed base64 title
            // propagates out of fetch.
            String(Base64.decode(v.removePrefix("base64:"), Base64.DEFAULT), Charsets.UTF_8)
        } else v

    private fun parseUserInfo(v: String): Map<String, Long> = v
        .split(";")
        .mapNotNull {
            val p = it.trim().split("=", limit = 2)
            // Parts without "=" are dropped and non-numeric values become 0, so "upload=5;
            // expire=x" gives upload 5 and expire 0. With duplicate keys, toMap keeps the last
            // value.
            if (p.size == 2) p[0].trim() to (p[1].trim().toLongOrNull() ?: 0L) else null
        }
        .toMap()
}
