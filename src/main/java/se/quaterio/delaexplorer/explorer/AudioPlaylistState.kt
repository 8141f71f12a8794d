/*
 * Holds a list of explorer items plus the index in it to start from.
 */
package se.quaterio.delaexplorer.explorer

internal data class AudioPlaylistState(
    val audios: List<ExplorerItem>,
    val startIndex: Int,
)
