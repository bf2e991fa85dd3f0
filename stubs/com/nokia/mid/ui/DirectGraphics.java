/*
 * Replacement for the Nokia UI API's DirectGraphics (served by no registry): only drawImage with a
 * Nokia flip/rotate manipulation, drawn through MIDP's Graphics.drawRegion with the matching transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
   public static final int FLIP_HORIZONTAL = 8192;
   public static final int FLIP_VERTICAL = 16384;
   public static final int ROTATE_90 = 90;
   public static final int ROTATE_180 = 180;
   public static final int ROTATE_270 = 270;

   private final Graphics g;

   DirectGraphics(Graphics g) {
      this.g = g;
   }

   /** Nokia rotates counter-clockwise; MIDP's ROT transforms turn clockwise. */
   public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
      boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
      boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
      int degrees = manipulation & 0x0FFF;
      if (flipV) {
         flipH = !flipH;
         degrees += 180;
      }
      int transform;
      switch ((degrees % 360 + 360) % 360) {
         case 90: transform = flipH ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270; break;
         case 180: transform = flipH ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180; break;
         case 270: transform = flipH ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90; break;
         default: transform = flipH ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE; break;
      }
      g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
   }
}
