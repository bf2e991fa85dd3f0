/*
 * Drives the in-game menu from the map with Game's key presses and checks each page: status
 * points, skills, equipment, the bag's tabs, gathering tools, artifacts, tasks, help, saving,
 * loading and leaving. GameMenu.subState tells which screen of a page is open, and the statics of
 * GameMenu, GameState and ShopScreen are read and sometimes set to stage a case. Helpers open the
 * bar once the map has settled, move a cursor until a named entry shows, answer scripts with OK,
 * and take paid prompts to their refusal.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class MenuTest {
   /** Game.newGame(), with the menu statics the menu's back key resets (a failed test may leave a page open). */
   private static MapScreen newGame() throws Exception {
      // These statics outlive a menu and a test in the one running MIDlet; a test that fails
      // mid-page would otherwise start the next with its cursors moved.
      GameMenu.closePopup();
      GameMenu.roleIndex = 0;
      GameMenu.itemIndex = 0;
      GameMenu.artifactRoleIndex = 0;
      return Game.newGame();
   }

   private static GameMenu menu() {
      // Read on each call: the world's menuPanel is null while the menu is closed, for instance
      // after a load.
      return GameCanvas.instance.world.menuPanel;
   }

   /** Waits for the map (and its fade) to settle, then the left soft key opens the menu bar. */
   private static GameMenu openMenu() throws Exception {
      Game.waitForMap();
      // The fade and any script are waited out first, and the bar must become visible before the
      // caller presses on.
      Game.waitFor(() -> !GameCanvas.instance.world.popup.isRunning() && !GameCanvas.instance.world.worldState.running);
      Game.press(Game.LEFT_SOFT);
      Game.waitFor(() -> menu() != null && menu().visible);
      return menu();
   }

   /** Opens the menu and the page of the given icon (0 status .. 6 system). */
   private static GameMenu openPage(int icon) throws Exception {
      openMenu();
      // Icons are counted from the first, where the bar starts: openPage(3) presses RIGHT three
      // times to reach the bag, and FIRE opens it.
      Game.press(Game.RIGHT, icon);
      Game.press(Game.FIRE);
      return menu();
   }

   /** Presses RIGHT (or the given key) in the current list until its entry has the given name. */
   private static void select(ActionMenu list, String name) throws Exception {
      select(list, name, Game.RIGHT);
   }

   private static void select(ActionMenu list, String name, int key) throws Exception {
      // The name is checked before each press, so a list already on the entry gets no press; 20
      // presses bound the search.
      for (int i = 0; i < 20 && !name.equals(list.name()); i++) {
         Game.press(key);
      }
      assertEquals(name, list.name());
   }

   /** A paid prompt (shop state 6): OK sends, the SMS stand-in refuses (失败提示), back twice leaves it unpaid. */
   private static void stayUnpaid(int backToSubMode) throws Exception {
      MapScreen w = GameCanvas.instance.world;
      // Shop state 6 is the paid prompt; its private confirmPanel must exist before FIRE can
      // answer it.
      Game.waitFor(() -> w.subMode == 6 && w.shopMenu != null && w.shopMenu.state == 6);
      Game.waitFor(() -> Game.field(w.shopMenu, "confirmPanel") != null);
      // FIRE is repeated 200 ms apart, at most 10 times, while the prompt is still in state 6; the
      // refusal then shows as state 4, and two right soft presses go back to the given subMode.
      for (int i = 0; i < 10 && w.shopMenu.state == 6; i++) {
         Game.press(Game.FIRE);
         Game.pause(200);
      }
      Game.waitFor(() -> w.shopMenu.state == 4);
      Game.press(Game.RIGHT_SOFT, 2);
      Game.waitFor(() -> w.subMode == backToSubMode);
   }

   /** Answers the running script's talk and messages with OK until the map is free again. */
   private static void finishScript() throws Exception {
      MapScreen w = GameCanvas.instance.world;
      // Up to 40 OK presses, 100 ms apart, while a script, talk or message is still up.
      for (int i = 0; i < 40 && (w.worldState.running || w.dialogOpen || GameCanvas.instance.dialogShown); i++) {
         Game.press(Game.FIRE);
         Game.pause(100);
      }
      Game.waitForMap();
   }

   /** Walks LEFT from the start into the 包袱 event (金创药×2, 铁矿×2, task 1). */
   private static void pickUpBundle() throws Exception {
      MapScreen w = GameCanvas.instance.world;
      Game.waitFor(() -> !w.popup.isRunning());
      // Short 200 ms holds, at most 20, so the leader stops soon after the 包袱 script starts.
      for (int i = 0; i < 20 && !w.worldState.running; i++) {
         Game.hold(Game.LEFT, 200);
      }
      assertTrue(w.worldState.running);
      finishScript();
   }

   /** Holds the key in short steps until the condition holds. */
   private static void walkUntil(int key, java.util.concurrent.Callable<Boolean> condition) throws Exception {
      // 60 ms holds, at most 60, with the condition checked between them; it is asserted once more
      // so a missed target fails here.
      for (int i = 0; i < 60 && !condition.call(); i++) {
         Game.hold(key, 60);
      }
      assertTrue(condition.call());
   }

   /** In the bag's 道具 tab, picks the tool and uses it. */
   private static void useTool(String name) throws Exception {
      select(menu().itemList, name);
      Game.press(Game.FIRE);
      Game.press(Game.FIRE); // 使用
   }

   /** On the system page, DOWN until the cursor is on the named option. */
   private static void select(GameMenu m, String option) throws Exception {
      // The cursor is the static GameMenu.listIndex into systemOptions; at most 6 DOWN presses.
      for (int i = 0; i < 6 && !option.equals(m.systemOptions[GameMenu.listIndex]); i++) {
         Game.press(Game.DOWN);
      }
      assertEquals(option, m.systemOptions[GameMenu.listIndex]);
   }

   private static String shownText() throws Exception {
      return joined((ScrollText) Game.field(GameCanvas.instance, "dialogText"));
   }

   private static String joined(ScrollText t) {
      StringBuffer b = new StringBuffer();
      for (int i = 0; t.lines != null && i < t.lines.length; i++) {
         b.append(t.lines[i]);
      }
      return b.toString();
   }

   /** From the bag page (道具 tab) uses the named item on the first target. */
   private static void useItem(String name) throws Exception {
      // FIRE enters the 道具 list from the tab row; after 使用 the target screen is subState 11, and
      // the last FIRE applies the item to the first role, the leader.
      Game.press(Game.FIRE);
      select(menu().itemList, name);
      Game.press(Game.FIRE);
      Game.press(Game.FIRE); // 使用
      assertEquals(11, GameMenu.subState);
      Game.press(Game.FIRE);
   }

   @Test
   public void statusPointsMoveCommitAndRefund() throws Exception {
      newGame();
      openPage(3);
      useItem("菩提子"); // +5 insight points for the leader
      Role leader = GameState.partyRoles[0];
      assertEquals(5, leader.stats[27]);
      // Three right soft presses leave the item, the bag and the page, back to the bar (page 1);
      // LEFT three times from the bag icon then reaches the status page.
      Game.press(Game.RIGHT_SOFT, 3);
      assertEquals(1, menu().page);
      Game.press(Game.LEFT, 3);
      Game.press(Game.FIRE);
      assertEquals(2, menu().page);
      int power = leader.stats[23], stamina = leader.stats[24];
      // Held for 1.5 s on the first row, RIGHT moves points out of stats[27] until none are left;
      // LEFT then takes some back.
      Game.hold(Game.RIGHT, 1500);
      assertEquals(0, leader.stats[27]);
      Game.hold(Game.LEFT, 300);
      assertTrue(leader.stats[27] > 0);
      // Switching role with # before FIRE drops the uncommitted moves: the 5 points and the first
      // attribute are as they were.
      Game.press('#');
      assertEquals(1, GameMenu.roleIndex);
      assertEquals(5, leader.stats[27]);
      assertEquals(power, leader.stats[23]);
      Game.press('*');
      assertEquals(0, GameMenu.roleIndex);
      // On the second row the 5 points are moved again, and FIRE commits them to stats[24].
      Game.press(Game.DOWN);
      Game.hold(Game.RIGHT, 1500);
      Game.press(Game.FIRE);
      assertEquals(stamina + 5, leader.stats[24]);
      assertEquals(0, leader.stats[27]);
      Game.press(Game.RIGHT_SOFT);
      assertEquals(1, menu().page);
   }

   @Test
   public void skillsListDescriptionAndUpgrade() throws Exception {
      newGame();
      GameMenu m = openPage(1);
      // The skills page opens on its list (subState 1); FIRE shows the chosen skill's description
      // (subState 2), which ends with its cost of 1 point.
      assertEquals(1, GameMenu.subState);
      assertEquals("霹雳神拳", m.skillList.name());
      Game.press(Game.FIRE);
      assertEquals(2, GameMenu.subState);
      Game.waitFor(() -> menu().textPanel != null);
      assertTrue(joined(m.textPanel).endsWith("升级需消耗1个技能点"));
      Skill skill = m.skills[0];
      Role leader = GameState.partyRoles[0];
      assertEquals(0, skill.level);
      // FIRE asks for confirmation and the next FIRE upgrades: level 0 becomes 1 and stats[28],
      // the point the leader held, drops to 0.
      Game.press(Game.FIRE);
      assertTrue(shownText().indexOf("将消耗1个技能点") >= 0);
      Game.press(Game.FIRE);
      assertEquals(1, skill.level);
      assertEquals(0, leader.stats[28]);
      Game.press(Game.FIRE);
      assertEquals("技能点不够", shownText());
      Game.waitFor(() -> !GameCanvas.instance.dialogShown);
      // With 0 points the top-level message still shows, so the level check comes before the point
      // check.
      skill.level = skill.maxLevel; // as after the upgrades up to the top
      Game.press(Game.FIRE);
      assertEquals("技能已达顶级", shownText());
   }

   @Test
   public void equipmentInfoTakeOffChangeForcedAndDiscard() throws Exception {
      newGame();
      GameMenu m = openPage(2);
      Role leader = GameState.partyRoles[0];
      // Worn-slot actions, reached by DOWN from the first, are 信息, 脱下, 换装 and 丢弃; bag-list actions
      // put 穿上 second and 丢弃 third.
      assertEquals(3, GameMenu.subState);
      assertEquals("铁剑+0", m.equippedList.name());
      Game.press(Game.FIRE);
      Game.press(Game.FIRE); // 信息
      assertEquals(4, GameMenu.subState);
      Game.waitFor(() -> menu().textPanel != null);
      assertTrue(joined(m.textPanel).startsWith("[普通]铁剑+0攻击+"));
      Game.press(Game.RIGHT_SOFT);
      int attack = leader.getAttack();
      Game.press(Game.FIRE);
      Game.press(Game.DOWN, 2);
      Game.press(Game.FIRE); // 换装
      assertEquals(5, GameMenu.subState);
      // 换装 lists the bag's weapons (subState 5), with 钢刀 first.
      assertEquals("钢刀+0", m.bagLists[0].name());
      Game.pause(300); // the stat preview is drawn
      Game.press(Game.FIRE);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE); // 穿上
      assertEquals(3, GameMenu.subState);
      // Wearing 钢刀 puts item 2 on the leader and the 铁剑 it replaced into the bag, so the weapon
      // row still holds one piece.
      assertEquals(2, leader.equipment[0].itemId);
      assertTrue(leader.getAttack() > attack);
      assertEquals(1, GameState.bagEquipment[0].length);
      Game.press(Game.FIRE);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE); // 脱下
      assertNull(leader.equipment[0]);
      assertEquals(2, GameState.bagEquipment[0].length);
      Game.press('#'); // 阿青, too weak for 钢刀
      Role second = GameState.partyRoles[1];
      assertSame(second, GameMenu.roles[GameMenu.roleIndex]);
      Game.press(Game.FIRE); // empty weapon slot: the bag's weapons
      assertEquals(5, GameMenu.subState);
      select(m.bagLists[0], "钢刀+0", Game.DOWN);
      Game.press(Game.FIRE);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE); // 穿上: no forced-equip chances left, the paid prompt
      // Once refused, the prompt returns to the menu (subMode 1) on the same bag list, with 阿青
      // still unarmed.
      stayUnpaid(1);
      assertNull(second.equipment[0]);
      assertEquals(5, GameMenu.subState);
      // Discarding 铁剑 from the bag asks first; FIRE confirms, and only 钢刀 (item 2) remains.
      select(m.bagLists[0], "铁剑+0", Game.DOWN);
      Game.press(Game.FIRE);
      Game.press(Game.DOWN, 2);
      Game.press(Game.FIRE); // 丢弃
      assertTrue(GameCanvas.instance.dialogShown);
      Game.press(Game.FIRE);
      assertEquals(1, GameState.bagEquipment[0].length);
      assertEquals(2, GameState.bagEquipment[0][0].itemId);
   }

   @Test
   public void bagTabsUseEquipDiscardAndMaterials() throws Exception {
      newGame();
      // The 包袱 adds two 金创药 to the three a new game holds, giving 5.
      pickUpBundle();
      Role leader = GameState.partyRoles[0], second = GameState.partyRoles[1];
      assertEquals(5, GameState.countItem(1));
      GameMenu m = openPage(3);
      assertEquals(6, GameMenu.subState);
      assertEquals(500, GameState.money);
      // RIGHT on the tab row cycles 0, 1, 2 and back to 0.
      Game.press(Game.RIGHT);
      assertEquals(1, m.bagTab);
      Game.press(Game.RIGHT);
      assertEquals(2, m.bagTab);
      Game.press(Game.RIGHT);
      assertEquals(0, m.bagTab);
      // stats[3] is HP and stats[5] the gauge 回气丹 refills; both roles are lowered to see which of
      // them an item reaches.
      leader.stats[3] = 20; // both hurt in a fight
      second.stats[3] = 20;
      leader.stats[5] = 10;
      second.stats[5] = 10;
      Game.press(Game.FIRE);
      select(m.itemList, "金创药");
      Game.press(Game.FIRE);
      Game.press(Game.FIRE); // 使用
      // # moves the target from the first role to 阿青, so only he gains: 20 + 100 = 120 HP, the
      // leader stays at 20, and one 金创药 is used.
      Game.press('#'); // on 阿青 alone
      Game.press(Game.FIRE);
      assertEquals(20, leader.stats[3]);
      assertEquals(120, second.stats[3]);
      assertEquals(4, GameState.countItem(1));
      select(m.itemList, "回气丹");
      Game.press(Game.FIRE);
      Game.press(Game.FIRE); // 使用, on the whole party
      Game.press(Game.FIRE);
      // A whole-party item raises both roles, 10 + 50 = 60 each, for one 回气丹.
      assertEquals(60, leader.stats[5]);
      assertEquals(60, second.stats[5]);
      assertEquals(1, GameState.countItem(2));
      select(m.itemList, "鱼竿");
      Game.press(Game.FIRE);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE); // 丢弃
      Game.press(Game.FIRE); // yes
      assertEquals(0, GameState.countItem(4));
      Game.press(Game.RIGHT_SOFT);
      Game.press(Game.RIGHT); // 装备 tab
      Game.press(Game.FIRE);
      // The 装备 list is subState 7; its 装备 action opens the role choice (subState 10), where #
      // picks 阿青.
      assertEquals(7, GameMenu.subState);
      select(m.equipList, "草帽+0");
      Game.press(Game.FIRE);
      Game.press(Game.FIRE); // 装备
      assertEquals(10, GameMenu.subState);
      Game.press('#');
      Game.press(Game.FIRE);
      assertEquals(4, second.equipment[2].itemId);
      assertEquals(7, GameMenu.subState);
      select(m.equipList, "护身符+0");
      Game.press(Game.FIRE);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE); // 丢弃
      Game.press(Game.FIRE); // yes
      assertNull(GameState.bagEquipment[4]);
      assertEquals(1, m.equipList.getCount());
      Game.press(Game.RIGHT_SOFT);
      Game.press(Game.RIGHT); // 材料 tab
      Game.press(Game.FIRE);
      assertEquals(9, GameMenu.subState);
      // The 材料 tab (subState 9) lists the 铁矿 from the 包袱; here 丢弃 is the first action.
      assertEquals("铁矿(劣质)", m.materialList.name());
      Game.press(Game.FIRE);
      Game.press(Game.FIRE); // 丢弃
      Game.press(Game.FIRE); // yes
      assertEquals(0, m.materialList.getCount());
   }

   @Test
   public void gatheringInItsZoneRunsTheBarAndGivesTheCatch() throws Exception {
      MapScreen w = newGame();
      // Walks right into 村外 and on until the zone type is 2, the zone where 鱼竿 works.
      Game.waitFor(() -> !w.popup.isRunning());
      walkUntil(Game.RIGHT, () -> GameState.currentSceneId == 3);
      Game.waitForMap();
      Game.waitFor(() -> !w.popup.isRunning());
      walkUntil(Game.RIGHT, () -> w.worldState.slotType == 2);
      GameMenu m = openPage(3);
      Game.press(Game.FIRE);
      useTool("榔头");
      assertEquals("不在指定区域", shownText());
      Game.waitFor(() -> !GameCanvas.instance.dialogShown);
      // The three items a catch may add are summed, since the test accepts any one of them.
      int fish = GameState.countItem(10) + GameState.countItem(18) + GameState.countItem(23);
      useTool("鱼竿");
      // Using the rod starts the gathering bar; the result is read once gathering turns false.
      assertTrue(m.gathering);
      Game.waitFor(() -> !menu().gathering);
      assertEquals(4, GameState.countItem(73));
      String caught = shownText();
      assertTrue(caught, caught.startsWith("钓到") || caught.equals("没鱼上钩"));
      // A catch adds one to the sum; 没鱼上钩 adds nothing.
      assertEquals(caught.startsWith("钓到") ? fish + 1 : fish,
            GameState.countItem(10) + GameState.countItem(18) + GameState.countItem(23));
      Game.waitFor(() -> !GameCanvas.instance.dialogShown);
      Game.press(Game.RIGHT_SOFT, 3);
      Game.waitForMap();
      walkUntil(Game.RIGHT, () -> w.worldState.slotType == 4);
      openPage(3);
      Game.press(Game.FIRE);
      useTool("手套");
      Game.waitFor(() -> !menu().gathering);
      assertEquals("采到桂花", shownText());
      assertEquals(1, GameState.countItem(7));
   }

   @Test
   public void artifactsBuyWithSilverAttachDetachAndSmsStaysUnpaid() throws Exception {
      newGame();
      openPage(4);
      // The artifacts page is subState 20, on the first artifact, whose equipped stays false until
      // it is bought.
      assertEquals(20, GameMenu.subState);
      Talent[] owned = GameState.artifacts;
      assertEquals(1, owned[0].artifactId); // 赤炎珠, 200 silver
      assertFalse(owned[0].equipped);
      Game.press(Game.FIRE);
      // Buying asks for 200 silver; yes marks the artifact equipped and leaves 500 - 200 = 300.
      assertTrue(shownText().indexOf("需要银两200") >= 0);
      Game.press(Game.FIRE); // yes
      assertTrue(owned[0].equipped);
      assertEquals(300, GameState.money);
      // With the artifact bought, the first action is 附体, which opens the role choice (subState
      // 21).
      Game.press(Game.FIRE);
      Game.press(Game.FIRE); // 附体
      assertEquals(21, GameMenu.subState);
      Game.press('#');
      Game.press(Game.FIRE); // on 阿青
      // slot holds the roleId of the role the artifact is attached to; 卸下, now the first action,
      // sets it back to 0.
      assertEquals(GameState.partyRoles[1].roleId, owned[0].slot);
      Game.press(Game.RIGHT_SOFT);
      assertEquals(20, GameMenu.subState);
      Game.press(Game.FIRE);
      Game.press(Game.FIRE); // 卸下
      assertEquals(0, owned[0].slot);
      Game.press(Game.DOWN); // 玄冰玉, sold by SMS
      Game.press(Game.FIRE);
      stayUnpaid(1);
      assertFalse(owned[1].equipped);
      Game.press(Game.DOWN); // 青龙佩, from a box
      Game.press(Game.FIRE);
      assertEquals("此神器将在某神秘宝箱中获取", shownText());
   }

   @Test
   public void tasksNoneThenTheListAndATasksText() throws Exception {
      newGame();
      GameMenu m = openPage(5);
      assertEquals(12, GameMenu.subState);
      assertNull(m.taskTitles); // 当前无任务
      Game.press(Game.FIRE);
      assertEquals(12, GameMenu.subState);
      Game.press(Game.RIGHT_SOFT, 2);
      pickUpBundle();
      m = openPage(5);
      assertEquals("任务1：路边的包袱", m.taskTitles[0]);
      // FIRE opens the task's text (subState 13), which is filled in after the page opens, so
      // taskLines is waited for.
      Game.press(Game.FIRE);
      assertEquals(13, GameMenu.subState);
      Game.waitFor(() -> menu().taskLines != null);
      assertTrue(String.valueOf(m.taskLines[0]).indexOf("在村西捡到") >= 0);
      Game.press(Game.RIGHT_SOFT);
      assertEquals(12, GameMenu.subState);
   }

   @Test
   public void helpTitlesAndText() throws Exception {
      newGame();
      GameMenu m = openPage(6);
      select(m, "游戏帮助");
      Game.press(Game.FIRE);
      assertEquals(16, GameMenu.subState);
      assertEquals("操作", ((String[]) Game.field(m, "helpTitles"))[0]);
      // The second title's text (subState 19) is checked; two right soft presses go back to the
      // system list (subState 14).
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertEquals(19, GameMenu.subState);
      Game.waitFor(() -> menu().helpLines != null);
      assertTrue(m.helpLines[0].indexOf("选择攻击") >= 0);
      Game.press(Game.RIGHT_SOFT, 2);
      assertEquals(14, GameMenu.subState);
   }

   /** The handset's record store, which the test can fill up. */
   private static final class Storage extends MemoryRecordStoreManager {
      boolean full;

      /**
       * 0 bytes free while full; otherwise the usual in-memory answer.
       */
      public int getSizeAvailable(RecordStoreImpl store) {
         return full ? 0 : super.getSizeAvailable(store);
      }
   }

   @Test
   public void saveWritesSlotOneKeepsItWhenTheStoreIsFullAndTheExtraSlotStaysUnpaid() throws Exception {
      newGame();
      // The emulator's record store manager is swapped for Storage and put back in finally, so the
      // full switch stays within this test.
      Common emulator = (Common) MIDletBridge.getMicroEmulator();
      RecordStoreManager files = emulator.getRecordStoreManager();
      Storage storage = new Storage();
      emulator.setRecordStoreManager(storage);
      try {
         GameMenu m = openPage(6);
         select(m, "储存记录");
         Game.press(Game.FIRE);
         assertEquals(17, GameMenu.subState);
         Game.press(Game.FIRE);
         assertEquals("存储完成，已保存到第 1 个记录，谢谢支持！", shownText());
         // The saved slot's info row and bytes, kept to compare after the failed save.
         String[] info = GameState.recordInfo[0];
         assertNotNull(info);
         byte[] saved = GameState.readRecordStore(GameState.recordSlots[0]);
         Game.press(Game.FIRE);
         // With no space, saving slot 1 again must fail and leave both the info row (the same
         // object) and the stored bytes as they were.
         storage.full = true;
         Game.press(Game.FIRE); // slot 1 again, with no room left
         assertEquals("存储失败，原记录保持不变", shownText());
         assertSame(info, GameState.recordInfo[0]);
         assertArrayEquals(saved, GameState.readRecordStore(GameState.recordSlots[0]));
         storage.full = false;
         Game.press(Game.FIRE);
         Game.press(Game.DOWN);
         Game.press(Game.FIRE); // 附加存档
         stayUnpaid(1);
         assertFalse(ShopScreen.featureFiveUnlocked);
         assertEquals(17, GameMenu.subState);
      } finally {
         emulator.setRecordStoreManager(files);
      }
   }

   @Test
   public void loadRestoresMoneyBagPartyArtifactsTasksAndPosition() throws Exception {
      // Builds a state worth saving: the 包袱 items and task 1, 赤炎珠 bought and attached to the
      // leader, 霹雳神拳 at level 1, and the leader moved off the start.
      newGame();
      pickUpBundle();
      openPage(4);
      Game.press(Game.FIRE);
      Game.press(Game.FIRE); // 赤炎珠 for 200 silver
      Game.press(Game.FIRE);
      Game.press(Game.FIRE); // 附体 on the leader
      Game.press(Game.FIRE);
      Game.press(Game.RIGHT_SOFT, 3);
      openPage(1);
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      Game.press(Game.FIRE); // 霹雳神拳 to level 1
      Game.press(Game.RIGHT_SOFT, 3);
      Game.waitForMap();
      Game.hold(Game.UP, 300);
      Role leader = GameState.partyRoles[0];
      int x = leader.x, y = leader.y;
      // A copy of all stats, taken before the HP change below, for an exact comparison after
      // loading.
      int[] stats = (int[]) leader.stats.clone();
      GameMenu m = openPage(6);
      select(m, "储存记录");
      Game.press(Game.FIRE);
      Game.press(Game.FIRE); // slot 1
      Game.press(Game.FIRE);
      Game.press(Game.RIGHT_SOFT, 3);

      // afterwards: spend, use, lose, walk
      openPage(2);
      Game.press(Game.FIRE);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE); // 脱下 铁剑
      Game.press(Game.RIGHT_SOFT, 2);
      // Money, potions and HP are changed directly; the sword is taken off and the leader walks,
      // so the checks below differ from the saved values.
      GameState.money = 7;
      GameState.removeItem(1, 5);
      leader.stats[3] = 1;
      Game.waitForMap();
      Game.hold(Game.DOWN, 400);
      assertTrue(leader.y > y);
      assertNull(leader.equipment[0]);

      m = openPage(6);
      select(m, "读取记录");
      Game.press(Game.FIRE);
      assertEquals(18, GameMenu.subState);
      // Loading an empty slot only shows a message; UP goes back to slot 1.
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertEquals("没有存档数据", shownText());
      Game.waitFor(() -> !GameCanvas.instance.dialogShown);
      Game.press(Game.UP);
      Game.press(Game.FIRE);
      // A successful load closes the menu, leaving menuPanel null, and the map is then waited for.
      Game.waitFor(() -> GameCanvas.instance.world != null && GameCanvas.instance.world.menuPanel == null);
      Game.waitForMap();
      leader = GameState.partyRoles[0];
      // 500 - 200 for 赤炎珠 = 300 silver, five potions, 铁矿×2, and 钢刀 alone in the bag, since 铁剑 was
      // worn when the game was saved.
      assertEquals(300, GameState.money);
      assertEquals(5, GameState.countItem(1));
      assertEquals(2, GameState.materials[0][0][1]); // 铁矿×2
      assertEquals(1, GameState.bagEquipment[0].length); // 钢刀 only
      assertEquals(1, leader.equipment[0].itemId);
      assertEquals(1, leader.skillBooks[0].level);
      assertEquals(java.util.Arrays.toString(stats), java.util.Arrays.toString(leader.stats));
      assertEquals(2, GameState.partyRoles.length);
      assertEquals(leader.roleId, GameState.artifacts[0].slot);
      assertTrue(GameState.artifacts[0].equipped);
      assertEquals(1, GameState.taskIds[0]);
      assertEquals(2, GameState.currentSceneId); // scene
      assertEquals(x, leader.x);
      assertEquals(y, leader.y);
   }

   @Test
   public void backClosesTheMenuAndLeaveGameGoesToTheCover() throws Exception {
      MapScreen w = newGame();
      openMenu();
      Game.press(Game.RIGHT_SOFT);
      Game.waitForMap();
      assertNull(w.menuPanel);
      pickUpBundle(); // the map and its scripts go on
      assertEquals(5, GameState.countItem(1));
      GameMenu m = openPage(6);
      select(m, "离开游戏");
      Game.press(Game.FIRE);
      Game.waitFor(() -> GameCanvas.state == 3);
      assertNull(GameCanvas.instance.world);
      assertNull(GameState.taskIds);
   }

   @Test
   public void forcedEquipSpendsAChanceAndTheForcedPieceStaysWearable() throws Exception {
      newGame();
      Role second = GameState.partyRoles[1];
      ShopScreen.bonusPoints = 2; // chances bought in an earlier session
      try {
         GameMenu m = openPage(3);
         Game.press(Game.RIGHT); // 装备 tab
         Game.press(Game.FIRE);
         select(m.equipList, "钢刀+0");
         Game.press(Game.FIRE);
         Game.press(Game.FIRE); // 装备
         Game.press('#');
         Game.press(Game.FIRE); // 阿青 is too weak: use a chance?
         assertTrue(shownText().indexOf("您目前有2次强行装备的机会") >= 0);
         // Accepting spends one chance, 2 to 1, and puts 钢刀 (item 2) on 阿青; the menu returns to
         // the 装备 list.
         Game.press(Game.FIRE);
         assertEquals(2, second.equipment[0].itemId);
         assertEquals(1, ShopScreen.bonusPoints);
         assertEquals(7, GameMenu.subState);
         Game.press(Game.RIGHT_SOFT, 3);
         openPage(2);
         Game.press('#');
         Game.press(Game.FIRE);
         Game.press(Game.DOWN);
         Game.press(Game.FIRE); // 脱下
         assertNull(second.equipment[0]);
         Game.press(Game.FIRE);
         select(menu().bagLists[0], "钢刀+0", Game.DOWN);
         Game.press(Game.FIRE);
         Game.press(Game.DOWN);
         Game.press(Game.FIRE); // 穿上, no chance needed any more
         assertFalse(GameCanvas.instance.dialogShown);
         assertEquals(2, second.equipment[0].itemId);
         assertEquals(1, ShopScreen.bonusPoints);
         Game.press(Game.FIRE);
         // 丢弃 is the fourth worn-slot action; once confirmed, the slot empties and the weapon row
         // is gone or empty.
         Game.press(Game.DOWN, 3);
         Game.press(Game.FIRE); // 丢弃 the worn 钢刀
         Game.press(Game.FIRE);
         assertNull(second.equipment[0]);
         assertTrue(GameState.bagEquipment[0] == null || GameState.bagEquipment[0].length == 0);
      } finally {
         // Back to 0, so the other tests still meet the paid prompt when a role is too weak.
         ShopScreen.bonusPoints = 0;
      }
   }

   @Test
   public void itemRulesRefuseTheLivingAndTheDeadAndReviveHalf() throws Exception {
      newGame();
      Role second = GameState.partyRoles[1];
      // stats[3] is HP; 0 counts as dead for the item rules.
      second.stats[3] = 0; // fell in a fight
      openPage(3);
      // 还魂丹 goes first to the living leader, where it is refused without being used up.
      useItem("还魂丹");
      assertEquals("抱歉，活人不可用该道具", shownText());
      Game.press(Game.FIRE);
      assertEquals(1, GameState.countItem(3));
      Game.press('#');
      Game.press(Game.FIRE);
      // Revival gives half the maximum HP by integer division, e.g. 121 / 2 = 60, and uses up the
      // one 还魂丹.
      assertEquals(second.getMaxHp() / 2, second.stats[3]);
      assertEquals(0, GameState.countItem(3));
      Game.waitFor(() -> !GameCanvas.instance.dialogShown);
      second.stats[3] = 0;
      // 金创药 on the dead 阿青 is refused: his HP stays 0 and the potion count stays at three.
      select(menu().itemList, "金创药");
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      Game.press('#');
      Game.press(Game.FIRE);
      assertEquals("抱歉，死亡者不可用该道具", shownText());
      assertEquals(0, second.stats[3]);
      assertEquals(3, GameState.countItem(1));
   }
}
