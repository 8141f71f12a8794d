package se.quaterio.delaexplorer.explorer

/**
 * Private at top level, so only code in this file can use it.
 */
private enum class ApkInstallMode {
    INSTALL,
    UPDATE,
}
