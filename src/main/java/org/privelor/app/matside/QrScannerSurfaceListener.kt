/*
 * Ties the camera lifecycle to the texture view's surface. When the surface becomes available, it
 * applies the preview transform for the surface size, then opens the camera that activeCameraIndex
 * selects from cameraIds. All shared holders and flags are passed on to that call. A size change
 * only re-applies the transform. When the surface is destroyed, the session, device and image
 * reader are closed. The Ref holders are shared with the other scanner callbacks, so each one sees
 * the device and session the others set.
 */
package org.privelor.app.matside

import android.view.TextureView
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class QrScannerSurfaceListener(
    private val textureView: TextureView,
    private val activePreviewSize: Ref.ObjectRef<org.privelor.app.matside.QrCameraPreviewMath.CameraFrameSize?>,
    private val activeSensorOrientation: Ref.IntRef,

    private val activity: ScorekeeperActivity,
    private val cameraHandler: Ref.ObjectRef<android.os.Handler?>,

    private val cameraIds: Array<String>,
    private val activeCameraIndex: Ref.IntRef,

    private val imageReader: Ref.ObjectRef<android.media.ImageReader?>,
    private val cameraManager: android.hardware.camera2.CameraManager,
    private val statusHint: android.widget.TextView,
    private val captureSession: Ref.ObjectRef<android.hardware.camera2.CameraCaptureSession?>,
    private val cameraDevice: Ref.ObjectRef<android.hardware.camera2.CameraDevice?>,

    private val decodedOnce: AtomicBoolean,
    private val dialogRef: Ref.ObjectRef<android.app.AlertDialog?>,
    private val onApplied: () -> Unit,
    private val scannerClosed: AtomicBoolean,
) : TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(st: android.graphics.SurfaceTexture, w: Int, h: Int) {

        applyPreviewTransform(textureView, activePreviewSize, activeSensorOrientation, activity, w, h)

        openSelectedCamera(textureView, cameraHandler, cameraIds, activeCameraIndex, activity, activePreviewSize, imageReader, cameraManager, statusHint, captureSession, cameraDevice, activeSensorOrientation, decodedOnce, dialogRef, onApplied, scannerClosed)

    }

    override fun onSurfaceTextureSizeChanged(st: android.graphics.SurfaceTexture, w: Int, h: Int) {

        applyPreviewTransform(textureView, activePreviewSize, activeSensorOrientation, activity, w, h)

    }

    override fun onSurfaceTextureDestroyed(st: android.graphics.SurfaceTexture): Boolean {

        closeCameraSession(activity, captureSession, cameraDevice, imageReader)

        // Returning true lets TextureView release the SurfaceTexture itself, so nothing may draw
        // to it after this call.
        return true

    }

    override fun onSurfaceTextureUpdated(st: android.graphics.SurfaceTexture) {}

}
