/*
 * Hosts the whole Compose UI: the activity gets one AppViewModel and renders AppRoot with it
 * inside the app theme on a full-screen surface.
 */
package de.torrilia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import de.torrilia.app.ui.AppRoot
import de.torrilia.app.ui.AppViewModel
import de.torrilia.app.ui.theme.TorriLiaTheme

class MainActivity : ComponentActivity() {

    /**
     * Scoped to this activity through viewModels(), so the same instance outlives configuration
     * changes such as rotation and is passed to AppRoot.
     */
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TorriLiaTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    AppRoot(vm)
                }
            }
        }
    }
}
