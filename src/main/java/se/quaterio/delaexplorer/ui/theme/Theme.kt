/*
 * Wraps composable content in Material 3 theming with one fixed dark color scheme and the app's
 * typography. Every descendant then reads its colors and text styles from MaterialTheme.
 */
package se.quaterio.delaexplorer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Every on-color is PureWhite, so text and icons are white over any container. Roles not listed
 * keep the defaults of darkColorScheme.
 */
private val ExplorerDarkColors = darkColorScheme(
    primary = NeonLavender,
    onPrimary = PureWhite,
    primaryContainer = DeepPurple,
    onPrimaryContainer = PureWhite,
    secondary = Glacier,
    onSecondary = PureWhite,
    secondaryContainer = MidnightBlue,
    onSecondaryContainer = PureWhite,
    tertiary = SteelBlue,
    onTertiary = PureWhite,
    background = VoidBlack,
    onBackground = PureWhite,
    surface = Obsidian,
    onSurface = PureWhite,
    surfaceVariant = Gunmetal,
    onSurfaceVariant = PureWhite,
    error = DangerRed,
    onError = PureWhite
)

/**
 * No light scheme or dynamic color is chosen here, so the app stays dark whatever the system
 * setting.
 */
@Composable
fun DelaExplorerTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = ExplorerDarkColors,
        typography = ExplorerTypography,
        content = content
    )
}
