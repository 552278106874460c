/*
 * Draws a 16:9 wrestling scoreboard out of nested LinearLayouts: a header row, a main row with the
 * red corner, a centre clock column and the green corner, then two queue rows. onMeasure
 * letterboxes the view and works out a pixel scale unit from a 384×216 design grid. It uses that
 * unit to set text sizes and bar heights, and caches it in lastUnit. render copies a
 * PublicScoreboardViewModel into the labels, skips models equal to the last one, and resizes the
 * name labels with the cached unit. Score taps are live only while a callback is set, editing is
 * enabled and the last rendered bout has not ended; both setters and render recompute this.
 */
package org.privelor.app.matside

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import kotlin.math.min
import org.privelor.core.rules.PublicScoreboardViewModel
import org.privelor.core.rules.ScoreboardDisplayFormat
import org.privelor.core.rules.TimerKind
import org.privelor.core.rules.WrestlerCorner
import org.privelor.core.rules.WrestlerPosition

/**
 * 16:9 digital scoreboard.
 */
class ScoreboardView(context: Context) : LinearLayout(context) {

    /**
     * Assigning the callback recomputes tap handling on both score labels at once, so setting it
     * to null turns both off.
     */
    var onScoreClick: ((WrestlerCorner) -> Unit)? = null
        set(value) {
            field = value
            updateScoreClickAffordance()
        }

    /**
     * Enabling editing is not enough on its own: without onScoreClick the scores stay untappable.
     */
    var scoreEditingEnabled: Boolean = false
        set(value) {
            field = value
            updateScoreClickAffordance()
        }

    /**
     * Shared label style: one line, ellipsized at the end, and no font padding so scaled text
     * fills its weighted slot. Labels are hidden from accessibility because the root view's
     * contentDescription speaks a summary of the whole board.
     */
    private fun label(color: Int = Color.WHITE, bold: Boolean = true, align: Int = Gravity.CENTER): TextView =
        TextView(context).apply {
            setTextColor(color)
            gravity = align
            isSingleLine = true
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
            if (bold) typeface = Typeface.create("sans-serif", Typeface.BOLD)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    private val matHeader = label(Color.rgb(250, 204, 21), align = Gravity.START or Gravity.CENTER_VERTICAL)
    private val weightHeader = label()
    private val boutHeader = label(Color.rgb(250, 204, 21), align = Gravity.END or Gravity.CENTER_VERTICAL)

    /**
     * Weights 1, 1.25 and 1 give the weight-class label 1.25/3.25, about 38%, of the header width.
     */
    private val headerRow = LinearLayout(context).apply {
        orientation = HORIZONTAL
        setBackgroundColor(Color.rgb(14, 22, 36))
        addView(matHeader, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(weightHeader, LayoutParams(0, LayoutParams.MATCH_PARENT, 1.25f))
        addView(boutHeader, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
    }

    /**
     * The 3 px height set in init is replaced on every measure by a height scaled from the unit.
     */
    private val headerAccent = View(context).apply { setBackgroundColor(Color.rgb(234, 179, 8)) }

    private val clock = label().apply { typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD) }
    private val period = label(Color.rgb(186, 208, 235))
    private val redName = label()
    private val redTeam = label(Color.rgb(235, 195, 205))
    private val greenName = label()
    private val greenTeam = label(Color.rgb(195, 235, 210))
    private val redBar = View(context).apply { setBackgroundColor(Color.rgb(239, 68, 68)) }
    private val greenBar = View(context).apply { setBackgroundColor(Color.rgb(34, 197, 94)) }
    private val redScore = label(Color.rgb(255, 110, 125)).apply { typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD) }
    private val greenScore = label(Color.rgb(74, 222, 128)).apply { typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD) }
    private val redPosition = label(Color.rgb(245, 225, 230))
    private val greenPosition = label(Color.rgb(225, 245, 232))
    private val outcome = label(Color.rgb(255, 214, 102))

    private val queueTopDivider = View(context).apply { setBackgroundColor(Color.rgb(48, 64, 88)) }
    private val queueMidDivider = View(context).apply { setBackgroundColor(Color.rgb(28, 38, 54)) }

