/*
 * Bridges a WebSocket session to the broker: incoming text and binary frames go to broker.receive,
 * and the broker's send callback queues frames that a writer coroutine sends. When either side
 * ends, the other is cancelled and the peer is disconnected.
 */
package org.privelor.app.matside

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout

internal suspend fun AndroidLocalVenueServer.serveWebSocket(session: DefaultWebSocketServerSession, path: String) {
    // Bounded outbound queue; a peer that falls behind is treated as failed.
    val outbound = Channel<Pair<ByteArray, Boolean>>(capacity = 512)
    val writer = session.launch {
        try {
            for ((bytes, binary) in outbound) {
                // A send that stalls for over 20 seconds times out, which ends the writer.
                withTimeout(20_000) {
                    session.send(if (binary) Frame.Binary(true, bytes) else Frame.Text(true, bytes))
                }
            }
        } finally {
            // Ending the writer also ends the read loop below.
            session.incoming.cancel()
        }
    }
    val peer = broker.connect(
        path.endsWith("nostr"),
        { bytes, binary ->
            if (!outbound.trySend(bytes to binary).isSuccess) {
                // trySend fails once 512 frames are waiting or the queue is closed.
                error("Slow peer")
            }
        },
        {
            outbound.cancel()
            session.incoming.cancel()
        }
    )
    try {
        for (frame in session.incoming) {
            when (frame) {
                is Frame.Binary -> broker.receive(peer, frame.data, true)
                is Frame.Text -> broker.receive(peer, frame.data, false)
                else -> {}
            }
        }
    } finally {
        broker.disconnect(peer)
        outbound.close()
        writer.cancel()
    }
}
