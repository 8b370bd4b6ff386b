/*
 * Turns a terminal screen or a plain sentence into a new 600-pixel square bitmap. For a screen,
 * linesBelow drops the rows after the last painted row or the cursor row. Then wrapped cuts each
 * line into slices of at most WRAP columns, and render keeps only the bottom slices that fit
 * before painting each cell's background and then its glyph. For a sentence, message breaks the
 * words by their measured pixel width and centres the block. Both start from start, so each call
 * draws with its own bitmap, canvas and paint.
 */
package dev.agentproxy.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface

/**
 * Draws a terminal screen, or a line of text, into a square image.
 *
 * Lines are wrapped to [WRAP] columns, so they arrive whole instead of being cut off the right
 * edge.
 */
object TerminalArt {
    /** Width and height of the image, in pixels. */
    const val SIZE = 600
    /**
     * Hex literals above the Int range are Longs in Kotlin, so toInt keeps the same ARGB bits as
     * an Int colour.
     */
    private const val BACKGROUND = 0xFF0D1117.toInt()
    private const val FOREGROUND = 0xFFE6EDF3.toInt()

    /**
     * An inset on every side, which leaves 576 pixels across and down for rows and columns.
     */
    private const val PADDING = 12

    /** The most columns a drawn row shows; longer lines wrap onto further rows. */
    private const val WRAP = 46

    /**
     * Paint the last rows of [screen]: as many wrapped rows as fit, ending at the last row that
     * paints anything or at the cursor's row, whichever is further down.
     *
     * A line wider than [WRAP] columns wraps onto rows of its own rather than losing its end.
     */
    internal fun render(screen: TerminalScreen): Bitmap {
        val (bitmap, canvas, paint) = start()
        /** Scale the font so that exactly WRAP columns fill the width inside the padding. */
        val cell = (SIZE - 2 * PADDING).toFloat() / WRAP
        // measureText of M divided by textSize is the advance per unit of size, so dividing the
        // cell by it makes one monospace glyph exactly one cell wide: 576 / 46 is about 12.52
        // pixels.
        paint.textSize = cell / (paint.measureText("M") / paint.textSize)
        val step = paint.fontSpacing
        // Only whole rows count: if step were 15 pixels, 576 / 15 = 38.4 keeps 38 rows.
        val shown = ((SIZE - 2 * PADDING) / step).toInt()
        /** Every visual row paired with the column range of the line it came from. */
        val visuals = screen.linesBelow().wrapped().takeLast(shown)
        val fontMetrics = paint.fontMetrics

        visuals.forEachIndexed { row, visual ->
            val top = PADDING + row * step
            val baseline = top - fontMetrics.ascent

            for (column in visual.from until visual.until) {
                // The offset is measured from the start of the slice, so a continuation row begins
                // at the left padding.
                val x = PADDING + (column - visual.from) * cell
                val background = visual.line.bg[column]
                val character = visual.line.chars[column]

                if (background != 0) {
                    paint.color = background
                    /** A backgrounded wide glyph also fills the spare cell (-1) behind it. */
                    val cells = if (character != -1 && column + 1 < visual.until &&
                        visual.line.chars[column + 1] == -1
                    ) 2 else 1
                    // The extra half pixel makes neighbouring rectangles overlap, so fractional
                    // cell widths leave no seams.
                    canvas.drawRect(x, top, x + cells * cell + 0.5f, top + step + 0.5f, paint)
                }

                // Zero (empty), -1 (the spare cell of a wide glyph) and spaces draw no text; their
                // background is already painted.
                if (character <= 0 || character == ' '.code) continue
                /** A colour of zero means the default foreground. */
                paint.color = visual.line.fg[column].takeIf { it != 0 } ?: FOREGROUND
                paint.isFakeBoldText = visual.line.bold[column]
                // The arrays hold code points, and toChars yields a surrogate pair for those above
                // the basic plane.
                canvas.drawText(String(Character.toChars(character)), x, baseline, paint)
                paint.isFakeBoldText = false
            }
        }

        return bitmap
    }

    /**
     * A line of words on the terminal's own ground, centred.
     *
     * Wrapped by pixel width, so a long sentence reads as a paragraph instead of running off the
     * right edge.
     */
    fun message(text: String): Bitmap {
        val (bitmap, canvas, paint) = start()
        paint.textSize = 30f
        paint.color = FOREGROUND
        paint.textAlign = Paint.Align.CENTER
        // Leaves 24 pixels on each side of the 600-pixel width.
        val usable = 552f

        val lines = mutableListOf<String>()
        var current = ""
        for (word in text.split(' ')) {
            val joined = if (current.isEmpty()) word else "$current $word"
            // A single word wider than usable still takes a line of its own and overflows, rather
            // than being split.
            if (paint.measureText(joined) <= usable || current.isEmpty()) current = joined
            else { lines += current; current = word }
        }
        if (current.isNotEmpty()) lines += current

        val step = paint.fontSpacing
        // Baselines are centred on the middle: three lines sit at 300 - step, 300 and 300 + step,
        // and an empty text draws nothing.
        val first = SIZE / 2f - (lines.size - 1) * step / 2
        lines.forEachIndexed { row, line -> canvas.drawText(line, SIZE / 2f, first + row * step, paint) }
        return bitmap
    }

    /** One horizontal slice of one [TerminalScreen.Line]. [until] is exclusive. */
    private data class Visual(val line: TerminalScreen.Line, val from: Int, val until: Int)

    /** Both entry points open the same way: background first, so every glyph lands on one. */
    private fun start(): Triple<Bitmap, Canvas, Paint> {
        val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        canvas.drawColor(BACKGROUND)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        /** Monospace, so every glyph takes one cell. */
        paint.typeface = Typeface.MONOSPACE
        return Triple(bitmap, canvas, paint)
    }

    /**
     * The screen's rows from the top down to the last one that paints anything or the cursor's row,
     * whichever is further.
     */
    private fun TerminalScreen.linesBelow(): List<TerminalScreen.Line> {
        val visible = lines
        val furthest = maxOf(cursorY, visible.indexOfLast { it.used() > 0 })
        // With no painted row, indexOfLast gives -1 and the cursor row decides; the clamp keeps a
        // cursor past the end inside the list.
        return (0..furthest.coerceAtMost(visible.size - 1)).map { visible[it] }
    }

    /**
     * How many columns of the line paint anything: up to the last character that is not blank or
     * the last cell with a background colour.
     */
    private fun TerminalScreen.Line.used(): Int {
        for (column in chars.indices.reversed()) {
            if (chars[column] != 0 && chars[column] != ' '.code || bg[column] != 0) return column + 1
        }
        return 0
    }

    /** The same lines cut into rows no wider than [WRAP]. An empty line stays one empty row. */
    private fun List<TerminalScreen.Line>.wrapped(): List<Visual> = buildList {
        for (line in this@wrapped) {
            val used = line.used()
            if (used == 0) {
                add(Visual(line, 0, 0))
                continue
            }
            var from = 0
            while (from < used) {
                val until = (from + WRAP).coerceAtMost(used)
                /** Never split a wide glyph from its spare cell (-1) across two rows. */
                val safe = if (until < used && line.chars[until] == -1) until - 1 else until
                // Each slice gets at least one column, so the loop always advances.
                add(Visual(line, from, safe.coerceAtLeast(from + 1)))
                from = safe.coerceAtLeast(from + 1)
            }
        }
    }
}
