/*
 * Lists the reasons an authority transfer may give, each with a numeric code.
 */
package org.privelor.core.protocol

enum class TransferReason(val code: Int) {
    NORMAL_DEVICE_REPLACEMENT(1),
    UNAVAILABLE_DEVICE_DIRECTOR_RECOVERY(2),
    TIMEOUT_ONLY_INVALID(3)
}
