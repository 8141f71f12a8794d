package se.quaterio.delaexplorer.explorer

import android.net.Uri

/**
 * Returns the repository's Result unchanged and sets no status message.
 */
internal fun writeEditedText(
    model: ExplorerViewModel,
    uri: Uri,
    content: String,
): Result<Unit> = model.repository.writeText(uri, content)
