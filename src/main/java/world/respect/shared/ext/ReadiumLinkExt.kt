/*
 * Keeps only links marked rel "alternate" that also name a language.
 */
package world.respect.shared.ext

import world.respect.lib.opds.model.ReadiumLink

fun List<ReadiumLink>.alternateLanguageLinks() =
    filter { it.rel?.contains("alternate") == true && it.language != null }
