/*
 * Static drawing helpers for an MIDP screen, plus a few small array and number utilities.
 * drawAligned draws a region of an image. In mode 1 it calls MIDP 2.0 drawRegion. In mode 2 it
 * clips to the target box and draws the whole image, shifted, through Nokia DirectGraphics.
 * drawArrows draws through drawAligned, and drawPagedList draws its scroll bar through
 * drawProgressBar. drawScrollingText keeps per-slot scroll offsets and pause counters in static
 * arrays that persist between frames until clearScrollState drops them. setPaging must run before
 * drawPagedList so that linesPerPage, pageCount and pageIndex describe the list being shown.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static members and static state, so every screen that uses it shares one set of
 * scroll and paging values.
 */
public final class DrawUtil {
    /**
     * Pixel width of one sample character of TextUtil.font, set once in the static initializer.
     */
    static short charWidth;
    // 1 = MIDP 2.0 drawRegion, 2 = Nokia DirectGraphics emulation
    public static byte drawMode;
    /**
     * Horizontal pixel offset of each single-line scrolling slot, indexed by slot minus one. It
     * starts at 0 and only moves toward negative values while text scrolls left.
     */
    private static short[] scrollOffsets;
    /**
     * Vertical pixel offset of each multi-line scrolling slot, indexed by slot minus one. It moves
     * from 0 toward negative values as wrapped text scrolls up.
     */
    private static short[] lineOffsets;
    /**
     * Calls waited so far in the current pause of each slot. Both branches of drawScrollingText
     * grow and use it, so a slot number used in both ways shares one counter, and this array may
     * be longer than lineOffsets or scrollOffsets.
     */
    private static short[] pauseCounts;
    /**
     * Pause length in calls for each slot. Every new slot gets 15, and nothing in this class
     * changes it afterwards.
     */
    private static short[] pauseLimits;
    /**
     * Number of pages in the current list, rounded up by setPaging.
     */
    static short pageCount;
    /**
     * Zero-based page shown by drawPagedList. setPaging resets it to 0, and nothing in this class
     * advances it.
     */
    static short pageIndex;
    /**
     * Rows per page, 6 until setPaging derives it from the area height.
     */
    private static byte linesPerPage;
    /**
     * Image whose left and right halves drawArrows draws, null until drawArrows first loads it.
     */
    public static Image softKeyImage;
    
    static {
        // Measured from the shared font, so TextUtil.font must already be set when this class is
        // first used.
        charWidth = (short)TextUtil.font.stringWidth("\u5b57");
        // Defaults to 1, the drawRegion path.
        DrawUtil.drawMode = 1;
        DrawUtil.linesPerPage = 6;
    }

    /**
     * Returns a new array one row longer with value as its last row, leaving the input array
     * unchanged. A null array yields a one-row array, and a null value is stored as is. arraycopy
     * copies row references, so a row changed later shows in both arrays.
     */
    public static String[][] appendRow(final String[][] array, final String[] value) {
        if (array == null) {
            final String[][] result = new String[1][];
            result[0] = value;
            return result;
        }
        final String[][] result = new String[array.length + 1][];
        System.arraycopy(array, 0, result, 0, array.length);
        result[result.length - 1] = value;
        return result;
    }
    
    /**
     * Splits text into rows at rowSeparator, turns each row into ints with TextUtil.splitInts, and
     * collects the rows in order. The result is null for null text, when TextUtil.split returns
     * null, and when it yields no rows, so callers get null rather than an empty table.
     */
    public static int[][] parseIntTable(final String text, final String rowSeparator, final String valueSeparator) {
        if (text == null) {
            return null;
        }
        final String[] rows = TextUtil.split(text, rowSeparator);
        int[][] table = null;
        if (rows != null) {
            for (int i = 0; i < rows.length; ++i) {
                final int[] values = TextUtil.splitInts(rows[i], valueSeparator);
                // The first row creates a one-row table. Each later row is added by copying the
                // table into a fresh array one longer, the same growth appendRow uses.
                if (table == null) {
                    final int[][] grown = new int[1][];
                    grown[0] = values;
                    table = grown;
                }
                else {
                    final int[][] grown = new int[table.length + 1][];
                    System.arraycopy(table, 0, grown, 0, table.length);
                    grown[grown.length - 1] = values;
                    table = grown;
                }
            }
        }
        return table;
    }
    
