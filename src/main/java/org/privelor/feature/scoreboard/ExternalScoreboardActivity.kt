package org.privelor.feature.scoreboard

import org.privelor.core.rules.PublicAllMatsScoreboardViewModel
import org.privelor.core.rules.PublicScoreboardViewModel

/**
 * Secondary presentation surface for external scoreboard displays.
 *
 * Role boundaries:
 *  - Owns only render/lifecycle behavior for the external display.
 *  - Does not own control logic; consumes public view models.
 *  - Binds only to PublicScoreboardViewModel or PublicAllMatsScoreboardViewModel.
 *
 * Content modes used here:
 *  - SINGLE_MAT_SCOREBOARD: one mat's public scoreboard.
 *  - OFFICIALS_ALL_MATS_BOARD: all mats in one view.
 */
class ExternalScoreboardActivity(
    val launchedDisplayId: Int,
    val launchMode: ScoreboardLaunchMode,
) {
    var latestViewModel: PublicScoreboardViewModel? = null
        private set
    var latestAllMatsViewModel: PublicAllMatsScoreboardViewModel? = null
        private set

    var renderedFrameCount: Long = 0
        private set
    var isVisible: Boolean = true
        private set
    var activeDisplayId: Int = launchedDisplayId
        private set
    
    // Default content mode is single-mat standard rendering.
    var contentMode: ExternalDisplayContentMode = ExternalDisplayContentMode.SINGLE_MAT_SCOREBOARD
        private set

    fun renderPublicSnapshot(viewModel: PublicScoreboardViewModel) {
        // After finishAndDetach, renders are dropped: models, content mode and frame count stay
        // unchanged.
        if (!isVisible) return
        contentMode = ExternalDisplayContentMode.SINGLE_MAT_SCOREBOARD
        latestViewModel = viewModel
        renderedFrameCount += 1
    }

    /**
     * Renders the multi-mat all-mats board onto the external display.
     */
    fun renderAllMatsSnapshot(viewModel: PublicAllMatsScoreboardViewModel) {
        if (!isVisible) return
        contentMode = ExternalDisplayContentMode.OFFICIALS_ALL_MATS_BOARD
        latestAllMatsViewModel = viewModel
        // Also keep the single-mat model current with the first mat, if any
        viewModel.mats.firstOrNull()?.let { latestViewModel = it }
        renderedFrameCount += 1
    }

    /**
     * Hook for rotation, resize, and display changes; records the display now in use.
     */
    fun onConfigurationOrDisplayChanged(newDisplayId: Int) {
        // Only the id is recorded. Nothing is re-rendered and the frame count is unchanged.
        activeDisplayId = newDisplayId
    }

    fun finishAndDetach() {
        // This is one-way: nothing here sets isVisible back to true.
        isVisible = false
    }
}
