/*
 * Pairs a list of video items with the index that playback starts from.
 */
package se.quaterio.delaexplorer.explorer

internal data class VideoPlaylistState(
    val videos: List<ExplorerItem>,
    val startIndex: Int
)
