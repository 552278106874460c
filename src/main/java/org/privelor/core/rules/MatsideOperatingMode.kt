package org.privelor.core.rules

// -----------------------------------------------------------------------------
// Mode-aware matside UI state (Tournament lifecycle vs Practice lifecycle).
// Pure state/event data; no view or platform code.
// -----------------------------------------------------------------------------
enum class MatsideOperatingMode {
    TOURNAMENT,
    PRACTICE;

    /**
     * Labels are fixed per mode and not localized here.
     */
    val displayLabel: String
        get() = when (this) {
            TOURNAMENT -> "Tournament Mode"
            PRACTICE -> "Practice Mode"
        }
}
