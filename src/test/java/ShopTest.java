/*
 * Plays a new game by simulated key presses and checks both the static game state (money, items,
 * bag equipment, materials, spending totals) and the screens that MapScreen opens. Those screens
 * are the NPC trade panels, the craft panel, the service shops, the reward menu and the silver
 * screen. The helpers build on each other: idle waits until the map takes keys, walk and choose
 * move the leader and answer an NPC, service opens one right-soft menu entry, and confirmPaid and
 * refusePayment step through a paid prompt until its send has answered. Every test starts from
 * Game.newGame(), and each press acts on whichever screen currently has focus, so the order of
 * presses is what carries each test.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Shops, the forge and the paid services, played from the cover with keys. Billing stays unpaid throughout. */
public class ShopTest {
   /**
    * Expected start of the fail panel text after a paid send; the tests match it with startsWith,
    * so any text after it is ignored.
    */
   private static final String FAIL = "购买失败";

   private static MapScreen world() {
      return GameCanvas.instance.world;
   }

   /**
    * A null ScrollText or null lines gives "", so a missing text fails an assertion with a message
    * rather than throwing; lines are joined without separators, which is why the expected texts
    * run words together, e.g. "银两：2000(精致)钢刀1件功能：自动战斗".
    */
   private static String text(ScrollText t) {
      return t == null || t.lines == null ? "" : String.join("", t.lines);
   }

   /** The text of the canvas message box or dialog on screen. */
   private static String dialog() throws Exception {
      // Gives "" while no dialog is shown, so a dialogText left over from an earlier message is
      // never compared.
      return GameCanvas.instance.dialogShown ? text((ScrollText) Game.field(GameCanvas.instance, "dialogText")) : "";
   }

   /**
    * Reads a private ScrollText field by name through Game.field; a field of another type fails
    * the cast.
    */
   private static String text(Object owner, String field) throws Exception {
      return text((ScrollText) Game.field(owner, field));
   }

   /** Waits until the map is shown and free for keys. */
   private static void idle() throws Exception {
      MapScreen w = world();
      // All five must hold at once: sub-mode 0, no popup, no running world script, no map dialog
      // and no canvas dialog; a key pressed earlier would go to whichever of these still has
      // focus.
      Game.waitFor(() -> w.subMode == 0 && !w.popup.isRunning() && !w.worldState.running && !w.dialogOpen
            && !GameCanvas.instance.dialogShown);
   }

   /** Walks with the key until the leader's x (LEFT/RIGHT) or y reaches the mark, reading script texts on the way. */
   private static void walk(int key, int mark) throws Exception {
      MapScreen w = world();
      // Capped at 100 steps; each step either holds the key 150 ms or turns one dialog page with
      // FIRE, so script texts raised on the way do not stall the walk.
      for (int i = 0; i < 100; i++) {
         Role r = GameState.partyRoles[0];
         int v = key == Game.LEFT || key == Game.RIGHT ? r.x : r.y;
         // Keys that lower the value stop at or below the mark, the others at or above it, so
         // overshooting still counts: walk(DOWN, 288) returns once y >= 288.
         if (key == Game.LEFT || key == Game.UP ? v <= mark : v >= mark) {
            return;
         }
         if (w.dialogOpen || GameCanvas.instance.dialogShown) {
            Game.press(Game.FIRE);
         } else {
            Game.hold(key, 150);
         }
      }
      throw new AssertionError("could not walk to " + mark);
   }

   /** Talks to the NPC ahead and picks the n-th answer of its choice list. */
   private static void choose(int n) throws Exception {
      MapScreen w = world();
      idle();
      Game.press(Game.FIRE);
      // The first FIRE starts the talk; up to 10 more turn its pages until the map dialog is in
      // mode 1, the choice list.
      for (int i = 0; i < 10 && !(w.dialogOpen && w.dialog != null && w.dialog.mode == 1); i++) {
         Game.press(Game.FIRE);
      }
      // Moves n entries down from where the cursor starts, so choose(0) takes the entry first
      // selected.
      Game.press(Game.DOWN, n);
      Game.press(Game.FIRE);
   }

