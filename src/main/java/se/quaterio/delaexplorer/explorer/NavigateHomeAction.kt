/*
 * Wraps an ExplorerViewModel as a no-argument function whose invocation calls navigateHome.
 */
package se.quaterio.delaexplorer.explorer

internal class NavigateHomeAction(private val receiver: ExplorerViewModel) : Function0<Unit> {
    override fun invoke() = receiver.navigateHome()
}
