/*
 * Enumerates the lifecycle states a bout moves through, each with its display label.
 */
package org.privelor.core.rules

enum class BoutLifecycleStatus(val displayLabel: String) {
    ASSIGNED("Assigned"),
    READY("Ready"),
    IN_PROGRESS("In Progress"),
    ENDED_LOCAL("Ended (Unconfirmed)"),
    LOCALLY_CONFIRMED("Result Confirmed"),
    RESULT_ACCEPTED("Official"),
}
