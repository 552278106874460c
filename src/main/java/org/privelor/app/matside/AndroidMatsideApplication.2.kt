/*
 * Boots the matside application process: it loads or creates a device signing key sealed under an
 * Android keystore key, migrates saved mode preferences, starts a local venue server and its
 * discovery, and then opens a tournament or local match session. ensureValidDefaultVenueConfig
 * keeps the venue_url, venue_root and tournament_id preferences pointing at this server or, on a
 * backup, at the origin it replicates from. Shared state lives in the preferences and in files
 * under filesDir, mostly written through AtomicFile. The pushed-queue helpers round-trip a
 * line-based file of local queue order and pending pushes, which applyPushedQueueOrder lays over a
 * provision's queue.
 */
package org.privelor.app.matside

import android.app.Application
import android.content.res.AssetManager
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.rules.MatsideOperatingMode

class AndroidMatsideApplication : Application() {
    /**
     * Assigned first in onCreate and handed to the venue server as its host signing key; reading
     * it before onCreate assigns it throws.
     */
    private lateinit var device: KeyPairMaterial
    /**
     * Non-null once startup has failed, with a message starting "Scoring locked:"; only this class
     * sets it.
     */
    var startupError: String? = null
        private set
    @Volatile
    private var externalDriverActive: Boolean = false
    private var localVenueServer: AndroidLocalVenueServer? = null
    private var venueDiscovery: AndroidVenueDiscovery? = null
    /**
     * Volatile because it is written during startup and may be read from other threads.
     */
    @Volatile var syncStatus: String = "Not connected"

    fun ensureValidDefaultVenueConfig(forceAdoptBackup: Boolean = false) {
        // Does nothing until onCreate has stored the started server, so it must not run before
        // that point.
        if (externalDriverActive || localVenueServer == null) return
        val server = getLocalVenueServer()
        val venue = venueUrl.trim()
        val root = venueRoot.trim()
        val tid = configuredTournamentId.trim()
        val defaultVenue = "http://127.0.0.1:${server.boundPort}/venue"
        // Stale means blank, loopback, or already aimed at this device's own LAN origin, so it is
        // safe to rewrite.
        val venueStale = venue.isBlank() || venue.contains("127.0.0.1") || venue.contains("localhost") ||
            venue.startsWith(server.lanOriginUrl())
        val configBlank = root.isBlank() || tid.isBlank()

        // A backup points its config at the origin it replicates from and the primary it has pinned.
        if (server.role == VenueServerRole.BACKUP && server.replicatedFromOrigin.isNotBlank()) {
            // A backup rewrites its config only when forced or when the current config is stale or
            // incomplete.
            if (forceAdoptBackup || venueStale || root.isBlank() || tid.isBlank()) {
                val backupTarget =
                    server.replicatedFromOrigin.trimEnd('/') + "/venue"
                val pinned = server.pinnedPrimaryHex
                val replicatedTid = server.tournamentId
                if (pinned.isNotBlank() && replicatedTid.isNotBlank() &&
                    (venue != backupTarget || !root.equals(pinned, ignoreCase = true) || tid != replicatedTid)
                ) {
                    preferences.edit()
                        .putString("venue_url", backupTarget)
                        .putString("venue_root", pinned)
                        .putString("tournament_id", replicatedTid)
                        .commit()
                }
            }
            // A backup always returns here, so it never falls through to the primary's seeding
            // below.
            return
        }
        if (!venueStale && !configBlank) return
        if (server.role == VenueServerRole.PRIMARY) {
            // Runs before the publisher key and tournament id are read.
            server.ensureInteractiveTournamentReady()
        }
        val publisherHex = server.publisherPubkeyHex
        val seededTid = server.tournamentId
        // Without a seeded tournament and publisher key there is nothing valid to write, so the
        // preferences are left as they are.
        if (seededTid.isBlank() || publisherHex.isBlank()) return
        // Keeps a URL that already points at this device's LAN origin; anything else becomes the
        // loopback default.
        val target = if (venue.startsWith(server.lanOriginUrl())) venue else defaultVenue
        if (venue != target || !root.equals(publisherHex, ignoreCase = true) || tid != seededTid) {
            preferences.edit()
                .putString("venue_url", target)
                .putString("venue_root", publisherHex)
                .putString("tournament_id", seededTid)
                .commit()
        }
    }

