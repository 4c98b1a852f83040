/*
 * Holds the app-detail screen state as a StateFlow. load reads the manifest and then its lesson
 * feed off the main thread, and publishes one combined AppsDetailUiState. Most click handlers pass
 * hrefs straight to the UriHandler, while choosing an alternate language reloads everything for
 * the new URL. The added flag is stored in Java Preferences under a digest of the manifest URL, so
 * it persists per URL across runs.
 */
package world.respect.shared.viewmodel.apps.detail

import androidx.compose.ui.platform.UriHandler
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import java.util.prefs.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import world.respect.lib.dataloadstate.DataErrorState
import world.respect.lib.dataloadstate.DataLoadState
import world.respect.lib.dataloadstate.DataLoadingState
import world.respect.lib.dataloadstate.DataReadyState
import world.respect.lib.opds.model.OpdsFeed
import world.respect.lib.opds.model.OpdsGroup
import world.respect.lib.opds.model.Publication
import world.respect.lib.opds.model.ReadiumLink
import world.respect.shared.generated.resources.Res
import world.respect.shared.generated.resources.license
import world.respect.shared.resources.StringResourceUiText
import world.respect.shared.resources.StringUiText
import world.respect.shared.resources.UiText

data class LicenseLabelResult(val title: UiText)

/**
 * The defaults describe a screen that is still loading: no links, empty lists, and the add/remove
 * button hidden.
 */
data class AppsDetailUiState(
    val appDetail: DataLoadState<Publication> = DataLoadingState,
    val licenseLink: ReadiumLink? = null,
    val licenseLabelResult: LicenseLabelResult? = null,
    val googlePlayLink: ReadiumLink? = null,
    val highlightCards: List<ReadiumLink> = emptyList(),
    val navigation: List<ReadiumLink> = emptyList(),
    val publications: List<Publication> = emptyList(),
    val group: List<OpdsGroup> = emptyList(),
    val isAdded: Boolean = false,
    val showAddRemoveButton: Boolean = false,
)

/**
 * Loads the app manifest at [manifestUrl] (http:, https: or file:) and its lesson feed, and opens
 * links through [uriHandler]. Added apps are kept in the user's preferences.
 */
class AppsDetailViewModel(
    private var manifestUrl: String,
    private val uriHandler: UriHandler,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AppsDetailUiState())

    val uiState = _uiState.asStateFlow()

    /**
     * ignoreUnknownKeys lets manifests and feeds carry fields the model doesn't declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val addedApps = Preferences.userNodeForPackage(AppsDetailViewModel::class.java)

    init {
        load(manifestUrl)
    }

    /**
     * Reads the whole resource with a blocking call and decodes it as T. I/O and parse errors
     * propagate, so callers must catch them and run this off the main thread.
     */
    private inline fun <reified T> read(url: String): T = json.decodeFromString(URL(url).readText())

    // Preference keys are limited to 80 characters, so the URL is stored by its digest.
    private fun addedKey(url: String) = Base64.getEncoder().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
    )

    /**
     * The lesson feed is the first link typed application/opds+json; load and onClickLessonList
     * both use this same rule.
     */
    private fun Publication.lessonFeedLink() = links.firstOrNull { it.type == "application/opds+json" }

    private fun load(url: String) {
        // The URL is stored first so that onClickAdd marks the app being shown, not an earlier
        // one.
        manifestUrl = url
        // Replaces the whole state, clearing the previous app, before the fetch starts. isAdded is
        // read synchronously, so it is already correct for the new URL while the fetch runs.
        _uiState.value = AppsDetailUiState(isAdded = addedApps.getBoolean(addedKey(url), false))
        viewModelScope.launch(Dispatchers.IO) {
            // If the manifest can't be read, only appDetail changes to an error,
            // showAddRemoveButton stays false, and no feed is fetched.
            val app = try {
                read<Publication>(url)
            } catch (e: Exception) {
                _uiState.update { it.copy(appDetail = DataErrorState(e)) }
                return@launch
            }
            val licenseLink = app.links.firstOrNull { it.rel?.contains("license") == true }
            // A missing or unreadable feed is not fatal: runCatching turns it into null, and
            // navigation, publications and groups then fall back to empty lists.
            val feed = app.lessonFeedLink()?.let { runCatching { read<OpdsFeed>(it.href) }.getOrNull() }
            // update copies the current state, so an isAdded set by onClickAdd during the fetch is
            // kept. The license label uses the link's own title when it has one, else the license
            // string resource. Google Play is the first link whose href starts with the store URL,
            // and highlight cards are every link with rel "highlight".
            _uiState.update { state ->
                state.copy(
                    appDetail = DataReadyState(app),
                    licenseLink = licenseLink,
                    licenseLabelResult = licenseLink?.let { link ->
                        LicenseLabelResult(link.title?.let(::StringUiText) ?: StringResourceUiText(Res.string.license))
                    },
                    googlePlayLink = app.links.firstOrNull { it.href.startsWith("https://play.google.com/") },
                    highlightCards = app.links.filter { it.rel?.contains("highlight") == true },
                    navigation = feed?.navigation.orEmpty(),
                    publications = feed?.publications.orEmpty(),
                    group = feed?.groups.orEmpty(),
                    showAddRemoveButton = true,
                )
            }
        }
    }

    fun onClickAdd() {
        // The flag is written and flushed at once, so a later view model for the same URL starts
        // with isAdded true.
        addedApps.putBoolean(addedKey(manifestUrl), true)
        addedApps.flush()
        _uiState.update { it.copy(isAdded = true) }
    }

    fun onClickLicense(url: String) = uriHandler.openUri(url)

    fun onClickGooglePlay(url: String) = uriHandler.openUri(url)

    fun onClickHighlightCard(href: String) = uriHandler.openUri(href)

    /**
     * Does nothing until the manifest is ready, or when the manifest has no lesson feed link.
     */
    fun onClickLessonList() {
        (uiState.value.appDetail as? DataReadyState)?.data?.lessonFeedLink()?.let { uriHandler.openUri(it.href) }
    }

    fun onClickNavigation(link: ReadiumLink) = uriHandler.openUri(link.href)

    fun onClickPublication(publication: Publication) {
        // Opens the publication's first "self" link; a publication without one does nothing.
        publication.links.firstOrNull { it.rel?.contains("self") == true }?.let { uriHandler.openUri(it.href) }
    }

    /**
     * Reloads the whole screen from the chosen language version, which then becomes the URL that
     * onClickAdd marks.
     */
    fun onClickAlternativeLangVersion(link: ReadiumLink) = load(link.href)
}
