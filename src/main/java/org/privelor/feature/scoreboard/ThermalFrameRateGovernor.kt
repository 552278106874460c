/*
 * Combines the latest thermal status and match clock state into a frame-rate policy for scoreboard
 * animation, countdown ticks and phone dimming, all under one lock. Each setter stores its inputs
 * and returns the policy rebuilt from all shared state, so the two sources may update in any
 * order.
 */
package org.privelor.feature.scoreboard

class ThermalFrameRateGovernor {
    companion object {
        const val THERMAL_STATUS_NONE = 0
        const val THERMAL_STATUS_LIGHT = 1
        const val THERMAL_STATUS_MODERATE = 2
        const val THERMAL_STATUS_SEVERE = 3
        const val THERMAL_STATUS_CRITICAL = 4
        const val THERMAL_STATUS_EMERGENCY = 5
        const val THERMAL_STATUS_SHUTDOWN = 6
    }

    data class FrameRatePolicy(
        val thermalStatus: Int,
        val externalScoreboardAnimationFps: Int,
        val operatorControlTouchFps: Int,
        val finalMinuteCountdownTickIntervalMs: Long,
        val idlePhoneDisplayDimmed: Boolean,
    )

    private var currentThermalStatus: Int = THERMAL_STATUS_NONE
    private var clockRunning = false
    private var matchRemainingMs = 120_000L
    private var idleDurationMs = 0L

    @Synchronized
    fun onThermalStatusChanged(status: Int): FrameRatePolicy {
        // Out-of-range input is clamped, so 9 becomes SHUTDOWN (6) and -1 becomes NONE.
        currentThermalStatus = status.coerceIn(THERMAL_STATUS_NONE, THERMAL_STATUS_SHUTDOWN)
        return currentPolicy()
    }

    @Synchronized
    fun updateClockState(
        running: Boolean,
        remainingMs: Long,
        operatorIdleMs: Long = 0,
    ): FrameRatePolicy {
        clockRunning = running
        matchRemainingMs = remainingMs
        idleDurationMs = operatorIdleMs
        return currentPolicy()
    }

    @Synchronized
    fun currentPolicy(): FrameRatePolicy {
        // A stopped clock gives 1 fps even when hot, and only a running clock at SEVERE or above
        // drops from 60 to 30.
        val externalFps = when {
            !clockRunning -> 1
            currentThermalStatus >= THERMAL_STATUS_SEVERE -> 30
            else -> 60
        }
        // The comparison is strict, so exactly 60_000 ms keeps 250 ms ticks while 59_999 ms
        // switches to 100 ms.
        val finalMinuteInterval = if (matchRemainingMs < 60_000) 100L else 250L
        // A running clock never dims, and a stopped one dims from 30_000 ms idle onward.
        val displayDimmed = !clockRunning && idleDurationMs >= 30_000
        return FrameRatePolicy(
            thermalStatus = currentThermalStatus,
            externalScoreboardAnimationFps = externalFps,
            operatorControlTouchFps = 60,
            finalMinuteCountdownTickIntervalMs = finalMinuteInterval,
            idlePhoneDisplayDimmed = displayDimmed,
        )
    }
}
