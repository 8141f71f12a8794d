/*
 * Holds the image items for a slideshow and the index to start at.
 */
package se.quaterio.delaexplorer.explorer

internal data class ImageSlideshowState(
    val images: List<ExplorerItem>,
    val startIndex: Int
)
