package net.lorvinia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.lorvinia.app.data.AppState
import net.lorvinia.app.ui.theme.Inti

@Composable
fun ServersScreen(state: AppState, busy: Boolean, onSelect: (Int) -> Unit, onRefresh: () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Серверы", Modifier.weight(1f), color = Inti.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            PrimaryButton(if (busy) "Обновляем…" else "Обновить", !busy, onRefresh)
        }
        state.servers.forEachIndexed { index, server ->
            Spacer(Modifier.height(12.dp))
            Card(modifier = Modifier.clickable { onSelect(index) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(server.name, Modifier.weight(1f), color = Inti.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    if (index == state.selected) Icon(Icons.Outlined.Check, "Выбран", tint = Inti.green)
                }
            }
        }
    }
}
