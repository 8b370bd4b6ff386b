package dev.agentproxy.app

/**
 * A small xterm-style terminal screen model: a cursor, a character grid with
 * colours, attributes, scrolling and the alternate screen.
 *
 * It understands cursor movement, erases, insert/delete, scroll regions, the
 * SGR subset and the standard private modes. OSC payloads are swallowed whole
 * (window title, hyperlinks). Anything unknown is skipped without corrupting
 * the grid.
 */
internal class TerminalScreen(cols: Int, rows: Int) {

    /** One row of cells; colours are ARGB, 0 meaning "default". */
    internal class Line(cols: Int) {
        /**
         * Code point per cell; 0 is an empty cell, which text() prints as a space, and WIDE_TAIL
         * marks the right half of a double-width character.
         */
        var chars = IntArray(cols)
        var fg = IntArray(cols)
        var bg = IntArray(cols)
        var bold = BooleanArray(cols)

        /**
         * copyOf truncates when shrinking and pads with zeros when growing, so new cells come out
         * empty with default colours and no bold.
         */
        fun resize(cols: Int) {
            chars = chars.copyOf(cols)
            fg = fg.copyOf(cols)
            bg = bg.copyOf(cols)
            bold = bold.copyOf(cols)
        }

        /**
         * Bounds are clamped to the row, so callers may pass a range that runs past either end,
         * for example clear(-3, 999, bg) blanks the whole row.
         */
        fun clear(from: Int, to: Int, background: Int) {
            for (x in from.coerceAtLeast(0) until to.coerceAtMost(chars.size)) {
                chars[x] = DEFAULT; fg[x] = DEFAULT; bg[x] = background; bold[x] = false
            }
        }

        fun copyCell(from: Int, to: Int) {
            chars[to] = chars[from]; fg[to] = fg[from]; bg[to] = bg[from]; bold[to] = bold[from]
        }
    }

    /**
     * Both dimensions are kept within 2..MAX_SIZE, so a column and row always exist for the cursor
     * and for the wide-character checks in put.
     */
    var cols = cols.coerceIn(2, MAX_SIZE)
        private set
    var rows = rows.coerceIn(2, MAX_SIZE)
        private set
    /**
     * The buffer on screen: the main screen normally, or a fresh alternate grid while one of modes
     * 47, 1047 or 1049 is on.
     */
    private var grid = MutableList(this.rows) { Line(this.cols) }
    private var saved: MutableList<Line>? = null   // main buffer while alternate is active
    /**
     * A single save slot shared by ESC 7, CSI s and mode 1049, so a later save overwrites an
     * earlier one.
     */
    private var savedCursor = intArrayOf(0, 0)

    var cursorX = 0
        private set
    var cursorY = 0
        private set
    /**
     * Scroll region, inclusive on both ends; line feed, reverse index, insert/delete lines and CSI
     * S/T only scroll rows inside it.
     */
    private var top = 0
    private var bottom = this.rows - 1
    private var autowrap = true
    private var bold = false
    private var inverse = false
    private var fg = DEFAULT
    private var bg = DEFAULT

    /**
     * Each read returns whichever buffer is current, and it is the live list rather than a
     * snapshot, so a reference kept across an alternate-screen switch points at the other buffer.
     */
    val lines: List<Line> get() = grid

    // Parser state.
    private var state = GROUND
    /**
     * Collects only digits, ';' and ':' for the pending CSI, capped at 256 characters so an
     * endless sequence cannot grow it without bound.
     */
    private val params = StringBuilder()
    /**
     * Any byte in 0x20..0x2f inside a CSI lands here; dispatch then ignores the whole sequence.
     */
    private var intermediate = ' '
    /**
     * Holds a leading '?', '>', '<' or '='; only '?' (private modes) is acted on.
     */
    private var prefix = ' '
    /**
     * Partial UTF-8 code point and the number of continuation bytes still expected; they survive
     * between feed calls, so a character split across two buffers still decodes.
     */
    private var utf8Value = 0
    private var utf8Need = 0

