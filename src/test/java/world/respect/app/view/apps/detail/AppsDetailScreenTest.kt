/*
 * UI tests for the app-detail screen, run against sample files served over HTTP from stubs/apps on
 * port 8000. Each test builds a view model whose UriHandler records the URIs it is asked to open,
 * renders the screen, waits for the expected text, and then checks the screen or the recorded
 * URIs. Two tests call the model helpers directly, without any UI.
 */
package world.respect.app.view.apps.detail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Locale
import java.util.prefs.Preferences
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.Timeout
import world.respect.app.components.langMapString
import world.respect.lib.dataloadstate.DataErrorState
import world.respect.lib.opds.model.Publication
import world.respect.lib.opds.model.ReadiumLink
import world.respect.shared.ext.alternateLanguageLinks
import world.respect.shared.viewmodel.apps.detail.AppsDetailViewModel

/**
 * Must agree with the port that serveSample binds.
 */
private const val HOST = "http://localhost:8000"

@OptIn(ExperimentalTestApi::class)
class AppsDetailScreenTest {

    @get:Rule
    val rule = createComposeRule()

    // This Compose version's waitUntil never times out; a stuck test fails here instead.
    @get:Rule
    val timeout: Timeout = Timeout.seconds(30)

    /**
     * JUnit creates a new instance for each test, so each test starts with an empty list.
     */
    private val opened = mutableListOf<String>()

    /**
     * This is Compose state, so reassigning it through open after setContent swaps the view model
     * the screen shows, without calling setContent again.
     */
    private var viewModel by mutableStateOf<AppsDetailViewModel?>(null)

    private fun open(url: String) {
        viewModel = AppsDetailViewModel(url, object : UriHandler {
            override fun openUri(uri: String) { opened += uri }
        })
    }

    private fun show(url: String = "$HOST/app.json") {
        // Later view models are swapped in through open, because the compose rule accepts
        // setContent only once per test.
        open(url)
        rule.setContent { viewModel?.let { AppsDetailScreen(it) } }
    }

    /**
     * Waits up to 10 seconds for a node with exactly this text.
     */
    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 10_000)

    /**
     * Waits for the manifest title before clicking, then requires exactly one opened URI, so a
     * click that opens nothing, or opens twice, fails.
     */
    private fun clickOpens(text: String, url: String) {
        show()
        waitFor("Math Garden")
        rule.onNodeWithText(text).performClick()
        assertEquals(listOf(url), opened)
    }

    @Test
    fun manifestShowsItsDetailsAndLessons() {
        show()
        waitFor("Math Garden")
        rule.onNodeWithText("Count, add and find shapes in short games.").assertExists()
        rule.onNodeWithText("Circles").assertExists()
    }

    @Test
    fun unreadableManifestLeavesScreenEmpty() {
        show("$HOST/missing.json")
        // Waits on the state itself, because a failed load shows no text to wait for.
        rule.waitUntil(10_000) { viewModel?.uiState?.value?.appDetail is DataErrorState }
        rule.onNodeWithText("Add").assertDoesNotExist()
    }

    @Test
    fun unreadableLessonFeedStillShowsTheApp() {
        // The manifest is a local file: URI whose lesson feed points at a file the server doesn't
        // have. The feed read fails with a 404, but the title "Local", decoded under "und", must
        // still appear.
        val manifest = File.createTempFile("app", ".json").apply { deleteOnExit() }
        manifest.writeText("""{"metadata":{"title":"Local"},"links":[{"href":"$HOST/none.json","type":"application/opds+json"}]}""")
        show(manifest.toURI().toString())
        waitFor("Local")
    }

    @Test
    fun titleIsStringOrLanguageMap() {
        val json = Json { ignoreUnknownKeys = true }
        fun title(value: String) = json.decodeFromString<Publication>("""{"metadata":{"title":$value}}""")
            .metadata.title.langMapString()
        // Forces Spanish, so the map case picks "es" and gives "Dos". The plain string has only an
        // "und" entry, so langMapString falls back to its first value, "Uno". The old locale is
        // restored in finally so later tests are unaffected.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("es"))
        try {
            assertEquals("Uno", title("\"Uno\""))
            assertEquals("Dos", title("""{"en":"Two","es":"Dos"}"""))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun alternateLanguageLinksNeedALanguage() {
        // The second link has rel "alternate" but no language, so it is dropped.
        val links = listOf(
            ReadiumLink("es.json", rel = listOf("alternate"), language = "es"),
            ReadiumLink("other.json", rel = listOf("alternate")),
        )
        assertEquals(listOf("es.json"), links.alternateLanguageLinks().map { it.href })
    }

    @Test
    fun licenseOpensItsLink() = clickOpens("License", "$HOST/license.html")

    @Test
    fun googlePlayOpensItsLink() =
        clickOpens("Google Play", "https://play.google.com/store/apps/details?id=example.mathgarden")

    @Test
    fun highlightCardOpensItsLink() = clickOpens("Find the shapes", "$HOST/highlight-shapes.html")

    @Test
    fun lessonsOpensTheLessonFeed() = clickOpens("Lessons", "$HOST/lessons.json")

    @Test
    fun navigationOpensItsLink() = clickOpens("Shapes", "$HOST/shapes.json")

    @Test
    fun publicationOpensItsSelfLink() = clickOpens("Count to 10", "$HOST/count-10.html")

    @Test
    fun languageLinkShowsThatVersion() {
        // Clicking the Spanish link reloads from its href, so the Spanish title must then appear.
        show()
        waitFor("Español")
        rule.onNodeWithText("Español").performClick()
        waitFor("Jardín de Matemáticas")
    }

    @Test
    fun addStaysAddedForThatUrl() {
        // Clearing the node first makes the test independent of flags left by earlier runs.
        Preferences.userNodeForPackage(AppsDetailViewModel::class.java).clear()
        show()
        waitFor("Add")
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("Add").assertDoesNotExist()
        // A fresh view model for the same URL must read the stored flag, so Add stays hidden.
        open("$HOST/app.json")
        // Lets recomposition pick up the new view model before the wait starts.
        rule.waitForIdle()
        waitFor("Math Garden")
        rule.onNodeWithText("Add").assertDoesNotExist()
        // A different URL gives a different digest key, so Add shows again.
        open("$HOST/app-es.json")
        waitFor("Add")
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun serveSample() {
            // The sample's links name port 8000; a server already running there serves the same files.
            runCatching {
                // Binds the loopback address only. A 200 response declares the file size as its
                // length, while -1 on a 404 sends no body.
                HttpServer.create(InetSocketAddress("127.0.0.1", 8000), 0).apply {
                    createContext("/") { exchange ->
                        val file = File("stubs/apps" + exchange.requestURI.path)
                        if (file.isFile) {
                            exchange.sendResponseHeaders(200, file.length())
                            file.inputStream().use { it.copyTo(exchange.responseBody) }
                        } else exchange.sendResponseHeaders(404, -1)
                        // Closing ends the exchange in both the 200 and the 404 case.
                        exchange.close()
                    }
                    start()
                }
            }
        }
    }
}
