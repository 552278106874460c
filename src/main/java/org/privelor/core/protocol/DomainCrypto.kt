/*
 * Provides Ed25519 signing, verification and public-key derivation for protocol events, plus
 * SHA-256 and hex helpers. Signing and verifying both put a fixed prefix in front of a raw 32-byte
 * key, load it through the lazily chosen software provider, and sign or check the
 * buildDomainMessage layout: UTF-8 domain, a zero byte, then the canonical CBOR. computeEventId
 * hashes that same layout with the signature appended, so an event id depends on domain, payload
 * and signature together. Public keys are derived here with BigInteger point arithmetic, not
 * through a provider.
 */
package org.privelor.core.protocol

import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Arrays

import org.bouncycastle.jce.provider.BouncyCastleProvider

object DomainCrypto {
    /**
     * Prepended to a raw 32-byte private key to form the PKCS#8 encoding that PKCS8EncodedKeySpec
     * takes in signDomainBytes and in the provider probe.
     */
    private val PKCS8_ED25519_PREFIX = byteArrayOf(
        0x30, 0x2e, 0x02, 0x01, 0x00, 0x30, 0x05, 0x06,
        0x03, 0x2b, 0x65, 0x70, 0x04, 0x22, 0x04, 0x20
    )
    /**
     * Prepended to a raw 32-byte public key to form the X.509 encoding passed to
     * X509EncodedKeySpec in verifyDomainBytes.
     */
    private val X509_ED25519_PREFIX = byteArrayOf(
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65,
        0x70, 0x03, 0x21, 0x00
    )
    /**
     * Built only on first access, which happens only when no installed provider passes the probe;
     * it is used directly as an instance.
     */
    private val portableEd25519Provider: BouncyCastleProvider by lazy {
        BouncyCastleProvider()
    }

    // First installed Ed25519 provider (keystore-backed ones skipped) that can load a
    // PKCS#8 key and start signing with it; falls back to Bouncy Castle.
    private val softwareEd25519Provider: Provider by lazy {
        // The probe key is only loaded and used to start a signature, and nothing is signed with
        // it. The choice is made once, on first use, and kept for the life of the object.
        val probe = PKCS8EncodedKeySpec(PKCS8_ED25519_PREFIX + ByteArray(32))
        val conventionalProvider = Security.getProviders("KeyFactory.Ed25519")
            .orEmpty()
            .firstOrNull { provider ->
                !provider.name.contains("KeyStore", ignoreCase = true) &&
                    try {
                        val key = KeyFactory.getInstance("Ed25519", provider).generatePrivate(probe)
                        Signature.getInstance("Ed25519", provider).initSign(key)
                        true
                    } catch (_: Throwable) {
                        false
                    }
            }
        conventionalProvider ?: portableEd25519Provider
    }

    /**
     * Ed25519 KeyFactory backed by the selected software provider.
     */
    internal fun ed25519KeyFactory(): KeyFactory =
        KeyFactory.getInstance("Ed25519", softwareEd25519Provider)

    /**
     * Takes a new MessageDigest on each call, so callers share no digest state.
     */
    fun sha256(data: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(data)
    }

    /**
     * Writes two lowercase hex characters per byte, high nibble first; masking with 0xff turns a
     * signed byte of -1 into 255, giving "ff", and 0x0a gives "0a".
     */
    fun toHex(data: ByteArray): String {
        val hexChars = "0123456789abcdef"
        return buildString(data.size * 2) {
            data.forEach { byte ->
                val i = byte.toInt() and 0xff
                append(hexChars[i ushr 4])
                append(hexChars[i and 0x0f])
            }
        }
    }

