package net.lorvinia.app.core

import kotlinx.coroutines.flow.MutableStateFlow

enum class VpnStatus { OFF, CONNECTING, ON, ERROR }

/** Состояние VPN, которое задаёт IntiVpnService. */
object VpnState {
    val status = MutableStateFlow(VpnStatus.OFF)
    /** Причина ERROR; "" — ошибки нет. */
    val error = MutableStateFlow("")
}
