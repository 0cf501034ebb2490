package net.lorvinia.app.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import net.lorvinia.app.R
import net.lorvinia.app.data.Store
import xray.XrayCore

/** VPN: TUN-интерфейс и ядро Xray с выбранным сервером. */
class IntiVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) stop() else connect()
        return START_NOT_STICKY
    }

    /** Подключение; при уже запущенном ядре — переподключение с новой конфигурацией. */
    private fun connect() {
        VpnState.status.value = VpnStatus.CONNECTING
        VpnState.error.value = ""
        val channel = NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        startForeground(
            1,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle("INTI")
                .setContentText("VPN включён")
                .build(),
        )
        try {
            stopCore()
            val store = Store(this)
            val server = store.selectedServer() ?: error("Нет выбранного сервера")
            val profile = if (store.state.value.routingEnabled) store.routingProfile() else null
            val config = XrayConfig.build(server, profile)
            val fd = Builder()
                .setSession("INTI")
                .addAddress(InetAddress.getByName("172.19.0.1"), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDnsServer(InetAddress.getByName("172.19.0.2"))
                .addDisallowedApplication(packageName)
                .establish() ?: error("Система не создала VPN-интерфейс")
            tun = fd
            XrayCore.start(config, fd.fd, store.geoDir.absolutePath)
            VpnState.status.value = VpnStatus.ON
        } catch (e: Exception) {
            stopCore()
            VpnState.error.value = e.message ?: e.toString()
            VpnState.status.value = VpnStatus.ERROR
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun stop() {
        stopCore()
        VpnState.status.value = VpnStatus.OFF
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun stopCore() {
        XrayCore.stop()
        tun?.close()
        tun = null
    }

    override fun onRevoke() = stop()

    override fun onDestroy() {
        if (tun != null) stop()
        super.onDestroy()
    }

    companion object {
        const val ACTION_STOP = "net.lorvinia.app.STOP"
        private const val CHANNEL = "vpn"
    }
}
