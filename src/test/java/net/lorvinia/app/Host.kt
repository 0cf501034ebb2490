package net.lorvinia.app

import android.os.Looper
import androidx.activity.compose.ActivityContent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.IdlingResource
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity, запущенная Robolectric, с её содержимым в сцене desktop Compose. */
@OptIn(ExperimentalTestApi::class)
fun runApp(block: ComposeUiTest.(MainActivity) -> Unit) = runDesktopComposeUiTest {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    registerIdlingResource(object : IdlingResource {
        override val isIdleNow get() = shadowOf(Looper.getMainLooper()).run { idle(); isIdle }
    })
    setContent { ActivityContent(activity) }
    block(activity)
}

/** Приложение, в котором на Главной добавлена подписка /sub с сервера http. */
@OptIn(ExperimentalTestApi::class)
fun runSubscribed(
    http: SubServer = SubServer().apply { subscription() },
    block: ComposeUiTest.(MainActivity, SubServer) -> Unit,
) = http.use {
    runApp { activity ->
        onNodeWithText("https://sub.vpn.example/sub/…").performTextInput(http.url("/sub"))
        onNodeWithText("Добавить").performClick()
        settle(activity)
        block(activity, http)
    }
}

/** Ждёт, пока подписка загрузится и её итог дойдёт до главного потока. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.settle(activity: MainActivity) =
    waitUntil(timeoutMillis = 5_000) { shadowOf(Looper.getMainLooper()).idle(); !activity.busy }

fun b64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray())

/** HTTP-сервер подписки на 127.0.0.1. */
class SubServer : AutoCloseable {
    val hits = mutableListOf<String>()
    private val routes = mutableMapOf<String, Triple<Int, Map<String, String>, ByteArray>>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            hits += ex.requestURI.path
            val (code, headers, body) = routes[ex.requestURI.path] ?: Triple(404, emptyMap(), ByteArray(0))
            headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${http.address.port}$path"

    fun serve(path: String, body: ByteArray, headers: Map<String, String> = emptyMap(), code: Int = 200) {
        routes[path] = Triple(code, headers, body)
    }

    /** Подписка: base64-тело с двумя серверами и строкой, что не ссылка, и все заголовки. */
    fun subscription(path: String = "/sub", profile: String = PROFILE) {
        serve("/profile.json", profile.toByteArray())
        val expire = System.currentTimeMillis() / 1000 + 10 * 86_400 + 3_600
        serve(
            path,
            b64("$VLESS\n$TROJAN\nне ссылка\n").toByteArray(),
            mapOf(
                "profile-title" to "base64:" + b64("Мой VPN"),
                "subscription-userinfo" to "upload=1; download=2; expire=$expire",
                "support-url" to "https://t.me/inti_support",
                "profile-web-page-url" to "https://inti.example",
                "autorouting" to url("/profile.json"),
            ),
        )
    }

    override fun close() = http.stop(0)

    companion object {
        const val VLESS = "vless://11111111-2222-3333-4444-555555555555@vless.example:443" +
            "?type=tcp&security=reality&sni=www.example.com&fp=chrome&pbk=KEY&sid=ab&flow=xtls-rprx-vision#Germany%20VLESS"
        const val TROJAN = "trojan://secret@trojan.example:8443?security=tls&sni=t.example#Finland"
        const val PROFILE = """{"Name": "Обход", "RouteOrder": "direct-block-proxy",
            "DirectSites": ["geosite:ru"], "BlockSites": ["geosite:ads"], "ProxyIp": ["geoip:telegram"]}"""
    }
}
