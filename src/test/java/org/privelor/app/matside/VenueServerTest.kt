/*
 * Runs AndroidLocalVenueServer instances and checks them through their HTTP, server-sent-event and
 * WebSocket routes using real clients. Helpers build servers on fresh temporary storage and track
 * them for closing, open raw HttpURLConnections, and set up state as officials and mat devices
 * would. importBracket posts a signed two-bout bracket. scoreMat1 provisions a mat 1 device from
 * the venue, scores match-101 with a MatsideApplication and uploads its signed journal. Results
 * are then read back from the projection, the event streams, the registry, the tap game, the Nostr
 * route, and backups that follow a primary; background effects are polled with deadlines.
 */
package org.privelor.app.matside

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.privelor.app.matside.AndroidLocalVenueServer.Companion.array
import org.privelor.app.matside.AndroidLocalVenueServer.Companion.jsJson
import org.privelor.app.matside.AndroidLocalVenueServer.Companion.long
import org.privelor.app.matside.AndroidLocalVenueServer.Companion.obj
import org.privelor.app.matside.AndroidLocalVenueServer.Companion.parse
import org.privelor.app.matside.AndroidLocalVenueServer.Companion.signProjectionBodyJson
import org.privelor.app.matside.AndroidLocalVenueServer.Companion.string
import org.privelor.app.matside.AndroidLocalVenueServer.Companion.verifySignedPublicProjectionJson
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.SignedEvent
import org.privelor.core.protocol.decodeBinaryMatUpdate
import org.privelor.core.protocol.decodeBinarySignedPacket
import org.privelor.core.protocol.decodeBinarySummary
import org.privelor.core.rules.MatsideOperatingMode
import org.privelor.core.rules.ScoringActionType
import org.privelor.core.rules.WrestlerCorner
import org.privelor.feature.control.DeliberateConfirmationToken
import org.privelor.feature.control.OperatorControlSurface
import org.privelor.feature.p2p.VenuePeerRegistry

/** The venue server on loopback at a free port, plain HTTP only (no TLS listener, no public relays, no LAN sweep). */
class VenueServerTest {
    @get:Rule val folder = TemporaryFolder()
    private val servers = mutableListOf<AndroidLocalVenueServer>()

    /**
     * Storage defaults to a new temporary folder for each server, so servers share nothing unless
     * a test passes the same path; start() runs before the server is returned.
     */
    private fun server(officialsPassword: String = "", relays: List<String> = emptyList(), storage: Path = folder.newFolder().toPath()) = AndroidLocalVenueServer(
        storage, port = 0, httpsPort = -1, bindHost = "127.0.0.1",
        tournamentId = "spring-open", tournamentName = "Spring Open", initialMatCount = 2,
        publicNostrRelays = relays, officialsPassword = officialsPassword,
    ).also { it.start(); servers += it }

    @After fun close() = servers.forEach { it.close() }

    /**
     * Returns the connection without reading it, so callers pick the status, headers or body
     * themselves. Writing a body sets doOutput first, and the write sends the request.
     */
    private fun AndroidLocalVenueServer.open(path: String, method: String = "GET", body: ByteArray? = null, headers: Map<String, String> = emptyMap()) =
        (URI("http://127.0.0.1:$boundPort$path").toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // A 20-second read timeout limits every blocking read, including the event-stream
            // reads below.
            readTimeout = 20_000
            headers.forEach(::setRequestProperty)
            if (body != null) { doOutput = true; outputStream.use { it.write(body) } }
        }