   /** Right soft key on the map, then the n-th entry of 超级体验. */
   private static void service(int n) throws Exception {
      idle();
      Game.press(Game.RIGHT_SOFT);
      // subMode 5 is the list RIGHT_SOFT opens on the map, checked with its three entries in
      // serviceMenuOpensItsThreeScreens.
      Game.waitFor(() -> world().subMode == 5);
      // Stops as soon as the static listIndex matches, so n = 0 presses nothing; after 3 presses
      // FIRE confirms whatever is selected.
      for (int i = 0; i < 3 && GameMenu.listIndex != n; i++) {
         Game.press(Game.DOWN);
      }
      Game.press(Game.FIRE);
   }

   /** Confirms the open paid prompt (ShopScreen state 1 or 6) page by page until the send has answered. */
   private static void confirmPaid(ShopScreen s) throws Exception {
      // Each FIRE turns one confirmation page; the loop ends once the screen leaves state 1 and 6
      // or a send starts, or after 10 presses.
      for (int i = 0; i < 10 && (s.state == 1 || s.state == 6) && !s.sending; i++) {
         Game.press(Game.FIRE);
      }
      // The tests read failPanel only after this wait reaches state 4 with no send running.
      Game.waitFor(() -> s.state == 4 && !s.sending);
   }

   private static void pickInShop(ShopPanel p, int index) throws Exception {
      // The loop gives up after 10 presses, and the assertion then reports the index reached.
      for (int i = 0; i < 10 && Game.intField(p, "selectedIndex") != index; i++) {
         Game.press(Game.RIGHT);
      }
      assertEquals(index, Game.intField(p, "selectedIndex"));
   }

   private static int bagCount(int slot) {
      // Pieces in one bag slot, 0 when the bag or that slot is null; the tests use slot 0 for the
      // blade and slot 4 for amulets.
      return GameState.bagEquipment == null || GameState.bagEquipment[slot] == null ? 0 : GameState.bagEquipment[slot].length;
   }

   private static int materialCount(int key) {
      // Materials are grouped by key / 10 into rows of {key, count}: key 1 lives in group 0, keys
      // 12 and 13 in group 1, key 23 in group 2. Gives 0 when the group is null or the key is
      // absent.
      for (int i = 0; GameState.materials != null && GameState.materials[key / 10] != null && i < GameState.materials[key / 10].length; i++) {
         if (GameState.materials[key / 10][i][0] == key) {
            return GameState.materials[key / 10][i][1];
         }
      }
      return 0;
   }

   @Test
   public void npcShopsSellForSilverAndOfferSilverWhenShort() throws Exception {
      MapScreen world = Game.newGame();
      idle();
      walk(Game.DOWN, 288);
      choose(0); // 掌柜: 买药品
      Game.waitFor(() -> world.subMode == 3);
      ShopPanel p = world.tradeMenu;
      // The 掌柜 panel opens in mode 1; the smith's weapon panel below opens in mode 3.
      assertEquals(1, p.mode);
      int money = GameState.money, count = GameState.countItem(1);
      Game.press(Game.FIRE); // 金创药 (20)
      // Quantity starts at 1 and each RIGHT adds one: 1 + 2 = 3 pieces at 20, which is the 60 in
      // the prompt.
      Game.press(Game.RIGHT, 2);
      assertEquals("panel state " + p.state, 3, p.quantity);
      Game.press(Game.FIRE);
      assertTrue(dialog(), dialog().contains("一共60，是否购买？"));
      Game.press(Game.FIRE);
      assertEquals(money - 60, GameState.money);
      assertEquals(count + 3, GameState.countItem(1));

      Game.waitFor(() -> !GameCanvas.instance.dialogShown);
      Game.press(Game.RIGHT_SOFT); // back from the quantity to the list
      pickInShop(p, 2); // 还魂丹 (100): 440 silver buy 4 at most
      Game.press(Game.FIRE);
      // Raises the quantity until a press beyond what the silver covers opens the shortage prompt:
      // 4 × 100 = 400 fits in 440, so the count stays at 4.
      for (int i = 0; i < 6 && !GameCanvas.instance.dialogShown; i++) {
         Game.press(Game.RIGHT);
      }
      assertEquals(4, p.quantity);
      assertTrue(dialog(), dialog().contains("银两不够，是否便捷购买银两？"));
      // Accepting opens extraMenu in state 1 and pauses the map; RIGHT_SOFT closes it, unpauses
      // the map and clears the field.
      Game.press(Game.FIRE);
      assertTrue(world.paused);
      assertEquals(1, world.extraMenu.state);
      Game.press(Game.RIGHT_SOFT);
      assertFalse(world.paused);
      assertNull(world.extraMenu);
      Game.press(Game.RIGHT_SOFT);
      Game.press(Game.RIGHT_SOFT); // quantity, then the list: back on the map
      idle();

      walk(Game.UP, 240);
      walk(Game.LEFT, 40);
      // The new blade is appended, so its index equals the count taken here, which is what the
      // itemId check below reads.
      int weapons = bagCount(0);
      money = GameState.money;
      choose(0); // 铁匠: 买兵器
      Game.waitFor(() -> world.subMode == 3);
      assertEquals(3, world.tradeMenu.mode);
      Game.press(Game.FIRE); // 铁剑 (100)
      // The first FIRE picks 铁剑, the second accepts quantity 1, so the total is 100.
      Game.press(Game.FIRE);
      assertTrue(dialog(), dialog().contains("一共100，是否购买？"));
      Game.press(Game.FIRE);
      assertEquals(money - 100, GameState.money);
      assertEquals(weapons + 1, bagCount(0));
      assertEquals(1, GameState.bagEquipment[0][weapons].itemId);
   }

