package org.privelor.app.matside

import io.ktor.utils.io.core.use
import java.io.FileOutputStream
import java.net.URLEncoder
import java.nio.file.Path
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.SignedEvent

class AndroidLocalVenueServer : AutoCloseable {
    private val storageDirectory: Path

    private val rulesVersion: String

    @Volatile
    private var publicPlayerWebBaseUrl: String

    @Volatile
    private var publicNostrRelays: List<String>

    private val configuredDefaultTournamentId: String

    private val configuredDefaultTournamentName: String

    private val configuredInitialMatCount: Int

    private val configuredInitialGrowthAllowanceTenths: Int

    @Volatile
    private var authorityKeyPair: KeyPairMaterial

    @Volatile
    internal var body: JsonObject

    internal val votes: LinkedHashMap<String, String>

    private val certificates: LinkedHashMap<String, DelegatedCertificate>

    private val certificateRoots: LinkedHashMap<String, ByteArray>

    private val events: List<SignedEvent>

    private fun archiveUntouchedGeneratedVenue(saved: Path) {
        if (role != VenueServerRole.PRIMARY ||
            !tournamentId.startsWith("PRIVELOR-VENUE-") ||
            events.isNotEmpty() ||
            !java.nio.file.Files.exists(saved)
        ) return
        val athletes = body.array("athletes").map { it.jsonObject }
        val bouts = body.array("bouts").map { it.jsonObject }
        if (athletes.isEmpty() || bouts.isEmpty() || body.array("standings").isNotEmpty()) return
        val generatedRosterPattern =
            Regex("mat-([1-9]|1[0-9]|20)(?:-q([23]))?-(red|green)")
        val expectedAthleteKeys =
            setOf(
                "athlete_id",
                "public_display_name",
                "team_id",
                "team_name",
                "weight_class_id",
                "seed_rank",
                "check_in_stage",
            )
        val allowedWeightIds =
            listOf("106", "113", "120", "126", "132", "138", "144", "150", "157", "165", "175", "190", "215", "285")
        var expected = true
        for (athlete in athletes) {
            val seedGroups = generatedRosterPattern.matchEntire(athlete.string("athlete_id"))
            if (seedGroups == null || athlete.keys != expectedAthleteKeys) { expected = false; break }
            val round = seedGroups.groupValues[1].toInt()
            val loop = seedGroups.groupValues[2].ifEmpty { "1" }
            val red = seedGroups.groupValues[3] == "red"
            val colorLabel = if (red) "Red" else "Green"
            val suffix = when (loop) { "2" -> " (On Deck)"; "3" -> " (In Hole)"; else -> "" }
            if (
                athlete.string("public_display_name") != "$round $colorLabel$suffix" ||
                athlete.string("team_name") != (if (red) "Red Corner" else "Green Corner") ||
                athlete.string("team_id") != (if (red) "RED" else "") ||
                athlete.long_("check_in_stage") != 5L ||
                athlete.long_("seed_rank") !=
                loop.toLong() * 2 - (if (red) 1 else 0) ||
                athlete.string("weight_class_id") !=
                allowedWeightIds[
                    (round + loop.toInt() - 2) % allowedWeightIds.size
                ]
            ) { expected = false; break }
        }
        if (expected) {
            for (bout in bouts) {
                if (
                    !Regex("").matches(bout.string("match_id")) ||
                    bout.long_("red_score") != 0L ||
                    bout.long_("green_score") != 0L ||
                    bout.bool("clock_running") ||
                    bout.long_("lifecycle") > 3L ||
                    bout.long_("mat_queue_revision") != 0L
                ) { expected = false; break }
            }
        }
        if (expected) {
            val rosterIds = athletes.map { it.string("athlete_id") }.toSet()
            if (
                !bouts.all {
                    it.string("red_athlete_id") in rosterIds &&
                        it.string("green_athlete_id") in rosterIds
                } || !votes.values.all { it in rosterIds }
            ) expected = false
        }
        if (!expected) return
        val bytes = java.nio.file.Files.readAllBytes(saved)
        val archiveDirectory = storageDirectory.resolve("generated-venue-archives")
        java.nio.file.Files.createDirectories(archiveDirectory)
        val archive =
            archiveDirectory.resolve(
                "checkpoint-${DomainCrypto.toHex(DomainCrypto.sha256(bytes))}.cbor",
            )
        if (!java.nio.file.Files.exists(archive)) {
            FileOutputStream(archive.toFile()).use {
                it.write(bytes)
                it.fd.sync()
            }
        }
        if (!java.nio.file.Files.readAllBytes(archive).contentEquals(bytes)) {
            throw IllegalArgumentException("Generated checkpoint archive verification failed")
        }
        votes.clear()
        body =
            body.updated(
                "athletes" to JsonArray(emptyList()),
                "bouts" to JsonArray(emptyList()),
                "standings" to JsonArray(emptyList()),
                "ow_vote_tallies" to JsonObject(emptyMap()),
            )
        // The generated roster and schedule are archived; publish the emptied venue.
        publish()
    }