    /** Resize the grid, dropping rows from the top when it shrinks. */
    fun resize(newCols: Int, newRows: Int) {
        val c = newCols.coerceIn(2, MAX_SIZE)
        val r = newRows.coerceIn(2, MAX_SIZE)
        // Returning early leaves the cursor, scroll region and pending wrap untouched when the
        // size is unchanged.
        if (c == cols && r == rows) return
        // The saved main buffer is resized too, so leaving the alternate screen restores a grid of
        // the current size.
        for (buffer in listOfNotNull(grid, saved)) {
            for (line in buffer) line.resize(c)
            // Dropping from the top keeps the bottom rows, where the cursor and the latest output
            // usually are.
            while (buffer.size > r) buffer.removeAt(0)
            while (buffer.size < r) buffer.add(Line(c))
        }
        // The cursor follows its text upward, e.g. shrinking 24 rows to 20 moves a cursor on row
        // 22 to row 18; rows above the new top clamp to 0 below.
        if (rows > r) cursorY -= (rows - r)
        cols = c; rows = r
        // Any custom scroll region is discarded and reset to the full new height.
        top = 0; bottom = r - 1
        cursorX = cursorX.coerceIn(0, c - 1)
        cursorY = cursorY.coerceIn(0, r - 1)
        wrapPending = false
    }
    private var wrapPending = false

    /** Feed raw terminal bytes (UTF-8). */
    fun feed(data: ByteArray, offset: Int = 0, length: Int = data.size) {
        for (i in offset until offset + length) {
            // Masking turns Kotlin's signed byte into 0..255 so the bit tests below work.
            val b = data[i].toInt() and 0xff
            if (utf8Need > 0) {
                if (b and 0xc0 == 0x80) {
                    // Each continuation adds six bits, e.g. E2 82 AC gives 2, then 0x82, then
                    // 0x20AC.
                    utf8Value = (utf8Value shl 6) or (b and 0x3f)
                    utf8Need--
                    // A value past U+10FFFF is no code point and becomes U+FFFD.
                    if (utf8Need == 0) codePoint(if (utf8Value > 0x10ffff) 0xfffd else utf8Value)
                    continue
                }
                // A byte that is not a continuation cuts the sequence short: U+FFFD is emitted and
                // the byte is then decoded afresh below instead of being lost.
                utf8Need = 0
                codePoint(0xfffd)
            }
            when {
                b < 0x80 -> codePoint(b)
                b and 0xe0 == 0xc0 -> { utf8Need = 1; utf8Value = b and 0x1f }
                b and 0xf0 == 0xe0 -> { utf8Need = 2; utf8Value = b and 0x0f }
                b and 0xf8 == 0xf0 -> { utf8Need = 3; utf8Value = b and 0x07 }
                else -> codePoint(0xfffd)
            }
        }
    }

    /**
     * Routes each decoded code point by parser state; every state handles every input, so an
     * unexpected character at worst drops the current sequence.
     */
    private fun codePoint(c: Int) {
        when (state) {
            GROUND -> ground(c)
            ESCAPE -> escape(c)
            CSI -> csi(c)
            OSC, STRING -> when (c) {
                // OSC may end with BEL or ST; DCS and SOS/PM/APC run until ST.
                7 -> if (state == OSC) state = GROUND
                // ESC inside a string may start ST; STRING_END decides on the next character.
                27 -> state = STRING_END
            }
            // ESC followed by backslash ends the string; a repeated ESC keeps waiting, and
            // anything else resumes the string body.
            STRING_END -> {
                state = when (c) {
                    27 -> STRING_END
                    '\\'.code -> GROUND
                    else -> STRING
                }
            }
            // Consumes exactly one charset designator character after ESC ( and similar, and
            // ignores it.
            CHARSET -> state = GROUND
        }
    }

    private fun ground(c: Int) {
        when (c) {
            27 -> { state = ESCAPE }
            13 -> { cursorX = 0; wrapPending = false }
            // LF, VT and FF only move down a row; the column is kept, so a carriage return must
            // come separately.
            10, 11, 12 -> lineFeed()
            8 -> { if (cursorX > 0) cursorX--; wrapPending = false }
            // Tab stops are fixed every 8 columns, e.g. 5 goes to 8 and 8 goes to 16, clamped to
            // the last column.
            9 -> { cursorX = (cursorX / 8 + 1) * 8; if (cursorX >= cols) cursorX = cols - 1; wrapPending = false }
            7 -> Unit // bell
            in 0..31, 127 -> Unit
            in 0x80..0x9f -> Unit
            else -> put(c)
        }
    }

