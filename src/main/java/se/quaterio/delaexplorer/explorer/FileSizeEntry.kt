/*
 * Immutable pair of a file path and its size in bytes.
 */
package se.quaterio.delaexplorer.explorer

internal data class FileSizeEntry(
    val path: String,
    val sizeBytes: Long
)
