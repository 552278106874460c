package org.privelor.app.matside

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

object QrCameraPreviewMath {
    private val fallbackFrameSize = CameraFrameSize(width = 640, height = 480)

    data class CameraFrameSize(
        val width: Int,
        val height: Int,
    ) {
        init {
            // Positive sides keep aspectRatio and the ln in streamCost free of division by zero
            // and log of zero.
            require(width > 0 && height > 0) { "Camera frame dimensions must be positive: ${width}x$height" }
        }

        val maxDim: Int get() = max(width, height)
        val minDim: Int get() = min(width, height)
        // Always >= 1 whatever the orientation, so 720x1280 and 1280x720 cost the same.
        val aspectRatio: Double get() = maxDim.toDouble() / minDim.toDouble()
    }

    data class ScannerStreamSelection(
        val preview: CameraFrameSize,
        val analysis: CameraFrameSize,
    )

    /**
     * Cost is zero for a square frame whose short edge is 720. The log term makes halving and
     * doubling equally costly: 360 and 1440 both add ln 2 ≈ 0.69. For example, 1280x720 costs
     * 0.78*1.5 ≈ 1.17, while 640x480 costs 0.5 + 0.41 ≈ 0.91, so the smaller frame wins.
     */
    private fun streamCost(
        size: CameraFrameSize,
        targetAspect: Double = 1.0,
        targetMinDim: Double = 720.0,
    ): Double = abs(size.aspectRatio - targetAspect) * 1.5 + abs(ln(size.minDim / targetMinDim))

    /**
     * Chooses matched preview/analysis sizes for QR scanning.
     *
     * Preference order:
     * 1. Same size present in both pools, within the practical 640..1440 long-edge band.
     * 2. Any shared size up to 1920 long edge.
     * 3. Best preview in the supported 640..1920 band plus best analysis in the practical 480..1440 band.
     */
    fun chooseScannerStreams(
        previewSizes: List<CameraFrameSize>,
        yuvSizes: List<CameraFrameSize>,
    ): ScannerStreamSelection {
        /**
         * Data class equality removes duplicate sizes before they are filtered and ranked.
         */
        val preview = previewSizes.distinct()
        val yuv = yuvSizes.distinct()
        /**
         * If only one list is empty, the later tiers still pick a size, with the fallback filling
         * the empty side.
         */
        if (preview.isEmpty() && yuv.isEmpty()) {
            return ScannerStreamSelection(
                preview = fallbackFrameSize,
                analysis = fallbackFrameSize,
            )
        }

        val yuvSet = yuv.toHashSet()
        /**
         * Keeps previewSizes order, so minBy ties go to the size listed earlier.
         */
        val commonSizes = preview.filter { it in yuvSet }

        val commonInPracticalBand = commonSizes.filter { size ->
            val longEdge = size.maxDim
            longEdge in 640..1440 && size.minDim >= 480
        }
        if (commonInPracticalBand.isNotEmpty()) {
            val chosen = commonInPracticalBand.minBy { streamCost(it) }
            return ScannerStreamSelection(preview = chosen, analysis = chosen)
        }

        /**
         * Also admits shared sizes below the practical band, such as 320x240.
         */
        val commonUpTo1920 = commonSizes.filter { it.maxDim <= 1920 }
        if (commonUpTo1920.isNotEmpty()) {
            val chosen = commonUpTo1920.minBy { streamCost(it) }
            return ScannerStreamSelection(preview = chosen, analysis = chosen)
        }

        /**
         * When no size is in the band, the whole list is ranked instead.
         */
        val previewPool = preview.filter { it.maxDim in 640..1920 }.ifEmpty { preview }
        val chosenPreview = previewPool.minByOrNull { streamCost(it) } ?: fallbackFrameSize

        val analysisPool = yuv.filter { it.maxDim in 480..1440 }.ifEmpty { yuv }
        val chosenAnalysis = analysisPool.minByOrNull {
            // Ranks analysis sizes against the chosen preview's aspect, not a square, so both
            // frames have the same shape. If yuvSizes is empty, analysis reuses the preview size.
            streamCost(it, targetAspect = chosenPreview.aspectRatio)
        } ?: chosenPreview

        return ScannerStreamSelection(
            preview = chosenPreview,
            analysis = chosenAnalysis,
        )
    }

    /**
     * Computes the square scanner preview size from the window metrics.
     */
    fun computeScannerSquareSizePx(
        windowWidthPx: Int,
        windowHeightPx: Int,
        horizontalMarginPx: Int,
        verticalChromePx: Int,
        minSizePx: Int,
        maxSizePx: Int,
    ): Int {
        val minSize = minSizePx.coerceAtLeast(1)
        // Raising max to at least min stops coerceIn from throwing when the caller passes max <
        // min.
        val maxSize = maxSizePx.coerceAtLeast(minSize)
        // For example, a 1080x2400 window with a 64 margin and 600 of chrome gives min(1016, 1800)
        // = 1016, before clamping.
        val widthBound = (windowWidthPx - horizontalMarginPx).coerceAtLeast(minSize)
        val heightBound = (windowHeightPx - verticalChromePx).coerceAtLeast(minSize)
        return minOf(widthBound, heightBound).coerceIn(minSize, maxSize)
    }

