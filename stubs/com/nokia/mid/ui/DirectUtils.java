/*
 * Replacement for the Nokia UI API's DirectUtils (served by no registry): only the member DrawUtil calls.
 * It hands out a DirectGraphics that draws through MIDP's own Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
   public static DirectGraphics getDirectGraphics(Graphics g) {
      return new DirectGraphics(g);
   }
}
