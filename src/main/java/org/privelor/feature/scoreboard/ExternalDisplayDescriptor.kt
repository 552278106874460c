/*
 * Immutable value describing one external display by id and name, defaulting to a valid 1920x1080,
 * 60 Hz screen that accepts activity launches.
 */
package org.privelor.feature.scoreboard

data class ExternalDisplayDescriptor(
    val displayId: Int,
    val name: String,
    val widthPx: Int = 1920,
    val heightPx: Int = 1080,
    val refreshRateHz: Int = 60,
    val isValid: Boolean = true,
    val allowsActivityLaunch: Boolean = true,
    val connectionType: ExternalDisplayConnectionType = ExternalDisplayConnectionType.USB_C_DISPLAYPORT_ALT_MODE,
)
