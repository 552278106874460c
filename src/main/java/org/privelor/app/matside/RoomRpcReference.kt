/*
 * Callable of type (String, ByteArray, String) -> ByteArray that passes its three arguments, in
 * order, to roomRpc on its AndroidLocalVenueServer receiver.
 */
package org.privelor.app.matside

import kotlin.jvm.internal.FunctionReferenceImpl

private class RoomRpcReference(receiver: Any?) :
    FunctionReferenceImpl(3, receiver, AndroidLocalVenueServer::class.java, "roomRpc", "roomRpc(Ljava/lang/String;[BLjava/lang/String;)[B", 0),
    (String, ByteArray, String) -> ByteArray {
    override fun invoke(p1: String, p2: ByteArray, p3: String): ByteArray = (receiver as AndroidLocalVenueServer).roomRpc(p1, p2, p3)
}
