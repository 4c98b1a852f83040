/*
 * Lets view models give the UI either ready text or a resource reference; because the interface is
 * sealed, a when over it stays exhaustive.
 */
package world.respect.shared.resources

import org.jetbrains.compose.resources.StringResource

/** Text for the UI: given as it is, or looked up from a string resource. */
sealed interface UiText

data class StringUiText(val text: String) : UiText

data class StringResourceUiText(val resource: StringResource) : UiText
