/*
 * Builds the main screen as a scaffold whose bottom tabs switch the body between home, servers and
 * settings screens. It collects the store state and the VPN status and error flows with lifecycle
 * awareness and passes their values down. User actions go back to methods on the activity. The
 * selected tab is kept with rememberSaveable, so it survives activity recreation.
 */
package net.lorvinia.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.lorvinia.app.core.VpnState
import net.lorvinia.app.ui.HomeScreen
import net.lorvinia.app.ui.ServersScreen
import net.lorvinia.app.ui.SettingsScreen
import net.lorvinia.app.ui.theme.Inti

@Composable
internal fun MainActivityContent(
    activity: MainActivity,
) {
    // These are State holders rather than plain values, so the callbacks below read status.value
    // when they run and get the status current at click time.
    val state = activity.store.state.collectAsStateWithLifecycle()
    val status = VpnState.status.collectAsStateWithLifecycle()
    // On the home tab, a non-blank error replaces activity.message; a blank error falls back to
    // it.
    val error = VpnState.error.collectAsStateWithLifecycle()
    // Tab index mapping: 0 is home, 1 is servers, 2 is settings.
    var tab by rememberSaveable { mutableIntStateOf(0) }

    Scaffold(
        containerColor = Inti.bg,
        bottomBar = { BottomTabs(selected = tab, onSelect = { tab = it }) },
        content = { padding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.TopStart,
            ) {
                // There is no else branch, so any other tab value leaves the body empty.
                when (tab) {
                    0 -> HomeScreen(
                        state = state.value,
                        status = status.value,
                        message = error.value.ifBlank { activity.message },
                        busy = activity.busy,
                        onToggle = { activity.toggle(status.value) },
                        onAddSubscription = { url -> activity.addSubscription(url) },
                        onOpenServers = { tab = 1 },
                        onOpenUrl = { url -> activity.openUrl(url) },
                    )
                    // Refresh calls addSubscription again with the stored subscriptionUrl.
                    1 -> ServersScreen(
                        state = state.value,
                        busy = activity.busy,
                        onSelect = { index -> activity.select(index, status.value) },
                        onRefresh = { activity.addSubscription(state.value.subscriptionUrl) },
                    )
                    // The routing flag is stored before reconnectIfOn is called with the current
                    // status.
                    2 -> SettingsScreen(
                        state = state.value,
                        busy = activity.busy,
                        onSaveSubscription = { url -> activity.addSubscription(url) },
                        onRoutingChanged = { enabled ->
                            activity.store.setRoutingEnabled(enabled)
                            activity.reconnectIfOn(status.value)
                        },
                    )
                }
            }
        },
    )
}
