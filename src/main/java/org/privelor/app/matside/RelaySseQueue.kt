package org.privelor.app.matside

import io.ktor.utils.io.ByteWriteChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun AndroidLocalVenueServer.relaySseQueue(
    projectionQueue: Channel<String>,
    channel: ByteWriteChannel,
) {
    while (true) {
        // The loop ends only when running is cleared or a write exceeds 20 s and throws.
        if (!running.get()) return
        // A timed-out wait yields null, which is still written out as a frame.
        val projection = withTimeoutOrNull(10_000L) { receiveProjection(projectionQueue) }
        withTimeout(20_000L) { writeSseFrame(channel, projection) }
    }
}
