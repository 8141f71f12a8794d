/*
 * Restores window state when Compose disposes an effect: it reapplies a saved requested
 * orientation, puts content back inside the system bars, and shows those bars again.
 */
package se.quaterio.delaexplorer.explorer

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Restores the Activity's requested orientation and system bars when the video player dialog is disposed. */
class OrientationRestoreEffect(
    private val hostActivity: Activity?,
    private val originalRequestedOrientation: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // With no activity, disposal does nothing and nothing is restored.
        val activity = hostActivity ?: return
        val window = activity.window
        activity.requestedOrientation = originalRequestedOrientation
        // Passing true makes the window inset content for the system bars again.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        WindowInsetsControllerCompat(window, window.decorView)
            .show(WindowInsetsCompat.Type.systemBars())
    }
}
