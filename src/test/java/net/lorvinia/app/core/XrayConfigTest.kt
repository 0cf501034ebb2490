/*
 * Parses the JSON string from XrayConfig.build back into a JSONObject and checks its outbounds,
 * routing rules and dns section through the shared config and outbound helpers. One test walks
 * every supported scheme and flattens the first outbound into its protocol plus credentials.
 * Another feeds a routing profile whose route order and GlobalProxy flag decide the rule order and
 * the first outbound, and the last checks the output with no profile.
 */
package net.lorvinia.app.core

import net.lorvinia.app.data.RoutingProfile
import net.lorvinia.app.data.Server
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class XrayConfigTest {
    /**
     * VLESS fixture with Reality over gRPC; pbk and serviceName come back as
     * realitySettings.publicKey and grpcSettings.serviceName.
     */
    private val vless = Server(
        "vless", "V", "v.example", 443, "id-1",
        params = mapOf("security" to "reality", "sni" to "sni.example", "pbk" to "KEY", "sid" to "ab", "flow" to "xtls-rprx-vision",
            "type" to "grpc", "serviceName" to "svc"),
    )

    private fun config(server: Server, profile: RoutingProfile? = null) = JSONObject(XrayConfig.build(server, profile))

    private fun JSONObject.outbound(i: Int) = getJSONArray("outbounds").getJSONObject(i)

    @Test
    fun proxyOutboundForEachScheme() {
        val v = config(vless).outbound(0)
        assertEquals("proxy", v.getString("tag"))
        val user = v.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0)
        assertEquals("id-1 xtls-rprx-vision", user.getString("id") + " " + user.getString("flow"))
        val stream = v.getJSONObject("streamSettings")
        assertEquals("KEY", stream.getJSONObject("realitySettings").getString("publicKey"))
        assertEquals("svc", stream.getJSONObject("grpcSettings").getString("serviceName"))
        val cases = mapOf(
            Server("vmess", "M", "m.example", 443, "id-2", params = mapOf("type" to "ws", "path" to "/ws")) to "vmess id-2",
            Server("trojan", "T", "t.example", 443, "pw") to "trojan pw tls",
            Server("ss", "S", "s.example", 8388, "aes-256-gcm", "pw") to "shadowsocks aes-256-gcm pw",
            Server("hysteria2", "H", "h.example", 443, "pw") to "hysteria2 pw tls",
            Server("tuic", "U", "u.example", 443, "id-3", "pw") to "tuic id-3 pw tls",
        )
        for ((server, expected) in cases) {
            val out = config(server).outbound(0)
            val settings = out.getJSONObject("settings")
            // The peer sits under vnext when that array exists (VLESS, VMess) and under servers
            // otherwise; optJSONArray gives null for a missing key, so the elvis falls through.
            val peer = (settings.optJSONArray("vnext") ?: settings.getJSONArray("servers")).getJSONObject(0)
            val user = peer.optJSONArray("users")?.getJSONObject(0)
            // Credentials live in different places for each protocol, so every candidate is
            // collected and null or empty ones are dropped below; a stream security of none counts
            // as absent.
            val fields = listOf(user?.optString("id"), peer.optString("method"), peer.optString("uuid"), peer.optString("password"),
                out.optJSONObject("streamSettings")?.optString("security")?.takeIf { it != "none" })
            assertEquals(server.address, peer.getString("address"))
            // Shadowsocks, for example, yields method aes-256-gcm and password pw with no user,
            // uuid or stream security, giving "shadowsocks aes-256-gcm pw"; the protocol name
            // differs from the ss scheme.
            assertEquals(expected, (listOf(out.getString("protocol")) + fields.filter { !it.isNullOrEmpty() }).joinToString(" "))
        }
    }

    @Test
    fun rulesFollowRouteOrderAndUnmatchedTrafficFollowsGlobalProxy() {
        val profile = RoutingProfile.parse(
            """{"RouteOrder": "proxy-block-direct", "GlobalProxy": false, "DomainStrategy": "IPIfNonMatch",
                "DirectSites": ["d.example"], "DirectIp": ["geoip:ru"], "ProxySites": ["p.example"], "BlockIp": ["geoip:private"]}""",
        )
        val c = config(vless, profile)
        val rules = c.getJSONObject("routing").getJSONArray("rules")
        // proxy-block-direct orders the rules by outbound tag in that sequence, with direct domain
        // rules ahead of direct ip rules.
        assertEquals(
            listOf("proxy domain", "block ip", "direct domain", "direct ip"),
            (0 until rules.length()).map { i -> rules.getJSONObject(i).let { it.getString("outboundTag") + " " + if (it.has("ip")) "ip" else "domain" } },
        )
        assertEquals("IPIfNonMatch", c.getJSONObject("routing").getString("domainStrategy"))
        // GlobalProxy false puts direct first, and Xray sends unmatched traffic to the first
        // outbound.
        assertEquals("direct", c.outbound(0).getString("tag"))
        assertEquals(profile.remoteDoh, c.getJSONObject("dns").getJSONArray("servers").getString(0))
    }

    @Test
    fun withoutProfileEverythingGoesThroughTheProxy() {
        val c = config(vless)
        // With no profile there are no rules, so the first outbound, proxy, takes all traffic.
        assertEquals("proxy", c.outbound(0).getString("tag"))
        assertEquals(0, c.getJSONObject("routing").getJSONArray("rules").length())
        assertFalse(c.has("dns"))
    }
}