    override fun onCreate() {
        super.onCreate()
        try {
            device = loadDeviceKey()
            // Writes out the public half only; the private seed stays in the encrypted file.
            File(filesDir, "device-public-key.bin").writeBytes(device.publicKey)
            // The retired DEMO mode falls back to Practice and the mode chooser is shown again.
            if (preferences.getString("operating_mode", "PRACTICE") == "DEMO") {
                val migratedPractice = preferences.getString("saved_PRACTICE", null)
                    ?: UUID.randomUUID().toString()
                // check turns a failed commit into an exception, which the catch below turns into
                // a locked startup.
                check(
                    preferences.edit()
                        .putBoolean("mode_selected", false)
                        .putString("operating_mode", "PRACTICE")
                        .putString("match", migratedPractice)
                        .commit(),
                )
            }
            // A match id is made and committed once, so later launches reopen the same match
            // directory.
            val matchId = preferences.getString("match", null) ?: run {
                val generated = UUID.randomUUID().toString()
                check(preferences.edit().putString("match", generated).commit())
                generated
            }

            val matchDirectory = File(filesDir, "matches/$matchId")
            val venueDirectory = File(filesDir, "local-venue-server").toPath()
            val venueRegistryFile = File(filesDir, "venue-registry.json").toPath()
            val venuePlayerBase = publicPlayerWebBaseUrl
            val venueTids = AndroidLocalVenueServer.DEFAULT_PUBLIC_NOSTR_RELAYS
            val localVenueServer = AndroidLocalVenueServer(
                persistenceDirectory = venueDirectory,
                tournamentId = "channel-league-novice-2026-11-20",
                tournamentLabel = "Nov 20 - Channel League Novice Tournament",
                rulesetId = "NFHS-2026-27-NOVICE-1-2-2",
                grantHorizonDays = 5,
                referenceNowDay = 20,
                hostSigning = device,
                officialsPageSource = { path ->
                    val page = path.removePrefix("/").replace("..", "")
                    val assetPath = when {
                        page == "officials" || page.startsWith("officials/") ->
                            "web-officials/" + page.removePrefix("officials").removePrefix("/").ifEmpty { "index.html" }
                        page == "scorekeeper" || page.startsWith("scorekeeper/") ->
                            "web-scorekeeper/" + page.removePrefix("scorekeeper").removePrefix("/").ifEmpty { "index.html" }
                        page == "register" || page.startsWith("register/") ->
                            "web-register/" + page.removePrefix("register").removePrefix("/").ifEmpty { "index.html" }
                        page == "game" || page.startsWith("game/") ->
                            "tap-game/" + page.removePrefix("game").removePrefix("/").ifBlank { "index.html" }
                        else -> "web-players/$page"
                    }
                    runCatching {
                        // A missing asset is returned as null rather than thrown.
                        assets.open(assetPath, AssetManager.ACCESS_STREAMING)
                    }.getOrNull()
                },
                registryFile = venueRegistryFile,
                publicPlayerBase = venuePlayerBase,
                publicNostrRelays = venueTids,
            )
            localVenueServer.start()
            // Must be assigned before ensureValidDefaultVenueConfig at the end of this block,
            // which returns early while the field is null.
            this.localVenueServer = localVenueServer
            AndroidVenueDiscovery(this, localVenueServer).also { discovery ->
                discovery.start()
                this.venueDiscovery = discovery
            }
            if (localVenueServer.role == VenueServerRole.BACKUP &&
                localVenueServer.replicatedFromOrigin.isNotBlank()
            ) {
                // Set only for a backup with a known origin; otherwise it keeps its initial value.
                syncStatus = "Backup server synced from ${localVenueServer.replicatedFromOrigin}"
            }
            ensureValidDefaultVenueConfig()

            val opened = if (operatingMode == MatsideOperatingMode.TOURNAMENT) {
                // A tournament that cannot be opened falls back to the saved Practice match.
                runCatching { openTournament(matchDirectory) }.getOrElse {
                    val practiceMatch = preferences.getString("saved_PRACTICE", null)
                        ?: UUID.randomUUID().toString()
                    check(
                        preferences.edit()
                            .putBoolean("mode_selected", false)
                            .putString("operating_mode", "PRACTICE")
                            .putString("match", practiceMatch)
                            .commit(),
                    )
                    // The mode and match preferences are committed before the Practice match is
                    // opened, so the next launch starts in Practice as well.
                    openLocal(MatsideOperatingMode.PRACTICE, practiceMatch, File(filesDir, "matches/$practiceMatch"))
                }
            } else {
                openLocal(operatingMode, matchId, matchDirectory)
            }
            // Reached only after a session has opened without throwing.
            installSession(opened)
        } catch (error: Exception) {
            // Any exception during startup lands here, leaving scoring locked and recording the
            // message for display.
            startupError = "Scoring locked: ${error.message}"
            Log.e("PriveLor", "Session recovery failed; scoring locked", error)
        }
    }

