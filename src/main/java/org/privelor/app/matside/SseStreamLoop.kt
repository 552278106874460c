/*
 * Streams server-sent events to one client. It writes the initial frames, then loops: it waits up
 * to 15 s for a signal and writes the frames from compactSseNextFrames. The cursor and its tid sit
 * in Ref holders, so the caller sees how far the stream got. The loop ends when running is
 * cleared, or when a write and flush exceeds 20 s and throws.
 */
package org.privelor.app.matside

import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

internal suspend fun AndroidLocalVenueServer.sseStreamLoop(
    channel: ByteWriteChannel,
    cursor: Ref.LongRef,
    cursorTid: Ref.ObjectRef<String?>,
    initialFrames: Ref.ObjectRef<List<ByteArray>>,
    signal: Channel<Unit>,
) {
    withTimeout(20_000L) {
        for (frame in initialFrames.element) channel.writeFully(frame)
        channel.flush()
    }
    if (!running.get()) return
    // Wait for a change signal, or fall through after 15 s to poll anyway.
    withTimeoutOrNull(15_000L) { signal.receive() }
    while (true) {
        val (nextCursor, nextCursorTid, frames) = compactSseNextFrames(cursor.element, cursorTid.element.orEmpty())
        // The cursor advances before the write, so frames lost to a failed write are not produced
        // again.
        cursor.element = nextCursor
        cursorTid.element = nextCursorTid
        withTimeout(20_000L) {
            for (frame in frames) channel.writeFully(frame)
            channel.flush()
        }
        if (!running.get()) return
        withTimeoutOrNull(15_000L) { signal.receive() }
    }
}
