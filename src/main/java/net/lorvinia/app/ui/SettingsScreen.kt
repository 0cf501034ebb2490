/*
 * Shows a scrolling settings screen with three cards: subscription URL, a routing toggle, and app
 * info. Stored values are only read from AppState, and changes leave only through the two
 * callbacks, so the caller must pass back updated state for a save or toggle to show. The busy
 * flag locks the refresh button and changes its label.
 */
package net.lorvinia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import net.lorvinia.app.BuildConfig
import net.lorvinia.app.data.AppState
import net.lorvinia.app.ui.theme.Inti

@Composable
fun SettingsScreen(state: AppState, busy: Boolean, onSaveSubscription: (String) -> Unit, onRoutingChanged: (Boolean) -> Unit) {
    // Keyed on the stored URL, this local draft holds typing without touching AppState. It resets
    // to the stored value whenever state.subscriptionUrl changes, such as after a save returns a
    // different URL.
    var url by remember(state.subscriptionUrl) { mutableStateOf(state.subscriptionUrl) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 20.dp)) {
        Text("Настройки", color = Inti.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))

        Card {
            Text("Подписка", color = Inti.text, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            Field(url, { url = it }, "https://sub.example/sub/…")
            Spacer(Modifier.height(10.dp))
            // Enabled only when not busy and the draft has a non-whitespace character, so "   "
            // stays disabled. The draft is passed exactly as typed, with no trimming.
            PrimaryButton(if (busy) "Обновляем…" else "Обновить", !busy && url.isNotBlank()) { onSaveSubscription(url) }
            // A zero or negative updatedAt hides the timestamp line. Date(long) reads the value as
            // epoch milliseconds, shown as day, abbreviated Russian month and 24-hour time.
            if (state.updatedAt > 0) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Обновлено " + SimpleDateFormat("d MMM, HH:mm", Locale("ru")).format(Date(state.updatedAt)),
                    color = Inti.textSecondary,
                    fontSize = 12.sp,
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        Card {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the text column take all width the switch leaves, which pins the
                // switch to the row's right edge.
                Column(Modifier.weight(1f)) {
                    Text("Маршрутизация", color = Inti.text, fontWeight = FontWeight.SemiBold)
                    // A blank routing name shows a hint that the profile comes with the
                    // subscription instead of naming an empty profile.
                    Text(
                        if (state.routingName.isBlank()) "Профиль придёт с подпиской"
                        else "Профиль «${state.routingName}»: банки, госсервисы и сайты из белых списков напрямую, реклама не грузится",
                        color = Inti.textSecondary, fontSize = 13.sp,
                    )
                }
                // The switch only shows state.routingEnabled, so it stays put unless onRoutingChanged
                // changes that state.
                Switch(
                    checked = state.routingEnabled,
                    onCheckedChange = onRoutingChanged,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Inti.bg,
                        checkedTrackColor = Inti.accent,
                        uncheckedThumbColor = Inti.textSecondary,
                        uncheckedTrackColor = Inti.elevated,
                    ),
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        Card {
            Text("О приложении", color = Inti.text, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            // The version string comes from BuildConfig.VERSION_NAME, which the build generates.
            Text(
                "Inti. — Lite-клиент для универсальных подписок " +
                    "(vless · vmess · trojan · ss · hysteria2 · tuic). " +
                    "Версия " + BuildConfig.VERSION_NAME,
                color = Inti.textSecondary,
                fontSize = 13.sp,
            )
        }
    }
}
