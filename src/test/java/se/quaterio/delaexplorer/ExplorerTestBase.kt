package se.quaterio.delaexplorer

import android.os.Environment
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts MainActivity as a phone would, on files that each test makes under external storage.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ExplorerTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    val storage: File
        get() = Environment.getExternalStorageDirectory().apply { mkdirs() }

    fun file(path: String, text: String = "x"): File =
        File(storage, path).apply { parentFile!!.mkdirs(); writeText(text) }

    fun folder(path: String): File = File(storage, path).apply { mkdirs() }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    /** The view model factory is a process-wide singleton holding the first test's Application. */
    @Before
    fun forgetEarlierApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    /** Starts the app and picks Phone storage, then waits for the given item. */
    fun openPhoneStorage(waitFor: String): ActivityScenario<MainActivity> {
        val scenario = launch()
        click("Phone storage")
        waitFor(hasText(waitFor))
        return scenario
    }

    fun waitFor(matcher: SemanticsMatcher) {
        try {
            compose.waitUntil(10_000) { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        } catch (timeout: ComposeTimeoutException) {
            // What the screen showed instead, for the report.
            println(compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
            throw timeout
        }
    }

    /** Whether the item shows before the other one, in reading order of the list or grid. */
    fun before(text: String, other: String): Boolean {
        val (a, b) = listOf(text, other).map { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot }
        return a.y < b.y || (a.y == b.y && a.x < b.x)
    }

    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    /** Opens an item's actions dialog and picks one action. */
    fun itemAction(name: String, action: String) {
        compose.onNodeWithContentDescription("Actions for $name").performClick()
        click(action)
    }

    /** Replaces the text of the open dialog's field, then confirms the dialog with the given button. */
    fun typeInDialog(text: String, confirm: String = "OK") {
        val field = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        field.performTextClearance()
        field.performTextInput(text)
        click(confirm)
    }

    fun click(text: String) {
        waitFor(hasText(text))
        // Bars scroll sideways; a control outside the window gets no touch until scrolled to.
        val node = compose.onNodeWithText(text)
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }
}
