/*
 * Encodes one projection, which may be null, with sseFrame, then flushes so the client receives it
 * at once.
 */
package org.privelor.app.matside

import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully

internal suspend fun AndroidLocalVenueServer.writeSseFrame(channel: ByteWriteChannel, projection: String?) {
    channel.writeFully(sseFrame(projection))
    channel.flush()
}