   @Test
   public void npcShopsBuyBackAtTheirSellPrices() throws Exception {
      MapScreen world = Game.newGame();
      idle();
      walk(Game.LEFT, 40); // past the bundle (铁矿×2) to the smith
      Equipment blade = GameState.bagEquipment[0][0];
      int money = GameState.money;
      choose(2); // 卖装备
      Game.waitFor(() -> world.subMode == 3);
      // Each row holds item id, unit price and count; in the equipment list the fourth column
      // carries the piece's serialId.
      int[][] rows = (int[][]) Game.field(world.tradeMenu, "entries");
      // Tier scales the base price of 100: tier 1 gives half (50), tier 3 one and a half (150),
      // any other tier the full price.
      int price = blade.tier == 1 ? 50 : blade.tier == 3 ? 150 : 100; // equip.bin 钢刀 sells for 100
      assertEquals(2, rows[0][0]);
      assertEquals(price, rows[0][1]);
      assertEquals(blade.serialId, rows[0][3]);
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      assertTrue(dialog(), dialog().contains("一共" + price + "，是否卖出？"));
      Game.press(Game.FIRE);
      assertEquals(money + price, GameState.money);
      // Selling the only blade leaves the weapon slot empty.
      assertEquals(0, bagCount(0));
      Game.waitFor(() -> !GameCanvas.instance.dialogShown);
      Game.press(Game.RIGHT_SOFT);
      Game.press(Game.RIGHT_SOFT);
      idle();

      walk(Game.RIGHT, 160);
      walk(Game.DOWN, 288);
      choose(2); // 掌柜: 卖道具
      Game.waitFor(() -> world.subMode == 3);
      rows = (int[][]) Game.field(world.tradeMenu, "entries");
      assertArrayEquals(new int[] {1, 10, 5, 1}, rows[0]); // 金创药 ×5 (3 + 2 from the bundle) at 10
      assertArrayEquals(new int[] {1, 5, 2, 2}, rows[rows.length - 1]); // 劣质铁矿 ×2 at half of 10
      money = GameState.money;
      // FIRE picks the 金创药 row and RIGHT raises the quantity to 2: 2 × 10 = 20, and 5 − 2 leaves
      // 3.
      Game.press(Game.FIRE);
      Game.press(Game.RIGHT);
      Game.press(Game.FIRE);
      assertTrue(dialog(), dialog().contains("一共20，是否卖出？"));
      Game.press(Game.FIRE);
      assertEquals(money + 20, GameState.money);
      assertEquals(3, GameState.countItem(1));
   }

   @Test
   public void sellPricesFollowMaterialQualityAndEquipmentTier() throws Exception {
      MapScreen world = Game.newGame();
      idle();
      GameState.addMaterial(12, 1); // 普通布料 10
      GameState.addMaterial(13, 1); // 优质布料 15
      GameState.addBagEquipment(6, 1); // 护身符 60: 普通 half
      GameState.addBagEquipment(6, 3); // 天赐 one and a half
      // Opened directly, with no walking, since only the prices are checked here.
      world.openShopPanel("卖道具", 0);
      int[][] rows = (int[][]) Game.field(world.tradeMenu, "entries");
      // The two qualities of one material get their own rows and prices, 10 and 15, each with the
      // fourth column 2, as for 铁矿.
      assertArrayEquals(new int[] {12, 10, 1, 2}, rows[rows.length - 2]);
      assertArrayEquals(new int[] {13, 15, 1, 2}, rows[rows.length - 1]);
      Game.press(Game.RIGHT_SOFT);
      idle();
      world.openShopPanel("卖装备", 0);
      rows = (int[][]) Game.field(world.tradeMenu, "entries");
      Equipment[] amulets = GameState.bagEquipment[4];
      int n = amulets.length;
      // Base 60: tier 1 gives 60 / 2 = 30, tier 3 gives 60 × 3 / 2 = 90.
      assertArrayEquals(new int[] {6, 30, 1, amulets[n - 2].serialId}, rows[rows.length - 2]);
      assertArrayEquals(new int[] {6, 90, 1, amulets[n - 1].serialId}, rows[rows.length - 1]);
      Game.press(Game.RIGHT_SOFT);
   }

