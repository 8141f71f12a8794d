/*
 * Holds the state of a file explorer screen rooted at one chosen folder and publishes it as a
 * StateFlow of immutable ExplorerUiState copies. Each navigation method records the location being
 * left in a bounded back history, rewrites the current URI and breadcrumb path, then calls
 * loadChildren. That method lists the folder through the repository, computes folder statistics,
 * and lets reapplyFilters derive the visible list from the search query and the sort comparator.
 * Sort, layout, thumbnail, favorite and root settings are read once in init and written back in
 * separate coroutines after each change. File operations run in viewModelScope, report their
 * outcome through the message field, and reload the folder on success.
 */
package se.quaterio.delaexplorer.explorer

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ExplorerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Internal rather than private, so module code that receives this view model, such as
     * deleteSelectedItems and finishPasteIntoFolder, can reach it. The same applies to _uiState,
     * pendingDeleteUndo and cutClipboardUris.
     */
    internal val repository = ExplorerRepository(application)
    // One ExplorerPreferences per process (DataStore allows one per file), shared by later view models.
    private val preferences = preferencesByApplication.getOrPut(application) { ExplorerPreferences(application) }

    /**
     * Every change goes through update with copy, so readers of uiState always receive a whole new
     * state object and never a half-changed one.
     */
    internal val _uiState = MutableStateFlow(ExplorerUiState())
    val uiState: StateFlow<ExplorerUiState> = _uiState.asStateFlow()

    /**
     * History stacks hold the newest entry at the end and are capped at MAX_NAVIGATION_HISTORY by
     * takeLast, so the oldest entry drops first. They live outside uiState; only the canGoBack and
     * canGoForward flags are published.
     */
    private var backHistory: List<NavigationSnapshot> = emptyList()
    private var forwardHistory: List<NavigationSnapshot> = emptyList()
    /**
     * Holds the records from the last delete, which undoLastDelete hands back. clearRoot and a
     * successful emptyRecycleBin reset it.
     */
    internal var pendingDeleteUndo: List<DeletedItemRecord> = emptyList()
    /**
     * Holds the items marked by cutSelectionOrSingle. While it is non-empty, pasteIntoFolder takes
     * these items instead of the selection.
     */
    internal var cutClipboardUris: Set<Uri> = emptySet()
    /**
     * loadJob lets a new load cancel the one still running. loadRequestId counts requests, so a
     * finishing load can tell that it has been superseded.
     */
    private var loadJob: Job? = null
    private var loadRequestId: Long = 0L

    /**
     * Initial locations for the system folder picker, which only the screen can open for a result.
     */
    internal val folderPickerRequests = Channel<Uri>(Channel.CONFLATED)

    init {
        viewModelScope.launch {
            val snapshot = preferences.snapshot()
            _uiState.update {
                it.copy(
                    favorites = snapshot.favorites,
                    sortMode = snapshot.sortMode,
                    sortAscending = snapshot.sortAscending,
                    layout = snapshot.layout,
                    showThumbnails = snapshot.showThumbnails
                )
            }

            // The saved root is reopened only if the stored string parses to a file or content
            // URI. persist = false avoids writing the same value straight back.
            snapshot.rootUri?.let { raw ->
                runCatching { Uri.parse(raw) }.getOrNull()
                    ?.takeIf { it.scheme == "file" || it.scheme == "content" }
                    ?.also { setRootInternal(it, persist = false) }
            }
        }
    }

    fun setRoot(uri: Uri) {
        setRootInternal(uri, persist = true)
    }

    /**
     * The phone root is the external storage directory as a file URI; setRootInternal labels it
     * "Phone Storage".
     */
    fun usePhoneRoot() {
        setRootInternal(phoneRootUri(), persist = true)
    }

    /**
     * Returns to the no-root state. It cancels any pending load, drops both histories, the undo
     * records and the cut items, and blanks the listing. The saved root is cleared in a coroutine,
     * so the next start also has no root.
     */
    fun clearRoot() {
        loadJob?.cancel()
        backHistory = emptyList()
        forwardHistory = emptyList()
        pendingDeleteUndo = emptyList()
        cutClipboardUris = emptySet()
        _uiState.update {
            it.copy(
                rootUri = null,
                currentUri = null,
                path = emptyList(),
                items = emptyList(),
                filteredItems = emptyList(),
                selectedUris = emptySet(),
                folderStats = FolderStats(0, 0, 0L, 0L, 0L),
                canGoBack = false,
                canGoForward = false,
                hasCutItems = false,
                canUndoDelete = false
            )
        }
        viewModelScope.launch {
            preferences.setRootUri(null)
        }
    }

    /**
     * Only directories navigate. The opened folder is appended to the existing path, so the path
     * grows by exactly one node.
     */
    fun openItem(item: ExplorerItem) {
        if (!item.isDirectory) {
            _uiState.update { it.copy(message = "File preview is not enabled yet.") }
            return
        }

        val current = _uiState.value
        // Reopening the folder already shown does nothing, which keeps a duplicate entry out of
        // back history.
        if (item.uri == current.currentUri) {
            return
        }

        // Must run before the update so the snapshot captures the location being left; it also
        // empties forward history.
        pushCurrentToBackHistory()
        _uiState.update {
            it.copy(
                currentUri = item.uri,
                path = it.path + PathNode(item.name, item.uri),
                selectedUris = emptySet(),
                canGoBack = backHistory.isNotEmpty(),
                canGoForward = forwardHistory.isNotEmpty()
            )
        }
        loadChildren()
    }

    /**
     * Jumps along the breadcrumb and keeps nodes 0 through index. Example: path [Root, A, B] with
     * index 1 gives path [Root, A] with A as the current folder.
     */
    fun navigateToPath(index: Int) {
        val state = _uiState.value
        if (index < 0 || index >= state.path.size) {
            return
        }

        val targetNode = state.path[index]
        // This is a no-op only when the target is both the current folder and the last node. A URI
        // that also appears earlier in the path still navigates when picked there.
        if (targetNode.uri == state.currentUri && index == state.path.lastIndex) {
            return
        }

        pushCurrentToBackHistory()
        _uiState.update {
            it.copy(
                currentUri = targetNode.uri,
                path = state.path.take(index + 1),
                selectedUris = emptySet(),
                canGoBack = backHistory.isNotEmpty(),
                canGoForward = forwardHistory.isNotEmpty()
            )
        }
        loadChildren()
    }

    /**
     * Returns false when the path has zero or one node, so the caller can fall back to its own
     * handling. Example: a path of size 3 calls navigateToPath(1).
     */
    fun navigateUp(): Boolean {
        val path = _uiState.value.path
        if (path.size <= 1) {
            return false
        }
        navigateToPath(path.lastIndex - 1)
        return true
    }

    fun navigateHome() {
        val state = _uiState.value
        val rootUri = state.rootUri ?: return
        if (state.currentUri == rootUri && state.path.size <= 1) {
            return
        }

        pushCurrentToBackHistory()
        // Reuses the name already shown for the first node and asks the repository only when the
        // path is empty.
        val rootName = state.path.firstOrNull()?.name ?: repository.resolveDisplayName(rootUri)
        _uiState.update {
            it.copy(
                currentUri = rootUri,
                path = listOf(PathNode(rootName, rootUri)),
                selectedUris = emptySet(),
                canGoBack = backHistory.isNotEmpty(),
                canGoForward = forwardHistory.isNotEmpty()
            )
        }
        loadChildren()
    }

    /**
     * Pops the newest back entry and pushes the current location onto forward history, which has
     * the same cap. With no current location, nothing is pushed forward. Returns false when back
     * history is empty.
     */
    fun navigateHistoryBack(): Boolean {
        val previous = backHistory.lastOrNull() ?: return false
        val current = currentNavigationSnapshot()
        backHistory = backHistory.dropLast(1)
        current?.let { snapshot ->
            forwardHistory = (forwardHistory + snapshot).takeLast(MAX_NAVIGATION_HISTORY)
        }

        _uiState.update {
            it.copy(
                currentUri = previous.currentUri,
                path = previous.path,
                selectedUris = emptySet(),
                canGoBack = backHistory.isNotEmpty(),
                canGoForward = forwardHistory.isNotEmpty()
            )
        }
        loadChildren()
        return true
    }

    /**
     * Mirrors navigateHistoryBack: it pops the newest forward entry and pushes the current
     * location back.
     */
    fun navigateHistoryForward(): Boolean {
        val next = forwardHistory.lastOrNull() ?: return false
        val current = currentNavigationSnapshot()
        forwardHistory = forwardHistory.dropLast(1)
        current?.let { snapshot ->
            backHistory = (backHistory + snapshot).takeLast(MAX_NAVIGATION_HISTORY)
        }

        _uiState.update {
            it.copy(
                currentUri = next.currentUri,
                path = next.path,
                selectedUris = emptySet(),
                canGoBack = backHistory.isNotEmpty(),
                canGoForward = forwardHistory.isNotEmpty()
            )
        }
        loadChildren()
        return true
    }

    fun refresh() {
        // Ignored while a load runs, so repeated taps do not cancel and restart it. Only this path
        // asks loadChildren for the finished message.
        if (_uiState.value.isLoading) {
            return
        }
        loadChildren(showRefreshFinishedMessage = true)
    }

    fun setSearchQuery(query: String) {
        // Search only refilters the items already loaded; it neither reloads from the repository
        // nor gets saved.
        _uiState.update { it.copy(searchQuery = query) }
        reapplyFilters()
    }

    fun setSortMode(sortMode: SortMode) {
        _uiState.update { it.copy(sortMode = sortMode) }
        // The state changes at once. The preference write follows in its own coroutine, so the UI
        // never waits on storage.
        reapplyFilters()
        viewModelScope.launch {
            preferences.setSortMode(sortMode)
        }
    }

    fun toggleSortDirection() {
        // next is read before the update, and the same value goes to both the state and the
        // preferences.
        val next = !_uiState.value.sortAscending
        _uiState.update { it.copy(sortAscending = next) }
        reapplyFilters()
        viewModelScope.launch {
            preferences.setSortDirection(next)
        }
    }

    fun toggleLayout() {
        val next = if (_uiState.value.layout == ExplorerLayout.LIST) {
            ExplorerLayout.GRID
        } else {
            ExplorerLayout.LIST
        }

        _uiState.update { it.copy(layout = next) }
        viewModelScope.launch {
            preferences.setLayout(next)
        }
    }

    fun toggleThumbnails() {
        val next = !_uiState.value.showThumbnails
        _uiState.update { it.copy(showThumbnails = next) }
        viewModelScope.launch {
            preferences.setShowThumbnails(next)
        }
    }

    fun toggleFavorite(uri: Uri) {
        // Favorites are stored as URI strings. Toggling adds or removes the string, and the whole
        // new collection is saved.
        val raw = uri.toString()
        val current = _uiState.value.favorites
        val next = if (raw in current) current - raw else current + raw
        _uiState.update { it.copy(favorites = next) }
        viewModelScope.launch {
            preferences.setFavorites(next)
        }
    }

    fun pinCurrentFolder() {
        // Works like toggleFavorite for the open folder and also reports the result. It does
        // nothing when no folder is open.
        val currentUri = _uiState.value.currentUri ?: return
        val raw = currentUri.toString()
        val current = _uiState.value.favorites
        val wasPinned = raw in current
        val next = if (wasPinned) current - raw else current + raw
        _uiState.update {
            it.copy(
                favorites = next,
                message = if (wasPinned) "Folder unpinned." else "Folder pinned."
            )
        }
        viewModelScope.launch {
            preferences.setFavorites(next)
        }
    }

    fun openFavorite(uriString: String) {
        val rootUri = _uiState.value.rootUri ?: return
        val favUri = runCatching { Uri.parse(uriString) }.getOrNull() ?: return
        val rootName = _uiState.value.path.firstOrNull()?.name ?: repository.resolveDisplayName(rootUri)
        val favName = repository.resolveDisplayName(favUri)
        // Builds a two-node path, root then favorite, which skips any folders in between. A
        // favorite equal to the root gets the root node alone. A missing root or an unparsable
        // string aborts silently.
        val favPath = if (favUri == rootUri) {
            listOf(PathNode(rootName, rootUri))
        } else {
            listOf(PathNode(rootName, rootUri), PathNode(favName, favUri))
        }

        // Skips only when both the location and the path already match. The same URI reached
        // through a longer path still navigates and takes the short path.
        if (_uiState.value.currentUri == favUri && _uiState.value.path == favPath) {
            return
        }

        pushCurrentToBackHistory()
        _uiState.update {
            it.copy(
                currentUri = favUri,
                path = favPath,
                selectedUris = emptySet(),
                canGoBack = backHistory.isNotEmpty(),
                canGoForward = forwardHistory.isNotEmpty()
            )
        }
        loadChildren()
    }

    fun toggleSelection(uri: Uri) {
        _uiState.update {
            // Reads it.selectedUris inside the update lambda, so the toggle is computed against
            // the state actually being replaced.
            val next = if (uri in it.selectedUris) {
                it.selectedUris - uri
            } else {
                it.selectedUris + uri
            }
            it.copy(selectedUris = next)
        }
    }

    fun clearSelection() {
        _uiState.update { it.copy(selectedUris = emptySet()) }
    }

    fun selectAll() {
        _uiState.update { state ->
            val visibleUris = state.filteredItems.map { it.uri }.toSet()
            // Selects only what is visible after the search filter. A null message clears any
            // pending one when there is something to select.
            state.copy(
                selectedUris = visibleUris,
                message = if (visibleUris.isEmpty()) "No items to select." else null
            )
        }
    }

    fun createFolder(name: String) {
        // Does nothing without an open folder. The name is trimmed, so a whitespace-only name is
        // rejected before any repository call.
        val targetParent = _uiState.value.currentUri ?: return
        val cleanName = name.trim()
        if (cleanName.isEmpty()) {
            _uiState.update { it.copy(message = "Folder name can not be empty.") }
            return
        }

        viewModelScope.launch {
            repository.createFolder(targetParent, cleanName)
                .onSuccess {
                    _uiState.update { state -> state.copy(message = "Folder created.") }
                    loadChildren()
                }
                .onFailure { error ->
                    _uiState.update { state -> state.copy(message = error.message ?: "Failed to create folder.") }
                }
        }
    }

    fun renameSingle(targetUri: Uri, newName: String) {
        val cleanName = newName.trim()
        if (cleanName.isEmpty()) {
            _uiState.update { it.copy(message = "Name can not be empty.") }
            return
        }

        viewModelScope.launch {
            repository.rename(targetUri, cleanName)
                .onSuccess { renamedUri ->
                    val current = _uiState.value
                    // A path node whose URI equals the renamed item takes the new name and the URI
                    // returned by rename. The current URI follows when the renamed item was the
                    // open folder.
                    val updatedPath = current.path.map { node ->
                        if (node.uri == targetUri) node.copy(name = cleanName, uri = renamedUri) else node
                    }
                    val updatedCurrentUri = if (current.currentUri == targetUri) renamedUri else current.currentUri
                    _uiState.update { state ->
                        state.copy(
                            currentUri = updatedCurrentUri,
                            path = updatedPath,
                            selectedUris = state.selectedUris - targetUri,
                            message = "Renamed successfully."
                        )
                    }
                    loadChildren()
                }
                .onFailure { error ->
                    _uiState.update { state -> state.copy(message = error.message ?: "Rename failed.") }
                }
        }
    }

    fun renameSelected(newName: String) {
        // singleOrNull gives null both for an empty selection and for more than one selected item,
        // so both cases get the same message.
        val selected = _uiState.value.selectedUris.singleOrNull()
        if (selected == null) {
            _uiState.update { it.copy(message = "Select exactly one item to rename.") }
            return
        }
        renameSingle(selected, newName)
    }

    fun deleteSelected() {
        // The selection is captured before launch, so later selection changes do not alter what
        // gets deleted.
        val selected = _uiState.value.selectedUris
        if (selected.isEmpty()) {
            return
        }

        viewModelScope.launch {
            deleteSelectedItems(selected, this@ExplorerViewModel)
        }
    }

    fun deleteSingle(uri: Uri) {
        viewModelScope.launch {
            deleteSingleItem(uri, this@ExplorerViewModel)
        }
    }

    fun undoLastDelete() {
        val undoRecords = pendingDeleteUndo
        if (undoRecords.isEmpty()) {
            // With no records, this also sets canUndoDelete to false, so the UI's undo offer goes
            // away.
            _uiState.update { it.copy(canUndoDelete = false, message = "Nothing to undo.") }
            return
        }

        viewModelScope.launch {
            restoreDeletedItems(undoRecords)
        }
    }

    fun copySingle(uri: Uri, destinationPath: String) {
        val cleanDestinationPath = destinationPath.trim()
        if (cleanDestinationPath.isEmpty()) {
            _uiState.update { it.copy(message = "Destination folder can not be empty.") }
            return
        }

        // The typed destination is a filesystem path, turned into a file URI after trimming.
        val destinationUri = Uri.fromFile(File(cleanDestinationPath))

        viewModelScope.launch {
            repository.copy(uri, destinationUri)
                .onSuccess {
                    _uiState.update { state -> state.copy(message = "Copied successfully.") }
                    loadChildren()
                }
                .onFailure { error ->
                    _uiState.update { state -> state.copy(message = error.message ?: "Copy failed.") }
                }
        }
    }

    fun moveSingle(uri: Uri, destinationPath: String) {
        val cleanDestinationPath = destinationPath.trim()
        if (cleanDestinationPath.isEmpty()) {
            _uiState.update { it.copy(message = "Destination folder can not be empty.") }
            return
        }

        val destinationUri = Uri.fromFile(File(cleanDestinationPath))

        viewModelScope.launch {
            // Same flow as copySingle, but through repository.move.
            repository.move(uri, destinationUri)
                .onSuccess {
                    _uiState.update { state -> state.copy(message = "Moved successfully.") }
                    loadChildren()
                }
                .onFailure { error ->
                    _uiState.update { state -> state.copy(message = error.message ?: "Move failed.") }
                }
        }
    }

    fun cutSelectionOrSingle(targetUri: Uri) {
        val selected = _uiState.value.selectedUris
        // Cuts the whole selection when there is one and otherwise only the pressed item,
        // replacing any earlier cut set. cutTargets always has at least one item, so hasCutItems
        // becomes true.
        val cutTargets = if (selected.isNotEmpty()) selected else setOf(targetUri)

        cutClipboardUris = cutTargets
        _uiState.update {
            it.copy(
                selectedUris = emptySet(),
                hasCutItems = cutTargets.isNotEmpty(),
                message = if (cutTargets.size == 1) {
                    "Cut 1 item. Long-press destination folder and choose Paste into folder."
                } else {
                    "Cut ${cutTargets.size} items. Long-press destination folder and choose Paste into folder."
                }
            )
        }
    }

    fun pasteIntoFolder(destinationFolderUri: Uri) {
        val selected = _uiState.value.selectedUris
        val fromCut = cutClipboardUris.isNotEmpty()
        // Source priority is cut items first, then the selection, otherwise nothing. Cut sources
        // are moved; selected sources are copied.
        val sourceUris = when {
            fromCut -> cutClipboardUris
            selected.isNotEmpty() -> selected
            else -> emptySet()
        }

        if (sourceUris.isEmpty()) {
            _uiState.update { it.copy(message = "Nothing to paste.") }
            return
        }

        // Drops the destination itself and orders the rest by longest URI string first. For nested
        // items under one path, a child's string is longer than its parent's, so children come
        // first.
        val targets = sourceUris
            .toList()
            .filter { it != destinationFolderUri }
            .sortedByDescending { it.toString().length }

        if (targets.isEmpty()) {
            _uiState.update { it.copy(message = "No valid items to paste.") }
            return
        }

        viewModelScope.launch {
            // A paste from a cut moves through finishPasteIntoFolder, which keeps failed items cut.
            if (fromCut) {
                finishPasteIntoFolder(targets, usingCut = true, model = this@ExplorerViewModel, destinationFolderUri = destinationFolderUri)
                return@launch
            }
            // Copies run one after another, and a failure does not stop the rest.
            var success = 0
            val failures = mutableListOf<String>()

            targets.forEach { sourceUri ->
                repository.copy(sourceUri, destinationFolderUri)
                    .onSuccess {
                        success += 1
                    }
                    .onFailure { error ->
                        failures += error.message ?: "Failed: ${sourceUri.lastPathSegment ?: "item"}"
                    }
            }

            // loadChildren launches its own job, so the message below is set without waiting for
            // the reload; the reload keeps that message.
            loadChildren()
            _uiState.update {
                it.copy(
                    message = when {
                        failures.isEmpty() -> {
                            if (success == 1) "Copied 1 item." else "Copied $success items."
                        }
                        success == 0 -> failures.firstOrNull() ?: "Paste failed."
                        else -> "Copied $success item(s). ${failures.first()}"
                    }
                )
            }
        }
    }

    fun moveSelectedToFolder(destinationFolderUri: Uri) {
        // Moves the current selection with usingCut = false. An empty selection is not filtered
        // out here.
        val selected = _uiState.value.selectedUris.toList()
        viewModelScope.launch {
            finishPasteIntoFolder(selected, usingCut = false, model = this@ExplorerViewModel, destinationFolderUri = destinationFolderUri)
        }
    }

    fun emptyRecycleBin() {
        viewModelScope.launch {
            repository.emptyRecycleBin()
                .onSuccess { removedCount ->
                    pendingDeleteUndo = emptyList()
                    _uiState.update { state ->
                        state.copy(
                            selectedUris = emptySet(),
                            canUndoDelete = false,
                            message = if (removedCount == 0) {
                                "Recycle Bin is already empty."
                            } else {
                                "Empty bin finished. Removed $removedCount item(s)."
                            }
                        )
                    }
                    loadChildren()
                }
                .onFailure { error ->
                    _uiState.update { state ->
                        state.copy(message = error.message ?: "Could not empty Recycle Bin.")
                    }
                }
        }
    }

    fun loadTextForEditing(uri: Uri, onResult: (Result<String>) -> Unit) {
        viewModelScope.launch {
            // Delegates to the three-argument overload that takes this view model; onResult
            // receives its outcome.
            loadTextForEditing(uri, this@ExplorerViewModel, onResult)
        }
    }

    fun saveEditedText(uri: Uri, content: String, onResult: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            writeEditedText(uri, content, onResult)
        }
    }

    fun launchManageStorageSettings() {
        val app = getApplication<Application>()
        // Opens the system all-files-access screen for this package. FLAG_ACTIVITY_NEW_TASK is
        // required because the start uses the application context, not an activity. A failed start
        // becomes a message.
        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${app.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { app.startActivity(intent) }
            .onFailure { _uiState.update { it.copy(message = "Could not open storage settings.") } }
    }

    fun makeAllFilesVisibleViaSafSelector() {
        // Asks the screen to open the folder picker at the primary volume root of the platform
        // external-storage documents provider.
        folderPickerRequests.trySend(DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_AUTHORITY, "primary:"))
    }

    /**
     * Releases every folder tree grant the app holds; a root inside a released tree is cleared.
     */
    fun revokeMakeAllFilesVisibleViaSafSelector() {
        val resolver = getApplication<Application>().contentResolver
        // The URIs are collected before release so they can be matched against the root afterward.
        val released = resolver.persistedUriPermissions.map { it.uri }
        released.forEach { uri ->
            resolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        val root = _uiState.value.rootUri?.toString()
        // Matches by string prefix, so a root whose URI string begins with a released grant's URI
        // counts as inside it.
        if (root != null && released.any { root.startsWith(it.toString()) }) {
            clearRoot()
        }
        // Set after clearRoot, which leaves message untouched. The text depends only on whether
        // any grant existed.
        _uiState.update {
            it.copy(message = if (released.isEmpty()) "No folder access to revoke." else "Folder access revoked.")
        }
    }

    fun consumeMessage() {
        // Clears the one-off message. A later message with the same text then arrives as a new
        // state.
        _uiState.update { it.copy(message = null) }
    }

    private fun currentNavigationSnapshot(): NavigationSnapshot? {
        val current = _uiState.value
        // Null when no folder is open, so history steps taken without a location record nothing.
        val uri = current.currentUri ?: return null
        return NavigationSnapshot(currentUri = uri, path = current.path)
    }

    private fun pushCurrentToBackHistory() {
        val snapshot = currentNavigationSnapshot() ?: return
        val last = backHistory.lastOrNull()
        // Skips a push identical to the newest entry, so revisiting the same place twice leaves a
        // single step.
        if (last?.currentUri == snapshot.currentUri && last.path == snapshot.path) {
            return
        }
        backHistory = (backHistory + snapshot).takeLast(MAX_NAVIGATION_HISTORY)
        // Any new navigation discards forward history.
        forwardHistory = emptyList()
    }

    private fun setRootInternal(uri: Uri, persist: Boolean) {
        backHistory = emptyList()
        forwardHistory = emptyList()
        cutClipboardUris = emptySet()
        // Only a file URI whose path equals the phone root gets the fixed label; every other root
        // is named by the repository.
        val rootName = when {
            uri.scheme == "file" && uri.path == phoneRootUri().path -> "Phone Storage"
            else -> repository.resolveDisplayName(uri)
        }
        _uiState.update {
            it.copy(
                rootUri = uri,
                currentUri = uri,
                path = listOf(PathNode(rootName, uri)),
                selectedUris = emptySet(),
                canGoBack = false,
                canGoForward = false,
                hasCutItems = false,
                message = null
            )
        }
        if (persist) {
            viewModelScope.launch {
                preferences.setRootUri(uri.toString())
            }
        }
        loadChildren()
    }

    /**
     * Lists the current folder in a new coroutine that replaces any load still running. Without a
     * current folder, it only clears the loading flag.
     */
    internal fun loadChildren(showRefreshFinishedMessage: Boolean = false) {
        val targetUri = _uiState.value.currentUri
        if (targetUri == null) {
            _uiState.update { it.copy(isLoading = false) }
            return
        }

        // Example: two quick navigations create requests 5 and 6. If load 5 finishes after 6 has
        // begun, its id no longer matches and its result is discarded.
        loadRequestId += 1
        val requestId = loadRequestId
        // Cancellation stops the old work, and the id check still guards any result delivered
        // before cancellation takes effect.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            try {
                repository.listChildren(targetUri)
                    .onSuccess { children ->
                        // Results of a superseded load are dropped.
                        if (requestId != loadRequestId) {
                            return@onSuccess
                        }
                        _uiState.update { state ->
                            val (freeBytes, totalBytes) = storageCapacityFor(targetUri)
                            // Folders and files are counted separately, and totalFileBytes sums
                            // files only. Example: one folder plus files of 100 and 250 bytes give
                            // counts of 1 and 2 and a total of 350.
                            val folderCount = children.count { it.isDirectory }
                            val fileCount = children.count { !it.isDirectory }
                            val fileBytes = children.filter { !it.isDirectory }.sumOf { it.sizeBytes }
                            state.copy(
                                items = children,
                                folderStats = FolderStats(
                                    folderCount = folderCount,
                                    fileCount = fileCount,
                                    totalFileBytes = fileBytes,
                                    freeStorageBytes = freeBytes,
                                    totalStorageBytes = totalBytes
                                ),
                                isLoading = false,
                                message = if (showRefreshFinishedMessage) "refreshed finnished" else state.message
                            )
                        }
                        // filteredItems is derived in a second update, after items has been set.
                        reapplyFilters()
                    }
                    .onFailure { error ->
                        if (requestId != loadRequestId) {
                            return@onFailure
                        }
                        _uiState.update { state ->
                            state.copy(
                                items = emptyList(),
                                filteredItems = emptyList(),
                                folderStats = FolderStats(0, 0, 0L, 0L, 0L),
                                isLoading = false,
                                message = error.message ?: "Failed to load folder contents."
                            )
                        }
                    }
            } catch (e: CancellationException) {
                throw e
            } catch (error: Throwable) {
                if (requestId != loadRequestId) {
                    return@launch
                }
                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        message = error.message ?: "Failed to load folder contents."
                    )
                }
            } finally {
                // Only the newest request clears the spinner, so a cancelled older load cannot
                // hide the spinner of the load that replaced it.
                if (requestId == loadRequestId && _uiState.value.isLoading) {
                    _uiState.update { it.copy(isLoading = false) }
                }
            }
        }
    }

    private fun reapplyFilters() {
        // A blank query keeps every item; otherwise items are matched by case-insensitive
        // substring on the name, then sorted.
        _uiState.update { state ->
            val filtered = state.items
                .asSequence()
                .filter { item ->
                    state.searchQuery.isBlank() || item.name.contains(state.searchQuery, ignoreCase = true)
                }
                .sortedWith(buildComparator(state.sortMode, state.sortAscending))
                .toList()
            state.copy(filteredItems = filtered)
        }
    }

    /**
     * Folders always come before files in either direction; only the key comparison and the name
     * tie-break are multiplied by -1. Example: descending by size gives folders first, then files
     * from largest to smallest, with equal sizes ordered by name from Z to A.
     */
    private fun buildComparator(sortMode: SortMode, ascending: Boolean): Comparator<ExplorerItem> {
        return Comparator { left, right ->
            val dirsFirst = when {
                left.isDirectory && !right.isDirectory -> -1
                !left.isDirectory && right.isDirectory -> 1
                else -> 0
            }
            if (dirsFirst != 0) {
                return@Comparator dirsFirst
            }

            val directionMultiplier = if (ascending) 1 else -1
            val compareResult = when (sortMode) {
                SortMode.NAME -> left.name.compareTo(right.name, ignoreCase = true)
                SortMode.SIZE -> left.sizeBytes.compareTo(right.sizeBytes)
                SortMode.MODIFIED -> left.modifiedMillis.compareTo(right.modifiedMillis)
                SortMode.TYPE -> typeKey(left).compareTo(typeKey(right), ignoreCase = true)
            }
            if (compareResult != 0) {
                compareResult * directionMultiplier
            } else {
                left.name.compareTo(right.name, ignoreCase = true) * directionMultiplier
            }
        }
    }

    private fun typeKey(item: ExplorerItem): String {
        // Uses the MIME type when known and otherwise the text after the last dot. A name without
        // a dot gives an empty key, which sorts first when ascending.
        return item.mimeType ?: item.name.substringAfterLast('.', "")
    }

    /**
     * For file URIs, this measures the volume holding that path; content URIs and file URIs
     * without a path use the phone root. Negative values are clamped to 0, and any StatFs failure,
     * such as a missing path, yields 0 to 0.
     */
    private fun storageCapacityFor(uri: Uri): Pair<Long, Long> {
        val fallbackPath = phoneRootUri().path
        val sourcePath = when {
            uri.scheme == "file" -> uri.path
            else -> fallbackPath
        } ?: fallbackPath
        if (sourcePath == null) {
            return 0L to 0L
        }

        return runCatching {
            val stat = StatFs(sourcePath)
            val free = stat.availableBytes.coerceAtLeast(0L)
            val total = stat.totalBytes.coerceAtLeast(0L)
            free to total
        }.getOrDefault(0L to 0L)
    }

    private fun phoneRootUri(): Uri {
        // getExternalStorageDirectory is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val path = Environment.getExternalStorageDirectory()
        return Uri.fromFile(path)
    }

    /**
     * A history entry holds a location together with the breadcrumb path shown there, so going
     * back restores both.
     */
    private data class NavigationSnapshot(
        val currentUri: Uri,
        val path: List<PathNode>
    )

    /**
     * Pairs an item's original location with its URI in the recycle bin, for restoring on undo.
     */
    internal data class DeletedItemRecord(
        val originalUri: Uri,
        val recycleBinUri: Uri
    )

    companion object {
        private const val MAX_NAVIGATION_HISTORY = 48

        private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"

        /**
         * Lives in the companion, so it outlives any single view model.
         */
        private val preferencesByApplication = mutableMapOf<Application, ExplorerPreferences>()
    }
}
