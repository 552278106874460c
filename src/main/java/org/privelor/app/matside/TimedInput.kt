/*
 * Input stream wrapper that sets a 30-second socket read timeout before a single-byte read if none
 * was set.
 */
package org.privelor.app.matside

import java.io.FilterInputStream
import java.io.InputStream
import java.net.Socket

private class TimedInput(stream: InputStream, private val socket: Socket) : FilterInputStream(stream) {
    override fun read(): Int {
        if (socket.soTimeout == 0) socket.soTimeout = 30_000
        return super.read()
    }
}
