package se.quaterio.delaexplorer

import android.os.Environment
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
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

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Starts the app and picks Phone storage, then waits for the given item. */
    fun openPhoneStorage(waitFor: String): ActivityScenario<MainActivity> {
        val scenario = launch()
        click("Phone storage")
        waitFor(hasText(waitFor))
        return scenario
    }

    fun waitFor(matcher: SemanticsMatcher) {
        compose.waitUntil(5_000) { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    fun click(text: String) {
        waitFor(hasText(text))
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }
}
