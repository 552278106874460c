/*
 * Rescales registered text by a factor taken from the measured size, then measures as a normal
 * LinearLayout.
 */
package org.privelor.app.matside

import android.util.TypedValue
import android.widget.LinearLayout
import kotlin.ranges.coerceIn

/**

 * LinearLayout that re-scales the activity's registered text views to fit
 * the measured width and height.
 */
internal class ScorekeeperControlsLayout(
    private val activity: ScorekeeperActivity
) : LinearLayout(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // A zero width or height skips rescaling, so the text keeps its previous size.
        if (w > 0 && h > 0) {
            val dm = resources.displayMetrics
            val wDp = w / dm.density
            val hDp = h / dm.density
            // Example: at 360x640dp the factor is min(640/520≈1.23, 360/390≈0.92) ≈ 0.92, so a
            // 20sp base becomes about 18.5sp.
            val k = minOf(hDp / 520f, wDp / 390f).coerceIn(0.68f, 1.15f)
            for ((tv, baseSp) in activity.scaledTextViews) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseSp * k)
            }
        }
        // Sizes are set before super.onMeasure, so the children measure with the new text sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
