/*
 * Starts the repeating preview once the capture session is configured and stores the session in
 * the shared holder so it can be closed later. A configuration failure is reported on the status
 * hint.
 */
package org.privelor.app.matside

import android.hardware.camera2.CameraCaptureSession
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class QrScannerSessionCallback(
    private val scannerClosed: AtomicBoolean,
    private val captureSession: Ref.ObjectRef<android.hardware.camera2.CameraCaptureSession?>,
    private val reqBuilder: android.hardware.camera2.CaptureRequest.Builder,
    private val bgHandler: android.os.Handler,

    private val activity: ScorekeeperActivity,
    private val statusHint: android.widget.TextView,
) : CameraCaptureSession.StateCallback() {

    override fun onConfigured(session: CameraCaptureSession) {
        // A session that finishes configuring after the scanner has closed is closed at once
        // instead of stored.
        if (scannerClosed.get()) {
            session.close()
            return
        }
        captureSession.element = session
        // If the repeating request throws, the error is swallowed, leaving the session stored but
        // not streaming.
        runCatching {
            session.setRepeatingRequest(reqBuilder.build(), null, bgHandler)
        }
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        activity.handler.post { statusHint.text = "Camera preview failed. Use Wi-Fi Auto-Find below." }
    }

}
