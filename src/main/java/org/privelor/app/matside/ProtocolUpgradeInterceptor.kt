/*
 * Replaces protocol-upgrade response subjects with the result of guardVenueWebSocketUpgrade; any
 * other subject passes through unchanged.
 */
package org.privelor.app.matside

import io.ktor.http.content.OutgoingContent
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Any, ApplicationCall>.interceptProtocolUpgrade() {
  val upgrade = subject as? OutgoingContent.ProtocolUpgrade ?: return
  proceedWith(guardVenueWebSocketUpgrade(upgrade))
}
