package org.privelor.app.matside

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URI
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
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
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.decodeBinaryMatUpdate
import org.privelor.core.protocol.decodeBinarySignedPacket
import org.privelor.core.rules.MatsideOperatingMode
import org.privelor.core.rules.ScoringActionType
import org.privelor.core.rules.WrestlerCorner

/** The venue server on loopback at a free port, plain HTTP only (no TLS listener, no public relays, no LAN sweep). */
class VenueServerTest {
    @get:Rule val folder = TemporaryFolder()
    private val servers = mutableListOf<AndroidLocalVenueServer>()

    private fun server() = AndroidLocalVenueServer(
        folder.newFolder().toPath(), port = 0, httpsPort = -1, bindHost = "127.0.0.1",
        tournamentId = "spring-open", tournamentName = "Spring Open", initialMatCount = 2,
    ).also { it.start(); servers += it }

    @After fun close() = servers.forEach { it.close() }

    private fun AndroidLocalVenueServer.open(path: String, method: String = "GET", body: ByteArray? = null, headers: Map<String, String> = emptyMap()) =
        (URI("http://127.0.0.1:$boundPort$path").toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = method
            readTimeout = 20_000
            headers.forEach(::setRequestProperty)
            if (body != null) { doOutput = true; outputStream.use { it.write(body) } }
        }

