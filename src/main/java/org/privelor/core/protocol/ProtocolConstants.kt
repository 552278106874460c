/*
 * Shared protocol constants: version numbers, a domain string for each message kind, and limits on
 * pending events, encoded sizes and CBOR nesting and length.
 */
package org.privelor.core.protocol

object ProtocolConstants {
    const val PROTOCOL_VERSION: Long = 1L
    const val SCHEMA_VERSION: Long = 1L
    const val DOMAIN_CERT = "PriveLor:cert:v1"
    const val DOMAIN_EVENT = "PriveLor:event:v1"
    const val DOMAIN_MANIFEST = "PriveLor:manifest:v1"
    const val DOMAIN_HEARTBEAT = "PriveLor:heartbeat:v1"
    const val DOMAIN_CONTROL = "PriveLor:control:v1"
    const val DOMAIN_CLOCK = "PriveLor:clock:v1"
    const val MAX_PENDING_AUTH_EVENTS = 128
    /**
     * 16384 bytes is 16 KiB for each event, and 1048576 bytes is 1 MiB for each manifest.
     */
    const val MAX_EVENT_BYTES = 16384
    const val MAX_MANIFEST_BYTES = 1048576
    const val MAX_CBOR_DEPTH = 16
    const val MAX_CBOR_CONTAINER_LEN = 4096
}
