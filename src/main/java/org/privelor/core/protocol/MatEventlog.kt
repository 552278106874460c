/*
 * Packs a list of signed mat events into an IntArray. The first word holds the first event's
 * wall-clock seconds. Each event then adds one word: the tick delta from the first event's
 * monotonic time, shifted above a 7-bit index into matCommands. pack decodes each event's CBOR
 * payload into a PackedMatCommand, derives and sometimes clamps the delta, then calls encode. Any
 * failed check yields an empty array. Timer state set by kind 6 and cleared by kinds 7 and 9
 * carries across iterations.
 */
package org.privelor.core.protocol

object MatEventlog {
    /**
     * This is 2^25 - 1, so shifting it left by 7 in encode still fits in 32 bits.
     */
    const val MAX_DELTA_DS: Int = 33554431

    /**
     * Integer division truncates, so 250,000,000 ns gives 2 ticks. A negative base, time running
     * backwards, or a delta above MAX_DELTA_DS throws.
     */
    fun deltaTicks(baseNs: Long, timeNs: Long): Int {
        require(baseNs >= 0 && timeNs >= baseNs)
        // One tick is 100 ms.
        val ticks = (timeNs - baseNs) / 100000000L
        require(ticks <= MAX_DELTA_DS)
        return ticks.toInt()
    }

    fun pack(events: List<SignedEvent>): IntArray {
        if (events.isEmpty()) {
            return intArrayOf()
        }
        return try {
            val first = events.first()
            val baseNs = first.monotonicTimeNs
            // Milliseconds are truncated to seconds. The range check allows unsigned 32-bit
            // values, so toInt may wrap to a negative Int while keeping the bits.
            val baseWallSeconds = first.auditTimeMs / 1000
            require(baseWallSeconds in 0L..0xFFFF_FFFFL)
            // The first word holds the wall-clock seconds of the first event.
            val words = mutableListOf(baseWallSeconds.toInt())
            var previousNs = baseNs
            var previousTicks = 0
            var timerBase: Int? = null
            var timerRemainingMs: Long? = null
            var timerBaseNs: Long? = null

            for (event in events) {
                // Every event must share the first event's matchId and bootId, and times must not
                // decrease. A violation throws, and the catch below turns it into an empty array.
                require(event.matchId == first.matchId && event.bootId == first.bootId && event.monotonicTimeNs >= previousNs)
                // A bytes payload is decoded as deterministic CBOR, and a decode failure throws.
                // Any other payload is used as is.
                val root = (event.payload as? CborValue.BytesValue)
                    ?.let { DeterministicCbor.decode(it.bytes).getOrThrow() }
                    ?: event.payload
                val command = root.find("command") ?: return intArrayOf()
                val occurred = command.find("occurred_monotonic_ns")
                // The occurred time must be CBOR null or equal to the event's own monotonic time.
                require(occurred is CborValue.NullValue || occurred == CborValue.makeUInt(event.monotonicTimeNs))

                // A missing or wrongly typed field fails the cast in readUInt or readBool, which
                // also ends in an empty array.
                val packedCommand = PackedMatCommand(
                    kind = command.readUInt("kind").toInt(),
                    corner = command.readUInt("corner").toInt(),
                    scoring = command.readUInt("scoring").toInt(),
                    choice = command.readUInt("choice").toInt(),
                    timer = command.readUInt("timer").toInt(),
                    pin_observed_ms = command.readUInt("pin_observed_ms"),
                    can_continue = command.readBool("can_continue"),
                    healthcare_present = command.readBool("healthcare_present"),
                    infraction_caused = command.readBool("infraction_caused"),
                    under_protest = command.readBool("under_protest"),
                )
                // Only the base word is present yet, so this is the first event, and it must be
                // kind 0.
                if (words.size == 1) {
                    require(packedCommand.kind == 0)
                }

                var delta = deltaTicks(baseNs, event.monotonicTimeNs)
                val projection = root.find("projection")
                val timerList = projection?.find("timers") as? CborValue.ArrayValue
                val timerState = timerList?.elements?.firstOrNull()
                // clock_remaining_ms takes precedence over the first timer's remaining_ms. A value
                // that is not a UInt becomes null, which disables the clamp below.
                val projectionRemainingMs = (projection?.find("clock_remaining_ms") ?: timerState?.find("remaining_ms"))
                    ?.let { (it as? CborValue.UIntValue)?.value?.toLong() }
                // Events that happened while the running timer had not yet expired are kept before its expiry tick.
                if (
                    packedCommand.kind in listOf(2, 4, 5, 10) &&
                    timerBase != null && timerRemainingMs != null && timerBaseNs != null &&
                    event.monotonicTimeNs - timerBaseNs < timerRemainingMs * 1_000_000
                ) {
                    // The remaining time is rounded up to whole ticks. With timerBase 10 and 1050
                    // ms left, (1050 + 99) / 100 = 11 gives deadline 21, so an event at delta 21
                    // or later is moved to 20.
                    val deadline = timerBase + (timerRemainingMs + 99) / 100
                    if (delta >= deadline) {
                        // There must be a tick below the deadline that is still at or above the
                        // previous event's tick.
                        require(deadline > 0 && previousTicks < deadline)
                        delta = (deadline - 1).toInt()
                    }
                }

                // Ticks must not decrease, which also guards against a clamp pulling a delta
                // backwards.
                require(delta >= previousTicks)
                words += encode(packedCommand, delta)

                // Kind 6 starts timer tracking at this tick. A null remaining time leaves tracking
                // incomplete, so no clamp applies.
                if (packedCommand.kind == 6) {
                    timerBase = delta
                    timerBaseNs = event.monotonicTimeNs
                    timerRemainingMs = projectionRemainingMs
                } else if (packedCommand.kind == 7 || packedCommand.kind == 9) {
                    timerBase = null
                    timerRemainingMs = null
                    timerBaseNs = null
                }

                previousNs = event.monotonicTimeNs
                previousTicks = delta
            }
            words.toIntArray()
        } catch (e: Exception) {
            intArrayOf()
        }
    }