    /**
     * Same row handling as parseIntTable but with shorts, growing the table through
     * TextUtil.append. Null text or no rows again give null.
     */
    public static short[][] parseShortTable(final String text, final String rowSeparator, final String valueSeparator) {
        if (text == null) {
            return null;
        }
        final String[] rows = TextUtil.split(text, rowSeparator);
        short[][] table = null;
        if (rows != null) {
            for (int i = 0; i < rows.length; ++i) {
                table = TextUtil.append(table, TextUtil.splitShorts(rows[i], valueSeparator));
            }
        }
        return table;
    }
    
    /**
     * Draws the width by height region at (srcX, srcY) of image, turned by a MIDP Sprite transform
     * code 0 to 7, so that the result sits at (x, y) with the given Graphics anchor. Any
     * exception, in either mode, is printed and swallowed, so a bad region draws nothing instead
     * of stopping the frame.
     */
    public static void drawAligned(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, int transform, final int x, final int y, final int anchor) {
        try {
            switch (DrawUtil.drawMode) {
                case 1: {
                    // drawRegion does the transform and anchoring itself, so all the arithmetic
                    // below serves only mode 2.
                    graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
                    break;
                }
                // Each anchor branch below moves the full image so that, drawn with that same
                // anchor, the region lands where drawRegion would put it; the clip then hides the
                // rest of the image.
                case 2: {
                    // Emulates drawRegion: clip to the target area and draw the whole image shifted and transformed
                    try {
                        // The caller's clip is saved so it can be restored after the region is
                        // drawn under a narrower clip.
                        final int clipX = graphics.getClipX();
                        final int clipY = graphics.getClipY();
                        final int clipWidth = graphics.getClipWidth();
                        final int clipHeight = graphics.getClipHeight();
                        // Translation offsets stay 0 unless the phone-model check below sets them.
                        int translateX = 0;
                        int translateY = 0;
                        // clipW and clipH are the region's size as it appears on screen.
                        int clipW = width;
                        int clipH = height;
                        // Only for transformed draws on one phone model, named in
                        // Settings.phoneModel, is the current translation added to the clip
                        // rectangle.
                        if (transform != 0 && Settings.phoneModel.equals("N7610")) {
                            translateX = graphics.getTranslateX();
                            translateY = graphics.getTranslateY();
                        }
                        // Rotated transforms swap the region's width and height
                        switch (transform) {
                            // Codes 4 to 7 are the Sprite codes that turn the image by a quarter,
                            // so a region 16 wide and 32 tall appears 32 wide and 16 tall.
                            case 4:
                            case 5:
                            case 6:
                            case 7: {
                                clipH = width;
                                clipW = height;
                                break;
                            }
                        }
                        // Anchors not handled below keep drawX and drawY at (x, y) and set no
                        // clip, so the whole image is drawn under the caller's clip.
                        int drawX = x;
                        int drawY = y;
                        // Anchor 20 is TOP|LEFT: the image is shifted so the region's top-left
                        // corner lands on (x, y). With transform 0, srcX 16, srcY 0, width 16 and
                        // x 50, the image is drawn at x 34, and the clip from 50 to 65 shows only
                        // that region.
                        if (anchor == 20) {
                            switch (transform) {
                                case 0: {
                                    drawX = x - srcX;
                                    drawY = y - srcY;
                                    break;
                                }
                                // For a flipped or turned image, the region's offset is measured
                                // from the image edge that ends up on top or at the left. For the
                                // vertical flip of code 1, that offset is the image height minus
                                // srcY minus height.
                                case 1: {
                                    drawX = x - srcX;
                                    drawY = y - (image.getHeight() - srcY - height);
                                    break;
                                }
                                case 2: {
                                    drawX = x - (image.getWidth() - srcX - width);
                                    drawY = y - srcY;
                                    break;
                                }
                                case 3: {
                                    drawX = x - (image.getWidth() - srcX - width);
                                    drawY = y - (image.getHeight() - srcY - height);
                                    break;
                                }
                                // In turned codes the source axes swap, so srcY shifts drawX and
                                // srcX shifts drawY.
                                case 4: {
                                    drawX = x - srcY;
                                    drawY = y - srcX;
                                    break;
                                }
                                case 5: {
                                    drawX = x - (image.getHeight() - srcY - height);
                                    drawY = y - srcX;
                                    break;
                                }
                                case 6: {
                                    drawX = x - srcY;
                                    drawY = y - (image.getWidth() - srcX - width);
                                    break;
                                }
                                case 7: {
                                    drawX = x - (image.getHeight() - srcY - height);
                                    drawY = y - (image.getWidth() - srcX - width);
                                    break;
                                }
                            }
                            // The clip is the region's on-screen box, anchored at (x, y) the same
                            // way as the region.
                            graphics.setClip(x + translateX, y + translateY, clipW, clipH);
                        }
                        else if (anchor == 36) {
                            switch (transform) {
                                case 0: {
                                    drawX = x - srcX;
                                    drawY = y + (image.getHeight() - srcY - height);
                                    break;
                                }
                                case 1: {
                                    drawX = x - srcX;
                                    drawY = y + srcY;
                                    break;
                                }
                                case 2: {
                                    drawX = x - (image.getWidth() - srcX - width);
                                    drawY = y + (image.getHeight() - srcY - height);
                                    break;
                                }
                                case 3: {
                                    drawX = x - (image.getWidth() - srcX - width);
                                    drawY = y + srcY;
                                    break;
                                }
                                case 4: {
                                    drawX = x - srcY;
                                    drawY = y + (image.getWidth() - srcX - width);
                                    break;
                                }
                                case 5: {
                                    drawX = x - (image.getHeight() - srcY - height);
                                    drawY = y + (image.getWidth() - srcX - width);
                                    break;
                                }
                                case 6: {
                                    drawX = x - srcY;
                                    drawY = y + srcX;
                                    break;
                                }
                                case 7: {
                                    drawX = x - (image.getHeight() - srcY - height);
                                    drawY = y + srcX;
                                    break;
                                }
                            }
                            graphics.setClip(x + translateX, y - clipH + translateY, clipW, clipH);
                        }
                        else if (anchor == 6) {
                            switch (transform) {
                                case 0: {
                                    drawX = x - srcX;
                                    drawY = y - (srcY + height / 2 - image.getHeight() / 2);
                                    break;
                                }
                                case 1: {
                                    drawX = x - srcX;
                                    drawY = y - (image.getHeight() / 2 - srcY - height / 2);
                                    break;
                                }
                                case 2: {
                                    drawX = x - (image.getWidth() - srcX - width);
                                    drawY = y - (srcY + height / 2 - image.getHeight() / 2);
                                    break;
                                }
                                case 3: {
                                    drawX = x - (image.getWidth() - srcX - width);
                                    drawY = y - (image.getHeight() / 2 - srcY - height / 2);
                                    break;
                                }
                                case 4: {
                                    drawX = x - srcY;
                                    drawY = y - (srcX + width / 2 - image.getWidth() / 2);
                                    break;
                                }
                                case 5: {
                                    drawX = x - (image.getHeight() - srcY - height);
                                    drawY = y - (srcX + width / 2 - image.getWidth() / 2);
                                    break;
                                }
                                case 6: {
                                    drawX = x - srcY;
                                    drawY = y - (image.getWidth() / 2 - srcX - width / 2);
                                    break;
                                }
                                case 7: {
                                    drawX = x - (image.getHeight() - srcY - height);
                                    drawY = y - (image.getWidth() / 2 - srcX - width / 2);
                                    break;
                                }
                            }
                            // The clip is centred on y, reaching clipH / 2 above it.
                            graphics.setClip(x + translateX, y - clipH / 2 + translateY, clipW, clipH);
                        }
                        else if (anchor == 24) {
                            switch (transform) {
                                case 0: {
                                    drawX = x + (image.getWidth() - srcX - width);
                                    drawY = y - srcY;
                                    break;
                                }
                                case 1: {
                                    drawX = x + (image.getWidth() - srcX - width);
                                    drawY = y - (image.getHeight() - srcY - height);
                                    break;
                                }
                                case 2: {
                                    drawX = x + srcX;
                                    drawY = y - srcY;
                                    break;
                                }
                                case 3: {
                                    drawX = x + srcX;
                                    drawY = y - (image.getHeight() - srcY - height);
                                    break;
                                }
                                case 4: {
                                    drawX = x + (image.getHeight() - srcY - height);
                                    drawY = y - srcX;
                                    break;
                                }
                                case 5: {
                                    drawX = x + srcY;
                                    drawY = y - srcX;
                                    break;
                                }
                                case 6: {
                                    drawX = x + (image.getHeight() - srcY - height);
                                    drawY = y - (image.getWidth() - srcX - width);
                                    break;
                                }
                                case 7: {
                                    drawX = x + srcY;
                                    drawY = y - (image.getWidth() - srcX - width);
                                    break;
                                }
                            }
                            graphics.setClip(x - clipW + translateX, y + translateY, clipW, clipH);
                        }
                        else if (anchor == 40) {
                            switch (transform) {
                                case 0: {
                                    drawX = x + (image.getWidth() - srcX - width);
                                    drawY = y + (image.getHeight() - srcY - height);
                                    break;
                                }
                                case 1: {
                                    drawX = x + (image.getWidth() - srcX - width);
                                    drawY = y + srcY;
                                    break;
                                }
                                case 2: {
                                    drawX = x + srcX;
                                    drawY = y + (image.getHeight() - srcY - height);
                                    break;
                                }
                                case 3: {
                                    drawX = x + srcX;
                                    drawY = y + srcY;
                                    break;
                                }
                                case 4: {
                                    drawX = x + (image.getHeight() - srcY - height);
                                    drawY = y + (image.getWidth() - srcX - width);
                                    break;
                                }
                                case 5: {
                                    drawX = x + srcY;
                                    drawY = y + (image.getWidth() - srcX - width);
                                    break;
                                }
                                case 6: {
                                    drawX = x + (image.getHeight() - srcY - height);
                                    drawY = y + srcX;
                                    break;
                                }
                                case 7: {
                                    drawX = x + srcY;
                                    drawY = y + srcX;
                                    break;
                                }
                            }
                            graphics.setClip(x - clipW + translateX, y - clipH + translateY, clipW, clipH);
                        }
                        else if (anchor == 10) {
                            switch (transform) {
                                case 0: {
                                    drawX = x + (image.getWidth() - srcX - width);
                                    drawY = y - (srcY + height / 2 - image.getHeight() / 2);
                                    break;
                                }
                                case 1: {
                                    drawX = x + (image.getWidth() - srcX - width);
                                    drawY = y - (image.getHeight() / 2 - srcY - height / 2);
                                    break;
                                }
                                case 2: {
                                    drawX = x + srcX;
                                    drawY = y - (srcY + height / 2 - image.getHeight() / 2);
                                    break;
                                }
                                case 3: {
                                    drawX = x + srcX;
                                    drawY = y - (image.getHeight() / 2 - srcY - height / 2);
                                    break;
                                }
                                case 4: {
                                    drawX = x + (image.getHeight() - srcY - height);
                                    drawY = y - (srcX + width / 2 - image.getWidth() / 2);
                                    break;
                                }
                                case 5: {
                                    drawX = x + srcY;
                                    drawY = y - (srcX + width / 2 - image.getWidth() / 2);
                                    break;
                                }
                                case 6: {
                                    drawX = x + (image.getHeight() - srcY - height);
                                    drawY = y - (image.getWidth() / 2 - srcX - width / 2);
                                    break;
                                }
                                case 7: {
                                    drawX = x + srcY;
                                    drawY = y - (image.getWidth() / 2 - srcX - width / 2);
                                    break;
                                }
                            }
                            graphics.setClip(x - clipW + translateX, y - clipH / 2 + translateY, clipW, clipH);
                        }
                        else if (anchor == 17) {
                            switch (transform) {
                                case 0: {
                                    drawX = x - (srcX + width / 2 - image.getWidth() / 2);
                                    drawY = y - srcY;
                                    break;
                                }
                                case 1: {
                                    drawX = x - (srcX + width / 2 - image.getWidth() / 2);
                                    drawY = y - (image.getHeight() - srcY - height);
                                    break;
                                }
                                case 2: {
                                    drawX = x - (image.getWidth() / 2 - srcX - width / 2);
                                    drawY = y - srcY;
                                    break;
                                }
                                case 3: {
                                    drawX = x - (image.getWidth() / 2 - srcX - width / 2);
                                    drawY = y - (image.getHeight() - srcY - height);
                                    break;
                                }
                                case 4: {
                                    drawX = x - (srcY + height / 2 - image.getHeight() / 2);
                                    drawY = y - srcX;
                                    break;
                                }
                                case 5: {
                                    drawX = x - (image.getHeight() / 2 - srcY - height / 2);
                                    drawY = y - srcX;
                                    break;
                                }
                                case 6: {
                                    drawX = x - (srcY + height / 2 - image.getHeight() / 2);
                                    drawY = y - (image.getWidth() - srcX - width);
                                    break;
                                }
                                case 7: {
                                    drawX = x - (image.getHeight() / 2 - srcY - height / 2);
                                    drawY = y - (image.getWidth() - srcX - width);
                                    break;
                                }
                            }
                            graphics.setClip(x - clipW / 2 + translateX, y + translateY, clipW, clipH);
                        }
                        else if (anchor == 33) {
                            switch (transform) {
                                case 0: {
                                    drawX = x - (srcX + width / 2 - image.getWidth() / 2);
                                    drawY = y + (image.getHeight() - srcY - height);
                                    break;
                                }
                                case 1: {
                                    drawX = x - (srcX + width / 2 - image.getWidth() / 2);
                                    drawY = y + srcY;
                                    break;
                                }
                                case 2: {
                                    drawX = x - (image.getWidth() / 2 - srcX - width / 2);
                                    drawY = y + (image.getHeight() - srcY - height);
                                    break;
                                }
                                case 3: {
                                    drawX = x - (image.getWidth() / 2 - srcX - width / 2);
                                    drawY = y + srcY;
                                    break;
                                }
                                case 4: {
                                    drawX = x - (srcY + height / 2 - image.getHeight() / 2);
                                    drawY = y + (image.getWidth() - srcX - width);
                                    break;
                                }
                                case 5: {
                                    drawX = x - (image.getHeight() / 2 - srcY - height / 2);
                                    drawY = y + (image.getWidth() - srcX - width);
                                    break;
                                }
                                case 6: {
                                    drawX = x - (srcY + height / 2 - image.getHeight() / 2);
                                    drawY = y + srcX;
                                    break;
                                }
                                case 7: {
                                    drawX = x - (image.getHeight() / 2 - srcY - height / 2);
                                    drawY = y + srcX;
                                    break;
                                }
                            }
                            graphics.setClip(x - clipW / 2 + translateX, y - clipH + translateY, clipW, clipH);
                        }
                        else if (anchor == 3) {
                            switch (transform) {
                                case 0: {
                                    drawX = x - (srcX + width / 2 - image.getWidth() / 2);
                                    drawY = y - (srcY + height / 2 - image.getHeight() / 2);
                                    break;
                                }
                                case 1: {
                                    drawX = x - (srcX + width / 2 - image.getWidth() / 2);
                                    drawY = y - (image.getHeight() / 2 - srcY - height / 2);
                                    break;
                                }
                                case 2: {
                                    drawX = x - (image.getWidth() / 2 - srcX - width / 2);
                                    drawY = y - (srcY + height / 2 - image.getHeight() / 2);
                                    break;
                                }
                                case 3: {
                                    drawX = x - (image.getWidth() / 2 - srcX - width / 2);
                                    drawY = y - (image.getHeight() / 2 - srcY - height / 2);
                                    break;
                                }
                                case 4: {
                                    drawX = x - (srcY + height / 2 - image.getHeight() / 2);
                                    drawY = y - (srcX + width / 2 - image.getWidth() / 2);
                                    break;
                                }
                                case 5: {
                                    drawX = x - (image.getHeight() / 2 - srcY - height / 2);
                                    drawY = y - (srcX + width / 2 - image.getWidth() / 2);
                                    break;
                                }
                                case 6: {
                                    drawX = x - (srcY + height / 2 - image.getHeight() / 2);
                                    drawY = y - (image.getWidth() / 2 - srcX - width / 2);
                                    break;
                                }
                                case 7: {
                                    drawX = x - (image.getHeight() / 2 - srcY - height / 2);
                                    drawY = y - (image.getWidth() / 2 - srcX - width / 2);
                                    break;
                                }
                            }
                            graphics.setClip(x - clipW / 2 + translateX, y - clipH / 2 + translateY, clipW, clipH);
                        }
                        // An untransformed draw needs no DirectGraphics, because plain drawImage
                        // at the shifted point under the clip already shows just the region.
                        if (transform == 0) {
                            graphics.drawImage(image, drawX, drawY, anchor);
                        }
                        else {
                            // The DirectGraphics is obtained from the same Graphics whose clip was
                            // just set.
                            final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                            // Map MIDP Sprite transforms to DirectGraphics flip/rotate flags
                            switch (transform) {
                                // Sprite codes turn clockwise while DirectGraphics rotations turn
                                // counter-clockwise. That is why Sprite code 5, a clockwise
                                // quarter turn, maps to ROTATE_270, and code 6 maps to ROTATE_90.
                                case 1: {
                                    transform = DirectGraphics.FLIP_VERTICAL;
                                    break;
                                }
                                case 2: {
                                    transform = DirectGraphics.FLIP_HORIZONTAL;
                                    break;
                                }
                                case 3: {
                                    transform = DirectGraphics.ROTATE_180;
                                    break;
                                }
                                case 4: {
                                    transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
                                    break;
                                }
                                case 5: {
                                    transform = DirectGraphics.ROTATE_270;
                                    break;
                                }
                                case 6: {
                                    transform = DirectGraphics.ROTATE_90;
                                    break;
                                }
                                case 7: {
                                    transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
                                    break;
                                }
                            }
                            // The same anchor is passed on, so drawX and drawY computed for that
                            // anchor stay valid for the transformed image.
                            directGraphics.drawImage(image, drawX, drawY, anchor, transform);
                        }
                        // Restores the clip the caller had on entry.
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Draws a 5-pixel-wide vertical scroll bar with small arrow marks at both ends and a
     * 3-pixel-wide thumb. Nothing is drawn unless thumbPercent is 1 to 100. thumbPercent sets the
     * thumb's share of the track, and positionPercent sets its place, from 0 at the top to 100 at
     * the bottom.
     */
    public static void drawProgressBar(final Graphics graphics, final int x, final int y, final int height, final int trackColor, final int thumbColor, final int thumbPercent, final int positionPercent, final int kind) {
        if (thumbPercent > 0 && thumbPercent <= 100) {
            graphics.setColor(trackColor);
            graphics.fillRect(x, y, 5, height);
            graphics.setColor(thumbColor);
            // Each end gets a 3-pixel line with a 1-pixel dot outside it, forming a small arrow
            // and leaving four rows at each end outside the track.
            graphics.drawLine(x + 1, y + 2, x + 3, y + 2);
            graphics.drawLine(x + 2, y + 1, x + 2, y + 1);
            graphics.drawLine(x + 1, y + height - 3, x + 3, y + height - 3);
            graphics.drawLine(x + 2, y + height - 2, x + 2, y + height - 2);
            // The track spans height minus 8 rows, starting 4 rows below y.
            final short trackLength = (short)(height - 8);
            short thumbLength;
            // A thumb that rounds to 0 rows is drawn 1 row long so it stays visible. With height
            // 58 the track is 50 rows, and thumbPercent 25 gives 50 * 25 / 100 = 12 rows.
            if ((thumbLength = (short)(trackLength * thumbPercent / 100)) == 0) {
                thumbLength = 1;
            }
            // The thumb moves only through the track length it does not cover. Continuing the
            // example, positionPercent 50 gives (50 - 12) * 50 / 100 = 19, so the thumb starts at
            // y + 23.
            graphics.fillRect(x + 1, y + 4 + (short)((trackLength - thumbLength) * positionPercent / 100), 3, thumbLength);
        }
    }
    
    /**
     * Draws text in the box in plain style, with color and no outline. It shares scroll state with
     * drawScrollingText through the same slot number.
     */
    public static void drawClippedText(final Graphics graphics, final String text, final int x, final int y, final int width, final int height, final int unused, final int slot, final int color) {
        drawScrollingText(graphics, text, x, y, width, height, slot, 0, color, 0);
    }
    
    // Draws text clipped to the box; text that does not fit scrolls after a pause, with state kept per slot (1-based)
    public static void drawScrollingText(final Graphics graphics, final String text, int x, int y, int width, final int height, final int slot, final int style, final int color, final int outlineColor) {
        // setClip below replaces the caller's clip rather than intersecting it, so the caller's
        // clip is saved first.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        // A box at least two lines tall scrolls wrapped text vertically. A shorter box scrolls one
        // unwrapped line horizontally.
        final short visibleLines = (short)(height / TextUtil.lineHeight);
        if (visibleLines > 1) {
            // Grows the per-slot arrays until index slot minus one exists, so slot must be at
            // least 1. New slots start at offset 0, pause count 0 and pause limit 15.
            if (DrawUtil.lineOffsets == null || slot >= DrawUtil.lineOffsets.length) {
                int missing = slot;
                if (DrawUtil.lineOffsets != null) {
                    missing = slot - DrawUtil.lineOffsets.length;
                }
                for (int i = 0; i < missing; ++i) {
                    DrawUtil.lineOffsets = TextUtil.append(DrawUtil.lineOffsets, 0);
                    DrawUtil.pauseCounts = TextUtil.append(DrawUtil.pauseCounts, 0);
                    DrawUtil.pauseLimits = TextUtil.append(DrawUtil.pauseLimits, 15);
                }
            }
            // Style 1 insets the text 2 pixels on each side, and the wrap below uses the narrower
            // width.
            if (style == 1) {
                x += 2;
                width -= 4;
            }
            final String[] lines = TextUtil.wrapText(text, width);
            // Lines are drawn at the slot's offset before the update below, so each change shows
            // on the next call. Styles other than 0 and 1 draw nothing here but still advance the
            // scroll state.
            for (int j = 0; j < lines.length; ++j) {
                if (style == 0) {
                    graphics.setColor(color);
                    graphics.drawString(lines[j], x, y + DrawUtil.lineOffsets[slot - 1] + j * TextUtil.lineHeight, 20);
                }
                else if (style == 1) {
                    TextUtil.drawText(graphics, lines[j], x, y + DrawUtil.lineOffsets[slot - 1] + j * TextUtil.lineHeight, color, outlineColor, 20);
                }
            }
            // While the wrapped text overflows, the slot pauses, then scrolls up one pixel per
            // call, pauses at the bottom and jumps back to the top. With lineHeight 12, three
            // lines and height 24, calls 1 to 15 wait and calls 16 to 27 move the offset to -12,
            // where the text fits and the count resets. Calls 28 to 42 wait again, and call 43
            // resets the offset to 0.
            if (DrawUtil.lineOffsets[slot - 1] + TextUtil.lineHeight * lines.length > height) {
                if (DrawUtil.pauseCounts[slot - 1] < DrawUtil.pauseLimits[slot - 1]) {
                    ++DrawUtil.pauseCounts[slot - 1];
                }
                else {
                    --DrawUtil.lineOffsets[slot - 1];
                    if (DrawUtil.lineOffsets[slot - 1] + TextUtil.lineHeight * lines.length <= height) {
                        DrawUtil.pauseCounts[slot - 1] = 0;
                    }
                }
            }
            else if (DrawUtil.pauseCounts[slot - 1] < DrawUtil.pauseLimits[slot - 1]) {
                ++DrawUtil.pauseCounts[slot - 1];
            }
            else if (DrawUtil.lineOffsets[slot - 1] < 0) {
                DrawUtil.lineOffsets[slot - 1] = 0;
                DrawUtil.pauseCounts[slot - 1] = 0;
            }
        }
        else {
            // Single-line case: the per-slot arrays grow the same way, with scrollOffsets in place
            // of lineOffsets.
            if (DrawUtil.scrollOffsets == null || slot >= DrawUtil.scrollOffsets.length) {
                int missing = slot;
                if (DrawUtil.scrollOffsets != null) {
                    missing = slot - DrawUtil.scrollOffsets.length;
                }
                for (int k = 0; k < missing; ++k) {
                    DrawUtil.scrollOffsets = TextUtil.append(DrawUtil.scrollOffsets, 0);
                    DrawUtil.pauseCounts = TextUtil.append(DrawUtil.pauseCounts, 0);
                    DrawUtil.pauseLimits = TextUtil.append(DrawUtil.pauseLimits, 15);
                }
            }
            if (style == 1) {
                x += 2;
                width -= 4;
            }
            // Unlike the multi-line branch, any style other than 0 draws through
            // TextUtil.drawText.
            if (style == 0) {
                graphics.setColor(color);
                graphics.drawString(text, x + DrawUtil.scrollOffsets[slot - 1], y, 20);
            }
            else {
                TextUtil.drawText(graphics, text, x + DrawUtil.scrollOffsets[slot - 1], y, color, outlineColor, 20);
            }
            // Same pause, scroll, pause and reset cycle as the multi-line branch. Here the line
            // moves left one pixel per call until its right end meets the box width.
            if (DrawUtil.scrollOffsets[slot - 1] + TextUtil.font.stringWidth(text) > width) {
                if (DrawUtil.pauseCounts[slot - 1] < DrawUtil.pauseLimits[slot - 1]) {
                    ++DrawUtil.pauseCounts[slot - 1];
                }
                else {
                    --DrawUtil.scrollOffsets[slot - 1];
                    if (DrawUtil.scrollOffsets[slot - 1] + TextUtil.font.stringWidth(text) <= width) {
                        DrawUtil.pauseCounts[slot - 1] = 0;
                    }
                }
            }
            else if (DrawUtil.pauseCounts[slot - 1] < DrawUtil.pauseLimits[slot - 1]) {
                ++DrawUtil.pauseCounts[slot - 1];
            }
            else if (DrawUtil.scrollOffsets[slot - 1] < 0) {
                DrawUtil.scrollOffsets[slot - 1] = 0;
                DrawUtil.pauseCounts[slot - 1] = 0;
            }
        }
        // Restores the caller's clip on every path through the method.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Drops all per-slot scroll state, so the next drawScrollingText call rebuilds its slots from
     * offset 0 with a fresh pause of 15.
     */
    public static void clearScrollState() {
        DrawUtil.scrollOffsets = null;
        DrawUtil.lineOffsets = null;
        DrawUtil.pauseCounts = null;
        DrawUtil.pauseLimits = null;
    }
    
    /**
     * Decodes an encoded image held in memory. Null data gives null, while bytes the platform
     * cannot decode make Image.createImage throw IllegalArgumentException.
     */
    public static Image imageFromBytes(final byte[] data) {
        if (data == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }
    
    /**
     * Counts the characters of the decimal form, so the minus sign counts too: 0 gives 1, 12345
     * gives 5 and -42 gives 3.
     */
    public static int digitCount(final int value) {
        return String.valueOf(value).length();
    }
    
    /**
     * Sets up paging for itemCount rows in an area areaHeight pixels tall and returns to the first
     * page. With lineHeight 12, areaHeight 72 and 13 items, linesPerPage is 6 and pageCount is 13
     * / 6 = 2, plus 1 for the remainder, so 3.
     */
    public static void setPaging(final int itemCount, final int areaHeight) {
        DrawUtil.pageCount = 0;
        DrawUtil.pageIndex = 0;
        // areaHeight must be at least one lineHeight; otherwise linesPerPage is 0 and the division
        // below throws ArithmeticException. The byte cast also wraps values above 127.
        DrawUtil.linesPerPage = (byte)(areaHeight / TextUtil.lineHeight);
        DrawUtil.pageCount = (short)(itemCount / DrawUtil.linesPerPage);
        if (itemCount % DrawUtil.linesPerPage != 0) {
            ++DrawUtil.pageCount;
        }
    }
    
    /**
     * Draws the rows of the current page, anchored top-left and one lineHeight apart from y. When
     * there is more than one page, it adds a scroll bar barOffset pixels right of x. A null items
     * array draws nothing. setPaging must have been called for this list first.
     */
    public static void drawPagedList(final Graphics graphics, final String[] items, final int x, final int y, final int barOffset, final int barHeight, final int color, final int unused) {
        if (items != null) {
            graphics.setColor(color);
            // Stops at the end of the page or of the array, whichever comes first, so the last
            // page may show fewer rows.
            for (int i = DrawUtil.pageIndex * DrawUtil.linesPerPage; i < items.length && i < DrawUtil.pageIndex * DrawUtil.linesPerPage + DrawUtil.linesPerPage; ++i) {
                graphics.drawString(items[i], x, y + (i - DrawUtil.pageIndex * DrawUtil.linesPerPage) * TextUtil.lineHeight, 20);
            }
            // Requiring more than one page also keeps pageCount - 1 from being 0 in the division.
            // With 3 pages, on page 1, the thumb takes 100 / 3 = 33 percent and sits at 1 * 100 /
            // 2 = 50 percent.
            if (DrawUtil.pageCount > 1) {
                drawProgressBar(graphics, x + barOffset, y, barHeight, ActionMenu.barColor, ActionMenu.barBackColor, 100 / DrawUtil.pageCount, DrawUtil.pageIndex * 100 / (DrawUtil.pageCount - 1), 3);
            }
        }
    }
    
    // which: 1 = left half only, 2 = right half only, 3 = both; the image is loaded lazily on first call
    public static void drawArrows(final Graphics graphics, final byte which, final int leftX, final int leftY, final int rightX, final int rightY) {
        // Left half of the image, anchored BOTTOM|LEFT (36) at (leftX, leftY). The call that loads
        // the image draws nothing for this half.
        if (which == 1 || which == 3) {
            if (DrawUtil.softKeyImage != null) {
                drawAligned(graphics, DrawUtil.softKeyImage, 0, 0, DrawUtil.softKeyImage.getWidth() / 2, DrawUtil.softKeyImage.getHeight(), 0, leftX, leftY, 36);
            }
            else {
                DrawUtil.softKeyImage = ImageLoader.load("/gf/yn.gf");
            }
        }
        // Right half, anchored BOTTOM|RIGHT (40) at (rightX, rightY). With which 3 and no image
        // yet, the left branch loads the image first, so this branch already draws the right half
        // in that same call.
        if (which == 2 || which == 3) {
            if (DrawUtil.softKeyImage != null) {
                // For an odd image width the half width rounds down, so the last column appears in
                // neither half.
                drawAligned(graphics, DrawUtil.softKeyImage, DrawUtil.softKeyImage.getWidth() / 2, 0, DrawUtil.softKeyImage.getWidth() / 2, DrawUtil.softKeyImage.getHeight(), 0, rightX, rightY, 40);
            }
            else {
                // As long as softKeyImage stays null, every call that reaches this point loads the
                // image again.
                DrawUtil.softKeyImage = ImageLoader.load("/gf/yn.gf");
            }
        }
    }
    
    /**
     * Returns a value from min to max inclusive. With min 3 and max 5 the modulus is 3, so the
     * offset is 0, 1 or 2 and the result is 3, 4 or 5. max must not be below min; with max equal
     * to min minus one, the modulus is 0 and the division throws.
     */
    public static int randomRange(final int min, final int max) {
        return min + Math.abs(GameCanvas.random.nextInt()) % (max - min + 1);
    }
}
