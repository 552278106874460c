/*
 * Plays synthesized horn blasts through the best available audio output and keeps a router's
 * output registry in step with the devices Android reports. A device callback, registered on the
 * main thread in init and removed by close, resyncs the registry whenever outputs appear or
 * disappear. syncAudioOutputs maps each supported output to a router type, attaches it, and
 * returns the highest-ranked device. Each horn method syncs first, gets a receipt from the router,
 * synthesizes 16-bit mono PCM, and hands both to dispatchPcmAndHaptics, which plays a one-shot
 * static AudioTrack on the preferred device and schedules its cleanup on the main handler.
 */
package org.privelor.app.matside

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRouting
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.VibratorManager
import android.util.Log
import kotlin.math.sin
import org.privelor.feature.scoreboard.HdmiAudioBuzzerRouter

/**
 * Proactive host audio routing for end-horns.
 *
 * Creates a dedicated [AudioTrack] per blast, forces it toward the highest-priority
 * sink that is actually present (HDMI / digital line / USB-C vs phone speaker).
 * [AudioTrack.setPreferredDevice] requests the sink and focus is requested
 * `GAIN_TRANSIENT_MAY_DUCK` with [AudioAttributes] USAGE_MEDIA.
 *
 * Mapped device types: 2 = phone speaker, 9 = HDMI, 10 = digital line, 11 = USB-C.
 */