    private fun upgradeUntouchedEmptyGeneratedVenue() {
        if (
            role != VenueServerRole.PRIMARY ||
            configuredDefaultTournamentId.isBlank() ||
            !tournamentId.startsWith("PRIVELOR-VENUE-") ||
            events.isNotEmpty() ||
            body.array("athletes").isNotEmpty() ||
            body.array("bouts").isNotEmpty()
        ) return

        // An empty generated venue takes over the configured tournament identity.
        body = body.updated(
            "tournament_id" to JsonPrimitive(configuredDefaultTournamentId),
            "tournament_name" to JsonPrimitive(configuredDefaultTournamentName),
            "rules_version" to JsonPrimitive(rulesVersion),
            "growth_allowance_tenths" to
                JsonPrimitive(configuredInitialGrowthAllowanceTenths),
            "mat_count" to JsonPrimitive(configuredInitialMatCount),
        )
        publish()
    }

    /**
     * Validates the mat number and, on the primary, makes sure the interactive
     * tournament is ready.
     *
     * @param mat The target mat identification number.
     * @throws IllegalArgumentException if mat index is outside [1, 20].
     */
    @Synchronized
    fun ensureMatHasReadyBout(mat: Int) {
        require(mat in 1..20)
        if (role != VenueServerRole.PRIMARY) return
        ensureInteractiveTournamentReady()
    }

    @Synchronized
    fun releaseMatAssignment(mat: Int) {
        if (role != VenueServerRole.PRIMARY) return
        // The mat's certificate is dropped unless an event was signed with it.
        val certificateId = body.array("mats")
            .firstOrNull { it.jsonObject.long_("") == mat.toLong() }
            ?.jsonObject
            ?.string("certificate_id")
        if (certificateId != null && events.none { it.certificateId == certificateId }) {
            certificates.remove(certificateId)
            certificateRoots.remove(certificateId)
        }
        body = body.updated(
            "mats" to JsonArray(body.array("mats").filterNot { it.jsonObject.long_("") == mat.toLong() }),
            "bouts" to JsonArray(
                body.array("bouts").map {
                    val bout = it.jsonObject
                    if (bout.long_("assigned_mat_id") == mat.toLong())
                        bout.updated(
                            "authority_epoch" to
                                JsonPrimitive(bout.long_("authority_epoch") + 1)
                        )
                    else bout
                },
            ),
        )
        publish()
    }

