/*
 * Checks that Server.parse maps a share link of each scheme to the expected Server and returns
 * null for other lines, and that toJson and fromJson round-trip a parsed server. The VLESS and
 * Trojan links come from SubServer fixtures, and b64 encodes the inline payloads.
 */
package net.lorvinia.app.data

import net.lorvinia.app.SubServer
import net.lorvinia.app.b64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    @Test
    fun parsesEachScheme() {
        // VMess links hold base64 JSON; ps becomes the name, and net, tls and path become the
        // type, security and path params.
        val vmess = b64("""{"v":"2","ps":"Москва","add":"vm.example","port":443,"id":"uuid-1","net":"ws","tls":"tls","path":"/ws"}""")
        // Shadowsocks appears in both layouts: an encoded method:password before a bracketed IPv6
        // host, and the whole method:password@host:port encoded. hy2 maps to hysteria2, and tuic
        // splits uuid:password.
        val cases = mapOf(
            SubServer.VLESS to Server(
                "vless", "Germany VLESS", "vless.example", 443, "11111111-2222-3333-4444-555555555555",
                params = mapOf("type" to "tcp", "security" to "reality", "sni" to "www.example.com", "fp" to "chrome",
                    "pbk" to "KEY", "sid" to "ab", "flow" to "xtls-rprx-vision"),
            ),
            "vmess://$vmess" to Server("vmess", "Москва", "vm.example", 443, "uuid-1",
                params = mapOf("type" to "ws", "security" to "tls", "path" to "/ws")),
            SubServer.TROJAN to Server("trojan", "Finland", "trojan.example", 8443, "secret",
                params = mapOf("security" to "tls", "sni" to "t.example")),
            "ss://${b64("aes-256-gcm:pass")}@[2001:db8::1]:8388#SS" to Server("ss", "SS", "2001:db8::1", 8388, "aes-256-gcm", "pass"),
            "ss://${b64("chacha20-ietf-poly1305:pw@ss.example:1234")}#Old" to
                Server("ss", "Old", "ss.example", 1234, "chacha20-ietf-poly1305", "pw"),
            "hysteria2://pw@hy.example:443?sni=hy.example#Hy" to Server("hysteria2", "Hy", "hy.example", 443, "pw",
                params = mapOf("sni" to "hy.example")),
            "hy2://pw@hy.example:443/#Hy" to Server("hysteria2", "Hy", "hy.example", 443, "pw"),
            "tuic://uuid-2:pw@tuic.example:443?congestion_control=bbr#T" to Server("tuic", "T", "tuic.example", 443, "uuid-2", "pw",
                mapOf("congestion_control" to "bbr")),
        )
        // The link doubles as the failure message, so a failing assertion names its case.
        for ((link, server) in cases) assertEquals(link, server, Server.parse(link))
    }

    @Test
    fun otherLinesAreNoServer() {
        // A routing line, plain URLs, unsupported socks and a vless link without a port all give
        // null.
        for (line in listOf("autorouting/onadd/https://r.example", "https://example.com", "socks://u@h:1", "vless://id@host", "просто текст")) {
            assertNull(line, Server.parse(line))
        }
    }

    @Test
    fun jsonKeepsEveryField() {
        val server = Server.parse(SubServer.VLESS)!!
        assertEquals(server, Server.fromJson(server.toJson()))
    }
}
