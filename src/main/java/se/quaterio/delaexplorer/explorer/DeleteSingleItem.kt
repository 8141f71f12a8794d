/*
 * Deletes one item. A file URI is moved to the recycle bin and becomes the only pending undo
 * entry. Any other URI is deleted outright and clears pending undo. On success it posts a message
 * and reloads the listing; on failure it posts the error.
 */
package se.quaterio.delaexplorer.explorer

import android.net.Uri

import kotlinx.coroutines.flow.update

internal fun deleteSingleItem(
    uri: Uri,
    model: ExplorerViewModel,
) {
    val result = if (uri.scheme == "file") {
        val recycled = model.repository.moveToRecycleBin(uri)
        recycled.onSuccess { recycleUri ->
            model.pendingDeleteUndo = listOf(
                ExplorerViewModel.DeletedItemRecord(
                    originalUri = uri,
                    recycleBinUri = recycleUri,
                ),
            )
        }
        recycled.map { Unit }
    } else {
        // Cleared only on success, so a failed delete keeps the earlier undo list.
        model.repository.delete(uri).onSuccess {
            model.pendingDeleteUndo = emptyList()
        }
    }

    result.onSuccess {
        model._uiState.update {
            it.copy(
                message = if (uri.scheme == "file") {
                    "Item moved to Recycle Bin."
                } else {
                    "Item deleted."
                },
                canUndoDelete = model.pendingDeleteUndo.isNotEmpty(),
            )
        }
        model.loadChildren()
    }.onFailure { error ->
        model._uiState.update { it.copy(message = error.message ?: "Delete failed.") }
    }
}
