package se.quaterio.delaexplorer.explorer

/**
 * Internal, so any code in this module can use it.
 */
internal enum class ApkInstallMode {
    INSTALL,
    UPDATE,
}
