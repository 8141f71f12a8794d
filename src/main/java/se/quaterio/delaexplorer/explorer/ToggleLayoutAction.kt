/*
 * Wraps an ExplorerViewModel as a no-argument function whose invocation calls toggleLayout.
 */
package se.quaterio.delaexplorer.explorer

internal class ToggleLayoutAction(private val receiver: ExplorerViewModel) : Function0<Unit> {
    override fun invoke() = receiver.toggleLayout()
}
