/*
 * Orders URIs by path length, longest first, treating a null path as length 0.
 */
package se.quaterio.delaexplorer.explorer

import android.net.Uri

// Deepest paths first.
internal class PathLengthDescendingComparator : Comparator<Uri> {
    override fun compare(a: Uri, b: Uri): Int {
        return compareValues(b.path?.length ?: 0, a.path?.length ?: 0)
    }
}
