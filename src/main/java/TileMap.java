/*
 * Loads a tab-separated text holding a "sprite:" table of image or .av animation files and a
 * "scene:" matrix of placements. It then draws those placements together with FocusSprite objects
 * in one pass ordered by y. scene and sprites stay null until load succeeds, and every loop here
 * guards against that. Objects can be added, nulled out by removeObject and squeezed out by
 * compact at any time. draw re-sorts the objects on each call, and collides tests boxes against
 * placements and visible objects.
 */
import javax.microedition.lcdui.Graphics;

/* Scenery-and-objects layer of a scene: Drawable templates placed by `scene`, plus roles and boxes, drawn by y. */
public final class TileMap {
    /**
     * Can hold null slots left by removeObject; sortObjects moves them to the end, where draw
     * stops.
     */
    FocusSprite[] objects;
    Drawable[] sprites;
    /**
     * Each row holds a sprite index, x and y, then any further values; load drops rows that are
     * too short or whose index is out of range.
     */
    short[][] scene;
    private short viewX;
    private short viewY;
    private short viewWidth;
    private short viewHeight;

    /**
     * Both arrays are cleared first, so a failed read or table parse leaves no placements or
     * sprites from an earlier load.
     */
    public final void load(String path, String spriteDir) {
        sprites = null;
        scene = null;
        String text = TextUtil.readText(path);
        if (text == null) {
            return;
        }
        if (!spriteDir.endsWith("/")) {
            spriteDir = spriteDir + "/";
        }
        String[][] rows = TextUtil.parseTable(text, "sprite:", "end", null, "\t");
        if (rows == null) {
            return;
        }
        sprites = new Drawable[rows.length];
        for (int i = 0; i < rows.length; i++) {
            String file = rows[i][0].trim();
            // Column two is the anchor and defaults to 0; column three is a rect list whose '|'
            // separators become commas, and "-1" means no rects.
            byte anchor = rows[i].length > 1 ? TextUtil.parseByte(rows[i][1].trim()) : 0;
            short[] rects = null;
            if (rows[i].length > 2 && !rows[i][2].trim().equals("-1")) {
                rects = TextUtil.splitShorts(rows[i][2].trim().replace('|', ','), ",");
            }
            if (file.toLowerCase().endsWith(".av")) {
                AnimatedSprite anim = new AnimatedSprite();
                // If loadSet fails, the Drawable is built with a null animation.
                sprites[i] = new Drawable(anim.loadSet(spriteDir + file) ? anim : null, rects);
            } else {
                sprites[i] = new Drawable(ImageLoader.load(spriteDir + file), rects, anchor);
            }
        }
        short[][] placed = TextUtil.parseShortMatrix(text, "scene:", "end", "=");
        int count = 0;
        // Valid rows are packed to the front in place. With 5 sprites, rows [0,10,20] and [9,4,4]
        // keep only the first, so count is 1.
        for (int i = 0; placed != null && i < placed.length; i++) {
            if (placed[i] != null && placed[i].length >= 3 && placed[i][0] >= 0 && placed[i][0] < sprites.length) {
                placed[count++] = placed[i];
            }
        }
        if (count > 0) {
            scene = new short[count][];
            System.arraycopy(placed, 0, scene, 0, count);
            // placements are kept in ascending y so that draw can merge them with the objects
            for (int i = 1; i < count; i++) {
                short[] s = scene[i];
                int j = i - 1;
                // A strict comparison keeps rows with equal y in file order.
                while (j >= 0 && scene[j][2] > s[2]) {
                    scene[j + 1] = scene[j];
                    j--;
                }
                scene[j + 1] = s;
            }
        }
    }

    public final void addObject(FocusSprite o) {
        objects = FocusSprite.append(objects, o);
    }

    public final void removeObject(FocusSprite o) {
        for (int i = 0; objects != null && i < objects.length; i++) {
            // The slot is only nulled, so the array length stays the same until compact runs.
            if (objects[i] == o) {
                objects[i] = null;
            }
        }
    }

