/*
 * Deletes a multi-selection in one pass. File URIs are moved to the recycle bin and recorded for
 * undo, other URIs are deleted through the repository, and failures are only counted. Afterwards
 * it replaces the pending undo list, clears the selection, posts a summary and reloads the
 * listing.
 */
package se.quaterio.delaexplorer.explorer

import android.net.Uri

import kotlinx.coroutines.flow.update

internal fun deleteSelectedItems(
    selected: Set<Uri>,
    model: ExplorerViewModel,
) {
    // Longest path first, so a nested item is handled before the folder that holds it; a null path
    // counts as 0 and sorts last.
    val targets = selected.sortedByDescending { it.path?.length ?: 0 }
    var failCount = 0
    val undoRecords = mutableListOf<ExplorerViewModel.DeletedItemRecord>()
    targets.forEach { uri ->
        val result = if (uri.scheme == "file") {
            val recycled = model.repository.moveToRecycleBin(uri)
            recycled.onSuccess { recycleUri ->
                undoRecords += ExplorerViewModel.DeletedItemRecord(
                    originalUri = uri,
                    recycleBinUri = recycleUri,
                )
            }
            // Drops the recycle-bin URI so both branches yield Result<Unit>.
            recycled.map { Unit }
        } else {
            model.repository.delete(uri)
        }
        if (result.isFailure) failCount++
    }
    // Replaces any earlier undo list, even with an empty one.
    model.pendingDeleteUndo = undoRecords
    model._uiState.update {
        it.copy(
            selectedUris = emptySet(),
            message = when {
                failCount == 0 -> {
                    if (undoRecords.isNotEmpty()) {
                        "Moved ${targets.size} item(s) to Recycle Bin."
                    } else {
                        "Deleted ${targets.size} item(s)."
                    }
                }
                // The count covers both kinds, so 5 targets with 2 failures read "Moved 3/5".
                undoRecords.isNotEmpty() -> "Moved ${targets.size - failCount}/${targets.size} item(s) to Recycle Bin."
                else -> "Deleted ${targets.size - failCount}/${targets.size} item(s)."
            },
            canUndoDelete = undoRecords.isNotEmpty(),
        )
    }
    model.loadChildren()
}
