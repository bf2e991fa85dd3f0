/*
 * Runs an in-game shop screen: loadConfig reads menu rows, notes, success texts, bundle counts,
 * prices and lucky-draw lists from a text config, filters the rows by the current category and
 * builds an ActionMenu. handleKey and paint form a small state machine driven by the state field,
 * moving from the menu to a confirmation dialog and then to the success, failure, gift or
 * follow-up prompt views. completePurchase applies the bought effect to the static purchase fields
 * and to GameState, subtracts silver in shop type 2, and calls saveData. saveData and loadData
 * store the static fields in one fixed order, so the two must change together. paint sets
 * itemIndex for the highlighted row, and handleKey and completePurchase then read it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-screen UI data lives in instance fields, while the player's purchase history lives in static
 * fields that other screens also read and that saveData persists.
 */
public final class ShopScreen {

	// 0 menu, 1 purchase confirmation, 3 success, 4 failure, 5 gift screen, 6 confirmation prompt
	public byte state;
	/**
	 * Text for the state 6 prompt. handleKey only enters state 6 from the failure view while this
	 * is non-null, and it is cleared whenever the prompt completes or is left.
	 */
	String pendingText;
    /**
     * Built lazily by paint in state 6 and reset to null when the prompt finishes, so the next
     * prompt is rebuilt from pendingText.
     */
    private ScrollText confirmPanel;
	/**
	 * Ids merged into ownedIds when a type 22 prompt completes; ids already present are skipped.
	 */
	short[] itemIds;
	/**
	 * Every config row split on '='. As the methods below read it, column 0 is the entry id, 1 its
	 * parent category, 2 the label, 3 the service type and 4 the item id.
	 */
	private String[][] menuEntries;
	/**
	 * notes, buyOkTexts, buyCounts and buyPrices are indexed by the row's position in menuEntries
	 * (itemIndex), not by its position in filteredEntries.
	 */
	private String[] notes;
	private String[] buyOkTexts;
	private short[] buyCounts;
	private short[] buyPrices;
	/**
	 * Rows of menuEntries whose parent column equals category. selectedIndex and the menu
	 * positions index into this array.
	 */
	private String[][] filteredEntries;
	private short selectedIndex;
	/**
	 * Parent id of the list being shown. It starts at 0, so the first view lists the rows whose
	 * column 1 parses to 0.
	 */
	private short category;
	/**
	 * Position of the highlighted entry within menuEntries, recomputed by paint in state 0. A key
	 * press therefore uses the value from the last painted frame.
	 */
	private int itemIndex;
	private short margin = 5;
	/**
	 * Top of the list below the title: 6 pixels, one text line and a 2-pixel gap. For example, it
	 * is 24 when lineHeight is 16.
	 */
	private short listTop = (short) (6 + TextUtil.lineHeight + 2);
	/**
	 * Screen width less the margin on both sides, for example 240 - 10 = 230.
	 */
	private short panelWidth = (short) (GameCanvas.instance.width - (margin << 1));
	/**
	 * Rounded down to whole text lines plus 6 pixels. With a height of 320, a lineHeight of 16 and
	 * a listTop of 24: 320 - 24 - 16 - 4 = 276, 276 / 16 = 17, 17 * 16 = 272, and 272 + 6 = 278.
	 */
	private short panelHeight = (short) ((GameCanvas.instance.height - listTop
			- TextUtil.lineHeight - 4)
			/ TextUtil.lineHeight * TextUtil.lineHeight + 6);
	private ScrollText dialog;
	private ScrollText successPanel;
	private ScrollText failPanel;
	/**
	 * Running sum of Config.price over paid purchases. It is compared with Config.maxPayTotal in
	 * the confirmation dialog and saved with the other purchase fields.
	 */
	static int spentTotal;
	private static String saveFileName = "AoJian_Sms";
	/**
	 * Index 1 counts purchases and index 2 is the current multiplier, which starts at 1 and is
	 * capped at 5 by the shop. dropBoost uses the same layout.
	 */
	static short[] expBoost = { 0, 0, 1 };
	static short[] dropBoost = { 0, 0, 1 };
	static boolean featureOneUnlocked;
	static int limit = 25;
	static boolean featureTwoUnlocked;
	/**
	 * Index 0 counts type 7 purchases, and the shop refuses a third. Index 1 is the extra amount
	 * added per level by the type 19 path.
	 */
	static byte[] skillLevels = { 0, 0 };
	static short reserved;
	/**
	 * Count of type 9 purchases. Each adds 20 to the displayed percentage, and purchases stop once
	 * the count reaches 3, which shows as 60.
	 */
	static short heavenChance;
	static boolean serviceBought;
	static boolean featureThreeUnlocked;
	/**
	 * Ids collected by type 22 prompts, with no duplicates. It is saved as a short count followed
	 * by the ids.
	 */
	public static short[] ownedIds;
	static boolean featureFourUnlocked;
	static byte mode = 1;
	static short bonusPoints;
	static boolean featureFiveUnlocked;
	static boolean questDone;
	/**
	 * Stays 0 until type 17 is bought. The shop refuses type 17 once the level reaches 2, and in
	 * state 1 a level of 0 or less first offers the earlier stage.
	 */
	static byte fenghuangLevel;
	/**
	 * Row 1 supplies the five numbers shown, in order, in the type 17 description. Row 0 is not
	 * read in this class.
	 */
	static final short statTable[][] = { { 200, 200, 100, 50, 5 },
			{ 400, 400, 150, 100, 10 } };
	/**
	 * Service type of the entry being bought, read from column 3 when the confirmation opens.
	 * Every later branch compares it against itemTypeTable.
	 */
	byte itemType;
	// service index and its menu code
	static final byte itemTypeTable[][] = { { 0, 2 }, { 1, 3 }, { 2, 4 }, { 3, 13 }, { 4, 14 }, { 5, 21 },
			{ 6, 22 }, { 7, 23 }, { 8, 6 }, { 9, 24 }, { 10, 38 }, { 11, 25 }, { 12, 26 }, { 13, 39 },
			{ 14, 27 }, { 15, 3 }, { 16, 0 }, { 17, 17 }, { 18, 11 }, { 19, 15 }, { 20, 9 }, { 21, 28 },
			{ 22, 1 }, { 23, 1 }, { 24, 17 } };
	private byte kindSilver = 0;
	private byte kindItem = 1;
	private byte kindEquip = 2;
	/**
	 * The three chances sum to 100 and are compared cumulatively against a roll of 1 to 100 in
	 * completePurchase, with item first, then silver, then equipment.
	 */
	private int equipChance = 7;
	private int itemChance = 70;
	private int silverChance = 23;
	/**
	 * One slot per draw of a type 12 purchase: the kind picked, and its 1-based index into the
	 * matching drop list.
	 */
	private byte[] resultKinds;
	private byte[] resultIndexes;
	/**
	 * Drop lists read from the config. Each is read at a 1-based position minus one.
	 */
	private short[] moneyDrops;
	private short[] itemDrops;
	private short[] equipDrops;
	byte shopType;
	/**
	 * Set after purchases that change inventory, money or roles. Leaving the top menu while it is
	 * set writes record 0 and clears the flag.
	 */
	static boolean resultPending;
	private AnimatedSprite animation;
	/**
	 * Number of full step cycles to replay before the animation frame advances. It is reset to 3
	 * each time the frame changes.
	 */
	private byte animTimer = 3;
	private short animY = (short) (listTop + 42);
	/**
	 * Height reserved above the dialog for the animation. Opening type 17 sets it to 93.
	 */
	private short animOffset = 56;
	/**
	 * Set when type 17 is confirmed with fenghuangLevel at 0 or below. completePurchase and the
	 * state 6 back key then treat the next step as the earlier-stage purchase.
	 */
	private boolean pendingLearn;
	private ActionMenu menuList;
	/**
	 * While true, handleKey ignores every key, and paint covers the screen with a wait message for
	 * shops other than type 2.
	 */
	boolean sending;

