/*
 * Serves a subscription from a local SubServer and checks what Subscription.fetch reads from it.
 * Servers come from the body, the title from profile-title, usedBytes from upload plus download
 * (10 + 20 = 30), no expiry from expire=0, and routingUrl from the autorouting/onadd line.
 */
package net.lorvinia.app.data

import net.lorvinia.app.SubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    @Test
    fun plainBodyRoutingLineAndHeaders() = SubServer().use { http ->
        http.serve(
            "/plain",
            "${SubServer.TROJAN}\nautorouting/onadd/https://r.example/p.json\n".toByteArray(),
            mapOf("subscription-userinfo" to "upload=10; download=20; expire=0; total", "profile-title" to "Plain"),
        )
        http.serve("/bare", SubServer.TROJAN.toByteArray())
        // The padded URL must be trimmed before it is fetched.
        val plain = Subscription.fetch(" ${http.url("/plain")} ")
        assertEquals(listOf("Finland"), plain.servers.map { it.name })
        assertEquals("Plain", plain.title)
        assertEquals(30L, plain.usedBytes)
        assertNull(plain.expireAt)
        assertEquals("https://r.example/p.json", plain.routingUrl)
        val bare = Subscription.fetch(http.url("/bare"))
        // With no headers and no routing line, fixed defaults fill the title and routingUrl.
        assertEquals("INTI", bare.title)
        assertEquals(Subscription.DEFAULT_ROUTING, bare.routingUrl)
    }
}
