/*
 * Restores each undo record from the recycle bin to its original Uri, one after another, counting
 * successes and failures. It then clears the pending undo list, turns undo off with a summary
 * message and reloads the children.
 */
package se.quaterio.delaexplorer.explorer

import kotlinx.coroutines.flow.update

internal suspend fun ExplorerViewModel.restoreDeletedItems(undoRecords: List<ExplorerViewModel.DeletedItemRecord>) {
    var restored = 0
    var failed = 0

    undoRecords.forEach { record ->
        val result = repository.restoreFromRecycleBin(record.recycleBinUri, record.originalUri)
        if (result.isSuccess) {
            restored++
        }
        result.exceptionOrNull()?.let {
            failed++
        }
    }

    // This list is cleared even when some restores failed, so those failed items cannot be retried
    // through undo.
    pendingDeleteUndo = emptyList()

    _uiState.update {
        it.copy(
            canUndoDelete = false,
            message =
                if (failed == 0) "Undo finished. Restored $restored item(s)."
                else "Undo restored $restored/${undoRecords.size} item(s)."
        )
    }

    loadChildren()
}
