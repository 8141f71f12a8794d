/*
 * Covers the first screens and browsing: the root chooser, folder navigation with back,
 * breadcrumb, history and home, search, sorting, layout, pinning, selection and transient
 * messages. Tests judge order by on-screen position through before(), and restart the activity to
 * check that choices are kept. File names and sizes are chosen so that each expected order could
 * only come from the rule under test.
 */
package se.quaterio.delaexplorer

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartAndBrowseTest : ExplorerTestBase() {
    @Test
    fun chooserThenPhoneStorageListsFoldersFirst() {
        file("a-notes.txt")
        folder("z-docs")
        launch()
        waitFor(hasText("Phone storage"))
        compose.onNodeWithText("Choose folder").assertExists()
        click("Phone storage")
        waitFor(hasText("z-docs"))
        // By name a-notes.txt would come first, so z-docs leading shows folders are listed first.
        assertTrue(before("z-docs", "a-notes.txt"))
        // The default file text "x" is one byte, giving 1 B; substring because the summary line
        // holds more.
        waitFor(hasText("1 folders · 1 files · 1 B", substring = true))
    }

    @Test
    fun openFolderThenBackBreadcrumbHistoryAndHome() {
        file("docs/inner/deep.txt")
        val scenario = openPhoneStorage("docs")
        click("docs")
        click("inner")
        waitFor(hasText("deep.txt"))
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor(hasText("inner"))
        // The breadcrumb reads "Phone Storage", unlike the chooser's "Phone storage".
        click("Phone Storage")
        waitFor(hasText("docs"))
        // Back and Forward walk the visit history, not the folder tree.
        click("Back")
        waitFor(hasText("inner"))
        click("Forward")
        waitFor(hasText("docs"))
        click("docs")
        click("Home")
        compose.onNodeWithText("inner").assertDoesNotExist()
    }

    @Test
    fun searchFiltersAndSortsBySizeDescending() {
        file("small.txt", "1")
        file("large.txt", "1234567890")
        file("other.log", "12345")
        openPhoneStorage("small.txt")
        click("Sort: Name")
        click("Size")
        click("Ascending")
        waitFor(hasText("Descending"))
        // Sizes are 10, 5 and 1 bytes, so descending puts large.txt, then other.log, then
        // small.txt.
        assertTrue(before("large.txt", "other.log") && before("other.log", "small.txt"))
        compose.onNode(hasSetTextAction()).performTextInput("txt")
        waitFor(hasText("small.txt"))
        compose.onNodeWithText("other.log").assertDoesNotExist()
        // Input is appended, so the query becomes "txtzzz" and matches nothing.
        compose.onNode(hasSetTextAction()).performTextInput("zzz")
        waitFor(hasText("No items match your search."))
    }

    @Test
    fun layoutAndSavedRootSurviveARestartAndChangeRootClearsIt() {
        file("a.txt")
        val scenario = openPhoneStorage("a.txt")
        click("Layout: grid")
        waitFor(hasText("Layout: list"))
        scenario.close()
        launch()
        // The layout label and the listing both come back without choosing a root again.
        waitFor(hasText("Layout: list"))
        compose.onNodeWithText("a.txt").assertExists()
        click("Change root")
        waitFor(hasText("Phone storage"))
    }

    @Test
    fun pinCurrentFolderAndOpenItFromFavorites() {
        file("docs/inside.txt")
        openPhoneStorage("docs")
        click("docs")
        click("Pin")
        // The pinned folder then appears as "★ docs" on the home screen.
        waitFor(hasText("Folder pinned."))
        click("Home")
        click("★ docs")
        waitFor(hasText("inside.txt"))
    }

    @Test
    fun longPressSelectsTapTogglesSelectAllAndExitClears() {
        file("a.txt")
        file("b.txt")
        openPhoneStorage("a.txt")
        // A long press starts selection; later plain taps toggle items in and out.
        compose.onNodeWithText("a.txt").performTouchInput { longClick() }
        waitFor(hasText("1 selected"))
        click("b.txt")
        waitFor(hasText("2 selected"))
        click("a.txt")
        waitFor(hasText("1 selected"))
        click("Exit")
        click("Select all")
        waitFor(hasText("2 selected"))
        // Both rows must also report selected state to accessibility, not only in the count.
        assertEquals(2, compose.onAllNodes(isSelected()).fetchSemanticsNodes().size)
        click("Exit")
        waitFor(hasText("New folder"))
    }

    @Test
    fun aMessageShowsOnceThenIsConsumed() {
        file("a.txt")
        openPhoneStorage("a.txt")
        click("Refresh")
        waitFor(hasText("refreshed finnished"))
        // Moving the test clock 10 seconds forward lets the message time out; it must not show
        // again.
        compose.mainClock.advanceTimeBy(10_000)
        compose.waitForIdle()
        compose.onNodeWithText("refreshed finnished").assertDoesNotExist()
    }
}
