/*
 * Turns raw key codes into the values the game reads. The configured navigation and fire codes
 * become Canvas game actions, the soft keys return their own raw codes, and star and pound map to
 * their Canvas key constants. Digits 2, 4, 5, 6 and 8 double as up, left, fire, right and down.
 * Unmatched codes return 0. The key fields are public statics, so the raw codes can be reassigned
 * before mapping.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMapper {
   public static byte keyUp = -1;
   public static byte keyDown = -2;
   public static byte keyLeft = -3;
   public static byte keyRight = -4;
   public static byte keyFire = -5;
   public static byte keySoftLeft = -6;
   public static byte keySoftRight = -7;
   /**
    * The row index is the digit, and each row may list several raw codes; mapKey decides by row,
    * not by code.
    */
   public static byte[][] digitKeyCodes = new byte[][]{{Canvas.KEY_NUM0}, {Canvas.KEY_NUM1}, {Canvas.KEY_NUM2}, {Canvas.KEY_NUM3}, {Canvas.KEY_NUM4}, {Canvas.KEY_NUM5}, {Canvas.KEY_NUM6}, {Canvas.KEY_NUM7}, {Canvas.KEY_NUM8}, {Canvas.KEY_NUM9}};
   public static byte keyStar = Canvas.KEY_STAR;
   public static byte keyPound = Canvas.KEY_POUND;

   public static int mapKey(int keyCode) {
      if (keyCode == keyUp) {
         return Canvas.UP;
      } else if (keyCode == keyDown) {
         return Canvas.DOWN;
      } else if (keyCode == keyLeft) {
         return Canvas.LEFT;
      } else if (keyCode == keyRight) {
         return Canvas.RIGHT;
      } else if (keyCode == keyFire) {
         return Canvas.FIRE;
      } else if (keyCode == keySoftRight) {
         // Soft keys return their raw codes, which are negative by default and so cannot clash
         // with the positive game action constants.
         return keySoftRight;
      } else if (keyCode == keySoftLeft) {
         return keySoftLeft;
      } else if (keyCode == keyStar) {
         return Canvas.KEY_STAR;
      } else if (keyCode == keyPound) {
         return Canvas.KEY_POUND;
      } else {
         // The first matching row decides the result; for example, KEY_NUM5 lands in row 5 and
         // returns FIRE.
         for(int row = 0; row < digitKeyCodes.length; ++row) {
            for(int col = 0; col < digitKeyCodes[row].length; ++col) {
               if (digitKeyCodes[row][col] == keyCode) {
                  if (row == 0) {
                     return Canvas.KEY_NUM0;
                  }

                  if (row == 1) {
                     return Canvas.KEY_NUM1;
                  }

                  if (row == 2) {
                     return Canvas.UP;
                  }

                  if (row == 3) {
                     return Canvas.KEY_NUM3;
                  }

                  if (row == 4) {
                     return Canvas.LEFT;
                  }

                  if (row == 5) {
                     return Canvas.FIRE;
                  }

                  if (row == 6) {
                     return Canvas.RIGHT;
                  }

                  if (row == 7) {
                     return Canvas.KEY_NUM7;
                  }

                  if (row == 8) {
                     return Canvas.DOWN;
                  }

                  if (row == 9) {
                     return Canvas.KEY_NUM9;
                  }
               }
            }
         }

         return 0;
      }
   }
}