    private fun escape(c: Int) {
        // Returning to GROUND first means any final character not listed below simply ends the
        // escape sequence.
        state = GROUND
        when (c.toChar()) {
            '[' -> { state = CSI; params.setLength(0); intermediate = ' '; prefix = ' ' }
            ']' -> state = OSC
            'P', '_', '^', 'X' -> state = STRING   // DCS, APC, PM, SOS
            '#', '%', '(', ')', '*', '+', '-', '.', '/' -> state = CHARSET
            '7' -> saveCursor()
            '8' -> restoreCursor()
            'D' -> lineFeed()
            'E' -> { cursorX = 0; lineFeed() }
            'M' -> reverseIndex()
            'c' -> reset()
        }
    }

    private fun csi(c: Int) {
        val ch = c.toChar()
        when {
            ch in '0'..'9' || ch == ';' || ch == ':' ->
                if (params.length < 256) params.append(ch)
            // A prefix counts only before any parameter; later in the sequence these characters
            // fall through to the 0x30..0x3f range and abort it.
            ch in "?><=" && params.isEmpty() -> prefix = ch
            c in 0x20..0x2f -> intermediate = ch
            // A final byte ends the sequence and runs it with whatever parameters were collected.
            c in 0x40..0x7e -> { state = GROUND; dispatch(ch) }
            c == 27 -> state = ESCAPE
            // C0 controls embedded in a CSI run as usual while the CSI stays open.
            c < 0x20 -> ground(c)
            else -> state = GROUND
        }
    }

    /**
     * A missing or zero parameter takes the fallback, so CSI A and CSI 0 A both move one row.
     */
    private fun number(list: List<Int?>, index: Int, fallback: Int) =
        list.getOrNull(index)?.takeIf { it > 0 } ?: fallback

    private fun dispatch(c: Char) {
        val raw = params.toString()
        // Sub-parameters after ':' are dropped and non-numbers become 0; an empty parameter string
        // gives the single value [0].
        val list = raw.split(';').map { it.substringBefore(':').toIntOrNull() ?: 0 }
        val n = number(list, 0, 1)
        // Sequences with an intermediate byte are ignored entirely.
        if (intermediate != ' ') return
        if (prefix == '?') {
            when (c) {
                'h', 'l' -> list.forEach { mode(it, c == 'h') }
            }
            return
        }
        // Other prefixes such as '>' are recognised but not acted on.
        if (prefix != ' ') return
        // Vertical moves stop at the scroll margin when the cursor starts inside the region and at
        // the screen edge when it starts outside; the other moves clamp to the screen through
        // moveTo.
        when (c) {
            'A' -> moveTo(cursorX, (cursorY - n).coerceAtLeast(if (cursorY >= top) top else 0))
            'B', 'e' -> moveTo(cursorX, (cursorY + n).coerceAtMost(if (cursorY <= bottom) bottom else rows - 1))
            'C', 'a' -> moveTo(cursorX + n, cursorY)
            'D' -> moveTo(cursorX - n, cursorY)
            'E' -> moveTo(0, (cursorY + n).coerceAtMost(if (cursorY <= bottom) bottom else rows - 1))
            'F' -> moveTo(0, (cursorY - n).coerceAtLeast(if (cursorY >= top) top else 0))
            'G', '`' -> moveTo(n - 1, cursorY)
            'd' -> moveTo(cursorX, n - 1)
            'H', 'f' -> moveTo(number(list, 1, 1) - 1, n - 1)
            'J' -> eraseDisplay(list.firstOrNull() ?: 0)
            'K' -> eraseLine(list.firstOrNull() ?: 0)
            'L' -> if (cursorY in top..bottom) repeat(n.coerceAtMost(rows)) { scrollDown(cursorY, bottom) }
            'M' -> if (cursorY in top..bottom) repeat(n.coerceAtMost(rows)) { scrollUp(cursorY, bottom) }
            'P' -> deleteChars(n)
            '@' -> insertChars(n)
            'X' -> { grid[cursorY].clear(cursorX, cursorX + n, bg) }
            'S' -> repeat(n.coerceAtMost(rows)) { scrollUp(top, bottom) }
            'T' -> repeat(n.coerceAtMost(rows)) { scrollDown(top, bottom) }
            'r' -> {
                val t = number(list, 0, 1) - 1
                // Parameters are 1-based, e.g. CSI 5;10 r sets top 4 and bottom 9; a region of one
                // row or less is rejected and leaves the margins unchanged.
                val b = number(list, 1, rows) - 1
                // Setting a valid region also homes the cursor to the top-left of the screen.
                if (t < b && b < rows) { top = t; bottom = b; moveTo(0, 0) }
            }
            's' -> saveCursor()
            'u' -> restoreCursor()
            'm' -> sgr(raw)
        }
    }

