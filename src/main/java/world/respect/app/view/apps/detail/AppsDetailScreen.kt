/*
 * Renders an app's detail page from a catalog. A stateful entry point collects the view model's
 * state and passes it to a stateless overload, along with lambdas that forward each user action
 * back to the view model. The stateless overload uses the app publication only once its load state
 * is ready. It builds one vertically scrolling column: icon and title, license and store buttons,
 * an optional add button, a pager of highlight cards, alternate-language links, the description,
 * and a horizontal row of navigation and publication tiles. NavigationList and PublicationList
 * draw those tiles and report clicks with the clicked item; only scroll and pager positions are
 * held here.
 */
package world.respect.app.view.apps.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Shop
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import org.jetbrains.compose.resources.stringResource

import world.respect.app.app.RespectAsyncImage
import world.respect.app.components.AlternativeLangLinks
import world.respect.app.components.defaultItemPadding
import world.respect.app.components.langMapString
import world.respect.app.components.uiTextStringResource
import world.respect.lib.dataloadstate.DataReadyState
import world.respect.lib.opds.model.Publication
import world.respect.lib.opds.model.ReadiumLink
import world.respect.lib.opds.model.findIcons
import world.respect.shared.ext.alternateLanguageLinks
import world.respect.shared.generated.resources.Res
import world.respect.shared.generated.resources.add
import world.respect.shared.generated.resources.google_play
import world.respect.shared.generated.resources.lessons
import world.respect.shared.viewmodel.apps.detail.AppsDetailUiState
import world.respect.shared.viewmodel.apps.detail.AppsDetailViewModel

/**
 * Stateful entry point that binds the screen to an AppsDetailViewModel, so the content below never
 * touches the view model directly.
 */
@Composable
fun AppsDetailScreen(
    viewModel: AppsDetailViewModel
) {
    // collectAsState subscribes to the view model's state flow, so each new AppsDetailUiState it
    // emits recomposes the whole screen.
    val uiState by viewModel.uiState.collectAsState()

    // Each click lambda forwards its argument unchanged to the matching view model method, so
    // navigation and side effects happen in the view model.
    AppsDetailScreen(
        uiState = uiState,
        onClickLessonList = {viewModel.onClickLessonList()},
        onClickPublication = { publication -> viewModel.onClickPublication(publication) },
        onClickNavigation = { navigation -> viewModel.onClickNavigation(navigation) },
        onClickAdd =  {viewModel.onClickAdd()},
        onClickHighlightCard = {href -> viewModel.onClickHighlightCard(href)},
        onClickLicense = { url -> viewModel.onClickLicense(url) },
        onClickGooglePlay = { url -> viewModel.onClickGooglePlay(url) },
        onClickAlternativeLangVersion = viewModel::onClickAlternativeLangVersion,
    )
}

/**
 * Stateless overload that takes all data and callbacks as parameters, so it can be rendered from
 * any AppsDetailUiState without a view model.
 */
