/*
 * Bundles raw bytes with a topic, a bracket id and an item id.
 */
package org.privelor.app.matside

data class VenueBracketPacket(val topic: String, val bracketId: String, val itemId: Long, val bytes: ByteArray)