    /**
     * Loads the device signing seed, stored AES-GCM encrypted (IV followed by ciphertext) under a
     * key held in the Android keystore. A fresh seed is only generated when no journals exist yet.
     */
    private fun loadDeviceKey(): KeyPairMaterial {
        val file = AtomicFile(File(filesDir, "device-key.enc"))
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val wrappingKey = if (keyStore.containsAlias("privelor-device-wrapping")) {
            keyStore.getKey("privelor-device-wrapping", null) as SecretKey
        } else {
            // If the sealed seed file exists but its keystore key is gone, startup stops rather
            // than making a new key that could never decrypt it.
            check(!file.baseFile.exists()) { "Device wrapping key is missing" }
            val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(
                    "privelor-device-wrapping",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build(),
            )
            generator.generateKey()
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val seed = if (file.baseFile.exists()) {
            val stored = file.readFully()
            // The file must hold the 12-byte IV plus ciphertext, so 12 bytes or fewer cannot be
            // valid.
            require(stored.size > 12)
            // The first 12 bytes are the IV and the tag length is 128 bits; a changed or wrong
            // file makes doFinal throw.
            cipher.init(Cipher.DECRYPT_MODE, wrappingKey, GCMParameterSpec(128, stored.copyOfRange(0, 12)))
            cipher.doFinal(stored.copyOfRange(12, stored.size))
        } else {
            // A fresh key is refused once match journals exist, so journals signed under the old
            // key are not mixed with a new one.
            check(!File(filesDir, "matches").exists()) {
                "Device signing key is missing; existing journals preserved"
            }
            val generated = DomainCrypto.generateEd25519KeyPair("practice-device").privateKey
            // No IV is passed, so the cipher supplies one; it is read back from cipher.iv and
            // stored in front of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, wrappingKey)
            val stream = file.startWrite()
            try {
                stream.write(cipher.iv + cipher.doFinal(generated))
                file.finishWrite(stream)
            } catch (e: Exception) {
                // failWrite discards the partial write and keeps any earlier file, then the error
                // propagates.
                file.failWrite(stream)
                throw e
            }
            generated
        }
        // Both paths end here, so a loaded seed and a new one yield the same key pair from the
        // same label.
        return DomainCrypto.deriveEd25519KeyPairFromSeed("practice-device", seed)
    }

    private fun readPushedQueue(dir: File): PushedQueue {
        val file = AtomicFile(File(dir, "pushed-queue-order.txt"))
        // AtomicFile keeps the previous contents of an interrupted write in a ".bak" file.
        if (!file.baseFile.isFile && !File(file.baseFile.path + ".bak").isFile) {
            return PushedQueue()
        }
        val lines = String(file.readFully(), Charsets.UTF_8).lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()
        // Lines holding a tab are pending pushes ("matchId<TAB>afterMatchId"); the rest is the queue order.
        val (pushLines, orderLines) = lines
            .filter { it != "awaiting-provision" }
            .partition { it.contains('\t') }
        return PushedQueue(
            orderLines.distinct(),
            pushLines.map { BoutPush(it.substringBefore('\t'), it.substringAfter('\t')) },
            lines.contains("awaiting-provision"),
        )
    }

    private fun savePushedQueue(dir: File, state: PushedQueue) {
        val file = File(dir, "pushed-queue-order.txt")
        // Writes the order lines first, then the pending pushes, then the marker, in the format
        // readPushedQueue parses.
        val lines = state.order +
            state.pending.map { push -> push.matchId + "\t" + push.afterMatchId } +
            listOfNotNull(if (state.awaitingProvision) "awaiting-provision" else null)
        if (lines.isEmpty()) {
            // An empty state removes the file, so the next read returns a default PushedQueue.
            AtomicFile(file).delete()
            return
        }
        writeAtomic(file, lines.joinToString("\n", postfix = "\n").toByteArray(Charsets.UTF_8))
    }

    private fun applyPushedQueueOrder(
        dir: File,
        grant: TournamentProvision,
        state: PushedQueue = readPushedQueue(dir),
    ): TournamentProvision {
        // With no saved order, the grant is returned as it came.
        if (state.order.isEmpty()) {
            return grant
        }
        return grant.copy(queue = MatsideApplication.applyLocalQueueOrder(grant.queue, state.order))
    }

    private fun recover(
        opened: MatsideApplication,
        nowNs: Long = SystemClock.elapsedRealtimeNanos(),
    ): MatsideApplication {
        // Pairs the recovery clock with this boot's id, because elapsedRealtimeNanos counts from
        // boot and is not comparable across reboots.
        val bootId = File("/proc/sys/kernel/random/boot_id").readText().trim()
        // getOrThrow lets a failed recovery propagate to the caller instead of returning a partly
        // recovered session.
        opened.controlSurface.recoverCommittedJournal(bootId, nowNs).getOrThrow()
        // The upcoming list is rebuilt only after the journal has been recovered.
        opened.refreshUpcomingFromJournal()
        return opened
    }
}
