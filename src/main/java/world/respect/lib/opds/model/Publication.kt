/*
 * Serializable OPDS/Readium model. A feed holds navigation links, publications and groups. A
 * publication holds metadata plus links and images, and each link can nest alternates. List fields
 * default to empty, so missing JSON keys still decode.
 */
package world.respect.lib.opds.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer

/** A language map; a plain string is read as one entry under "und" (undetermined language). */
typealias LangMap = @Serializable(with = LangMapSerializer::class) Map<String, String>

object LangMapSerializer : JsonTransformingSerializer<Map<String, String>>(
    MapSerializer(String.serializer(), String.serializer())
) {
    // A bare JSON string such as "Uno" becomes {"und":"Uno"} before the map serializer reads it,
    // and objects pass through unchanged. Encoding is not transformed, so a map is always written
    // as an object.
    override fun transformDeserialize(element: JsonElement) =
        if (element is JsonPrimitive) JsonObject(mapOf("und" to element)) else element
}

@Serializable
data class ReadiumLink(
    val href: String,
    val title: String? = null,
    val rel: List<String>? = null,
    val type: String? = null,
    val language: String? = null,
    val alternate: List<ReadiumLink>? = null,
)

/**
 * title has no default, so a manifest without it fails to decode.
 */
@Serializable
data class PublicationMetadata(
    val title: LangMap,
    val identifier: String? = null,
    val description: String? = null,
)

@Serializable
data class Publication(
    val metadata: PublicationMetadata,
    val links: List<ReadiumLink> = emptyList(),
    val images: List<ReadiumLink>? = null,
)

@Serializable
data class OpdsGroup(
    val navigation: List<ReadiumLink> = emptyList(),
    val publications: List<Publication> = emptyList(),
)

@Serializable
data class OpdsFeed(
    val navigation: List<ReadiumLink> = emptyList(),
    val publications: List<Publication> = emptyList(),
    val groups: List<OpdsGroup> = emptyList(),
)

/**
 * Only links whose rel list contains "icon" are kept; a link with a null rel never matches,
 * because null == true is false.
 */
fun Publication.findIcons() = links.filter { it.rel?.contains("icon") == true }