   @Test
   public void forgeTakesThreeMaterialsAndSilver() throws Exception {
      MapScreen world = Game.newGame();
      idle();
      walk(Game.LEFT, 40); // the bundle gives 铁矿×2
      assertEquals(2, materialCount(1));
      choose(3); // 打造武器
      Game.waitFor(() -> world.subMode == 4);
      CraftPanel c = world.upgradeMenu;
      Equipment blade = GameState.bagEquipment[0][0];
      Game.press(Game.FIRE);
      Game.press(Game.FIRE); // the blade from the weapon list
      assertSame(blade, c.selectedEquip);
      // Each round moves DOWN to the next material slot, opens its picker and slots one ore; two
      // rounds fill slots 0 and 1 and empty the bag's 铁矿.
      for (int k = 0; k < 2; k++) {
         Game.press(Game.DOWN);
         Game.press(Game.FIRE);
         Game.press(Game.FIRE);
      }
      assertArrayEquals(new short[] {1, 1, 0}, c.materialSlots);
      assertEquals(0, materialCount(1));
      // A third slot with no ore in the bag gives 包中无矿石; one more DOWN reaches the forge action,
      // and with a slot still empty it gives 材料不足.
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertEquals("包中无矿石", dialog());
      Game.waitFor(() -> !GameCanvas.instance.dialogShown);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertEquals("材料不足", dialog());
      Game.waitFor(() -> !GameCanvas.instance.dialogShown);
      Game.press(Game.RIGHT_SOFT); // leaving returns the slotted pieces
      idle();
      assertEquals(2, materialCount(1));
      assertSame(blade, GameState.bagEquipment[0][0]);

      service(1); // 随身商店: 材料 / 铁矿 for 10
      Game.waitFor(() -> world.shopMenu != null);
      // DOWN 4 reaches the 铁矿 entry and three FIREs buy one piece, leaving the shop in state 3 and
      // making three ores in all.
      Game.press(Game.DOWN, 4);
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      assertEquals(3, world.shopMenu.state);
      assertEquals(3, materialCount(1));
      // Three levels back, FIRE on the saved note, then RIGHT_SOFT leaves the service list so the
      // smith can be spoken to.
      Game.press(Game.RIGHT_SOFT);
      Game.press(Game.RIGHT_SOFT);
      Game.press(Game.RIGHT_SOFT);
      Game.press(Game.FIRE); // the "saved" note
      Game.press(Game.RIGHT_SOFT);

      int money = GameState.money, attack = blade.attackBonus;
      choose(3);
      Game.waitFor(() -> world.subMode == 4);
      CraftPanel c2 = world.upgradeMenu;
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      for (int k = 0; k < 3; k++) {
         Game.press(Game.DOWN);
         Game.press(Game.FIRE);
         Game.press(Game.FIRE);
      }
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertTrue(dialog(), dialog().contains("锻造该装备需花费银两60，是否锻造？")); // (1+1+1+0)*20
      Game.press(Game.FIRE);
      assertEquals(money - 60, GameState.money);
      // Three ores give attack +3 and raise enhanceLevel from 0 to 1; all slots clear and the ores
      // are used up.
      assertEquals(attack + 3, blade.attackBonus);
      assertEquals(1, blade.enhanceLevel);
      assertTrue(dialog(), dialog().startsWith("装备锻造成功！攻击+3"));
      assertArrayEquals(new short[] {0, 0, 0}, c2.materialSlots);
      assertEquals(0, materialCount(1));
   }

