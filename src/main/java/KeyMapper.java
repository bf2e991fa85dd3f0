public final class KeyMapper {
   public static byte keyOne = -1;
   public static byte keySix = -2;
   public static byte keyTwo = -3;
   public static byte keyFive = -4;
   public static byte keyEight = -5;
   public static byte keySix2 = -6;
   public static byte keySeven = -7;
   public static byte[][] digitKeyCodes = new byte[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}};
   public static byte keyStar = 42;
   public static byte keyPound = 35;

   public static int mapKey(int keyCode) {
      if (keyCode == keyOne) {
         return 1;
      } else if (keyCode == keySix) {
         return 6;
      } else if (keyCode == keyTwo) {
         return 2;
      } else if (keyCode == keyFive) {
         return 5;
      } else if (keyCode == keyEight) {
         return 8;
      } else if (keyCode == keySeven) {
         return keySeven;
      } else if (keyCode == keySix2) {
         return keySix2;
      } else if (keyCode == keyStar) {
         return 42;
      } else if (keyCode == keyPound) {
         return 35;
      } else {
         for(int row = 0; row < digitKeyCodes.length; ++row) {
            for(int col = 0; col < digitKeyCodes[row].length; ++col) {
               if (digitKeyCodes[row][col] == keyCode) {
                  if (row == 0) {
                     return 48;
                  }

                  if (row == 1) {
                     return 49;
                  }

                  if (row == 2) {
                     return 1;
                  }

                  if (row == 3) {
                     return 51;
                  }

                  if (row == 4) {
                     return 2;
                  }

                  if (row == 5) {
                     return 8;
                  }

                  if (row == 6) {
                     return 5;
                  }

                  if (row == 7) {
                     return 55;
                  }

                  if (row == 8) {
                     return 6;
                  }

                  if (row == 9) {
                     return 57;
                  }
               }
            }
         }

         return 0;
      }
   }
}