    /**
     * Only autowrap (7) and the alternate-screen modes are modelled; any other mode number is
     * ignored.
     */
    private fun mode(mode: Int, on: Boolean) {
        when (mode) {
            7 -> autowrap = on
            1049, 47, 1047 -> {
                // The saved == null check makes repeated enables harmless; only 1049 also saves
                // and restores the cursor.
                if (on && saved == null) {
                    if (mode == 1049) saveCursor()
                    saved = grid
                    grid = MutableList(rows) { Line(cols).also { it.clear(0, cols, DEFAULT) } }
                } else if (!on && saved != null) {
                    grid = saved!!
                    saved = null
                    if (mode == 1049) restoreCursor()
                }
            }
        }
    }

    private fun sgr(raw: String) {
        // A bare CSI m means reset, like SGR 0.
        if (raw.isEmpty()) { resetAttributes(); return }
        val parts = raw.split(';')
        var i = 0
        while (i < parts.size) {
            val part = parts[i]
            if (':' in part) {
                // Colon sub-parameters: 38:2::r:g:b or 38:2:r:g:b or 38:5:n.
                val sub = part.split(':').map { it.toIntOrNull() }
                val kind = sub.getOrNull(0)
                if (kind == 38 || kind == 48) {
                    // With five or more arguments the colour-space slot is removed, leaving [2,
                    // 255, 0, 0]; the four-argument form is passed through unchanged.
                    val fixed = sub.drop(1).let { args ->
                        if (args.getOrNull(0) == 2 && args.size >= 5) {
                            // Drop the colour-space id: [2, '', r, g, b].
                            listOf(2) + args.takeLast(3)
                        } else args
                    }
                    colour(fixed)?.let { if (kind == 38) fg = it else bg = it }
                }
                else attribute(kind ?: 0)
                i++
                continue
            }
            // An empty or non-numeric field counts as 0 and resets attributes.
            val value = part.toIntOrNull() ?: 0
            when (value) {
                38, 48 -> {
                    // Semicolon forms take their arguments from the following fields: 38;5;n
                    // consumes 2 and 38;2;r;g;b consumes 4, so i skips past them before the final
                    // increment.
                    val spec = parts.drop(i + 1).map { it.toIntOrNull() }
                    val consumed = when {
                        spec.getOrNull(0) == 5 -> 2
                        spec.getOrNull(0) == 2 -> 4
                        else -> 1
                    }
                    colour(spec.take(consumed))?.let { if (value == 38) fg = it else bg = it }
                    i += consumed
                }
                else -> attribute(value)
            }
            i++
        }
    }

    /**
     * Returns null when the spec is incomplete, so a truncated colour leaves the current colour
     * unchanged.
     */
    private fun colour(spec: List<Int?>): Int? = when (spec.getOrNull(0)) {
        5 -> palette(spec.getOrNull(1)?.coerceIn(0, 255) ?: return null)
        // At least three components must be present, but an empty one reads as 0 and each is
        // clamped to 0..255.
        2 -> if (spec.size < 4) null else 0xff000000.toInt() or
            ((spec.getOrNull(1) ?: 0).coerceIn(0, 255) shl 16) or
            ((spec.getOrNull(2) ?: 0).coerceIn(0, 255) shl 8) or
            (spec.getOrNull(3) ?: 0).coerceIn(0, 255)
        else -> null
    }

    /**
     * Codes not listed, such as underline, leave the pen unchanged.
     */
    private fun attribute(code: Int) {
        when {
            code == 0 -> resetAttributes()
            code == 1 -> bold = true
            code == 22 -> bold = false
            code == 7 -> inverse = true
            code == 27 -> inverse = false
            code in 30..37 -> fg = palette(code - 30)
            code == 39 -> fg = DEFAULT
            code in 40..47 -> bg = palette(code - 40)
            code == 49 -> bg = DEFAULT
            code in 90..97 -> fg = palette(code - 90 + 8)
            code in 100..107 -> bg = palette(code - 100 + 8)
        }
    }

