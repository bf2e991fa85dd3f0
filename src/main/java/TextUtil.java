/*
 * Reads game resources as bytes through getResourceAsStream and as UTF-8 text, caching text by
 * path in cache until a caller clears it. Two text formats sit on top of that. Key=value lines are
 * read by getString and the typed get* methods. Blocks between a start marker and an end marker
 * are cut by blockLines into non-blank lines, which the parse* methods turn into lists, matrices
 * or tables. The rest are array helpers that treat null as empty, plus painters; font and
 * lineHeight also set wrapping and line spacing in ScrollText.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Text resources (UTF-8, CRLF, key=value lines, marker blocks), array helpers and text painters.
public final class TextUtil {
    /**
     * The default font measures every wrap here and in ScrollText; lineHeight is its height, read
     * once when the class loads.
     */
    static Font font = Font.getDefaultFont();
    static short lineHeight = (short)font.getHeight();
    /**
     * Maps a resource path to its decoded text; only readText with useCache fills it.
     */
    static Hashtable cache = new Hashtable();
    // Resources are looked up through the game's own class (its class loader holds the game's jar)
    private static final TextUtil owner = new TextUtil();

    public static String readText(final String path) {
        return readText(path, true);
    }

    // useCache: keep the text in cache until the next cache.clear()
    public static String readText(final String path, final boolean useCache) {
        // A cached text is returned without reading the resource again. Absent resources are never
        // cached, so they are read again on each call.
        if (useCache && cache.containsKey(path)) {
            return (String)cache.get(path);
        }
        final byte[] data = readBytes(path);
        if (data == null) {
            return null;
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        }
        catch (Exception e) {
            // Falls back to the platform's default encoding when UTF-8 decoding is not available.
            text = new String(data);
        }
        // Drops a leading byte order mark U+FEFF so that the first key or marker still matches.
        if (text.length() > 0 && text.charAt(0) == '\ufeff') {
            text = text.substring(1);
        }
        if (useCache) {
            cache.put(path, text);
        }
        return text;
    }

    public static byte[] readBytes(String path) {
        if (path == null) {
            return null;
        }
        if (!path.startsWith("/")) {
            // getResourceAsStream would resolve a name without a leading slash relative to the
            // class's package.
            path = "/" + path;
        }
        InputStream in = null;
        try {
            in = owner.getClass().getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int n;
            // Copies the stream in 1024-byte chunks until read reports the end.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
        catch (Exception e) {
            // Any read error gives null, the same result as a missing resource; finally closes the
            // stream either way.
            return null;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (Exception e) {
            }
        }
    }

    // A .map rendered whole into an image; null if the map did not load
    public static Image loadMap(final String path) {
        final TileMap2 map = new TileMap2();
        map.load(path);
        if (map.getMapWidth() <= 0 || map.getMapHeight() <= 0) {
            return null;
        }
        // Image.createImage with a size gives a mutable image, so the map can be painted into it
        // through getGraphics.
        final Image image = Image.createImage(map.getMapWidth(), map.getMapHeight());
        // The viewport covers the whole map at origin 0,0, so every tile lands inside the image.
        map.setViewport(0, 0, map.getMapWidth(), map.getMapHeight());
        map.paintAllLayers(image.getGraphics(), 0, 0);
        return image;
    }

    // Value of the line that starts with key=, or null
    public static String getString(final String text, final String key) {
        if (text == null || key == null) {
            // A null text or key gives null, the same result as a missing key.
            return null;
        }
        final String k = key + "=";
        int i = text.indexOf(k);
        while (i >= 0) {
            // Only a match at the start of a line counts: in "maxhp=9\nhp=5", the key hp skips the
            // match inside maxhp and returns "5".
            if (i == 0 || text.charAt(i - 1) == '\n' || text.charAt(i - 1) == '\r') {
                int j = i + k.length();
                while (j < text.length() && text.charAt(j) != '\r' && text.charAt(j) != '\n') {
                    ++j;
                }
                // The value runs to the end of the line and is not trimmed; the first matching
                // line wins.
                return text.substring(i + k.length(), j);
            }
            i = text.indexOf(k, i + 1);
        }
        return null;
    }

    public static byte getByte(final String text, final String key) {
        // A missing key gives null, which parseInt turns into 0; the same holds for getShort and
        // getInt.
        return parseByte(getString(text, key));
    }

    public static short getShort(final String text, final String key) {
        return parseShort(getString(text, key));
    }

    public static int getInt(final String text, final String key) {
        return parseInt(getString(text, key));
    }

    public static boolean getBool(final String text, final String key) {
        final String v = getString(text, key);
        // Only "1" or lower-case "true", after trimming, count as true.
        return v != null && (v.trim().equals("1") || v.trim().equals("true"));
    }

    public static short[] getShortArray(final String text, final String key) {
        // A missing key gives a null array, because split returns null for null text.
        return splitShorts(getString(text, key), ",");
    }

    public static byte[] getByteArray(final String text, final String key) {
        return splitBytes(getString(text, key), ",");
    }

    public static int[] getIntArray(final String text, final String key) {
        return splitInts(getString(text, key), ",");
    }

    public static String[] getStringArray(final String text, final String key) {
        return split(getString(text, key), ",");
    }

    // Text between the first start marker and the next end marker, without the line breaks next to the markers
    public static String extractSection(final String text, final String start, final String end) {
        if (text == null) {
            return null;
        }
        final int i = text.indexOf(start);
        if (i < 0) {
            return null;
        }
        int from = i + start.length();
        // The end marker is searched only after the start marker; a missing marker on either side
        // gives null.
        int to = text.indexOf(end, from);
        if (to < 0) {
            return null;
        }
        // "a:\r\nx\r\nend" with markers "a:" and "end" gives "x"; markers with nothing between
        // them give "".
        while (from < to && (text.charAt(from) == '\r' || text.charAt(from) == '\n')) {
            ++from;
        }
        while (to > from && (text.charAt(to - 1) == '\r' || text.charAt(to - 1) == '\n')) {
            --to;
        }
        return text.substring(from, to);
    }

    // Non-blank lines of a block (CR removed), or null if the block is absent
    private static Vector blockLines(final String text, final String start, final String end) {
        final String block = extractSection(text, start, end);
        if (block == null) {
            return null;
        }
        final Vector lines = new Vector();
        int from = 0;
        // The <= lets the text after the last line feed form the final line. The empty segment
        // after a trailing line feed is dropped by the blank check.
        while (from <= block.length()) {
            int to = block.indexOf('\n', from);
            if (to < 0) {
                to = block.length();
            }
            String line = block.substring(from, to);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // Kept lines are not trimmed; lineValue and the parsers trim as they need.
            if (line.trim().length() > 0) {
                lines.addElement(line);
            }
            from = to + 1;
        }
        return lines;
    }

    // The value of a list line: the text after keySep, or the whole line when keySep is null
    private static String lineValue(final String line, final String keySep) {
        final String s = line.trim();
        if (keySep != null) {
            // Only the first keySep splits the line: "3=a=b" with "=" gives "a=b". A line without
            // keySep keeps its whole trimmed text.
            final int i = s.indexOf(keySep);
            if (i >= 0) {
                return s.substring(i + keySep.length());
            }
        }
        return s;
    }

    public static String[] parseStringList(final String text, final String start, final String end, final String keySep) {
        final Vector lines = blockLines(text, start, end);
        String[] result = null;
        for (int i = 0; lines != null && i < lines.size(); ++i) {
            // Gives null when the block is missing or has no non-blank lines.
            result = append(result, lineValue((String)lines.elementAt(i), keySep));
        }
        return result;
    }

    public static short[] parseShortList(final String text, final String start, final String end, final String keySep) {
        final int[] values = parseIntList(text, start, end, keySep);
        short[] result = null;
        for (int i = 0; values != null && i < values.length; ++i) {
            // Values are narrowed by a cast, so 70000 becomes 4464 as a short.
            result = append(result, values[i]);
        }
        return result;
    }

    public static byte[] parseByteList(final String text, final String start, final String end, final String keySep) {
        final int[] values = parseIntList(text, start, end, keySep);
        byte[] result = null;
        for (int i = 0; values != null && i < values.length; ++i) {
            // As bytes, 300 becomes 44.
            result = append(result, values[i]);
        }
        return result;
    }

    // One or more comma separated numbers per line, flattened
    public static int[] parseIntList(final String text, final String start, final String end, final String keySep) {
        final Vector lines = blockLines(text, start, end);
        int[] result = null;
        for (int i = 0; lines != null && i < lines.size(); ++i) {
            // Lines "1,2" and "3" flatten to {1, 2, 3}.
            final int[] values = splitInts(lineValue((String)lines.elementAt(i), keySep), ",");
            for (int j = 0; values != null && j < values.length; ++j) {
                result = append(result, values[j]);
            }
        }
        return result;
    }

    public static int[] parseIntList(final String text, final String start, final String end) {
        return parseIntList(text, start, end, null);
    }

    public static String[][] parseRows(final String text, final String start, final String end, final String keySep) {
        // Lines are trimmed before they are split on commas.
        return parseTable(text, start, end, keySep, ",");
    }

    public static short[][] parseShortMatrix(final String text, final String start, final String end, final String keySep) {
        final Vector lines = blockLines(text, start, end);
        short[][] result = null;
        for (int i = 0; lines != null && i < lines.size(); ++i) {
            result = append(result, splitShorts(lineValue((String)lines.elementAt(i), keySep), ","));
        }
        return result;
    }

    public static byte[][] parseByteMatrix(final String text, final String start, final String end, final String keySep) {
        final Vector lines = blockLines(text, start, end);
        byte[][] result = null;
        for (int i = 0; lines != null && i < lines.size(); ++i) {
            result = append(result, splitBytes(lineValue((String)lines.elementAt(i), keySep), ","));
        }
        return result;
    }

    // One row per line, columns split on colSep (empty columns kept; an empty line value gives a null row)
    public static String[][] parseTable(final String text, final String start, final String end, final String keySep, final String colSep) {
        final Vector lines = blockLines(text, start, end);
        String[][] result = null;
        for (int i = 0; lines != null && i < lines.size(); ++i) {
            String line = (String)lines.elementAt(i);
            // The key is cut from the untrimmed line.
            if (keySep != null && line.indexOf(keySep) >= 0) {
                line = line.substring(line.indexOf(keySep) + keySep.length());
            }
            // Tab tables are split untrimmed because trim also strips tabs, which would drop
            // leading or trailing empty columns and shift the rest.
            result = DrawUtil.appendRow(result, split("\t".equals(colSep) ? line : line.trim(), colSep));
        }
        return result;
    }

    // Per line: the value after keySep, cut at the first colSep
    public static String[] parseNames(final String text, final String start, final String end, final String keySep, final String colSep) {
        final Vector lines = blockLines(text, start, end);
        String[] result = null;
        for (int i = 0; lines != null && i < lines.size(); ++i) {
            String v = lineValue((String)lines.elementAt(i), keySep);
            if (colSep != null && v.indexOf(colSep) >= 0) {
                // "1=Sword,10" with "=" and "," gives "Sword".
                v = v.substring(0, v.indexOf(colSep));
            }
            result = append(result, v);
        }
        return result;
    }

    // Parts between separators, empty parts kept; null for null or blank text
    public static String[] split(final String text, final String sep) {
        // Blank text counts as absent, so "  " gives null rather than one blank part.
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        if (sep == null || sep.length() == 0) {
            // An empty or null separator leaves the text whole, untrimmed.
            return new String[] { text };
        }
        final Vector parts = new Vector();
        int from = 0;
        int i;
        // Each separator ends a part: "a,,b" gives {"a", "", "b"} and "a," gives {"a", ""}.
        while ((i = text.indexOf(sep, from)) >= 0) {
            parts.addElement(text.substring(from, i));
            from = i + sep.length();
        }
        parts.addElement(text.substring(from));
        final String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static int[] splitInts(final String text, final String sep) {
        final String[] parts = split(text, sep);
        int[] result = null;
        for (int i = 0; parts != null && i < parts.length; ++i) {
            // Blank parts are skipped, so "1,,2," gives {1, 2}. Any other part must be a number,
            // or Integer.parseInt throws NumberFormatException.
            if (parts[i].trim().length() > 0) {
                result = append(result, parseInt(parts[i]));
            }
        }
        return result;
    }

    public static short[] splitShorts(final String text, final String sep) {
        final int[] values = splitInts(text, sep);
        short[] result = null;
        for (int i = 0; values != null && i < values.length; ++i) {
            // Each value is narrowed by the short cast in append.
            result = append(result, values[i]);
        }
        return result;
    }

    public static byte[] splitBytes(final String text, final String sep) {
        final int[] values = splitInts(text, sep);
        byte[] result = null;
        for (int i = 0; values != null && i < values.length; ++i) {
            result = append(result, values[i]);
        }
        return result;
    }

    // Decimal, or hex after 0x; null gives 0
    public static int parseInt(final String s) {
        if (s == null) {
            return 0;
        }
        final String t = s.trim();
        if (t.startsWith("0x") || t.startsWith("0X")) {
            // Hex goes through Long, so values up to 0xFFFFFFFF parse; the cast wraps, so
            // "0xFFFFFFFF" gives -1.
            return (int)Long.parseLong(t.substring(2), 16);
        }
        // A decimal value may be negative, and surrounding spaces are already trimmed.
        return Integer.parseInt(t);
    }

    public static short parseShort(final String s) {
        // The cast wraps, so "40000" gives -25536.
        return (short)parseInt(s);
    }

    public static byte parseByte(final String s) {
        // The cast wraps, so "200" gives -56.
        return (byte)parseInt(s);
    }

    public static long parseLong(final String s) {
        // Decimal only; unlike parseInt, it accepts no hex prefix.
        return s == null ? 0L : Long.parseLong(s.trim());
    }

    // 0xRRGGBB, #RRGGBB or decimal; null or empty gives 0
    public static int parseColor(final String s) {
        if (s == null || s.trim().length() == 0) {
            return 0;
        }
        final String t = s.trim();
        if (t.startsWith("#")) {
            // "#FF8000" gives 16744448, the same as "0xFF8000".
            return (int)Long.parseLong(t.substring(1), 16);
        }
        return parseInt(t);
    }

    public static String[] wrapText(final String text, final int width) {
        return wrapText(text, null, width);
    }

    // Splits on sep (and on bare line feeds), then breaks each part so that every line fits width
    public static String[] wrapText(final String text, final String sep, final int width) {
        if (text == null) {
            return null;
        }
        // Without sep the whole text is one part. With sep, a blank text has no parts and gives
        // one empty line.
        final String[] parts = sep == null ? new String[] { text } : split(text, sep);
        if (parts == null) {
            return new String[] { "" };
        }
        final Vector lines = new Vector();
        for (int p = 0; p < parts.length; ++p) {
            final StringBuffer line = new StringBuffer();
            int w = 0;
            for (int i = 0; i < parts[p].length(); ++i) {
                final char c = parts[p].charAt(i);
                if (c == '\r') {
                    continue;
                }
                // A line feed ends the line even when it is empty, so "a\n" gives {"a", ""}.
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    w = 0;
                    continue;
                }
                final int cw = font.charWidth(c);
                // Character widths are summed. A character wider than width still gets a line of
                // its own, since a break needs a non-empty line.
                if (w + cw > width && line.length() > 0) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    w = 0;
                }
                line.append(c);
                w += cw;
            }
            // Each part ends with a line, which is empty if the part was.
            lines.addElement(line.toString());
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static boolean contains(final byte[] array, final int value) {
        // A null array contains nothing.
        for (int i = 0; array != null && i < array.length; ++i) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(final short[] array, final int value) {
        for (int i = 0; array != null && i < array.length; ++i) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(final int[] array, final int value) {
        for (int i = 0; array != null && i < array.length; ++i) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * The argument is left unchanged and may be null, so callers must keep the returned array. The
     * value is narrowed by the cast, so 300 is stored as 44.
     */
    public static byte[] append(final byte[] array, final int value) {
        final int n = array == null ? 0 : array.length;
        final byte[] result = new byte[n + 1];
        if (n > 0) {
            System.arraycopy(array, 0, result, 0, n);
        }
        result[n] = (byte)value;
        return result;
    }

    public static short[] append(final short[] array, final int value) {
        final int n = array == null ? 0 : array.length;
        final short[] result = new short[n + 1];
        if (n > 0) {
            System.arraycopy(array, 0, result, 0, n);
        }
        result[n] = (short)value;
        return result;
    }

    public static int[] append(final int[] array, final int value) {
        final int n = array == null ? 0 : array.length;
        final int[] result = new int[n + 1];
        if (n > 0) {
            System.arraycopy(array, 0, result, 0, n);
        }
        result[n] = value;
        return result;
    }

    /**
     * Same pattern for strings; a null value is stored as it is.
     */
    public static String[] append(final String[] array, final String value) {
        final int n = array == null ? 0 : array.length;
        final String[] result = new String[n + 1];
        if (n > 0) {
            System.arraycopy(array, 0, result, 0, n);
        }
        result[n] = value;
        return result;
    }

    /**
     * Row arrays are stored by reference, not copied.
     */
    public static byte[][] append(final byte[][] array, final byte[] value) {
        final int n = array == null ? 0 : array.length;
        final byte[][] result = new byte[n + 1][];
        if (n > 0) {
            System.arraycopy(array, 0, result, 0, n);
        }
        result[n] = value;
        return result;
    }

    public static short[][] append(final short[][] array, final short[] value) {
        final int n = array == null ? 0 : array.length;
        final short[][] result = new short[n + 1][];
        if (n > 0) {
            System.arraycopy(array, 0, result, 0, n);
        }
        result[n] = value;
        return result;
    }

    // Removes the first element equal to value; null when the array empties
    public static short[] removeValue(final short[] array, final int value) {
        // Only the first match is removed: {4, 7, 4} without 4 gives {7, 4}. A lone match gives
        // null, and no match returns the same array.
        for (int i = 0; array != null && i < array.length; ++i) {
            if (array[i] == value) {
                if (array.length == 1) {
                    return null;
                }
                final short[] result = new short[array.length - 1];
                System.arraycopy(array, 0, result, 0, i);
                System.arraycopy(array, i + 1, result, i, array.length - i - 1);
                return result;
            }
        }
        return array;
    }

    public static int[] removeValue(final int[] array, final int value) {
        for (int i = 0; array != null && i < array.length; ++i) {
            if (array[i] == value) {
                if (array.length == 1) {
                    return null;
                }
                final int[] result = new int[array.length - 1];
                System.arraycopy(array, 0, result, 0, i);
                System.arraycopy(array, i + 1, result, i, array.length - i - 1);
                return result;
            }
        }
        return array;
    }

    public static byte[] removeAt(final byte[] array, final int index) {
        // A null array or an index out of range returns the array unchanged.
        if (array == null || index < 0 || index >= array.length) {
            return array;
        }
        // Removing the only element gives null, matching how the appenders treat null as empty.
        if (array.length == 1) {
            return null;
        }
        final byte[] result = new byte[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    public static short[][] removeAt(final short[][] array, final int index) {
        if (array == null || index < 0 || index >= array.length) {
            return array;
        }
        if (array.length == 1) {
            return null;
        }
        final short[][] result = new short[array.length - 1][];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    public static boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        // Edges that only touch do not overlap: x1 0, w1 10 and x2 10 give false, because 10 < 10
        // fails.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // Text in color over a 1-pixel outline in outlineColor
    public static void drawText(final Graphics g, final String s, final int x, final int y, final int color, final int outlineColor, final int anchor) {
        if (s == null) {
            return;
        }
        g.setColor(outlineColor);
        // Eight copies at every one-pixel offset around s form the outline, and the text itself is
        // then drawn on top.
        for (int dx = -1; dx <= 1; ++dx) {
            for (int dy = -1; dy <= 1; ++dy) {
                if (dx != 0 || dy != 0) {
                    g.drawString(s, x + dx, y + dy, anchor);
                }
            }
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public static void drawShadowedText(final Graphics g, final String s, final int x, final int y, final int color, final int shadowColor, final int anchor) {
        if (s == null) {
            return;
        }
        g.setColor(shadowColor);
        // The shadow is one copy offset one pixel right and down, drawn first so the text covers
        // it.
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    // value drawn from a strip of 12 glyphs digitW x digitH: 0-9, then '-'
    public static void drawNumber(final Graphics g, final int value, int x, int y, final Image digits, final int digitW, final int digitH, final int anchor) {
        if (digits == null) {
            return;
        }
        final String s = String.valueOf(value);
        final int width = s.length() * digitW;
        // Anchors are applied by hand because each glyph is drawn left-top: -25 with digitW 8 is
        // 24 wide, so a right anchor at 100 starts at 76.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }
        // Moves y up by one glyph height for a bottom anchor and by half for a vertical centre;
        // any other vertical anchor draws from y as the top.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= digitH;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            y -= digitH / 2;
        }
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            // '-' takes the glyph after 9, at source x 10 * digitW; each digit takes c - '0'.
            final int frame = c == '-' ? 10 : c - '0';
            DrawUtil.drawAligned(g, digits, frame * digitW, 0, digitW, digitH, 0, x + i * digitW, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    // Frame number frame of a grid of frameW x frameH cells, read left to right, top to bottom
    public static void drawImageFrame(final Graphics g, final Image image, final int frameW, final int frameH, final int frame, final int x, final int y, final int anchor, final int transform) {
        if (image == null) {
            return;
        }
        // frameW must not exceed the image width, since zero columns would make the divisions
        // below fail. Frame 7 with 3 columns is column 1, row 2.
        final int columns = image.getWidth() / frameW;
        // The source x is (frame % columns) * frameW by operator precedence, and the source y is
        // the row times frameH.
        DrawUtil.drawAligned(g, image, frame % columns * frameW, frame / columns * frameH, frameW, frameH, transform, x, y, anchor);
    }
}
