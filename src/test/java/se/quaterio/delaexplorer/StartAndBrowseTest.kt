package se.quaterio.delaexplorer

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test

class StartAndBrowseTest : ExplorerTestBase() {
    @Test
    fun startOffersChooserAndPhoneStorageListsFoldersFirst() {
        file("a-notes.txt")
        folder("z-docs")
        launch()
        waitFor(hasText("Phone storage"))
        compose.onNodeWithText("Choose folder").assertExists()
        click("Phone storage")
        waitFor(hasText("z-docs"))
        val names = compose.onAllNodesWithText("a-notes.txt").fetchSemanticsNodes() +
            compose.onAllNodesWithText("z-docs").fetchSemanticsNodes()
        assertEquals(2, names.size)
        // Folders first: the folder sits above the file although its name sorts after it.
        assertEquals(true, names[1].positionInRoot.y < names[0].positionInRoot.y || names[1].positionInRoot.x < names[0].positionInRoot.x)
    }
}
