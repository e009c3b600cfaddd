// Stand-in for androidx.activity.ComponentActivity (Google's Maven repository is out of reach): an
// Activity whose Compose content lives in Compose Desktop's ImageComposeScene, which the host renders.
package androidx.activity

import android.app.Activity
import androidx.compose.ui.ImageComposeScene

open class ComponentActivity : Activity() {
    var scene: ImageComposeScene? = null

    override fun onDestroy() {
        scene?.close()
        super.onDestroy()
    }
}
