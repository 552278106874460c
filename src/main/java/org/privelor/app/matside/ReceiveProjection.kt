/*
 * Suspends until the next projection string arrives on the queue.
 */
package org.privelor.app.matside

import kotlinx.coroutines.channels.Channel

internal suspend fun AndroidLocalVenueServer.receiveProjection(projectionQueue: Channel<String>): String =
    projectionQueue.receive()
