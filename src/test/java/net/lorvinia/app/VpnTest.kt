package net.lorvinia.app

import android.app.Activity
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import net.lorvinia.app.core.IntiVpnService
import net.lorvinia.app.core.VpnState
import net.lorvinia.app.core.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import xray.XrayCore

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnTest.ShadowTun::class])
class VpnTest {
    /** Устройство: TUN-интерфейс и список приложений, которых у Robolectric нет. */
    @Implements(VpnService.Builder::class)
    class ShadowTun {
        @RealObject
        lateinit var builder: VpnService.Builder

        @Implementation
        fun addDisallowedApplication(name: String) = builder

        @Implementation
        fun establish(): ParcelFileDescriptor? =
            if (refuse) null else ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

        companion object {
            var refuse = false
        }
    }

    @Before
    fun reset() {
        VpnState.status.value = VpnStatus.OFF
        VpnState.error.value = ""
        XrayCore.stop()
        ShadowTun.refuse = false
    }

    /** Нажимает кнопку питания и запускает службу, которую та стартовала. */
    private fun connected(block: ComposeUiTest.(MainActivity, IntiVpnService) -> Unit) = runSubscribed { activity, _ ->
        onNodeWithContentDescription("Подключить").performClick()
        block(activity, startedService(activity))
    }

    /** Создаёт и запускает службу по последнему намерению, что стартовала активность. */
    private fun startedService(activity: MainActivity) =
        Robolectric.buildService(IntiVpnService::class.java, shadowOf(activity).nextStartedService!!).create().startCommand(0, 1).get()

    private fun IntiVpnService.next(activity: MainActivity) = onStartCommand(shadowOf(activity).nextStartedService!!, 0, 2)

    @Test
    fun powerButtonAsksConsentConnectsAndDisconnects() = runSubscribed { activity, _ ->
        onNodeWithContentDescription("Подключить").performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val service = startedService(activity)
        assertEquals(VpnState.error.value, VpnStatus.ON, VpnState.status.value)
        onNodeWithText("Подключено").assertIsDisplayed()
        assertEquals(R.drawable.ic_notify, shadowOf(service).lastForegroundNotification.smallIcon.resId)
        val config = XrayCore.config.toString()
        assertTrue("vless.example" in config)
        val rules = XrayCore.config!!.getJSONObject("routing").getJSONArray("rules")
        assertEquals(listOf("direct", "block", "proxy"), (0 until rules.length()).map { rules.getJSONObject(it).getString("outboundTag") })

        onNodeWithContentDescription("Подключить").performClick()
        service.next(activity)
        assertEquals(VpnStatus.OFF, VpnState.status.value)
        assertNull(XrayCore.config)
        onNodeWithText("Нажмите, чтобы подключиться").assertIsDisplayed()
    }

    @Test
    fun selectAndRoutingSwitchReconnectWhileOn() {
        ShadowVpnService.setPrepareResult(null)
        connected { activity, service ->
            onNodeWithText("Серверы").performClick()
            onNodeWithText("Finland").performClick()
            service.next(activity)
            assertTrue("trojan.example" in XrayCore.config.toString())
            onNodeWithText("Настройки").performClick()
            onNode(isToggleable()).performClick()
            service.next(activity)
            assertEquals(0, XrayCore.config!!.getJSONObject("routing").getJSONArray("rules").length())
        }
    }

    @Test
    fun noTunInterfaceEndsInError() {
        ShadowVpnService.setPrepareResult(null)
        ShadowTun.refuse = true
        connected { _, _ ->
            assertEquals(VpnStatus.ERROR, VpnState.status.value)
            assertNull(XrayCore.config)
            onNodeWithText("Не подключилось").assertIsDisplayed()
            onNodeWithText("Система не создала VPN-интерфейс").assertIsDisplayed()
        }
    }
}
