/*
 * Exercises VenueRoomBroker over a real loopback socket, and MatsideP2pNode's reassembly of
 * fragments. serve() reads the request line and headers by hand and passes each connection to
 * serveVenueWebSocket, picking the Nostr relay when the path ends in "nostr". Over that listener,
 * TournamentConnection opens a room and makes a root-signed request, and the Nostr helpers publish
 * and fetch an event. The second test interleaves fragments from two senders at one receiver.
 */
package org.privelor.app.matside

import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DomainCrypto
import org.privelor.feature.p2p.ChannelClass
import org.privelor.feature.p2p.MatsideP2pNode

class VenueRoomBrokerTest {
    /**
     * Reads bytes up to a newline or the end of the stream and drops a trailing carriage return,
     * so CRLF header lines come back bare.
     */
    private fun line(input: InputStream) = generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }
        .map { it.toChar() }.joinToString("").trimEnd('\r')

    /** Loopback listener handing each WebSocket upgrade to serveVenueWebSocket. */
    private fun serve(broker: VenueRoomBroker): ServerSocket {
        // Port 0 picks a free port; the socket listens on loopback only with a backlog of 50.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) {
                // accept() throws once use{} in the test closes the server socket, which ends the
                // accept loop.
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    socket.use {
                        val input = it.getInputStream().buffered()
                        // The second word of the request line is the path, for example
                        // "/api/privelor-nostr" in "GET /api/privelor-nostr HTTP/1.1".
                        val path = line(input).split(" ")[1]
                        // Headers are read up to the blank line that ends the request head; names
                        // are lowercased and trimmed, and a repeated header keeps its last value.
                        val headers = generateSequence { line(input).takeIf(String::isNotEmpty) }
                            .associate { h -> h.substringBefore(':').trim().lowercase() to h.substringAfter(':').trim() }
                        // The same buffered stream is passed on, so bytes buffered past the
                        // headers still reach the WebSocket handler; failures are swallowed and
                        // use{} closes the socket.
                        runCatching { serveVenueWebSocket(it, input, it.getOutputStream(), headers, path.endsWith("nostr"), broker) }
                    }
                }
            }
        }
        return server
    }

    @Test
    fun roomRpcAndNostrRelayOverLoopback() {
        val root = DomainCrypto.generateEd25519KeyPair("root")
        val device = DomainCrypto.generateEd25519KeyPair("device")
        // The venue answers a matside request with a root-signed reply echoing nonce, tournament and mat.
        val broker = VenueRoomBroker({ true }, { _, payload, _ ->
            val request = ReplicaWire.decode(ReplicaWire.decode(payload).bytes("body"))
            // The payload's body entry holds a second encoding, hence the nested decode. The nonce
            // is copied as bytes, while tournament and mat are passed through as found, so the
            // reply shows what was asked.
            ReplicaWire.encode(ReplicaWire.sign(ReplicaWire.map("nonce" to ReplicaWire.bytes(request.bytes("nonce")),
                "tournament_id" to request.find("tournament_id")!!, "mat_number" to request.find("mat_number")!!), root))
        }, { true })
        serve(broker).use { server ->
            val origin = "127.0.0.1:${server.localPort}"
            // The connection points at /matside on the listener and trusts the root public key.
            val connection = TournamentConnection("http://$origin/matside", root.publicKey, device)
            // The provision comes from the fixture for this same root and device pair, so it
            // decodes.
            val provision = TournamentProvision.decode(provisionBody(root, device), root.publicKey, device)
            connection.connectRoom(provision, MatsideP2pNode("matside-node-1", 1))
            assertTrue(connection.roomConnected)
            // verifyEnvelope checks the reply's root signature before the tournament id is read
            // from it.
            val reply = connection.verifyEnvelope(connection.request("status", "spring-open", 1))
            assertEquals("spring-open", reply.text("tournament_id"))
            // Exactly one room request has completed, the one just made.
            assertEquals(1L, connection.roomRequestsCompleted)
            connection.close()

            // Signed with a fixed test key for tournament spring-open with an empty JSON body.
            val event = NostrEventVerifier.signProjectionNostrEvent(ByteArray(32) { 7 }, "spring-open", "{}")
            assertTrue(NostrEventVerifier.publishToNostrRelay("ws://$origin/api/privelor-nostr", event))
            // The relay replays the event once per stored topic, so it may come back more than once.
            assertEquals(setOf(event), NostrEventVerifier.fetchEventsFromNostrRelay("ws://$origin/api/privelor-nostr", "privelor-proj:spring-open").toSet())
        }
    }

    @Test
    fun fragmentsOfTwoSendersWithTheSameMessageIdReassembleApart() {
        // FRAME_PAYLOAD_BYTES + 1 bytes do not fit in one frame, so each message becomes two
        // frames; the fill byte (1 or 2) makes the two senders' payloads differ.
        fun sent(node: String, fill: Int) = ByteArray(MatsideP2pNode.FRAME_PAYLOAD_BYTES + 1) { fill.toByte() }.let {
            it to MatsideP2pNode(node, 1).enqueueMessage(ChannelClass.OFFICIAL_EVENTS, "events", it).getOrThrow()
        }
        val (a, aFrames) = sent("node-a", 1)
        val (b, bFrames) = sent("node-b", 2)
        val receiver = MatsideP2pNode("receiver", 1)
        // A first frame from either sender only begins a reassembly, so nothing is returned yet.
        assertNull(receiver.reassembleFrame(aFrames[0], "node-a").getOrThrow())
        assertNull(receiver.reassembleFrame(bFrames[0], "node-b").getOrThrow())
        // Each completed message equals its own sender's bytes, so the two reassemblies running at
        // once did not mix their fragments.
        assertArrayEquals(a, receiver.reassembleFrame(aFrames[1], "node-a").getOrThrow())
        assertArrayEquals(b, receiver.reassembleFrame(bFrames[1], "node-b").getOrThrow())
    }
}
