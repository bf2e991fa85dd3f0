/*
 * Shows a treasure box on the map as a still image drawn with its bottom centre at the position,
 * or as an animated sprite moved to the position. Bounds and hit boxes come from the animation
 * when it has frames, and otherwise from the box's own width and height. Bounds are offsets from
 * the position, while hit boxes are absolute rectangles.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* A treasure box on the map; the statics hold every box of /bin/box.bin. */
public final class BoxItem extends FocusSprite {
    static short[] sceneIds;
    static short[] boxIds;
    static byte[] boxTypes;
    static short[][] positions;
    static byte[] visibleFlags;
    static byte[] extraFlags;
    static short[] silverAmounts;
    static short[][][] allRewards;
    static short[][][] allBonusRewards;
    static byte[][] allExtras;

    private Image image;
    private AnimatedSprite anim;
    byte boxType;
    short boxId;
    byte opened;
    short silver;
    short[][] rewards;
    short[][] bonusRewards;
    byte[] extras;

    /**
     * A null image leaves width and height at their zero defaults.
     */
    public BoxItem(Image img) {
        this.image = img;
        if (img != null) {
            this.width = (short) img.getWidth();
            this.height = (short) img.getHeight();
        }
        this.objectType = 12;
    }

    /**
     * getBounds gives offset x, offset y, width and height, so indices 2 and 3 hold the size;
     * without a frame set the size stays zero.
     */
    public BoxItem(AnimatedSprite sprite) {
        this.anim = sprite;
        if (sprite.frameSet != null) {
            short[] b = sprite.getBounds();
            this.width = b[2];
            this.height = b[3];
        }
        this.objectType = 12;
    }

    public BoxItem(int w, int h) {
        this.width = (short) w;
        this.height = (short) h;
        this.objectType = 12;
    }

    public final void draw(Graphics g) {
        if (!visible) {
            return;
        }
        if (image != null) {
            // Anchor 33 is Graphics.BOTTOM | Graphics.HCENTER, so x,y is the box's foot point,
            // which matches the fallback bounds in getBounds.
            g.drawImage(image, x, y, 33);
        } else if (anim != null) {
            anim.setPosition(x, y);
            anim.draw(g);
        }
    }

    public final void drawDebug(Graphics g) {
        short[] r = getHitBoxes(1);
        g.setColor(0xFF0000);
        // The array holds x, y, width and height for each rectangle, so the loop steps by 4.
        for (int i = 0; r != null && i < r.length; i += 4) {
            g.drawRect(r[i], r[i + 1], r[i + 2], r[i + 3]);
        }
    }

    public final short[] getBounds() {
        if (anim != null && anim.frameSet != null) {
            return anim.getBounds();
        }
        // Width 20 and height 30 give {-10, -30, 20, 30}: centred horizontally and rising above
        // the foot point.
        return new short[]{(short) (-width / 2), (short) (-height), width, height};
    }

    public final short[] getHitBoxes(int kind) {
        if (anim != null) {
            anim.setPosition(x, y);
            short[] r = anim.getRects(0, kind);
            if (r != null) {
                return r;
            }
        }
        short[] b = getBounds();
        // Shifts the relative bounds to the position: at (100, 50) the bounds above become {90,
        // 20, 20, 30}.
        return new short[]{(short) (x + b[0]), (short) (y + b[1]), b[2], b[3]};
    }
}