    private fun resetAttributes() {
        fg = DEFAULT; bg = DEFAULT; bold = false; inverse = false
    }

    /**
     * Writes one character at the cursor with the current pen and advances the cursor; zero-width
     * code points are dropped.
     */
    private fun put(c: Int) {
        val width = charWidth(c)
        if (width == 0) return
        // Deferred wrap: the line only wraps when the next printable character arrives, so a line
        // that exactly fills the row does not scroll early.
        if (wrapPending) {
            if (autowrap) { cursorX = 0; lineFeed() }
            wrapPending = false
        }
        // A wide character cannot start in the last column: with autowrap on, that cell is blanked
        // and the character moves to the next line; with it off, the character is discarded.
        if (width == 2 && cursorX == cols - 1) {
            if (!autowrap) return
            grid[cursorY].clear(cursorX, cols, bg)
            cursorX = 0
            lineFeed()
        }
        val line = grid[cursorY]
        var foreground = fg
        var background = bg
        if (inverse) {
            // Inverse swaps the colours; a default colour is replaced by an
            // explicit one so the swapped cell stays visible.
            val swappedFg = if (background == DEFAULT) INVERSE_FG else background
            val swappedBg = if (foreground == DEFAULT) INVERSE_BG else foreground
            foreground = swappedFg; background = swappedBg
        }
        line.chars[cursorX] = c
        line.fg[cursorX] = foreground
        line.bg[cursorX] = background
        line.bold[cursorX] = bold
        if (width == 2) {
            line.chars[cursorX + 1] = WIDE_TAIL
            line.fg[cursorX + 1] = foreground
            line.bg[cursorX + 1] = background
            line.bold[cursorX + 1] = bold
        }
        // The cursor stays on the last column with a pending wrap, e.g. with 80 columns, width 1
        // at column 79 or width 2 at column 78 both stop at 79.
        if (cursorX + width >= cols) { cursorX = cols - 1; wrapPending = true }
        else cursorX += width
    }

    private fun lineFeed() {
        wrapPending = false
        when {
            // Scrolling only happens at the region's bottom; on the last screen row below the
            // region, a line feed does nothing.
            cursorY == bottom -> scrollUp(top, bottom)
            cursorY < rows - 1 -> cursorY++
        }
    }

    private fun reverseIndex() {
        wrapPending = false
        when {
            cursorY == top -> scrollDown(top, bottom)
            cursorY > 0 -> cursorY--
        }
    }

    /**
     * Lines outside from..to keep their positions; the new blank line takes the current background
     * colour.
     */
    private fun scrollUp(from: Int, to: Int) {
        grid.removeAt(from)
        grid.add(to, Line(cols).also { it.clear(0, cols, bg) })
    }

    private fun scrollDown(from: Int, to: Int) {
        grid.removeAt(to)
        grid.add(from, Line(cols).also { it.clear(0, cols, bg) })
    }

    /**
     * Clamps to the whole screen, not to the scroll region, and cancels any pending wrap.
     */
    private fun moveTo(x: Int, y: Int) {
        cursorX = x.coerceIn(0, cols - 1)
        cursorY = y.coerceIn(0, rows - 1)
        wrapPending = false
    }

    private fun eraseDisplay(mode: Int) {
        when (mode) {
            // Mode 0 erases from the cursor to the end, 1 from the start through the cursor cell,
            // and 2 and 3 clear the whole screen alike.
            0 -> { eraseLine(0); for (y in cursorY + 1 until rows) grid[y].clear(0, cols, bg) }
            1 -> { eraseLine(1); for (y in 0 until cursorY) grid[y].clear(0, cols, bg) }
            2, 3 -> for (line in grid) line.clear(0, cols, bg)
        }
    }

    private fun eraseLine(mode: Int) {
        val line = grid[cursorY]
        when (mode) {
            0 -> line.clear(cursorX, cols, bg)
            1 -> line.clear(0, cursorX + 1, bg)
            2 -> line.clear(0, cols, bg)
        }
        wrapPending = false
    }