   @Test
   public void forgeRefusesWithoutSilverAndAboveTen() throws Exception {
      MapScreen world = Game.newGame();
      idle();
      GameState.addMaterial(23, 3); // 优质玉石: HP and MP
      world.openCraftPanel("升级装备", 5); // the amulet in the bag
      CraftPanel c = world.upgradeMenu;
      // DOWN 4 reaches the forge action while no equipment is chosen.
      Game.press(Game.DOWN, 4);
      Game.press(Game.FIRE);
      assertEquals("请选一件装备", dialog());
      Game.waitFor(() -> !GameCanvas.instance.dialogShown);
      Game.press(Game.UP, 4);
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      for (int k = 0; k < 3; k++) {
         Game.press(Game.DOWN);
         Game.press(Game.FIRE);
         Game.press(Game.FIRE);
      }
      // Setting the level directly reaches the +10 limit without forging ten times; FIRE below
      // dismisses the refusal.
      c.selectedEquip.enhanceLevel = 10;
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertEquals("抱歉，每件装备只能锻造到+10", dialog());
      Game.press(Game.FIRE);
      c.selectedEquip.enhanceLevel = 1;
      // With 100 silver the 400 cost cannot be paid, so confirming leads to the shortage prompt.
      GameState.money = 100;
      Game.press(Game.FIRE);
      assertTrue(dialog(), dialog().contains("需花费银两400，")); // (3+3+3+1)*2*20
      Game.press(Game.FIRE);
      assertTrue(dialog(), dialog().contains("银两不够，是否便捷购买银两？"));
      Game.press(Game.FIRE);
      assertTrue(world.paused);
      assertEquals(1, world.extraMenu.state);
      // Backing out of the silver screen leaves money, level and the slotted materials as they
      // were.
      Game.press(Game.RIGHT_SOFT);
      assertFalse(world.paused);
      assertEquals(100, GameState.money);
      assertEquals(1, c.selectedEquip.enhanceLevel);
      assertArrayEquals(new short[] {23, 23, 23}, c.materialSlots);
   }

   @Test
   public void serviceMenuOpensItsThreeScreens() throws Exception {
      MapScreen world = Game.newGame();
      idle();
      Game.press(Game.RIGHT_SOFT);
      assertEquals(5, world.subMode);
      assertArrayEquals(new String[] {"超值服务", "随身商店", "礼包奖励"}, world.menuItems);
      String[] titles = {null, null, null};
      // Entries 0 and 1 open ShopScreen in subMode 6 with shopType n + 1; entry 2 opens RewardMenu
      // in subMode 7. RIGHT_SOFT returns to 5 and clears both fields each time.
      for (int n = 0; n < 3; n++) {
         for (int i = 0; i < 3 && GameMenu.listIndex != n; i++) {
            Game.press(Game.DOWN);
         }
         Game.press(Game.FIRE);
         if (n < 2) {
            assertEquals(6, world.subMode);
            assertEquals(n + 1, world.shopMenu.shopType);
         } else {
            assertEquals(7, world.subMode);
            assertNotNull(world.giftMenu.rewardLabels);
         }
         Game.press(Game.RIGHT_SOFT);
         assertEquals(5, world.subMode);
         assertNull(world.shopMenu);
         assertNull(world.giftMenu);
      }
      Game.press(Game.RIGHT_SOFT);
      idle();
      assertEquals(0, world.subMode);
   }

   @Test
   public void smsShopSendsAndUnpaidGrantsNothing() throws Exception {
      MapScreen world = Game.newGame();
      service(0);
      ShopScreen s = world.shopMenu;
      assertEquals(1, s.shopType);
      // Rows of the shop list, with the label in column 2.
      String[][] rows = (String[][]) Game.field(s, "filteredEntries");
      assertEquals(4, rows.length);
      assertEquals("金创药礼包", rows[0][2]);
      assertEquals("更多服务", rows[3][2]);
      int money = GameState.money, count = GameState.countItem(1);
      // FIRE on the first row opens the confirmation in state 1, whose text ends with
      // Config.smsMsg.
      Game.press(Game.FIRE);
      assertEquals(1, s.state);
      String confirm = text(s, "dialog");
      assertTrue(confirm, confirm.startsWith("金创药10个"));
      assertTrue(confirm, confirm.contains("是否购买？"));
      assertTrue(confirm, confirm.endsWith(Config.smsMsg));
      confirmPaid(s);
      // The failed send changes neither money nor items, and leaves spentTotal at 0 and no result
      // pending.
      assertTrue(text(s, "failPanel"), text(s, "failPanel").startsWith(FAIL));
      assertEquals(money, GameState.money);
      assertEquals(count, GameState.countItem(1));
      assertEquals(0, ShopScreen.spentTotal);
      assertFalse(ShopScreen.resultPending);
      Game.press(Game.RIGHT_SOFT);
      assertEquals(0, s.state);
   }

