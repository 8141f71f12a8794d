/*
 * Drives MainActivity through the file operations a user reaches from dialogs, selection bars and
 * item actions: creating, renaming, deleting to the recycle bin, copying, moving, pasting,
 * editing, pinning and showing details. Each test makes its files under external storage, opens
 * phone storage and acts only through clicks and typed text. Each then checks the on-screen result
 * and, where it matters, the files on disk, so a list that merely looks right does not pass.
 */
package se.quaterio.delaexplorer

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FileOperationsTest : ExplorerTestBase() {
    /**
     * Long-pressing each name adds it to the selection. The wait for the count text, e.g. "2
     * selected" for two names, makes later steps start in selection mode.
     */
    private fun select(vararg names: String) {
        names.forEach { compose.onNodeWithText(it).performTouchInput { longClick() } }
        waitFor(hasText("${names.size} selected"))
    }

    @Test
    fun createFolderAndRefuseAnEmptyName() {
        file("a.txt")
        openPhoneStorage("a.txt")
        click("New folder")
        // Two spaces count as an empty name and must be refused with a message.
        typeInDialog("  ")
        waitFor(hasText("Folder name can not be empty."))
        click("New folder")
        typeInDialog("made")
        // The second try with a real name must also create the folder on disk, not only in the
        // list.
        waitFor(hasText("made"))
        assertTrue(File(storage, "made").isDirectory)
    }

    @Test
    fun renameFromTheSelectionBar() {
        file("old.txt", "keep")
        openPhoneStorage("old.txt")
        select("old.txt")
        click("Rename")
        typeInDialog("new.txt")
        waitFor(hasText("new.txt"))
        // The kept content shows the file was renamed, not replaced by a new one.
        assertEquals("keep", File(storage, "new.txt").readText())
        assertTrue(!File(storage, "old.txt").exists())
    }

    @Test
    fun deleteSelectionToRecycleBinThenUndo() {
        file("a.txt", "A")
        file("b.txt", "B")
        openPhoneStorage("a.txt")
        select("a.txt", "b.txt")
        click("Delete")
        click("Yes, delete")
        // The recycle bin folder appears in the listing once something has been deleted into it.
        waitFor(hasText("Recycle Bin"))
        assertTrue(!File(storage, "a.txt").exists())
        click("Recycle Bin")
        waitFor(hasText("b.txt"))
        // Undo from inside the bin restores both files, with their content.
        click("Undo delete")
        waitUntil { File(storage, "a.txt").exists() && File(storage, "b.txt").exists() }
        assertEquals("B", File(storage, "b.txt").readText())
    }

    @Test
    fun deleteOneItemFromItsActionsThenEmptyTheBin() {
        file("a.txt")
        openPhoneStorage("a.txt")
        itemAction("a.txt", "Delete")
        waitFor(hasText("Item moved to Recycle Bin."))
        // Deleting the bin itself would move it into itself, so it is refused and the bin still
        // holds exactly a.txt.
        itemAction("Recycle Bin", "Delete")
        waitFor(hasText("Can not move a folder into itself."))
        assertEquals(listOf("a.txt"), File(storage, ".\$recycle_bin\$").list()!!.toList())
        itemAction("Recycle Bin", "Empty Recycle Bin")
        waitFor(hasText("Empty bin finished. Removed 1 item(s)."))
        assertEquals(0, File(storage, ".\$recycle_bin\$").list()!!.size)
    }

    @Test
    fun copyToAndMoveToATypedPath() {
        file("a.txt", "A")
        file("b.txt", "B")
        val target = folder("target")
        openPhoneStorage("a.txt")
        itemAction("a.txt", "Copy to...")
        // The dialog takes the target's full path; a copy leaves the source, while a move removes
        // it.
        typeInDialog(target.path)
        waitUntil { File(target, "a.txt").exists() }
        assertTrue(File(storage, "a.txt").exists())
        itemAction("b.txt", "Move to...")
        typeInDialog(target.path)
        waitUntil { File(target, "b.txt").exists() }
        assertTrue(!File(storage, "b.txt").exists())
    }

    @Test
    fun cutThenPasteIntoAFolderAndIntoTheCurrentFolderFromTheSheet() {
        file("a.txt")
        file("b.txt")
        folder("dest")
        openPhoneStorage("a.txt")
        itemAction("a.txt", "Cut")
        itemAction("dest", "Paste into folder")
        waitUntil { File(storage, "dest/a.txt").exists() }
        itemAction("b.txt", "Cut")
        click("dest")
        waitFor(hasText("a.txt"))
        // Ensures the folder shows items rather than its empty message, so the tap below lands on
        // empty list space.
        compose.onNodeWithText("This folder is empty.", useUnmergedTree = true).assertDoesNotExist()
        val below = compose.onNodeWithText("a.txt").fetchSemanticsNode().boundsInRoot.bottom + 40f
        // A tap 40 px below the only item hits empty space, which opens the sheet offering Paste
        // here for the current folder.
        compose.onRoot().performTouchInput { click(Offset(centerX, below)) }
        click("Paste here")
        waitUntil { File(storage, "dest/b.txt").exists() && !File(storage, "b.txt").exists() }
    }

    @Test
    fun pasteCopiesASelectionAndMoveSelectedHereMovesIt() {
        file("a.txt")
        file("b.txt")
        folder("copies")
        folder("dest")
        openPhoneStorage("a.txt")
        select("a.txt", "b.txt")
        // Without a cut, pasting a selection copies it, so the originals must stay.
        itemAction("copies", "Paste into folder")
        waitUntil { File(storage, "copies/a.txt").exists() && File(storage, "copies/b.txt").exists() }
        assertTrue(File(storage, "a.txt").exists())
        itemAction("dest", "Move selected here")
        waitUntil { File(storage, "dest/a.txt").exists() && File(storage, "dest/b.txt").exists() }
        assertTrue(!File(storage, "a.txt").exists())
    }

    @Test
    fun editATextFileAndSaveItButRefuseOneOver12Mb() {
        file("notes.txt", "hello")
        // 12 × 1024 × 1024 + 1 = 12582913 bytes, one byte over the edit limit.
        File(storage, "big.txt").writeBytes(ByteArray(12 * 1024 * 1024 + 1) { 'a'.code.toByte() })
        openPhoneStorage("notes.txt")
        itemAction("notes.txt", "Edit")
        // Waits for the file's text in the editor before replacing it.
        waitFor(hasText("hello"))
        typeInDialog("changed", confirm = "Save")
        waitUntil { File(storage, "notes.txt").readText() == "changed" }
        waitFor(hasText("File saved."))
        itemAction("big.txt", "Edit")
        waitFor(hasText("File is too large to edit in app (max 12 MB)."))
    }

    @Test
    fun unpinAfterConfirming() {
        folder("docs")
        openPhoneStorage("docs")
        click("docs")
        click("Pin")
        waitFor(hasText("★ docs"))
        click("Unpin")
        click("Yes, unpin")
        // Unpinning removes the starred entry only after the confirmation.
        waitUntil { compose.onAllNodes(hasText("★ docs")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun detailsAndPropertiesShowTheirFigures() {
        file("a.txt", "12345")
        folder("sub")
        openPhoneStorage("a.txt")
        compose.onNodeWithContentDescription("Details of a.txt").performClick()
        // "12345" is 5 bytes, shown below 1024 as "5 B".
        waitFor(hasText("Size: 5 B"))
        compose.onNodeWithText("Path: ${File(storage, "a.txt").path}").assertExists()
        click("Close")
        click("Properties")
        waitFor(hasText("Folders: 1"))
        // The current folder holds sub and a.txt, so the properties count one folder and one
        // 5-byte file.
        compose.onNodeWithText("Files: 1 (5 B)").assertExists()
    }
}
