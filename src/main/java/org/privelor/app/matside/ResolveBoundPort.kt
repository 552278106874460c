/*
 * Returns the port of the engine's first resolved connector; first() throws if there are none.
 */
package org.privelor.app.matside

import io.ktor.server.cio.CIOApplicationEngine

suspend fun resolveBoundPort(engine: CIOApplicationEngine): Int {
    return engine.resolvedConnectors().first().port
}