    /**
     * Reads each section between its tag and "end" from the text at path. buyPrices is parsed only
     * when shopType is 2, so shopType must be set before this call. The method ends by filtering
     * and building the menu for the current category.
     */
    public final void loadConfig(String path) {
        String config;
        config = TextUtil.readText(path);
        menuEntries = TextUtil.parseRows(config, "menu:", "end", "=");
        notes = TextUtil.parseStringList(config, "note:", "end", "=");
        buyOkTexts = TextUtil.parseStringList(config, "buyOK:", "end", "=");
        buyCounts = TextUtil.parseShortList(config, "buyCount:", "end", "=");
        // Without this section buyPrices stays null, and the price falls back to 0 in handleKey
        // and is not subtracted in completePurchase.
        if(shopType==2){
	        buyPrices = TextUtil.parseShortList(config, "buyPrice:", "end", "=");
        }
        GameState.loadItemTables();
        moneyDrops = TextUtil.getShortArray(config, "ErnieMoneyList");
        itemDrops = TextUtil.getShortArray(config, "ErnieGetItemList");
        equipDrops = TextUtil.getShortArray(config, "ErnieGetEquipList");
        filterByCategory();
    }

    /**
     * Collects the rows whose column 1 equals category, then rebuilds the menu.
     */
    private void filterByCategory() {
        Vector results = new Vector(1, 1);
        for (int i = 0; menuEntries != null && i < menuEntries.length; i++) {
            if (TextUtil.parseShort(menuEntries[i][1]) == category) {
                results.addElement(menuEntries[i]);
            }
        }
        // When no row matches, filteredEntries keeps its previous contents, and the menu is
        // rebuilt from the old list.
        if (results.size() > 0) {
            filteredEntries = new String[results.size()][];
            results.copyInto(filteredEntries);
        }
        buildMenu();
    }

    /**
     * Rebuilds the ActionMenu from filteredEntries. It first finds the first entry of type 1, 2 or
     * 15, which decides whether icons and counts are shown. It then takes an icon for each row,
     * looks up the bundle size in buyCounts, and highlights entries already at their limit.
     * Finally it lays out the list inside the panel and restores the selection.
     */
    private void buildMenu() {
        // Stays 0 when no entry has type 1, 2 or 15, which selects the plain text layout below.
        byte currentItemType = 0;
        if (filteredEntries != null) {
            for (int i = 0; i < filteredEntries.length; i++) {
                // Rows with fewer than four columns have no service type and cannot set the
                // layout.
                if (filteredEntries[i].length >= 4) {
                    if (TextUtil.parseByte(filteredEntries[i][3])==itemTypeTable[1][0]) {
                    	currentItemType = itemTypeTable[1][0];
                        break;
                    } else if (TextUtil.parseByte(filteredEntries[i][3])==itemTypeTable[2][0]) {
                    	currentItemType = itemTypeTable[2][0];
                        break;
                    } else if (TextUtil.parseByte(filteredEntries[i][3])==itemTypeTable[15][0]) {
                    	currentItemType = itemTypeTable[15][0];
                        break;
                    }
                }
            }
        }
        // The same ActionMenu object is reused and only cleared between rebuilds.
        if (menuList == null) {
            menuList = new ActionMenu();
        } else {
            menuList.clear();
        }
        if (currentItemType == itemTypeTable[1][0]
                || currentItemType == itemTypeTable[2][0]
                || currentItemType == itemTypeTable[15][0]) {
            GameState.loadItemTables();
            // Icons are drawn only when Settings.viewLevel is 3. The count column is on for all
            // three item-type layouts.
            if (Settings.viewLevel == 3) {
                menuList.viewLevel = 3;
            } else {
            	menuList.viewLevel = 1;
            }
            menuList.showCount = 1;
        } else {
        	menuList.viewLevel = 1;
        	menuList.showCount = 0;
        }
        // Declared outside the loop, so a row whose lookup fails (row below 0) keeps the icon of
        // the previous row, or null for the first row.
        Image icon = null;
        byte iconW = 0;
        byte iconH = 0;
        int iconFrame = 0;
        if (filteredEntries != null) {
            for (int i = 0; i < filteredEntries.length; i++) {
                if (menuList.viewLevel > 1) {
                    if (currentItemType == itemTypeTable[1][0]) {
                        short itemId = TextUtil.parseShort(filteredEntries[i][4]);
                        short row = GameState.indexOfItemId(itemId);
                        if (row >= 0) {
                            // itemIcons columns are 1-based. Column 0 picks the sheet in
                            // Equipment.icons and column 1 the frame, and both are shifted down by
                            // one here.
                            icon = Equipment.icons[GameState.itemIcons[row][0] - 1];
                            iconW = Equipment.iconSizes[GameState.itemIcons[row][0] - 1][0];
                            iconH = Equipment.iconSizes[GameState.itemIcons[row][0] - 1][1];
                            iconFrame = GameState.itemIcons[row][1] - 1;
                        }
                    } else if (currentItemType == itemTypeTable[2][0]) {
                        short itemId = TextUtil.parseShort(filteredEntries[i][4]);
                        short row = Equipment.findIndex(itemId);
                        if (row >= 0) {
                            icon = Equipment.icons[Equipment.equipIcons[row][0] - 1];
                            iconW = Equipment.iconSizes[Equipment.equipIcons[row][0] - 1][0];
                            iconH = Equipment.iconSizes[Equipment.equipIcons[row][0] - 1][1];
                            iconFrame = Equipment.equipIcons[row][1] - 1;
                        }
                    } else if (currentItemType == itemTypeTable[15][0]) {
                        short itemId = TextUtil.parseShort(filteredEntries[i][4]);
                        // Material icons are stored per group of ten ids. For example, id 35 uses
                        // row 3 of stuffIcons.
                        icon = Equipment.icons[GameState.stuffIcons[itemId / 10][0] - 1];
                        iconW = Equipment.iconSizes[GameState.stuffIcons[itemId / 10][0] - 1][0];
                        iconH = Equipment.iconSizes[GameState.stuffIcons[itemId / 10][0] - 1][1];
                        iconFrame = GameState.stuffIcons[itemId / 10][1] - 1;
                    }
                }
                // Bundle size defaults to 1. For item layouts it comes from buyCounts at the
                // menuEntries row with the same id, and row 0 is used when no id matches.
                short count = 1;
                if (currentItemType == itemTypeTable[1][0]
                        || currentItemType == itemTypeTable[2][0]
                        || currentItemType == itemTypeTable[15][0]) {
                    int j = 0;
                    for (int k = 0; menuEntries != null && k < menuEntries.length; k++) {
                        if (TextUtil.parseShort(menuEntries[k][0]) == TextUtil.parseShort(filteredEntries[i][0])) {
                            j = k;
                            break;
                        }
                    }
                    if (j < buyCounts.length) {
                        count = buyCounts[j];
                    }
                }
                // Default text colour. 0xff00ff marks a service whose limit is already reached,
                // using the same thresholds that handleKey checks before refusing a purchase.
                int color = 0x373737;
                if (filteredEntries[i].length >= 4) {
                    byte optId = TextUtil.parseByte(filteredEntries[i][3]);
                    boolean purchased = false;
                    if (optId == itemTypeTable[3][0]) {
                        if (ShopScreen.expBoost[2] >= 5) {
                            purchased = true;
                        }
                    } else if (optId == itemTypeTable[4][0]) {
                        if (ShopScreen.dropBoost[2] >= 5) {
                            purchased = true;
                        }
                    } else if (optId == itemTypeTable[5][0]) {
                        if (ShopScreen.featureOneUnlocked) {
                            purchased = true;
                        }
                    } else if (optId == itemTypeTable[6][0]) {
                        if (ShopScreen.featureTwoUnlocked) {
                            purchased = true;
                        }
                    } else if (optId == itemTypeTable[7][0]) {
                        if (ShopScreen.skillLevels[0] >= 2) {
                            purchased = true;
                        }
                    } else if (optId == itemTypeTable[9][0]) {
                        if (ShopScreen.heavenChance >= 3) {
                            purchased = true;
                        }
                    } else if (optId == itemTypeTable[11][0]) {
                        if (ShopScreen.serviceBought) {
                            purchased = true;
                        }
                    } else if (optId == itemTypeTable[14][0]) {
                        if (ShopScreen.featureThreeUnlocked) {
                            purchased = true;
                        }
                    } else if (optId == itemTypeTable[17][0]) {
                        if (ShopScreen.fenghuangLevel >= 2) {
                            purchased = true;
                        }
                    } else if (optId == itemTypeTable[18][0]) {
                        if (ShopScreen.featureFourUnlocked) {
                            purchased = true;
                        }
                    } else if (optId == itemTypeTable[20][0]) {
                        if (ShopScreen.featureFiveUnlocked) {
                            purchased = true;
                        }
                    }
                    if (purchased) {
                        color = 0xff00ff;
                    }
                }
                // The position i within filteredEntries is stored with each menu item, matching
                // how selectedIndex indexes filteredEntries.
                menuList.addItem(filteredEntries[i][2], icon, iconW, iconH, iconFrame, i, count, color);
            }
        }
        menuList.setColumnCount(1);
        // Column width removes both inner margins and the scroll bar from the panel width. The row
        // count is the panel height less the margins, divided by the row height.
        menuList.setColumnWidth((panelWidth - 2 * menuList.margin - ActionMenu.barWidth) / menuList.columnCount);
        menuList.setRowCount((panelHeight - 2 * menuList.margin) / menuList.rowHeight);
        menuList.setPosition(margin, listTop);
        menuList.setSize(panelWidth, panelHeight);
        // The remembered selection is clamped to the new list length. For example, 7 becomes 4
        // when only five entries remain. The result is then applied to the menu.
        if (menuList.getCount() > 0) {
            menuList.selectedIndex = 0;
            if (selectedIndex >= menuList.getCount()) {
                selectedIndex = (short) (menuList.getCount() - 1);
            } else {
            	menuList.selectedIndex = selectedIndex;
            }
            menuList.selectedIndex = selectedIndex;
        }
    }
   
