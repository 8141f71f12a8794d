/*
 * Describes one entry by URI, with its name, directory flag, size, timestamp and a MIME type that
 * may be null.
 */
package se.quaterio.delaexplorer.explorer

import android.net.Uri

data class ExplorerItem(
    val uri: Uri,
    val name: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val modifiedMillis: Long,
    val mimeType: String?,
)
