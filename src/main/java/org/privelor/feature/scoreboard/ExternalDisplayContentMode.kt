package org.privelor.feature.scoreboard

/**
 * What the connected external display renders.
 */
enum class ExternalDisplayContentMode {
    /** A single mat's scoreboard — engine state rendered WYSIWYG when the snapshot updates. */
    SINGLE_MAT_SCOREBOARD,

    /** Every mat at once, for the officials table. */
    OFFICIALS_ALL_MATS_BOARD,
}
