/*
 * Writes each initial frame to the channel in order, then flushes once.
 */
package org.privelor.app.matside

import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully

private suspend fun writeInitialFrames(initialFrames: List<ByteArray>, channel: ByteWriteChannel) {
    initialFrames.forEach { channel.writeFully(it) }
    channel.flush()
}
