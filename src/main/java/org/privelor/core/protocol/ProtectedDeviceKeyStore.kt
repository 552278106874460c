/*
 * Seals a key pair's private key with AES-GCM under an AES-256 key held by this instance, and
 * opens it again for the same tournament and certificate. wrapDeviceKey binds the tournament id,
 * certificate id, key id and expiry to the ciphertext as authenticated data. It returns them in
 * plain form alongside the IV and the ciphertext with its tag. unwrapDeviceKey first compares the
 * scope with the expected values, then rebuilds the same authenticated data and decrypts. The key
 * is random and private, so only the instance that wrapped a key can unwrap it.
 */
package org.privelor.core.protocol

import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Model for protected at-rest storage abstractions.
 * This is NOT native Android Keystore integration and is not native Secure Enclave integration.
 */
class ProtectedDeviceKeyStore {
    /**
     * A new random 256-bit key is made for each instance and is never exposed, so wrapped keys
     * cannot be opened after the instance is gone.
     */
    private val masterWrapKey: SecretKey = KeyGenerator.getInstance("AES").apply {
        init(256)
    }.generateKey()

    data class WrappedDelegatedKey(
        val keyId: String,
        val tournamentId: String,
        val certificateId: String,
        val publicKey: ByteArray,
        val iv: ByteArray,
        val ciphertextWithTag: ByteArray,
        val expiresAtMs: Long
    )

    fun wrapDeviceKey(
        keyPair: KeyPairMaterial,
        tournamentId: String,
        certificateId: String,
        expiresAtMs: Long
    ): WrappedDelegatedKey {
        // GCM must never reuse an IV under the same key, so each wrap draws a new random 12-byte
        // IV.
        val iv = ByteArray(12)
        SecureRandom().nextBytes(iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, masterWrapKey, GCMParameterSpec(128, iv))
        // Any change to these four fields after wrapping makes the tag check fail on unwrap. For
        // example, tournament "t1", certificate "c9", key "k3" and expiry 5000 give
        // "t1|c9|k3|5000".
        val aad = "$tournamentId|$certificateId|${keyPair.keyId}|$expiresAtMs".toByteArray(StandardCharsets.UTF_8)
        cipher.updateAAD(aad)
        // Because the tag length is 128 bits, doFinal appends a 16-byte tag to the ciphertext.
        val ciphertextWithTag = cipher.doFinal(keyPair.privateKey)
        return WrappedDelegatedKey(
            keyId = keyPair.keyId,
            tournamentId = tournamentId,
            certificateId = certificateId,
            publicKey = keyPair.publicKey.copyOf(),
            iv = iv,
            ciphertextWithTag = ciphertextWithTag,
            expiresAtMs = expiresAtMs
        )
    }

    fun unwrapDeviceKey(
        wrapped: WrappedDelegatedKey,
        expectedTournamentId: String,
        expectedCertificateId: String
    ): ProtocolResult<KeyPairMaterial> {
        // A scope mismatch returns UNAUTHORIZED_SCOPE before any decryption runs. The key id and
        // expiry are checked only through the authenticated data.
        if (wrapped.tournamentId != expectedTournamentId || wrapped.certificateId != expectedCertificateId) {
            return ProtocolResult.fail(
                ErrorCode.UNAUTHORIZED_SCOPE,
                "Wrapped device key scope mismatch for tournament or certificate"
            )
        }
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, masterWrapKey, GCMParameterSpec(128, wrapped.iv))
            // These bytes must match those built in wrapDeviceKey exactly, or doFinal throws.
            val aad =
                "${wrapped.tournamentId}|${wrapped.certificateId}|${wrapped.keyId}|${wrapped.expiresAtMs}".toByteArray(
                    StandardCharsets.UTF_8
                )
            cipher.updateAAD(aad)
            val privateKey = cipher.doFinal(wrapped.ciphertextWithTag)
            ProtocolResult.ok(
                KeyPairMaterial(
                    keyId = wrapped.keyId,
                    publicKey = wrapped.publicKey.copyOf(),
                    privateKey = privateKey
                )
            )
        } catch (e: Exception) {
            // Any failure, such as a tag mismatch, a wrong IV or tampered fields, is reported as
            // INVALID_SIGNATURE with the exception's message.
            ProtocolResult.fail(ErrorCode.INVALID_SIGNATURE, "Failed to unwrap protected device key: ${e.message}")
        }
    }
}
