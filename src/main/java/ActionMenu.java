/*
 * Holds a list of menu entries and draws them as a grid of cells, each with an optional icon, a
 * label and a right-aligned count. Entries sit in row-major order, so entry i is at row i /
 * columns and column i % columns. The move methods walk selectedIndex over that grid, and draw
 * scrolls the visible rows to follow it. Position, cell size and visible row count come from the
 * setters and must be set before draw, since columnWidth starts at zero.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Grid list: entries with a label, an icon frame, a value and a count; a wrapping cursor and a scroll bar.
public final class ActionMenu {
    static int barWidth = 6;
    static int barColor = 3542542;
    static int barBackColor = 16771948;
    static int iconSize = 16;
    short selectedIndex;
    boolean active = true;
    int viewLevel;
    int showCount;
    int margin = 3;
    /**
     * The taller of an icon and a text line, plus 8 pixels, read once when the menu is built; the
     * highlight in draw leaves 4 pixels above and below.
     */
    int rowHeight = (iconSize > TextUtil.lineHeight ? iconSize : TextUtil.lineHeight) + 8;
    int rowCount = 1;
    int columnCount = 1;
    int columnWidth;
    int x;
    int y;
    int width;
    int height;
    private int firstRow;
    /**
     * Each element is Object[]{label, icon, int[]{iconW, iconH, frame, value, count, color}}, and
     * the getters and draw index into that layout.
     */
    private final Vector entries = new Vector();

    public ActionMenu() {
    }

    public void clear() {
        entries.removeAllElements();
    }

    /**
     * iconW, iconH and frame go to TextUtil.drawImageFrame; color paints the label and count only
     * when the entry is not selected.
     */
    public void addItem(final String label, final Image icon, final int iconW, final int iconH, final int frame, final int value, final int count, final int color) {
        entries.addElement(new Object[] { label, icon, new int[] { iconW, iconH, frame, value, count, color } });
    }

    public int getCount() {
        return entries.size();
    }

    /**
     * Returns -1 when the cursor is outside the list; otherwise it returns the entry's value, cut
     * to a short.
     */
    public short getSelectedValue() {
        if (selectedIndex < 0 || selectedIndex >= entries.size()) {
            return -1;
        }
        return (short)((int[])((Object[])entries.elementAt(selectedIndex))[2])[3];
    }

    public String name() {
        if (selectedIndex < 0 || selectedIndex >= entries.size()) {
            return null;
        }
        return (String)((Object[])entries.elementAt(selectedIndex))[0];
    }

    public void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public void setColumnCount(final int n) {
        columnCount = n;
    }

    public void setColumnWidth(final int w) {
        columnWidth = w;
    }

    public void setRowCount(final int n) {
        rowCount = n;
    }

    public void setRowHeight(final int h) {
        rowHeight = h;
    }

    public void setSize(final int w, final int h) {
        width = w;
        height = h;
    }

    /**
     * A column count of zero or less counts as one, so the row arithmetic never divides by zero.
     */
    private int columns() {
        return columnCount > 0 ? columnCount : 1;
    }

    // Cells of the visible rows (scrolled to keep the cursor in view); no background
    public void draw(final Graphics g) {
        final int count = entries.size();
        final int cols = columns();
        final int visibleRows = rowCount > 0 ? rowCount : 1;
        final int rows = (count + cols - 1) / cols;
        // Scrolls only as far as needed: a cursor above the window makes its row the first, and
        // one below makes it the last. With 10 entries in 3 columns (4 rows), 2 visible rows and
        // the cursor on 9 (row 3), firstRow becomes 2.
        if (selectedIndex >= 0 && selectedIndex < count) {
            final int row = selectedIndex / cols;
            if (row < firstRow) {
                firstRow = row;
            }
            if (row >= firstRow + visibleRows) {
                firstRow = row - visibleRows + 1;
            }
        }
        // Clamps the window so it never runs past the last row, for example after entries were
        // removed; with fewer rows than fit, it pins to 0.
        if (firstRow > rows - visibleRows) {
            firstRow = rows - visibleRows > 0 ? rows - visibleRows : 0;
        }
        for (int i = firstRow * cols; i < count && i < (firstRow + visibleRows) * cols; ++i) {
            final Object[] entry = (Object[])entries.elementAt(i);
            final int[] v = (int[])entry[2];
            final int cx = x + margin + i % cols * columnWidth;
            final int cy = y + margin + (i / cols - firstRow) * rowHeight;
            final int ty = cy + (rowHeight - TextUtil.lineHeight) / 2;
            int tx = cx + 3;
            final boolean selected = active && i == selectedIndex;
            if (selected) {
                GameMenu.drawHighlight(g, cx, cy + 4, columnWidth, rowHeight - 8);
            }
            // Icons appear only when viewLevel is above 1; the label then starts after the wider
            // of the icon and iconSize, plus 3 pixels.
            if (viewLevel > 1 && entry[1] != null) {
                TextUtil.drawImageFrame(g, (Image)entry[1], v[0], v[1], v[2], tx, cy + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER, 0);
                tx += (v[0] > iconSize ? v[0] : iconSize) + 3;
            }
            if (selected) {
                TextUtil.drawText(g, (String)entry[0], tx, ty, 16769628, 15626775, Graphics.LEFT | Graphics.TOP);
            }
            else {
                g.setColor(v[5]);
                g.drawString((String)entry[0], tx, ty, Graphics.LEFT | Graphics.TOP);
            }
            if (showCount == 1) {
                g.setColor(selected ? 15626775 : v[5]);
                g.drawString(String.valueOf(v[4]), cx + columnWidth - 3, ty, Graphics.RIGHT | Graphics.TOP);
            }
        }
        // The bar appears only when rows overflow, which also keeps rows - visibleRows positive
        // for the division. Thumb size and offset are percentages: 2 of 4 rows at firstRow 2 give
        // 50 and 100.
        if (rows > visibleRows) {
            DrawUtil.drawProgressBar(g, x + width - barWidth, y, height, barColor, barBackColor, visibleRows * 100 / rows, firstRow * 100 / (rows - visibleRows), 3);
        }
    }

    public void moveUp(final boolean wrap) {
        final int count = entries.size();
        final int cols = columns();
        final int i = selectedIndex < 0 ? 0 : selectedIndex;
        if (i - cols >= 0) {
            selectedIndex = (short)(i - cols);
        }
        else if (wrap && count > 0) {
            // Wrapping up from the top row lands on the lowest existing entry in the same column.
            // With 7 entries in 3 columns and the cursor on 1, this gives 1 + (5 / 3) * 3 = 4,
            // because index 7 does not exist.
            final int last = i % cols + (count - 1 - i % cols) / cols * cols;
            selectedIndex = (short)(last < count ? last : count - 1);
        }
    }

    public void moveDown(final boolean wrap) {
        final int count = entries.size();
        final int cols = columns();
        final int i = selectedIndex < 0 ? 0 : selectedIndex;
        if (i + cols < count) {
            selectedIndex = (short)(i + cols);
        }
        else if (wrap && count > 0) {
            // Wrapping down returns to the top entry of the same column.
            selectedIndex = (short)(i % cols < count ? i % cols : 0);
        }
    }

    /**
     * Left and right walk the flat index, so they cross row ends; wrapping jumps between the first
     * and last entries.
     */
    public void moveLeft(final boolean wrap) {
        final int count = entries.size();
        if (selectedIndex > 0) {
            --selectedIndex;
        }
        else if (wrap && count > 0) {
            selectedIndex = (short)(count - 1);
        }
    }

    public void moveRight(final boolean wrap) {
        final int count = entries.size();
        if (selectedIndex < count - 1) {
            ++selectedIndex;
        }
        else if (wrap && count > 0) {
            selectedIndex = 0;
        }
    }
}
