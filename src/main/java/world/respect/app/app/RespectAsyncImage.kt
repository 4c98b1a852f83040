/*
 * Wraps Coil's AsyncImage so callers pass an image URI string (which may be null), a description
 * and a scaling mode, and the image is fetched and drawn asynchronously.
 */
package world.respect.app.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage

@Composable
fun RespectAsyncImage(
    uri: String?,
    contentDescription: String?,
    contentScale: ContentScale,
    modifier: Modifier = Modifier,
) = AsyncImage(
    model = uri,
    contentDescription = contentDescription,
    contentScale = contentScale,
    modifier = modifier,
)