    private val onDeckTag = label(Color.rgb(10, 14, 22)).apply {
        text = "ON DECK"
        setBackgroundColor(Color.rgb(234, 179, 8))
    }
    private val onDeckBoutWeight = label(Color.rgb(253, 224, 71)).apply { setBackgroundColor(Color.rgb(18, 28, 44)) }
    private val onDeckRed = label(Color.rgb(255, 215, 220)).apply { setBackgroundColor(Color.rgb(64, 18, 28)) }
    private val onDeckGreen = label(Color.rgb(210, 255, 225)).apply { setBackgroundColor(Color.rgb(12, 52, 38)) }

    private val inHoleTag = label(Color.WHITE).apply {
        text = "IN HOLE"
        setBackgroundColor(Color.rgb(52, 90, 138))
    }
    private val inHoleBoutWeight = label(Color.rgb(186, 230, 253)).apply { setBackgroundColor(Color.rgb(12, 20, 34)) }
    private val inHoleRed = label(Color.rgb(245, 195, 202)).apply { setBackgroundColor(Color.rgb(46, 14, 22)) }
    private val inHoleGreen = label(Color.rgb(195, 242, 212)).apply { setBackgroundColor(Color.rgb(10, 40, 30)) }

    /**
     * These rows must stay declared after the label fields, because property initializers run in
     * order and earlier placement would pass uninitialized views.
     */
    private val onDeckRow: LinearLayout = buildQueueRow(onDeckTag, onDeckBoutWeight, onDeckRed, onDeckGreen)
    private val inHoleRow: LinearLayout = buildQueueRow(inHoleTag, inHoleBoutWeight, inHoleRed, inHoleGreen)

    /**
     * Holds the last rendered model, both for the equality skip in render and for the bout-ended
     * check on score taps.
     */
    private var lastModel: PublicScoreboardViewModel? = null
    /**
     * Stays 0 until the first measure, and applyAdaptiveLabelSizes does nothing while it is 0.
     */
    private var lastUnit = 0f

    /**
     * The weighted rows (header 0.130, main 0.698, two queue rows at 0.086) add up to 1.0, and the
     * dividers take fixed pixel heights.
     */
    init {
        orientation = VERTICAL
        setBackgroundColor(Color.rgb(8, 12, 20))
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES

        addView(headerRow, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.130f))
        addView(headerAccent, LayoutParams(LayoutParams.MATCH_PARENT, 3))

