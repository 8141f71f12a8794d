/*
 * Adapts an ExplorerViewModel to a (String) -> Unit favorite-opening callback.
 */
package se.quaterio.delaexplorer.explorer

internal class OpenFavoriteFunction(private val receiver: ExplorerViewModel) : (String) -> Unit {
    override fun invoke(favoriteUri: String) = receiver.openFavorite(favoriteUri)
}
