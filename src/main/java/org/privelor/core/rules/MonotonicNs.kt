package org.privelor.core.rules

/** A reading of the monotonic clock (System.nanoTime / SystemClock.elapsedRealtimeNanos), in nanoseconds. */
typealias MonotonicNs = Long
