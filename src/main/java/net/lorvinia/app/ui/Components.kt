package net.lorvinia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.lorvinia.app.ui.theme.Inti

@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(Inti.card).border(1.dp, Inti.border, shape)
            .then(modifier).padding(16.dp),
        content = content,
    )
}

@Composable
fun Field(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    OutlinedTextField(
        value,
        onValueChange,
        Modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text(placeholder, color = Inti.textMuted) },
    )
}

@Composable
fun PrimaryButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = Inti.accent,
            contentColor = Inti.bg,
            disabledContainerColor = Inti.accentDark.copy(alpha = 0.4f),
            disabledContentColor = Inti.bg,
        ),
    ) { Text(text) }
}

@Composable
fun Pill(text: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    Text(
        text,
        color = Inti.link,
        fontSize = 13.sp,
        modifier = Modifier.clip(shape).border(1.dp, Inti.border, shape).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
