/*
 * Sends bytes as one final frame, either binary unchanged or as text decoded from UTF-8.
 */
package org.privelor.app.matside

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame

import kotlin.text.Charsets

internal suspend fun DefaultWebSocketServerSession.sendFrame(binary: Boolean, bytes: ByteArray) {
  // Invalid UTF-8 bytes become replacement characters.
  val frame = if (binary) Frame.Binary(true, bytes) else Frame.Text(bytes.toString(Charsets.UTF_8))
  send(frame)
}
