package se.quaterio.delaexplorer

import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.quaterio.delaexplorer.explorer.ExplorerRepository
import se.quaterio.delaexplorer.stubs.LocalFolderDocumentsProvider

class StorageAccessTest : ExplorerTestBase() {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var tree: File
    private lateinit var treeUri: Uri

    /** Registers the stand-in documents provider over a folder, as the package manager would know it. */
    @Before
    fun registerDocumentsProvider() {
        tree = File(app.filesDir, "tree").apply { mkdirs() }
        val info = ProviderInfo().apply {
            authority = AUTHORITY
            name = LocalFolderDocumentsProvider::class.java.name
            packageName = app.packageName
        }
        Robolectric.buildContentProvider(LocalFolderDocumentsProvider::class.java).create(info).get().folder = tree
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(DocumentsContract.PROVIDER_INTERFACE),
            ResolveInfo().apply { providerInfo = info }
        )
        treeUri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, LocalFolderDocumentsProvider.ROOT_ID)
    }

    /** Answers the folder picker that the app started with the tree. */
    private fun answerPicker(scenario: ActivityScenario<MainActivity>): Intent {
        lateinit var request: Intent
        scenario.onActivity { activity ->
            request = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(treeUri))
        }
        compose.waitForIdle()
        return request
    }

    private fun openTree(waitFor: String) {
        val scenario = launch()
        click("Choose folder")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, answerPicker(scenario).action)
        waitFor(hasText(waitFor))
    }

    @Test
    fun pickedTreeListsItsItems() {
        File(tree, "inside.txt").writeText("x")
        File(tree, "sub").mkdir()
        openTree("inside.txt")
        compose.onNodeWithText("sub").assertExists()
        assertEquals(treeUri, app.contentResolver.persistedUriPermissions.single().uri)
    }

    @Test
    fun createRenameDeleteAndEditInsideTheTree() {
        File(tree, "notes.txt").writeText("hello")
        File(tree, "gone.txt").writeText("x")
        openTree("notes.txt")
        click("New folder")
        typeInDialog("made")
        waitFor(hasText("made"))
        assertTrue(File(tree, "made").isDirectory)
        itemAction("made", "Rename")
        typeInDialog("renamed")
        waitUntil { File(tree, "renamed").isDirectory }
        itemAction("gone.txt", "Delete")
        waitFor(hasText("Item deleted."))
        assertTrue(!File(tree, "gone.txt").exists())
        itemAction("notes.txt", "Edit")
        waitFor(hasText("hello"))
        typeInDialog("changed", confirm = "Save")
        waitUntil { File(tree, "notes.txt").readText() == "changed" }
        val singleDocument = DocumentsContract.buildDocumentUri(AUTHORITY, "${LocalFolderDocumentsProvider.ROOT_ID}/notes.txt")
        assertEquals("notes.txt", ExplorerRepository(app).resolveDisplayName(singleDocument))
        itemAction("notes.txt", "Copy to...")
        typeInDialog(storage.path)
        waitFor(hasText("Copy currently supports phone storage items only."))
    }

    @Test
    fun storageControlsOpenSettingsPickATreeAndRevokeIt() {
        val scenario = openPhoneStorage("Pick storage tree")
        click("All files access")
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        File(tree, "picked.txt").writeText("x")
        click("Pick storage tree")
        val request = answerPicker(scenario)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.action)
        waitFor(hasText("picked.txt"))

        click("Revoke tree access")
        waitFor(hasText("Phone storage"))
        assertTrue(app.contentResolver.persistedUriPermissions.isEmpty())
    }

    private companion object {
        const val AUTHORITY = "se.quaterio.delaexplorer.test.documents"
    }
}
