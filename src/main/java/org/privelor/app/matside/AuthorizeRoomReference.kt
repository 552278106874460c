/*
 * Callable of type (CborValue) -> Boolean that forwards each call to authorizeRoom on its
 * receiver, which must be an AndroidLocalVenueServer.
 */
package org.privelor.app.matside

import kotlin.jvm.internal.FunctionReferenceImpl

import org.privelor.core.protocol.CborValue

private class AuthorizeRoomReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, AndroidLocalVenueServer::class.java, "authorizeRoom", "authorizeRoom(Lorg/privelor/core/protocol/CborValue;)Z", 0),
    (CborValue) -> Boolean {
    override fun invoke(p1: CborValue): Boolean = (receiver as AndroidLocalVenueServer).authorizeRoom(p1)
}
