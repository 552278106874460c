/*
 * Checks TLS server certificates for venue connections and exposes a socket factory that uses that
 * check. A chain passes in one of three ways. The first is a leaf carrying the binding extension
 * whose last 64 bytes verify over the leaf key under the root or an authorized peer key. The
 * second is a chain whose last certificate is signed by the pinned 32-byte root key. Failing the
 * pin, the third is the platform or anchor-augmented trust manager. Client certificates are always
 * refused.
 */
package org.privelor.core.protocol

import java.net.Socket
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager

class PinnedVenueTls(
    root: ByteArray,
    private val authorizedPeerKeys: () -> List<ByteArray> = { emptyList() },
    extraTrustAnchors: List<X509Certificate> = emptyList(),
) {
    companion object {
        /** OID of the PriveLor TLS leaf key binding extension. */
        const val PRIVELOR_TLS_BINDING_OID: String = "1.3.6.1.4.1.59999.1"

        /** Platform trust manager, or one that also trusts the extra anchors when any are given. */
        private fun buildWebPkiTrustManager(extraTrustAnchors: List<X509Certificate>): X509TrustManager? = runCatching {
            val factory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // Initialising with a null KeyStore makes the factory use the platform's default trust
            // anchors.
            factory.init(null as KeyStore?)
            val managers = factory.trustManagers.filterIsInstance<X509TrustManager>()
            val platformManager = managers.firstOrNull()
            // With extra anchors the platform manager is swapped for one whose keystore holds the
            // platform's issuers plus the extra ones.
            if (extraTrustAnchors.isEmpty()) platformManager else buildAnchorOnlyTrustManager(extraTrustAnchors)
        }.getOrNull()

        /**
         * Any failure becomes null through runCatching, and an empty anchor list returns null
         * before a keystore is made; entries get index aliases such as ca-0 and ca-1.
         */
        private fun buildAnchorOnlyTrustManager(extraTrustAnchors: List<X509Certificate>): X509TrustManager? = runCatching {
            val factory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(null as KeyStore?)
            val managers = factory.trustManagers.filterIsInstance<X509TrustManager>()
            val platformAnchors = managers.flatMap { it.acceptedIssuers.asSequence() }
            val anchors = platformAnchors + extraTrustAnchors
            if (anchors.isEmpty()) return null
            val keystore = KeyStore.getInstance(KeyStore.getDefaultType())
            keystore.load(null, null)
            anchors.forEachIndexed { index, certificate ->
                keystore.setCertificateEntry("ca-$index", certificate)
            }
            val anchorFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            anchorFactory.init(keystore)
            anchorFactory.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
        }.getOrNull()
    }

    // The root is copied and must be exactly 32 bytes, otherwise construction throws
    // IllegalArgumentException.
    private val rootBytes = root.copyOf().also { require(it.size == 32) }
    private val keyFactory: KeyFactory = DomainCrypto.ed25519KeyFactory()
    // The root bytes are appended to a fixed encoding prefix to form the key that must sign the
    // last certificate of pinned chains.
    private val key = keyFactory.generatePublic(
        X509EncodedKeySpec(byteArrayOf(0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00) + rootBytes),
    )
    // Null when no platform manager can be built, which leaves bound and pinned chains as the only
    // accepted paths.
    private val webPkiTrustManager: X509TrustManager? = buildWebPkiTrustManager(extraTrustAnchors)
    // Lazy, so this keystore is built only after a plain platform check has rejected a chain.
    private val anchorOnlyTrustManager: X509TrustManager? by lazy { buildAnchorOnlyTrustManager(extraTrustAnchors) }
    val trustManager: X509ExtendedTrustManager = object : X509ExtendedTrustManager() {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
            throw CertificateException("Client certificates unsupported")
        }

        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String, socket: Socket) {
            throw CertificateException("Client certificates unsupported")
        }

        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String, engine: SSLEngine) {
            throw CertificateException("Client certificates unsupported")
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            verifyServerChain(chain, authType, socket = null, engine = null)
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String, socket: Socket) {
            verifyServerChain(chain, authType, socket = socket, engine = null)
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String, engine: SSLEngine) {
            verifyServerChain(chain, authType, socket = null, engine = engine)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = webPkiTrustManager?.acceptedIssuers ?: emptyArray()

        private fun verifyServerChain(
            chain: Array<out X509Certificate>,
            authType: String,
            socket: Socket?,
            engine: SSLEngine?,
        ) {
            // Chains outside 1 to 8 certificates throw IllegalArgumentException rather than
            // CertificateException.
            require(chain.isNotEmpty() && chain.size <= 8) { "Invalid venue TLS chain" }
            val leaf = chain.first()
            // Extension values shorter than 64 bytes are treated as absent, so such a leaf goes
            // down the pinned path.
            val encoded = leaf.getExtensionValue(PRIVELOR_TLS_BINDING_OID)
            if (encoded != null && encoded.size >= 64) {
                require(chain.size <= 4) { "Invalid PriveLor bound TLS chain" }
                chain.forEach { it.checkValidity() }
                // Each certificate must be signed by the next; a one-certificate chain skips this
                // loop.
                for (index in 0 until chain.lastIndex) {
                    chain[index].verify(chain[index + 1].publicKey)
                }
                leaf.verify(leaf.publicKey)
                val signature = encoded.copyOfRange(encoded.size - 64, encoded.size)
                // The supplier is called on every bound check, and the root is tried before its
                // keys; one matching key suffices.
                val keys = listOf(rootBytes) + authorizedPeerKeys()
                val verified = keys.any { authorizedKey ->
                    DomainCrypto.verifyDomainBytes("PriveLor:cert:v1", leaf.publicKey.encoded, authorizedKey, signature)
                }
                if (!verified) throw CertificateException("PriveLor TLS leaf key binding signature invalid")
                return
            }
            // Pinned failures are captured, not thrown, so web PKI can still be tried and the
            // pinned error attached later.
            val pinnedError = runCatching {
                require(chain.size <= 4) { "Invalid PriveLor pinned TLS chain" }
                chain.forEach { it.checkValidity() }
                for (index in 0 until chain.lastIndex) {
                    chain[index].verify(chain[index + 1].publicKey)
                }
                chain.last().verify(key, keyFactory.provider)
            }.exceptionOrNull()
            if (pinnedError != null) {
                val fallback = webPkiTrustManager ?: throw CertificateException(
                    "Untrusted venue TLS certificate",
                    pinnedError,
                )
                // Empty or bare EC auth types are replaced from the leaf key: RSA gives RSA,
                // anything else ECDHE_ECDSA. For example, " ec " with an EC leaf becomes
                // ECDHE_ECDSA.
                val normalizedAuthType = authType.trim().uppercase().let { raw ->
                    if (raw.isEmpty() || raw == "EC") {
                        if (leaf.publicKey.algorithm.equals("RSA", ignoreCase = true)) "RSA" else "ECDHE_ECDSA"
                    } else {
                        authType
                    }
                }
                // Only a certificate rejection from the plain platform check falls back to the anchor-only manager.
                val fallbackError: Exception = try {
                    // An extended manager given a socket or engine decides alone; its rejection
                    // skips the anchor-only manager.
                    if (socket != null && fallback is X509ExtendedTrustManager) {
                        fallback.checkServerTrusted(chain, normalizedAuthType, socket)
                        return
                    }
                    if (engine != null && fallback is X509ExtendedTrustManager) {
                        fallback.checkServerTrusted(chain, normalizedAuthType, engine)
                        return
                    }
                    val platformError = try {
                        fallback.checkServerTrusted(chain, normalizedAuthType)
                        return
                    } catch (error: CertificateException) {
                        error
                    }
                    (anchorOnlyTrustManager ?: throw platformError).checkServerTrusted(chain, normalizedAuthType)
                    return
                } catch (error: Exception) {
                    error
                }
                // A non-blank fallback message is appended in parentheses, and the pinned error
                // travels as a suppressed exception.
                val detail = fallbackError.message?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
                fallbackError.addSuppressed(pinnedError)
                throw CertificateException(
                    "Venue TLS certificate matched neither pinned PriveLor root nor WebPKI trust anchors$detail",
                    fallbackError,
                )
            }
        }
    }
    // Key and randomness sources are left to the defaults, and every connection from this factory
    // is checked by trustManager.
    val socketFactory: SSLSocketFactory = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf<TrustManager>(trustManager), null)
    }.socketFactory
}
