/*
 * Wraps a Ktor protocol upgrade so that its job runs with a DefaultUncaughtExceptionHandler added
 * to the engine context. Headers, channels and the user context are passed through unchanged.
 * Exceptions that escape the upgraded connection's coroutines reach that handler, which is given
 * the "PriveLorVenue" logger.
 */
package org.privelor.app.matside

import io.ktor.http.Headers
import io.ktor.http.content.OutgoingContent
import io.ktor.server.engine.DefaultUncaughtExceptionHandler
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import kotlinx.coroutines.Job
import org.slf4j.LoggerFactory
import kotlin.coroutines.CoroutineContext

internal fun guardVenueWebSocketUpgrade(upgrade: OutgoingContent.ProtocolUpgrade): OutgoingContent.ProtocolUpgrade =
    object : OutgoingContent.ProtocolUpgrade() {
        override val headers: Headers
            get() = upgrade.headers

        override suspend fun upgrade(
            input: ByteReadChannel,
            output: ByteWriteChannel,
            engineContext: CoroutineContext,
            userContext: CoroutineContext,
        ): Job =
            upgrade.upgrade(
                input,
                output,
                engineContext + DefaultUncaughtExceptionHandler {
                    // The logger is supplied by a lambda, so it is fetched only when the handler
                    // asks for it.
                    LoggerFactory.getLogger("PriveLorVenue")
                },
                userContext,
            )
    }