    /**
     * Returns the status and the body as text; codes of 400 and above carry the body on
     * errorStream, and a null stream gives an empty string.
     */
    private fun AndroidLocalVenueServer.http(path: String, method: String = "GET", body: ByteArray? = null, headers: Map<String, String> = emptyMap()): Pair<Int, String> =
        open(path, method, body, headers).let { c -> c.responseCode to ((if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { String(it.readBytes()) }.orEmpty()) }

    /**
     * The connection trusts the venue's publisher key, parsed from hex, as its root, at path
     * /venue.
     */
    private fun AndroidLocalVenueServer.connection(device: KeyPairMaterial) =
        TournamentConnection("http://127.0.0.1:$boundPort/venue", DomainCrypto.fromHex(publisherPubkeyHex).getOrThrow(), device)

    /**
     * Requests mat 1 of spring-open and decodes the verified reply for this device, so the
     * provision holds only for this device's key.
     */
    private fun TournamentConnection.provision(device: KeyPairMaterial) =
        TournamentProvision.decode(verifyEnvelope(request("provision", "spring-open", 1)), rootPublicKey, device)

    /** The officials post Avery (red) against Blake (green) on mat 1 as match-101; its winner meets Casey in match-201. */
    private fun AndroidLocalVenueServer.importBracket() {
        // Three athletes, all in weight class 145; each team id is built from the athlete id, so
        // Avery's team is team-a-red.
        val athletes = listOf("a-red" to "Avery", "a-green" to "Blake", "a-third" to "Casey").map { (id, name) ->
            obj("athlete_id" to id, "public_display_name" to name, "team_id" to "team-$id", "team_name" to "Team $name", "weight_class_id" to "145")
        }
        // match-101 is on mat 1 at lifecycle 2 and names match-201 as its winner's next bout.
        // match-201 is on mat 2 at lifecycle 1 with an empty green slot for that winner.
        val bouts = listOf(
            obj("match_id" to "match-101", "bout_number" to 101, "weight_class_id" to "145", "bracket_id" to "varsity-145", "assigned_mat_id" to 1,
                "lifecycle" to 2, "red_athlete_id" to "a-red", "green_athlete_id" to "a-green", "assignment_revision" to 1, "winner_next_match_id" to "match-201"),
            obj("match_id" to "match-201", "bout_number" to 201, "weight_class_id" to "145", "bracket_id" to "varsity-145", "assigned_mat_id" to 2,
                "lifecycle" to 1, "red_athlete_id" to "a-third", "green_athlete_id" to "", "assignment_revision" to 1),
        )
        // Each call makes its own officials key, and the projection names that key as its
        // publisher.
        val officials = DomainCrypto.generateEd25519KeyPair("officials")
        val projection = obj("tournament_id" to "spring-open", "tournament_name" to "Spring Open", "publisher_pubkey_hex" to DomainCrypto.toHex(officials.publicKey),
            "athletes" to JsonArray(athletes), "bouts" to JsonArray(bouts))
        // jsJson gives the JSON text that is signed and then posted as the request body.
        val signed = signProjectionBodyJson(jsJson(projection), officials)
        val (code, reply) = http("/api/privelor-live-projection", "POST", signed.toByteArray())
        // The server's reply is the assertion message, so a refused import shows its reason.
        assertEquals(reply, 200, code)
    }

    /** A mat 1 scorer: provisioned by the venue, scoring match-101 with [score], then uploading its signed events. */
    private fun AndroidLocalVenueServer.scoreMat1(score: (OperatorControlSurface, Long) -> Unit): Pair<TournamentConnection, List<SignedEvent>> {
        // A fresh device key is provisioned over the same connection that later uploads the
        // events.
        val device = DomainCrypto.generateEd25519KeyPair("mat-1-device")
        val connection = connection(device)
        val provision = connection.provision(device)
        // Fresh storage for each scorer; the application runs in tournament mode on mat 1 for
        // match-101 with the provision's rules and the provision itself.
        val app = MatsideApplication(folder.newFolder().toPath(), "spring-open", 1, "match-101", provision.rules,
            deviceKeyPair = device, operatingMode = MatsideOperatingMode.TOURNAMENT, provision = provision)
        val now = System.nanoTime()
        // The clock starts at the same nanoTime instant passed to score, so the caller's actions
        // at now plus an offset fall while it runs.
        app.controlSurface.submitToggleClock("start", now, System.currentTimeMillis()).getOrThrow()
        score(app.controlSurface, now)
        // The committed journal holds the clock start as well as the caller's actions, and all of
        // them are uploaded.
        val events = app.journal.committedEvents()
        // All events go in one "events" request as an array of wire-CBOR byte strings.
        val ack = connection.verifyEnvelope(connection.request("events", "spring-open", 1,
            listOf("events" to CborValue.makeArray(events.map { CborValue.makeBytes(it.encodeWireCbor().getOrThrow()) }))))
        // The venue must acknowledge up to the last event's sequence, meaning the whole batch was
        // accepted.
        assertEquals(events.last().sequence, ack.number("accepted_sequence"))
        return connection to events
    }

    /**
     * Reads the live projection and returns the one bout with this match id; single() fails when
     * there is none or more than one.
     */
    private fun AndroidLocalVenueServer.bout(matchId: String) =
        parse(http("/api/privelor-live-projection").second).array("bouts").single { it.jsonObject.string("match_id") == matchId }.jsonObject

    /**
     * Reads lines until one matches. A null readLine ends the sequence, first() then throws, and a
     * silent stream throws after the 20-second read timeout.
     */
    private fun BufferedReader.readUntil(match: (String) -> Boolean): String = generateSequence { readLine() }.first(match)

    @Test
    fun startServesStatusAndSignedProjectionWithEtag() {
        val venue = server()
        val (statusCode, status) = venue.http("/api/privelor-server-status")
        assertEquals(200, statusCode)
        // The status reports the tournament id the server was built with.
        assertEquals("spring-open", parse(status).string("tournamentId"))

        val projection = venue.open("/api/privelor-live-projection")
        assertEquals(200, projection.responseCode)
        // The projection's signature must verify under the venue's publisher key.
        assertTrue(verifySignedPublicProjectionJson(String(projection.inputStream.readBytes()), DomainCrypto.fromHex(venue.publisherPubkeyHex).getOrThrow()))
        val etag = projection.getHeaderField("ETag")
        // Sending the ETag back as If-None-Match gets 304, so an unchanged projection is not sent
        // again.
        assertEquals(304, venue.http("/api/privelor-live-projection", headers = mapOf("If-None-Match" to etag)).first)
    }

    @Test
    fun provisionGivesASignedProvisionForThisDevice() {
        val venue = server()
        val device = DomainCrypto.generateEd25519KeyPair("mat-1-device")
        val provision = venue.connection(device).provision(device)
        // The mat asked for in the provision request, in the tournament the server was built with.
        assertEquals(1, provision.matNumber)
        assertEquals("spring-open", provision.tournamentId)
        // The certificate's subject is this device's own public key.
        assertTrue(provision.certificate.subjectPubkey.contentEquals(device.publicKey))
    }

    @Test
    fun signedScoreEventsAreReplayedIntoProjectionAndLiveEvents() {
        val venue = server()
        venue.importBracket()
        // Both streams are opened and read past their first entry before scoring, so the reads
        // below wait for entries caused by the upload. The full stream is read to its first data
        // line and the compact stream to its first id line.
        val full = venue.open("/api/privelor-live-events").inputStream.bufferedReader()
        full.readUntil { it.startsWith("data: ") }
        val compact = venue.open("/api/privelor-live-events?mode=compact").inputStream.bufferedReader()
        compact.readUntil { it.startsWith("id: ") }

        val (connection, events) = venue.scoreMat1 { surface, now ->
            surface.submitOrdinaryScoringTap("td", WrestlerCorner.RED, ScoringActionType.TAKEDOWN_3, now + 1_000_000_000, System.currentTimeMillis()).getOrThrow()
        }

        // Pulls match-101's red score out of a projection JSON.
        fun redScore(json: String) = parse(json).array("bouts").single { it.jsonObject.string("match_id") == "match-101" }.jsonObject.long("red_score")
        // The projection served over HTTP already shows red at 3 once the upload has been
        // acknowledged.
        assertEquals(3L, redScore(venue.http("/api/privelor-live-projection").second))
        // Stream entries are skipped until one shows red at 3.
        assertEquals(3L, redScore(full.readUntil { it.startsWith("data: ") && redScore(it.removePrefix("data: ")) == 3L }.removePrefix("data: ")))
        // The compact stream brings a signed mat update with the new score.
        fun compactRedScore(line: String): Long? = parse(line.removePrefix("data: "))["packets"]?.let { packets ->
            (packets as JsonArray).map { it.jsonObject }.filter { it.string("topic") == "mat-update" }
                .map { decodeBinaryMatUpdate(decodeBinarySignedPacket(Base64.getDecoder().decode(it.filterKeys { key -> key != "topic" }.values.single().jsonPrimitive.content)).body) }
                .singleOrNull { it.mat_id == 1L }?.red_score
        }
        compact.readUntil { it.startsWith("data: ") && compactRedScore(it) == 3L }

        // An event whose signature does not match its body is refused.
        val forged = events.last().let { it.copy(signature = it.signature.copyOf().also { bytes -> bytes[0] = (bytes[0] + 1).toByte() }) }
        // Sent alone as an "event" request; the venue's refusal comes back as an exception from
        // the connection.
        assertThrows(Exception::class.java) {
            connection.request("event", "spring-open", 1, listOf("event" to CborValue.makeBytes(forged.encodeWireCbor().getOrThrow())))
        }
    }

    @Test
    fun joinBootstrapAndJoinPageAnswerForAMat() {
        val venue = server()
        // The bootstrap for mat 2 gives the assigned mat, the join QR link and the scorekeeper
        // page URL on this server's own port.
        val (code, json) = venue.http("/api/privelor-join-bootstrap?mat=2")
        assertEquals(200, code)
        val bootstrap = parse(json)
        assertEquals(2L, bootstrap.long("assigned_mat"))
        assertTrue(bootstrap.string("joinQrUri").startsWith("privelor://join?"))
        assertTrue(bootstrap.string("wifi_scorekeeper_web_url").startsWith("http://127.0.0.1:${venue.boundPort}/scorekeeper"))

        val (pageCode, page) = venue.http("/join?mat=2")
        assertEquals(200, pageCode)
        // The join page for the same mat is served as HTML that names mat 2's scorekeeper.
        assertTrue(page.contains("MAT 2 · SCOREKEEPER"))
    }

    @Test
    fun registryKeepsSignedPeerRecordsAndRefusesStaleOrUnsignedOnes() {
        val venue = server()
        // The venue's own records name the origin set for it (here this machine).
        venue.publicOrigin = "http://127.0.0.1:${venue.boundPort}"
        val device = DomainCrypto.generateEd25519KeyPair("mat-1-device")
        // The provision carries a registry authorization, which each signed peer record below
        // includes.
        val grant = venue.connection(device).provision(device).registryAuthorization
        // Builds a record for the device's key on mat 1 and signs it with the device key and the
        // given authorization; the defaults are the real grant and epoch 1.
        fun record(updatedAt: Long, authorization: String = grant, epoch: Int = 1) = VenuePeerRegistry.sign(obj(
            "tournament_id" to "spring-open", "root_pubkey_hex" to venue.publisherPubkeyHex, "peer_pubkey_hex" to DomainCrypto.toHex(device.publicKey),
            "authority_epoch" to epoch, "role" to "MAT_PEER", "origins" to JsonArray(listOf(JsonPrimitive("http://127.0.0.1:9"))),
            "nostr_relay_urls" to JsonArray(emptyList()), "p2p_broker_urls" to JsonArray(emptyList()), "active_rooms" to JsonArray(listOf(JsonPrimitive("mat:1"))),
            "assigned_mats" to JsonArray(listOf(JsonPrimitive(1))), "updated_at_ms" to updatedAt), device, authorization)
        fun post(record: JsonObject) = venue.http("/api/privelor-registry", "POST", jsJson(record).toByteArray()).first
        // Reads a server's registry listing as pairs of peer key and tournament id.
        fun peers(at: AndroidLocalVenueServer = venue) = parse(at.http("/api/privelor-registry").second).array("entries").map { it.jsonObject.string("peer_pubkey_hex") to it.jsonObject.string("tournament_id") }

        // A fresh record is accepted and listed.
        assertEquals(200, post(record(System.currentTimeMillis())))
        assertTrue(DomainCrypto.toHex(device.publicKey) to "spring-open" in peers())
        // A record dated ten minutes back (600_000 ms) is refused.
        assertEquals(400, post(record(System.currentTimeMillis() - 600_000)))
        // The same record with an empty authorization is refused.
        assertEquals(400, post(record(System.currentTimeMillis(), authorization = "")))
        // A batch may not take its own newer epoch back.
        val now = System.currentTimeMillis()
        // Epoch 2 followed by epoch 1 for the same peer in one post is refused as a whole.
        assertEquals(400, post(VenuePeerRegistry.json(listOf(record(now, epoch = 2), record(now)))))

        // This phone also scores a mat of another venue: its own mat-peer record joins the registry.
        val otherRoot = DomainCrypto.generateEd25519KeyPair("other-venue")
        // This server's own device key from its status route, used as the peer in the binding.
        val self = parse(venue.http("/api/privelor-server-status").second).string("devicePubkeyHex")
        val binding = obj("tournament_id" to "other-open", "peer_pubkey_hex" to self, "role" to "MAT_PEER")
        // The other venue's root signs the binding of tournament, peer key and role;
        // registerMatPeer takes that hex signature with mat 3.
        venue.registerMatPeer("other-open", DomainCrypto.toHex(otherRoot.publicKey), 3,
            DomainCrypto.toHex(DomainCrypto.signDomainBytes("PriveLor:control:v1", VenuePeerRegistry.bytes(binding), otherRoot.privateKey)))
        assertTrue(self to "other-open" in peers())

        // Another phone that finds this venue (NSD, or the venue it enrolled with) merges its signed records.
        val finder = server()
        // use{} closes the discovery afterwards; discover is given the venue's origin directly
        // with the "enrollment" label.
        VenueLanDiscovery(finder).use { discovery ->
            discovery.start()
            discovery.discover(venue.origin, "enrollment")
            // Merging runs in the background, so the finder's registry is polled until the
            // device's record shows up.
            eventually("discovered records") { DomainCrypto.toHex(device.publicKey) to "spring-open" in peers(finder) }
        }
    }

    @Test
    fun selfRegistrationIsListedAndOfficialsAuthGatesDispositions() {
        val venue = server(officialsPassword = "mat-secret")
        // Without the password header the officials check answers 401; with it, 200.
        assertEquals(401, venue.http("/api/privelor-officials-auth").first)
        val officials = mapOf("x-privelor-officials-password" to "mat-secret")
        assertEquals(200, venue.http("/api/privelor-officials-auth", headers = officials).first)

        val registration = obj("registration_id" to "SR-0123456789ABCDEF", "tournament_id" to "spring-open", "first_name" to "Dana", "last_name" to "Reyes",
            "team_id" to "NTH", "team_name" to "North High", "division_id" to "VARSITY", "weight_class_id" to "145", "revision" to 1)
        // Self-registration needs no officials header.
        assertEquals(200, venue.http("/api/privelor-self-register", "POST", jsJson(registration).toByteArray()).first)
        val listed = parse(venue.http("/api/privelor-self-registrations?tournament=spring-open").second).array("registrations")
        // The listing builds the display name from the first and last names, so Dana and Reyes
        // give "Dana Reyes".
        assertEquals("Dana Reyes", listed.single().jsonObject.string("public_display_name"))

        // A disposition is posted to the same self-register route, wrapped under a "disposition"
        // key.
        val disposition = jsJson(obj("disposition" to obj("registration_id" to "SR-0123456789ABCDEF", "status" to "APPROVED", "revision" to 1, "updated_at_ms" to 1))).toByteArray()
        // Without the officials header the disposition is refused with 401; with it, it is
        // accepted and listed.
        assertEquals(401, venue.http("/api/privelor-self-register", "POST", disposition).first)
        assertEquals(200, venue.http("/api/privelor-self-register", "POST", disposition, officials).first)
        assertEquals("APPROVED", parse(venue.http("/api/privelor-self-registrations").second).array("dispositions").single().jsonObject.string("status"))
    }

    @Test
    fun tapGameAcceptsSignedTapsAndReportsStateAndStats() {
        val venue = server()
        val bootstrap = parse(venue.http("/api/game/bootstrap").second)
        // The game session is "game:" followed by the tournament id.
        assertEquals("game:spring-open", bootstrap.string("session"))
        val player = DomainCrypto.generateEd25519KeyPair("player")
        // Builds a player-signed CBOR message: the signature covers the encoded map of the other
        // fields and is then added as a byte-string entry.
        fun signed(kind: String, vararg extra: Pair<String, CborValue>): ByteArray {
            val fields = listOf("app" to CborValue.makeText("privelor-tap-battle"), "session" to CborValue.makeText("game:spring-open"),
                "kind" to CborValue.makeText(kind), "public_key" to CborValue.makeText(DomainCrypto.toHex(player.publicKey))) + extra
            val signature = DomainCrypto.signDomainBytes("PriveLor:control:v1", DeterministicCbor.encode(CborValue.makeMap(fields)).getOrThrow(), player.privateKey)
            return DeterministicCbor.encode(CborValue.makeMap(fields + ("signature" to CborValue.makeBytes(signature)))).getOrThrow()
        }
        // A first tap, sequence 1 in round 0, sent as raw CBOR.
        val receipt = venue.open("/api/game/tap", "POST", signed("tap", "sequence" to CborValue.makeUInt(1), "round" to CborValue.makeUInt(0)))
        assertEquals(200, receipt.responseCode)
        assertEquals(CborValue.makeBool(true), DeterministicCbor.decode(receipt.inputStream.readBytes()).getOrThrow().find("ok"))
        // The state shows one player after that single tap.
        val state = DeterministicCbor.decode(venue.open("/api/game/state").inputStream.readBytes()).getOrThrow()
        assertEquals(1L, state.number("players"))
        // Every telemetry counter is zero, with one receipt round trip of 12 ms.
        val telemetry = signed("telemetry", *listOf("acknowledged", "failed", "direct", "turn", "unknown", "forwarded")
            .map { it to CborValue.makeUInt(0) }.toTypedArray(), "receipt_rtts_ms" to CborValue.makeArray(listOf(CborValue.makeUInt(12))))
        // Only a player admitted to the venue's spectator rooms may report telemetry.
        assertEquals(400, venue.http("/api/game/telemetry", "POST", telemetry).first)
        // The room join is signed the same way, with the player's public key as bytes and a nonce
        // made from that key's SHA-256.
        val join = listOf("type" to CborValue.makeText("join"), "tournament_id" to CborValue.makeText("spring-open"),
            "room_id" to CborValue.makeText("subtree:venue-super-seed"), "peer_id" to CborValue.makeText("player-1"), "trystero_id" to CborValue.makeText(""),
            "public_key" to CborValue.makeBytes(player.publicKey), "timestamp_ms" to CborValue.makeUInt(System.currentTimeMillis()),
            "nonce" to CborValue.makeBytes(DomainCrypto.sha256(player.publicKey)))
        val joinSignature = DomainCrypto.signDomainBytes("PriveLor:control:v1", DeterministicCbor.encode(CborValue.makeMap(join)).getOrThrow(), player.privateKey)
        val joined = CompletableFuture<Unit>()
        // Opens the venue's p2p WebSocket route and sends the signed join as soon as it opens;
        // only the binary onMessage is overridden, so a binary reply completes the future.
        val room = OkHttpClient().newWebSocket(Request.Builder().url("ws://127.0.0.1:${venue.boundPort}/api/privelor-p2p").build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(DeterministicCbor.encode(CborValue.makeMap(join + ("signature" to CborValue.makeBytes(joinSignature)))).getOrThrow().toByteString())
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { joined.complete(Unit) }
        })
        // Waits at most 10 seconds for that reply, so telemetry is posted again only once the join
        // was answered.
        joined.get(10, TimeUnit.SECONDS)
        assertEquals(200, venue.http("/api/game/telemetry", "POST", telemetry).first)
        val stats = parse(venue.http("/api/game/stats").second)
        // One player connected to the room and reporting telemetry.
        assertEquals(1L, stats.long("connected"))
        assertEquals(1L, stats.long("reporting"))
        // 1000 is the normal WebSocket close code.
        room.close(1000, "done")
    }

