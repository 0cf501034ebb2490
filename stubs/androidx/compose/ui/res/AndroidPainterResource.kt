// Stand-in for Android Compose's painterResource(id): reads the drawable (a PNG) through Android's
// Resources and paints it with desktop Compose.
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext

@Composable
fun painterResource(id: Int): Painter {
    val resources = LocalContext.current.resources
    // Only bitmap drawables decode here; the library's painterResource also loads vector
    // drawables.
    return remember(id) { BitmapPainter(resources.openRawResource(id).use { loadImageBitmap(it) }) }
}
