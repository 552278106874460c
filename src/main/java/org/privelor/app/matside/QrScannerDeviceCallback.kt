/*
 * Handles the camera device opening, disconnecting or failing. On open it stores the device in the
 * shared holder and builds one preview request that feeds both the preview surface and the image
 * reader. It then starts a session whose callbacks run on bgHandler and whose setup continues in
 * QrScannerSessionCallback. Failures leave the holder empty and are reported on statusHint through
 * activity.handler.
 */
package org.privelor.app.matside

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.SessionConfiguration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class QrScannerDeviceCallback(
    private val scannerClosed: AtomicBoolean,
    private val cameraDevice: Ref.ObjectRef<android.hardware.camera2.CameraDevice?>,
    private val previewSurface: android.view.Surface,
    private val reader: android.media.ImageReader,

    private val activity: ScorekeeperActivity,
    private val bgHandler: android.os.Handler,
    private val captureSession: Ref.ObjectRef<android.hardware.camera2.CameraCaptureSession?>,
    private val statusHint: android.widget.TextView,
) : CameraDevice.StateCallback() {

    override fun onOpened(camera: CameraDevice) {
        // The scanner may close while the open is still pending, so the late device is closed here
        // rather than stored where nothing would release it.
        if (scannerClosed.get()) {
            camera.close()
            return
        }
        cameraDevice.element = camera
        try {
            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            builder.addTarget(previewSurface)
            builder.addTarget(reader.surface)
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            // A request may only target surfaces the session was configured with, so both surfaces
            // are listed as outputs.
            val outputs = listOf(
                android.hardware.camera2.params.OutputConfiguration(previewSurface),
                android.hardware.camera2.params.OutputConfiguration(reader.surface),
            )
            camera.createCaptureSession(
                SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    outputs,
                    { command -> bgHandler.post(command) },
                    QrScannerSessionCallback(scannerClosed, captureSession, builder, bgHandler, activity, statusHint),
                ),
            )
        } catch (e: Exception) {
            activity.handler.post { statusHint.text = "Camera error: ${e.message}" }
        }
    }

    override fun onDisconnected(camera: CameraDevice) {
        // A close that throws is ignored, and the holder is still cleared so no disconnected
        // device stays reachable.
        runCatching { camera.close() }
        cameraDevice.element = null
    }

    override fun onError(camera: CameraDevice, error: Int) {
        runCatching { camera.close() }
        cameraDevice.element = null
        activity.handler.post {
            statusHint.text = "Camera unavailable (code $error). Use Wi-Fi Auto-Find below."
        }
    }

}