   @Test
   public void silverShopGrantsTheEntryForItsPrice() throws Exception {
      MapScreen world = Game.newGame();
      service(1);
      ShopScreen s = world.shopMenu;
      assertEquals(2, s.shopType);
      int money = GameState.money, count = GameState.countItem(2);
      Game.press(Game.DOWN); // 回气丹 for 30
      Game.press(Game.FIRE);
      // shopType 2 charges silver directly, so the purchase is granted at once (state 3) and
      // spentTotal is unchanged.
      assertTrue(text(s, "dialog"), text(s, "dialog").contains("花费银两：30"));
      Game.press(Game.FIRE);
      assertEquals(3, s.state);
      assertEquals(money - 30, GameState.money);
      assertEquals(count + 1, GameState.countItem(2));
      assertEquals(0, ShopScreen.spentTotal);
      Game.press(Game.RIGHT_SOFT);
      Game.press(Game.RIGHT_SOFT); // leaving saves the purchase to record 1
      assertEquals(5, world.subMode);
      assertEquals("您购买的装备或道具等已保存到第1个记录，谢谢支持！", dialog());
      assertFalse(ShopScreen.resultPending);
      Game.press(Game.FIRE);
   }

   @Test
   public void silverShopOffersSilverWhenShort() throws Exception {
      MapScreen world = Game.newGame();
      service(1);
      ShopScreen s = world.shopMenu;
      // 50 is below the 100 price, so FIRE keeps the shop in state 0 and shows the shortage
      // prompt; accepting moves it to state 5 with extraMenu open.
      GameState.money = 50;
      Game.press(Game.DOWN, 2); // 还魂丹 for 100
      Game.press(Game.FIRE);
      assertEquals(0, s.state);
      assertTrue(dialog(), dialog().contains("银两不够，是否便捷购买银两？"));
      Game.press(Game.FIRE);
      assertEquals(5, s.state);
      assertEquals(1, world.extraMenu.state);
      Game.press(Game.RIGHT_SOFT);
      assertEquals(0, s.state);
      assertNull(world.extraMenu);
      assertEquals(50, GameState.money);
   }

   @Test
   public void rewardsAboveTheAmountSpentAreRefused() throws Exception {
      MapScreen world = Game.newGame();
      service(2);
      RewardMenu r = world.giftMenu;
      assertArrayEquals(new String[] {"10元奖励", "30元奖励"}, r.rewardLabels);
      int money = GameState.money;
      // DOWN reaches the 30元 entry; FIRE opens its detail page in state 1.
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertEquals(1, r.state);
      Game.waitFor(() -> r.detailPage != null);
      String detail = text(r.detailPage);
      assertTrue(detail, detail.contains("消费达30元，奖励："));
      assertTrue(detail, detail.contains("银两：2000(精致)钢刀1件功能：自动战斗"));
      // Claiming above the amount spent shows the refusal, grants no silver and leaves
      // claimedRewards null.
      Game.press(Game.FIRE);
      assertEquals("抱歉！您的消费未达到该奖励，谢谢支持！", dialog());
      assertEquals(money, GameState.money);
      assertNull(RewardMenu.claimedRewards);
   }

   @Test
   public void buyingSilverBySmsUnpaidGrantsNothing() throws Exception {
      MapScreen world = Game.newGame();
      service(0);
      ShopScreen s = world.shopMenu;
      // DOWN 3 reaches 更多服务; in its list DOWN then FIRE picks 购买银两, which puts the shop in state 5
      // and opens GiftScreen in state 1.
      Game.press(Game.DOWN, 3);
      Game.press(Game.FIRE); // 更多服务
      Game.press(Game.DOWN);
      Game.press(Game.FIRE); // 购买银两
      assertEquals(5, s.state);
      GiftScreen g = world.extraMenu;
      assertEquals(1, g.state);
      // Each RIGHT raises the count by one, from 1 to 3, which the title shows.
      Game.press(Game.RIGHT, 2);
      assertEquals("购买 3 次", Game.field(g, "title"));
      assertTrue(text(g.listView), text(g.listView).startsWith("每次可获得银两 5000购买 3 次以上（包括3次）将获得以下奖励：银两：2000(劣质)玉石2个"));
      int money = GameState.money;
      // FIRE turns pages until the send starts; state 2 then holds the fail list, with nothing
      // reserved or spent.
      for (int i = 0; i < 10 && g.state == 1 && !g.sending; i++) {
         Game.press(Game.FIRE);
      }
      Game.waitFor(() -> g.state == 2 && !g.sending);
      assertTrue(text(g.failList), text(g.failList).startsWith(FAIL));
      assertEquals(money, GameState.money);
      assertEquals(0, ShopScreen.reserved);
      assertEquals(0, ShopScreen.spentTotal);
      Game.press(Game.RIGHT_SOFT);
      assertEquals(1, g.state);
   }

