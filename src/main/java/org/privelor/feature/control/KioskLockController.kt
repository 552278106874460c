package org.privelor.feature.control

/**
 * Scoring-mode hardening flags: lock task state, FLAG_KEEP_SCREEN_ON,
 * heads-up notification suppression and the foreground scoring service.
 */
class KioskLockController {
    /**
     * A snapshot of the flags at the moment it was built.
     */
    data class KioskLockState(
        /** True only while the operator is in explicit scoring mode. */
        val lockTaskActive: Boolean,
        /** FLAG_KEEP_SCREEN_ON while scoring mode is active. */
        val windowFlags: Int,
        /** Mirrors FLAG_KEEP_SCREEN_ON in [windowFlags]. */
        val keepScreenOnEnabled: Boolean,
        /** True while heads-up notifications are suppressed during scoring. */
        val headsUpNotificationsSuppressed: Boolean,
        /** True while the foreground scoring service boundary is active. */
        val foregroundScoringServiceActive: Boolean,
    )

    private var lockTaskActive = false
    private var windowFlags = 0
    private var headsUpSuppressed = false
    private var foregroundServiceActive = false

    /**
     * Calling this twice leaves the same state as calling it once.
     */
    @Synchronized
    fun enterScoringKioskMode(): KioskLockState {
        lockTaskActive = true
        // Setting the bit with `or` keeps any other window flags. For example, 0x400 becomes
        // 0x480.
        windowFlags = windowFlags or FLAG_KEEP_SCREEN_ON
        headsUpSuppressed = true
        foregroundServiceActive = true
        return currentState()
    }

    @Synchronized
    fun exitScoringKioskMode(): KioskLockState {
        lockTaskActive = false
        // Clears only the keep-screen-on bit, so 0x480 returns to 0x400 and other flags survive.
        windowFlags = windowFlags and FLAG_KEEP_SCREEN_ON.inv()
        headsUpSuppressed = false
        foregroundServiceActive = false
        return currentState()
    }

    /**
     * Synchronized so all fields in the snapshot come from the same enter or exit call.
     */
    @Synchronized
    fun currentState(): KioskLockState = KioskLockState(
        lockTaskActive = lockTaskActive,
        windowFlags = windowFlags,
        keepScreenOnEnabled = windowFlags and FLAG_KEEP_SCREEN_ON != 0,
        headsUpNotificationsSuppressed = headsUpSuppressed,
        foregroundScoringServiceActive = foregroundServiceActive,
    )

    companion object {
        const val FLAG_KEEP_SCREEN_ON = 0x00000080
    }
}
