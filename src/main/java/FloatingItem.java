/*
 * Draws an animation pinned just above a parent sprite and reports no hit boxes or bounds. Every
 * fourth frame it steps the animation. At the last step, a negative countdown restarts the
 * animation and counts up; otherwise the item finds itself in the world overlay's item list and
 * sets its showBubble flag.
 */
import javax.microedition.lcdui.Graphics;

public final class FloatingItem extends FocusSprite {
   private AnimatedSprite anim;
   private short countdown;
   public FocusSprite parent;
   boolean showBubble;

   public FloatingItem(FocusSprite parent, AnimatedSprite anim) {
      this.parent = parent;
      this.anim = anim;
   }

   public final short[] getHitBoxes(int type) {
      return null;
   }

   public final short[] getBounds() {
      return null;
   }

   public final void draw(Graphics g) {
      // The animation is placed 6 px right of the parent's x and 3 px below its top edge (y −
      // height).
      this.anim.setPosition(this.parent.x + 6, this.parent.y - this.parent.height + 3);
      this.anim.draw(g);
      if (GameCanvas.instance.frameTick % 4 == 0) {
         if (this.anim.getStep() < this.anim.getCurrentStepCount() - 1) {
            this.anim.advanceStep(false);
         } else {
            // A negative countdown buys that many extra loops, with one more used each time the
            // animation ends.
            if (this.countdown < 0) {
               ++this.countdown;
               this.anim.setStep(0);
               return;
            }

            // Every overlay item is cast to FloatingItem, so any other type in that array would
            // throw a ClassCastException here.
            for(int i = 0; GameCanvas.instance.world.overlay != null && GameCanvas.instance.world.overlay.items != null && i < GameCanvas.instance.world.overlay.items.length; ++i) {
               if ((FloatingItem)GameCanvas.instance.world.overlay.items[i] == this) {
                  ((FloatingItem)GameCanvas.instance.world.overlay.items[i]).showBubble = true;
               }
            }
         }
      }

   }

   public final void drawDebug(Graphics g) {
   }
}
