/*
 * Fixed colour constants for a light palette, a dark palette and three mesh-status accents. Each
 * base colour has an On counterpart meant for content drawn over it, and the Dark block repeats
 * the Light block's roles name for name, so changing a role usually means editing both blocks.
 */
package com.beldarex.mesh.ui.theme

import androidx.compose.ui.graphics.Color

/** Primary — teal. */
val TealPrimaryLight = Color(0xFF0FB5A5)
val OnTealPrimaryLight = Color(0xFFFFFFFF)
val TealContainerLight = Color(0xFFB8F2EA)
val OnTealContainerLight = Color(0xFF00322C)

/**
 * Secondary blue for the light palette, with its On, container and on-container companions.
 */
val BlueSecondaryLight = Color(0xFF2E86FF)
val OnBlueSecondaryLight = Color(0xFFFFFFFF)
val BlueContainerLight = Color(0xFFD4E4FF)
val OnBlueContainerLight = Color(0xFF001A41)

/** Tertiary — amber accent. */
val AmberTertiaryLight = Color(0xFFF2A33C)
val OnAmberTertiaryLight = Color(0xFF3B2600)
val AmberContainerLight = Color(0xFFFFE1B8)
val OnAmberContainerLight = Color(0xFF2A1800)

/**
 * Neutral surface, outline and error roles for the light palette; the dark counterparts follow the
 * teal, blue and amber groups below.
 */
val SurfaceLight = Color(0xFFF6F9FB)
val OnSurfaceLight = Color(0xFF17242A)
val SurfaceVariantLight = Color(0xFFDCE6EA)
val OnSurfaceVariantLight = Color(0xFF47585E)
val OutlineLight = Color(0xFF7C8E94)
val ErrorLight = Color(0xFFD3302B)
val OnErrorLight = Color(0xFFFFFFFF)

/** Primary — teal in dark mode. */
val TealPrimaryDark = Color(0xFF4FD8C6)
val OnTealPrimaryDark = Color(0xFF00382F)
val TealContainerDark = Color(0xFF005048)
val OnTealContainerDark = Color(0xFFA7F2E5)

val BlueSecondaryDark = Color(0xFFA6C8FF)
val OnBlueSecondaryDark = Color(0xFF002E69)
val BlueContainerDark = Color(0xFF17416F)
val OnBlueContainerDark = Color(0xFFD4E4FF)

val AmberTertiaryDark = Color(0xFFFFB95C)
val OnAmberTertiaryDark = Color(0xFF3E2A00)
val AmberContainerDark = Color(0xFF5C4200)
val OnAmberContainerDark = Color(0xFFFFDEA8)

val SurfaceDark = Color(0xFF0F1418)
val OnSurfaceDark = Color(0xFFE2EAEE)
val SurfaceVariantDark = Color(0xFF3A4A50)
val OnSurfaceVariantDark = Color(0xFFBFCBD0)
val OutlineDark = Color(0xFF89979D)
val ErrorDark = Color(0xFFFFB4AB)
val OnErrorDark = Color(0xFF690005)

/** Accent used to signal mesh reach states (green = online, amber = relaying, grey = offline). */
val MeshOnline = Color(0xFF2E9E5B)
/**
 * Holds the same value as AmberTertiaryLight, but it is a separate constant, so editing either one
 * leaves the other unchanged.
 */
val MeshRelaying = Color(0xFFF2A33C)
val MeshOffline = Color(0xFF9E9E9E)
