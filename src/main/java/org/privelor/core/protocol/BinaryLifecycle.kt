/*
 * Lists match lifecycle stages, each code equal to its constant's ordinal, 0 for PENDING through
 * 8.
 */
package org.privelor.core.protocol

enum class BinaryLifecycle(
    val code: Long,
) {
    PENDING(0L),
    ASSIGNED(1L),
    READY(2L),
    IN_PROGRESS(3L),
    ENDED(4L),
    CONFIRMED(5L),
    ACCEPTED(6L),
    PROTEST(7L),
    INVALIDATED(8L),
}
