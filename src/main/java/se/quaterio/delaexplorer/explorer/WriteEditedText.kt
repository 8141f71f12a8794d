/*
 * Saves edited text through the repository. The plain function writes on the calling thread and
 * returns the result. The suspending extension writes on the IO dispatcher, posts a saved message
 * and reloads, or posts the error, then passes the result on.
 */
package se.quaterio.delaexplorer.explorer

import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal fun writeEditedText(
    model: ExplorerViewModel,
    uri: Uri,
    content: String,
): Result<Unit> = model.repository.writeText(uri, content)

suspend fun ExplorerViewModel.writeEditedText(
    uri: Uri,
    content: String,
    onResult: (Result<Unit>) -> Unit
) {
    val result = withContext(Dispatchers.IO) {
        repository.writeText(uri, content)
    }

    if (result.isSuccess) {
        _uiState.update {
            it.copy(
                message = "File saved."
            )
        }
        loadChildren()
    }

    result.exceptionOrNull()?.let { error ->
        _uiState.update {
            it.copy(
                message = error.message ?: "Failed to save file."
            )
        }
    }

    onResult(result)
}
