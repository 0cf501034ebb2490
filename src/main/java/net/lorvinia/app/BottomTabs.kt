package net.lorvinia.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.lorvinia.app.ui.theme.Inti

@Composable
fun BottomTabs(selected: Int, onSelect: (Int) -> Unit) {
    NavigationBar(containerColor = Inti.card) {
        listOf(
            "Главная" to Icons.Outlined.Home,
            "Серверы" to Icons.Outlined.Dns,
            "Настройки" to Icons.Outlined.Settings,
        ).forEachIndexed { index, (label, icon) ->
            NavigationBarItem(
                selected = selected == index,
                onClick = { onSelect(index) },
                icon = { Icon(icon, null) },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Inti.bg,
                    selectedTextColor = Inti.text,
                    indicatorColor = Inti.accent,
                    unselectedIconColor = Inti.textSecondary,
                    unselectedTextColor = Inti.textSecondary,
                ),
            )
        }
    }
}
