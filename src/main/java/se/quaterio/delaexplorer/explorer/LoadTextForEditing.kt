/*
 * Reads a file's text on the IO dispatcher and posts an error message if the read fails. It then
 * passes the result, success or failure, to onResult back on the caller's context.
 */
package se.quaterio.delaexplorer.explorer

import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal suspend fun loadTextForEditing(
    uri: Uri,
    model: ExplorerViewModel,
    onResult: (Result<String>) -> Unit,
) {
    val result = withContext(Dispatchers.IO) {
        model.repository.readText(uri)
    }
    result.onFailure { error ->
        model._uiState.update { it.copy(message = error.message ?: "Failed to open file for editing.") }
    }
    onResult(result)
}