   /** Confirms the payment prompt on screen, sees it fail, and backs out of it. */
   private static void refusePayment(int itemType) throws Exception {
      MapScreen w = world();
      // Waits for the paid prompt to stand in state 6; itemType tells which paid feature raised
      // it.
      Game.waitFor(() -> w.subMode == 6 && w.shopMenu != null && w.shopMenu.state == 6);
      ShopScreen s = w.shopMenu;
      assertEquals(itemType, s.itemType);
      assertTrue(s.pendingText, s.pendingText.endsWith("#" + Config.smsMsg));
      Game.pause(200);
      confirmPaid(s);
      assertTrue(text(s, "failPanel").startsWith(FAIL));
      // The first RIGHT_SOFT leaves the fail panel for state 6, the second closes the shop screen
      // entirely.
      Game.press(Game.RIGHT_SOFT);
      assertEquals(6, s.state);
      Game.press(Game.RIGHT_SOFT);
      assertNull(w.shopMenu);
      assertEquals(0, ShopScreen.spentTotal);
   }

   @Test
   public void paidPromptsOpenThePaymentScreenAndStayUnpaid() throws Exception {
      MapScreen world = Game.newGame();
      idle();
      Game.press(Game.LEFT_SOFT); // menu, 装备, 阿青 cannot wield the blade in the bag: force-equip chances
      Game.press(Game.RIGHT, 2);
      Game.press(Game.FIRE);
      Game.press('#');
      Game.press(Game.FIRE);
      Game.waitFor(() -> GameMenu.subState == 5);
      Game.press(Game.FIRE);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      refusePayment(21);
      // After the prompt closes the game menu is back in subMode 1, and no bonus points were
      // granted.
      assertEquals(1, world.subMode);
      assertEquals(0, ShopScreen.bonusPoints);
      Game.press(Game.RIGHT_SOFT);
      Game.press(Game.RIGHT_SOFT);

      Game.press(Game.RIGHT, 2); // 神器: 玄冰玉 is paid
      Game.press(Game.FIRE);
      // Selects entry 1 of the 神器 list, at most 3 DOWN presses.
      for (int i = 0; i < 3 && GameMenu.listIndex != 1; i++) {
         Game.press(Game.DOWN);
      }
      Game.press(Game.FIRE);
      refusePayment(10);
      assertEquals(1, world.subMode);
      // The refused payment leaves artifact 1 unequipped.
      assertFalse(GameState.artifacts[1].equipped);
      Game.press(Game.RIGHT_SOFT);

      Game.press(Game.RIGHT, 2); // 系统, 储存记录, the second slot is paid
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      refusePayment(20);
      // The paid save slot stays locked after the refusal.
      assertFalse(ShopScreen.featureFiveUnlocked);
      Game.press(Game.RIGHT_SOFT);
      Game.press(Game.RIGHT_SOFT);
      Game.press(Game.RIGHT_SOFT);
      idle();

      // Walking right loads scene 3; the wait makes sure it has loaded before keys are pressed.
      walk(Game.RIGHT, 300); // scene 3
      Game.waitFor(() -> GameState.currentSceneId == 3);
      idle();
      Game.press('9'); // 凌波微步
      // The refused payment keeps fenghuangLevel at 0.
      refusePayment(17);
      assertEquals(0, ShopScreen.fenghuangLevel);
      idle();
      walk(Game.RIGHT, 264); // the locked box
      Game.press(Game.FIRE);
      // The box stays closed: questDone is false and the map is back in sub-mode 0.
      refusePayment(24);
      assertFalse(ShopScreen.questDone);
      assertEquals(0, world.subMode);
   }
}
