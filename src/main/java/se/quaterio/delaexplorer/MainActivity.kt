/*
 * Shows ExplorerRoot as this activity's Compose content, drawn edge to edge.
 */
package se.quaterio.delaexplorer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enabled before setContent so the content extends under the system bars.
        enableEdgeToEdge()
        setContent { ExplorerRoot() }
    }
}
