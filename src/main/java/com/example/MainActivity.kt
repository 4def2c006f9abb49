/*
 * Hosts the Compose screen: an activity-scoped view model supplies UI state, which picks the
 * theme's dark mode and is handed, with the view model, to PowerZApp.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.theme.PowerZTheme

class MainActivity : ComponentActivity() {
    
    private val viewModel: FileManagerViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Collection pauses while the activity is below STARTED; each new state recomposes
            // this block.
            val uiState by viewModel.uiState.collectAsStateWithLifecycle()
            
            PowerZTheme(darkTheme = uiState.isDarkTheme) {
                PowerZApp(viewModel = viewModel, uiState = uiState)
            }
        }
    }
}
