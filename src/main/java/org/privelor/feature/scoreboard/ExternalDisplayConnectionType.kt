/*
 * Names three kinds of link by which an external display can be attached.
 */
package org.privelor.feature.scoreboard

enum class ExternalDisplayConnectionType {
    USB_C_DISPLAYPORT_ALT_MODE,
    HDMI_DOCK,
    WIRELESS_PRESENTATION,
}
