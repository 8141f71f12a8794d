/*
 * Wraps an ExplorerViewModel as a no-argument function whose invocation calls toggleThumbnails.
 */
package se.quaterio.delaexplorer.explorer

internal class ToggleThumbnailsAction(private val receiver: ExplorerViewModel) : Function0<Unit> {
    override fun invoke() = receiver.toggleThumbnails()
}
