package net.lorvinia.app.data

import android.net.Uri
import android.util.Base64
import org.json.JSONObject

/**
 * Сервер из ссылки подписки. user — id (vless, vmess, tuic), пароль (trojan, hysteria2) или метод
 * шифрования (ss); password — пароль ss и tuic; params — параметры ссылки.
 */
data class Server(
    val protocol: String,
    val name: String,
    val address: String,
    val port: Int,
    val user: String,
    val password: String = "",
    val params: Map<String, String> = emptyMap(),
) {
    fun toJson(): JSONObject = JSONObject()
        .put("protocol", protocol)
        .put("name", name)
        .put("address", address)
        .put("port", port)
        .put("user", user)
        .put("password", password)
        .put("params", JSONObject(params))

    companion object {
        private val PROTOCOLS = setOf("vless", "vmess", "trojan", "ss", "hysteria2", "tuic")

        fun fromJson(o: JSONObject): Server {
            val params = o.getJSONObject("params")
            return Server(
                protocol = o.getString("protocol"),
                name = o.getString("name"),
                address = o.getString("address"),
                port = o.getInt("port"),
                user = o.getString("user"),
                password = o.getString("password"),
                params = params.keys().asSequence().associateWith { params.getString(it) },
            )
        }

        /** null для строки, что не ссылка одной из шести схем. */
        fun parse(line: String): Server? = runCatching {
            val protocol = line.substringBefore("://").lowercase().let { if (it == "hy2") "hysteria2" else it }
            if (protocol !in PROTOCOLS || "://" !in line) return null
            val link = line.substringAfter("://").substringBefore('#')
            val name = Uri.decode(line.substringAfter('#', ""))
            if (protocol == "vmess") return vmess(JSONObject(base64(link)))
            val params = link.substringAfter('?', "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to Uri.decode(it.substringAfter('=')) }
            var rest = link.substringBefore('?').trimEnd('/')
            // ss://base64(method:password@host:port) — старая запись без @ снаружи
            if (protocol == "ss" && '@' !in rest) rest = base64(rest)
            var user = Uri.decode(rest.substringBeforeLast('@'))
            if (protocol == "ss" && ':' !in user) user = base64(user)
            val hostPort = rest.substringAfterLast('@')
            val split = protocol == "ss" || protocol == "tuic"
            Server(
                protocol = protocol,
                name = name,
                address = hostPort.substringBeforeLast(':').removeSurrounding("[", "]"),
                port = hostPort.substringAfterLast(':').toInt(),
                user = if (split) user.substringBefore(':') else user,
                password = if (split) user.substringAfter(':') else "",
                params = params,
            )
        }.getOrNull()

        private fun vmess(j: JSONObject) = Server(
            protocol = "vmess",
            name = j.optString("ps"),
            address = j.getString("add"),
            port = j.getString("port").toInt(),
            user = j.getString("id"),
            params = mapOf(
                "type" to j.optString("net"),
                "security" to j.optString("tls"),
                "scy" to j.optString("scy"),
                "sni" to j.optString("sni"),
                "fp" to j.optString("fp"),
                "alpn" to j.optString("alpn"),
                "host" to j.optString("host"),
                "path" to j.optString("path"),
            ).filterValues { it.isNotEmpty() },
        )

        private fun base64(s: String) =
            String(Base64.decode(s.replace('-', '+').replace('_', '/'), Base64.DEFAULT), Charsets.UTF_8)
    }
}
