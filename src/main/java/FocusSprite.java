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

    public abstract void draw(Graphics g);

    public abstract void drawDebug(Graphics g);

    public abstract short[] getBounds();

    public abstract short[] getHitBoxes(int kind);
}