    /**
     * Returns true when some row names id as its parent, meaning the entry opens a sub-list
     * instead of a purchase.
     */
    private boolean isCategory(int id) {
        for (int k = 0; menuEntries != null && k < menuEntries.length; k++) {
            if (TextUtil.parseShort(menuEntries[k][1])==id) {
                return true;
            }
        }
        return false;
    }
    
   /**
    * Dispatches each key by state. States 1, 3, 4 and 6 scroll their ScrollText cursor with UP and
    * DOWN. FIRE or the left soft key advances or confirms, and the right soft key goes back.
    */
   protected final void handleKey(int keyCode) {
        if (sending) {
            return;
        }
        DrawUtil.clearScrollState();
        if (state == 0) {
            if (keyCode==Canvas.FIRE || keyCode==KeyMapper.keySoftLeft) {
                // The id of the highlighted row decides between descending into a sub-category and
                // opening the purchase confirmation.
                short entryId = TextUtil.parseShort(filteredEntries[selectedIndex][0]);
                if (isCategory(entryId)) {
                	category = entryId;
                	// The selection resets because the new list holds different rows.
                	selectedIndex = 0;
                    filterByCategory();
                } else {
                	// From here each service type either refuses with showFailure (state 4) once
                	// its limit is reached, jumps to the gift screen, or adds lines to the prompt
                	// before state 1 is entered.
                	itemType = TextUtil.parseByte(filteredEntries[selectedIndex][3]);
                    dialog = new ScrollText();
                    // notes is read at itemIndex, which paint computed from this same selection.
                    dialog.add(notes[itemIndex], panelWidth - 10, null, 0);
                    int dialogHeight = panelHeight;
                    StringBuffer prompt = new StringBuffer();
                    if (itemType==itemTypeTable[3][0]) {
                        // Example: with expBoost[2] at 3, the prompt shows the current 3 and the
                        // next 4. At 5 the purchase is refused.
                        if (ShopScreen.expBoost[2] > 1) {
                            prompt.append(new StringBuffer().append("\u5f53\u524d\u62e5\u6709\u201c\u6c38\u4e45\u201d\u7684").append(ShopScreen.expBoost[2]).append("\u500d\u7ecf\u9a8c\u7684\u673a\u4f1a")
                                    .toString());
                        }
                        if (ShopScreen.expBoost[2] >= 5) {
                            showFailure(new StringBuffer().append("\u60a8\u5f53\u524d\u6709\u201c\u6c38\u4e45\u201d\u7684\u3001\u6700\u9ad8\u7684").append(ShopScreen.expBoost[2])
                                    .append("\u500d\u7ecf\u9a8c\u7684\u673a\u4f1a\uff0c\u4e0d\u7528\u518d\u4e70\u4e86\uff01").toString());
                            return;
                        }
                        prompt.append(new StringBuffer().append("#\u672c\u6b21\u8d2d\u4e70\u5c06\u62e5\u6709\u201c\u6c38\u4e45\u201d\u7684").append(ShopScreen.expBoost[2] + 1)
                                .append("\u500d\u7ecf\u9a8c\u7684\u673a\u4f1a").toString());
                    } else if (itemType==itemTypeTable[4][0]) {
                        if (ShopScreen.dropBoost[2] > 1) {
                            prompt.append(new StringBuffer().append("\u5f53\u524d\u62e5\u6709\u201c\u6c38\u4e45\u201d\u7684").append(ShopScreen.dropBoost[2]).append("\u500d\u6389\u5b9d\u7387\u7684\u673a\u4f1a")
                                    .toString());
                        }
                        if (ShopScreen.dropBoost[2] >= 5) {
                            showFailure(new StringBuffer().append("\u60a8\u5f53\u524d\u6709\u201c\u6c38\u4e45\u201d\u7684\u3001\u6700\u9ad8\u7684").append(ShopScreen.dropBoost[2])
                                    .append("\u500d\u6389\u5b9d\u7387\u7684\u673a\u4f1a\uff0c\u4e0d\u7528\u518d\u4e70\u4e86\uff01").toString());
                            return;
                        }
                        prompt.append(new StringBuffer().append("#\u672c\u6b21\u8d2d\u4e70\u5c06\u62e5\u6709\u201c\u6c38\u4e45\u201d\u7684").append(ShopScreen.dropBoost[2] + 1)
                                .append("\u500d\u6389\u5b9d\u7387\u7684\u673a\u4f1a").toString());
                    } else if (itemType==itemTypeTable[5][0]) {
                        if (ShopScreen.featureOneUnlocked) {
                            showFailure("\u60a8\u5df2\u5f00\u901a\u6b64\u529f\u80fd\uff0c\u4e0d\u7528\u518d\u4e70\u4e86\uff01");
                            return;
                        }
                    } else if (itemType==itemTypeTable[6][0]) {
                        if (ShopScreen.featureTwoUnlocked) {
                            showFailure("\u60a8\u5df2\u5f00\u901a\u6b64\u529f\u80fd\uff0c\u4e0d\u7528\u518d\u4e70\u4e86\uff01");
                            return;
                        }
                    } else if (itemType==itemTypeTable[7][0]) {
                        if (ShopScreen.skillLevels[0] >= 2) {
                            showFailure("\u62b1\u6b49\uff0c\u6b64\u9879\u670d\u52a1\uff08\u63d0\u5347\u5347\u7ea7\u5c5e\u6027\uff09\u6700\u591a\u8d2d\u4e702\u6b21");
                            return;
                        }
                        // The extra line appears only after the first type 7 purchase and shows
                        // the current bonus per level.
                        prompt.append(ShopScreen.skillLevels[0] > 0 ? new StringBuffer().append("\uff08\u5f53\u524d\u5347\u7ea7\u53ef\u83b7\u5f97").append(ShopScreen.skillLevels[1])
                                .append("\u70b9\u989d\u5916\u9886\u609f\u70b9\uff09").toString() : "");
                    } else if (itemType==itemTypeTable[8][0]) {
                        // The gift screen is created once and reused. State 5 passes every later
                        // key and paint to it.
                        if (GameCanvas.instance.world.extraMenu == null) {
                        	GameCanvas.instance.world.extraMenu = new GiftScreen(5000, 0);
                        }
                        GameCanvas.instance.world.extraMenu.load();
                        state = 5;
                        return;
                    } else if (itemType==itemTypeTable[9][0]) {
                        // With heavenChance at 1, the prompt offers 40 percent. At 3, the failure
                        // text shows 60 and no purchase is made.
                        if (ShopScreen.heavenChance >= 3) {
                            showFailure(new StringBuffer().append("\u60a8\u5f53\u524d\u51fa\u73b0\u201c\u5929\u8d50\u201d\u88c5\u5907\u6982\u7387\u5df2\u5230").append(ShopScreen.heavenChance * 20)
                                    .append("%\uff0c\u4e0d\u80fd\u518d\u4e70\u4e86\uff01").toString());
                            return;
                        }
                        prompt.append(new StringBuffer().append("\uff08\u672c\u6b21\u8d2d\u4e70\u53ef\u5c06\u51fa\u73b0\u201c\u5929\u8d50\u201d\u88c5\u5907\u6982\u7387\u589e\u52a0\u5230")
                                .append(ShopScreen.heavenChance * 20 + 20).append("%\uff09").toString());
                    } else if (itemType==itemTypeTable[11][0]) {
                        if (ShopScreen.serviceBought) {
                            showFailure("\u62b1\u6b49\uff0c\u6b64\u9879\u670d\u52a1\u6700\u591a\u8d2d\u4e701\u6b21");
                            return;
                        }
                    } else if (itemType==itemTypeTable[14][0]) {
                        if (ShopScreen.featureThreeUnlocked) {
                            showFailure("\u60a8\u5df2\u5f00\u901a\u6b64\u529f\u80fd\uff0c\u4e0d\u7528\u518d\u4e70\u4e86\uff01");
                            return;
                        }
                    } else if (itemType==itemTypeTable[17][0]) {
                        if (ShopScreen.fenghuangLevel >= 2) {
                            showFailure("\u60a8\u5df2\u6709\u795e\u529f\u201c\u51e4\u7ffc\u5929\u7fd4\u201d\uff0c\u4e0d\u7528\u518d\u4e70\u4e86\uff01");
                            return;
                        }
                        // Type 17 loads an animation shown above the dialog. Its 93-pixel
                        // animOffset is taken from the dialog height below and again in paint.
                        animation = new AnimatedSprite();
                        animation.loadSetWithIndex("/av/fenghuang1.av", 1);
                        animOffset = 93;
                        animation.setFrame(0);
                        // Equals listTop + 62, the same position paint uses for frame 0.
                        animY = (short) (listTop + 45 + 62 - 45);
                        animation.setPosition(GameCanvas.instance.width >> 1, animY);
                        dialog.add(new StringBuffer().append("\u9a7e\u9a6d\u201c\u795e\u9e1f\u51e4\u51f0\u201d\u81ea\u7531\u7ff1\u7fd4\uff08\u7a7f\u8d8a\u78b0\u649e\uff0c\u540c\u65f6\u4e0d\u9047\u654c\uff09\uff0c\u5e76\u6c38\u4e45\u589e\u52a0\u5168\u961f\u4eba\u5458\uff08\u5305\u62ec\u540e\u9762\u52a0\u5165\u961f\u4f0d\u7684\u4eba\uff09\u751f\u547d\u6700\u5927\u503c")
                                .append(statTable[1][0]).append("\uff0c\u7075\u529b\u6700\u5927\u503c").append(statTable[1][1]).append("\uff0c\u653b\u51fb")
                                .append(statTable[1][2]).append("\uff0c\u9632\u5fa1").append(statTable[1][3]).append("\uff0c\u95ea\u907f").append(statTable[1][4]).append("%")
                                .toString(), panelWidth - 10, null, 0xff);
                    } else if (itemType==itemTypeTable[18][0]) {
                        if (ShopScreen.featureFourUnlocked) {
                            showFailure("\u60a8\u5df2\u5f00\u901a\u6b64\u529f\u80fd\uff0c\u4e0d\u7528\u518d\u4e70\u4e86\uff01");
                            return;
                        }
                    } else if (itemType==itemTypeTable[20][0]) {
                        if (ShopScreen.featureFiveUnlocked) {
                            showFailure("\u60a8\u5df2\u5f00\u901a\u6b64\u529f\u80fd\uff0c\u4e0d\u7528\u518d\u4e70\u4e86\uff01");
                            return;
                        }
                    } else if (itemType==itemTypeTable[12][0]) {
                        // A draw can add up to buyCounts[itemIndex] equipment pieces, so the
                        // purchase is refused unless that many bag slots are free. For example,
                        // with a capacity of 40, 38 slots used and a count of 5, the message
                        // reports 2 free slots.
                        if (GameState.countBagEquipment() + buyCounts[itemIndex] > GameState.equipBagCapacity) {
                            StringBuffer buf;
                            buf = new StringBuffer();
                            buf.append("\u5305\u88f9\u4e2d\u88c5\u5907\u683c\u5b50");
                            if (GameState.equipBagCapacity - GameState.countBagEquipment() > 0) {
                                buf.append("\u5269").append(GameState.equipBagCapacity - GameState.countBagEquipment()).append("\u683c");
                            } else {
                                buf.append("\u5df2\u6ee1");
                            }
                            buf.append("\uff0c\u8bf7\u6e05\u7406\u51fa").append(buyCounts[itemIndex]).append("\u683c\u5b50\u518d\u6765\u5427");
                            showFailure(buf.toString());
                            return;
                        }
                    }
                    // The "#" prefix matches the separator passed to add on the next line.
                    prompt.append("#\u662f\u5426\u8d2d\u4e70\uff1f");
                    dialog.add(prompt.toString(), panelWidth - 10, "#", 0xff);
                    // Shop type 1 adds a billing note. A red notice is added once spentTotal
                    // reaches a positive Config.maxPayTotal; otherwise Config.smsMsg is added when
                    // set.
                    if (shopType == 1) {
                        if (ShopScreen.spentTotal >= Config.maxPayTotal && Config.maxPayTotal > 0) {
                            dialog.add(new StringBuffer().append("\u6ce8\uff1a\u60a8\u5df2\u6d88\u8d39\u5230").append(Config.maxPayTotal).append("\u5143\uff0c\u73b0\u5728\u6240\u6709\u7684\u8ba1\u8d39\u70b9\u90fd\u662f\u514d\u8d39\u7684\uff0c\u8c22\u8c22\u652f\u6301\uff01")
                                    .toString(), panelWidth - 10, null, 0xff0000);
                        } else if (Config.smsMsg != null) {
                            dialog.add(Config.smsMsg, panelWidth - 10, null, 0);
                        }
                    } else {
                    	// Other shop types charge buyPrices[itemIndex] in silver, or 0 when no
                    	// price list was loaded. With too little money, a yes/no dialog opens and
                    	// the shop stays in state 0.
                    	short price=0;
                    	if(buyPrices!=null){
                            price = buyPrices[itemIndex];	                		
                    	}
                        //extra prompt for price
                        if(GameState.money<price){
                        	GameCanvas.instance.showDialog("\u94f6\u4e24\u4e0d\u591f\uff0c\u662f\u5426\u4fbf\u6377\u8d2d\u4e70\u94f6\u4e24\uff1f",(byte) 1,GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight,4 * TextUtil.lineHeight + 10,2);
                        	return;
                        }
                        dialog.add(new StringBuffer().append("\uff08\u82b1\u8d39\u94f6\u4e24\uff1a").append(price)
								.append("\uff09").toString(), panelWidth - 10, null, 0);
                    }
                    // Shrinks the dialog so that it fits below the animation.
                    if (itemType == itemTypeTable[17][0] && animation != null) {
                        dialogHeight -= animOffset;
                    }
                    dialog.setHeight(dialogHeight);
                    // The confirmation opens with the dialog cursor wherever the new ScrollText
                    // starts.
                    state = 1;
                }
            } else if (keyCode==Canvas.UP) {
                // selectedIndex is read back from the menu so it always matches whatever moveUp
                // chose.
                menuList.moveUp(true);
                selectedIndex = menuList.selectedIndex;
            } else if (keyCode==Canvas.DOWN) {
                menuList.moveDown(true);
                selectedIndex = menuList.selectedIndex;
            } else if (keyCode==KeyMapper.keySoftRight) {
                // This local shadows the category field; it holds the parent of the highlighted
                // row. A parent of 0 or less means the top level, so the key leaves the shop.
                short category = TextUtil.parseShort(filteredEntries[selectedIndex][1]);
                if (category <= 0) {
                    // Writes save record 0 before leaving when a purchase has changed inventory or
                    // roles since the last write.
                    if (ShopScreen.resultPending) {
                        GameState.writeRecord(0);
                        ShopScreen.resultPending = false;
						GameCanvas.instance.showDialog("您购买的装备或道具等已保存到第1个记录，谢谢支持！",(byte)0,(GameCanvas.instance.height/2 - 2*TextUtil.lineHeight),4*TextUtil.lineHeight+10,0);
                    }
                    GameCanvas.instance.world.shopMenu = null;
                    GameCanvas.instance.world.subMode = 5;
                } else {
                    // Moves up one level by finding the row whose id is the current parent and
                    // showing that row's own parent list. Every matching row is processed, so
                    // duplicate ids rebuild the list again.
                    for (int j = 0; menuEntries != null && j < menuEntries.length; j++) {
                        if (TextUtil.parseShort(menuEntries[j][0]) == category) {
                        	this.category = TextUtil.parseShort(menuEntries[j][1]);
                            filterByCategory();
                        }
                    }
                }
            }
        } else if (state == 1) {
            if (keyCode==KeyMapper.keySoftRight) {
            	state = 0;
            } else if (keyCode==Canvas.FIRE || keyCode==KeyMapper.keySoftLeft) {
                if (dialog != null) {
                    // FIRE scrolls the dialog line by line and confirms only once the cursor sits
                    // on the last line.
                    if (dialog.cursor < dialog.lineCount - 1) {
                        dialog.cursor++;
                    } else {
                        // Bag checks happen at confirmation. Each one shows a dialog and stays in
                        // state 1 when the bag is full.
                        if (itemType == itemTypeTable[2][0]) {
                            if (GameState.countBagEquipment() >= GameState.equipBagCapacity) {
    							GameCanvas.instance.showDialog("包裹中装备格子已满，无法购买，请及时清理",(byte)0,(GameCanvas.instance.height/2 - 2*TextUtil.lineHeight),4*TextUtil.lineHeight+10,0);
                                return;
                            }
                        } else if (itemType == itemTypeTable[1][0]) {
                            if (GameState.countItems() >= GameState.itemBagCapacity) {
    							GameCanvas.instance.showDialog("包裹中道具格子已满，无法购买，请及时清理",(byte)0,(GameCanvas.instance.height/2 - 2*TextUtil.lineHeight),4*TextUtil.lineHeight+10,0);
                                return;
                            }
                        } else if (itemType == itemTypeTable[17][0]) {
                        	// With no earlier stage bought, a yes/no dialog is shown, and
                        	// pendingLearn marks the next completion as that stage.
                        	if (ShopScreen.fenghuangLevel <= 0) {
                                pendingLearn = true;
    							GameCanvas.instance.showDialog("“凌波微步”进阶神功，驾驭超炫超酷的“神鸟凤凰”，欲练此功，必先习得“凌波微步”，是否现在学习绝技“凌波微步”？",(byte)1,(GameCanvas.instance.height/2 - 2*TextUtil.lineHeight),4*TextUtil.lineHeight+10,11);
                                return;
                            }
                        }
                        // Shop type 2 completes at once. Other shops hand this screen to
                        // PurchaseTask2 on a new thread.
                        if (shopType==2){
                        	completePurchase();
						} else {
	                        PurchaseTask2 p = new PurchaseTask2(this);
	                        new Thread(p).start();
						}
                    }
                }
            } else if (keyCode==Canvas.UP) {
                if (dialog != null) {
                	if (dialog.cursor > 0) {
                        dialog.cursor--;
                    }
                }
            } else if (keyCode==Canvas.DOWN) {
                if (dialog != null) {
                	if (dialog.cursor < dialog.lineCount - 1) {
                        dialog.cursor++;
                   }
                }
            } 
        } else if (state == 3) {
            // Rebuilding refreshes colours and counts that the purchase may have changed.
            if (keyCode==KeyMapper.keySoftRight) {
                buildMenu();
                state = 0;
            } else if (keyCode==Canvas.UP) {
                if (successPanel != null) {
                    if (successPanel.cursor > 0) {
                        successPanel.cursor--;
                    }
                }
            } else if (keyCode==Canvas.DOWN) {
                if (successPanel != null) {
                    if (successPanel.cursor < successPanel.lineCount - 1) {
                        successPanel.cursor++;
                    }
                }
            }
        } else if (state == 4) {
            if (keyCode==KeyMapper.keySoftRight) {
                // Only these service types have a follow-up prompt. With pendingText set, the
                // failure view leads to state 6 instead of the menu.
                if (pendingText != null
                        && (itemType==itemTypeTable[22][0] || itemType==itemTypeTable[21][0] || itemType==itemTypeTable[20][0]
                                || itemType==itemTypeTable[0][0] || itemType==itemTypeTable[18][0]
                                || itemType==itemTypeTable[24][0] || itemType==itemTypeTable[17][0] || itemType==itemTypeTable[10][0]
                                || itemType==itemTypeTable[13][0])) {
                    state = 6;
                } else {
                    state = 0;
                }
            } else if (keyCode==Canvas.UP) {
                if (failPanel != null) {
                    if (failPanel.cursor > 0) {
                        failPanel.cursor--;
                    }
                }
            } else if (keyCode==Canvas.DOWN) {
                if (failPanel != null) {
                    if (failPanel.cursor < failPanel.lineCount - 1) {
                        failPanel.cursor++;
                    }
                }
            }
        } else if (state == 6) {
            if (keyCode==Canvas.FIRE || keyCode==KeyMapper.keySoftLeft) {
                if (confirmPanel != null) {
                    if (confirmPanel.cursor < confirmPanel.lineCount - 1) {
                        confirmPanel.cursor++;
                    } else {
                        // Confirms the same way as state 1. Because state is still 6,
                        // completePurchase takes its prompt branch.
                        if (shopType==2){
                        	completePurchase();
						} else {
	                        PurchaseTask2 p = new PurchaseTask2(this);
	                        new Thread(p).start();
						}
                    }
                }
            } else if (keyCode==KeyMapper.keySoftRight) {
                // Leaving the prompt sets world.subMode by service type: 1 for types 21, 20, 10
                // and 13, 0 for 22 and 24, and 2 for 0 and 18.
                if (itemType == ShopScreen.itemTypeTable[21][0] || itemType == ShopScreen.itemTypeTable[20][0] || itemType == ShopScreen.itemTypeTable[10][0]
                        || itemType == ShopScreen.itemTypeTable[13][0]) {
                    GameCanvas.instance.world.subMode = 1;
                } else if (itemType == ShopScreen.itemTypeTable[22][0] || itemType == ShopScreen.itemTypeTable[24][0]) {
                    GameCanvas.instance.world.subMode = 0;
                    if (itemType == ShopScreen.itemTypeTable[22][0]) {
                        // Type 22 finishes step 0 of worldState whether the prompt is confirmed or
                        // declined.
                        GameCanvas.instance.world.worldState.finishStep(0);
                    }
                } else if (itemType == ShopScreen.itemTypeTable[17][0]) {
                    // Declining the earlier-stage offer returns to the shop menu and keeps the
                    // shop open.
                    if (pendingLearn) {
                        state = 0;
                        pendingLearn = false;
                        return;
                    }
                    GameCanvas.instance.world.subMode = 0;
                } else if (itemType == ShopScreen.itemTypeTable[0][0]) {
                    GameCanvas.instance.world.subMode = 2;
                    GameCanvas.instance.world.battle.refreshParty();
                } else if (itemType == ShopScreen.itemTypeTable[18][0]) {
                    GameCanvas.instance.world.subMode = 2;
                    GameCanvas.instance.world.battle.refreshTalents();
                }
                // The shop reference is dropped after any exit from the prompt except the declined
                // earlier-stage offer.
                if (GameCanvas.instance.world != null && GameCanvas.instance.world.shopMenu != null) {
                    GameCanvas.instance.world.shopMenu = null;
                }
                pendingText = null;
                confirmPanel = null;
            } else if (keyCode==Canvas.UP) {
                if (confirmPanel != null) {
                    if (confirmPanel.cursor > 0) {
                        confirmPanel.cursor--;
                    }
                }
            } else if (keyCode==Canvas.DOWN) {
                if (confirmPanel != null) {
                    if (confirmPanel.cursor < confirmPanel.lineCount - 1) {
                        confirmPanel.cursor++;
                    }
                }
            }
        } else if (state == 5) {
            if (GameCanvas.instance.world.extraMenu != null) {
            	GameCanvas.instance.world.extraMenu.handleKey(keyCode);
            }
        }
    }

