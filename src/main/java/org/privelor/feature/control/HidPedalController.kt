package org.privelor.feature.control

import java.util.HashMap
import java.util.UUID

import org.privelor.core.protocol.ProtocolResult
import org.privelor.core.rules.ScoringActionType
import org.privelor.core.rules.WrestlerCorner

/**
 * 2-button USB HID pedal adapter. Key events are forwarded here,
 * debounced per key and dispatched to the operator control surface;
 * each event yields a receipt with the measured dispatch latency.
 */
class HidPedalController(
    private val controlSurface: OperatorControlSurface,
    /** Presses of a key within this window after its last accepted press are dropped. */
    val debounceWindowNs: Long = 16_000_000L,
) {
    data class HidDispatchReceipt(
        val keyCode: Int,
        val accepted: Boolean,
        val debouncedDuplicate: Boolean,
        val commandId: String?,
        val dispatchLatencyNs: Long,
    )

    private val lastAcceptedNsByKey = HashMap<Int, Long>()

    /**
     * Synchronized so the debounce lookup, the dispatch and the last-accepted update happen as one
     * step per key event.
     */
    @Synchronized
    fun onKeyEvent(
        keyCode: Int,
        action: Int,
        repeatCount: Int = 0,
        eventTimeMonotonicNs: Long,
        auditTimeMs: Long = eventTimeMonotonicNs / 1_000_000L,
    ): HidDispatchReceipt {
        /**
         * Key-up and auto-repeat events never dispatch, so holding a pedal down scores only once.
         */
        if (action != ACTION_DOWN || repeatCount > 0) {
            return HidDispatchReceipt(keyCode, accepted = false, debouncedDuplicate = true, commandId = null, dispatchLatencyNs = 0)
        }
        val lastAccepted = lastAcceptedNsByKey[keyCode]
        /**
         * The difference must fall in 0 until the window. With a last press at 100_000_000 ns, a
         * press at 110_000_000 is dropped and one at 116_000_000 is accepted. A press stamped
         * earlier than the last accepted one is not debounced.
         */
        if (lastAccepted != null && eventTimeMonotonicNs - lastAccepted in 0 until debounceWindowNs) {
            return HidDispatchReceipt(keyCode, accepted = false, debouncedDuplicate = true, commandId = null, dispatchLatencyNs = 0)
        }

        /**
         * Latency is taken from System.nanoTime, not from the event timestamp, so it covers only
         * the dispatch call.
         */
        val dispatchStartNs = System.nanoTime()
        /**
         * A random UUID keeps every accepted press distinct, even two presses of the same key.
         */
        val commandId = "hid-pedal-${keyCode}-${UUID.randomUUID()}"
        val result: ProtocolResult<*> = when (keyCode) {
            KEYCODE_F1 -> controlSurface.submitOrdinaryScoringTap(
                commandId = commandId,
                actor = controlSurface.matchEngine.athleteCornerForUniform(WrestlerCorner.RED),
                action = ScoringActionType.TAKEDOWN_3,
                monotonicTimeNs = eventTimeMonotonicNs,
                auditTimeMs = auditTimeMs,
            )
            KEYCODE_F2 -> controlSurface.submitOrdinaryScoringTap(
                commandId = commandId,
                actor = controlSurface.matchEngine.athleteCornerForUniform(WrestlerCorner.GREEN),
                action = ScoringActionType.TAKEDOWN_3,
                monotonicTimeNs = eventTimeMonotonicNs,
                auditTimeMs = auditTimeMs,
            )
            KEYCODE_SPACE -> controlSurface.submitToggleClock(commandId, eventTimeMonotonicNs, auditTimeMs)
            else -> return HidDispatchReceipt(keyCode, accepted = false, debouncedDuplicate = false, commandId = null, dispatchLatencyNs = 0)
        }
        /**
         * Only a successful dispatch starts a debounce window, so a press right after a rejected
         * one is still tried.
         */
        if (result.isOk()) {
            lastAcceptedNsByKey[keyCode] = eventTimeMonotonicNs
            return HidDispatchReceipt(keyCode, accepted = true, debouncedDuplicate = false, commandId = commandId, dispatchLatencyNs = System.nanoTime() - dispatchStartNs)
        }
        /**
         * A rejected dispatch still returns its command id but reports zero latency.
         */
        return HidDispatchReceipt(keyCode, accepted = false, debouncedDuplicate = false, commandId = commandId, dispatchLatencyNs = 0)
    }

    companion object {
        // `android.view.KeyEvent` constant values.
        const val ACTION_DOWN = 0
        const val ACTION_UP = 1
        const val KEYCODE_SPACE = 62
        /** Scores a takedown for the athlete in the red uniform. */
        const val KEYCODE_F1 = 131
        /** Scores a takedown for the athlete in the green uniform. */
        const val KEYCODE_F2 = 132
    }
}