@Composable
fun AppsDetailScreen(
    uiState: AppsDetailUiState,
    onClickLessonList: () -> Unit,
    onClickPublication: (Publication) -> Unit,
    onClickNavigation: (ReadiumLink) -> Unit,
    onClickAdd: () -> Unit,
    onClickHighlightCard: (String) -> Unit,
    onClickLicense: (url: String) -> Unit,
    onClickGooglePlay: (url: String) -> Unit,
    onClickAlternativeLangVersion: (ReadiumLink) -> Unit,
) {
    // While the detail is still loading or has failed, appDetail is null. Every element read from
    // it then shows empty text or is skipped, but the elements read directly from uiState still
    // render.
    val appDetail = (uiState.appDetail as? DataReadyState)?.data


    Column(
        modifier = Modifier.verticalScroll(rememberScrollState())
    ) {

        Row(
            modifier = Modifier.defaultItemPadding(top = 16.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only the first icon link is shown; when there is none, no image space is reserved
            // and the title starts at the row's edge.
            val icon = appDetail?.findIcons()?.firstOrNull()
            if (icon != null) {
                RespectAsyncImage(
                    uri = icon.href,
                    contentDescription = "",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.size(80.dp)
                )
            }

            Text(
                text = appDetail?.metadata?.title?.langMapString() ?: "",
                modifier = Modifier.defaultItemPadding()
            )
        }


        FlowRow(
            modifier = Modifier
                .defaultItemPadding()
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            maxItemsInEachRow = 4
        ) {

            // The license button needs both the link and its resolved label; if either is null,
            // nothing is drawn for the license.
            uiState.licenseLink?.let { licenseLink ->
                uiState.licenseLabelResult?.let { licenseLabelResult ->
                    TextButton(
                        onClick = { onClickLicense(licenseLink.href) }
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Balance,
                            contentDescription = null
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(licenseLabelResult.title.uiTextStringResource())
                    }
                }
            }

            // The store button appears only when a Google Play link exists, and its label falls
            // back to empty text when the link has no title.
            uiState.googlePlayLink?.let { googlePlayLink ->
                TextButton(
                    onClick = {onClickGooglePlay(googlePlayLink.href)}
                ) {
                    Icon(
                        imageVector = Icons.Filled.Shop,
                        contentDescription = stringResource(Res.string.google_play)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(googlePlayLink.title.orEmpty())
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top) {
            // The add button shows only while the app is not yet added and the state allows the
            // add/remove control; otherwise the row stays empty. weight(1f) makes the button span
            // the row's free width.
            if (!uiState.isAdded && uiState.showAddRemoveButton ) {
                OutlinedButton(
                    onClick = onClickAdd,
                    modifier = Modifier.weight(1f).defaultItemPadding(),
                ) {
                    Text(stringResource(Res.string.add))
                }
            }
        }

        // The pager and its dividers are created only when at least one highlight card exists; the
        // pageCount lambda reads the list size on each query, so the page count follows the
        // current state.
        if (uiState.highlightCards.isNotEmpty()) {

            val pagerState = rememberPagerState(pageCount = { uiState.highlightCards.size })

            Column(
                modifier = Modifier.fillMaxWidth().defaultItemPadding(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                HorizontalDivider(
                    modifier = Modifier.padding(top = 16.dp, bottom = 16.dp),
                    thickness = 1.dp,
                )

                // Pages have a fixed width of 240dp with 16dp gaps, so neighbouring cards peek in
                // at the sides instead of each page filling the width. The 120dp height leaves
                // room for the 100dp cards.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp),
                    contentPadding = PaddingValues(horizontal = 8.dp),
                    pageSize = PageSize.Fixed(240.dp),
                    pageSpacing = 16.dp,
                ) { index ->

                    Card(
                        modifier = Modifier
                            .size(width = 240.dp, height = 100.dp)
                            .padding(top = 16.dp)
                            .clickable { onClickHighlightCard(uiState.highlightCards[index].href) },
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant,
                        )
                    ) {

                        // The card's size is applied before its padding, so the 16dp top padding
                        // sits inside the 100dp height, leaving 84dp for the title; a null title
                        // shows as empty.
                        Text(
                            text = uiState.highlightCards[index].title ?: "",
                            modifier = Modifier.padding(16.dp),
                            textAlign = TextAlign.Center
                        )
                    }

                }

                HorizontalDivider(
                    modifier = Modifier.padding(top = 16.dp, bottom = 16.dp),
                    thickness = 1.dp,
                )
            }
        }

        // The alternate-language block, framed by dividers, appears only when the publication's
        // links yield at least one alternate-language link; each click passes that link to the
        // callback.
        appDetail?.links?.alternateLanguageLinks()?.takeIf { it.isNotEmpty() }?.also { links ->
            HorizontalDivider()

            AlternativeLangLinks(
                links = links,
                onClickLang = onClickAlternativeLangVersion,
                modifier = Modifier.defaultItemPadding()
            )

            HorizontalDivider()
        }

        // The description falls back to empty text while the detail is unavailable or has no
        // description.
        Text(appDetail?.metadata?.description ?: "", modifier = Modifier.defaultItemPadding())


        // Tapping the whole "lessons" row calls onClickLessonList; the trailing slot is left
        // empty.
        ListItem(
            modifier = Modifier.fillMaxWidth().clickable {
                onClickLessonList()
            },
            headlineContent = { Text(stringResource(Res.string.lessons)) },
            trailingContent = { },
        )

        // Items are added in a fixed order: top-level navigation links, top-level publications,
        // then each group's navigation and publications in turn. Keys must be unique across the
        // whole row, because LazyRow rejects duplicate keys even across these sections.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {

            itemsIndexed(
                items = uiState.navigation,
                key = { _, navigation -> navigation.href },
            ) { _, navigation ->
                NavigationList(
                    navigation = navigation,
                    onClickNavigation = onClickNavigation,
                )

            }

            itemsIndexed(
                items = uiState.publications,
                key = { _, publication -> publication.metadata.identifier.toString() },
            ) { _, publication ->
                PublicationList(
                    publication = publication,
                    onClickPublication = onClickPublication,
                )

            }

            // This loop runs while the lazy list content is being built. It appends one run of
            // items per group, so groups appear left to right in list order.
            uiState.group.forEach { group ->
                itemsIndexed(
                    items = group.navigation,
                    key = { _, navigation -> navigation.href },
                ) { _, navigation ->
                    NavigationList(
                        navigation = navigation,
                        onClickNavigation = onClickNavigation
                    )

                }

                itemsIndexed(
                    items = group.publications,
                    key = { _, publication -> publication.metadata.identifier.toString() },
                ) { _, publication ->
                    PublicationList(
                        publication = publication,
                        onClickPublication = onClickPublication
                    )
                }
            }
        }
    }

}

/**
 * A 100dp-wide clickable tile for one navigation link; a tap passes the whole ReadiumLink back to
 * the caller.
 */
@Composable
fun NavigationList(
    navigation: ReadiumLink,
    onClickNavigation: (ReadiumLink) -> Unit
) {
    Column(
        modifier = Modifier.width(100.dp).clickable { onClickNavigation(navigation) },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RespectAsyncImage(
            uri = navigation.alternate?.find { it.rel?.contains("icon") == true }?.href,
            contentDescription = "",
            contentScale = ContentScale.Fit,
            modifier = Modifier.size(90.dp).clip(RoundedCornerShape(8.dp)),
        )
        Spacer(modifier = Modifier.height(4.dp))
        // A title can wrap to at most three lines, and a null title shows as empty text.
        Text(
            text = navigation.title ?: "",
            textAlign = TextAlign.Center,
            maxLines = 3
        )
    }
}


/**
 * A 100dp-wide clickable tile for one publication, matching NavigationList's layout; a tap passes
 * the Publication back to the caller.
 */
@Composable
fun PublicationList(
    publication: Publication,
    onClickPublication: (Publication) -> Unit
) {

    Column(
        modifier = Modifier.width(100.dp).clickable { onClickPublication(publication) },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RespectAsyncImage(
            uri = publication.images?.firstOrNull()?.href,
            contentDescription = "",
            contentScale = ContentScale.Fit,
            modifier = Modifier.size(90.dp).clip(RoundedCornerShape(8.dp)),
        )
        Spacer(modifier = Modifier.height(4.dp))
        // Unlike navigation titles, the publication title is limited to one line, taken from its
        // language map.
        Text(
            text = publication.metadata.title.langMapString(),
            maxLines = 1
        )
    }
}
