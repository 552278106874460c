package org.privelor.app.matside

import java.nio.file.Files
import java.nio.file.Path
import java.util.TreeMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.SignedEvent
import org.privelor.feature.p2p.VenuePeerRegistry

internal class AndroidLocalVenueServer : AutoCloseable {
    @Volatile private var mirrorReadOnly = false

    private lateinit var storageDirectory: Path
    private lateinit var deviceKeyPair: KeyPairMaterial
    @Volatile private lateinit var authorityKeyPair: KeyPairMaterial
    @Volatile private var replica: VenueQuorum? = null
    @Volatile private var replicaAppliedVersion: Long = 0

    @Volatile internal lateinit var body: JsonObject
    private lateinit var certificates: LinkedHashMap<String, DelegatedCertificate>
    private lateinit var streamEvents: MutableMap<String, TreeMap<Long, SignedEvent>>
    internal lateinit var backupKeys: MutableSet<String>
    private lateinit var controlHead: ByteArray
    private lateinit var durableState: CborValue
    private lateinit var durableRole: VenueServerRole
    fun votingDetails(): String =
        replica?.let {
            val status = ReplicaWire.verify(it.status(), deviceKeyPair.publicKey)
            "Voting phones: ${it.group.members.size} · majority: ${it.group.quorum}\n" + (if (it.group.members.size==2) "Manual takeover required" else "Automatic majority takeover") + "\nTerm ${status.qNum("term")} · committed ${status.qNum("version")} · ${if (role == VenueServerRole.PRIMARY) "leader ready" else "following / waiting for majority"}"
        } ?: "Voting is not configured"

    private fun applyReplicaState() {
        val quorum = replica ?: return
        val (version, wire) = quorum.value()
        // Skips the reinstall when this version is already applied. replicaAppliedVersion is set
        // only after the install succeeds, so a failed verify or install is retried on the next
        // call.
        if (version == replicaAppliedVersion) return
        val verified = Companion.verifyEnvelope(wire, quorum.group.root)
        // The envelope and its public projection must both verify against the group root before
        // anything is installed. A failure throws and leaves the state unchanged.
        require(Companion.verifySignedPublicProjectionJson(verified.text("projection"), quorum.group.root))
        installState(verified)
        saveCheckpoint(wire, quorum.group.root, "BACKUP")
        durableState = verified
        durableRole = VenueServerRole.BACKUP
        replicaAppliedVersion = version
        broadcast()
    }
    @Synchronized internal fun backupReply(bytes: ByteArray): ByteArray {
        require(role == VenueServerRole.PRIMARY || replica != null)
        val outer = Companion.decode(bytes)
        // The signing key is read from the body itself. Pairing is enforced by the backupKeys
        // check on the next line, not by this verification.
        val signed = ReplicaWire.verify(outer, Companion.decode(outer.bytes("body")).bytes("device_public_key"))
        val key = signed.bytes("device_public_key")
        require(DomainCrypto.toHex(key) in backupKeys && signed.bytes("nonce").size==32) { "Backup not paired" }
        // Only voting members receive the group, genesis and authority box. Paired backups outside
        // the group get the plain state.
        val membershipAndKey = replica?.takeIf { DomainCrypto.toHex(key) in it.group.members }?.let {
            val genesis = ReplicaWire.decode(Files.readAllBytes(storageDirectory.resolve("replica-group.cbor"))).find("genesis")!!
            // The authority private key is boxed to the requester's replica_box_key and bound to
            // the group root, the device key and the nonce.
            listOf("replica_group" to it.group.signed, "replica_genesis" to genesis, "replica_authority_box" to ReplicaAuthorityBackup.transfer(authorityKeyPair.privateKey, signed.bytes("replica_box_key"), it.group.root + key + signed.bytes("nonce")))
        }.orEmpty()
        // state() must return a map, otherwise the cast throws. The member entries are appended
        // after the state entries.
        return envelope(Companion.encode(state(signed.bytes("nonce")).let { CborValue.makeMap((it as CborValue.MapValue).entries + membershipAndKey) }))
    }

