package se.quaterio.delaexplorer.explorer

/**
 * Sizes are Long because file sizes can exceed the Int range.
 */
private data class FileSizeEntry(
    val path: String,
    val sizeBytes: Long
)
