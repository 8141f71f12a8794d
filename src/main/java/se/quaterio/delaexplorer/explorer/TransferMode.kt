/*
 * Names the two ways a transfer can run: copying or moving.
 */
package se.quaterio.delaexplorer.explorer

enum class TransferMode {
    COPY,
    MOVE
}
