package org.privelor.feature.control

/** Explicit operator confirmation for a deliberate scoring change. */
data class DeliberateConfirmationToken(
    val actionName: String,
    val currentSummary: String,
    val proposedSummary: String,
    val operatorReason: String = "Scorekeeper adjustment",
    val confirmedByOperator: Boolean = true,
)