    @Synchronized
    fun createSignedJoinQrUri(
        relayOrigin: String = "http://${discoverLanIpv4()}:$boundPort",
        issuedAtMs: Long = System.currentTimeMillis(),
        assignedMat: Int? = null,
    ): String {
        if (role != VenueServerRole.PRIMARY)
            throw IllegalStateException("Backup viewers must enroll with the primary's QR")
        val activeRules = activeRulesVersion
        val payload = listOf(
            "issued_at_ms" to CborValue.makeUInt(issuedAtMs),
            "publisher_pubkey_hex" to CborValue.makeText(publisherPubkeyHex),
            "relay_origin" to CborValue.makeText(relayOrigin),
            "rules_version" to CborValue.makeText(activeRules),
            "tournament_id" to CborValue.makeText(tournamentId),
            "tournament_name" to CborValue.makeText(tournamentName),
        )
        val signature = DomainCrypto.toHex(
            DomainCrypto.signDomainBytes(
                "PriveLor:control:v1",
                encode(CborValue.makeMap(payload)),
                authorityKeyPair.privateKey,
            ),
        )
        val parameters = buildList {
            add("" to tournamentId)
            add("name" to tournamentName)
            add("rules" to activeRules)
            add("" to publisherPubkeyHex)
            add("origin" to relayOrigin)
            add("" to issuedAtMs.toString())
            add("" to signature)
            if (assignedMat != null && assignedMat in 1..20) {
                add("" to assignedMat.toString())
            }
        }.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, "UTF-8")}"
        }
        return "privelor://join?$parameters"
    }

    /**
     * The LAN origin at which this server is reachable.
     */
    fun lanOriginUrl(): String = "http://${discoverLanIpv4()}:$boundPort"

    @Synchronized
    fun createWifiPlayerWebUrl(
        relayOrigin: String = "http://${discoverLanIpv4()}:$boundPort",
        issuedAtMs: Long = System.currentTimeMillis(),
    ): String {
        val localOrigin = relayOrigin.trim().trimEnd(*charArrayOf())
        // Without an active tournament there is no join to sign.
        if (role != VenueServerRole.PRIMARY || tournamentId.isBlank())
            return "$localOrigin/"
        val joinUri = createSignedJoinQrUri(localOrigin, issuedAtMs, null)
        return "$localOrigin/?join=${URLEncoder.encode(joinUri, "UTF-8")}"
    }

    @Synchronized
    fun createPublicPlayerWebUrl(
        baseUrl: String = publicPlayerWebBaseUrl,
        relayOrigin: String = "http://${discoverLanIpv4()}:$boundPort",
        relays: List<String> =
            if (publicNostrRelays.isEmpty()) DEFAULT_PUBLIC_NOSTR_RELAYS else publicNostrRelays,
        issuedAtMs: Long = System.currentTimeMillis(),
    ): String {
        val root = baseUrl.trim().trimEnd(*charArrayOf())
        val localOrigin = relayOrigin.trim().trimEnd(*charArrayOf())
        if (role != VenueServerRole.PRIMARY || tournamentId.isBlank())
            return "$root/"
        // The signed join points at the local origin; the relay list travels alongside it.
        val joinUri = createSignedJoinQrUri(localOrigin, issuedAtMs, null)
        val relayList = relays.joinToString(",")
        return "$root/?join=${URLEncoder.encode(joinUri, "UTF-8")}" +
            "&relays=${URLEncoder.encode(relayList, "UTF-8")}"
    }

    /**
     * Officials web URL on the local origin, carrying a signed join while a
     * tournament is active.
     */
    @Synchronized
    fun createWifiOfficialsWebUrl(
        relayOrigin: String = "http://${discoverLanIpv4()}:$boundPort",
        issuedAtMs: Long = System.currentTimeMillis(),
    ): String {
        val localOrigin = relayOrigin.trim().trimEnd(*charArrayOf())
        if (role != VenueServerRole.PRIMARY || tournamentId.isBlank())
            return "$localOrigin/officials/"
        val joinUri = createSignedJoinQrUri(localOrigin, issuedAtMs, null)
        return "$localOrigin/officials/?join=${URLEncoder.encode(joinUri, "UTF-8")}"
    }

    fun createPublicOfficialsWebUrlWithDefaults(
        baseUrl: String = "https://venue-web.example/privelor/officials",
        relayOrigin: String = "http://${discoverLanIpv4()}:$boundPort",
        relays: List<String> =
            if (publicNostrRelays.isEmpty()) DEFAULT_PUBLIC_NOSTR_RELAYS else publicNostrRelays,
        issuedAtMs: Long = System.currentTimeMillis(),
    ): String = createPublicOfficialsWebUrl(baseUrl, relayOrigin, relays, issuedAtMs)

}
