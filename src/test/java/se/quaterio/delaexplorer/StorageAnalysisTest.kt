package se.quaterio.delaexplorer

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Test

class StorageAnalysisTest : ExplorerTestBase() {
    @Test
    fun analysisShowsCategoryTotalsLargestFilesAndFolderSizes() {
        file("pic.png", "p".repeat(300))
        file("music/song.mp3", "s".repeat(1000))
        file("docs/a.txt", "t".repeat(50))
        file("docs/deep/b.zip", "z".repeat(2000))
        file("x.bin", "o".repeat(10))
        openPhoneStorage("docs")
        click("Analyze")
        waitFor(hasText("By file type"))
        listOf("• Images: 300 B", "• Audio: 1000 B", "• Documents: 50 B", "• Archives: 2.0 KB", "• Other: 10 B", "• Videos: 0 B")
            .forEach { compose.onNodeWithText(it).assertExists() }
        val largest = listOf("docs/deep/b.zip (2.0 KB)", "music/song.mp3 (1000 B)", "pic.png (300 B)")
        largest.forEachIndexed { index, entry -> compose.onNodeWithText("${index + 1}. ${storage.path}/$entry").assertExists() }
        assertTrue(before("• docs: 2.0 KB", "• music: 1000 B"))
        click("stäng")
        compose.onNodeWithText("By file type").assertDoesNotExist()
    }
}
