/*
 * Turns a scanned QR URI into a verified tournament bootstrap record, or throws if any check
 * fails. `parseAndVerify` splits the text at the first '?' into a scheme-and-host prefix and a
 * query, decodes the query with `parseQueryParams`, and derives the server endpoint with
 * `normalizeEndpoint`. It then checks that the endpoint uses an allowed transport before it
 * branches on the prefix. A join link is checked by rebuilding a deterministic CBOR map and
 * verifying its Ed25519 signature against the root key. A scorekeeper-auth link carries a
 * delegated certificate, which `decodeCertFromCbor` rebuilds and `DelegatedCertificate.verify`
 * checks against the same key.
 */
package org.privelor.app.matside

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.Role

/**
 * One-time bootstrap from official QR codes.
 *
 * Supported URI shapes (both are checked against the Ed25519 root public key in `pub`):
 *
 * • Public `privelor://join`.
 *      Query parameters (all required unless noted):
 *      - `tid`     — tournament id
 *      - `pub`     — 32-byte tournament root public key, hex
 *      - `origin`  — full board / publisher URL (or origin without path)
 *      - `name`    — tournament display name (defaults to `tid` if omitted)
 *      - `rules`   — NFHS rules version (optional)
 *      - `iat`     — signed issued-at timestamp, unix ms
 *      - `sig`     — Ed25519 signature, hex
 *      - `mat`     — mat number 1–20 (optional)
 *
 * • Mat operator `privelor://scorekeeper-auth` — pairs the phone with one mat. Carries:
 *      - `tid`     — tournament id
 *      - `pub`     — 32-byte root public key, hex
 *      - `origin`  — same
 *      - `cert`    — MAT_OPERATOR delegated certificate CBOR, hex (includes `assigned_mat_id`)
 *      - `rules`   — optional
 */
