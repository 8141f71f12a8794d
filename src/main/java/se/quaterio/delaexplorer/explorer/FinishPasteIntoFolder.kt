/*
 * Moves each target into the destination folder, counting successes and keeping the first error
 * message. For a cut, moved URIs leave the cut clipboard while failed ones stay, and hasCutItems
 * follows what remains. Then the selection is cleared, a summary posted and the listing reloaded.
 */
package se.quaterio.delaexplorer.explorer

import android.net.Uri

import kotlinx.coroutines.flow.update

internal fun finishPasteIntoFolder(
    targets: List<Uri>,
    usingCut: Boolean,
    model: ExplorerViewModel,
    destinationFolderUri: Uri,
) {
    var okCount = 0
    var firstError: String? = null
    val clearedCutUris = mutableSetOf<Uri>()
    targets.forEach { uri ->
        val op = model.repository.move(uri, destinationFolderUri)
        if (op.isSuccess) {
            okCount++
            clearedCutUris += uri
        }
        if (op.exceptionOrNull() != null && firstError == null) {
            firstError = op.exceptionOrNull()?.message
        }
    }
    if (usingCut) {
        model.cutClipboardUris = model.cutClipboardUris - clearedCutUris
    }
    model._uiState.update {
        it.copy(
            selectedUris = emptySet(),
            hasCutItems = model.cutClipboardUris.isNotEmpty(),
            message = when {
                // With 4 targets and 3 moved, this gives "Pasted 3/4". An empty target list
                // matches here as "Pasted 0 item(s)."
                okCount == targets.size -> "Pasted $okCount item(s)."
                okCount > 0 -> "Pasted $okCount/${targets.size} item(s)."
                else -> firstError ?: "Paste failed."
            },
        )
    }
    model.loadChildren()
}
