/*
 * Draws the explorer's top bar: a selection bar while any item is selected, otherwise a folder
 * actions bar. Each button either calls the view model directly or only writes one of the state
 * holders passed in, leaving the matching dialog or confirmation to whatever code reads that
 * holder. Every callback reads uiState.value when it fires, not when the bar was composed, so it
 * acts on the latest selection, folder and favorites.
 */
package se.quaterio.delaexplorer.explorer

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * The caller creates and owns these state holders, and this class only writes to them.
 */
internal class ExplorerScreenContent(
    private val viewModel: ExplorerViewModel,
    private val uiState: State<ExplorerUiState>,
    private val renameInitialName: MutableState<String>,
    private val confirmDeleteSelection: MutableState<Boolean>,
    private val palette: ExplorerColorPalette,
    private val showCreateFolderDialog: MutableState<Boolean>,
    private val pendingUnpinFavoriteUri: MutableState<String?>,
    private val showPropertiesDialog: MutableState<Boolean>,
    private val showAnalyzeDialog: MutableState<Boolean>,
    private val colorPaletteIndex: MutableIntState,
    private val renameTargetUri: MutableState<Uri?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Selection mode takes priority, so the folder actions are hidden while anything is
        // selected.
        if (uiState.value.selectedUris.isNotEmpty()) {
            SelectionBar(
                selectedCount = uiState.value.selectedUris.size,
                isSingleSelection = uiState.value.selectedUris.size == 1,
                onExitSelection = { viewModel.clearSelection() },
                onRenameSelection = { val singleSelected = uiState.value.selectedUris.singleOrNull()
                        if (singleSelected != null) {
                            // The lambda does nothing when zero or several items are selected,
                            // because singleOrNull gives null in both cases.
                            val selectedItem = uiState.value.items.find { it.uri == singleSelected }
                            // If the selected URI is no longer among the listed items, the name
                            // falls back to "Item".
                            val selectedName = selectedItem?.name ?: "Item"
                            // The target URI and its starting name are set together so that
                            // readers of these holders see a matching pair.
                            renameTargetUri.value = singleSelected
                            renameInitialName.value = selectedName
                        } },
                onDeleteSelection = { confirmDeleteSelection.value = true },
                barColor = palette.barColor
            )
        } else {
            // Palette cycling wraps around: with three palettes, index 2 goes back to 0.
            FolderActionsBar(
                onCreateFolder = { showCreateFolderDialog.value = true },
                onRefresh = { viewModel.refresh() },
                onNavigateHome = NavigateHomeAction(viewModel),
                canNavigateBack = uiState.value.canGoBack,
                onNavigateBack = { viewModel.navigateHistoryBack() },
                canNavigateForward = uiState.value.canGoForward,
                onNavigateForward = { viewModel.navigateHistoryForward() },
                isCurrentFolderPinned = uiState.value.favorites.contains(uiState.value.currentUri?.toString()),
                // Unpinning goes through a confirmation; pinning happens right away.
                onToggleFavorite = { val currentUri = uiState.value.currentUri?.toString()
                        if (currentUri != null && uiState.value.favorites.contains(currentUri)) {
                            // The URI is only stored here to await confirmation, and the favorite
                            // stays pinned for now.
                            pendingUnpinFavoriteUri.value = currentUri
                        } else {
                            // This branch is also taken when there is no current URI.
                            viewModel.pinCurrentFolder()
                        } },
                onShowProperties = { showPropertiesDialog.value = true },
                onRequestStorageAccess = { viewModel.launchManageStorageSettings() },
                onMakeAllFilesVisible = { viewModel.makeAllFilesVisibleViaSafSelector() },
                onRevokeAllFilesVisible = { viewModel.revokeMakeAllFilesVisibleViaSafSelector() },
                onAnalyze = { showAnalyzeDialog.value = true },
                canUndo = uiState.value.canUndoDelete,
                onUndoLastDelete = UndoLastDeleteAction(viewModel),
                showThumbnails = uiState.value.showThumbnails,
                onToggleShowThumbnails = ToggleThumbnailsAction(viewModel),
                onCycleColorPalette = { colorPaletteIndex.intValue = (colorPaletteIndex.intValue + 1) % EXPLORER_COLOR_PALETTES.size },
                barColor = palette.barColor
            )
        }
    }
}
