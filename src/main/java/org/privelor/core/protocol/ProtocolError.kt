/*
 * Pairs an ErrorCode with a readable message, and ProtocolResult.Failure carries one.
 */
package org.privelor.core.protocol

data class ProtocolError(
    val code: ErrorCode,
    val message: String
)
