// Stand-in for androidx.activity.compose.setContent, whose Android build no registry here serves:
// setContent keeps the content on the activity, and ActivityContent composes it (in desktop
// Compose's scene) with the locals that an Android ComposeView provides.
package androidx.activity.compose

import android.content.ClipData
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * The library's setContent wraps content in a ComposeView set as the content view, with parent as
 * its parent composition; this one only stores content.
 */
@Suppress("UNUSED_PARAMETER")
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    this.content = content
}

@Composable
fun ActivityContent(activity: ComponentActivity) {
    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
    CompositionLocalProvider(
        LocalContext provides activity,
        LocalLifecycleOwner provides activity,
        LocalClipboardManager provides object : ClipboardManager {
            override fun getText() =
                clipboard.primaryClip?.getItemAt(0)?.text?.let { AnnotatedString(it.toString()) }

            override fun setText(annotatedString: AnnotatedString) =
                clipboard.setPrimaryClip(ClipData.newPlainText(null, annotatedString.text))
        },
    ) { activity.content?.invoke() }
}
