package se.quaterio.delaexplorer.explorer

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The state holders that the bars and the body set, and the dialogs that read them. Each dialog
 * closes by resetting its holder.
 */
internal class ExplorerDialogs {
    val renameInitialName: MutableState<String> = mutableStateOf("")
    val renameTargetUri: MutableState<Uri?> = mutableStateOf(null)
    val confirmDeleteSelection: MutableState<Boolean> = mutableStateOf(false)
    val showCreateFolderDialog: MutableState<Boolean> = mutableStateOf(false)
    val pendingUnpinFavoriteUri: MutableState<String?> = mutableStateOf(null)
    val showPropertiesDialog: MutableState<Boolean> = mutableStateOf(false)
    val showAnalyzeDialog: MutableState<Boolean> = mutableStateOf(false)
    val showCurrentFolderActionSheet: MutableState<Boolean> = mutableStateOf(false)
    val apkInstallMode: MutableState<ApkInstallMode?> = mutableStateOf(null)
    val apkInstallTarget: MutableState<ExplorerItem?> = mutableStateOf(null)
    val detailsTarget: MutableState<ExplorerItem?> = mutableStateOf(null)
    val actionMenuTarget: MutableState<ExplorerItem?> = mutableStateOf(null)
    private val transferRequest: MutableState<Pair<ExplorerItem, TransferMode>?> = mutableStateOf(null)
    private val editTarget: MutableState<ExplorerItem?> = mutableStateOf(null)

    @Composable
    fun Show(viewModel: ExplorerViewModel, uiState: ExplorerUiState) {
        if (showCreateFolderDialog.value) {
            TextFieldDialog("New folder", "Folder name", "", { name ->
                showCreateFolderDialog.value = false
                viewModel.createFolder(name)
            }, { showCreateFolderDialog.value = false })
        }
        renameTargetUri.value?.let { uri ->
            TextFieldDialog("Rename", "New name", renameInitialName.value, { name ->
                renameTargetUri.value = null
                viewModel.renameSingle(uri, name)
            }, { renameTargetUri.value = null })
        }
        transferRequest.value?.let { (item, mode) ->
            val copying = mode == TransferMode.COPY
            TextFieldDialog(if (copying) "Copy to" else "Move to", "Folder path", uiState.currentUri?.path.orEmpty(), { path ->
                transferRequest.value = null
                if (copying) viewModel.copySingle(item.uri, path) else viewModel.moveSingle(item.uri, path)
            }, { transferRequest.value = null })
        }
        if (confirmDeleteSelection.value) {
            ConfirmDialog("Delete ${uiState.selectedUris.size} item(s)?", "Yes, delete", {
                confirmDeleteSelection.value = false
                viewModel.deleteSelected()
            }, { confirmDeleteSelection.value = false })
        }
        pendingUnpinFavoriteUri.value?.let { favorite ->
            ConfirmDialog("Unpin ${Uri.parse(favorite).lastPathSegment ?: favorite}?", "Yes, unpin", {
                pendingUnpinFavoriteUri.value = null
                viewModel.toggleFavorite(Uri.parse(favorite))
            }, { pendingUnpinFavoriteUri.value = null })
        }
        if (showCurrentFolderActionSheet.value) {
            ActionsDialog("Current folder", { showCurrentFolderActionSheet.value = false }) {
                BarButton("Paste here", onClick = {
                    showCurrentFolderActionSheet.value = false
                    uiState.currentUri?.let { viewModel.pasteIntoFolder(it) }
                })
            }
        }
        actionMenuTarget.value?.let { item -> ItemActions(item, viewModel, uiState) }
        editTarget.value?.let { item -> TextEditorDialog(item, viewModel) { editTarget.value = null } }
        detailsTarget.value?.let { item ->
            InfoDialog(item.name, { detailsTarget.value = null }, listOf(
                "Path: ${item.uri.path ?: item.uri}",
                "Type: ${if (item.isDirectory) "Folder" else item.mimeType ?: "Unknown"}",
                "Size: ${formatBytes(item.sizeBytes)}",
                "Modified: ${formatModified(item.modifiedMillis)}",
            ))
        }
        apkInstallTarget.value?.let { item ->
            ApkInstallDialog(item, apkInstallMode.value ?: ApkInstallMode.INSTALL) {
                apkInstallTarget.value = null
                apkInstallMode.value = null
            }
        }
        if (showAnalyzeDialog.value) {
            StorageAnalysisDialog(viewModel, uiState.rootUri) { showAnalyzeDialog.value = false }
        }
        if (showPropertiesDialog.value) {
            val stats = uiState.folderStats
            InfoDialog(uiState.path.lastOrNull()?.name ?: "Folder", { showPropertiesDialog.value = false }, listOf(
                "Path: ${uiState.currentUri?.path ?: uiState.currentUri}",
                "Folders: ${stats.folderCount}",
                "Files: ${stats.fileCount} (${formatBytes(stats.totalFileBytes)})",
                "Free: ${formatStorageGb(stats.freeStorageBytes)} of ${formatStorageGb(stats.totalStorageBytes)}",
            ))
        }
    }

