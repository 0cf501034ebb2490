package net.lorvinia.app.core

import net.lorvinia.app.data.RoutingProfile
import net.lorvinia.app.data.Server
import org.json.JSONArray
import org.json.JSONObject

/** Конфигурация ядра Xray из сервера и профиля маршрутизации. */
object XrayConfig {
    /**
     * Без профиля (или с выключенной маршрутизацией) всё идёт через прокси. Что не попало ни в
     * одно правило, уходит в первый outbound: proxy при GlobalProxy, иначе direct.
     */
    fun build(server: Server, profile: RoutingProfile?): String {
        val proxy = outbound(server).put("tag", "proxy")
        val direct = JSONObject().put("tag", "direct").put("protocol", "freedom")
        val block = JSONObject().put("tag", "block").put("protocol", "blackhole")
        val rules = JSONArray()
        val config = JSONObject().put("log", JSONObject().put("loglevel", "warning"))
        if (profile != null) {
            for (tag in profile.routeOrder) {
                val (sites, ips) = when (tag) {
                    "block" -> profile.blockSites to profile.blockIp
                    "direct" -> profile.directSites to profile.directIp
                    "proxy" -> profile.proxySites to profile.proxyIp
                    else -> continue
                }
                if (sites.isNotEmpty()) rules.put(rule(tag, "domain", sites))
                if (ips.isNotEmpty()) rules.put(rule(tag, "ip", ips))
            }
            val domestic = JSONObject().put("address", profile.domesticDoh).put("domains", JSONArray(profile.directSites))
            config.put("dns", JSONObject().put("servers", JSONArray().put(profile.remoteDoh).put(domestic).put(profile.domesticDnsIp)))
        }
        val outbounds = if (profile?.globalProxy == false) listOf(direct, proxy, block) else listOf(proxy, direct, block)
        return config
            .put("outbounds", JSONArray(outbounds))
            .put("routing", JSONObject().put("domainStrategy", profile?.domainStrategy ?: "AsIs").put("rules", rules))
            .toString()
    }

    private fun rule(tag: String, key: String, values: List<String>) =
        JSONObject().put("type", "field").put("outboundTag", tag).put(key, JSONArray(values))

    private fun outbound(s: Server): JSONObject {
        val p = s.params
        val peer = JSONObject().put("address", s.address).put("port", s.port)
        val settings = when (s.protocol) {
            "vless" -> JSONObject().put("vnext", JSONArray().put(peer.put("users", JSONArray().put(
                JSONObject().put("id", s.user).put("encryption", p["encryption"] ?: "none").put("flow", p["flow"]),
            ))))
            "vmess" -> JSONObject().put("vnext", JSONArray().put(peer.put("users", JSONArray().put(
                JSONObject().put("id", s.user).put("security", p["scy"] ?: "auto"),
            ))))
            "ss" -> JSONObject().put("servers", JSONArray().put(peer.put("method", s.user).put("password", s.password)))
            "tuic" -> JSONObject().put("servers", JSONArray().put(
                peer.put("uuid", s.user).put("password", s.password).put("congestion_control", p["congestion_control"]),
            ))
            else -> JSONObject().put("servers", JSONArray().put(peer.put("password", s.user)))
        }
        val out = JSONObject()
            .put("protocol", if (s.protocol == "ss") "shadowsocks" else s.protocol)
            .put("settings", settings)
        if (s.protocol == "ss") return out
        val quic = s.protocol == "hysteria2" || s.protocol == "tuic"
        val security = p["security"] ?: if (quic || s.protocol == "trojan") "tls" else "none"
        val network = p["type"] ?: "tcp"
        val stream = JSONObject().put("network", network).put("security", security)
        val tls = JSONObject().put("serverName", p["sni"]).put("fingerprint", p["fp"])
        when (security) {
            "tls" -> stream.put("tlsSettings", tls.put("alpn", p["alpn"]?.let { JSONArray(it.split(',')) }))
            "reality" -> stream.put("realitySettings", tls.put("publicKey", p["pbk"]).put("shortId", p["sid"]))
        }
        when (network) {
            "ws", "httpupgrade", "xhttp" ->
                stream.put("${network}Settings", JSONObject().put("path", p["path"]).put("host", p["host"]))
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", p["serviceName"]))
        }
        return out.put("streamSettings", stream)
    }
}
