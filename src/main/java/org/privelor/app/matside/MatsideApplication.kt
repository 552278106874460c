/*
 * Wires one mat-side scoring station: it validates tournament provisioning, works out the current
 * bout and the next two queued bouts, and builds one match engine. A signed durable event journal,
 * an operator control surface, and the display, pedal and network controllers all share that
 * engine. Property initializers run top to bottom, so the engine and journal exist before the init
 * block anchors the journal and before the control surface captures them. In tournament mode every
 * scoring command passes a guard that checks standby state and the delegated certificate's time
 * window. A readiness check round-trips the device key, verifies the certificate, writes a journal
 * checkpoint and reports each result separately.
 */
package org.privelor.app.matside

import java.nio.file.Files
import java.nio.file.Path
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import org.privelor.core.journal.DurableEventJournal
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.ProtectedDeviceKeyStore
import org.privelor.core.protocol.ProtocolResult
import org.privelor.core.rules.BoutLifecycleStatus
import org.privelor.core.rules.MatBoutAssignment
import org.privelor.core.rules.MatsideOperatingMode
import org.privelor.core.rules.NfhsMatchEngine
import org.privelor.core.rules.RulesBundle
import org.privelor.feature.control.HidPedalController
import org.privelor.feature.control.KioskLockController
import org.privelor.feature.control.OperatorControlSurface
import org.privelor.feature.p2p.MatsideP2pNode
import org.privelor.feature.scoreboard.ConnectedDisplayController
import org.privelor.feature.scoreboard.HdmiAudioBuzzerRouter
import org.privelor.feature.scoreboard.ThermalFrameRateGovernor

