package org.privelor.feature.p2p

/**
 * WEBRTC P2P CHANNEL CLASSES
 * Prioritized transport channels, each backed by its own queue.
 */
enum class ChannelClass(val priorityOrder: Int) {
    OFFICIAL_EVENTS(1),  // Strict priority ordering
    CURRENT_STATE(2),    // Replaceable mutable state (latest frames per state scope)
    BULK_CHUNKS(3)       // Pausable under live-traffic backpressure
}
