/*
 * MatchClockEngine tags restored medical timers VERIFIED and the timer flagged after a reboot
 * REVIEW.
 */
package org.privelor.core.rules

enum class MedicalRecoveryState {
    VERIFIED,
    REVIEW
}