    private fun insertChars(n: Int) {
        val line = grid[cursorY]
        // The count is capped at the cells right of the cursor, e.g. 10 columns, cursor 7, n 5
        // gives 3, which blanks columns 7..9 without shifting.
        val count = n.coerceAtMost(cols - cursorX)
        for (x in cols - 1 downTo cursorX + count) line.copyCell(x - count, x)
        line.clear(cursorX, cursorX + count, bg)
        wrapPending = false
    }

    private fun deleteChars(n: Int) {
        val line = grid[cursorY]
        val count = n.coerceAtMost(cols - cursorX)
        // Cells shift left by count and the freed cells at the row end are blanked.
        for (x in cursorX until cols - count) line.copyCell(x + count, x)
        line.clear(cols - count, cols, bg)
        wrapPending = false
    }

    private fun saveCursor() { savedCursor = intArrayOf(cursorX, cursorY) }
    private fun restoreCursor() { moveTo(savedCursor[0], savedCursor[1]) }

    private fun reset() {
        // Builds a new grid and drops any alternate buffer, so after reset the main screen is what
        // shows.
        grid = MutableList(rows) { Line(cols) }
        saved = null
        top = 0; bottom = rows - 1
        autowrap = true
        resetAttributes()
        moveTo(0, 0)
    }

    /** Plain-text dump of the visible grid. */
    fun text(): List<String> = grid.map { line ->
        buildString {
            // Wide tails are skipped so each double-width character appears once; trailing spaces
            // are trimmed from each row.
            for (i in 0 until line.chars.size) when (val ch = line.chars[i]) {
                WIDE_TAIL -> Unit
                0 -> append(' ')
                else -> appendCodePoint(ch)
            }
        }.trimEnd()
    }

    companion object {
        /**
         * Means the terminal's default colour in fg/bg and an empty cell in chars.
         */
        const val DEFAULT = 0
        /**
         * Negative, so it can never collide with a real code point.
         */
        const val WIDE_TAIL = -1

        /** Largest grid dimension modelled. */
        const val MAX_SIZE = 500

        private const val GROUND = 0
        private const val ESCAPE = 1
        private const val CHARSET = 2
        private const val CSI = 3
        private const val OSC = 4
        private const val STRING = 5
        private const val STRING_END = 6

        // The 16 base colours; the 16-231 cube and 232-255 ramp are computed.
        private val BASE = intArrayOf(
            0x000000, 0xcd3131, 0x0dbc79, 0xe5e510, 0x2472c8, 0xbc3fbc, 0x11a8cd, 0xe5e5e5,
            0x666666, 0xf14c4c, 0x23d18b, 0xf5f543, 0x3b8eea, 0xd670d6, 0x29b8db, 0xffffff,
        )

        /**
         * Maps a 256-colour index to opaque ARGB, e.g. 196 gives cube offset 180, levels 255, 0,
         * 0, so red; 232 gives grey 8.
         */
        fun palette(index: Int): Int {
            val rgb = when {
                index < 16 -> BASE[index]
                index < 232 -> {
                    val i = index - 16
                    fun level(v: Int) = if (v == 0) 0 else 55 + v * 40
                    (level(i / 36) shl 16) or (level(i / 6 % 6) shl 8) or level(i % 6)
                }
                else -> ((index - 232) * 10 + 8)
                    .let { g -> (g shl 16) or (g shl 8) or g }
            }
            return 0xff000000.toInt() or rgb
        }

        /** Display width of a code point (0, 1 or 2 cells). */
        fun charWidth(c: Int): Int = when {
            // Returns 0 for the listed combining and zero-width ranges, 2 for the listed wide and
            // emoji ranges, and 1 for everything else.
            c in 0x0300..0x036f || c in 0x200b..0x200f || c == 0xfe0f || c in 0x20d0..0x20ff -> 0
            c in 0x1100..0x115f || c in 0x2e80..0xa4cf || c in 0xac00..0xd7a3 ||
                c in 0xf900..0xfaff || c in 0xfe30..0xfe4f || c in 0xff00..0xff60 ||
                c in 0xffe0..0xffe6 || c in 0x1f300..0x1f64f || c in 0x1f900..0x1f9ff ||
                c in 0x20000..0x3fffd -> 2
            else -> 1
        }

        // Colours used in place of a default foreground or background under
        // inverse video.
        private const val INVERSE_FG = 0xff0d1117.toInt()
        private const val INVERSE_BG = 0xffe6edf3.toInt()
    }
}
