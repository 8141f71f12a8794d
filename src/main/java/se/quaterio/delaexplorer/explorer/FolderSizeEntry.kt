/*
 * Immutable pair of a folder name and its size in bytes.
 */
package se.quaterio.delaexplorer.explorer

internal data class FolderSizeEntry(
    val name: String,
    val sizeBytes: Long
)
