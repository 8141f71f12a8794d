package se.quaterio.delaexplorer.explorer

import se.quaterio.delaexplorer.ui.theme.DeepPurple
import se.quaterio.delaexplorer.ui.theme.Gunmetal
import se.quaterio.delaexplorer.ui.theme.MidnightBlue
import se.quaterio.delaexplorer.ui.theme.Obsidian
import se.quaterio.delaexplorer.ui.theme.RoyalPurple
import se.quaterio.delaexplorer.ui.theme.Slate
import se.quaterio.delaexplorer.ui.theme.SteelBlue
import se.quaterio.delaexplorer.ui.theme.VoidBlack

/**
 * The palettes that the bar's colour control cycles through, in order; all are dark enough for white
 * text.
 */
internal val EXPLORER_COLOR_PALETTES = listOf(
    ExplorerColorPalette(gradientColors = listOf(VoidBlack, DeepPurple, RoyalPurple), barColor = Obsidian),
    ExplorerColorPalette(gradientColors = listOf(VoidBlack, MidnightBlue, SteelBlue), barColor = Gunmetal),
    ExplorerColorPalette(gradientColors = listOf(Obsidian, Gunmetal, Slate), barColor = DeepPurple),
)
