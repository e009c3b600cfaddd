// Stand-in for androidx.activity.compose.setContent (Google's Maven repository is out of reach): hosts the
// content in an ImageComposeScene whose recomposition and effects run on the main looper.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    scene = ImageComposeScene(720, 1280, Density(1.5f), coroutineContext = Dispatchers.Main) {
        CompositionLocalProvider(LocalContext provides this) { content() }
    }
}
