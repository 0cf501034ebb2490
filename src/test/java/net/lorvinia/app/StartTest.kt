package net.lorvinia.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstStartCopiesGeoFilesAndShowsHome() = runApp { activity ->
        assertTrue(File(activity.filesDir, "geo/geoip.dat").exists())
        assertTrue(File(activity.filesDir, "geo/geosite.dat").exists())
        onNodeWithText("INTI").assertIsDisplayed()
        onNodeWithText("Добавьте подписку").assertIsDisplayed()
        onNodeWithText("Вставить").assertIsDisplayed()
        onNode(hasText("Добавить") and hasClickAction()).assertIsNotEnabled()
    }

    @Test
    fun tabsSwitchScreens() = runApp {
        onNodeWithText("Серверы").performClick()
        onNodeWithText("Обновить").assertIsDisplayed()
        onNodeWithText("Настройки").performClick()
        onNodeWithText("Маршрутизация").assertIsDisplayed()
        onNodeWithText("Версия 0.1", substring = true).assertIsDisplayed()
        onNodeWithText("Главная").performClick()
        onNodeWithText("Добавьте подписку").assertIsDisplayed()
    }
}