    /**
     * Returns a 3x3 transformation matrix (row-major FloatArray of 9) that implements
     * center-crop scaling: the camera frame is scaled to *fill* the view while
     * preserving aspect ratio, so excess is cropped symmetrically around the view center.
     *
     * All coordinate parameters ([viewWidth], [viewHeight], [displayRotation]) are assumed
     * to be consistent dimensions of the same display surface at the same moment.
     *
     * @param displayRotation One of [DISPLAY_ROTATION_0], [DISPLAY_ROTATION_90],
     *   [DISPLAY_ROTATION_180], [DISPLAY_ROTATION_270].
     */
    fun computeCenterCropMatrixValues(
        viewWidth: Int,
        viewHeight: Int,
        bufferSize: CameraFrameSize,
        sensorOrientationDegrees: Int,
        displayRotation: Int,
    ): FloatArray {
        // A zero view size would divide by zero in the scale below.
        if (viewWidth <= 0 || viewHeight <= 0) {
            // Identity fallback for a view without a size.
            return floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
        }

        val vw = viewWidth.toFloat()
        val vh = viewHeight.toFloat()
        val cx = vw * 0.5f
        val cy = vh * 0.5f

        // Camera frame dimensions after accounting for the sensor orientation.
        val normalizedOrientation = ((sensorOrientationDegrees % 360) + 360) % 360
        val sensorRotated = normalizedOrientation == 90 || normalizedOrientation == 270
        val bufW = if (sensorRotated) bufferSize.height.toFloat() else bufferSize.width.toFloat()
        val bufH = if (sensorRotated) bufferSize.width.toFloat() else bufferSize.height.toFloat()

        // Which frame dimension corresponds to the view's X/Y axis depends on display rotation.
        // The display rotation determines how the sensor frame is oriented in view space.
        val normalizedDisplayRotation = ((displayRotation % 4) + 4) % 4
        val displayRotated =
            normalizedDisplayRotation == DISPLAY_ROTATION_90 || normalizedDisplayRotation == DISPLAY_ROTATION_270
        // "viewFrameW/H" = the frame dimensions as seen in view space.
        val viewFrameW = if (displayRotated) bufH else bufW
        val viewFrameH = if (displayRotated) bufW else bufH

        // Scale to fill: the larger ratio ensures no gaps remain after scaling.
        val scale = max(vw / viewFrameW, vh / viewFrameH)

        // Per-axis scale of the frame relative to the view.
        val scaleX = scale * (bufW / vw)
        val scaleY = scale * (bufH / vh)

        // Each matrix scales about the view center (cx, cy), with the axes
        // swapped and/or flipped according to the display rotation.
        return when (normalizedDisplayRotation) {
            DISPLAY_ROTATION_0 -> {
                // Scale only, about the view center.
                floatArrayOf(
                    scaleX, 0f, cx - scaleX * cx,
                    0f, scaleY, cy - scaleY * cy,
                    0f, 0f, 1f,
                )
            }

            DISPLAY_ROTATION_90 -> {
                // Axes swapped:
                //   fx = cx + scaleY * (vy - cy)
                //   fy = cy - scaleX * (vx - cx)
                floatArrayOf(
                    0f, scaleY, cx - scaleY * cy,
                    -scaleX, 0f, cy + scaleX * cx,
                    0f, 0f, 1f,
                )
            }

            DISPLAY_ROTATION_180 -> {
                // Both axes flipped about the view center:
                //   fx = cx - scaleX * (vx - cx),  fy = cy - scaleY * (vy - cy)
                floatArrayOf(
                    -scaleX, 0f, cx + scaleX * cx,
                    0f, -scaleY, cy + scaleY * cy,
                    0f, 0f, 1f,
                )
            }

            else -> { // DISPLAY_ROTATION_270
                // Axes swapped:
                //   fx = cx - scaleY * (vy - cy)
                //   fy = cy + scaleX * (vx - cx)
                floatArrayOf(
                    0f, -scaleY, scaleY * cy + cx,
                    scaleX, 0f, cy - scaleX * cx,
                    0f, 0f, 1f,
                )
            }
        }
    }

    /**
     * Maps a view point [(x, y)] through a 9-element row-major 3x3 matrix.
     * Uses the affine approximation: [x', y'] = [m0*x + m1*y + m2, m3*x + m4*y + m5]
     */
    fun mapPoint(matrixValues: FloatArray, x: Float, y: Float): Pair<Float, Float> {
        // Only the first two rows are read. The bottom row is ignored, so there is no perspective
        // divide.
        require(matrixValues.size == 9) { "Expected 9 matrix values, got ${matrixValues.size}" }
        val mappedX = matrixValues[0] * x + matrixValues[1] * y + matrixValues[2]
        val mappedY = matrixValues[3] * x + matrixValues[4] * y + matrixValues[5]
        return mappedX to mappedY
    }

    const val DISPLAY_ROTATION_0 = 0   // Surface.ROTATION_0
    const val DISPLAY_ROTATION_90 = 1  // Surface.ROTATION_90
    const val DISPLAY_ROTATION_180 = 2 // Surface.ROTATION_180
    const val DISPLAY_ROTATION_270 = 3 // Surface.ROTATION_270
}
