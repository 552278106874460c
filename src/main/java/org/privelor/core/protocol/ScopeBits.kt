/*
 * Permission flags, each a distinct power of two, so scopes combine with bitwise OR and are tested
 * with AND.
 */
package org.privelor.core.protocol

object ScopeBits {
    /**
     * For example, SCORE_MAT OR CONFIRM_LOCAL_RESULT gives 6, and 6 AND REFEREE_DECISION gives 0,
     * meaning that scope is absent.
     */
    const val NONE: Int = 0
    const val READ_PUBLIC: Int = 1
    const val SCORE_MAT: Int = 2
    const val CONFIRM_LOCAL_RESULT: Int = 4
    const val REFEREE_DECISION: Int = 8
    const val RECORD_WEIGH_IN: Int = 16
    const val RECORD_MEDICAL_DECISION: Int = 32
    const val SUBMIT_COACH_ROSTER: Int = 64
    const val MANAGE_TOURNAMENT: Int = 128
    const val PUBLISH_SNAPSHOT: Int = 256
    const val RELAY_SIGNED_BYTES: Int = 512
}
