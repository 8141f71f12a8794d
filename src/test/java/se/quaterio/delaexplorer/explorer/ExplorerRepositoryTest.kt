package se.quaterio.delaexplorer.explorer

import android.net.Uri
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExplorerRepositoryTest {
    private val repository = ExplorerRepository(RuntimeEnvironment.getApplication())
    private val root: File = Files.createTempDirectory("walk").toFile()

    private fun write(path: String, size: Int) = File(root, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }

    @Test
    fun storageWalkAddsUpTheFilesBelowTheRoot() {
        val empty = repository.analyzeStorage(Uri.fromFile(root)).getOrThrow()
        assertTrue(empty.categorySizes.values.all { it == 0L } && empty.largestFiles.isEmpty() && empty.folderSizes.isEmpty())

        write("a/b/c/clip.mp4", 500)
        write("a/photo.jpg", 200)
        write("z/notes.pdf", 40)
        write("z/data.bin", 7)
        write("top.mp3", 90)
        val analysis = repository.analyzeStorage(Uri.fromFile(root)).getOrThrow()
        assertEquals(mapOf("Images" to 200L, "Videos" to 500L, "Audio" to 90L, "Documents" to 40L, "APKs" to 0L, "Archives" to 0L, "Other" to 7L), analysis.categorySizes)
        assertEquals(listOf("a/b/c/clip.mp4" to 500L, "a/photo.jpg" to 200L, "top.mp3" to 90L), analysis.largestFiles.map { it.path.removePrefix("${root.path}/") to it.sizeBytes })
        assertEquals(listOf(FolderSizeEntry("a", 700L), FolderSizeEntry("z", 47L)), analysis.folderSizes)
        assertTrue(repository.analyzeStorage(Uri.parse("content://x/tree/y")).isFailure)
    }
}