    /**
     * Folder-only actions show on folders; Edit shows on text files.
     */
    @Composable
    private fun ItemActions(item: ExplorerItem, viewModel: ExplorerViewModel, uiState: ExplorerUiState) {
        val close = { actionMenuTarget.value = null }
        ActionsDialog(item.name, close) {
            BarButton("Rename", onClick = {
                close()
                renameTargetUri.value = item.uri
                renameInitialName.value = item.name
            })
            BarButton("Delete", onClick = {
                close()
                viewModel.deleteSingle(item.uri)
            })
            BarButton("Copy to...", onClick = {
                close()
                transferRequest.value = item to TransferMode.COPY
            })
            BarButton("Move to...", onClick = {
                close()
                transferRequest.value = item to TransferMode.MOVE
            })
            BarButton("Cut", onClick = {
                close()
                viewModel.cutSelectionOrSingle(item.uri)
            })
            if (item.isDirectory) {
                BarButton("Paste into folder", enabled = uiState.hasCutItems || uiState.selectedUris.isNotEmpty(), onClick = {
                    close()
                    viewModel.pasteIntoFolder(item.uri)
                })
                BarButton("Move selected here", enabled = uiState.selectedUris.isNotEmpty(), onClick = {
                    close()
                    viewModel.moveSelectedToFolder(item.uri)
                })
                BarButton(if (item.uri.toString() in uiState.favorites) "Unpin" else "Pin", onClick = {
                    close()
                    viewModel.toggleFavorite(item.uri)
                })
                if (item.name == "Recycle Bin") {
                    BarButton("Empty Recycle Bin", onClick = {
                        close()
                        viewModel.emptyRecycleBin()
                    })
                }
            } else if (isTextFile(item)) {
                BarButton("Edit", onClick = {
                    close()
                    editTarget.value = item
                })
            }
        }
    }
}

/**
 * The walk runs off the main thread; the content shows loading until it ends, then the analysis or
 * the error.
 */
@Composable
private fun StorageAnalysisDialog(viewModel: ExplorerViewModel, rootUri: Uri?, onDismiss: () -> Unit) {
    val loading = remember { mutableStateOf(true) }
    val analysis = remember { mutableStateOf<StorageAnalysis?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(rootUri) {
        val result = loadOffMainThread {
            rootUri?.let { viewModel.repository.analyzeStorage(it) }
                ?: Result.failure(IllegalStateException("No folder to analyze."))
        }
        analysis.value = result.getOrNull()
        errorMessage.value = result.exceptionOrNull()?.message
        loading.value = false
    }
    val content = StorageAnalysisContent(onDismiss, loading, analysis, errorMessage)
    FullScreenDialog(onDismiss) { content() }
}

private val TEXT_EXTENSIONS = setOf("txt", "md", "csv", "log", "json", "xml", "html", "ini", "cfg", "conf", "yaml", "yml")

private fun isTextFile(item: ExplorerItem): Boolean {
    return item.mimeType?.startsWith("text/") == true || item.name.substringAfterLast('.', "").lowercase() in TEXT_EXTENSIONS
}

/**
 * The text shows once it is loaded; a failed load closes the dialog and the view model's message
 * says why. Save closes it only when the save succeeds.
 */
@Composable
private fun TextEditorDialog(item: ExplorerItem, viewModel: ExplorerViewModel, onClose: () -> Unit) {
    var text by remember(item) { mutableStateOf<String?>(null) }
    LaunchedEffect(item) {
        viewModel.loadTextForEditing(item.uri) { result ->
            result.onSuccess { text = it }.onFailure { onClose() }
        }
    }
    val loaded = text ?: return
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(text = "Edit ${item.name}") },
        text = {
            OutlinedTextField(
                value = loaded,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 360.dp),
            )
        },
        confirmButton = {
            TextButton(onClick = { viewModel.saveEditedText(item.uri, loaded) { if (it.isSuccess) onClose() } }) {
                Text(text = "Save")
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(text = "Cancel") } },
    )
}

@Composable
private fun TextFieldDialog(
    title: String,
    label: String,
    initialValue: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var value by remember { mutableStateOf(initialValue) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = title) },
        text = {
            OutlinedTextField(value = value, onValueChange = { value = it }, label = { Text(text = label) }, singleLine = true)
        },
        confirmButton = { TextButton(onClick = { onConfirm(value) }) { Text(text = "OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(text = "Cancel") } },
    )
}

@Composable
internal fun ConfirmDialog(title: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = title) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(text = confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(text = "Cancel") } },
    )
}

@Composable
private fun InfoDialog(title: String, onDismiss: () -> Unit, lines: List<String>) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = title) },
        text = { Column { lines.forEach { Text(text = it) } } },
        confirmButton = { TextButton(onClick = onDismiss) { Text(text = "Close") } },
    )
}

@Composable
private fun ActionsDialog(title: String, onDismiss: () -> Unit, actions: @Composable () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = title) },
        text = { Column(modifier = Modifier.verticalScroll(rememberScrollState())) { actions() } },
        confirmButton = { TextButton(onClick = onDismiss) { Text(text = "Close") } },
    )
}
