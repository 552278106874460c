/*
 * Callable of type (String, ByteArray) -> ByteArray that passes both arguments to sendReplica on
 * its AndroidLocalVenueServer receiver and returns that call's result.
 */
package org.privelor.app.matside

import kotlin.jvm.internal.FunctionReferenceImpl

private class SendReplicaReference(receiver: Any?) :
    FunctionReferenceImpl(2, receiver, AndroidLocalVenueServer::class.java, "sendReplica", "sendReplica(Ljava/lang/String;[B)[B", 0),
    (String, ByteArray) -> ByteArray {
    override fun invoke(p1: String, p2: ByteArray): ByteArray = (receiver as AndroidLocalVenueServer).sendReplica(p1, p2)
}
