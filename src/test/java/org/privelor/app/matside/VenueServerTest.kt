package org.privelor.app.matside

import java.net.HttpURLConnection
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.privelor.app.matside.AndroidLocalVenueServer.Companion.parse
import org.privelor.app.matside.AndroidLocalVenueServer.Companion.string
import org.privelor.app.matside.AndroidLocalVenueServer.Companion.verifySignedPublicProjectionJson

/** The venue server on loopback at a free port, plain HTTP only (no TLS listener, no public relays). */
class VenueServerTest {
    @get:Rule val folder = TemporaryFolder()
    private val servers = mutableListOf<AndroidLocalVenueServer>()

    private fun server() = AndroidLocalVenueServer(
        folder.newFolder().toPath(), port = 0, httpsPort = -1, bindHost = "127.0.0.1",
        tournamentId = "spring-open", tournamentName = "Spring Open", initialMatCount = 2,
    ).also { it.start(); servers += it }

    @After fun close() = servers.forEach { it.close() }

    private fun AndroidLocalVenueServer.http(path: String, method: String = "GET", body: ByteArray? = null, headers: Map<String, String> = emptyMap()): Triple<Int, ByteArray, HttpURLConnection> {
        val connection = URI("http://127.0.0.1:$boundPort$path").toURL().openConnection() as HttpURLConnection
        connection.requestMethod = method
        headers.forEach(connection::setRequestProperty)
        if (body != null) { connection.doOutput = true; connection.outputStream.use { it.write(body) } }
        val status = connection.responseCode
        val bytes = (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        return Triple(status, bytes, connection)
    }

    @Test
    fun startServesStatusAndSignedProjectionWithEtag() {
        val venue = server()
        val (statusCode, statusBody) = venue.http("/api/privelor-server-status")
        assertEquals(200, statusCode)
        assertEquals("spring-open", parse(String(statusBody)).string("tournamentId"))

        val (code, projection, connection) = venue.http("/api/privelor-live-projection")
        assertEquals(200, code)
        assertTrue(verifySignedPublicProjectionJson(String(projection)))
        val etag = connection.getHeaderField("ETag")
        assertEquals(304, venue.http("/api/privelor-live-projection", headers = mapOf("If-None-Match" to etag)).first)
    }
}
