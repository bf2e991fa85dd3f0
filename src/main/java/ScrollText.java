/*
 * Turns marked-up text into wrapped lines held in three parallel arrays (text, base colour, colour
 * runs), which addLine always grows together. setHeight turns a pixel height into a count of
 * visible lines and of scroll positions, clamping cursor, the index of the first line shown. draw
 * picks the lines from cursor that fit. drawLine paints each line piece by piece, so that each
 * run's colour starts at its recorded character offset.
 */
import javax.microedition.lcdui.Graphics;

// Wrapped, coloured, scrollable text: markup <0xRRGGBB>, <n> (palette) and </> sets the colour of what follows.
public final class ScrollText {
    /**
     * Indexed by the number in a <n> tag modulo six, so <7> picks the same colour as <1>.
     */
    private static final int[] PALETTE = { 0x000000, 0xFF0000, 0x00A000, 0x0000FF, 0xFFFF00, 0xFFFFFF };
    /**
     * Base colour that wrap gives every line.
     */
    private static final int DEFAULT_COLOR = 1321063;
    String[] lines;
    // images: base colour per line; icons: colour runs per line as {start, colour, ...} (colour -1 = base colour)
    int[] images;
    int[][] icons;
    int cursor;
    int lineCount;
    private int visible;

    public ScrollText() {
    }

    // Appends text split on sep (null = none), wrapped to width, in color
    public void add(final String text, final int width, final String sep, final int color) {
        // With sep, blank text adds nothing because split returns null; without sep, a null text
        // is skipped by the check below.
        final String[] parts = sep == null ? new String[] { text } : TextUtil.split(text, sep);
        for (int p = 0; parts != null && p < parts.length; ++p) {
            if (parts[p] == null) {
                continue;
            }
            final String s = parts[p];
            final StringBuffer line = new StringBuffer();
            int[] runs = null;
            int w = 0;
            // current is the colour in force from markup (-1 for the base colour); lineColor is
            // the colour of the last run written to the line being built.
            int current = -1;
            int lineColor = -1;
            for (int i = 0; i < s.length(); ++i) {
                char c = s.charAt(i);
                if (c == '<') {
                    final int close = s.indexOf('>', i);
                    if (close > i) {
                        final String tag = s.substring(i + 1, close);
                        // -2 marks "not a tag": a '<' with no closing '>', or with an unreadable
                        // tag, is kept as ordinary text.
                        int next = -2;
                        if (tag.equals("/")) {
                            next = -1;
                        }
                        else if (tag.startsWith("0x") || tag.startsWith("0X")) {
                            try {
                                next = (int)Long.parseLong(tag.substring(2), 16);
                            }
                            catch (Exception e) {
                            }
                        }
                        else {
                            try {
                                // A negative number gives a negative index, and the caught
                                // exception leaves the tag as text.
                                next = PALETTE[Integer.parseInt(tag) % PALETTE.length];
                            }
                            catch (Exception e) {
                            }
                        }
                        if (next != -2) {
                            current = next;
                            i = close;
                            continue;
                        }
                    }
                }
                if (c == '\r') {
                    continue;
                }
                // Line feeds take no width. A character wider than the whole width still gets a
                // line of its own, because a break needs a non-empty line.
                final int cw = c == '\n' ? 0 : TextUtil.font.charWidth(c);
                if (c == '\n' || w + cw > width && line.length() > 0) {
                    addLine(line.toString(), color, runs);
                    line.setLength(0);
                    runs = null;
                    w = 0;
                    // Resetting lineColor makes the next line open with a run in the colour still
                    // in force: "<1>ab" wrapped after "a" gives both lines the run {0, 0xFF0000}.
                    lineColor = -1;
                    if (c == '\n') {
                        continue;
                    }
                }
                if (current != lineColor) {
                    runs = TextUtil.append(TextUtil.append(runs, line.length()), current);
                    lineColor = current;
                }
                line.append(c);
                w += cw;
            }
            // Each part ends with a line even when it is empty, so a trailing separator yields a
            // blank line.
            addLine(line.toString(), color, runs);
        }
        // Recomputes lineCount using the visible count already set, so newly added lines become
        // reachable by scrolling.
        setHeight(visible * TextUtil.lineHeight);
    }

