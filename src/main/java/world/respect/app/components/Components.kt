/*
 * Shared Compose helpers: standard item padding, picking one display string from a language map or
 * a UiText, and a wrapping row of buttons for alternate-language links.
 */
package world.respect.app.components

import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.jetbrains.compose.resources.stringResource
import world.respect.lib.opds.model.LangMap
import world.respect.lib.opds.model.ReadiumLink
import world.respect.shared.resources.StringResourceUiText
import world.respect.shared.resources.StringUiText
import world.respect.shared.resources.UiText

/**
 * Gives 16 dp at both sides and 8 dp below; only the top gap can be changed.
 */
fun Modifier.defaultItemPadding(top: Dp = 8.dp) =
    padding(start = 16.dp, top = top, end = 16.dp, bottom = 8.dp)

/** The entry for the default locale's language, else the first entry. */
fun LangMap.langMapString() = get(Locale.getDefault().language) ?: values.firstOrNull().orEmpty()

/**
 * A StringUiText is returned as it is. A resource is resolved for the current locale through
 * stringResource, so this can only be called during composition.
 */
@Composable
fun UiText.uiTextStringResource() = when (this) {
    is StringUiText -> text
    is StringResourceUiText -> stringResource(resource)
}

@Composable
fun AlternativeLangLinks(
    links: List<ReadiumLink>,
    onClickLang: (ReadiumLink) -> Unit,
    modifier: Modifier = Modifier,
) {
    // FlowRow moves buttons onto further lines when they don't fit on one.
    FlowRow(modifier = modifier) {
        links.forEach { link ->
            TextButton(onClick = { onClickLang(link) }) {
                // The label uses the link title, then its language tag, then an empty string.
                Text(link.title ?: link.language.orEmpty())
            }
        }
    }
}