        // Side weights 1, 1.08 and 1 make the centre clock column slightly wider than each corner.
        val mainRow = LinearLayout(context).apply {
            orientation = HORIZONTAL
            addView(
                corner(
                    context, redName, redTeam, redBar, redScore, redPosition,
                    Color.rgb(68, 16, 28),
                ),
                LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f),
            )
            addView(
                LinearLayout(context).apply {
                    orientation = VERTICAL
                    setBackgroundColor(Color.rgb(5, 8, 14))
                    // The clock, period and outcome weights add up to 1.10. When outcome is GONE,
                    // LinearLayout leaves it out, so the clock gets 0.68/0.92 of the column.
                    addView(clock, LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.68f))
                    addView(period, LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.24f))
                    addView(outcome, LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.18f))
                },
                LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.08f),
            )
            addView(
                corner(
                    context, greenName, greenTeam, greenBar, greenScore, greenPosition,
                    Color.rgb(10, 56, 40),
                ),
                LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f),
            )
        }
        addView(mainRow, LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.698f))

        addView(queueTopDivider, LayoutParams(LayoutParams.MATCH_PARENT, 2))
        addView(onDeckRow, LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.086f))
        addView(queueMidDivider, LayoutParams(LayoutParams.MATCH_PARENT, 1))
        addView(inHoleRow, LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.086f))
    }

    /**
     * The cell weights 0.62 + 1.04 + 1.17 + 1.17 add up to 4.0, so the tag takes about 15.5% of
     * the row. The 2 px left margins show the row background as separators.
     */
    private fun buildQueueRow(
        tagView: TextView,
        boutWeightView: TextView,
        redWrestlerView: TextView,
        greenWrestlerView: TextView,
    ): LinearLayout {
        val startWeight = 0.62f
        val boutWeightWeight = 1.04f
        val bodyWeight = 1.17f

        return LinearLayout(context).apply {
            orientation = HORIZONTAL
            setBackgroundColor(Color.rgb(8, 12, 20))
            addView(tagView, LayoutParams(0, LayoutParams.MATCH_PARENT, startWeight))
            addView(
                boutWeightView,
                LayoutParams(0, LayoutParams.MATCH_PARENT, boutWeightWeight).apply { leftMargin = 2 },
            )
            addView(
                redWrestlerView,
                LayoutParams(0, LayoutParams.MATCH_PARENT, bodyWeight).apply { leftMargin = 2 },
            )
            addView(
                greenWrestlerView,
                LayoutParams(0, LayoutParams.MATCH_PARENT, bodyWeight).apply { leftMargin = 2 },
            )
        }
    }

    /**
     * Because of the `!= true` test, a null lastModel (nothing rendered yet) still allows taps
     * when the other two conditions hold.
     */
    private fun updateScoreClickAffordance() {
        val clickable = onScoreClick != null && scoreEditingEnabled && lastModel?.boutEnded != true
        applyScoreClickAffordance(clickable, redScore, WrestlerCorner.RED)
        applyScoreClickAffordance(clickable, greenScore, WrestlerCorner.GREEN)
    }

    /**
     * Underlining marks a tappable score, and clearing it with `and inv()` keeps the other paint
     * flags. The listener reads onScoreClick at tap time, so the current callback is the one
     * invoked.
     */
    private fun applyScoreClickAffordance(clickable: Boolean, view: TextView, corner: WrestlerCorner) {
        view.isClickable = clickable
        view.isFocusable = clickable
        view.paintFlags = if (clickable) {
            view.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        } else {
            view.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
        }
        view.setOnClickListener(
            if (clickable) {
                View.OnClickListener { onScoreClick?.invoke(corner) }
            } else {
                null
            },
        )
    }

    /**
     * Stacks one corner column as name, team, colour bar, score and position. When team is GONE in
     * practice mode, its 0.13 share goes to the other weighted children.
     */
    private fun corner(
        context: Context,
        name: TextView,
        team: TextView,
        bar: View,
        score: TextView,
        position: TextView,
        background: Int,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        setBackgroundColor(background)
        addView(name, LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.22f))
        addView(team, LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.13f))
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, 6))
        addView(score, LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.80f))
        addView(position, LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.19f))
    }

    /**
     * Letterbox to 16:9; sizes scale from a 384×216 design grid.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Example: 1920 px width gives wantH = 1920*9/16 = 1080. Under AT_MOST 900 the height
        // becomes 900. EXACTLY keeps the given height even when it differs from 16:9.
        val availableW = MeasureSpec.getSize(widthMeasureSpec)
        val wantH = availableW * 9 / 16
        val allowedH = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.UNSPECIFIED -> wantH
            MeasureSpec.AT_MOST -> min(wantH, MeasureSpec.getSize(heightMeasureSpec))
            else -> MeasureSpec.getSize(heightMeasureSpec)
        }
        // Padding is cleared so the whole measured area belongs to the weighted children.
        setPadding(0, 0, 0, 0)
        // Int divided by Float gives Float. With 1920×900 the unit is min(5.0, 4.17) = 4.17, so
        // the height decides the scale.
        val unit = min(availableW / CONTENT_WIDTH, allowedH / CONTENT_HEIGHT)
        lastUnit = unit
        // Eight grid units of horizontal header padding, for example 33 px at unit 4.17.
        val padding = (8f * unit).toInt()
        headerRow.setPadding(padding, 0, padding, 0)
        // The heights are changed before super.onMeasure so they apply in this pass. The floors
        // keep the lines visible on small screens: at unit 1 the accent works out to 1 px and is
        // raised to 2 px.
        headerAccent.layoutParams.height = (1.5f * unit).toInt().coerceAtLeast(2)
        redBar.layoutParams.height = (2.2f * unit).toInt().coerceAtLeast(3)
        greenBar.layoutParams.height = (2.2f * unit).toInt().coerceAtLeast(3)
        queueTopDivider.layoutParams.height = (1f * unit).toInt().coerceAtLeast(2)
        queueMidDivider.layoutParams.height = (0.7f * unit).toInt().coerceAtLeast(1)

        // Base sizes are grid pixels times the unit, so at unit 5 the clock gets 54 × 5 = 270 px.
        scaleTextSize(unit, matHeader, 16f)
        scaleTextSize(unit, weightHeader, 19f)
        scaleTextSize(unit, boutHeader, 16f)
        scaleTextSize(unit, clock, 54f)
        scaleTextSize(unit, period, 18.5f)
        scaleTextSize(unit, redScore, 60f)
        scaleTextSize(unit, greenScore, 60f)
        scaleTextSize(unit, redPosition, 11.5f)
        scaleTextSize(unit, greenPosition, 11.5f)
        scaleTextSize(unit, outcome, 12.5f)
        scaleTextSize(unit, onDeckTag, 11.8f)
        scaleTextSize(unit, inHoleTag, 11.8f)
        scaleTextSize(unit, onDeckBoutWeight, 13f)
        scaleTextSize(unit, inHoleBoutWeight, 13f)

        // Name and team labels also depend on their text length, so they are sized separately.
        applyAdaptiveLabelSizes(unit)

        // The measure is forced to exactly width × allowedH, so the weighted rows share precisely
        // that height.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(availableW, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(allowedH, MeasureSpec.EXACTLY),
        )
    }

    /**
     * COMPLEX_UNIT_PX ties the size to the measured pixels rather than the user's font-scale
     * setting.
     */
    private fun scaleTextSize(unit: Float, view: TextView, basePx: Float) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, basePx * unit)
    }

    private fun applyScaledLabelSize(
        unit: Float,
        view: TextView,
        basePx: Float,
        comfortableLength: Float,
        minimumPx: Float,
    ) {
        // Example: a 25-character name with base 16.5 and comfortable length 12.5 gets factor 0.5,
        // so 8.25, floored to 9.5, then times the unit. A null text counts as length 0 and keeps
        // the base size.
        val length = view.text?.length?.toFloat() ?: 0f
        // Shrink long labels proportionally, but never below the minimum size.
        val factor = if (length > comfortableLength) {
            comfortableLength / length
        } else {
            1f
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (basePx * factor).coerceAtLeast(minimumPx) * unit)
    }

    private fun applyAdaptiveLabelSizes(unit: Float) {
        // Guards the call from render before any measure, when lastUnit is still 0 and every size
        // would come out as 0.
        if (unit <= 0f) return
        applyScaledLabelSize(unit, redName, 16.5f, 12.5f, 9.5f)
        applyScaledLabelSize(unit, greenName, 16.5f, 12.5f, 9.5f)
        applyScaledLabelSize(unit, redTeam, 10.5f, 18f, 7.5f)
        applyScaledLabelSize(unit, greenTeam, 10.5f, 18f, 7.5f)
        applyScaledLabelSize(unit, onDeckRed, 14.4f, 13.5f, 8.5f)
        applyScaledLabelSize(unit, onDeckGreen, 14.4f, 13.5f, 8.5f)
        applyScaledLabelSize(unit, inHoleRed, 14f, 13.5f, 8.5f)
        applyScaledLabelSize(unit, inHoleGreen, 14f, 13.5f, 8.5f)
    }

    fun render(model: PublicScoreboardViewModel) {
        // Relies on the model's equals, so a model reported equal leaves every label and the tap
        // state untouched.
        if (model == lastModel) return
        lastModel = model

        // Practice mode hides the header, team lines and both queue rows, and shows fixed corner
        // names. The texts are blanked so stale values cannot show if the header returns.
        if (model.isPracticeMode) {
            matHeader.text = ""
            weightHeader.text = ""
            boutHeader.text = ""
            headerRow.visibility = GONE
            headerAccent.visibility = GONE

            redName.text = "RED"
            redTeam.text = ""
            redTeam.visibility = GONE

            greenName.text = "GREEN"
            greenTeam.text = ""
            greenTeam.visibility = GONE

            queueTopDivider.visibility = GONE
            onDeckRow.visibility = GONE
            queueMidDivider.visibility = GONE
            inHoleRow.visibility = GONE
        } else {
            headerRow.visibility = VISIBLE
            headerAccent.visibility = VISIBLE

            matHeader.text = "MAT ${model.matNumber}"
            weightHeader.text = model.weightClassLabel
            // An em dash or blank bout label reads as STANDBY instead of a bout number.
            boutHeader.text = if (
                model.boutNumberLabel == "—" || model.boutNumberLabel.isBlank()
            ) {
                "STANDBY"
            } else {
                "BOUT #${model.boutNumberLabel}"
            }

            redName.text = ScoreboardDisplayFormat.shortenWrestlerName(model.redDisplayName).uppercase(Locale.ROOT)
            redTeam.text = ScoreboardDisplayFormat.shortenTeamName(model.redTeamName).uppercase(Locale.ROOT)
            redTeam.visibility = VISIBLE

            greenName.text = ScoreboardDisplayFormat.shortenWrestlerName(model.greenDisplayName).uppercase(Locale.ROOT)
            greenTeam.text = ScoreboardDisplayFormat.shortenTeamName(model.greenTeamName).uppercase(Locale.ROOT)
            greenTeam.visibility = VISIBLE

            queueTopDivider.visibility = VISIBLE
            onDeckRow.visibility = VISIBLE
            queueMidDivider.visibility = VISIBLE
            inHoleRow.visibility = VISIBLE
            renderQueue(model, 0, onDeckBoutWeight, onDeckRed, onDeckGreen)
            renderQueue(model, 1, inHoleBoutWeight, inHoleRed, inHoleGreen)
        }
        // The names may have just changed length, so their sizes are recomputed with the unit
        // cached by the last measure.
        applyAdaptiveLabelSizes(lastUnit)

        clock.text = model.formattedMatchClock
        // The clock turns green while running and white when stopped.
        clock.setTextColor(if (model.matchClockRunning) Color.rgb(74, 222, 128) else Color.WHITE)
        period.text = model.periodLabel
        redScore.text = model.redScore.toString()
        greenScore.text = model.greenScore.toString()
        // Produces text such as "TOP · C:1 S:2" from the position label, cautions and stalling
        // counts.
        redPosition.text = "${model.redPosition.positionLabel} · C:${model.redCautions} S:${model.redStalling}"
        greenPosition.text = "${model.greenPosition.positionLabel} · C:${model.greenCautions} S:${model.greenStalling}"
        // Priority: a finished bout shows the result, otherwise an active auxiliary timer,
        // otherwise empty text, which hides the line.
        val outcomeText = if (model.boutEnded) {
            val win = model.winner?.displayLabel.orEmpty()
            "$win wins · ${model.winType.displayLabel}"
        } else if (model.activeAuxiliaryTimerLabel != null) {
            // Keeps the label only if it matches some TimerKind shortLabel; any other label is
            // shown as "Timeout".
            val shortLabel = TimerKind.entries.find { it.shortLabel == model.activeAuxiliaryTimerLabel }
                ?.shortLabel ?: "Timeout"
            if (model.auxiliaryTimeNeedsReview) {
                "$shortLabel · Official review"
            } else {
                "$shortLabel · ${model.auxiliaryRemainingMs / 1000}s"
            }
        } else {
            ""
        }
        outcome.text = outcomeText
        // Hiding the empty outcome lets the clock and period take its weight.
        outcome.visibility = if (outcomeText.isNotEmpty()) VISIBLE else GONE
        // Runs after lastModel is updated, so a bout that has just ended turns off score taps.
        updateScoreClickAffordance()

        // The single spoken summary for the board. It adds the outcome only for finished bouts and
        // leaves out auxiliary timer text.
        contentDescription = buildString {
            append("RED ")
            append(model.redScore)
            append("  —  ")
            append(model.greenScore)
            append(" GREEN\n")
            append(model.formattedMatchClock)
            append(" · ")
            append(model.periodLabel)
            append(" · ")
            append(if (model.matchClockRunning) "Running" else "Stopped")
            if (model.boutEnded) {
                append("\n")
                append(outcome.text)
            }
        }
    }

    private fun renderQueue(
        model: PublicScoreboardViewModel,
        queueIndex: Int,
        boutWeightView: TextView,
        redView: TextView,
        greenView: TextView,
    ) {
        // Index 0 feeds the on-deck row and 1 the in-hole row. A missing bout shows "Awaiting
        // assignment" with blank wrestler names.
        val bout = model.upcomingBouts.getOrNull(queueIndex)
        boutWeightView.text = when {
            bout != null -> "#${bout.boutNumberLabel} · ${bout.weightClassLabel}"
            else -> "Awaiting assignment"
        }
        redView.text = bout?.redAthleteDisplayName?.let(ScoreboardDisplayFormat::shortenWrestlerName)?.uppercase(Locale.ROOT).orEmpty()
        greenView.text = bout?.greenAthleteDisplayName?.let(ScoreboardDisplayFormat::shortenWrestlerName)?.uppercase(Locale.ROOT).orEmpty()
    }

    /**
     * Shows ADVANTAGE as TOP and DEFENSIVE as BOTTOM.
     */
    private val WrestlerPosition.positionLabel: String
        get() = when (this) {
            WrestlerPosition.NEUTRAL -> "NEUTRAL"
            WrestlerPosition.ADVANTAGE -> "TOP"
            WrestlerPosition.DEFENSIVE -> "BOTTOM"
        }

    /**
     * The design grid that every base size and the scale unit are measured against.
     */
    private companion object {
        const val CONTENT_WIDTH = 384f
        const val CONTENT_HEIGHT = 216f
    }
}
