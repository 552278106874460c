/*
 * Names three modes for launching the external scoreboard, including an inactive one.
 */
package org.privelor.feature.scoreboard

enum class ScoreboardLaunchMode {
    INACTIVE,
    ACTIVITY_OPTIONS_LAUNCH_DISPLAY_ID,
    PRESENTATION_DIALOG_FALLBACK,
}
