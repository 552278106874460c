/*
 * Completes a WebSocket handshake on a raw socket, then reads client frames in a loop, joins
 * fragmented data messages and hands each finished message to the broker. The broker gets a send
 * callback that writes unmasked frames and a close callback that sends a 1000 close frame and then
 * closes the socket. writeFrame locks on the output stream, so broker sends and the loop's pong
 * and close replies cannot interleave their bytes. Once connect has returned, the finally block
 * hands the binding to disconnect, however the loop ends.
 */
package org.privelor.app.matside

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64

@Throws(IOException::class)
internal fun serveVenueWebSocket(
    socket: Socket,
    input: InputStream,
    output: OutputStream,
    headers: Map<String, String>,
    nostr: Boolean,
    broker: VenueRoomBroker,
) {
    // Header names are looked up in lower case, so the caller must pass a map keyed that way.
    require(headers["sec-websocket-version"] == "13")
    // A list such as "keep-alive, Upgrade" passes, because each token is trimmed and lowercased
    // before the check.
    require(headers["connection"]?.lowercase()?.split(',')?.any { it.trim() == "upgrade" } == true)
    val key = headers["sec-websocket-key"] ?: throw IllegalStateException("WebSocket key required")
    // The decoded key must be exactly 16 bytes, and a key that is not valid Base64 makes the
    // decoder throw.
    require(Base64.getDecoder().decode(key).size == 16)
    // Accept value: SHA-1 of the client key plus the fixed WebSocket handshake GUID
    val accept =
        Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1")
                .digest("${key}258EAFA5-E914-47DA-95CA-C5AB0DC85B11".toByteArray()),
        )
    output.write(
        (
            "HTTP/1.1 101 Switching Protocols\r\n" +
                "Upgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept\r\n\r\n"
        ).toByteArray(),
    )
    output.flush()
    // A timeout of zero makes reads block indefinitely, so an idle connection stays open.
    socket.soTimeout = 0
    val binding =
        broker.connect(
            nostr = nostr,
            send = { bytes, binary -> writeFrame(output, if (binary) 0x2 else 0x1, bytes) },
            close = { closeSocket(socket, output) },
        )
    val input = DataInputStream(input)
    // A null buffer means no fragmented message is pending; opcode keeps the first frame's type
    // because continuation frames carry opcode 0.
    var bytes: ByteArrayOutputStream? = null
    var opcode = 0
    try {
        while (!socket.isClosed) {
            val b0 = input.readUnsignedByte()
            val b1 = input.readUnsignedByte()
            val frameOpcode = b0 and 0x0f
            val final = b0 and 0x80 != 0
            // Reserved bits must be clear and client frames must be masked
            require(b0 and 0x70 == 0 && b1 and 0x80 != 0)
            require(frameOpcode in setOf(0, 1, 2, 8, 9, 10))
            // 126 announces a 16-bit length and 127 a 64-bit length, both big-endian.
            val len =
                when (b1 and 0x7f) {
                    126 -> input.readUnsignedShort().toLong()
                    127 -> input.readLong()
                    else -> (b1 and 0x7f).toLong()
                }
            // This bound also rejects the negative value readLong returns when the top bit is set.
            require(len in 0..4_194_304)
            // Control frames are never fragmented and carry at most 125 bytes
            require(frameOpcode < 8 || (final && len <= 125))
            val mask = ByteArray(4).also(input::readFully)
            val payload = ByteArray(len.toInt()).also(input::readFully)
            // Each byte is XORed with the mask byte at its index mod 4, so byte 5 uses mask[1].
            for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            when (frameOpcode) {
                0x8 -> {
                    // The close payload is echoed back before the loop exits.
                    writeFrame(output, 0x8, payload)
                    break
                }
                // A ping is answered with a pong carrying the same payload.
                0x9 -> writeFrame(output, 0xa, payload)
                0xa -> Unit
                else -> {
                    // Data frame: start a new message or continue the pending one
                    if (frameOpcode != 0) {
                        // Starting a new data message while a fragmented one is still pending is
                        // rejected.
                        require(bytes == null)
                        opcode = frameOpcode
                        bytes = ByteArrayOutputStream()
                    } else require(bytes != null)
                    val out = checkNotNull(bytes)
                    // The 4 MiB cap applies to the whole joined message, not just to each frame.
                    require(out.size() + payload.size <= 4_194_304)
                    out.write(payload)
                    if (final) {
                        // Whether the message is binary comes from the first frame's opcode.
                        broker.receive(binding, out.toByteArray(), opcode == 0x2)
                        bytes = null
                    }
                }
            }
        }
    } finally {
        broker.disconnect(binding)
    }
}

private fun writeFrame(
    output: OutputStream,
    opcode: Int,
    payload: ByteArray,
) =
    synchronized(output) {
        val out = DataOutputStream(output)
        // The FIN bit is always set, so outgoing messages are never fragmented.
        out.writeByte(0x80 or opcode)
        when {
            // For example, 200 bytes are written as 126 followed by 0x00C8, and 70000 bytes as 127
            // followed by an 8-byte length.
            payload.size < 126 -> out.writeByte(payload.size)
            payload.size <= 65_535 -> {
                out.writeByte(126)
                out.writeShort(payload.size)
            }
            else -> {
                out.writeByte(127)
                out.writeLong(payload.size.toLong())
            }
        }
        out.write(payload)
        out.flush()
    }

private fun closeSocket(
    socket: Socket,
    output: OutputStream,
) {
    // Close frame with status code 1000 (normal closure)
    runCatching { writeFrame(output, 0x8, byteArrayOf(0x03, 0xe8.toByte())) }
    // The socket is closed even if writing the close frame fails.
    socket.close()
}