data class TournamentQrBootstrap(
    val schemeHost: String,
    val tournamentId: String,
    val tournamentName: String,
    val rulesVersion: String,
    val rootPublicKeyHex: String,
    val rootPublicKey: ByteArray,
    val endpoint: String,
    /** `null` when a public join link names no mat. */
    val assignedMatNumber: Int?,
    val delegatedCertificate: DelegatedCertificate? = null,
) {
    companion object {
        @Throws(URISyntaxException::class)
        fun normalizeEndpoint(originOrUrl: String): String {
            val raw = originOrUrl.trim()
            require(raw.isNotEmpty()) { "Missing origin URL in QR payload" }
            val uri = URI(raw)
            // A URI with no path gives null here, and that is treated as empty, so a bare origin
            // also gets `/matside`.
            val path = (uri.path ?: "").trimEnd('/')
            val needsMatside = path.isEmpty() || path in setOf("/scorekeeper", "/officials", "/register", "/join")
            return if (needsMatside) "${uri.scheme}://${uri.authority}/matside" else raw
        }

        /**
         * Splits the query on '&' and URL-decodes each key and value, so '+' becomes a space. A
         * part with no '=' or with an empty key (eq <= 0) is dropped. When a key repeats, `toMap`
         * keeps the last value. An empty value after '=' is kept as an empty string.
         */
        private fun parseQueryParams(rawQuery: String): Map<String, String> {
            if (rawQuery.isBlank()) return emptyMap()
            return rawQuery.split("&").mapNotNull { part ->
                val eq = part.indexOf('=')
                if (eq <= 0) return@mapNotNull null
                val key = URLDecoder.decode(part.substring(0, eq), Charsets.UTF_8)
                val value = URLDecoder.decode(part.substring(eq + 1), Charsets.UTF_8)
                key to value
            }.toMap()
        }

        /**
         * Accepts either a compact 14-element array in fixed field order or a map keyed by
         * snake_case names. Each field goes into the same `DelegatedCertificate` constructor. In
         * the array form, an element of the wrong CBOR type fails its cast. In both forms, a role
         * code that matches no `Role` entry makes `first` throw.
         */
        private fun decodeCertFromCbor(raw: CborValue): DelegatedCertificate {
            if (raw is CborValue.ArrayValue) {
                val a = raw.elements
                require(a.size == 14) { "Compact certificate CBOR array must have 14 elements" }
                return DelegatedCertificate(
                    certificateId = (a[0] as CborValue.TextValue).value,
                    tournamentId = (a[1] as CborValue.TextValue).value,
                    subjectKeyId = (a[2] as CborValue.TextValue).value,
                    subjectPubkey = (a[3] as CborValue.BytesValue).bytes,
                    role = Role.entries.first { it.code == (a[4] as CborValue.UIntValue).value.toInt() },
                    allowedScopes = (a[5] as CborValue.UIntValue).value.toInt(),
                    allowedStreamId = (a[6] as CborValue.TextValue).value,
                    assignedMatId = (a[7] as CborValue.UIntValue).value.toInt(),
                    assignmentRevision = (a[8] as CborValue.UIntValue).value.toLong(),
                    authorityGeneration = (a[9] as CborValue.UIntValue).value.toLong(),
                    issuedAtMs = (a[10] as CborValue.UIntValue).value.toLong(),
                    expiresAtMs = (a[11] as CborValue.UIntValue).value.toLong(),
                    allowInProgressCompletion = (a[12] as CborValue.BoolValue).value,
                    rootSignature = (a[13] as CborValue.BytesValue).bytes,
                )
            }
            // Any CBOR value that is neither an array nor a map is rejected here.
            if (raw !is CborValue.MapValue) {
                error("Unsupported certificate CBOR structure")
            }
            return DelegatedCertificate(
                certificateId = raw.text("certificate_id"),
                tournamentId = raw.text("tournament_id"),
                subjectKeyId = raw.text("subject_key_id"),
                subjectPubkey = raw.bytes("subject_pubkey"),
                role = Role.entries.first { it.code == raw.number("role").toInt() },
                allowedScopes = raw.number("allowed_scopes").toInt(),
                allowedStreamId = raw.text("allowed_stream_id"),
                assignedMatId = raw.number("assigned_mat_id").toInt(),
                assignmentRevision = raw.number("assignment_revision"),
                authorityGeneration = raw.number("authority_generation"),
                issuedAtMs = raw.number("issued_at_ms"),
                expiresAtMs = raw.number("expires_at_ms"),
                allowInProgressCompletion = (raw.find("allow_in_progress_completion") as CborValue.BoolValue).value,
                rootSignature = raw.bytes("root_signature"),
            )
        }

        /**
         * Each failed check surfaces as an exception from `require`, `error`, `getOrThrow` or
         * `URI`, so a return value always passed every check for its scheme.
         */
        @Throws(URISyntaxException::class)
        fun parseAndVerify(rawInput: String): TournamentQrBootstrap {
            val raw = rawInput.trim()
            val q = raw.indexOf('?')
            // This rejects input that has no '?' and input that starts with '?', because both
            // would leave an empty scheme prefix.
            require(q > 0) { "QR URI must start with privelor://join?... or privelor://scorekeeper-auth?..." }
            // The prefix is lowercased so that a host written in upper case still matches the
            // `when` branches. Parameter names are matched as written.
            val scheme = raw.substring(0, q).lowercase()
            val params = parseQueryParams(raw.substring(q + 1))

            val tid = params["tid"]?.trim().orEmpty()
            // The display name falls back to `tid` when it is missing or blank. The signed join
            // payload, however, uses the raw `name` parameter, so this fallback never changes the
            // bytes being verified.
            val name = (params["name"]?.trim().orEmpty().ifEmpty { tid })
            val pub = params["pub"]?.trim()?.lowercase().orEmpty()
            val origin = params["origin"]?.trim().orEmpty()
            // This default feeds both the stored rules version and the signed join payload. A join
            // link without `rules` therefore verifies only if it was signed over this default
            // string.
            val rules = params["rules"]?.trim().orEmpty().ifEmpty { "NFHS-2026-27-v1" }

            // After lowercasing, `pub` must be exactly 64 hex characters, which is 32 bytes.
            require(tid.isNotEmpty() && pub.matches(Regex("[0-9a-f]{64}")) && origin.isNotEmpty()) {
                "Missing required tid, pub, or origin in QR URI"
            }

            val rootPub = DomainCrypto.fromHex(pub).getOrThrow()
            // The endpoint is derived before the scheme branch, so both link kinds pass the same
            // transport check.
            val endpoint = normalizeEndpoint(origin)
            val endpointUri = URI(endpoint)
            // Plain HTTP is allowed only for loopback hosts or hosts that
            // `TournamentConnection.isPrivateLanIp` accepts. `java.net.URI` returns an IPv6
            // literal host in brackets, which is why the list contains "[::1]".
            val ok = endpointUri.scheme == "https" ||
                (endpointUri.scheme == "http" && (
                    endpointUri.host in listOf("127.0.0.1", "localhost", "[::1]") ||
                        TournamentConnection.isPrivateLanIp(endpointUri.host)
                    ))
            require(ok) { "QR endpoint must use HTTPS or local venue LAN / loopback HTTP" }

            return when (scheme) {
                "privelor://join" -> {
                    // A join link must carry a numeric `iat`. A missing or non-numeric value fails
                    // here, before the signature is checked.
                    val issuedAt = params["iat"]?.trim()?.toLongOrNull()
                        ?: error("Invalid iat timestamp in privelor://join QR")
                    val sig = params["sig"]?.trim()?.lowercase().orEmpty()
                    // The 128 hex characters decode to the 64-byte Ed25519 signature.
                    require(sig.matches(Regex("[0-9a-f]{128}"))) {
                        "Missing or invalid Ed25519 signature in privelor://join QR"
                    }
                    val sigBytes = DomainCrypto.fromHex(sig).getOrThrow()
                    // The signed map uses the trimmed `origin` text and not the normalized
                    // endpoint. It also uses the lowercased `pub` and the defaulted `rules`. Any
                    // change to these values or key names breaks verification of every existing
                    // join QR.
                    val payload = DeterministicCbor.encode(
                        CborValue.makeMap(
                            listOf(
                                "issued_at_ms" to CborValue.makeUInt(issuedAt),
                                "publisher_pubkey_hex" to CborValue.makeText(pub),
                                "relay_origin" to CborValue.makeText(origin),
                                "rules_version" to CborValue.makeText(rules),
                                "tournament_id" to CborValue.makeText(tid),
                                "tournament_name" to CborValue.makeText(params["name"]?.trim().orEmpty()),
                            )
                        )
                    ).getOrThrow()
                    // The signature is checked under the domain string "PriveLor:control:v1". The
                    // same payload under a different domain string would not verify.
                    require(
                        DomainCrypto.verifyDomainBytes(
                            "PriveLor:control:v1",
                            payload,
                            rootPub,
                            sigBytes,
                        )
                    ) { "Ed25519 signature verification failed on privelor://join QR payload" }
                    // If `mat` is absent, no mat is assigned. If `mat` is present but empty or out
                    // of range, it is rejected. For example, "7" gives 7, while "0", "21" and ""
                    // all fail.
                    val matText = params["mat"]?.trim()
                    val matNumber = if (matText == null) {
                        null
                    } else {
                        val parsed = matText.toIntOrNull()
                        require(parsed != null && parsed in 1..20) { "The join link has an invalid mat number." }
                        parsed
                    }
                    TournamentQrBootstrap(
                        schemeHost = "privelor://join",
                        tournamentId = tid,
                        tournamentName = name,
                        rulesVersion = rules,
                        rootPublicKeyHex = pub,
                        rootPublicKey = rootPub,
                        endpoint = endpoint,
                        assignedMatNumber = matNumber,
                    )
                }

                "privelor://scorekeeper-auth" -> {
                    // An empty or odd-length cert string fails here. Whether the characters are
                    // valid hex is left to `fromHex`.
                    val certHex = params["cert"]?.trim()?.lowercase().orEmpty()
                    require(certHex.isNotEmpty() && certHex.length % 2 == 0) {
                        "Missing cert payload in privelor://scorekeeper-auth QR"
                    }
                    val certBytes = DomainCrypto.fromHex(certHex).getOrThrow()
                    // The hex is decoded to bytes, the bytes to CBOR, and the CBOR to a
                    // certificate. A failure at any of these stages throws.
                    val cert = decodeCertFromCbor(DeterministicCbor.decode(certBytes).getOrThrow())
                    val matNum = cert.assignedMatId
                    // The tournament id, the mat range 1–20 and the MAT_OPERATOR role are checked
                    // on the decoded fields before the signature is verified.
                    require(cert.tournamentId == tid && matNum in 1..20 && cert.role == Role.MAT_OPERATOR) {
                        "Scorekeeper QR certificate does not match tournament or mat operator role"
                    }
                    val nowMs = System.currentTimeMillis()
                    // The certificate is verified against the QR's root key at the current
                    // wall-clock time, so a device clock far from true time can change the
                    // outcome.
                    DelegatedCertificate.verify(cert, rootPub, nowMs, false).getOrThrow()
                    // The assigned mat number is taken from the verified certificate, not from any
                    // query parameter. The tournament name here is not covered by the certificate
                    // check.
                    TournamentQrBootstrap(
                        schemeHost = "privelor://scorekeeper-auth",
                        tournamentId = tid,
                        tournamentName = name,
                        rulesVersion = rules,
                        rootPublicKeyHex = pub,
                        rootPublicKey = rootPub,
                        endpoint = endpoint,
                        assignedMatNumber = cert.assignedMatId,
                        delegatedCertificate = cert,
                    )
                }

                else -> error("Unsupported QR URI scheme: $scheme (expected privelor://join or privelor://scorekeeper-auth)")
            }
        }
    }
}
