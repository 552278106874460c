/*
 * Suspends until a single value is received from the signal channel.
 */
package org.privelor.app.matside

import kotlinx.coroutines.channels.Channel

private suspend fun awaitSignal(signal: Channel<Unit>) {
    signal.receive()
}
