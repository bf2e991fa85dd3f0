/*
 * Wraps either a still image or an AnimatedSprite behind one drawing interface, and the
 * constructor picks which through the mode field (0 image, 1 sprite). draw places the picture at a
 * point, and drawBounds outlines its collision rectangles in red. offsetRects returns those
 * rectangles moved to a position, each rectangle stored as four shorts: x, y, width, height. For a
 * sprite, update advances the animation, and when no explicit rectangle array was given the frame
 * set's boxes are used instead, fetched once and cached.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Drawable {
    private byte mode = 0;
    private Image image = null;
    private AnimatedSprite sprite = null;
    private short[] bounds = null;
    private byte anchor;
    private short[] rects = null;
    /**
     * Frame-set boxes fetched on the first offsetRects call that has no rects; cachedReady stops
     * later fetches, so the kind passed on that first call fixes what is cached.
     */
    short[] cachedRects;
    boolean cachedReady;

    public Drawable() {}

    public static boolean isSupported() {
        return true;
    }

    /**
     * Returns true when probeClassNames is null, empty, or every listed name throws
     * ClassNotFoundException; the first name that resolves ends the search with false. The names
     * XMessage and XConnection count as found without being loaded.
     */
    private static boolean hasMissingClass() {
        boolean ok = false;
        int idx = 0;
        while (Settings.probeClassNames != null && idx < Settings.probeClassNames.length) {
            try {
                String className = Settings.probeClassNames[idx];
                Class cls = null;
                if (className.equals("XMessage") || className.equals("XConnection")) {
                    cls = null;
                } else {
                    cls = Class.forName(className);
                }
                ok = true;
                break;
            } catch (ClassNotFoundException e) {
                idx++;
            }
        }
        if (!ok) {
            return true;
        }
        return false;
    }

    public short[] getBounds() {
        return this.bounds;
    }

    /**
     * Anchor 0 centres the image horizontally on the point with its bottom edge on it; anchor 1
     * puts the point at the bottom-left corner. For a 20x30 image, anchor 0 gives bounds
     * {-10,-30,20,30} and anchor 1 gives {0,-30,20,30}. Any other anchor or a null image leaves
     * bounds null.
     */
    public Drawable(Image img, short[] rectArr, int anc) {
        this.mode = 0;
        this.image = img;
        this.anchor = (byte)anc;
        this.rects = rectArr;
        if (this.anchor == 0 && this.image != null) {
            this.bounds = new short[]{(short)(-this.image.getWidth() / 2), (short)(-this.image.getHeight()), (short)this.image.getWidth(), (short)this.image.getHeight()};
        } else if (this.anchor == 1 && this.image != null) {
            this.bounds = new short[]{0, (short)(-this.image.getHeight()), (short)this.image.getWidth(), (short)this.image.getHeight()};
        }
    }

    public Drawable(AnimatedSprite sp, short[] rectArr) {
        this.mode = 1;
        this.sprite = sp;
        if (this.sprite != null) {
            this.bounds = this.sprite.frameSet.getBox();
        }
        this.rects = rectArr;
    }

    public void draw(Graphics g, int x, int y) {
        switch (this.mode) {
            case 0:
                if (this.image != null) {
                    if (this.anchor == 0) {
                        // 33 is HCENTER|BOTTOM and 36 below is LEFT|BOTTOM, matching the bounds
                        // built in the image constructor.
                        g.drawImage(this.image, x, y, 33);
                    } else if (this.anchor == 1) {
                        g.drawImage(this.image, x, y, 36);
                    }
                }
                break;
            case 1:
                if (this.sprite != null) {
                    // The sprite draws at its own x and y, so the position is written into it
                    // first, truncated to short.
                    this.sprite.x = (short)x;
                    this.sprite.y = (short)y;
                    this.sprite.draw(g);
                }
                break;
        }
    }

    public void drawBounds(Graphics g, int x, int y) {
        // 0xFF0000, red.
        g.setColor(16711680);
        switch (this.mode) {
            case 0:
                for (int i = 0; this.rects != null && i < this.rects.length; i += 4) {
                    g.drawRect(x + this.rects[i], y + this.rects[i + 1], this.rects[i + 2], this.rects[i + 3]);
                }
                break;
            case 1:
                // Explicit rects take precedence; the sprite's own debug drawing is used only when
                // none were given.
                if (this.rects != null) {
                    for (int i = 0; this.rects != null && i < this.rects.length; i += 4) {
                        g.drawRect(x + this.rects[i], y + this.rects[i + 1], this.rects[i + 2], this.rects[i + 3]);
                    }
                } else if (this.sprite != null) {
                    this.sprite.x = (short)x;
                    this.sprite.y = (short)y;
                    this.sprite.drawDebug(g);
                }
                break;
        }
    }

    /**
     * Returns a fresh copy of the rectangles with every x and y shifted by dx and dy, widths and
     * heights unchanged; for example {2,3,10,5} moved by 100,50 becomes {102,53,10,5}. Returns
     * null when there is nothing to copy.
     */
    public short[] offsetRects(int dx, int dy, int kind) {
        short[] result = null;
        switch (this.mode) {
            case 0:
                if (this.image != null && this.rects != null) {
                    result = new short[this.rects.length];
                    System.arraycopy(this.rects, 0, result, 0, this.rects.length);
                    for (int i = 0; i < result.length; i += 4) {
                        result[i] = (short)(result[i] + dx);
                        result[i + 1] = (short)(result[i + 1] + dy);
                    }
                }
                // 无 break，继续执行 case 1
            case 1:
                // In mode 0 this copy replaces the one just made; a mode-0 object never has a
                // sprite, so with null rects the result stays null.
                if (this.rects != null) {
                    result = new short[this.rects.length];
                    System.arraycopy(this.rects, 0, result, 0, this.rects.length);
                    for (int i = 0; i < result.length; i += 4) {
                        result[i] = (short)(result[i] + dx);
                        result[i + 1] = (short)(result[i + 1] + dy);
                    }
                } else if (this.sprite != null) {
                    if (!this.cachedReady) {
                        this.cachedRects = this.sprite.frameSet.getBoxes(0, 0, 0, 0, kind, false);
                        this.cachedReady = true;
                    }
                    if (this.cachedRects != null) {
                        result = new short[this.cachedRects.length];
                        // The cache is copied rather than shifted in place, so repeated calls with
                        // different offsets all start from the unmoved boxes.
                        System.arraycopy(this.cachedRects, 0, result, 0, this.cachedRects.length);
                        for (int i = 0; i < result.length; i += 4) {
                            result[i] = (short)(result[i] + dx);
                            result[i + 1] = (short)(result[i + 1] + dy);
                        }
                    }
                }
                break;
        }
        return result;
    }

    public void update() {
        if (this.mode == 1 && this.sprite != null) {
            // Only sprites animate; image mode ignores update.
            this.sprite.advanceStep(true);
        }
    }
}
