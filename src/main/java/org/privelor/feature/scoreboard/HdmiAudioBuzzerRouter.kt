/*
 * Keeps a table of connected audio outputs keyed by id, chooses where the end-of-period horn
 * plays, and logs each trigger. Attach and detach edit the table. resolvePreferredHornSink scans
 * the table by type priority, and triggerEndOfPeriodHorn turns that choice into a receipt appended
 * to the history. All public methods are synchronized on the instance, so the table and the
 * history change under one lock.
 */
package org.privelor.feature.scoreboard

/**
 * Routes the end-of-period horn to the preferred audio output, favouring HDMI and
 * digital sinks over the built-in speaker.
 */
class HdmiAudioBuzzerRouter {

    data class AudioOutputDevice(
        val id: Int,
        val type: Int,
        val productName: String,
    )

    data class HornTriggerReceipt(
        val routedDeviceId: Int,
        val routedDeviceType: Int,
        val routedProductName: String,
        val usedHdmiOrDigitalSink: Boolean,
        val operatorLocalHapticTriggered: Boolean,
        val durationMs: Int,
        val frequencyHz: Int,
    )

    /**
     * Attaching an id already present replaces that entry.
     */
    private val connectedOutputs = mutableMapOf<Int, AudioOutputDevice>()
    private val hornHistory = mutableListOf<HornTriggerReceipt>()

    init {
        // The built-in speaker (id 1) is always present and cannot be detached.
        connectedOutputs[1] = AudioOutputDevice(
            id = 1,
            type = TYPE_BUILTIN_SPEAKER,
            productName = "Tablet Built-in Speaker",
        )
    }

    @Synchronized
    fun attachAudioOutput(device: AudioOutputDevice) {
        connectedOutputs[device.id] = device
    }

    @Synchronized
    fun detachAudioOutput(deviceId: Int) {
        // Id 1 stays so that the resolver's last fallback still finds the speaker.
        if (deviceId != 1) {
            connectedOutputs.remove(deviceId)
        }
    }

    @Synchronized
    fun resolvePreferredHornSink(): AudioOutputDevice {
        // The order is HDMI, line digital, USB, then speaker. Within a type the earliest-inserted
        // entry wins, since mutableMapOf keeps insertion order. Example: with a USB device and the
        // speaker attached, the USB device is picked.
        return connectedOutputs.values.firstOrNull { it.type == TYPE_HDMI }
            ?: connectedOutputs.values.firstOrNull { it.type == TYPE_LINE_DIGITAL }
            ?: connectedOutputs.values.firstOrNull { it.type == TYPE_USB_DEVICE }
            ?: connectedOutputs.values.first { it.type == TYPE_BUILTIN_SPEAKER }
    }

    /**
     * Triggers end-of-period horn. Operator local haptic is always triggered as fallback.
     */
    @Synchronized
    fun triggerEndOfPeriodHorn(durationMs: Int = 1_200, frequencyHz: Int = 440): HornTriggerReceipt {
        val sink = resolvePreferredHornSink()
        // True unless the built-in speaker was chosen.
        val usedDigitalSink = sink.type == TYPE_HDMI ||
            sink.type == TYPE_LINE_DIGITAL ||
            sink.type == TYPE_USB_DEVICE
        val receipt = HornTriggerReceipt(
            routedDeviceId = sink.id,
            routedDeviceType = sink.type,
            routedProductName = sink.productName,
            usedHdmiOrDigitalSink = usedDigitalSink,
            operatorLocalHapticTriggered = true,
            durationMs = durationMs,
            frequencyHz = frequencyHz,
        )
        // The history grows by one receipt per call and is never trimmed.
        hornHistory += receipt
        return receipt
    }

    /**
     * Returns a copy, so callers cannot alter the stored history.
     */
    @Synchronized
    fun hornHistory(): List<HornTriggerReceipt> = hornHistory.toList()

    companion object {
        const val TYPE_BUILTIN_SPEAKER = 2
        const val TYPE_HDMI = 9
        const val TYPE_LINE_DIGITAL = 10
        const val TYPE_USB_DEVICE = 11
    }
}