class MatsideAudioOutputEngine(
    private val context: Context,
    private val routerProvider: () -> HdmiAudioBuzzerRouter,
) {
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val sampleRateHz = 48_000

    /**
     * Runs on mainHandler, so registry updates from device changes happen on the main thread.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
            syncAudioOutputs()
        }

        // Removed ids are detached before the resync, because syncAudioOutputs only attaches
        // devices and would otherwise leave stale entries behind; if the router cannot be
        // obtained, nothing is detached or resynced.
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
            // Drop registry entries the OS no longer advertises
            val router = runCatching { routerProvider() }.getOrNull() ?: return
            removedDevices?.forEach { dev ->
                router.detachAudioOutput(dev.id)
            }
            syncAudioOutputs()
        }
    }

    /**
     * The initial sync fills the registry with outputs already present before any device change
     * arrives.
     */
    init {
        audioManager?.registerAudioDeviceCallback(deviceCallback, mainHandler)
        syncAudioOutputs()
    }

    /**
     * Must be called when the engine is discarded, or the callback stays registered and keeps
     * reaching the router.
     */
    fun close() {
        audioManager?.unregisterAudioDeviceCallback(deviceCallback)
    }

    /**
     * Returns the Android device for the best-ranked mapped output, or null when the audio manager
     * is missing or no output maps; a router failure only skips registration, not the ranking.
     */
    fun syncAudioOutputs(): AudioDeviceInfo? {
        val router = runCatching { routerProvider() }.getOrNull()
        val opts = audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS).orEmpty()
        var bestAndroid: AudioDeviceInfo? = null
        var bestPriority = Int.MAX_VALUE

        opts.forEach { dev ->
            val mapped = mapDeviceType(dev.type) ?: return@forEach
            // A blank or missing product name falls back to a type-based label, such as "HDMI TV
            // Audio".
            val label = dev.productName?.toString()
                ?.takeIf(String::isNotBlank)
                ?: defaultNameForType(mapped)
            router?.attachAudioOutput(
                HdmiAudioBuzzerRouter.AudioOutputDevice(
                    dev.id,
                    mapped,
                    label,
                ),
            )

            // Lower wins: with an HDMI output and the built-in speaker present, HDMI ranks 1
            // against 4, so the HDMI device is returned.
            val priority =
                when (mapped) {
                    HdmiAudioBuzzerRouter.TYPE_HDMI -> 1
                    HdmiAudioBuzzerRouter.TYPE_LINE_DIGITAL -> 2
                    HdmiAudioBuzzerRouter.TYPE_USB_DEVICE -> 3
                    HdmiAudioBuzzerRouter.TYPE_BUILTIN_SPEAKER -> 4
                    else -> 5
                }
            // The strict comparison keeps the first device seen when two share a rank.
            if (priority < bestPriority) {
                bestPriority = priority
                bestAndroid = dev
            }
        }
        return bestAndroid
    }

    /**
     * Folds several Android types into one router type, for example HDMI ARC and eARC both become
     * HDMI.
     */
    private fun mapDeviceType(androidType: Int): Int? {
        return when (androidType) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> HdmiAudioBuzzerRouter.TYPE_BUILTIN_SPEAKER
            AudioDeviceInfo.TYPE_HDMI,
            AudioDeviceInfo.TYPE_HDMI_ARC,
            AudioDeviceInfo.TYPE_HDMI_EARC,
            -> HdmiAudioBuzzerRouter.TYPE_HDMI
            AudioDeviceInfo.TYPE_LINE_DIGITAL,
            AudioDeviceInfo.TYPE_DOCK,
            AudioDeviceInfo.TYPE_AUX_LINE,
            -> HdmiAudioBuzzerRouter.TYPE_LINE_DIGITAL
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_ACCESSORY,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            -> HdmiAudioBuzzerRouter.TYPE_USB_DEVICE
            else -> null
        }
    }

    private fun defaultNameForType(mappedType: Int): String =
        when (mappedType) {
            HdmiAudioBuzzerRouter.TYPE_HDMI -> "HDMI TV Audio"
            HdmiAudioBuzzerRouter.TYPE_LINE_DIGITAL -> "Digital Line Audio"
            HdmiAudioBuzzerRouter.TYPE_USB_DEVICE -> "USB-C Digital Audio"
            else -> "Phone Speaker"
        }

    /**
     * Syncs first so the router resolves against the current registry; a null result or a thrown
     * exception yields the phone-speaker label.
     */
    fun activeAudioRouteLabel(): String {
        syncAudioOutputs()
        val preferred = runCatching { routerProvider().resolvePreferredHornSink() }.getOrNull()
            ?: return "Audio: Phone Speaker (HDMI auto-routes)"
        return when (preferred.type) {
            HdmiAudioBuzzerRouter.TYPE_HDMI,
            HdmiAudioBuzzerRouter.TYPE_LINE_DIGITAL,
            HdmiAudioBuzzerRouter.TYPE_USB_DEVICE,
            -> "Audio: HDMI/USB-C TV (${preferred.productName})"
            else -> "Audio: Phone (HDMI auto)"
        }
    }

    fun playEndOfPeriodHorn(durationMs: Int = 1_200): HdmiAudioBuzzerRouter.HornTriggerReceipt {
        val resolved = syncAudioOutputs()
        // The receipt decides the volume policy and haptics in dispatchPcmAndHaptics.
        val receipt = routerProvider().triggerEndOfPeriodHorn(durationMs, 440)
        val pcm = synthesizeArenaHornPcm(durationMs, doubleBlast = false)
        dispatchPcmAndHaptics(pcm, durationMs, resolved, receipt, "END_OF_PERIOD_HORN")
        return receipt
    }

    /**
     * Uses a fixed 1350 ms duration with the double-blast waveform.
     */
    fun playMatchEndHorn(): HdmiAudioBuzzerRouter.HornTriggerReceipt {
        val resolved = syncAudioOutputs()
        val receipt =
            routerProvider().triggerEndOfPeriodHorn(
                1_350,
                440,
            )
        val pcm = synthesizeArenaHornPcm(1_350, doubleBlast = true)
        dispatchPcmAndHaptics(pcm, 1_350, resolved, receipt, "MATCH_END_HORN")
        return receipt
    }

    /**
     * Audio failures are caught and logged, so haptics and the final log still run when playback
     * fails.
     */
    private fun dispatchPcmAndHaptics(
        pcm: ShortArray,
        durationMs: Int,
        preferredDevice: AudioDeviceInfo?,
        receipt: HdmiAudioBuzzerRouter.HornTriggerReceipt,
        tag: String,
    ) {
        var track: AudioTrack? = null
        var focus: AudioFocusRequest? = null
        try {
            audioManager?.apply {
                // Example with maxV 15 and current volume 5: a digital sink targets 15; otherwise
                // the target is max(15*3/4 = 11, 5) = 11. Because the target is never below the
                // current volume, the stream volume is only ever raised.
                val maxV = getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                val target =
                    if (receipt.usedHdmiOrDigitalSink) {
                        maxV
                    } else {
                        (maxV * 3 / 4).coerceAtLeast(getStreamVolume(AudioManager.STREAM_MUSIC))
                    }
                if (getStreamVolume(AudioManager.STREAM_MUSIC) < target && maxV > 0) {
                    runCatching { setStreamVolume(AudioManager.STREAM_MUSIC, target, 0) }
                }
            }

            // The buffer holds exactly the whole clip, since a static track must be given all its
            // data before play; 1200 ms gives 57,600 samples, so 115,200 bytes.
            val bytes = pcm.size * Short.SIZE_BYTES
            val newTrack =
                AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build(),
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRateHz)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    )
                    .setBufferSizeInBytes(bytes)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
            // Assigned before any check, so the catch block can release a track that failed later.
            track = newTrack
            if (newTrack.state == AudioTrack.STATE_UNINITIALIZED) {
                error("Audio output did not initialize")
            }

            // A rejected preference is only logged; playback continues on whatever route the
            // system picks.
            if (preferredDevice != null && !newTrack.setPreferredDevice(preferredDevice)) {
                Log.w("PriveLor", "Horn preferred audio device rejected: ${preferredDevice.productName}")
            }
            // Logs the route the system actually uses, which may differ from the requested device.
            newTrack.addOnRoutingChangedListener(
                AudioRouting.OnRoutingChangedListener { routing ->
                    val routedDevice = routing.routedDevice
                    Log.i(
                        "PriveLor",
                        "Horn actual route: kind=$tag " +
                            "device=${routedDevice?.productName} type=${routedDevice?.type}",
                    )
                },
                mainHandler,
            )
            val request =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(newTrack.audioAttributes)
                    .setOnAudioFocusChangeListener { }
                    .build()
            focus = request
            // The request result is not checked, so playback goes ahead whether or not focus is
            // granted.
            audioManager?.requestAudioFocus(request)

            newTrack.setVolume(AudioTrack.getMaxVolume())
            val written = newTrack.write(pcm, 0, pcm.size)
            if (written != pcm.size) error("Incomplete horn PCM write")
            // A static track reports STATE_NO_STATIC_DATA until data is written, so this check
            // confirms the write took effect.
            if (newTrack.state != AudioTrack.STATE_INITIALIZED) {
                error("Audio output did not enter STATE_INITIALIZED after static PCM write")
            }
            newTrack.play()
            Log.i("PriveLor", "Horn playback started: kind=$tag")
            // Cleanup waits 250 ms beyond the clip, so a 1200 ms horn is stopped and released
            // after 1450 ms, and focus is abandoned then.
            mainHandler.postDelayed(
                {
                    runCatching {
                        newTrack.stop()
                        newTrack.release()
                    }
                    audioManager?.abandonAudioFocusRequest(request)
                },
                durationMs + 250L,
            )
        } catch (exception: Exception) {
            // Undoes only what was created before the failure; a track that never started is
            // released and any focus request is abandoned.
            track?.let { runCatching { it.release() } }
            focus?.let { audioManager?.abandonAudioFocusRequest(it) }
            Log.e("PriveLor", "Horn audio playback failed: ${exception.message}")
        }

        // Vibrates for 400 ms only when the receipt asks for local haptics, regardless of whether
        // audio played.
        if (receipt.operatorLocalHapticTriggered) {
            runCatching {
                context.getSystemService(VibratorManager::class.java)
                    ?.defaultVibrator
                    ?.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }
        Log.i(
            "PriveLor",
            "Horn playback requested: kind=$tag preferred_device=${receipt.routedProductName} " +
                "type=${receipt.routedDeviceType} hdmi=${receipt.usedHdmiOrDigitalSink} " +
                "duration_ms=${receipt.durationMs}",
        )
    }

    private fun synthesizeArenaHornPcm(
        durationMs: Int,
        doubleBlast: Boolean,
    ): ShortArray {
        // For 1200 ms: 57,600 samples, a 720-sample attack ramp and a 1,440-sample release ramp.
        val samples = sampleRateHz * durationMs / 1_000
        val pcm = ShortArray(samples)
        val attack = sampleRateHz * 15 / 1_000
        val release = sampleRateHz * 30 / 1_000
        // The double-blast gap covers 38% to 48% of the clip; for 1350 ms that is samples 24,624
        // up to 31,104, which are silenced.
        val gapStart = samples * 38 / 100
        val gapEnd = samples * 48 / 100
        for (index in pcm.indices) {
            if (doubleBlast && index in gapStart until gapEnd) {
                pcm[index] = 0
                continue
            }
            val time = index.toDouble() / sampleRateHz.toDouble()
            val carrier =
                sin(1_382.300_767_579_509 * time) * 0.42 +
                    sin(2_764.601_535_159_018 * time) * 0.38 +
                    sin(3_483.209_438_741_147 * time) * 0.24 +
                    sin(4_142.189_913_758_142 * time) * 0.18
            // tanh keeps the summed partials, which can peak near 1.22 before the 2.30 gain,
            // strictly inside -1 to 1, giving a saturated tone.
            val saturated = kotlin.math.tanh(carrier * 2.30)
            // Linear fade in and out: index 360 gets 0.5 during the attack, and the last sample of
            // a 1200 ms clip gets 1/1440.
            val envelope =
                when {
                    index < attack -> index / attack.toDouble()
                    index > samples - release -> (samples - index) / release.toDouble()
                    else -> 1.0
                }.coerceIn(0.0, 1.0)
            // Since the saturated value stays below 1, the 31,500 scale stays inside the Short
            // range; the coerceIn is only a bound.
            pcm[index] = (saturated * envelope * 31_500.0)
                .toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
        }
        return pcm
    }
}
