/*
 * Holds the result of one storage scan under a root path: free, total and used byte counts, byte
 * totals keyed by category name, and lists of file and folder size entries.
 */
package se.quaterio.delaexplorer.explorer

internal data class StorageAnalysis(
    val rootPath: String,
    val freeBytes: Long,
    val totalBytes: Long,
    val usedBytes: Long,
    val categorySizes: Map<String, Long>,
    val largestFiles: List<FileSizeEntry>,
    val folderSizes: List<FolderSizeEntry>
)
