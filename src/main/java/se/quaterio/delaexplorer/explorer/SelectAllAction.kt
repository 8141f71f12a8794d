/*
 * Wraps an ExplorerViewModel as a no-argument function whose invocation calls selectAll.
 */
package se.quaterio.delaexplorer.explorer

internal class SelectAllAction(private val receiver: ExplorerViewModel) : Function0<Unit> {
    override fun invoke() = receiver.selectAll()
}
