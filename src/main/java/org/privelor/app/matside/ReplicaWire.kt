/*
 * Serialises replica values as deterministic CBOR under one size limit. It wraps bodies in signed
 * envelopes, which verify checks before decoding. Files are written through a pending file that
 * replaces the target.
 */
package org.privelor.app.matside

import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial

internal object ReplicaWire {
    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes, the bound for every encode and decode here.
     */
    const val LIMIT = 32 * 1024 * 1024
    fun encode(v: CborValue) = DeterministicCbor.encode(v, LIMIT).getOrThrow()
    fun decode(b: ByteArray) = DeterministicCbor.decode(b, LIMIT).getOrThrow()
    fun map(vararg p: Pair<String, CborValue>) = CborValue.makeMap(p.toList())
    fun text(s: String) = CborValue.makeText(s)
    fun bytes(b: ByteArray) = CborValue.makeBytes(b)
    fun num(n: Long) = CborValue.makeUInt(n)
    fun array(v: List<CborValue>) = CborValue.makeArray(v)

    /**
     * The signature covers the encoded bytes, which are carried as a byte string so verify checks
     * exactly those bytes.
     */
    fun sign(v: CborValue, key: KeyPairMaterial): CborValue {
        val b = encode(v)
        return map(
            "body" to bytes(b),
            "signature" to bytes(
                DomainCrypto.signDomainBytes("PriveLor:control:v1", b, key.privateKey),
            ),
        )
    }

    fun verify(v: CborValue, key: ByteArray): CborValue {
        val b = v.qBytes("body")
        require(
            DomainCrypto.verifyDomainBytes("PriveLor:control:v1", b, key, v.qBytes("signature")),
        ) { "Invalid replica signature" }
        // The body is decoded only after the signature has passed.
        return decode(b)
    }

    fun hash(b: ByteArray) = DomainCrypto.toHex(DomainCrypto.sha256(b))

    /** Writes to a sibling pending file, then atomically replaces the target and syncs its directory. */
    fun save(path: Path, value: CborValue) {
        Files.createDirectories(path.parent)
        // For replica.cbor the pending file is replica.cbor.pending in the same directory.
        val tmp = path.resolveSibling("${path.fileName}.pending")
        FileOutputStream(tmp.toFile()).use { stream ->
            stream.write(encode(value)); stream.fd.sync()
        }
        // Setting permissions is best effort, and a failure is swallowed without stopping the
        // save.
        runCatching {
            Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"))
        }
        // Readers see either the old file or the new one. Where an atomic move is not supported,
        // move throws.
        Files.move(
            tmp, path, StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
        // Forcing the parent directory makes the rename itself durable. If this fails, the failure
        // is ignored.
        runCatching {
            FileChannel.open(path.parent, StandardOpenOption.READ)
                .use { it.force(true) }
        }
    }
}
