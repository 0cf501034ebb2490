package net.lorvinia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.security.MessageDigest
import net.lorvinia.app.SubServer.Companion.PROFILE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    @Test
    fun addShowsServerTitleDaysLinksAndProfile() = runSubscribed { _, _ ->
        onNodeWithContentDescription("Подключить").assertIsDisplayed()
        for (text in listOf("Germany VLESS", "Мой VPN", "Осталось 10 дн.", "Поддержка", "Сайт")) {
            onNodeWithText(text).assertIsDisplayed()
        }
        onNodeWithText("Настройки").performClick()
        onNodeWithText("Профиль «Обход»", substring = true).assertIsDisplayed()
        onNodeWithText("Обновлено ", substring = true).assertIsDisplayed()
    }

    @Test
    fun mistakesShowTheReasonAndKeepWhatIsStored() = runSubscribed { activity, http ->
        http.serve("/empty", b64("здесь нет ключей\n").toByteArray())
        val stored = activity.store.state.value
        onNodeWithText("Настройки").performClick()
        for ((path, reason) in listOf("/missing" to "Сервер подписки ответил 404", "/empty" to "В подписке нет ключей")) {
            onNode(hasSetTextAction()).performTextReplacement(http.url(path))
            onNodeWithText("Обновить").performClick()
            settle(activity)
            assertEquals(reason, activity.message)
            assertEquals(stored, activity.store.state.value)
        }
        onNodeWithText("Главная").performClick()
        onNodeWithText("В подписке нет ключей").assertIsDisplayed()
    }

    @Test
    fun pasteFillsTheFieldTrimmed() = runApp { activity ->
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "  https://sub.example/s  "))
        onNodeWithText("Вставить").performClick()
        onNodeWithText("https://sub.example/s").assertIsDisplayed()
    }

    @Test
    fun linksOpenSupportAndSite() = runSubscribed { activity, _ ->
        for ((pill, url) in listOf("Поддержка" to "https://t.me/inti_support", "Сайт" to "https://inti.example")) {
            onNodeWithText(pill).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }

    @Test
    fun serversListSelectAndRefresh() = runSubscribed { activity, http ->
        onNodeWithText("Серверы").performClick()
        onNodeWithText("Germany VLESS").assertIsDisplayed()
        onNodeWithText("Finland").performClick()
        onNodeWithText("Обновить").performClick()
        settle(activity)
        assertEquals(listOf("/sub", "/profile.json", "/sub", "/profile.json"), http.hits)
        assertEquals(1, activity.store.state.value.selected)
        onNodeWithText("Главная").performClick()
        onNodeWithText("Finland").assertIsDisplayed()
    }

    @Test
    fun settingsUpdateFromEditedUrlAndKeepRoutingSwitch() {
        runSubscribed { activity, http ->
            http.subscription("/sub2")
            onNodeWithText("Настройки").performClick()
            onNode(hasSetTextAction()).performTextReplacement(http.url("/sub2"))
            onNodeWithText("Обновить").performClick()
            settle(activity)
            assertEquals(http.url("/sub2"), activity.store.state.value.subscriptionUrl)
            onNode(isToggleable()).performClick()
        }
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(restarted.store.state.value.routingEnabled)
    }

    @Test
    fun profileReplacesGeoFilesOnlyWhenTheHashMatches() {
        val http = SubServer()
        val geo = "новая база".toByteArray()
        val sha = MessageDigest.getInstance("SHA-256").digest(geo).joinToString("") { "%02x".format(it) }
        http.serve("/geoip.dat", geo)
        http.serve("/geoip.dat.sha256", "$sha  geoip.dat\n".toByteArray())
        http.serve("/geosite.dat", geo)
        http.serve("/geosite.dat.sha256", "0".repeat(64).toByteArray())
        http.subscription(
            profile = PROFILE.replace("{", """{"Geoipurl": "${http.url("/geoip.dat")}", "Geositeurl": "${http.url("/geosite.dat")}","""),
        )
        runSubscribed(http) { activity, _ ->
            assertEquals("новая база", File(activity.filesDir, "geo/geoip.dat").readText())
            assertEquals("", File(activity.filesDir, "geo/geosite.dat").readText())
        }
    }
}
