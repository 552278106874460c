/*
 * Encrypts private key material with AES-GCM in two ways. transfer and open move a seed to a
 * recipient's X25519 public key through a fresh ephemeral key. save and load keep the authority
 * key on disk under a key derived from the device private key. Both ways share crypt, and seal
 * draws a new 12-byte nonce on each call.
 */
package org.privelor.app.matside

import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial

/** Authenticated X25519 transfer and versioned private-material backup. */
internal object ReplicaAuthorityBackup {
    /**
     * This label is prefixed to the raw X25519 output before hashing, so the AES key is the
     * SHA-256 of the label plus the secret.
     */
    private val magic = "PriveLor:replica-box:v1".toByteArray()

    fun ephemeral(): X25519PrivateKeyParameters = X25519PrivateKeyParameters(SecureRandom())

    private fun shared(privateKey: X25519PrivateKeyParameters, publicKey: ByteArray): ByteArray {
        // Only 32-byte public keys are accepted, and other sizes fail before any key agreement.
        require(publicKey.size == 32)
        val out = ByteArray(32)
        privateKey.generateSecret(X25519PublicKeyParameters(publicKey, 0), out, 0)
        // Fails when every byte of the raw secret is zero, so no AES key is derived from such an
        // output.
        require(out.any { it != 0.toByte() })
        return DomainCrypto.sha256(magic + out)
    }

    private fun crypt(mode: Int, key: ByteArray, iv: ByteArray, aad: ByteArray, data: ByteArray): ByteArray {
        // With a 128-bit tag, decryption throws when the key, nonce, AAD or ciphertext differs
        // from what was sealed.
        require(iv.size == 12)
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)); updateAAD(aad); doFinal(data)
        }
    }

    private fun seal(key: ByteArray, aad: ByteArray, seed: ByteArray): CborValue {
        // The nonce travels in clear next to the ciphertext.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        return ReplicaWire.map(
            "iv" to ReplicaWire.bytes(iv),
            "ciphertext" to ReplicaWire.bytes(crypt(Cipher.ENCRYPT_MODE, key, iv, aad, seed)),
        )
    }

    fun transfer(seed: ByteArray, recipient: ByteArray, aad: ByteArray): CborValue {
        val ephemeral = ephemeral()
        // Reuses the entries from seal and adds the ephemeral public key, so open finds iv,
        // ciphertext and ephemeral in one map.
        val entries = (seal(shared(ephemeral, recipient), aad, seed) as CborValue.MapValue).entries
        return CborValue.makeMap(
            entries + ("ephemeral" to ReplicaWire.bytes(ephemeral.generatePublicKey().encoded)),
        )
    }

    /**
     * X25519 gives the recipient private key and the ephemeral public key the same raw secret as
     * the sender had, and aad must match exactly.
     */
    fun open(box: CborValue, key: X25519PrivateKeyParameters, aad: ByteArray): ByteArray =
        crypt(
            Cipher.DECRYPT_MODE, shared(key, box.qBytes("ephemeral")), box.qBytes("iv"), aad,
            box.qBytes("ciphertext"),
        )

    private fun localKey(device: KeyPairMaterial): ByteArray =
        DomainCrypto.sha256("PriveLor:replica-at-rest:v1".toByteArray() + device.privateKey)

    fun save(path: Path, device: KeyPairMaterial, authority: KeyPairMaterial) {
        ReplicaWire.save(path, ReplicaWire.map(
            "root" to ReplicaWire.bytes(authority.publicKey),
            "box" to seal(
                localKey(device),
                authority.publicKey + device.publicKey,
                authority.privateKey,
            ),
        ))
    }

    fun load(path: Path, device: KeyPairMaterial): KeyPairMaterial? {
        // A missing file is reported as null rather than an error.
        if (!Files.exists(path)) return null
        val value = ReplicaWire.decode(Files.readAllBytes(path))
        val root = value.qBytes("root")
        val box = value.find("box")!!
        val seed = crypt(Cipher.DECRYPT_MODE, localKey(device), box.qBytes("iv"), root + device.publicKey, box.qBytes("ciphertext"))
        // Re-derives the key pair from the decrypted seed and throws unless its public key equals
        // the stored root.
        return DomainCrypto.deriveEd25519KeyPairFromSeed("replica-authority", seed).also {
            require(it.publicKey.contentEquals(root))
        }
    }
}
