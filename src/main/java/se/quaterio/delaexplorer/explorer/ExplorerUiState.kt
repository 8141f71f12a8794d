/*
 * Holds one immutable snapshot of the explorer screen: location and path, listing and selection,
 * view settings, and status flags, with defaults describing an empty, idle screen.
 */
package se.quaterio.delaexplorer.explorer

import android.net.Uri

/**
 * Every field has a default, so ExplorerUiState() with no arguments is a complete starting state;
 * copy yields a changed state that keeps all other fields.
 */
data class ExplorerUiState(
    val rootUri: Uri? = null,
    val currentUri: Uri? = null,
    val path: List<PathNode> = emptyList(),
    val items: List<ExplorerItem> = emptyList(),
    val filteredItems: List<ExplorerItem> = emptyList(),
    val selectedUris: Set<Uri> = emptySet(),
    val favorites: Set<String> = emptySet(),
    val searchQuery: String = "",
    val sortMode: SortMode = SortMode.NAME,
    val sortAscending: Boolean = true,
    val layout: ExplorerLayout = ExplorerLayout.GRID,
    val showThumbnails: Boolean = false,
    val folderStats: FolderStats = FolderStats(0, 0, 0L, 0L, 0L),
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val hasCutItems: Boolean = false,
    val canUndoDelete: Boolean = false,
    val isLoading: Boolean = false,
    val message: String? = null
)
