/*
 * Pairs body bytes with their signature; both default to empty.
 */
package org.privelor.core.protocol

data class BinarySignedPacket(
    val body: ByteArray = ByteArray(0),
    val signature: ByteArray = ByteArray(0)
)
