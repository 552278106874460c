/*
 * Re-syncs the scanner viewport whenever a display changes, by passing the frame, reticle, texture
 * view, shared preview size and sensor orientation to syncScannerViewportSize. Display additions
 * and removals are ignored.
 */
package org.privelor.app.matside

import android.view.TextureView
import kotlin.jvm.internal.Ref

internal class QrScannerDisplayListener(
    private val previewFrame: android.widget.FrameLayout,
    private val targetReticle: android.view.View,
    private val activity: ScorekeeperActivity,
    private val textureView: TextureView,
    private val activePreviewSize: Ref.ObjectRef<org.privelor.app.matside.QrCameraPreviewMath.CameraFrameSize?>,
    private val activeSensorOrientation: Ref.IntRef,
) : android.hardware.display.DisplayManager.DisplayListener {

    override fun onDisplayChanged(displayId: Int) {

        syncScannerViewportSize(previewFrame, targetReticle, activity, textureView, activePreviewSize, activeSensorOrientation)

    }

    override fun onDisplayAdded(displayId: Int) {}

    override fun onDisplayRemoved(displayId: Int) {}

}