    @Test
    fun importAndOfficialUpdatesChangeTheProjectionAndBracketsFollowAFinishedBout() {
        val officials = DomainCrypto.generateEd25519KeyPair("officials")
        // An empty roster for another tournament, imported straight into a separate server.
        val roster = obj("tournament_id" to "winter-duals", "tournament_name" to "Winter Duals", "rules_version" to "NFHS-2026-27-v1",
            "publisher_pubkey_hex" to DomainCrypto.toHex(officials.publicKey), "athletes" to JsonArray(emptyList()), "bouts" to JsonArray(emptyList()))
        val imported = server()
        imported.importTournamentProjection(signProjectionBodyJson(jsJson(roster), officials), officials.publicKey)
        // After the import, that server's projection reports winter-duals rather than the
        // spring-open it was built with.
        assertEquals("winter-duals", parse(imported.http("/api/privelor-live-projection").second).string("tournament_id"))

        val venue = server()
        venue.importBracket()
        // Before any scoring, match-101 is still at lifecycle 2.
        assertEquals(2L, venue.bout("match-101").long("lifecycle"))
        // A fall for red, confirmed by a Referee token, 30 seconds after the clock start; the
        // result is confirmed one second later.
        venue.scoreMat1 { surface, now ->
            surface.submitConfirmedMatchEndingAction("fall", WrestlerCorner.RED, "FALL", 30_000, DeliberateConfirmationToken("FALL", "", "", "Referee"),
                now + 30_000_000_000, System.currentTimeMillis()).getOrThrow()
            surface.submitConfirmResult("confirm", now + 31_000_000_000, System.currentTimeMillis()).getOrThrow()
        }

        // Red wins match-101 and, following winner_next_match_id, takes the empty green slot of
        // match-201.
        assertEquals("a-red", venue.bout("match-101").string("winner_athlete_id"))
        assertEquals("a-red", venue.bout("match-201").string("green_athlete_id"))
        // Standings now include the red athlete's team.
        val standings = parse(venue.http("/api/privelor-live-projection").second).array("standings")
        assertTrue(standings.any { it.jsonObject.string("team_id") == "team-a-red" })
        // The bracket sync route answers with a CBOR array of packet maps, and one must be a
        // signed tournament summary for spring-open.
        val packets = (DeterministicCbor.decode(venue.open("/api/privelor-bracket-sync").inputStream.readBytes()).getOrThrow() as CborValue.ArrayValue).elements
        assertTrue(packets.any { it.text("topic") == "tournament-summary" && decodeBinarySummary(decodeBinarySignedPacket(it.bytes("bytes")).body).tournament_id == "spring-open" })
    }