    private fun CborValue.readUInt(key: String): Long =
        (find(key) as CborValue.UIntValue).value.toLong()

    private fun CborValue.readBool(key: String): Boolean =
        (find(key) as CborValue.BoolValue).value

    /**
     * Only the low 7 bits are used. An index out of range or pointing to a null entry raises an
     * error.
     */
    fun decode(word: Int): PackedMatCommand =
        matCommands.getOrNull(word and 0x7f) ?: error("Unknown packed mat event")

    /**
     * Commands match on kind plus the fields listed per kind. Kind 19 is keyed as 16, so both map
     * to the same entry.
     */
    private fun PackedMatCommand.key(): List<Any> {
        val commandKind = if (kind == 19) 16 else kind
        val extra = when (kind) {
            2 -> listOf(corner, scoring)
            3 -> listOf(corner, choice)
            15, 16, 19 -> listOf(timer)
            1, 10, 11, 12, 13 -> listOf(corner)
            17 -> listOf(under_protest)
            else -> emptyList()
        }
        return listOf(commandKind) + extra
    }

    // A word holds the delta ticks above a 7-bit index into matCommands.
    fun encode(c: PackedMatCommand, deltaDs: Int): Int {
        // A command is rejected if it carries an occurred time, is kind 16 or 19 without
        // can_continue, is kind 20 with scoring other than 11, or is kind 10 with under 2000 ms
        // observed.
        val immediate =
            deltaDs in 0..MAX_DELTA_DS &&
                c.occurred_monotonic_ns == null &&
                (!(c.kind in listOf(16, 19)) || c.can_continue) &&
                (c.kind != 20 || c.scoring == 11) &&
                (c.kind != 10 || c.pin_observed_ms >= 2_000)
        require(immediate) { "Command requires the signed journal" }
        if (c.kind == 15) {
            require(!((c.timer in 5..6) && !c.infraction_caused)) { "Command requires the signed journal" }
            require(!((c.timer in 7..8) && !c.healthcare_present)) { "Command requires the signed journal" }
        }
        val index = matCommands.indexOfFirst { it != null && it.key() == c.key() }
        // Index 0 is rejected just like a missing match (-1).
        require(index > 0) { "Unsupported atomic command" }
        // With delta 3 and index 5, the word is 3 * 128 + 5 = 389.
        return (deltaDs shl 7) or index
    }
}
