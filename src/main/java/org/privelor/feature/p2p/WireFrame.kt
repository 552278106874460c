/*
 * Holds one numbered fragment of a message sent on a channel; stateScope defaults to the topic.
 */
package org.privelor.feature.p2p

data class WireFrame(
    val channel: ChannelClass,
    val messageId: Long,
    val fragmentIndex: Int,
    val fragmentCount: Int,
    val topic: String,
    val payload: ByteArray,
    val stateScope: String = topic,
)
