package org.privelor.app.matside

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Locale
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonObject
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial

class AndroidLocalVenueServer : AutoCloseable {
    companion object {
        fun discoverLanIpv4(): String =
            runCatching {
                val candidates =
                    Collections.list(NetworkInterface.getNetworkInterfaces())
                        .asSequence()
                        .filter { isPhysicalLanInterface(it) }
                        .sortedWith(compareBy<NetworkInterface> {
                            when {
                                it.name.startsWith("wlan") -> 0
                                it.name.startsWith("eth") -> 1
                                it.name.startsWith("en") -> 2
                                else -> 3
                            }
                        })
                        .flatMap { iface -> Collections.list(iface.inetAddresses).asSequence() }
                        .filterIsInstance<Inet4Address>()
                        .filter { it.isSiteLocalAddress }
                        .map { it.hostAddress }
                        .toList()
                // The local address of a connected UDP socket is the one the OS routes from;
                // prefer it when it is among the LAN candidates.
                val routeAddress =
                    runCatching {
                        DatagramSocket().use { socket ->
                            socket.connect(InetAddress.getByName(""), 53)
                            (socket.localAddress as? Inet4Address)
                                ?.takeIf { it.isSiteLocalAddress }
                                ?.hostAddress
                        }
                    }.getOrNull()
                when {
                    routeAddress != null && candidates.contains(routeAddress) -> routeAddress
                    else -> candidates.firstOrNull().orEmpty()
                }
            }.getOrDefault("")

        /**
         * Generates an ephemeral in-memory EC key pair and a self-signed X.509 certificate,
         * assembled by hand in DER and signed with the leaf key. The certificate carries
         * subject alt names for localhost, privelor.local and the LAN IP, plus an extension
         * holding a domain signature over the public key made with [authorityKeyPair].
         *
         * Returns an SSLContext serving that certificate together with the certificate's DER bytes.
         */
        fun createSelfSignedTlsMaterial(
            lanIp: String,
            authorityKeyPair: KeyPairMaterial,
        ): Pair<SSLContext, ByteArray> {
            // 1. Generate the leaf key pair first (needed to sign the outer cert).
            val leafKeyPairGen = KeyPairGenerator.getInstance("")
            leafKeyPairGen.initialize(ECGenParameterSpec(""), SecureRandom())
            val leafKeyPair = leafKeyPairGen.generateKeyPair()
            val leafPrivateKey = leafKeyPair.private
            val leafPublicKey = leafKeyPair.public

            // 2. Build X.509 certificate DER manually.
            //    TBS = ToBeSigned portion (signed by the leaf key below).

            // DER helpers
            fun derTl(tag: Int, value: ByteArray): ByteArray {
                fun derLen(n: Int): ByteArray = when {
                    n < 0x80 -> byteArrayOf(n.toByte())
                    n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
                    else -> byteArrayOf()
                }
                return byteArrayOf(tag.toByte()) + derLen(value.size) + value
            }
            fun derSeq(vararg parts: ByteArray): ByteArray {
                val body = ByteArrayOutputStream().also { out -> parts.forEach { out.write(it) } }.toByteArray()
                return derTl(0x30, body)
            }
            fun derSet(vararg parts: ByteArray): ByteArray {
                val body = ByteArrayOutputStream().also { out -> parts.forEach { out.write(it) } }.toByteArray()
                return derTl(0x31, body)
            }
            fun derOid(encoded: ByteArray): ByteArray = derTl(0x06, encoded)
            fun derUtf8(s: String): ByteArray = derTl(0x0C, s.encodeToByteArray())
            fun derGeneralizedTime(s: String): ByteArray = derTl(0x18, s.toByteArray(Charsets.US_ASCII))
            fun derBitString(value: ByteArray): ByteArray =
                derTl(0x03, byteArrayOf(0x00) + value) // 0 unused bits
            fun derOctetString(value: ByteArray): ByteArray = derTl(0x04, value)

            val serialNumber = ByteArray(16).also { SecureRandom().nextBytes(it); it[0] = (it[0].toInt() and 0x7F).toByte(); if (it[0].toInt() == 0) it[0] = 1 }

            val signingAlgSeq = derSeq()

            val issuerDn = derSeq(
                derSet(
                    derSeq(
                        derOid(byteArrayOf()),
                        derUtf8("PriveLor Local Venue"),
                    )
                )
            )

            val notBefore = derGeneralizedTime("")
            val notAfter  = derGeneralizedTime("")
            val validity  = derSeq(notBefore, notAfter)

            val spki = leafPublicKey.encoded   // SubjectPublicKeyInfo DER

            // SAN extension
            val sanEntries = mutableListOf<ByteArray>()
            sanEntries += derTl(0x82, "localhost".toByteArray(Charsets.US_ASCII))   // DNS
            sanEntries += derTl(0x82, "privelor.local".toByteArray(Charsets.US_ASCII)) // DNS
            sanEntries += derTl(0x87, byteArrayOf())                     // iPAddress (empty)
            // Add the LAN IP as an iPAddress entry unless it is IPv4 loopback 127.0.0.1
            val ipBytes = runCatching {
                val addr = java.net.InetAddress.getByName(lanIp)
                addr.address
            }.getOrNull()
            if (ipBytes != null && ipBytes.size == 4 && (ipBytes[0] != 127.toByte() || ipBytes[1] != 0.toByte() || ipBytes[2] != 0.toByte() || ipBytes[3] != 1.toByte())) {
                sanEntries += derTl(0x87, ipBytes)
            }
            val sanValue = derOctetString(derSeq(*sanEntries.toTypedArray()))
            val sanExtension = derSeq(derOid(byteArrayOf()), sanValue)

            val leadingExtension = derSeq(
                derOid(byteArrayOf()),
                byteArrayOf(),
                derOctetString(derSeq()),
            )

            // PriveLor device-level domain signature extension
            // (signs over the SPKI DER, using PriveLor domain gate "PriveLor:cert:v1")
            val domainSigBytes = DomainCrypto.signDomainBytes("PriveLor:cert:v1", spki, authorityKeyPair.privateKey)
            val domainSigExtension = derSeq(
                derOid(byteArrayOf()),
                derOctetString(domainSigBytes),   // non-critical (no BOOLEAN flag)
            )

            val extensions = derTl(0xA3, derSeq(
                leadingExtension,
                sanExtension,
                domainSigExtension,
            ))

            val tbsCert = derSeq(
                derTl(0xA0, byteArrayOf()),  // explicit [0] version
                derTl(0x02, serialNumber),
                signingAlgSeq,
                issuerDn,
                validity,
                issuerDn,  // subject == issuer (self-signed)
                spki,
                extensions,
            )

            // Sign TBS with leaf key
            val sig = Signature.getInstance("")
            sig.initSign(leafPrivateKey)
            sig.update(tbsCert)
            val signature = sig.sign()

            val certDer = derSeq(tbsCert, signingAlgSeq, derBitString(signature))

            // 3. Import as X509Certificate + PrivateKey into an in-memory KeyStore.
            val cf = CertificateFactory.getInstance("")
            val cert = cf.generateCertificate(ByteArrayInputStream(certDer)) as X509Certificate

            val p12Password = CharArray(0)   // no password for ephemeral local cert
            val ks = KeyStore.getInstance(KeyStore.getDefaultType())
            ks.load(null, null)
            ks.setKeyEntry("privelor-tls", leafPrivateKey, p12Password, arrayOf(cert))

            // 4. Build the SSLContext from the KeyStore.
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(ks, p12Password)
            val sslCtx = SSLContext.getInstance("TLS")
            sslCtx.init(kmf.keyManagers, null, SecureRandom())

            return sslCtx to certDer
        }

        fun athleteDisplayName(athlete: JsonObject?, fallbackId: String): String = athlete?.let {
            val publicDisplayName = it.optString("public_display_name")
            if (publicDisplayName.isNotBlank()) {
                publicDisplayName
            } else {
                it.optString("display_name").takeIf(String::isNotBlank)
            }
        } ?: fallbackId

        fun boutWeightClassLabel(bout: JsonObject): String {
            val explicit = bout.optString("weight_class_id").ifBlank { bout.optString("weight_class") }
                .trim()
            val label = when {
                explicit.isBlank() -> return "Open"
                explicit.all(Char::isDigit) -> explicit + ""
                else -> explicit
            }
            val divisionId = bout.optString("division_id").trim().uppercase(Locale.ROOT)
            return if (divisionId.isBlank() || divisionId == "VARSITY" || label.uppercase(Locale.ROOT).startsWith(divisionId)) {
                label
            } else {
                "$divisionId $label"
            }
        }

        fun orderUpcomingBouts(candidates: List<JsonObject>): List<JsonObject> {
            return candidates.sortedWith(
                compareBy<JsonObject> { it.optString("ring_id") }
                    .thenBy { it.optString("round_block").toIntOrNull() ?: 0 }
                    .thenBy { it.optString("classification_level").toIntOrNull() ?: Int.MAX_VALUE },
            )
        }
    }
}
