/*
 * Lists the four orders items can be sorted by: name, size, modified and type.
 */
package se.quaterio.delaexplorer.explorer

enum class SortMode {
    NAME,
    SIZE,
    MODIFIED,
    TYPE
}
