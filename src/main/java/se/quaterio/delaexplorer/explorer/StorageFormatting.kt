package se.quaterio.delaexplorer.explorer

import java.util.Locale

/**
 * Binary units: 1536 bytes give "1.5 KB", 512 give "512 B".
 */
internal fun formatBytes(bytes: Long): String {
    if (bytes < 1024L) {
        return "$bytes B"
    }
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    while (value >= 1024.0 && unit < units.lastIndex) {
        value /= 1024.0
        unit += 1
    }
    return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
}

/**
 * Always in GB with one decimal, so device figures line up: 1073741824 bytes give "1.0 GB".
 */
internal fun formatStorageGb(bytes: Long): String {
    return String.format(Locale.ROOT, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0))
}
