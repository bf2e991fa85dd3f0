/*
 * Keeps an ordered array of sprites that is null when empty. add appends through
 * FocusSprite.append, remove rebuilds the array without one sprite, and findById looks a sprite up
 * by roleId. update drops floating items whose bubble flag is set. draw shifts the Graphics by the
 * origin stored through setViewport, so setViewport must run before draw for sprites to land in
 * screen space.
 */
import javax.microedition.lcdui.Graphics;

/* Free sprites drawn over the map: the flying leader (world.effects) or emote bubbles (world.overlay). */
public final class EffectList {
    FocusSprite[] items;
    private short viewX;
    private short viewY;
    private short viewWidth;
    private short viewHeight;

    public final void add(FocusSprite item) {
        items = FocusSprite.append(items, item);
    }

    public final void remove(FocusSprite item) {
        // Counts the entries that are not this exact object, compared by identity rather than
        // equals; [a, b, a] with item a gives 1, so the result is [b].
        int count = 0;
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] != item) {
                count++;
            }
        }
        if (items == null || count == items.length) {
            return;
        }
        // When every entry was the item, the list becomes null rather than an empty array, the
        // same state add and the loops here start from.
        if (count == 0) {
            items = null;
            return;
        }
        FocusSprite[] kept = new FocusSprite[count];
        count = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != item) {
                kept[count++] = items[i];
            }
        }
        items = kept;
    }

    public final FocusSprite findById(int id) {
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] != null && items[i].roleId == id) {
                return items[i];
            }
        }
        return null;
    }

    public final void setViewport(int x, int y, int w, int h) {
        viewX = (short) x;
        viewY = (short) y;
        viewWidth = (short) w;
        viewHeight = (short) h;
    }

    public final void draw(Graphics g, int x, int y) {
        // Maps world position viewX to screen x: with x 0 and viewX 100, a sprite at 130 is drawn
        // at 30.
        g.translate(x - viewX, y - viewY);
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] != null) {
                items[i].draw(g);
            }
        }
        // Undoes the shift so later drawing on g uses the caller's origin.
        g.translate(-(x - viewX), -(y - viewY));
    }

    public final void update() {
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] instanceof FloatingItem && ((FloatingItem) items[i]).showBubble) {
                remove(items[i]);
                // remove moved the next sprite into slot i, so the index steps back to check that
                // slot too; if the list became null, the loop condition ends the loop.
                i--;
            }
        }
    }
}
