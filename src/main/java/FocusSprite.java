import javax.microedition.lcdui.Graphics;

/* Base of everything placed on a map: roles, boxes, animations, emote bubbles. */
public abstract class FocusSprite {
    public short x;
    public short y;
    public short width;
    public short height;
    public boolean visible = true;
    public short roleId;
    public byte objectType = 1;

    public void setPosition(int px, int py) {
        this.x = (short) px;
        this.y = (short) py;
    }

    /** The list with one more sprite at its end (map objects, effects). */
    static FocusSprite[] append(FocusSprite[] list, FocusSprite item) {
        FocusSprite[] grown = new FocusSprite[list == null ? 1 : list.length + 1];
        if (list != null) {
            System.arraycopy(list, 0, grown, 0, list.length);
        }
        grown[grown.length - 1] = item;
        return grown;
    }

    public abstract void draw(Graphics g);

    public abstract void drawDebug(Graphics g);

    public abstract short[] getBounds();

    public abstract short[] getHitBoxes(int kind);
}