    @Test
    fun nostrRelayOnThePlainHttpWebSocketRouteAndTheVenuesOwnProjectionEvent() {
        val venue = server()
        // The relay uses the same port over plain ws.
        val relay = "ws://127.0.0.1:${venue.boundPort}/api/privelor-nostr"
        // Signed for autumn-open, a tournament this server does not run, and the relay still
        // stores and returns it.
        val event = NostrEventVerifier.signProjectionNostrEvent(ByteArray(32) { 7 }, "autumn-open", "{}")
        assertTrue(NostrEventVerifier.publishToNostrRelay(relay, event))
        assertTrue(event in NostrEventVerifier.fetchEventsFromNostrRelay(relay, "privelor-proj:autumn-open"))

        // A venue whose public relay setting names this machine publishes its signed projection there.
        val publisher = server(relays = listOf(relay))
        publisher.importBracket()
        // Publishing happens in the background, so the relay is polled every 200 ms for up to 10
        // seconds for an event whose content verifies under the publisher's key.
        val deadline = System.currentTimeMillis() + 10_000
        while (NostrEventVerifier.fetchEventsFromNostrRelay(relay, "privelor-proj:spring-open").none { verifySignedPublicProjectionJson(it.string("content"),
                DomainCrypto.fromHex(publisher.publisherPubkeyHex).getOrThrow()) } && System.currentTimeMillis() < deadline) Thread.sleep(200)
        // Passing means the loop ended by finding the event rather than by reaching the deadline.
        assertTrue(System.currentTimeMillis() < deadline)
    }