class MatsideApplication(
    val journalDirectory: Path,
    val tournamentId: String = "local-practice",
    val matNumber: Int = 1,
    val activeMatchId: String = "practice-match",
    val rulesBundle: RulesBundle = RulesBundle(),
    val bootId: String = "boot-android16-qpr3",
    initialMonotonicNs: Long = 1_000_000_000,
    val deviceKeyPair: KeyPairMaterial = DomainCrypto.generateEd25519KeyPair("mat-$matNumber-device-key"),
    val certificateId: String = "cert-mat-$matNumber-epoch-1",
    val operatingMode: MatsideOperatingMode = MatsideOperatingMode.PRACTICE,
    val boutQueueIndex: Int = 0,
    provision: TournamentProvision? = null,
    val deviceKeyProtected: Boolean = false,
    val monotonicClockProviderNs: () -> Long = { System.nanoTime() },
) {
    // In tournament mode, construction throws IllegalArgumentException unless the provision exists
    // and matches this tournament, mat number, device public key and rules hash. Inside property
    // initializers the bare name provision means the constructor parameter; everywhere else it
    // means this checked property.
    val provision: TournamentProvision? = run {
        if (operatingMode == MatsideOperatingMode.TOURNAMENT) {
            requireNotNull(provision) { "Join an authorized venue before tournament scoring" }
            require(provision.tournamentId == tournamentId)
            require(provision.matNumber == matNumber)
            require(provision.certificate.subjectPubkey.contentEquals(deviceKeyPair.publicKey))
            require(provision.rules.rulesHash().contentEquals(rulesBundle.rulesHash()))
            // The active match must be in the provisioned queue unless it is this mat's idle match
            // id, which lets a mat start on standby before any bout is assigned.
            if (activeMatchId != ScorekeeperSyncPolicy.idleMatMatchId(matNumber)) {
                require(provision.queue.any { it.matchId == activeMatchId }) {
                    "Bout is not assigned to this mat"
                }
            }
        }
        // In practice mode the parameter passes through unchecked and may be null.
        provision
    }
    private val matQueue: List<MatBoutAssignment> = when (operatingMode) {
        MatsideOperatingMode.TOURNAMENT -> requireNotNull(provision).queue
        MatsideOperatingMode.PRACTICE -> emptyList()
    }
    /** Index into [matQueue]. */
    private val queueIndex: Int = if (operatingMode == MatsideOperatingMode.TOURNAMENT) {
        // indexOfFirst yields -1 when the active match, such as the idle id, is not queued; in
        // practice mode the caller's index is used against an empty queue.
        matQueue.indexOfFirst { it.matchId == activeMatchId }
    } else {
        boutQueueIndex
    }
    // A tournament mat whose active match is not queued shows the idle bout. Otherwise getOrNull
    // returns null for an out-of-range index, so a practice mat, whose queue is empty, gets no
    // bout and the engine falls back to the "RED" and "GREEN" names.
    private val currentBout: MatBoutAssignment? = if (operatingMode == MatsideOperatingMode.TOURNAMENT && queueIndex < 0) {
        ScorekeeperSyncPolicy.idleMatBout(matNumber)
    } else {
        matQueue.getOrNull(queueIndex)
    }
    // Only two bouts are kept, feeding the on-deck and in-hole labels given to the engine.
    private val upcomingBouts: List<MatBoutAssignment> = if (operatingMode == MatsideOperatingMode.TOURNAMENT && provision != null) {
        ScorekeeperSyncPolicy.eligibleBouts(provision, activeMatchId, null).take(2)
    } else if (queueIndex >= 0) {
        matQueue.drop(queueIndex + 1).take(2)
    } else {
        emptyList()
    }
    val networkingEnabled: Boolean get() = operatingMode == MatsideOperatingMode.TOURNAMENT
    // The == true comparison makes a null provision count as not on standby.
    val isStandby: Boolean
        get() = operatingMode == MatsideOperatingMode.TOURNAMENT &&
            provision?.queue?.none { it.matchId == activeMatchId } == true

    /** Pushes the next bouts of the given queue order to the match engine. */
    fun refreshUpcomingFromJournal(orderedQueue: List<MatBoutAssignment> = matQueue) {
        // Practice mode is a no-op; computeUpcomingBouts would return an empty list there anyway.
        if (operatingMode == MatsideOperatingMode.TOURNAMENT) {
            matchEngine.updateUpcomingBouts(computeUpcomingBouts(orderedQueue))
        }
    }

    val uniformColorsSwapped: Boolean get() = matchEngine.uniformColorsSwapped

    fun toggleUniformColorsSwapped(): ProtocolResult<Boolean> = matchEngine.toggleUniformColorsSwapped()

    fun confirmedMatchIds(orderedQueue: List<MatBoutAssignment> = matQueue): Set<String> {
        // A match counts as confirmed if the journal holds a MATCH_CONFIRM_RESULT event for it, or
        // if the queue marks it completed or reports a venue lifecycle of 6 or more, with a null
        // lifecycle treated as 0.
        val ids = journal.committedEvents().asSequence()
            .filter { it.eventType == "MATCH_CONFIRM_RESULT" }
            .map { it.matchId }
            .toMutableSet()
        orderedQueue
            .filter { it.completed || (it.venueLifecycle ?: 0) >= 6 }
            .forEach { ids += it.matchId }
        return ids
    }

    /** Bouts after [afterMatchId] in queue order, wrapping around and skipping confirmed or finished ones. */
    fun eligibleBouts(
        orderedQueue: List<MatBoutAssignment> = matQueue,
        afterMatchId: String? = activeMatchId,
    ): List<MatBoutAssignment> {
        if (operatingMode != MatsideOperatingMode.TOURNAMENT) return emptyList()
        val confirmed = confirmedMatchIds(orderedQueue)
        // A null afterMatchId starts the scan at the head; an id not in the queue gives
        // indexOfFirst -1, and the +1 also makes that 0.
        val startIndex = afterMatchId?.let { id ->
            orderedQueue.indexOfFirst { it.matchId == id } + 1
        } ?: 0
        // For queue [A, B, C, D] and afterMatchId B, startIndex is 2 and rotated is [C, D, A, B].
        // The filter then drops B itself, confirmed matches and any bout at or past
        // ENDED_LOCAL_LIFECYCLE.
        val rotated = orderedQueue.drop(startIndex) + orderedQueue.take(startIndex)
        return rotated.filter { bout ->
            bout.matchId != afterMatchId &&
                bout.matchId !in confirmed &&
                (bout.venueLifecycle ?: 0) < ScorekeeperSyncPolicy.ENDED_LOCAL_LIFECYCLE
        }
    }

    /** First two eligible bouts after the active match. */
    fun computeUpcomingBouts(orderedQueue: List<MatBoutAssignment> = matQueue): List<MatBoutAssignment> {
        if (operatingMode != MatsideOperatingMode.TOURNAMENT) return emptyList()
        return eligibleBouts(orderedQueue, activeMatchId).take(2)
    }

    val keyStore = ProtectedDeviceKeyStore()
    // Built once here; the control surface, display controller and readiness check all use this
    // same instance, which the readiness report checks by reference identity.
    val matchEngine: NfhsMatchEngine = NfhsMatchEngine(
        matchId = activeMatchId,
        rulesBundle = rulesBundle,
        bootId = bootId,
        initialMonotonicNs = initialMonotonicNs,
        matNumber = matNumber,
        boutNumberLabel = currentBout?.boutNumberLabel.orEmpty(),
        weightClassLabel = currentBout?.weightClassLabel.orEmpty(),
        redAthleteName = currentBout?.redAthleteDisplayName ?: "RED",
        redTeamName = currentBout?.redTeamName.orEmpty(),
        greenAthleteName = currentBout?.greenAthleteDisplayName ?: "GREEN",
        greenTeamName = currentBout?.greenTeamName.orEmpty(),
        onDeckLabel = upcomingBouts.getOrNull(0)?.toQueueSummary("On Deck").orEmpty(),
        inHoleLabel = upcomingBouts.getOrNull(1)?.toQueueSummary("In Hole").orEmpty(),
        operatingMode = operatingMode,
        upcomingBouts = upcomingBouts,
    )
    // The stream and certificate ids come from the provisioned certificate when present, otherwise
    // from the mat number and the constructor's certificateId; events are signed with the device
    // key.
    val journal = DurableEventJournal(
        journalDir = journalDirectory,
        streamId = provision?.certificate?.allowedStreamId ?: "mat-$matNumber",
        domain = "PriveLor:event:v1",
        signerKey = deviceKeyPair,
        certificateId = provision?.certificate?.certificateId ?: certificateId,
    )
    init {
        // Anchoring happens only for a tournament stream that already has a head (sequence above
        // 0), and only when the directory holds neither journal.bin nor epoch-anchor.bin, so an
        // existing local journal is not anchored again on restart.
        if (operatingMode == MatsideOperatingMode.TOURNAMENT &&
            provision != null &&
            provision.streamHeadSequence > 0 &&
            !Files.exists(journalDirectory.resolve("journal.bin")) &&
            !Files.exists(journalDirectory.resolve("epoch-anchor.bin"))
        ) {
            // The anchor ties this journal to the venue's stream head sequence and hash under the
            // certificate's authority generation.
            journal.anchorEpochHead(
                epoch = provision.certificate.authorityGeneration,
                anchorSequence = provision.streamHeadSequence,
                anchorHeadHash = provision.streamHeadHash,
            )
        }
    }

    /** In tournament mode, rejects scoring on standby or once the mat authorization has lapsed. */
    val controlSurface = OperatorControlSurface(
        matchEngine = matchEngine,
        journal = journal,
        tournamentId = tournamentId,
        authorityEpoch = provision?.certificate?.authorityGeneration ?: 1L,
        assignmentRevision = provision?.assignmentRevisions?.get(activeMatchId) ?: provision?.revision ?: 1,
        requiredControlHead = provision?.controlHead ?: ByteArray(32),
        seedEvents = provision?.activeBoutEvents.orEmpty(),
    ) { _, monotonicTimeMs ->
        if (operatingMode == MatsideOperatingMode.TOURNAMENT) {
            // The trailing lambda receives each command's monotonic time in ms. The !! holds
            // because the provision initializer already required a provision in tournament mode.
            require(!isStandby) { "Wait for a bout assignment before scoring." }
            // Allows up to 300,000 ms of skew before issue. With issuedAtMs 1,000,000, a time of
            // 750,000 passes (1,050,000 >= 1,000,000), but 600,000 fails (900,000).
            val issuedWithinSkew = monotonicTimeMs + 300_000 >= provision!!.certificate.issuedAtMs
            // Provisioned bout events are combined with locally committed ones, so a start
            // recorded in either source counts.
            val active = provision.activeBoutEvents + journal.committedEvents()
            // A bout counts as started when an event for the active match, with an audit time no
            // later than certificate expiry, is either a clock toggle carrying START or a scoring
            // action with auto_start_clock set to true.
            val matchStarted = active.any { event ->
                event.matchId == activeMatchId &&
                    event.auditTimeMs <= provision.certificate.expiresAtMs &&
                    ((
                        event.eventType == "MATCH_CLOCK_TOGGLE" &&
                            event.payload.find("clock_action") ==
                            CborValue.makeText("START")
                        ) ||
                        (
                            event.eventType == "MATCH_SCORING_ACTION" &&
                                event.payload.find("auto_start_clock") ==
                                CborValue.makeBool(true)
                            ))
            }
            // Past expiry, scoring continues only if the bout has started and the certificate
            // allows in-progress completion; otherwise the require throws
            // IllegalArgumentException.
            val longSuddenVictory = matchStarted && provision.certificate.allowInProgressCompletion
            require(
                issuedWithinSkew && (
                    monotonicTimeMs <= provision.certificate.expiresAtMs || longSuddenVictory
                ),
            ) { "Mat authorization expired; reconnect before starting a bout" }
        }
    }
    val hidPedalController = HidPedalController(controlSurface)
    val kioskLockController = KioskLockController()
    val displayController = ConnectedDisplayController(matchEngine, monotonicClockProviderNs)
    val audioBuzzerRouter = HdmiAudioBuzzerRouter()
    val thermalGovernor = ThermalFrameRateGovernor()
    val p2pNode = MatsideP2pNode(
        nodeId = "matside-node-$matNumber",
        matNumber = matNumber,
    )

    // Declared so that Java callers see these JCE exceptions as checked exceptions.
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun verifyOfflineCompetitionReadiness(
        rootKeyPair: KeyPairMaterial,
        currentWallMs: Long,
    ): OfflineReadinessReport {
        // False whenever there is no provision, so practice mode never reports pinned rules.
        val rulesPinned = provision != null && rulesBundle.rulesHash().contentEquals(provision.rules.rulesHash())
        // The wrapped key expires 24 hours on (24 × 60 × 60 × 1,000 = 86,400,000 ms). It is bound
        // to the constructor's tournamentId and certificateId, which the unwrap must match.
        val wrapped = keyStore.wrapDeviceKey(
            keyPair = deviceKeyPair,
            tournamentId = tournamentId,
            certificateId = certificateId,
            expiresAtMs = currentWallMs + 24L * 60L * 60L * 1_000L,
        )
        val unwrapped = keyStore.unwrapDeviceKey(
            wrapped = wrapped,
            expectedTournamentId = tournamentId,
            expectedCertificateId = certificateId,
        )
        // The key round-trips only if the unwrap succeeds and returns the same public key.
        val keyRoundTrips = unwrapped.isOk() &&
            unwrapped.getOrThrow().publicKey.contentEquals(deviceKeyPair.publicKey)
        // The certificate is verified against the root public key, telling the verifier whether
        // the engine's bout is in progress; a missing certificate gives false.
        val certificateValid = provision?.certificate?.let { certificate ->
            DelegatedCertificate.verify(
                cert = certificate,
                rootPublicKey = rootKeyPair.publicKey,
                currentWallMs = currentWallMs,
                boutInProgress = matchEngine.currentProjection().boutStatus ==
                    BoutLifecycleStatus.IN_PROGRESS,
            ).isOk()
        } ?: false
        // Writes a checkpoint of the current bout state as a side effect, and only its success is
        // reported. An encoding failure throws through getOrThrow rather than giving false.
        val checkpoint = journal.createCheckpoint(
            stateHash = matchEngine.currentBoutState().stateHash(),
            serializedState = DeterministicCbor.encode(matchEngine.currentBoutState().toCbor()).getOrThrow(),
            createdAtMs = currentWallMs,
        ).isOk()
        return OfflineReadinessReport(
            rulesBundlePinned = rulesPinned,
            deviceKeyProtected = deviceKeyProtected && keyRoundTrips,
            delegatedCertValid = certificateValid,
            journalWritableAndFsynced = checkpoint,
            singleAuthoritativeEngineVerified = controlSurface.matchEngine === matchEngine,
        )
    }

    data class OfflineReadinessReport(
        val rulesBundlePinned: Boolean,
        val deviceKeyProtected: Boolean,
        val delegatedCertValid: Boolean,
        val journalWritableAndFsynced: Boolean,
        val singleAuthoritativeEngineVerified: Boolean,
    ) {
        /**
         * True only when all five checks passed.
         */
        val readyForOfflineCompetition: Boolean get() =
            rulesBundlePinned &&
                deviceKeyProtected &&
                delegatedCertValid &&
                journalWritableAndFsynced &&
                singleAuthoritativeEngineVerified
    }

    companion object {
        /** Sorts the queue by the given match id order; ids not listed go last. */
        fun applyLocalQueueOrder(
            queue: List<MatBoutAssignment>,
            orderedIds: List<String>,
        ): List<MatBoutAssignment> {
            // associate keeps the last index for a repeated id. sortedBy is stable, so for queue
            // [A, B, C] and ids [C, A] the ranks are 1, MAX_VALUE and 0, and the result is [C, A,
            // B], with unlisted bouts keeping their relative order.
            val rank = orderedIds.withIndex().associate { it.value to it.index }
            return queue.sortedBy { rank[it.matchId] ?: Int.MAX_VALUE }
        }
    }
}
