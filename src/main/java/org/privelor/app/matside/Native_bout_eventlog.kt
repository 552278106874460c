/*
 * Converts a list of signed mat events into a packed int array. The array starts with a header:
 * the first event's audit time in whole seconds, then an encoded default command at tick 0. After
 * that comes one encoded command per event, and a scoring action that auto-starts the clock adds a
 * start command first. Ticks are counted from the first event's monotonic time. While a clock is
 * running, scoring and fall commands that were raised before its expiry are pulled back in front
 * of the expiry tick. Any failed check, cast or lookup, and any unknown event type, yields an
 * empty array.
 */
package org.privelor.app.matside

import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.MatEventlog
import org.privelor.core.protocol.PackedMatCommand
import org.privelor.core.protocol.SignedEvent
import org.privelor.core.rules.ChoiceDecision
import org.privelor.core.rules.ScoringActionType
import org.privelor.core.rules.TimerKind
import org.privelor.core.rules.WrestlerCorner

fun nativeBoutEventlog(events: List<SignedEvent>): IntArray {
    if (events.isEmpty()) return intArrayOf()
    return try {
        val first = events.first()
        val monotonic = first.monotonicTimeNs
        // The seconds value must fit in an unsigned 32-bit range. The toInt below keeps the raw
        // bits, so a value above Int.MAX_VALUE is stored as a negative int.
        require(first.auditTimeMs / 1_000L in 0..UInt.MAX_VALUE.toLong())
        val output = mutableListOf(
            (first.auditTimeMs / 1_000L).toInt(),
            MatEventlog.encode(PackedMatCommand(), 0),
        )
        // Event monotonic times and output ticks must both be non-decreasing. The three actual*
        // values describe the running clock, and clamping applies only while all three are
        // non-null.
        var lastMonotonicNs = monotonic
        var lastTicks = 0
        var actualStartTicks: Int? = null
        var actualClockRemainingMs: Long? = null
        var actualStartMonotonicNs: Long? = null
        for (event in events) {
            // Every event must share the first event's match and boot ids.
            require(event.matchId == first.matchId && event.bootId == first.bootId && event.monotonicTimeNs >= lastMonotonicNs)
            var ticks = MatEventlog.deltaTicks(monotonic, event.monotonicTimeNs)
            val payload = when (val value = event.payload) {
                is CborValue.BytesValue -> DeterministicCbor.decode(value.bytes).getOrThrow()
                else -> value
            }
            val command = when (event.eventType) {
                "MATCH_CONFIRM_RESULT" -> PackedMatCommand(
                    kind = 0x11,
                    under_protest = nativeBoutEventlogFlag(payload, "under_protest"),
                )
                "MATCH_SCORING_ACTION" -> {
                    // If the public state does not report bout_ended as true, including when that
                    // flag is absent, a score gap of 15 or more rejects the whole log. For
                    // example, 16 to 1 gives a gap of 15 and an empty result.
                    val terminal = payload.find("public_state")
                    if (terminal != null) {
                        val terminalEnded = terminal.find("bout_ended") as? CborValue.BoolValue
                        if (terminalEnded?.value != true) {
                            val red = (terminal.find("red_score") as CborValue.UIntValue).value.toLong()
                            val green = (terminal.find("green_score") as CborValue.UIntValue).value.toLong()
                            require(kotlin.math.abs(red - green) < 15) {
                                "Deferred technical fall requires native journal"
                            }
                        }
                    }
                    // The start command is written at the same tick, ahead of the scoring command,
                    // and it opens the clock window from this event's remaining clock.
                    if (nativeBoutEventlogFlag(payload, "auto_start_clock")) {
                        output += MatEventlog.encode(PackedMatCommand(6), ticks)
                        actualStartTicks = ticks
                        actualClockRemainingMs = (payload.find("public_state")?.find("clock_remaining_ms") as? CborValue.UIntValue)?.value?.toLong()
                        actualStartMonotonicNs = event.monotonicTimeNs
                    }
                    PackedMatCommand(2, nativeBoutEventlogCorner(payload, "actor"), ScoringActionType.valueOf(nativeBoutEventlogText(payload, "action")).code)
                }
                "MATCH_PERIOD_CHOICE" -> PackedMatCommand(3, nativeBoutEventlogCorner(payload, "chooser"), choice = ChoiceDecision.valueOf(nativeBoutEventlogText(payload, "decision")).code)
                "MATCH_ADVANCE_PERIOD" -> PackedMatCommand(9)
                "MATCH_DISK_TOSS" -> PackedMatCommand(1, nativeBoutEventlogCorner(payload, "actor"))
                "MATCH_CLOCK_TOGGLE" -> PackedMatCommand(
                    kind = when (nativeBoutEventlogText(payload, "clock_action")) { "START" -> 6; "STOP" -> 7; else -> error("Unknown clock action") },
                )
                "MATCH_ENDING_ACTION" -> PackedMatCommand(
                    kind = when (nativeBoutEventlogText(payload, "ending_type")) { "FALL" -> 10; "INJURY_DEFAULT" -> 11; "FORFEIT" -> 12; "MEDICAL_FORFEIT" -> 13; else -> error("Unsupported ending") },
                    corner = nativeBoutEventlogCorner(payload, "actor"),
                    pin_observed_ms = if (nativeBoutEventlogText(payload, "ending_type") == "FALL") nativeBoutEventlogNumber(payload, "fall_time_ms").coerceAtLeast(2_000L) else 0L,
                )
                "MATCH_MEDICAL_DECISION" -> PackedMatCommand(
                    kind = if (nativeBoutEventlogFlag(payload, "start")) 15 else 16,
                    timer = TimerKind.valueOf(nativeBoutEventlogText(payload, "timer")).code,
                    can_continue = nativeBoutEventlogFlag(payload, "can_continue"),
                    healthcare_present = nativeBoutEventlogFlag(payload, "healthcare_present"),
                    infraction_caused = nativeBoutEventlogFlag(payload, "infraction_caused"),
                )
                else -> return intArrayOf()
            }
            val completedClock = payload.find("public_state")?.find("clock_remaining_ms") as? CborValue.UIntValue
            // Events raised while the clock was still running are kept before the clock's expiry tick.
            if (
                command.kind in listOf(2, 10) &&
                actualStartTicks != null && actualClockRemainingMs != null && actualStartMonotonicNs != null &&
                event.monotonicTimeNs - actualStartMonotonicNs < actualClockRemainingMs * 1_000_000L
            ) {
                // Remaining milliseconds are rounded up to whole hundreds. For example, a start at
                // tick 50 with 1,250 ms left gives an expiry of 50 + 13 = 63, so a qualifying
                // event computed at tick 65 is written at tick 62.
                val expiryTicks = actualStartTicks + (actualClockRemainingMs + 99L) / 100L
                if (ticks >= expiryTicks) {
                    // Clamping fails if an earlier event already sits at or past the expiry, so
                    // ticks never go backwards.
                    require(expiryTicks > 0 && lastTicks < expiryTicks)
                    ticks = (expiryTicks - 1).toInt()
                }
            }
            require(ticks >= lastTicks); lastTicks = ticks
            output += MatEventlog.encode(command, ticks)
            lastMonotonicNs = event.monotonicTimeNs
            // A start command re-opens the window using this event's clock_remaining_ms. If that
            // value is absent, the remaining time is null and no clamping happens. A stop (7) or a
            // period advance (9) closes the window.
            if (command.kind == 6) {
                actualStartTicks = ticks
                actualStartMonotonicNs = event.monotonicTimeNs
                actualClockRemainingMs = completedClock?.value?.toLong()
            } else if (command.kind == 7 || command.kind == 9) {
                actualStartTicks = null
                actualClockRemainingMs = null
                actualStartMonotonicNs = null
            }
        }
        output.toIntArray()
    } catch (e: Exception) {
        intArrayOf()
    }
}

/**
 * A missing key or a value of the wrong type throws here, and the outer catch turns that into an
 * empty result.
 */
private fun nativeBoutEventlogText(value: CborValue, key: String): String = (value.find(key) as CborValue.TextValue).value
/**
 * A missing or non-boolean flag reads as false.
 */
private fun nativeBoutEventlogFlag(value: CborValue, key: String): Boolean = (value.find(key) as? CborValue.BoolValue)?.value ?: false
private fun nativeBoutEventlogNumber(value: CborValue, key: String): Long = (value.find(key) as CborValue.UIntValue).value.toLong()
private fun nativeBoutEventlogCorner(value: CborValue, key: String): Int = WrestlerCorner.valueOf(nativeBoutEventlogText(value, key)).code
