/*
 * Declares typed string resources for the add, google_play, lessons and license keys, each located
 * at its own offset and size in one shared .cvr file.
 */
@file:OptIn(InternalResourceApi::class)

// Written as the Compose resource generator writes it; the strings are in the .cvr file it names.
package world.respect.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

object Res {
    object string
}

/**
 * The resource id is "string:" plus the key, with a single item that has no qualifiers, read from
 * the commonMain strings file at the given offset and size.
 */
private fun string(key: String, offset: Long, size: Long) = StringResource(
    "string:$key", key,
    setOf(ResourceItem(setOf(), "composeResources/world.respect.shared.generated.resources/values/strings.commonMain.cvr", offset, size)),
)

/**
 * Each accessor is lazy, so its StringResource is built on first read and reused after that.
 */
val Res.string.add: StringResource by lazy { string("add", 0, 15) }

val Res.string.google_play: StringResource by lazy { string("google_play", 16, 35) }

val Res.string.lessons: StringResource by lazy { string("lessons", 52, 27) }

val Res.string.license: StringResource by lazy { string("license", 80, 27) }