    public final void compact() {
        if (objects == null) {
            return;
        }
        int count = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                count++;
            }
        }
        FocusSprite[] kept = new FocusSprite[count];
        count = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                kept[count++] = objects[i];
            }
        }
        objects = kept;
    }

    public final void sortObjects() {
        // ascending y, empty slots last
        for (int i = 1; objects != null && i < objects.length; i++) {
            FocusSprite o = objects[i];
            int j = i - 1;
            // A null o stops the shift at once, while a null at j counts as larger. For [null, A]
            // the loop gives [A, null].
            while (j >= 0 && o != null && (objects[j] == null || objects[j].y > o.y)) {
                objects[j + 1] = objects[j];
                j--;
            }
            objects[j + 1] = o;
        }
    }

    public final void setViewport(int x, int y, int w, int h) {
        viewX = (short) x;
        viewY = (short) y;
        viewWidth = (short) w;
        viewHeight = (short) h;
    }

    public final void draw(Graphics g, int x, int y) {
        // Shifts the origin so that the viewport's corner lands at (x, y); the matching call at
        // the end undoes it.
        g.translate(x - viewX, y - viewY);
        sortObjects();
        int s = 0;
        int o = 0;
        int sceneCount = scene != null ? scene.length : 0;
        int objectCount = objects != null ? objects.length : 0;
        while (true) {
            boolean objectLeft = o < objectCount && objects[o] != null;
            // On equal y the placement is drawn first. Because nulls are sorted last, the first
            // null object ends the object side of the merge.
            if (s < sceneCount && (!objectLeft || scene[s][2] <= objects[o].y)) {
                short[] p = scene[s++];
                short[] b = sprites[p[0]].getBounds();
                // A sprite without bounds is always drawn; otherwise its bounds, offset by the
                // placement position, must meet the viewport.
                if (b == null || TextUtil.rectsOverlap(p[1] + b[0], p[2] + b[1], b[2], b[3], viewX, viewY, viewWidth, viewHeight)) {
                    sprites[p[0]].draw(g, p[1], p[2]);
                }
            } else if (objectLeft) {
                objects[o++].draw(g);
            } else {
                break;
            }
        }
        g.translate(-(x - viewX), -(y - viewY));
    }

    public final void drawDebug(Graphics g) {
        for (int i = 0; scene != null && i < scene.length; i++) {
            sprites[scene[i][0]].drawBounds(g, scene[i][1], scene[i][2]);
        }
        for (int i = 0; objects != null && i < objects.length; i++) {
            if (objects[i] != null) {
                objects[i].drawDebug(g);
            }
        }
    }

    /**
     * kind selects which box set is tested, and exclude is matched by reference, not equals.
     */
    public final boolean collides(short[] rects, FocusSprite[] exclude, int kind) {
        if (rects == null) {
            return false;
        }
        for (int i = 0; scene != null && i < scene.length; i++) {
            if (overlaps(rects, sprites[scene[i][0]].offsetRects(scene[i][1], scene[i][2], kind))) {
                return true;
            }
        }
        for (int i = 0; objects != null && i < objects.length; i++) {
            FocusSprite o = objects[i];
            if (o == null || !o.visible) {
                continue;
            }
            boolean skip = false;
            for (int j = 0; exclude != null && j < exclude.length; j++) {
                if (exclude[j] == o) {
                    skip = true;
                }
            }
            if (!skip && overlaps(rects, o.getHitBoxes(kind))) {
                return true;
            }
        }
        return false;
    }

    private static boolean overlaps(short[] a, short[] b) {
        // Rectangles are packed as x, y, w, h groups of four. A null b gives false.
        for (int i = 0; b != null && i < a.length; i += 4) {
            for (int j = 0; j < b.length; j += 4) {
                if (TextUtil.rectsOverlap(a[i], a[i + 1], a[i + 2], a[i + 3], b[j], b[j + 1], b[j + 2], b[j + 3])) {
                    return true;
                }
            }
        }
        return false;
    }
}
