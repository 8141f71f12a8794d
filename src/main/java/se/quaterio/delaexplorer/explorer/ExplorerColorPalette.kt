/*
 * Groups a list of gradient colors with a single bar color.
 */
package se.quaterio.delaexplorer.explorer

import androidx.compose.ui.graphics.Color

internal data class ExplorerColorPalette(
    val gradientColors: List<Color>,
    val barColor: Color,
)
