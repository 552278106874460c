/*
 * Holds a key id with raw Ed25519 public and private key bytes, and compares by array content
 * rather than identity, so separately built copies of the same key material count as equal.
 */
package org.privelor.core.protocol

data class KeyPairMaterial(
    val keyId: String,
    val publicKey: ByteArray,  // 32 bytes Ed25519 public key
    val privateKey: ByteArray  // 32 bytes Ed25519 seed / private key
) {
    override fun equals(other: Any?): Boolean =
        other is KeyPairMaterial &&
            keyId == other.keyId &&
            publicKey.contentEquals(other.publicKey) &&
            privateKey.contentEquals(other.privateKey)

    override fun hashCode(): Int =
        (keyId.hashCode() * 31 + publicKey.contentHashCode()) * 31 + privateKey.contentHashCode()
}