    /**
     * Redraws the whole screen every frame for the current state, then overlays the wait screen
     * while sending. State 0 also refreshes itemIndex from the highlighted row.
     */
    public final void paint(Graphics g) {
        GameMenu.fillPanelBackground(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
        GameMenu.drawBorder(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
        if (state == 0) {
            if (!GameCanvas.instance.dialogShown) {
                DrawUtil.drawArrows(g, (byte) 3, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
            }
            if (shopType==2){
            	TextUtil.drawText(g,"随身商店", GameCanvas.instance.width >> 1, 6,11867911, 16776944,17);
			} else {
            	TextUtil.drawText(g,"超值服务", GameCanvas.instance.width >> 1, 6,11867911, 16776944,17);
            }
            menuList.draw(g);
            // Maps the highlighted row back to its menuEntries position. When no id matches,
            // itemIndex keeps its old value.
            for (int i = 0; menuEntries != null && i < menuEntries.length; i++) {
                if (TextUtil.parseShort(menuEntries[i][0]) == TextUtil.parseShort(filteredEntries[selectedIndex][0])) {
                    itemIndex = i;
                    break;
                }
            }
            String msg="";
            // The price prefix appears only in shop type 2 with a price list, an in-range index
            // and a non-category row. The money total is shown in every case.
            if (shopType!= 2 || buyPrices==null ||itemIndex>= buyPrices.length ||isCategory(TextUtil.parseShort(filteredEntries[selectedIndex][0]))){
            	msg="";            	
            } else {
            	msg=new StringBuffer().append("价格").append(buyPrices[itemIndex]).append(",").toString();
            }
            DrawUtil.drawClippedText(g, new StringBuffer().append(msg).append("拥有银两：").append(GameState.money).toString(),23, GameCanvas.instance.height - TextUtil.lineHeight - 4,GameCanvas.instance.width - 46, TextUtil.lineHeight,8,3, 0xff0000);
        } else if (state == 1) {
            if (!GameCanvas.instance.dialogShown) {
                DrawUtil.drawArrows(g, (byte) 3, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
            }
            g.setColor(0xff);
            g.drawString("确认信息",GameCanvas.instance.width / 2, 6,Graphics.TOP | Graphics.HCENTER);
            int top = listTop;
            int dialogHeight = panelHeight;
            if (itemType==itemTypeTable[17][0] && animation != null) {
                animation.draw(g);
                // The animation steps every third frame tick. At the end of a step cycle,
                // animTimer counts 3 down to 1 while the cycle replays, so each frame plays three
                // cycles before it changes.
                if (GameCanvas.instance.frameTick % 3 == 0) {
                    if (animation.getStep() < animation.getCurrentStepCount() - 1) {
                        animation.advanceStep(false);
                    } else {
                        if (animTimer <= 1) {
                            // Sets with more than four frames loop frames 8 to 11. Smaller sets
                            // loop frames 0 to 3 and move vertically with each frame; for example,
                            // frame 1 sits at listTop + 28.
                            if (animation.getFrameCount() > 4) {
                                if (animation.getFrame() < 11) {
                                    animation.setFrame(animation.getFrame() + 1);
                                } else {
                                    animation.setFrame(8);
                                }
                            } else {
                                if (animation.getFrame() < 3) {
                                    animation.setFrame(animation.getFrame() + 1);
                                } else {
                                    animation.setFrame(0);
                                }
                                if (animation.getFrame() == 0) {
                                    animY = (short) (listTop + 45 + 62 - 45);
                                } else if (animation.getFrame() == 1) {
                                    animY = (short) (listTop + 45 + 28 - 45);
                                } else if (animation.getFrame() == 2) {
                                    animY = (short) (listTop + 45 + 53 - 45);
                                } else if (animation.getFrame() == 3) {
                                    animY = (short) (listTop + 45 + 53 - 45);
                                }
                                animation.setPosition(GameCanvas.instance.width / 2, animY);
                            }
                            animTimer = 3;
                        } else {
                            animTimer--;
                            animation.setStep(0);
                        }
                    }
                }
                // The dialog starts below the animation and loses the same height.
                top += animOffset;
                dialogHeight -= animOffset;
            }
            dialog.draw(g, margin, top, panelWidth - 10, dialogHeight, 0x14);
        } else if (state == 3) {
            DrawUtil.drawArrows(g, (byte) 2, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
            g.setColor(0xff);
            g.drawString("购买成功", GameCanvas.instance.width / 2, 6, 0x11);
            successPanel.draw(g, margin, listTop, panelWidth - 10, panelHeight, 0x14);
        } else if (state == 4) {
            DrawUtil.drawArrows(g, (byte) 2, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
            g.setColor(0xff);
            g.drawString("失败提示", GameCanvas.instance.width / 2, 6, 0x11);
            failPanel.draw(g, margin, listTop, panelWidth - 10, panelHeight, 0x14);
        } else if (state == 6) {
            DrawUtil.drawArrows(g, (byte) 3, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
            g.setColor(0xff);
            g.drawString("确认提示", GameCanvas.instance.width / 2, 6, 0x11);
            // The first paint in state 6 only builds the panel, and drawing begins on the next
            // frame.
            if (confirmPanel == null) {
                confirmPanel = new ScrollText();
                confirmPanel.add(pendingText, panelWidth - 10, "#",0);
                confirmPanel.setHeight(panelHeight);
            } else {
                confirmPanel.draw(g, margin, listTop, panelWidth - 10, panelHeight, 0x14);
            }
        } else if (state == 5) {
            if (GameCanvas.instance.world.extraMenu != null) {
            	GameCanvas.instance.world.extraMenu.paint(g);
            }
        }
        // The wait overlay replaces the whole screen for shops other than type 2. Shop type 2
        // completes synchronously.
        if (sending) {
        	if(shopType!=2){
	            GameMenu.fillPanelBackground(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
	            GameMenu.drawBorder(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
	            g.setColor(0x00ff);
	    		g.drawString("发送等待", GameCanvas.instance.width/ 2,6, 0x11);
	            g.setColor(0);
	    		g.drawString("发送中，请稍等", GameCanvas.instance.width/ 2,GameCanvas.instance.height/ 2, 33);
	        }
        }
    }

    /**
     * Wraps the message at newlines into a new failure panel and switches to state 4. Callers
     * return right after, leaving itemType set for the state 4 back key.
     */
    public final void showFailure(String s) {
        failPanel = new ScrollText();
        failPanel.add(s, panelWidth - 10, "\n", 0);
        failPanel.setHeight(panelHeight);
        state = 4;
    }

    /**
     * Applies the purchase. The state 6 branch handles the follow-up prompt services: it adds
     * Config.price to spentTotal, saves, and sets world.subMode. The other branch handles menu
     * purchases: it fills the success panel, saves, and moves to state 3. In shop type 2, the item
     * price is then subtracted from money.
     */
    public final void completePurchase() {
    	if(state==6){
	        // Config.price is added for every completed prompt purchase below, whatever the
	        // shopType.
	        if (itemType == ShopScreen.itemTypeTable[22][0]) {
	            for (int i = 0; itemIds != null && i < itemIds.length; i++) {
	                if (!TextUtil.contains(ShopScreen.ownedIds, itemIds[i])) {
	                    ShopScreen.ownedIds = TextUtil.append(ShopScreen.ownedIds, itemIds[i]);
	                }
	            }
	            ShopScreen.spentTotal += Config.price;
	            ShopScreen.saveData();
	            GameCanvas.instance.world.subMode = 0;
	            GameCanvas.instance.world.worldState.finishStep(0);
	        } else if (itemType == ShopScreen.itemTypeTable[24][0]) {
	            questDone = true;
	            ShopScreen.spentTotal += Config.price;
	            ShopScreen.saveData();
	            GameCanvas.instance.world.subMode = 0;
	        } else if (itemType == ShopScreen.itemTypeTable[17][0]) {
	            fenghuangLevel++;
	            ShopScreen.spentTotal += Config.price;
	            ShopScreen.saveData();
	            // When the earlier stage was bought from the type 17 offer, the screen returns to
	            // state 1 so the original purchase can continue. This return also skips the money
	            // deduction at the end.
	            if (pendingLearn) {
	                state = 1;
	                pendingLearn = false;
	                GameCanvas.instance.showText("购买成功，已经学会“凌波微步”，按9键开启/关闭",true,false,110);
	                pendingText = null;
	                confirmPanel = null;
	                return;
	            }
	            GameCanvas.instance.world.subMode = 0;
	        } else if (itemType == ShopScreen.itemTypeTable[21][0]) {
	            ShopScreen.bonusPoints += 3;
	            ShopScreen.spentTotal += Config.price;
	            ShopScreen.saveData();
	            GameCanvas.instance.world.subMode = 1;
	        } else if (itemType == ShopScreen.itemTypeTable[20][0]) {
	            ShopScreen.featureFiveUnlocked = true;
	            ShopScreen.spentTotal += Config.price;
	            ShopScreen.saveData();
	            GameCanvas.instance.world.subMode = 1;
	        } else if (itemType == ShopScreen.itemTypeTable[10][0]) {
	            // Marks the artifact at the list index chosen in GameMenu as equipped, provided
	            // the tables exist.
	            if (Talent.artifactNames != null && GameState.artifacts != null && GameState.artifacts[GameMenu.listIndex] != null) {
	            	GameState.artifacts[GameMenu.listIndex].equipped = true;
	            }
	            ShopScreen.spentTotal += Config.price;
	            ShopScreen.saveData();
	            GameState.writeRecord(0);
				GameCanvas.instance.showDialog("购买成功，已保存到第1个记录，谢谢支持！",(byte)0,(GameCanvas.instance.height/2 - 2*TextUtil.lineHeight),4*TextUtil.lineHeight+10,0);
		        GameCanvas.instance.world.subMode = 1;
	        } else if (itemType ==ShopScreen.itemTypeTable[13][0]) {
	            Talent.VERSION++;
	            ShopScreen.spentTotal += Config.price;
	            ShopScreen.saveData();
	            GameCanvas.instance.world.subMode = 1;
	        } else if (itemType == ShopScreen.itemTypeTable[0][0]) {
	            if (GameCanvas.instance.world.battle != null) {
	                for (int j = 0; j < GameCanvas.instance.world.battle.players.length; j++) {
	                	// Refills every battle player: stats[3] is set to getMaxHp and stats[5] to
	                	// getMaxMp.
	                	GameCanvas.instance.world.battle.players[j].stats[3] = GameCanvas.instance.world.battle.players[j].getMaxHp();
	                	GameCanvas.instance.world.battle.players[j].stats[5] = GameCanvas.instance.world.battle.players[j].getMaxMp();
	                }
	                GameCanvas.instance.world.battle.applyChanges();
	                GameCanvas.instance.world.subMode = 2;
	            }
	            ShopScreen.spentTotal += Config.price;
	            ShopScreen.saveData();
	        } else if (itemType == ShopScreen.itemTypeTable[18][0]) {
	            ShopScreen.featureFourUnlocked = true;
	            ShopScreen.spentTotal += Config.price;
	            ShopScreen.saveData();
	            GameCanvas.instance.world.subMode = 2;
	            GameCanvas.instance.world.battle.refreshTalents();
	        }
	        if (GameCanvas.instance.world.shopMenu != null) {
	        	GameCanvas.instance.world.shopMenu = null;
	        }
	        // Type 17 shows its message only when this purchase brought fenghuangLevel to 1. Type
	        // 10 has already shown its own dialog above.
	        if (itemType == ShopScreen.itemTypeTable[17][0]) {
	            if (fenghuangLevel == 1) {
	                GameCanvas.instance.showText("购买成功，已经学会“凌波微步”，按9键开启/关闭",true,false,110);
	            }
	        } else if (itemType != ShopScreen.itemTypeTable[10][0]) {
				GameCanvas.instance.showText("购买成功",true);
	        }
	        pendingText = null;
	        confirmPanel = null;
    	} else {
	        // Menu purchases start the success panel with the configured text for this row, then
	        // add a per-type note in blue.
	        successPanel = new ScrollText();
	        successPanel.add(buyOkTexts[itemIndex],panelWidth - 10, null, 0);
	        StringBuffer note = new StringBuffer();
	        if (itemType==itemTypeTable[3][0]) {
	            // expBoost[1] counts every purchase while the multiplier stops at 5. For example,
	            // 4 becomes 5 and then stays at 5.
	            expBoost[1]++;
	            if (expBoost[2] < 5) {
	                expBoost[2]++;
	            }
	            note.append(new StringBuffer().append("恭喜！您现在有“永久”的").append(expBoost[2]).append("倍经验的机会").toString());
	        } else if (itemType==itemTypeTable[4][0]) {
	            dropBoost[1]++;
	            if (dropBoost[2] < 5) {
	                dropBoost[2]++;
	            }
	            note.append(new StringBuffer().append("恭喜！您现在有“永久”的银两、物品概率").append(dropBoost[2]).append("倍的机会").toString());
	        } else if (itemType==itemTypeTable[5][0]) {
	            featureOneUnlocked = true;
	            note.append(featureOneUnlocked ? "（现已开通此功能）" : "");
	        } else if (itemType==itemTypeTable[6][0]) {
	            featureTwoUnlocked = true;
	            note.append(featureTwoUnlocked ? "（现已开通此功能）" : "");
	        } else if (itemType==itemTypeTable[7][0]) {
	            skillLevels[0]++;
	            skillLevels[1]++;
	            // Each role receives a one-off addition to stats[27] equal to its stats[0].
	            for (int i = 0; GameState.partyRoles != null && i < GameState.partyRoles.length; i++) {
	                GameState.partyRoles[i].stats[27] += GameState.partyRoles[i].stats[0];
	            }
	            note.append(new StringBuffer().append("（当前升级可获得").append(skillLevels[1]).append("点额外领悟点）").toString());
	        } else if (itemType==itemTypeTable[9][0]) {
	            heavenChance++;
	            note.append(new StringBuffer().append("（已将出现“天赐”装备概率提升到").append(heavenChance * 20).append("%）").toString());
	        } else if (itemType==itemTypeTable[11][0]) {
	            serviceBought = true;
	            for (int i = 0; GameState.partyRoles != null && i < GameState.partyRoles.length; i++) {
	                // Calls upgrade on each skill book for which isMaxLevel returns true.
	                if (GameState.partyRoles[i].skillBooks != null) {
	                	for (int j = 0; j < GameState.partyRoles[i].skillBooks.length; ++j) {
	                        if (GameState.partyRoles[i].skillBooks[j].isMaxLevel()) {
	                        	GameState.partyRoles[i].skillBooks[j].upgrade(GameState.partyRoles[i]);
	                        }
	                    }
	                }
	            }
	            resultPending = true;
	        } else if (itemType==itemTypeTable[12][0]) {
	            StringBuffer gains = new StringBuffer("");
	            Random random;
	            random = new Random();
	            random.setSeed(System.currentTimeMillis());
	            // buyCounts sets the number of draws. It is cast to byte, so it must stay within 0
	            // to 127.
	            byte drawCount = (byte) buyCounts[itemIndex];
	            resultKinds = new byte[drawCount];
	            resultIndexes = new byte[drawCount];
	            gains.append("恭喜您获得");
	            for (int n = 0; n < drawCount; n++) {
	                // randLoc falls in 1 to 100. Values 1 to 69 give an item, 70 to 92 silver, and
	                // 93 to 99 equipment; 100 matches no branch, so that draw adds nothing.
	                int randLoc = 100 - Math.abs(random.nextInt() % 100);
	                if (randLoc < itemChance) {
	                    resultKinds[n]=kindItem;
	                    // The index is 1-based. With four entries, abs(nextInt % 4) is 0 to 3, so
	                    // the index runs 4 down to 1, and the array read subtracts one.
	                    resultIndexes[n] = (byte) (itemDrops.length - Math.abs(random.nextInt() % itemDrops.length));
	                    short row = GameState.indexOfItemId(itemDrops[resultIndexes[n] - 1]);
	                    // An item id with no row in GameState is neither listed nor added.
	                    if (row >= 0) {
	                        gains.append(new StringBuffer().append("道具：").append(GameState.itemNames[row]).append("1个,").toString());
	                        GameState.addItem(itemDrops[resultIndexes[n] - 1], 1);
	                    }
	                } else if (randLoc < (itemChance + silverChance)) {
	                    resultKinds[n]=kindSilver;
	                    resultIndexes[n] = (byte) (moneyDrops.length - Math.abs(random.nextInt() % moneyDrops.length));
	                    gains.append(new StringBuffer().append("银两：").append(moneyDrops[resultIndexes[n] - 1]).append(",").toString());
	                    GameState.money += moneyDrops[resultIndexes[n] - 1];
	                } else if (randLoc < (itemChance + silverChance + equipChance)) {
	                    resultKinds[n]=kindEquip;
	                    resultIndexes[n] = (byte) (equipDrops.length - Math.abs(random.nextInt() % equipDrops.length));
	                    short row = Equipment.findIndex(equipDrops[resultIndexes[n] - 1]);
	                    if (row >= 0) {
	                        gains.append(new StringBuffer().append("装备：").append(Equipment.names[row]).append("1件,").toString());
	                        GameState.addBagEquipment(equipDrops[resultIndexes[n] - 1],-1);
	                    }
	                }
	            }
	            note.append(gains.toString());
	            resultPending = true;
	        } else if (itemType==itemTypeTable[14][0]) {
	            featureThreeUnlocked = true;
	            note.append(featureThreeUnlocked ? "（现已开通此功能）" : "");
	        } else if (itemType==itemTypeTable[1][0]) {
	            short itemId = TextUtil.parseShort(filteredEntries[selectedIndex][4]);
	            GameState.addItem(itemId, buyCounts[itemIndex]);
	            resultPending = true;
	        } else if (itemType==itemTypeTable[2][0]) {
	            short itemId = TextUtil.parseShort(filteredEntries[selectedIndex][4]);
	            // When tierThresholds[2] is under 100, the tier is 2 for rolls 0 to 59 and 3 for
	            // rolls 60 to 99. Otherwise it is always 3.
	            if (Equipment.tierThresholds[2] < 100) {
	                Random random;
	                random = new Random();
	                random.setSeed(System.currentTimeMillis());
	                int roll = Math.abs(random.nextInt() % 100);
	                if (roll < 60) {
	                    GameState.addBagEquipment(itemId,2);
	                } else if (roll < 100) {
	                    GameState.addBagEquipment(itemId,3);
	                }
	            } else {
	                GameState.addBagEquipment(itemId,3);
	            }
	            resultPending = true;
	        } else if (itemType==itemTypeTable[15][0]) {
	            short itemId = TextUtil.parseShort(filteredEntries[selectedIndex][4]);
	            GameState.addMaterial(itemId,buyCounts[itemIndex]);
	            resultPending = true;
	        } else if (itemType==itemTypeTable[17][0]) {
	            fenghuangLevel++;
	            note.append("已经学会“凤翼天翔”，按9键开启/关闭");
	        } else if (itemType==itemTypeTable[18][0]) {
	            ShopScreen.featureFourUnlocked = true;
	        } else if (itemType==itemTypeTable[19][0]) {
	            // Levels up every present role. stats[0] rises by one, stats[27] gains
	            // Talent.insightPerLevel plus skillLevels[1], stats[28] gains
	            // Talent.skillPointGain, stats[2] is set from Talent.expForLevel, and HP and MP
	            // are refilled.
	            for (int i = 0; GameState.partyRoles != null && i < GameState.partyRoles.length; i++) {
	                if (GameState.partyRoles[i].present) {
	                    GameState.partyRoles[i].stats[0]++;
	                    GameState.partyRoles[i].stats[27] += Talent.insightPerLevel + ShopScreen.skillLevels[1];
	                    GameState.partyRoles[i].stats[28] += Talent.skillPointGain;
	                    GameState.partyRoles[i].stats[2] = Talent.expForLevel(GameState.partyRoles[i].stats[0]);
	                    GameState.partyRoles[i].stats[3] = GameState.partyRoles[i].getMaxHp();
	                    GameState.partyRoles[i].stats[5] = GameState.partyRoles[i].getMaxMp();
	                }
	            }
	            GameState.syncRoleSaves(GameState.partyRoles);
	            resultPending = true;
	        } else if (itemType==itemTypeTable[20][0]) {
	            ShopScreen.featureFiveUnlocked = true;
	        }
	        successPanel.add(note.toString(), panelWidth - 10, null, 0x00ff);
	        // Only shop type 1 adds Config.price here. Shop type 2 pays in silver below.
	        if (shopType == 1) {
	            ShopScreen.spentTotal += Config.price;
	        }
	        ShopScreen.saveData();
	        successPanel.setHeight(panelHeight);
	        state = 3;    		
    	}
    	// Runs after both branches; only the pendingLearn return above skips it.
    	if (shopType==2 && buyPrices!=null) {
			GameState.money-=buyPrices[itemIndex];
        }
    }

    // Persists the purchase state to the record store.
    public static void saveData() {
        // The field order here is the file format. loadData reads the same fields in the same
        // order, so a field added here must be added at the same place there.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bo);
        try {
            dos.writeByte(Config.prefixIndex);
            dos.writeByte(Config.phoneIndex);
            dos.writeInt(ShopScreen.spentTotal);
            for (int i = 0; i < ShopScreen.expBoost.length; i++) {
                dos.writeShort(ShopScreen.expBoost[i]);
            }
            for (int i = 0; i < ShopScreen.dropBoost.length; i++) {
                dos.writeShort(ShopScreen.dropBoost[i]);
            }
            dos.writeBoolean(ShopScreen.featureOneUnlocked);
            dos.writeBoolean(ShopScreen.featureTwoUnlocked);
            dos.write(ShopScreen.skillLevels);
            dos.writeShort(ShopScreen.reserved);
            dos.writeShort(ShopScreen.heavenChance);
            dos.writeBoolean(ShopScreen.serviceBought);
            dos.writeBoolean(ShopScreen.featureThreeUnlocked);
            // Arrays are stored as a short count followed by that many shorts. A null array is
            // written as count 0.
            int count = ShopScreen.ownedIds != null ? ShopScreen.ownedIds.length : 0;
            dos.writeShort(count);
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    dos.writeShort(ShopScreen.ownedIds[i]);
                }
            }
            dos.writeByte(ShopScreen.fenghuangLevel);
            dos.writeBoolean(ShopScreen.featureFourUnlocked);
            dos.writeByte(ShopScreen.mode);
            count = RewardMenu.claimedRewards != null ? RewardMenu.claimedRewards.length : 0;
            dos.writeShort(count);
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    dos.writeShort(RewardMenu.claimedRewards[i]);
                }
            }
            dos.writeShort(ShopScreen.bonusPoints);
            dos.writeBoolean(ShopScreen.featureFiveUnlocked);
            dos.writeBoolean(ShopScreen.questDone);
            dos.writeByte(Talent.VERSION);
            byte[] data = bo.toByteArray();
            GameState.writeRecordStore(ShopScreen.saveFileName,data);
       } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores every static field written by saveData, in the same order. With no stored record,
     * nothing changes.
     */
    public static void loadData() {
        byte[] data;
        data = GameState.readRecordStore(ShopScreen.saveFileName);
        if (data != null) {
            ByteArrayInputStream bin;
            bin = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(bin);
            try {
                Config.prefixIndex = input.readByte();
                Config.phoneIndex = input.readByte();
                ShopScreen.spentTotal = input.readInt();
                for (int i = 0; i < ShopScreen.expBoost.length; i++) {
                    ShopScreen.expBoost[i] = input.readShort();
                }
                for (int i = 0; i < ShopScreen.dropBoost.length; i++) {
                    ShopScreen.dropBoost[i] = input.readShort();
                }
                ShopScreen.featureOneUnlocked = input.readBoolean();
                ShopScreen.featureTwoUnlocked = input.readBoolean();
                // Fills skillLevels in place with as many bytes as it holds, matching the raw
                // write in saveData.
                input.read(ShopScreen.skillLevels);
                ShopScreen.reserved = input.readShort();
                ShopScreen.heavenChance = input.readShort();
                ShopScreen.serviceBought = input.readBoolean();
                ShopScreen.featureThreeUnlocked = input.readBoolean();
                short count = input.readShort();
                // A count of zero leaves ownedIds at its current value instead of replacing it.
                // claimedRewards below works the same way.
                if (count > 0) {
                    ShopScreen.ownedIds = new short[count];
                    for (int i = 0; i < count; i++) {
                        ShopScreen.ownedIds[i] = input.readShort();
                    }
                }
                ShopScreen.fenghuangLevel = input.readByte();
                ShopScreen.featureFourUnlocked = input.readBoolean();
                ShopScreen.mode = input.readByte();
                short rewardCount = input.readShort();
                if (rewardCount > 0) {
                    RewardMenu.claimedRewards = new short[rewardCount];
                    for (int n = 0; n < rewardCount; n++) {
                        RewardMenu.claimedRewards[n] = input.readShort();
                    }
                }
                ShopScreen.bonusPoints = input.readShort();
                ShopScreen.featureFiveUnlocked = input.readBoolean();
                ShopScreen.questDone = input .readBoolean();
                Talent.VERSION = input.readByte();
             } catch (Exception e) {
                 e.printStackTrace();
            }
        }
    }

}