    private fun currentCertificate(mat:Int):DelegatedCertificate? { val m=body.array("mats").firstOrNull{ it.jsonObject.long("mat_id")==mat.toLong()}?.jsonObject ?: return null; return certificates[m.string("certificate_id")] }
    @Synchronized private fun provision(request: CborValue):CborValue {
        require(role==VenueServerRole.PRIMARY && !mirrorReadOnly && request.text("tournament_id")==tournamentId)
        val mat=request.number("mat_number").toInt()
        ensureMatHasReadyBout(mat)
        val existing=currentCertificate(mat)
        // Only an explicit boolean true forces takeover. A missing or non-boolean value counts as
        // false.
        val forceTakeover=(request.find("force_takeover") as? CborValue.BoolValue)?.value == true
        val now=System.currentTimeMillis(); val certificate=when {
            existing==null -> authorizeMat(mat,request.text("device_key_id"),request.bytes("device_public_key"))
            // The old assignment is released before the new certificate is issued.
            forceTakeover -> { releaseMatAssignment(mat); authorizeMat(mat,request.text("device_key_id"),request.bytes("device_public_key")) }
            // The existing certificate is reused only when it has more than one hour (3,600,000
            // ms) left. One expiring in 30 minutes is reissued by the next branch.
            existing.subjectKeyId==request.text("device_key_id") && existing.subjectPubkey.contentEquals(request.bytes("device_public_key")) && existing.expiresAtMs>now+3_600_000L -> existing
            existing.subjectKeyId==request.text("device_key_id") && existing.subjectPubkey.contentEquals(request.bytes("device_public_key")) -> authorizeMat(mat,request.text("device_key_id"),request.bytes("device_public_key"))
            else -> error("MAT_OCCUPIED: Mat $mat already has an active scorekeeper (${existing.subjectKeyId}). Confirm takeover to replace them or pick another mat.")
        }
        return provisionReply(request,certificate)
    }
    private fun scorekeeperQueue(mat:Int,bouts:List<JsonObject>,athleteIds:Set<String>):List<JsonObject> =
        orderUpcomingBouts(bouts.filter { it.long("assigned_mat_id")==mat.toLong() && it.long("lifecycle") in 2L..7L && it.string("red_athlete_id") in athleteIds && it.string("green_athlete_id") in athleteIds && !isEffectiveByeBout(it,bouts) }).sortedBy { it.long("lifecycle") >= 6L }
    private fun provisionReply(request: CborValue, cert: DelegatedCertificate):CborValue { val mat=cert.assignedMatId; val athletes=body.array("athletes").associate { it.jsonObject.string("athlete_id") to it.jsonObject }
        // The 128 cap applies after sorting, so pending bouts fill it first. getValue cannot miss
        // because the queue was filtered to known athletes.
        val queue=scorekeeperQueue(mat,body.array("bouts").map{it.jsonObject},athletes.keys).take(128).map { b->val red=athletes.getValue(b.string("red_athlete_id")); val green=athletes.getValue(b.string("green_athlete_id")); CborValue.makeMap(listOf("match_id" to CborValue.makeText(b.string("match_id")),"bout_number" to CborValue.makeText(b.long("bout_number").toString()),"weight_class" to CborValue.makeText(b.string("weight_class_id")),"red_name" to CborValue.makeText(red.string("public_display_name")),"red_school" to CborValue.makeText(red.string("team_name")),"green_name" to CborValue.makeText(green.string("public_display_name")),"green_school" to CborValue.makeText(green.string("team_name")),"assignment_revision" to CborValue.makeUInt(b.long("assignment_revision")),"completed" to CborValue.makeBool(b.long("lifecycle")>=6L),"venue_lifecycle" to CborValue.makeUInt(b.long("lifecycle"))) ) }
        // Events are sent only for queued bouts that are not completed. With none, an empty list
        // is sent.
        val activeEvents=queue.filterNot { it.find("completed").let { value -> value is CborValue.BoolValue && value.value } }.map{it.text("match_id")}.toSet().takeUnless{it.isEmpty()}?.let{ids -> (streamEvents["mat:$mat"]?.values?.filter{it.matchId in ids}?.map{CborValue.makeBytes(it.encodeWireCbor().getOrThrow())} ) ?: emptyList()} ?: emptyList()
        // The request nonce is echoed back, and a request without one throws.
        return CborValue.makeMap(listOf("tournament_id" to CborValue.makeText(tournamentId),"mat_number" to CborValue.makeUInt(mat),"registry_authorization" to CborValue.makeText(DomainCrypto.toHex(DomainCrypto.signDomainBytes("PriveLor:control:v1",VenuePeerRegistry.bytes(obj("tournament_id" to tournamentId,"peer_pubkey_hex" to DomainCrypto.toHex(cert.subjectPubkey),"role" to "MAT_PEER")),authorityKeyPair.privateKey))),"transport" to CborValue.makeText("p2p"),"revision" to CborValue.makeUInt(cert.assignmentRevision),"nonce" to request.find("nonce")!!,"certificate" to Companion.certificateValue(cert),"stream_head_sequence" to CborValue.makeUInt(streamHead("mat:$mat")?.sequence ?: 0L),"stream_head_hash" to CborValue.makeBytes(streamHead("mat:$mat")?.eventId ?: ByteArray(32)),"active_bout_events" to CborValue.makeArray(activeEvents),"rules" to rules.toCbor(),"rules_hash" to CborValue.makeBytes(rules.rulesHash()),"control_head" to CborValue.makeBytes(controlHead),"queue" to CborValue.makeArray(queue))) }
}
