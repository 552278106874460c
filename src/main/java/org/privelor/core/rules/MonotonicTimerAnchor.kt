/*
 * Computes remaining milliseconds from a value captured at a monotonic nanosecond anchor; the
 * value counts down only while running and never goes below zero.
 */
package org.privelor.core.rules

/** Pure monotonic timer anchor. No platform clock access. */
data class MonotonicTimerAnchor(
    val kind: TimerKind,
    val running: Boolean,
    val remainingAtAnchorMs: Long,
    val anchorMonotonicNs: Long,
    val anchorBootId: String,
    val medicalRecovery: MedicalRecoveryState? = null,
) {
    fun remainingMsAt(nowMonotonicNs: Long): Long {
        if (!running || nowMonotonicNs <= anchorMonotonicNs) return remainingAtAnchorMs
        // Nanoseconds truncate to whole milliseconds, so 2,500,000,000 ns elapsed from 10000 ms
        // leaves 7500.
        val elapsedMs = (nowMonotonicNs - anchorMonotonicNs) / 1_000_000L
        return (remainingAtAnchorMs - elapsedMs).coerceAtLeast(0L)
    }
}
