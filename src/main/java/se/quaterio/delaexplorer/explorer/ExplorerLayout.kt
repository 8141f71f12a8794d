/*
 * Offers two layout choices, list or grid; ExplorerSettings defaults to GRID.
 */
package se.quaterio.delaexplorer.explorer

enum class ExplorerLayout {
    LIST,
    GRID,
}
