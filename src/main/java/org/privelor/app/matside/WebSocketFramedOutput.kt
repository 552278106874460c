/*
 * Buffers bytes written to a WebSocket output until flush. On flush it passes the whole batch as
 * one payload to AndroidLocalVenueServer.serveTlsWebSocketEnqueue, with the shared byte counter,
 * the socket and the queue.
 */
package org.privelor.app.matside

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicLong

private class WebSocketFramedOutput(
    private val queuedBytes: AtomicLong,
    private val socket: Socket,
    private val queue: ArrayBlockingQueue<ByteArray>,
) :
    OutputStream() {
    private var pending = ByteArrayOutputStream()

    override fun write(value: Int) {
        pending.write(value)
    }

    override fun write(bytes: ByteArray, offset: Int, length: Int) {
        pending.write(bytes, offset, length)
    }

    /**
     * The buffer is replaced before enqueueing, so later writes start a new payload; a flush with
     * nothing written enqueues nothing.
     */
    override fun flush() {
        val payload = pending.toByteArray()
        pending = ByteArrayOutputStream()
        if (payload.isNotEmpty()) AndroidLocalVenueServer.serveTlsWebSocketEnqueue(queuedBytes, socket, queue, payload)
    }
}
