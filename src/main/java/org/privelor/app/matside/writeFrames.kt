package org.privelor.app.matside

import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully

private suspend fun writeFrames(frames: List<ByteArray>, channel: ByteWriteChannel) {
    if (frames.isEmpty()) {
        // Nothing to send: emit a keepalive so the stream stays open.
        channel.writeFully(AndroidLocalVenueServer.COMPACT_SSE_KEEPALIVE_BYTES)
    } else {
        frames.forEach { channel.writeFully(it) }
    }
    // Flush after either branch so the keepalive or frames are sent now.
    channel.flush()
}