    private fun AndroidLocalVenueServer.http(path: String, method: String = "GET", body: ByteArray? = null, headers: Map<String, String> = emptyMap()): Pair<Int, String> =
        open(path, method, body, headers).let { c -> c.responseCode to ((if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { String(it.readBytes()) }.orEmpty()) }

    private fun AndroidLocalVenueServer.connection(device: KeyPairMaterial) =
        TournamentConnection("http://127.0.0.1:$boundPort/venue", DomainCrypto.fromHex(publisherPubkeyHex).getOrThrow(), device)

    private fun TournamentConnection.provision(device: KeyPairMaterial) =
        TournamentProvision.decode(verifyEnvelope(request("provision", "spring-open", 1)), rootPublicKey, device)

    /** The officials post one bout on mat 1, Avery (red) against Blake (green). */
    private fun AndroidLocalVenueServer.importOneBout() {
        val athletes = listOf("a-red" to "Avery", "a-green" to "Blake").map { (id, name) ->
            obj("athlete_id" to id, "public_display_name" to name, "team_id" to "team-$id", "team_name" to "Team $name", "weight_class_id" to "145")
        }
        val bout = obj("match_id" to "match-101", "bout_number" to 101, "weight_class_id" to "145", "assigned_mat_id" to 1,
            "lifecycle" to 2, "red_athlete_id" to "a-red", "green_athlete_id" to "a-green", "assignment_revision" to 1)
        val officials = DomainCrypto.generateEd25519KeyPair("officials")
        val projection = obj("tournament_id" to "spring-open", "tournament_name" to "Spring Open", "publisher_pubkey_hex" to DomainCrypto.toHex(officials.publicKey),
            "athletes" to JsonArray(athletes), "bouts" to JsonArray(listOf(bout)))
        val signed = signProjectionBodyJson(jsJson(projection), officials)
        val (code, reply) = http("/api/privelor-live-projection", "POST", signed.toByteArray())
        assertEquals(reply, 200, code)
    }

    private fun BufferedReader.readUntil(match: (String) -> Boolean): String = generateSequence { readLine() }.first(match)

    @Test
    fun startServesStatusAndSignedProjectionWithEtag() {
        val venue = server()
        val (statusCode, status) = venue.http("/api/privelor-server-status")
        assertEquals(200, statusCode)
        assertEquals("spring-open", parse(status).string("tournamentId"))

        val projection = venue.open("/api/privelor-live-projection")
        assertEquals(200, projection.responseCode)
        assertTrue(verifySignedPublicProjectionJson(String(projection.inputStream.readBytes()), DomainCrypto.fromHex(venue.publisherPubkeyHex).getOrThrow()))
        val etag = projection.getHeaderField("ETag")
        assertEquals(304, venue.http("/api/privelor-live-projection", headers = mapOf("If-None-Match" to etag)).first)
    }

    @Test
    fun provisionGivesASignedProvisionForThisDevice() {
        val venue = server()
        val device = DomainCrypto.generateEd25519KeyPair("mat-1-device")
        val provision = venue.connection(device).provision(device)
        assertEquals(1, provision.matNumber)
        assertEquals("spring-open", provision.tournamentId)
        assertTrue(provision.certificate.subjectPubkey.contentEquals(device.publicKey))
    }

    @Test
    fun signedScoreEventsAreReplayedIntoProjectionAndLiveEvents() {
        val venue = server()
        venue.importOneBout()
        val device = DomainCrypto.generateEd25519KeyPair("mat-1-device")
        val connection = venue.connection(device)
        val provision = connection.provision(device)
        val full = venue.open("/api/privelor-live-events").inputStream.bufferedReader()
        full.readUntil { it.startsWith("data: ") }
        val compact = venue.open("/api/privelor-live-events?mode=compact").inputStream.bufferedReader()
        compact.readUntil { it.startsWith("id: ") }

        val app = MatsideApplication(folder.newFolder().toPath(), "spring-open", 1, "match-101", provision.rules,
            deviceKeyPair = device, operatingMode = MatsideOperatingMode.TOURNAMENT, provision = provision)
        val now = System.nanoTime()
        app.controlSurface.submitToggleClock("start", now, System.currentTimeMillis()).getOrThrow()
        app.controlSurface.submitOrdinaryScoringTap("td", WrestlerCorner.RED, ScoringActionType.TAKEDOWN_3, now + 1_000_000_000, System.currentTimeMillis()).getOrThrow()
        val events = app.journal.committedEvents()
        val ack = connection.verifyEnvelope(connection.request("events", "spring-open", 1,
            listOf("events" to CborValue.makeArray(events.map { CborValue.makeBytes(it.encodeWireCbor().getOrThrow()) }))))
        assertEquals(events.last().sequence, ack.number("accepted_sequence"))

        fun redScore(json: String) = parse(json).array("bouts").single { it.jsonObject.string("match_id") == "match-101" }.jsonObject.long("red_score")
        assertEquals(3L, redScore(venue.http("/api/privelor-live-projection").second))
        assertEquals(3L, redScore(full.readUntil { it.startsWith("data: ") && redScore(it.removePrefix("data: ")) == 3L }.removePrefix("data: ")))
        // The compact stream brings a signed mat update with the new score.
        fun compactRedScore(line: String): Long? = parse(line.removePrefix("data: "))["packets"]?.let { packets ->
            val update = (packets as JsonArray).map { it.jsonObject }.singleOrNull { it.string("topic") == "mat-update" } ?: return null
            val bytes = Base64.getDecoder().decode(update.filterKeys { it != "topic" }.values.single().jsonPrimitive.content)
            decodeBinaryMatUpdate(decodeBinarySignedPacket(bytes).body).red_score
        }
        compact.readUntil { it.startsWith("data: ") && compactRedScore(it) == 3L }

        // An event whose signature does not match its body is refused.
        val forged = events.last().let { it.copy(signature = it.signature.copyOf().also { bytes -> bytes[0] = (bytes[0] + 1).toByte() }) }
        assertThrows(Exception::class.java) {
            connection.request("event", "spring-open", 1, listOf("event" to CborValue.makeBytes(forged.encodeWireCbor().getOrThrow())))
        }
    }

    @Test
    fun joinBootstrapAndJoinPageAnswerForAMat() {
        val venue = server()
        val (code, json) = venue.http("/api/privelor-join-bootstrap?mat=2")
        assertEquals(200, code)
        val bootstrap = parse(json)
        assertEquals(2L, bootstrap.long("assigned_mat"))
        assertTrue(bootstrap.string("joinQrUri").startsWith("privelor://join?"))
        assertTrue(bootstrap.string("wifi_scorekeeper_web_url").startsWith("http://127.0.0.1:${venue.boundPort}/scorekeeper"))

        val (pageCode, page) = venue.http("/join?mat=2")
        assertEquals(200, pageCode)
        assertTrue(page.contains("MAT 2 · SCOREKEEPER"))
    }
}