    /**
     * Polls every 100 ms for up to 20 seconds. A condition that throws counts as false, so reads
     * that fail while a server catches up are retried.
     */
    private fun eventually(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!runCatching(condition).getOrDefault(false)) {
            assertTrue(what, System.currentTimeMillis() < deadline)
            Thread.sleep(100)
        }
    }

    private val AndroidLocalVenueServer.origin get() = "http://127.0.0.1:$boundPort"
    /**
     * Reads the server's device key from its status route on each access.
     */
    private val AndroidLocalVenueServer.deviceHex get() = parse(http("/api/privelor-server-status").second).string("devicePubkeyHex")

    /** Pairs [backups] with [primary] and has each follow it as a backup. */
    private fun follow(primary: AndroidLocalVenueServer, vararg backups: AndroidLocalVenueServer) = backups.forEach {
        // The primary authorizes the backup's device key first; switchToBackupRole then takes the
        // primary's origin and publisher key and must return true.
        primary.authorizeBackup(DomainCrypto.fromHex(it.deviceHex).getOrThrow())
        assertTrue(it.switchToBackupRole(primary.origin, DomainCrypto.fromHex(primary.publisherPubkeyHex).getOrThrow()))
    }

    /**
     * Posts a vote whose voter id is built from the athlete, for example fan-a-red, so votes for
     * different athletes come from different voters.
     */
    private fun AndroidLocalVenueServer.vote(athlete: String) =
        http("/api/privelor-ow-vote", "POST", jsJson(obj("tournamentId" to "spring-open", "voterId" to "fan-$athlete", "athleteId" to athlete)).toByteArray()).first

    /**
     * Reads one athlete's count from the projection's ow_vote_tallies object.
     */
    private fun AndroidLocalVenueServer.tally(athlete: String) =
        (parse(http("/api/privelor-live-projection").second)["ow_vote_tallies"] as JsonObject).long(athlete)

    @Test
    fun backupReplicatesFromThePrimaryAndFollowsItsLiveEvents() {
        val primary = server()
        primary.importBracket()
        val backup = server()
        follow(primary, backup)
        assertEquals(VenueServerRole.BACKUP, backup.role)
        // The backup serves the primary's projection, under the primary's publisher key.
        assertEquals(primary.publisherPubkeyHex, parse(backup.http("/api/privelor-live-projection").second).string("publisher_pubkey_hex"))
        assertEquals(200, primary.vote("a-red"))
        // The vote is cast on the primary only, so the backup's tally reaches 1 through following.
        eventually("backup follows the primary's live events") { backup.tally("a-red") == 1L }
    }

    @Test
    fun votingCommitsOnAMajorityAndPromotionMakesABackupTheWriter() {
        val primary = server()
        primary.importBracket()
        val backups = listOf(server(), server())
        follow(primary, *backups.toTypedArray())
        // The group maps each device key to its origin, the primary included: three phones.
        primary.configureVoting((listOf(primary) + backups).associate { it.deviceHex to it.origin })
        // Each backup takes the voting group at its next replication from the primary.
        eventually("backups join the vote") { backups.all { it.votingDetails().startsWith("Voting phones: 3") } }
        assertEquals(VenueServerRole.PRIMARY, primary.role)
        // Written through the primary and expected back from every backup.
        assertEquals(200, primary.vote("a-green"))
        eventually("a committed value is read back from a backup") { backups.all { it.tally("a-green") == 1L } }

        // Two voting phones: once the primary is stopped, the backup is promoted and writes alone.
        val first = server()
        first.importBracket()
        val secondStorage = folder.newFolder().toPath()
        // The second server's storage path is kept so it can be restarted on it later.
        val second = server(storage = secondStorage)
        follow(first, second)
        first.configureVoting(listOf(first, second).associate { it.deviceHex to it.origin })
        eventually("the backup joins the vote") { second.votingDetails().startsWith("Voting phones: 2") }
        // The first server is closed before promotion, and promotion is told it has stopped.
        first.close()
        second.promoteToPrimary(oldPrimaryStopped = true)
        assertEquals(VenueServerRole.PRIMARY, second.role)
        assertEquals(200, second.vote("a-red"))
        assertEquals(1L, second.tally("a-red"))
        // The forced takeover outlives a restart of the promoted phone.
        second.close()
        // A new server on the promoted phone's storage, paired with nothing, answers 200 to a
        // vote.
        assertEquals(200, server(storage = secondStorage).vote("a-green"))
    }
}
