/*
 * Holds folder and file counts, total file bytes, and free and total storage bytes.
 */
package se.quaterio.delaexplorer.explorer

data class FolderStats(
    val folderCount: Int,
    val fileCount: Int,
    val totalFileBytes: Long,
    val freeStorageBytes: Long,
    val totalStorageBytes: Long
)
