package se.quaterio.delaexplorer.explorer

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Keeps the Context only to reach the ContentResolver and to build DocumentFile instances.
 */
class ExplorerRepository(
    private val context: Context
) {
    /**
     * Children come back in the order the underlying listing gives them; no sorting happens here.
     */
    fun listChildren(folderUri: Uri): Result<List<ExplorerItem>> {
        return if (folderUri.scheme == ContentResolver.SCHEME_FILE) {
            listChildrenFromFile(folderUri)
        } else {
            listChildrenFromDocument(folderUri)
        }
    }

    /**
     * Both paths refuse content over 12 MiB and share decodeTextBytes, so charset detection is the
     * same for files and content URIs.
     */
    fun readText(uri: Uri): Result<String> {
        return if (uri.scheme == ContentResolver.SCHEME_FILE) {
            readTextFromFile(uri)
        } else {
            readTextFromContent(uri)
        }
    }

    /**
     * Both paths always encode as UTF-8 without a byte order mark, so a file read as UTF-16 or
     * windows-1252 is saved as UTF-8.
     */
    fun writeText(uri: Uri, content: String): Result<Unit> {
        return if (uri.scheme == ContentResolver.SCHEME_FILE) {
            writeTextToFile(uri, content)
        } else {
            writeTextToContent(uri, content)
        }
    }

    /**
     * Both paths refuse a name that already exists before trying to create anything.
     */
    fun createFolder(parentUri: Uri, name: String): Result<Unit> {
        return if (parentUri.scheme == ContentResolver.SCHEME_FILE) {
            createFolderFromFile(parentUri, name)
        } else {
            createFolderFromDocument(parentUri, name)
        }
    }

    fun rename(uri: Uri, newName: String): Result<Uri> {
        return if (uri.scheme == ContentResolver.SCHEME_FILE) {
            renameFile(uri, newName)
        } else {
            renameDocument(uri, newName)
        }
    }

    /**
     * On the file path, folders are removed with all their contents; the document path makes a
     * single DocumentFile.delete call.
     */
    fun delete(uri: Uri): Result<Unit> {
        return if (uri.scheme == ContentResolver.SCHEME_FILE) {
            deleteFile(uri)
        } else {
            deleteDocument(uri)
        }
    }

    fun copy(uri: Uri, destinationFolderUri: Uri): Result<Uri> {
        if (uri.scheme != ContentResolver.SCHEME_FILE || destinationFolderUri.scheme != ContentResolver.SCHEME_FILE) {
            return Result.failure(IllegalStateException("Copy currently supports phone storage items only."))
        }

        val source = fileFromUri(uri) ?: return Result.failure(IllegalStateException("Could not open the selected item."))
        val destinationFolder = fileFromUri(destinationFolderUri)
            ?: return Result.failure(IllegalStateException("Could not open destination folder."))

        if (!source.exists()) {
            return Result.failure(IllegalStateException("Source item does not exist."))
        }
        if (!destinationFolder.exists() || !destinationFolder.isDirectory) {
            return Result.failure(IllegalStateException("Destination is not a valid folder."))
        }
        // Copying /sdcard/A into /sdcard/A or /sdcard/A/B is refused, because the destination
        // equals A or starts with "/sdcard/A/".
        if (source.isDirectory && isInsideFolder(candidateFolder = destinationFolder, parentFolder = source)) {
            return Result.failure(IllegalStateException("Can not copy a folder into itself."))
        }

        return runCatching {
            // A fresh name means the copy never lands on an existing item, so copying into the
            // source's own folder gives, for example, "notes (1).txt".
            val destination = uniqueDestinationFor(
                source = source,
                destinationFolder = destinationFolder
            )
            copyRecursively(source, destination)
            Uri.fromFile(destination)
        }
    }

    fun move(uri: Uri, destinationFolderUri: Uri): Result<Uri> {
        if (uri.scheme != ContentResolver.SCHEME_FILE || destinationFolderUri.scheme != ContentResolver.SCHEME_FILE) {
            return Result.failure(IllegalStateException("Move currently supports phone storage items only."))
        }

        val source = fileFromUri(uri) ?: return Result.failure(IllegalStateException("Could not open the selected item."))
        val destinationFolder = fileFromUri(destinationFolderUri)
            ?: return Result.failure(IllegalStateException("Could not open destination folder."))

        if (!source.exists()) {
            return Result.failure(IllegalStateException("Source item does not exist."))
        }
        if (!destinationFolder.exists() || !destinationFolder.isDirectory) {
            return Result.failure(IllegalStateException("Destination is not a valid folder."))
        }
        // Unlike copy, a move into the folder that already holds the item is refused instead of
        // making a renamed duplicate.
        if (source.parentFile?.canonicalPath == destinationFolder.canonicalPath) {
            return Result.failure(IllegalStateException("Item is already in that folder."))
        }
        if (source.isDirectory && isInsideFolder(candidateFolder = destinationFolder, parentFolder = source)) {
            return Result.failure(IllegalStateException("Can not move a folder into itself."))
        }

        return runCatching {
            val destination = uniqueDestinationFor(
                source = source,
                destinationFolder = destinationFolder
            )
            // Rename fails across file systems; fall back to copy and delete.
            val movedQuickly = source.renameTo(destination)
            // If the copy succeeds but deleting the source fails, the Result is a failure while
            // the destination still holds the copy.
            if (!movedQuickly) {
                copyRecursively(source, destination)
                check(deleteRecursively(source)) { "Move failed while cleaning up source." }
            }
            Uri.fromFile(destination)
        }
    }

    fun moveToRecycleBin(uri: Uri): Result<Uri> {
        if (uri.scheme != ContentResolver.SCHEME_FILE) {
            // Items outside phone storage are deleted outright, and on success the result carries
            // the same URI.
            return delete(uri).map { uri }
        }

        val source = fileFromUri(uri) ?: return Result.failure(IllegalStateException("Could not open the selected item."))
        if (!source.exists()) {
            return Result.failure(IllegalStateException("Source item does not exist."))
        }

        return runCatching {
            val recycleBin = recycleBinDirectory()
            // mkdirs runs only when the bin is missing, and its false result is treated as failure
            // only in that case.
            if (!recycleBin.exists() && !recycleBin.mkdirs()) {
                error("Could not create Recycle Bin folder.")
            }
            // Stops a folder that contains the bin, such as the external storage root, from being
            // moved inside it.
            if (source.isDirectory && isInsideFolder(candidateFolder = recycleBin, parentFolder = source)) {
                error("Can not move a folder into itself.")
            }
            val destination = uniqueDestinationFor(
                source = source,
                destinationFolder = recycleBin
            )
            moveRecursively(source, destination)
            // The caller must keep this URI, along with the original one, to undo the delete
            // later.
            Uri.fromFile(destination)
        }
    }

    fun restoreFromRecycleBin(recycleBinUri: Uri, originalUri: Uri): Result<Uri> {
        if (recycleBinUri.scheme != ContentResolver.SCHEME_FILE || originalUri.scheme != ContentResolver.SCHEME_FILE) {
            return Result.failure(IllegalStateException("Undo delete currently supports phone storage items only."))
        }

        val source = fileFromUri(recycleBinUri)
            ?: return Result.failure(IllegalStateException("Could not open the recycle bin item."))
        val originalTarget = fileFromUri(originalUri)
            ?: return Result.failure(IllegalStateException("Could not resolve original location."))

        if (!source.exists()) {
            return Result.failure(IllegalStateException("Recycle Bin item no longer exists."))
        }

        return runCatching {
            // A missing parent is created again, so an item whose folder was deleted can still be
            // restored.
            val parent = originalTarget.parentFile ?: error("Original parent folder is not available.")
            if (!parent.exists() && !parent.mkdirs()) {
                error("Could not recreate the original folder.")
            }
            // If something now sits at the original path, the restored item gets a numbered name
            // in the same folder, built from the Recycle Bin item's own name.
            val destination = if (originalTarget.exists()) {
                uniqueDestinationFor(
                    source = source,
                    destinationFolder = parent
                )
            } else {
                originalTarget
            }
            moveRecursively(source, destination)
            Uri.fromFile(destination)
        }
    }

    /**
     * Returns how many top-level entries were removed, or 0 when the bin folder does not exist.
     */
    fun emptyRecycleBin(): Result<Int> {
        return runCatching {
            val recycleBin = recycleBinDirectory()
            if (!recycleBin.exists()) {
                return@runCatching 0
            }
            if (!recycleBin.isDirectory) {
                error("Recycle Bin path is invalid.")
            }

            val entries = recycleBin.listFiles().orEmpty()
            entries.forEach { entry ->
                if (!deleteRecursively(entry)) {
                    // The loop stops at the first entry that cannot be removed, and entries
                    // deleted before it stay deleted.
                    error("Failed to remove one or more items from Recycle Bin.")
                }
            }
            entries.size
        }
    }

    /**
     * Walks every file below a phone-storage root: bytes by kind, the 3 largest files and each
     * top-level folder's total, with the volume's free and total bytes. Content roots are refused.
     */
    internal fun analyzeStorage(rootUri: Uri): Result<StorageAnalysis> {
        if (rootUri.scheme != ContentResolver.SCHEME_FILE) {
            return Result.failure(IllegalStateException("Storage analysis supports phone storage only."))
        }
        val root = fileFromUri(rootUri)?.takeIf { it.isDirectory }
            ?: return Result.failure(IllegalStateException("Could not open folder."))

        return runCatching {
            // Every category starts at 0, so getValue below always finds a key; the map keeps
            // STORAGE_CATEGORIES order.
            val categorySizes = STORAGE_CATEGORIES.associateWith { 0L }.toMutableMap()
            // Only folders directly under root get a total, and empty ones stay at 0.
            val folderTotals = root.listFiles().orEmpty().filter { it.isDirectory }.associate { it.name to 0L }.toMutableMap()
            var largestFiles = emptyList<FileSizeEntry>()
            // One walk: each file adds to its kind and to the top-level folder that holds it.
            root.walkTopDown().filter { it.isFile }.forEach { file ->
                val size = file.length()
                val category = storageCategory(file)
                categorySizes[category] = categorySizes.getValue(category) + size
                // "DCIM/Camera/a.jpg" gives "DCIM". A file lying directly in root gives its own
                // name, which is not a key, so it counts only toward its category.
                val topFolder = file.relativeTo(root).path.substringBefore(File.separator)
                folderTotals[topFolder]?.let { folderTotals[topFolder] = it + size }
                // The list never holds more than four entries before take(3), so sorting on each
                // file stays cheap.
                largestFiles = (largestFiles + FileSizeEntry(file.path, size))
                    .sortedByDescending { it.sizeBytes }
                    .take(3)
            }
            val folderSizes = folderTotals.map { (name, size) -> FolderSizeEntry(name, size) }.sortedByDescending { it.sizeBytes }
            // Free and total space come from the volume holding root, not from the sizes summed in
            // the walk.
            val stat = StatFs(root.path)
            StorageAnalysis(
                rootPath = root.path,
                freeBytes = stat.availableBytes,
                totalBytes = stat.totalBytes,
                usedBytes = stat.totalBytes - stat.availableBytes,
                categorySizes = categorySizes,
                largestFiles = largestFiles,
                folderSizes = folderSizes
            )
        }
    }

    /**
     * File("/") has an empty name, so the storage root shows as "Phone Storage"; a document with
     * no name shows as "Folder".
     */
    fun resolveDisplayName(uri: Uri): String {
        return if (uri.scheme == ContentResolver.SCHEME_FILE) {
            normalizeDisplayName(
                fileFromUri(uri)?.name?.takeIf { it.isNotBlank() } ?: "Phone Storage"
            )
        } else {
            normalizeDisplayName(resolveDocument(uri)?.name ?: "Folder")
        }
    }

    private fun listChildrenFromDocument(folderUri: Uri): Result<List<ExplorerItem>> {
        val folder = resolveDocument(folderUri)
            ?: return Result.failure(IllegalStateException("Could not open folder."))

        if (!folder.isDirectory) {
            return Result.failure(IllegalStateException("Selected item is not a folder."))
        }

        return runCatching {
            // A null document name becomes "Unnamed", and folders always report size 0.
            folder.listFiles().map { child ->
                ExplorerItem(
                    uri = child.uri,
                    name = normalizeDisplayName(child.name ?: "Unnamed"),
                    isDirectory = child.isDirectory,
                    sizeBytes = if (child.isDirectory) 0L else child.length().coerceAtLeast(0L),
                    modifiedMillis = child.lastModified().coerceAtLeast(0L),
                    mimeType = child.type
                )
            }
        }
    }

    private fun listChildrenFromFile(folderUri: Uri): Result<List<ExplorerItem>> {
        val folder = fileFromUri(folderUri)
            ?: return Result.failure(IllegalStateException("Could not open folder."))

        if (!folder.exists() || !folder.isDirectory) {
            return Result.failure(IllegalStateException("Selected item is not a folder."))
        }

        // listFiles returns null when the folder cannot be read, and that case is reported as
        // denied access.
        val children = folder.listFiles()
            ?: return Result.failure(IllegalStateException("Storage access was denied for this folder."))

        return Result.success(
            children.map { child ->
                ExplorerItem(
                    uri = Uri.fromFile(child),
                    name = normalizeDisplayName(child.name),
                    isDirectory = child.isDirectory,
                    sizeBytes = if (child.isDirectory) 0L else child.length().coerceAtLeast(0L),
                    modifiedMillis = child.lastModified().coerceAtLeast(0L),
                    mimeType = guessMimeType(child)
                )
            }
        )
    }

    private fun createFolderFromDocument(parentUri: Uri, name: String): Result<Unit> {
        val parent = resolveDocument(parentUri)
            ?: return Result.failure(IllegalStateException("Could not open the current folder."))
        if (!parent.isDirectory) {
            return Result.failure(IllegalStateException("Current location is not a folder."))
        }
        // findFile looks up the name among the parent's children before anything is created.
        if (parent.findFile(name) != null) {
            return Result.failure(IllegalStateException("A file or folder with that name already exists."))
        }

        return runCatching {
            // A null from createDirectory becomes a failure; map discards the created DocumentFile
            // so the result is Unit.
            parent.createDirectory(name) ?: error("Unable to create folder.")
        }.map { }
    }

    private fun createFolderFromFile(parentUri: Uri, name: String): Result<Unit> {
        val parent = fileFromUri(parentUri)
            ?: return Result.failure(IllegalStateException("Could not open the current folder."))
        if (!parent.exists() || !parent.isDirectory) {
            return Result.failure(IllegalStateException("Current location is not a folder."))
        }

        val child = File(parent, name)
        if (child.exists()) {
            return Result.failure(IllegalStateException("A file or folder with that name already exists."))
        }

        return runCatching {
            // mkdir creates only this one level, which works because the parent was just confirmed
            // to exist.
            check(child.mkdir()) { "Unable to create folder." }
        }
    }

    private fun renameDocument(uri: Uri, newName: String): Result<Uri> {
        val document = resolveDocument(uri)
            ?: return Result.failure(IllegalStateException("Could not open the selected item."))

        return runCatching {
            check(document.renameTo(newName)) { "Rename failed." }
            document.uri
        }
    }

    private fun renameFile(uri: Uri, newName: String): Result<Uri> {
        val file = fileFromUri(uri)
            ?: return Result.failure(IllegalStateException("Could not open the selected item."))
        // A path with no parent, such as the root, cannot be renamed.
        val parent = file.parentFile ?: return Result.failure(IllegalStateException("Rename failed."))
        val target = File(parent, newName)
        if (target.exists()) {
            return Result.failure(IllegalStateException("A file or folder with that name already exists."))
        }

        return runCatching {
            // File.renameTo reports failure by returning false, so check turns that into a failed
            // Result.
            check(file.renameTo(target)) { "Rename failed." }
            Uri.fromFile(target)
        }
    }

    private fun deleteDocument(uri: Uri): Result<Unit> {
        val document = resolveDocument(uri)
            ?: return Result.failure(IllegalStateException("Could not open the selected item."))

        return runCatching {
            check(document.delete()) { "Delete failed." }
        }
    }

    private fun deleteFile(uri: Uri): Result<Unit> {
        val file = fileFromUri(uri)
            ?: return Result.failure(IllegalStateException("Could not open the selected item."))

        return runCatching {
            check(deleteRecursively(file)) { "Delete failed." }
        }
    }

    /**
     * Depth-first: children go before their folder, because File.delete cannot remove a folder
     * that still has entries. It returns false at the first failure and leaves the remaining
     * siblings in place.
     */
    private fun deleteRecursively(file: File): Boolean {
        file.listFiles()?.forEach { child ->
            if (!deleteRecursively(child)) {
                return false
            }
        }
        return file.delete()
    }

    private fun readTextFromFile(uri: Uri): Result<String> {
        val file = fileFromUri(uri)
            ?: return Result.failure(IllegalStateException("Could not open the selected file."))
        if (!file.exists() || file.isDirectory) {
            return Result.failure(IllegalStateException("Selected item is not a file."))
        }
        // The size is checked before reading, so oversized files are never loaded.
        if (file.length() > MAX_EDITABLE_TEXT_BYTES) {
            return Result.failure(IllegalStateException("File is too large to edit in app (max 12 MB)."))
        }

        return runCatching { decodeTextBytes(file.readBytes()) }
    }

    private fun readTextFromContent(uri: Uri): Result<String> {
        return runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val output = ByteArrayOutputStream()
                // Reads in 8 KiB chunks and counts bytes, so a stream with unknown length stops
                // soon after passing 12 MiB instead of being read whole.
                val buffer = ByteArray(8 * 1024)
                var totalRead = 0L
                while (true) {
                    val read = input.read(buffer)
                    // read returns -1 at end of stream.
                    if (read <= 0) break
                    totalRead += read
                    if (totalRead > MAX_EDITABLE_TEXT_BYTES) {
                        throw IllegalStateException("File is too large to edit in app (max 12 MB).")
                    }
                    output.write(buffer, 0, read)
                }
                decodeTextBytes(output.toByteArray())
            } ?: throw IllegalStateException("Could not open file for reading.")
        }
    }

    private fun writeTextToFile(uri: Uri, content: String): Result<Unit> {
        val file = fileFromUri(uri)
            ?: return Result.failure(IllegalStateException("Could not open the selected file."))
        if (!file.exists() || file.isDirectory) {
            return Result.failure(IllegalStateException("Selected item is not a file."))
        }

        return runCatching {
            // Replaces the whole file contents.
            file.writeText(content, StandardCharsets.UTF_8)
        }
    }

    private fun writeTextToContent(uri: Uri, content: String): Result<Unit> {
        return runCatching {
            val bytes = content.toByteArray(StandardCharsets.UTF_8)
            // Prefer truncating write mode; fall back to plain write where "wt" is unsupported.
            val output = runCatching {
                context.contentResolver.openOutputStream(uri, "wt")
            }.getOrNull() ?: context.contentResolver.openOutputStream(uri, "w")
            ?: throw IllegalStateException("Could not open file for writing.")
            // use closes the stream even if write throws, and the exception still reaches
            // runCatching.
            output.use { stream ->
                stream.write(bytes)
                stream.flush()
            }
        }
    }

    /**
     * Tries in order: a UTF-8 BOM, a UTF-16 LE or BE BOM, strict UTF-8, strict windows-1252, then
     * ISO-8859-1. Plain ASCII passes strict UTF-8. A lone high byte such as 0xE9 is malformed
     * UTF-8, so it falls through to windows-1252.
     */
    private fun decodeTextBytes(bytes: ByteArray): String {
        if (bytes.isEmpty()) {
            return ""
        }

        // UTF-8 byte order mark
        if (bytes.size >= 3 &&
            bytes[0] == 0xEF.toByte() &&
            bytes[1] == 0xBB.toByte() &&
            bytes[2] == 0xBF.toByte()
        ) {
            return String(bytes, 3, bytes.size - 3, StandardCharsets.UTF_8)
        }

        // UTF-16 little-endian byte order mark
        if (bytes.size >= 2 &&
            bytes[0] == 0xFF.toByte() &&
            bytes[1] == 0xFE.toByte()
        ) {
            return String(bytes, 2, bytes.size - 2, StandardCharsets.UTF_16LE)
        }

        // UTF-16 big-endian byte order mark
        if (bytes.size >= 2 &&
            bytes[0] == 0xFE.toByte() &&
            bytes[1] == 0xFF.toByte()
        ) {
            return String(bytes, 2, bytes.size - 2, StandardCharsets.UTF_16BE)
        }

        decodeStrict(bytes, StandardCharsets.UTF_8)?.let { return it }
        decodeStrict(bytes, Charset.forName("windows-1252"))?.let { return it }

        // ISO-8859-1 maps all 256 byte values, so this last step always yields a string.
        return String(bytes, StandardCharsets.ISO_8859_1)
    }

    /**
     * REPORT makes the decoder throw instead of inserting replacement characters; null tells the
     * caller to try the next charset.
     */
    private fun decodeStrict(bytes: ByteArray, charset: Charset): String? {
        return try {
            val decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            decoder.decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: CharacterCodingException) {
            null
        }
    }

    /**
     * An existing destination folder is merged into, while a file is written with copyTo, which
     * does not overwrite and throws if the target already exists.
     */
    private fun copyRecursively(source: File, destination: File) {
        if (source.isDirectory) {
            if (!destination.exists()) {
                check(destination.mkdirs()) { "Failed to create folder ${destination.path}." }
            }
            source.listFiles().orEmpty().forEach { child ->
                copyRecursively(child, File(destination, child.name))
            }
        } else {
            // Makes sure the target folder exists even when a single file is copied into a path
            // whose folders are missing.
            destination.parentFile?.mkdirs()
            source.copyTo(destination)
        }
    }

    /**
     * A rename is tried first; when it fails, for example across file systems, the item is copied
     * and the source is then removed.
     */
    private fun moveRecursively(source: File, destination: File) {
        destination.parentFile?.mkdirs()
        val moved = source.renameTo(destination)
        if (moved) {
            return
        }

        copyRecursively(source, destination)
        check(deleteRecursively(source)) { "Move failed while cleaning up source." }
    }

    /**
     * If "report.txt" is taken, the method tries "report (1).txt", then "report (2).txt", and so
     * on until a name is free; a folder "Photos" becomes "Photos (1)".
     */
    private fun uniqueDestinationFor(source: File, destinationFolder: File): File {
        val sourceName = source.name
        val directTarget = File(destinationFolder, sourceName)
        if (!directTarget.exists()) {
            return directTarget
        }

        val (baseName, extension) = splitName(source)
        var index = 1
        while (true) {
            // Folders and files without an extension get the number at the end of the whole name.
            val nextName = if (source.isDirectory || extension.isEmpty()) {
                "$baseName ($index)"
            } else {
                "$baseName ($index).$extension"
            }
            val candidate = File(destinationFolder, nextName)
            if (!candidate.exists()) {
                return candidate
            }
            index += 1
        }
    }

    /**
     * Only the last dot counts: "archive.tar.gz" splits into "archive.tar" and "gz". ".bashrc"
     * gives an empty base and the extension "bashrc".
     */
    private fun splitName(file: File): Pair<String, String> {
        if (file.isDirectory) {
            return file.name to ""
        }
        val extension = file.extension
        val base = if (extension.isBlank()) {
            file.name
        } else {
            file.name.removeSuffix(".$extension")
        }
        return base to extension
    }

    private fun isInsideFolder(candidateFolder: File, parentFolder: File): Boolean {
        // Canonical paths resolve ".." and symbolic links, so two different spellings of the same
        // folder compare equal.
        val candidatePath = candidateFolder.canonicalPath
        val parentPath = parentFolder.canonicalPath
        // The trailing "/" keeps "/sdcard/A" from counting as a parent of "/sdcard/AB".
        return candidatePath == parentPath || candidatePath.startsWith("$parentPath/")
    }

    private fun fileFromUri(uri: Uri): File? {
        // The URI path becomes a File with no checks; a URI without a path gives null.
        return uri.path?.let(::File)
    }

    private fun resolveDocument(uri: Uri): DocumentFile? {
        // If fromTreeUri throws or returns null, the URI is opened as a single document instead.
        return runCatching { DocumentFile.fromTreeUri(context, uri) }.getOrNull() ?: DocumentFile.fromSingleUri(context, uri)
    }

    /**
     * Folders get a fixed pseudo type, and files without an extension get no type.
     */
    private fun guessMimeType(file: File): String? {
        if (file.isDirectory) {
            return "inode/directory"
        }
        // The extension is lowercased before lookup, so "PHOTO.JPG" maps like "photo.jpg".
        val extension = file.extension.lowercase(Locale.ROOT)
        if (extension.isBlank()) {
            return null
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    private fun storageCategory(file: File): String {
        val mimeType = guessMimeType(file).orEmpty()
        val extension = file.extension.lowercase(Locale.ROOT)
        // The first match wins, so an audio MIME type outranks an archive extension, and any text/
        // type lands in Documents.
        return when {
            mimeType.startsWith("image/") || extension in IMAGE_EXTENSIONS -> "Images"
            mimeType.startsWith("video/") || extension in VIDEO_EXTENSIONS -> "Videos"
            mimeType.startsWith("audio/") || extension in AUDIO_EXTENSIONS -> "Audio"
            mimeType == APK_MIME_TYPE || extension == "apk" -> "APKs"
            extension in ARCHIVE_EXTENSIONS -> "Archives"
            mimeType.startsWith("text/") || extension in DOCUMENT_EXTENSIONS -> "Documents"
            else -> "Other"
        }
    }

    /**
     * Only the Recycle Bin folder name is changed for display, matched without regard to case.
     */
    private fun normalizeDisplayName(name: String): String {
        return if (name.equals(".\$recycle_bin\$", ignoreCase = true)) {
            "Recycle Bin"
        } else {
            name
        }
    }

    private fun recycleBinDirectory(): File {
        // The folder sits at the root of external storage under the same name that
        // normalizeDisplayName recognizes.
        return File(Environment.getExternalStorageDirectory(), ".\$recycle_bin\$")
    }
}

/**
 * 12 × 1024 × 1024 = 12,582,912 bytes, the limit both read paths enforce.
 */
private const val MAX_EDITABLE_TEXT_BYTES = 12L * 1024L * 1024L

/**
 * Must list every name storageCategory can return, since its result is looked up with getValue.
 */
private val STORAGE_CATEGORIES = listOf("Images", "Videos", "Audio", "Documents", "APKs", "Archives", "Other")
/**
 * These extension sets are lowercase to match the lowercased extensions; storageCategory checks
 * the MIME prefix alongside them.
 */
private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic")
private val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "webm", "avi", "mov", "3gp")
private val AUDIO_EXTENSIONS = setOf("mp3", "wav", "ogg", "flac", "m4a", "aac")
private val ARCHIVE_EXTENSIONS = setOf("zip", "rar", "7z", "tar", "gz", "bz2", "xz")
private val DOCUMENT_EXTENSIONS = setOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf", "txt", "csv", "md")
