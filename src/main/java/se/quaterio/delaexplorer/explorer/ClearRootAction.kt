/*
 * Wraps an ExplorerViewModel as a no-argument function whose invocation calls clearRoot.
 */
package se.quaterio.delaexplorer.explorer

internal class ClearRootAction(private val receiver: ExplorerViewModel) : Function0<Unit> {
    override fun invoke() = receiver.clearRoot()
}