    private void addLine(final String s, final int color, final int[] runs) {
        // An empty line is stored as a single space.
        lines = TextUtil.append(lines, s.length() == 0 ? " " : s);
        images = TextUtil.append(images, color);
        final int n = icons == null ? 0 : icons.length;
        final int[][] grown = new int[n + 1][];
        if (n > 0) {
            System.arraycopy(icons, 0, grown, 0, n);
        }
        // runs stays null for a line without markup, and drawLine then draws it in one colour.
        grown[n] = runs;
        icons = grown;
    }

    public void addLines(final String[] texts, final int width, final String sep, final int color) {
        for (int i = 0; texts != null && i < texts.length; ++i) {
            add(texts[i], width, sep, color);
        }
    }

    // Replaces the content
    public void wrap(final String text, final String sep, final int width) {
        // visible is kept, so the box height survives a change of content.
        lines = null;
        images = null;
        icons = null;
        cursor = 0;
        add(text, width, sep, DEFAULT_COLOR);
    }

    // Visible lines = h / lineHeight; lineCount = number of scroll positions
    public void setHeight(final int h) {
        visible = h / TextUtil.lineHeight;
        final int n = lines == null ? 0 : lines.length;
        // Ten lines in a four-line box give seven positions, cursor 0 to 6. A box too small for
        // one line, or text that fits, gives one position.
        lineCount = visible > 0 && n > visible ? n - visible + 1 : 1;
        if (cursor > lineCount - 1) {
            cursor = lineCount - 1;
        }
        if (cursor < 0) {
            cursor = 0;
        }
    }

    // The lines from cursor that fit in the box, and a scroll bar right of it when the text scrolls
    public void draw(final Graphics g, final int x, final int y, final int w, final int h, final int anchor) {
        int lx = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            lx = x + w / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            lx = x + w;
        }
        drawLines(g, lx, y, w, h, TextUtil.lineHeight, cursor, anchor);
        if (lineCount > 1 && lines != null) {
            // Passes the share of lines shown and the scroll position, both from 0 to 100: ten
            // lines with four visible and cursor 3 give 40 and 50.
            DrawUtil.drawProgressBar(g, x + w, y, h, ActionMenu.barColor, ActionMenu.barBackColor, visible * 100 / lines.length, cursor * 100 / (lineCount - 1), 3);
        }
    }

    public void drawLines(final Graphics g, final int x, final int y, final int w, final int h, final int lineH, final int first, final int anchor) {
        // Only whole lines are drawn: with h 50 and lineH 16, that is three lines.
        for (int i = first; lines != null && i < lines.length && (i - first + 1) * lineH <= h; ++i) {
            drawLine(g, lines[i], i, x, y + (i - first) * lineH, images[i], anchor);
        }
    }

    // s is lines[lineIndex] or a prefix of it, drawn with that line's colour runs; color for unmarked text
    public void drawLine(final Graphics g, final String s, final int lineIndex, int x, final int y, final int color, final int anchor) {
        if (s == null) {
            return;
        }
        final int[] runs = icons != null && lineIndex < icons.length ? icons[lineIndex] : null;
        if (runs == null) {
            g.setColor(color);
            g.drawString(s, x, y, anchor);
            return;
        }
        // Pieces are drawn left-anchored one after another, so a centred or right anchor is first
        // turned into a left x using the width of s.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= TextUtil.font.stringWidth(s) / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x -= TextUtil.font.stringWidth(s);
        }
        final int v = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
        int start = 0;
        int runColor = -1;
        // r goes one past the last run, so the text after the final run start is drawn too. For
        // "abcd" with runs {2, 0xFF0000}, it draws "ab" in color and then "cd" in 0xFF0000.
        for (int r = 0; r <= runs.length; r += 2) {
            // Offsets past the end of s are clamped, so a prefix of the line is drawn with only
            // the runs that fall inside it.
            final int end = r < runs.length && runs[r] < s.length() ? runs[r] : s.length();
            if (end > start) {
                final String part = s.substring(start, end);
                g.setColor(runColor == -1 ? color : runColor);
                g.drawString(part, x, y, Graphics.LEFT | (v == 0 ? Graphics.TOP : v));
                x += TextUtil.font.stringWidth(part);
                start = end;
            }
            if (r < runs.length) {
                runColor = runs[r + 1];
            }
        }
    }
}