    /**
     * Inverse of toHex: "0aFF" gives 0x0a and 0xff because Character.digit also accepts uppercase,
     * "" gives an empty array, and "abc" fails on its odd length before any parsing.
     */
    fun fromHex(hex: String): ProtocolResult<ByteArray> {
        if (hex.length % 2 != 0) {
            return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "Hex string length must be even")
        }
        val bytes = ByteArray(hex.length / 2)
        for (i in bytes.indices) {
            val high = Character.digit(hex[i * 2], 16)
            val low = Character.digit(hex[i * 2 + 1], 16)
            // Character.digit returns -1 for a non-hex character, so the first bad pair ends
            // decoding and no partial array is returned.
            if (high < 0 || low < 0) {
                return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "Invalid character in hex string")
            }
            bytes[i] = ((high shl 4) or low).toByte()
        }
        return ProtocolResult.ok(bytes)
    }

    /**
     * A new SecureRandom fills the seed, which then becomes the returned privateKey.
     */
    fun generateEd25519KeyPair(keyId: String): KeyPairMaterial {
        val seed = ByteArray(32)
        SecureRandom().nextBytes(seed)
        return deriveEd25519KeyPairFromSeed(keyId, seed)
    }

    /**
     * Derives an Ed25519 public key from a 32-byte seed by clamping the SHA-512 hash of the
     * seed and multiplying the base point with BigInteger arithmetic.
     */
    fun deriveEd25519KeyPairFromSeed(keyId: String, seed: ByteArray): KeyPairMaterial {
        require(seed.size == 32) { "Ed25519 private key seed must be 32 bytes" }

        // Clamping clears the low three bits of byte 0 and the top bit of byte 31 and sets bit 6
        // of byte 31; byte 31 of 0xFF becomes 0x7F and 0x00 becomes 0x40, so the scalar lies in
        // [2^254, 2^255) and is a multiple of 8.
        val hsm = MessageDigest.getInstance("SHA-512").digest(seed)
        hsm[0] = (hsm[0].toInt() and 248).toByte()
        hsm[31] = ((hsm[31].toInt() and 127) or 64).toByte()
        val sm = ByteArray(32)
        // The first 32 hash bytes are read little-endian, so they are reversed into the big-endian
        // order the unsigned BigInteger constructor expects.
        for (i in 0 until 32) sm[i] = hsm[31 - i]
        val scalar = BigInteger(1, sm)

        // r starts as the identity (0, 1, 1, 0) in extended coordinates and p as an affine point
        // with Z = 1 and T = X*Y; double-and-add over bits 0..254 covers the whole clamped scalar,
        // whose higher bits are clear.
        var r = arrayOf(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)
        var p = arrayOf(ED25519_BX, ED25519_BY, BigInteger.ONE, ED25519_BX.multiply(ED25519_BY).mod(ED25519_P))
        for (i in 0 until 255) {
            if (scalar.testBit(i)) r = edwardsPointAdd(r, p)
            p = edwardsPointAdd(p, p)
        }

        // Dividing by Z turns the extended result back into affine coordinates.
        val z_inv = r[2].modInverse(ED25519_P)
        // Only the lowest bit of the affine x coordinate enters the encoding.
        val publicX = r[0].multiply(z_inv).mod(ED25519_P)
        val publicY = r[1].multiply(z_inv).mod(ED25519_P)

        // toByteArray is big-endian and may carry a leading zero sign byte, giving 33 bytes;
        // copying from the end keeps the low 32 bytes in little-endian order, and shorter values
        // leave the high bytes zero.
        val yBytesSm = publicY.toByteArray()
        val yBytesLe = ByteArray(32)
        val len = minOf(yBytesSm.size, 32)
        for (i in 0 until len) {
            yBytesLe[i] = yBytesSm[yBytesSm.size - 1 - i]
        }
        // The spare top bit of the 255-bit y value holds the parity of x.
        if (publicX.testBit(0)) {
            yBytesLe[31] = (yBytesLe[31].toInt() or 128).toByte()
        }

        // privateKey is copied, so clearing the caller's seed array later does not change the
        // returned material.
        return KeyPairMaterial(
            keyId = keyId,
            publicKey = yBytesLe,
            privateKey = Arrays.copyOf(seed, seed.size)
        )
    }

    /**
     * Example: domain "ev" (2 UTF-8 bytes) and 3 CBOR bytes give a 6-byte message with the zero
     * separator at index 2.
     */
    fun buildDomainMessage(domain: String, canonicalCbor: ByteArray): ByteArray {
        val domainBytes = domain.toByteArray(StandardCharsets.UTF_8)
        val out = ByteArray(domainBytes.size + 1 + canonicalCbor.size)
        System.arraycopy(domainBytes, 0, out, 0, domainBytes.size)
        out[domainBytes.size] = 0x00
        System.arraycopy(canonicalCbor, 0, out, domainBytes.size + 1, canonicalCbor.size)
        return out
    }

    /**
     * A key of the wrong size throws IllegalArgumentException; the Signature comes from the same
     * provider as the factory that built the key object.
     */
    fun signDomainBytes(domain: String, canonicalCbor: ByteArray, privateKey: ByteArray): ByteArray {
        require(privateKey.size == 32) { "Ed25519 private key must be 32 bytes" }

        val pkcs8 = PKCS8_ED25519_PREFIX + privateKey
        val factory = ed25519KeyFactory()
        val privateKeyObj = factory.generatePrivate(PKCS8EncodedKeySpec(pkcs8))
        val signature = Signature.getInstance("Ed25519", factory.provider)
        signature.initSign(privateKeyObj)
        signature.update(buildDomainMessage(domain, canonicalCbor))
        return signature.sign()
    }

    fun verifyDomainBytes(domain: String, canonicalCbor: ByteArray, publicKey: ByteArray, signature: ByteArray): Boolean {
        // Bad input never throws: an empty domain, a key not 32 bytes or a signature not 64 bytes
        // returns false at once, and any exception while decoding or verifying also gives false.
        if (domain.isEmpty() || publicKey.size != 32 || signature.size != 64) {
            return false
        }

        return try {
            val x509 = X509_ED25519_PREFIX + publicKey
            val factory = ed25519KeyFactory()
            val publicKeyObj = factory.generatePublic(X509EncodedKeySpec(x509))
            val sig = Signature.getInstance("Ed25519", factory.provider)
            sig.initVerify(publicKeyObj)
            sig.update(buildDomainMessage(domain, canonicalCbor))
            sig.verify(signature)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * With a 2-byte domain, 3 CBOR bytes and a 64-byte signature, the 70-byte buffer hashes to a
     * 32-byte id.
     */
    fun computeEventId(domain: String, canonicalCbor: ByteArray, signature: ByteArray): ByteArray {
        val domainBytes = domain.toByteArray(StandardCharsets.UTF_8)
        val out = ByteArray(domainBytes.size + 1 + canonicalCbor.size + signature.size)
        System.arraycopy(domainBytes, 0, out, 0, domainBytes.size)
        out[domainBytes.size] = 0x00
        System.arraycopy(canonicalCbor, 0, out, domainBytes.size + 1, canonicalCbor.size)
        System.arraycopy(signature, 0, out, domainBytes.size + 1 + canonicalCbor.size, signature.size)
        return sha256(out)
    }

    /**
     * P is 2^255 - 19, and D is computed as -121665 / 121666 mod P.
     */
    private val ED25519_P = BigInteger("2").pow(255).subtract(BigInteger("19"))
    private val ED25519_D = BigInteger("-121665").multiply(BigInteger("121666").modInverse(ED25519_P)).mod(ED25519_P)
    private val ED25519_BX = BigInteger("15112221349535400772501151409588531511454012693041857206046113283949847762202")
    private val ED25519_BY = BigInteger("46316835694926478169428394003475163141307993866256225615783033603165251855960")

    // Adds two Edwards points given in extended coordinates (X, Y, Z, T)
    private fun edwardsPointAdd(p1: Array<BigInteger>, p2: Array<BigInteger>): Array<BigInteger> {
        // Unified addition: A and B come from Y-X and Y+X, C from the T values times 2d, D from
        // the Z values times 2; one formula also covers doubling, which the derivation loop uses
        // by passing p twice.
        val A = (p1[1].subtract(p1[0])).multiply(p2[1].subtract(p2[0])).mod(ED25519_P)
        val B = (p1[1].add(p1[0])).multiply(p2[1].add(p2[0])).mod(ED25519_P)
        val C = p1[3].multiply(BigInteger.TWO).multiply(ED25519_D).multiply(p2[3]).mod(ED25519_P)
        val D = p1[2].multiply(BigInteger.TWO).multiply(p2[2]).mod(ED25519_P)
        val E = B.subtract(A).mod(ED25519_P)
        val F = D.subtract(C).mod(ED25519_P)
        val G = D.add(C).mod(ED25519_P)
        val H = B.add(A).mod(ED25519_P)
        // The result is ordered X, Y, Z, T, matching the input layout.
        return arrayOf(E.multiply(F).mod(ED25519_P), G.multiply(H).mod(ED25519_P), F.multiply(G).mod(ED25519_P), E.multiply(H).mod(ED25519_P))
    }
}
