/**
 * Reads key/value settings from /bin/sms.bin into static fields: logo splash data, about text and
 * SMS billing parameters. An optional override file can replace the SMS command and number with
 * single fixed values. nextSmsCommand and nextPhoneNumber then hand out commands and numbers in
 * turn, using prefixIndex and phoneIndex as round-robin cursors that carry over between calls.
 * loadConfig must run before either of them.
 */
public final class Config {
   public static String addMenu = null;
   public static String addMenuLink = null;
   public static String[] logo = null;
   public static short[] logoTime = null;
   public static int[] logoBgColor = null;
   public static String aboutus = null;
   /**
    * With 1, commands are built from a prefix; with 2, they are taken from smsCommands as they
    * are; any other value makes nextSmsCommand return null.
    */
   private static byte mode = 0;
   private static String[] smsCommands = null;
   private static String[] smsPrefixes = null;
   private static String[] smsPhoneNums = null;
   public static byte prefixIndex = 0;
   public static byte phoneIndex = 0;
   public static String smsMsg = null;
   private static String gameId = null;
   public static String channelId = null;
   public static byte price = 0;
   /**
    * A value of zero or less means no spending cap.
    */
   static int maxPayTotal = -1;
   static String subChannels = null;

   public static void loadConfig() {
      String content = TextUtil.readText("/bin/sms.bin");
      addMenu = TextUtil.getString(content, "addMenu");
      addMenuLink = TextUtil.getString(content, "addMenuLink");
      logo = TextUtil.getStringArray(content, "logo");
      logoTime = TextUtil.getShortArray(content, "logoTime");
      logoBgColor = TextUtil.getIntArray(content, "logoBgColor");
      aboutus = TextUtil.extractSection(content, "aboutus:", "aboutusEnd");
      mode = TextUtil.getByte(content, "mode");
      smsCommands = TextUtil.getStringArray(content, "smsCommand");
      smsPrefixes = TextUtil.getStringArray(content, "smsPrefix");
      smsPhoneNums = TextUtil.getStringArray(content, "smsPhoneNum");
      TextUtil.getByte(content, "smsCommandUseType");
      smsMsg = TextUtil.getString(content, "smsMsg");
      gameId = TextUtil.getString(content, "gameId");
      channelId = TextUtil.getString(content, "channelId");
      price = TextUtil.getByte(content, "price");
      maxPayTotal = TextUtil.getInt(content, "maxPayTotal");
      TextUtil.getString(content, "adMsg");
      TextUtil.getByte(content, "needCount");
      // An override file, if present, replaces the SMS command and number
      String overrideText = TextUtil.readText("/yicha.txt", false);
      String[] overrideParts;
      // When the override text splits, mode becomes 2 with one command (part 0) and one number
      // (part 1); the split must yield at least two parts.
      if ((overrideParts = TextUtil.split(overrideText, "|")) != null) {
         mode = 2;
         smsCommands = new String[1];
         smsPhoneNums = new String[1];
         smsCommands[0] = overrideParts[0];
         smsPhoneNums[0] = overrideParts[1];
      }

   }

   public static void loadSubChannels() {
      subChannels = TextUtil.readText("/bin/subChannels.txt", false);
   }

   /**
    * A mode 1 command is built as prefix + "D" + gameId + channelId + channelSuffix + "S" + item
    * type code (padded to two digits) + channelIndex (padded to two digits) + sub-channels. For
    * example, item type 5 and index 8 add "0508" after the "S".
    */
   public static String nextSmsCommand(int channelIndex) {
      String command = null;
      if (mode == 1 && smsPrefixes != null) {
         StringBuffer buffer = new StringBuffer();
         // prefixIndex is shared by both modes and may exceed the current array length, so it is
         // clamped back to 0 before use.
         if (prefixIndex >= smsPrefixes.length) {
            prefixIndex = 0;
         }

         buffer.append(smsPrefixes[prefixIndex]);
         buffer.append("D");
         buffer.append(gameId);
         buffer.append(channelId);
         buffer.append(Settings.channelSuffix);
         buffer.append("S");
         if (ShopScreen.itemTypeTable[channelIndex][1] < 10) {
            buffer.append("0" + ShopScreen.itemTypeTable[channelIndex][1]);
         } else {
            buffer.append(ShopScreen.itemTypeTable[channelIndex][1]);
         }

         // Padding handles only values below 10, so an index of 100 or more appends three or more
         // digits.
         if (channelIndex < 10) {
            buffer.append("0" + channelIndex);
         } else {
            buffer.append(channelIndex);
         }

         if (subChannels != null) {
            buffer.append(subChannels);
         }

         command = buffer.toString();
         // Advancing and wrapping the cursor makes consecutive purchases rotate through the
         // prefixes.
         if (++prefixIndex >= smsPrefixes.length) {
            prefixIndex = 0;
         }
      } else if (mode == 2 && smsCommands != null) {
         if (prefixIndex >= smsCommands.length) {
            prefixIndex = 0;
         }

         command = smsCommands[prefixIndex];
         if (++prefixIndex >= smsCommands.length) {
            prefixIndex = 0;
         }
      }

      return command;
   }

   public static String nextPhoneNumber() {
      String phoneNumber = null;
      if (smsPhoneNums != null) {
         // Like the command cursor, this wraps to 0 before use and after each step, cycling
         // through the numbers.
         if (phoneIndex >= smsPhoneNums.length) {
            phoneIndex = 0;
         }

         phoneNumber = smsPhoneNums[phoneIndex];
         if (++phoneIndex >= smsPhoneNums.length) {
            phoneIndex = 0;
         }
      }

      return phoneNumber;
   }
}
