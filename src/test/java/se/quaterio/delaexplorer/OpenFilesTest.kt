/*
 * Checks that tapping a file opens the matching viewer and that each viewer starts in the right
 * state. It covers an image slideshow, a video player that turns the screen and turns it back, an
 * audio player, a plain text file, an APK install prompt and image thumbnails. Each test makes
 * small files, opens phone storage and taps them. Dialog matches are limited to dialog descendants
 * so that the list row with the same name does not satisfy them.
 */
package se.quaterio.delaexplorer

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class OpenFilesTest : ExplorerTestBase() {
    /**
     * Writes a real 8x8 PNG so the image decoder has something it can read.
     */
    private fun png(name: String) = File(storage, name).outputStream().use {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }

    @Test
    fun slideshowOpensOnTheTappedImageAndStepsToTheNext() {
        png("a.png")
        png("b.png")
        openPhoneStorage("a.png")
        click("a.png")
        // The counter shows index plus one over the count, so the tapped first image reads 1 / 2.
        waitFor(hasText("1 / 2"))
        click("Next")
        waitFor(hasText("2 / 2"))
        waitFor(hasText("b.png") and hasAnyAncestor(isDialog()))
    }

    @Test
    fun videoPlayerTurnsTheScreenAndRestoresItOnClose() {
        // The file is not a real video; only the requested orientation is checked.
        file("clip.mp4")
        val scenario = openPhoneStorage("clip.mp4")
        var before = 0
        scenario.onActivity { before = it.requestedOrientation }
        click("clip.mp4")
        waitFor(hasText("clip.mp4") and hasAnyAncestor(isDialog()))
        scenario.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, it.requestedOrientation) }
        click("Close")
        scenario.onActivity { assertEquals(before, it.requestedOrientation) }
    }

    @Test
    fun audioPlayerOpensWithTheTappedTrack() {
        file("one.mp3")
        file("two.mp3")
        // Tapping the second of two tracks must open at index 1, shown as 2 / 2.
        openPhoneStorage("two.mp3")
        click("two.mp3")
        waitFor(hasText("two.mp3") and hasAnyAncestor(isDialog()))
        waitFor(hasText("2 / 2"))
    }

    @Test
    fun otherFilesGetTheViewModelsAnswerAndAnApkPromptHandsAContentUriToTheInstaller() {
        file("app.apk")
        file("notes.txt")
        openPhoneStorage("app.apk")
        click("notes.txt")
        waitFor(hasText("File preview is not enabled yet."))
        click("app.apk")
        waitFor(hasText("Install app.apk?"))
        click("Install")
        // Robolectric records activities started on the application; this is the installer intent.
        // A content scheme shows the file uri went through the FileProvider.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun thumbnailsShowOnImageItemsWhenTurnedOn() {
        png("a.png")
        openPhoneStorage("a.png")
        // The label names the current setting; clicking it turns thumbnails on.
        click("Thumbnails: off")
        waitFor(hasContentDescription("Thumbnail of a.png"))
    }
}
