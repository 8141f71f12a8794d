/*
 * Defines the app's palette of fully opaque colors (each ARGB literal starts with the 0xFF alpha
 * byte), from which the dark color scheme takes its roles.
 */
package se.quaterio.delaexplorer.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The darkest shades come first: VoidBlack fills the app background, Obsidian the surfaces and
 * Gunmetal the surface variants.
 */
val VoidBlack = Color(0xFF070709)
val Obsidian = Color(0xFF0F1014)
val Gunmetal = Color(0xFF1B1D25)
val Slate = Color(0xFF2A2D39)

val DeepPurple = Color(0xFF40115A)
val RoyalPurple = Color(0xFF5E2B85)
val MidnightBlue = Color(0xFF112B4C)
val SteelBlue = Color(0xFF20496F)
val NeonLavender = Color(0xFFC99AFF)

val Glacier = Color(0xFF9CD6FF)
val Mist = Color(0xFFE2E8F6)
val Muted = Color(0xFF8B93A8)
val PureWhite = Color(0xFFFFFFFF)

val DangerRed = Color(0xFFFF6E8A)
