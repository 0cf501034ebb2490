/*
 * Renders the home screen of a VPN client with Compose, switching between two layouts depending on
 * whether the app state holds any servers. With no servers, AddSubscription collects a
 * subscription link. Otherwise PowerButton, a status line, a server card and a subscription card
 * are shown. Every action leaves through the callbacks, and the only local state is the typed link
 * in AddSubscription and the ring color animation. The status value drives both the label text and
 * the ring color, and daysLeft formats the expiry line.
 */
package net.lorvinia.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.lorvinia.app.R
import net.lorvinia.app.core.VpnStatus
import net.lorvinia.app.data.AppState
import net.lorvinia.app.ui.theme.Inti

/**
 * Stateless: nothing changes until the caller recomposes with new values. message appears under
 * the status text, or inside the add card when there are no servers.
 */
@Composable
fun HomeScreen(
    state: AppState,
    status: VpnStatus,
    message: String,
    busy: Boolean,
    onToggle: () -> Unit,
    onAddSubscription: (String) -> Unit,
    onOpenServers: () -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    // verticalScroll is placed before padding, so the padding sits inside the scrolled content and
    // scrolls with it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Brand
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Image(
                painterResource(R.drawable.inti_logo),
                null,
                modifier = Modifier.size(36.dp),
            )
            Spacer(Modifier.width(10.dp))
            Text("INTI", color = Inti.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }

        // An empty server list is treated as having no subscription, so the power button can only
        // be reached once at least one server exists.
        if (state.servers.isEmpty()) {
            Spacer(Modifier.height(32.dp))
            AddSubscription(busy, message, onAddSubscription)
        } else {
            Spacer(Modifier.height(40.dp))
            PowerButton(status, onToggle)
            Spacer(Modifier.height(20.dp))
            Text(
                when (status) {
                    VpnStatus.ON -> "Подключено"
                    VpnStatus.CONNECTING -> "Подключаемся…"
                    VpnStatus.ERROR -> "Не подключилось"
                    VpnStatus.OFF -> "Нажмите, чтобы подключиться"
                },
                color = if (status == VpnStatus.ON) Inti.green else Inti.text,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
            if (message.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(message, color = Inti.danger, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(32.dp))

            // getOrNull shows the dash instead of throwing when selected is out of range; for
            // example, selected 3 with two servers gives null.
            val server = state.servers.getOrNull(state.selected)
            // The whole card opens the server list through the modifier passed to Card.
            Card(modifier = Modifier.clickable(onClick = onOpenServers)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Сервер", color = Inti.textSecondary, fontSize = 12.sp)
                        Text(server?.name ?: "—", color = Inti.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    }
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = Inti.textSecondary)
                }
            }
            Spacer(Modifier.height(12.dp))
            Card {
                // ifBlank falls back to the brand name when the title is empty or only whitespace.
                Text(state.title.ifBlank { "INTI" }, color = Inti.text, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(daysLeft(state.expireAt), color = Inti.textSecondary, fontSize = 13.sp)
                // The row and its spacer are added only when at least one link is present. Each
                // pill opens its own URL.
                if (state.supportUrl.isNotBlank() || state.webPageUrl.isNotBlank()) {
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (state.supportUrl.isNotBlank()) Pill("Поддержка") { onOpenUrl(state.supportUrl) }
                        if (state.webPageUrl.isNotBlank()) Pill("Сайт") { onOpenUrl(state.webPageUrl) }
                    }
                }
            }
        }
    }
}

@Composable
private fun PowerButton(status: VpnStatus, onClick: () -> Unit) {
    // Only ON counts as on, so CONNECTING and ERROR keep the off colors for the inner circle and
    // icon and differ only by ring color.
    val on = status == VpnStatus.ON
    val ring = when (status) {
        VpnStatus.ON -> Inti.green
        VpnStatus.CONNECTING -> Inti.warning
        VpnStatus.ERROR -> Inti.danger
        VpnStatus.OFF -> Inti.hover
    }
    // When the status changes, the border fades between colors instead of switching at once.
    val animRing by animateColorAsState(ring, label = "ring")
    // clip comes before background and clickable, so the fill and the press indication are drawn
    // as a circle of 176 dp.
    Box(
        modifier = Modifier
            .size(176.dp)
            .clip(CircleShape)
            .background(Inti.card)
            .border(3.dp, animRing, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(120.dp)
                .clip(CircleShape)
                .background(if (on) Inti.accent else Inti.elevated),
            contentAlignment = Alignment.Center,
        ) {
            // The content description stays the same in every status.
            Icon(
                Icons.Outlined.PowerSettingsNew,
                contentDescription = "Подключить",
                modifier = Modifier.size(48.dp),
                tint = if (on) Inti.bg else Inti.text,
            )
        }
    }
}

@Composable
private fun AddSubscription(busy: Boolean, message: String, onAdd: (String) -> Unit) {
    val clipboard = LocalClipboardManager.current
    // remember keeps the text across recompositions but resets it when this card leaves
    // composition, for example once servers appear.
    var url by remember { mutableStateOf("") }
    Card {
        Text("Добавьте подписку", color = Inti.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(
            "Ссылку на подписку можно скопировать в приложении INTI или на сайте.",
            color = Inti.textSecondary, fontSize = 14.sp,
        )
        Spacer(Modifier.height(14.dp))
        Field(url, { url = it }, "https://sub.vpn.example/sub/…")
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { url = clipboard.getText()?.text?.trim().orEmpty() },
                border = BorderStroke(1.dp, Inti.border),
            ) { Text("Вставить") }
            // While busy, the button is relabelled and disabled, which blocks repeat submissions.
            // The url is passed exactly as typed, without trimming.
            PrimaryButton(
                if (busy) "Загружаем…" else "Добавить",
                enabled = !busy && url.isNotBlank(),
                onClick = { onAdd(url) },
            )
        }
        // This branch replaces the status area, so the error message is repeated here.
        if (message.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(message, color = Inti.danger, fontSize = 13.sp)
        }
    }
}

/**
 * expire is in seconds (multiplied by 1000 to compare with epoch milliseconds); null means the
 * subscription has no end date. Floor division drops partial days: 1.5 days ahead is 129,600,000
 * ms, which shows 1; an hour past the end gives -1, which shows that it ended.
 */
private fun daysLeft(expire: Long?): String {
    // A null expiry returns at once, so the lines below always have a value.
    expire ?: return "Без срока"
    val days = Math.floorDiv(expire * 1000 - System.currentTimeMillis(), 86_400_000L)
    // Zero days still counts as active: with 10 hours left, floorDiv gives 0 and the label shows 0
    // days.
    return if (days >= 0) "Осталось $days дн." else "Подписка закончилась"
}
