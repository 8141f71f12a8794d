/*
 * Renders the body of the file explorer screen: folder stats, pinned favorites, the current path
 * and then either a spinner, an empty-folder message or the folder's items as a list or a
 * three-column grid. Every value is read from uiState.value during composition, so a change in
 * that state recomposes the screen. Taps either go to the view model or are written into the
 * MutableState holders passed in, and the caller watches those holders to show its dialogs, sheets
 * and players. A long press toggles selection, and while anything is selected a plain tap toggles
 * too.
 */
package se.quaterio.delaexplorer.explorer

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import se.quaterio.delaexplorer.ui.theme.PureWhite

/**
 * The MutableState holders are shared with the caller: this class only writes them, and the caller
 * reacts to their values. canPasteIntoCurrentFolder is a plain val, so it stays fixed for the life
 * of this instance.
 */
internal class PullToRefreshContent(
    private val viewModel: ExplorerViewModel,
    private val pendingUnpinFavoriteUri: MutableState<String?>,
    private val canPasteIntoCurrentFolder: Boolean,
    private val uiState: State<ExplorerUiState>,
    private val showCurrentFolderActionSheet: MutableState<Boolean>,
    private val openImageSlideshow: (ExplorerItem) -> Unit,
    private val openVideoPlayer: (ExplorerItem) -> Unit,
    private val openAudioPlayer: (ExplorerItem) -> Unit,
    private val context: Context,
    private val apkInstallMode: MutableState<ApkInstallMode?>,
    private val apkInstallTarget: MutableState<ExplorerItem?>,
    private val detailsTarget: MutableState<ExplorerItem?>,
    private val actionMenuTarget: MutableState<ExplorerItem?>,
) {
    /**
     * Declared as operator invoke so an instance can be called like a composable function from
     * inside the pull-to-refresh box.
     */
    @Composable
    operator fun invoke(
        pullToRefreshBox: BoxScope,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            StatsRow(
                stats = uiState.value.folderStats,
            )
            // Unpinning does not remove the favorite here; it only records the favorite's URI in
            // pendingUnpinFavoriteUri, and the caller decides what to do with it.
            FavoritesRow(
                favorites = uiState.value.favorites,
                onOpenFavorite = OpenFavoriteFunction(viewModel),
                onUnpinFavorite = { favoriteUri -> pendingUnpinFavoriteUri.value = favoriteUri },
            )
            // Falls back to the fixed path text when there is no current URI or the URI has no
            // path, and cuts long paths to one line with an ellipsis.
            Text(
                text = uiState.value.currentUri?.path ?: "/storage/emulated/0",
                style = MaterialTheme.typography.bodySmall,
                color = PureWhite.copy(alpha = 0.78f),
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .padding(top = 8.dp, bottom = 10.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // weight(1.0f) lets this box take all the height left in the Column below the stats,
            // favorites and path rows.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1.0f)
                    .then(
                        // Tapping the empty area clears the selection, or offers paste actions for the current folder
                        if (uiState.value.selectedUris.isNotEmpty() || canPasteIntoCurrentFolder) {
                            // The interaction source is remembered inside this branch, so it is
                            // created again each time the condition turns true. Passing null as
                            // the indication means a tap on the empty area shows no ripple.
                            Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = { onEmptyAreaClick() },
                            )
                        } else {
                            // With no selection and nothing to paste, the empty area does not
                            // react to taps.
                            Modifier
                        },
                    ),
                contentAlignment = Alignment.TopStart,
                propagateMinConstraints = false,
            ) {
                // The loading state wins over everything else, so any items are hidden until
                // loading ends.
                if (uiState.value.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.align(
                            alignment = Alignment.Center,
                        ),
                    )
                } else {
                    // searching is true only when the query has a non-whitespace character, so a
                    // query of two spaces shows the plain empty-folder message.
                    if (uiState.value.filteredItems.isEmpty()) {
                        EmptyFolderState(
                            searching = !uiState.value.searchQuery.isBlank(),
                            modifier = Modifier.align(
                                alignment = Alignment.Center,
                            ),
                        )
                    } else {
                        // Any layout other than LIST falls through to the grid.
                        if (uiState.value.layout == ExplorerLayout.LIST) {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // Keys must be unique in a lazy list, so two items with the same
                                // URI string would make it throw. Stable keys keep each row's
                                // state tied to its item when the list is reordered or filtered.
                                items(
                                    items = uiState.value.filteredItems,
                                    key = { item -> item.uri.toString() },
                                ) { item ->
                                    val selected = item.uri in uiState.value.selectedUris
                                    // Once any URI is selected, a tap toggles selection instead of
                                    // opening the item. A long press always toggles, which is how
                                    // selection mode starts. Details and actions only set their
                                    // target holders for the caller to show.
                                    ExplorerRow(
                                        item = item,
                                        selected = selected,
                                        selectionMode = uiState.value.selectedUris.isNotEmpty(),
                                        showThumbnails = uiState.value.showThumbnails,
                                        onClick = if (uiState.value.selectedUris.isNotEmpty()) {
                                            { viewModel.toggleSelection(item.uri) }
                                        } else {
                                            { openExplorerItem(item) }
                                        },
                                        onLongClick = { viewModel.toggleSelection(item.uri) },
                                        onOpenDetails = { detailsTarget.value = it },
                                        onOpenActions = { actionMenuTarget.value = it },
                                    )
                                }
                            }
                        } else {
                            // Always three columns, whatever the screen width, so tiles get
                            // narrower on smaller screens.
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(count = 3),
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(14.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                items(
                                    items = uiState.value.filteredItems,
                                    key = { item -> item.uri.toString() },
                                ) { item ->
                                    val selected = item.uri in uiState.value.selectedUris
                                    // Same click rules as ExplorerRow: a tap toggles selection
                                    // while any URI is selected and opens the item otherwise.
                                    ExplorerTile(
                                        item = item,
                                        selected = selected,
                                        selectionMode = uiState.value.selectedUris.isNotEmpty(),
                                        showThumbnails = uiState.value.showThumbnails,
                                        onClick = if (uiState.value.selectedUris.isNotEmpty()) {
                                            { viewModel.toggleSelection(item.uri) }
                                        } else {
                                            { openExplorerItem(item) }
                                        },
                                        onLongClick = { viewModel.toggleSelection(item.uri) },
                                        onOpenDetails = { detailsTarget.value = it },
                                        onOpenActions = { actionMenuTarget.value = it },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Media go to their players and an APK to the install prompt, UPDATE when its package is
     * already installed; anything else, folders included, is the view model's to open.
     */
    private fun openExplorerItem(item: ExplorerItem) {
        // A null MIME type becomes an empty string, matches no branch below and goes to
        // viewModel.openItem.
        val mimeType = item.mimeType.orEmpty()
        // The media checks match only on prefix, so "image/png" and "image/jpeg" both open the
        // slideshow, while the APK type must match APK_MIME_TYPE exactly.
        when {
            mimeType.startsWith("image/") -> openImageSlideshow(item)
            mimeType.startsWith("video/") -> openVideoPlayer(item)
            mimeType.startsWith("audio/") -> openAudioPlayer(item)
            mimeType == APK_MIME_TYPE -> {
                // The package name is read from the archive at the URI's path. If the URI has no
                // path or the archive can't be parsed, packageName ends up null.
                val packageName = item.uri.path?.let { context.packageManager.getPackageArchiveInfo(it, 0)?.packageName }
                // getPackageInfo throws when the package is not installed, and runCatching turns
                // that into a failure. So an archive whose package is already on the device gives
                // UPDATE, and an unknown or unreadable one gives INSTALL.
                val installed = packageName != null &&
                    runCatching { context.packageManager.getPackageInfo(packageName, 0) }.isSuccess
                // The mode is set before the target, so the install prompt already has its mode
                // when the target appears.
                apkInstallMode.value = if (installed) ApkInstallMode.UPDATE else ApkInstallMode.INSTALL
                apkInstallTarget.value = item
            }
            else -> viewModel.openItem(item)
        }
    }

    /**
     * Clearing a selection wins over the paste sheet. With no selection and nothing to paste
     * nothing happens, though in that case the click modifier isn't attached anyway.
     */
    private fun onEmptyAreaClick() {
        if (uiState.value.selectedUris.isNotEmpty()) {
            viewModel.clearSelection()
        } else if (canPasteIntoCurrentFolder) {
            showCurrentFolderActionSheet.value = true
        }
    }
}

/**
 * Compared for exact equality with an item's MIME type when choosing the install flow.
 */
internal const val APK_MIME_TYPE = "application/vnd.android.package-archive"
