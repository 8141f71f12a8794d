/*
 * Holds explorer preferences, each with a default value.
 */
package se.quaterio.delaexplorer.explorer

/**
 * With no arguments this gives no root, no favorites, ascending NAME sort, GRID layout and
 * thumbnails off.
 */
data class ExplorerSettings(
    val rootUri: String? = null,
    val favorites: Set<String> = emptySet(),
    val sortMode: SortMode = SortMode.NAME,
    val sortAscending: Boolean = true,
    val layout: ExplorerLayout = ExplorerLayout.GRID,
    val showThumbnails: Boolean = false,
)
