package org.privelor.feature.scoreboard

import org.privelor.core.rules.MatchStateListener
import org.privelor.core.rules.NfhsMatchEngine
import org.privelor.core.rules.PublicAllMatsScoreboardViewModel
import org.privelor.core.rules.PublicScoreboardViewModel

/**
 * Routes the public scoreboard to a connected external display, launching it through
 * ActivityOptions with a launch display id or falling back to a presentation dialog.
 *
 * The controller also supports the officials-table "all mats" board
 * ([ExternalDisplayContentMode.OFFICIALS_ALL_MATS_BOARD]): when an [allMatsProvider] is installed
 * and that mode is active, every engine mutation re-renders the external display with the
 * provider-supplied all-mats view-model. Switching the mode back to
 * [ExternalDisplayContentMode.SINGLE_MAT_SCOREBOARD] resumes normal single-mat WYSIWYG rendering.
 */
class ConnectedDisplayController(
    private val matchEngine: NfhsMatchEngine,
    private val monotonicClockProviderNs: () -> Long = { System.nanoTime() },
    private var allMatsProvider: ((Long) -> PublicAllMatsScoreboardViewModel?)? = null
) {
    // Passing null makes all-mats mode fall back to the engine's single-mat projection on every
    // render.
    @Synchronized
    fun setAllMatsProvider(provider: ((Long) -> PublicAllMatsScoreboardViewModel?)?) {
        allMatsProvider = provider
    }

    // Keyed by displayId. Display 0 is never stored because onDisplayAdded and onDisplayChanged
    // return early for it.
    private val attachedDisplays = mutableMapOf<Int, ExternalDisplayDescriptor>()
    private var activeExternalSurface: ExternalScoreboardActivity? = null
    private var currentLaunchMode: ScoreboardLaunchMode = ScoreboardLaunchMode.INACTIVE
    private var hotPlugReconnectCount: Int = 0
    private var migratedActivityInterceptCount: Int = 0
    private var lastReconnectRecoveryLatencyMs: Long = 0L
    private var contentMode: ExternalDisplayContentMode = ExternalDisplayContentMode.SINGLE_MAT_SCOREBOARD

    // Runs on every engine mutation but renders only to a visible surface. In all-mats mode, a
    // missing provider or a null result falls back to this projection.
    private val engineListener = MatchStateListener { projection ->
        activeExternalSurface?.takeIf { it.isVisible }?.let { surface ->
            val nowNs = monotonicClockProviderNs()
            if (contentMode == ExternalDisplayContentMode.OFFICIALS_ALL_MATS_BOARD) {
                val allMatsViewModel = allMatsProvider?.invoke(nowNs)
                if (allMatsViewModel != null) {
                    surface.renderAllMatsSnapshot(allMatsViewModel)
                } else {
                    surface.renderPublicSnapshot(
                        projection.toPublicScoreboardViewModel(nowNs)
                    )
                }
            } else {
                surface.renderPublicSnapshot(
                    projection.toPublicScoreboardViewModel(nowNs)
                )
            }
        }
    }

    // Registered at construction. Only close() removes it, so the engine keeps calling this
    // controller until then.
    init {
        matchEngine.addListener(engineListener)
    }

    /**
     * Select what the external display shows. Switching to OFFICIALS_ALL_MATS_BOARD re-renders
     * immediately from the installed [allMatsProvider] (when the surface is visible).
     */
    @Synchronized
    fun setContentMode(mode: ExternalDisplayContentMode, nowNs: Long = monotonicClockProviderNs()) {
        // The mode is stored even with no visible surface, so the next route or display change
        // renders in it.
        contentMode = mode
        activeExternalSurface?.takeIf { it.isVisible }?.let { surface ->
            renderSurfaceForCurrentMode(surface, nowNs)
        }
    }

    @Synchronized
    fun currentContentMode(): ExternalDisplayContentMode = contentMode

    /**
     * Push an officials all-mats snapshot to the external surface (switching the mode to
     * [ExternalDisplayContentMode.OFFICIALS_ALL_MATS_BOARD]). No-op on the surface when no
     * external scoreboard is attached; the mode still applies for a future attach.
     */
    @Synchronized
    fun renderOfficialsAllMats(viewModel: PublicAllMatsScoreboardViewModel) {
        // The mode switch applies even when nothing is attached, so a later route renders through
        // the provider.
        contentMode = ExternalDisplayContentMode.OFFICIALS_ALL_MATS_BOARD
        activeExternalSurface?.takeIf { it.isVisible }?.renderAllMatsSnapshot(viewModel)
    }

    /** Push a single-mat snapshot to the external surface (single-mat WYSIWYG mode). */
    @Synchronized
    fun renderSingleMatSnapshot(viewModel: PublicScoreboardViewModel) {
        contentMode = ExternalDisplayContentMode.SINGLE_MAT_SCOREBOARD
        activeExternalSurface?.takeIf { it.isVisible }?.renderPublicSnapshot(viewModel)
    }

    // In all-mats mode, a missing provider or a null result falls through to the engine's current
    // single-mat projection.
    private fun renderSurfaceForCurrentMode(surface: ExternalScoreboardActivity, nowNs: Long) {
        if (contentMode == ExternalDisplayContentMode.OFFICIALS_ALL_MATS_BOARD) {
            val allMatsViewModel = allMatsProvider?.invoke(nowNs)
            if (allMatsViewModel != null) {
                surface.renderAllMatsSnapshot(allMatsViewModel)
                return
            }
        }
        surface.renderPublicSnapshot(matchEngine.currentProjection().toPublicScoreboardViewModel(nowNs))
    }

    /**
     * Returns the attached external displays that are valid (displayId = 0 is the phone).
     */
    @Synchronized
    fun enumeratePresentationDisplays(): List<ExternalDisplayDescriptor> {
        // Display 0 is the phone and is excluded even if present in the map.
        return attachedDisplays.values.filter { it.displayId != DEFAULT_PHONE_DISPLAY_ID && it.isValid }
    }

    /**
     * On connection or reconnection of an external display, select route and launch.
     */
    @Synchronized
    fun onDisplayAdded(descriptor: ExternalDisplayDescriptor, eventStartMonotonicNs: Long = monotonicClockProviderNs()) {
        // Every valid add reroutes, replacing any surface already showing on another display.
        if (descriptor.displayId == DEFAULT_PHONE_DISPLAY_ID || !descriptor.isValid) return
        attachedDisplays[descriptor.displayId] = descriptor
        routeScoreboardToDisplay(descriptor, eventStartMonotonicNs)
    }

    @Synchronized
    fun onDisplayRemoved(displayId: Int) {
        // If the removed display is not hosting the surface, it is only dropped from the map.
        attachedDisplays.remove(displayId)
        activeExternalSurface?.let {
            if (it.launchedDisplayId == displayId) {
                it.finishAndDetach()
                activeExternalSurface = null
                currentLaunchMode = ScoreboardLaunchMode.INACTIVE
                // Move the scoreboard to the first remaining external display, if any
                val nextDisplay = enumeratePresentationDisplays().firstOrNull()
                // The earliest-inserted remaining display takes over because mutableMapOf
                // preserves insertion order. With none left, the scoreboard stays inactive.
                if (nextDisplay != null) {
                    routeScoreboardToDisplay(nextDisplay, monotonicClockProviderNs())
                }
            }
        }
    }

    @Synchronized
    fun onDisplayChanged(descriptor: ExternalDisplayDescriptor) {
        if (descriptor.displayId == DEFAULT_PHONE_DISPLAY_ID) return
        // An invalid descriptor is handled as a removal, which may move the surface to another
        // display.
        if (!descriptor.isValid) {
            onDisplayRemoved(descriptor.displayId)
            return
        }
        attachedDisplays[descriptor.displayId] = descriptor
        val active = activeExternalSurface
        // On the same display, the surface refreshes in place, with no relaunch and no reconnect
        // counted. A surface on another display is left alone, and only an idle controller routes
        // here.
        if (active != null && active.launchedDisplayId == descriptor.displayId) {
            active.onConfigurationOrDisplayChanged(descriptor.displayId)
            renderSurfaceForCurrentMode(active, monotonicClockProviderNs())
        } else if (active == null) {
            routeScoreboardToDisplay(descriptor, monotonicClockProviderNs())
        }
    }

    /**
     * Intercepts activity migrations back to the phone display (displayId = 0).
     * Returns true when an active external scoreboard was dismissed.
     */
    @Synchronized
    fun interceptActivityMigrationToPhoneDisplay(migratedDisplayId: Int): Boolean {
        val active = activeExternalSurface
        // Only migrations to display 0 with an active surface act; anything else returns false and
        // changes nothing. The host display is also forgotten, so a later removal will not pick
        // it.
        if (migratedDisplayId == DEFAULT_PHONE_DISPLAY_ID && active != null) {
            // Unsolicited migration to the phone display: dismiss the active external scoreboard.
            attachedDisplays.remove(active.launchedDisplayId)
            active.finishAndDetach()
            activeExternalSurface = null
            currentLaunchMode = ScoreboardLaunchMode.INACTIVE
            migratedActivityInterceptCount += 1
            return true
        }
        return false
    }

    private fun routeScoreboardToDisplay(descriptor: ExternalDisplayDescriptor, eventStartMonotonicNs: Long) {
        // At most one surface exists, so any previous one is finished before launching the new
        // one.
        activeExternalSurface?.finishAndDetach()

        // Build launch options targeting the descriptor's display
        val opts = ActivityLaunchOptionsBundle.makeBasic()
            .setLaunchDisplayId(descriptor.displayId)
            .build()

        // The builder copies the id unchanged, so this depends on allowsActivityLaunch alone;
        // otherwise the presentation dialog is used.
        val mode = if (descriptor.allowsActivityLaunch && opts.launchDisplayId == descriptor.displayId) {
            ScoreboardLaunchMode.ACTIVITY_OPTIONS_LAUNCH_DISPLAY_ID
        } else {
            ScoreboardLaunchMode.PRESENTATION_DIALOG_FALLBACK
        }

        val activity = ExternalScoreboardActivity(
            launchedDisplayId = descriptor.displayId,
            launchMode = mode
        )
        val nowNs = monotonicClockProviderNs()
        // The first render happens before the surface is published, and its timestamp ends the
        // latency measurement.
        renderSurfaceForCurrentMode(activity, nowNs)

        activeExternalSurface = activity
        currentLaunchMode = mode
        // This counts every route, including the first attach, not only reconnects.
        hotPlugReconnectCount += 1

        // Hot-plug recovery latency, from the triggering event to the first render
        val elapsedNs = nowNs - eventStartMonotonicNs
        // Event at 1_000_000_000 ns and render at 1_042_500_000 ns gives 42 ms, because integer
        // division truncates. A start later than now clamps to 0.
        lastReconnectRecoveryLatencyMs = (elapsedNs / 1_000_000).coerceAtLeast(0L)
    }

    @Synchronized
    fun activeScoreboardSurface(): ExternalScoreboardActivity? = activeExternalSurface

    @Synchronized
    fun currentLaunchMode(): ScoreboardLaunchMode = currentLaunchMode

    @Synchronized
    fun hotPlugReconnectCount(): Int = hotPlugReconnectCount

    @Synchronized
    fun migratedActivityInterceptCount(): Int = migratedActivityInterceptCount

    @Synchronized
    fun lastReconnectRecoveryLatencyMs(): Long = lastReconnectRecoveryLatencyMs

    // Engine updates stop first, then any surface is finished.
    fun close() {
        matchEngine.removeListener(engineListener)
        activeExternalSurface?.finishAndDetach()
        activeExternalSurface = null
    }

    companion object {
        /**
         * Display id of the phone's own screen.
         */
        const val DEFAULT_PHONE_DISPLAY_ID: Int = 0
    }
}
