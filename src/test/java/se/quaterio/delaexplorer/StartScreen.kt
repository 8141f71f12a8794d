package se.quaterio.delaexplorer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): MainActivity as a user first sees it. Prints the screen's semantics
 * tree and writes target/screen.png. Not a test, so `mvn test` leaves it out unless -Dtest names it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen : ExplorerTestBase() {
    @Test
    fun show() {
        val scenario = launch()
        waitFor(hasText("Phone storage"))
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/screen.png")
        }
    }
}
