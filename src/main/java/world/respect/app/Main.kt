/*
 * Starts a desktop Compose application with one 800 dp tall window that shows the app-detail
 * screen, and exits when that window is closed.
 */
package world.respect.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import world.respect.app.view.apps.detail.AppsDetailScreen
import world.respect.shared.viewmodel.apps.detail.AppsDetailViewModel

/** Opens the details of the app whose manifest URL is the first argument. */
fun main(args: Array<String>) = application {
    Window(onCloseRequest = ::exitApplication, title = "App details", state = rememberWindowState(height = 800.dp)) {
        val uriHandler = LocalUriHandler.current
        // remember keeps one view model across recompositions, so the manifest loads only once.
        // args must hold at least one entry, because first() throws NoSuchElementException on an
        // empty array.
        val viewModel = remember { AppsDetailViewModel(args.first(), uriHandler) }
        MaterialTheme { AppsDetailScreen(viewModel) }
    }
}
