/*
 * Wraps an ExplorerViewModel as a no-argument function whose invocation calls undoLastDelete.
 */
package se.quaterio.delaexplorer.explorer

internal class UndoLastDeleteAction(private val receiver: ExplorerViewModel) : Function0<Unit> {
    override fun invoke() = receiver.undoLastDelete()
}
