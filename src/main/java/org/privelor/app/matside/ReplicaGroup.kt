/*
 * Verifies a signed replica group against a root key, then reads the tournament, genesis hash and
 * member map from the verified body. init rejects any body that breaks the membership rules.
 */
package org.privelor.app.matside

import java.net.URI
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DomainCrypto

internal class ReplicaGroup(val signed: CborValue, val root: ByteArray) {
    val body = ReplicaWire.verify(signed, root)
    /**
     * The id hashes the whole signed envelope, signature included.
     */
    val id = ReplicaWire.hash(ReplicaWire.encode(signed))
    val tournament = body.qText("tournament")
    val genesisHash = body.qText("genesis_hash")
    val members = body.qArray("members").associate { it.qText("key") to it.qText("origin") }
    /**
     * This is a strict majority: 5 members give 5/2+1 = 3, and 4 members also give 3.
     */
    val quorum = members.size / 2 + 1

    init {
        require(body.qText("kind") == "privelor-replica-group" && tournament.isNotBlank())
        require(members.containsKey(body.qText("initial_primary")) && members.size in 2..20)
        // associate keeps one entry per key, so a repeated key leaves the map smaller than the
        // array and fails here.
        require(members.size == body.qArray("members").size)
        members.forEach { (k, o) ->
            require(Regex("[a-f0-9]{64}").matches(k))
            val uri = URI(o)
            require(uri.scheme in listOf("http", "https") && uri.host != null)
            require(uri.userInfo == null && uri.rawQuery == null && uri.fragment == null)
            require(uri.path.isNullOrEmpty()); }
    }

    fun key(id: String): ByteArray {
        require(members.containsKey(id))
        return DomainCrypto.fromHex(id).getOrThrow()
    }
}
