/*
 * Pairs a name with an Android Uri as one immutable value.
 */
package se.quaterio.delaexplorer.explorer

import android.net.Uri

data class PathNode(
    val name: String,
    val uri: Uri
)
