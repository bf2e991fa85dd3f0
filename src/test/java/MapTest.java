/*
 * Plays the real game with Game's key presses and checks the map screen: walking and blocking,
 * talks and choices, area and OK events, scene changes, boxes, the 7 and 9 keys, gathering hints,
 * battles, chapter cards, the ending, the inn and script conditions. Each test starts with
 * newGame, which waits in ready until the map takes keys. Helpers hold keys until a condition on
 * the live state holds, and they read private text fields by reflection. The one running MIDlet
 * shares the static GameState and GameCanvas.instance, so each test first goes back to the cover.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

public class MapTest {
   /**
    * Read on each call rather than kept, so it reflects the partyRoles array GameState holds at
    * the moment of the call.
    */
   private static Role leader() {
      return GameState.partyRoles[0];
   }

   /** A new game, once the curtain has opened on the first map. */
   private static MapScreen newGame() throws Exception {
      // Game.newGame returns once the first map is shown, but the opening curtain can still be
      // running then; ready waits for it so the first key a test sends reaches the map.
      MapScreen w = Game.newGame();
      ready(w);
      return w;
   }

   /** Waits until the map takes keys: no curtain, script, talk or message. */
   private static void ready(MapScreen w) throws Exception {
      // waitForMap comes first so world, popup and worldState exist; the second wait needs the
      // curtain popup, the script, the talk and the canvas message box all to be clear.
      Game.waitForMap();
      Game.waitFor(() -> !w.popup.isRunning() && !w.worldState.running && !w.dialogOpen && !GameCanvas.instance.dialogShown);
   }

   /** Holds an arrow key until the condition holds. */
   private static void walk(int key, Callable<Boolean> until) throws Exception {
      // The key is sent once and held while the condition is polled, so the leader stops at the
      // first poll that satisfies it rather than after a whole number of presses.
      Game.down(key);
      try {
         Game.waitFor(until, 15000);
      } finally {
         Game.up(key);
      }
      Game.pause(150);
   }

   /** Holds an arrow key until the leader stops moving. */
   private static void walkUntilBlocked(int key) throws Exception {
      Game.down(key);
      // Starting at -1, unlike the positions these tests see, makes the first check differ, so at
      // least one 400 ms sample is taken; the loop ends when two samples 400 ms apart are equal.
      int lastX = -1, lastY = -1;
      while (leader().x != lastX || leader().y != lastY) {
         lastX = leader().x;
         lastY = leader().y;
         Game.pause(400);
      }
      Game.up(key);
      Game.pause(150);
   }

   @Test
   public void arrowsWalkTheLeaderWallsAndNpcsStopHimCameraAndFollowersFollow() throws Exception {
      MapScreen w = newGame();
      assertEquals(160, leader().x);
      assertEquals(240, leader().y);
      walkUntilBlocked(Game.UP); // 村长 stands in the way
      assertEquals(160, leader().x);
      assertEquals(208, leader().y);
      assertEquals(1, leader().direction % 4);
      // The follower trails on the leader's path: straight below him after the UP walk, to his
      // left after the RIGHT walk, and below again once the wall stops him.
      Role follower = GameState.partyRoles[1];
      assertEquals(160, follower.x);
      assertTrue(follower.y > leader().y);
      walk(Game.RIGHT, () -> leader().x >= 260);
      assertEquals(3, leader().direction % 4);
      assertTrue(follower.x < leader().x);
      walkUntilBlocked(Game.UP); // the wall at (240,16,48,16)
      assertEquals(40, leader().y);
      assertEquals(leader().x, follower.x);
      assertTrue(follower.y > leader().y);
      // The camera follows in its own frames, so its place is waited for, not asserted at once.
      Game.waitFor(() -> w.viewX == 144 && w.viewY == 0); // camera on the leader, clamped to the map
   }

   /** Presses FIRE until the talk shows the given text (typing finishes, pages turn). */
   private static void fireUntilText(MapScreen w, String text) throws Exception {
      // The text is checked before each press, so nothing is pressed if it already shows; at most
      // 12 presses finish typing and turn pages, and the assert prints the current page on
      // failure.
      for (int i = 0; i < 12 && !pageText(w).contains(text); i++) {
         Game.press(Game.FIRE);
      }
      assertTrue(pageText(w), pageText(w).contains(text));
   }

   private static String pageText(MapScreen w) throws Exception {
      if (w.dialog == null || !w.dialogOpen) {
         return "";
      }
      // A choice page joins its options with '/', which is how callers match a whole menu such as
      // 出发/再等等.
      if (w.dialog.mode == PagedTextView.MODE_CHOICE) {
         return String.join("/", w.dialog.choices);
      }
      // Other pages join the wrapped lines with nothing between them, so a phrase split across
      // lines still matches.
      return String.join("", ((ScrollText) Game.field(w.dialog, "wrappedText")).lines);
   }

   /** From the start: round the 村长 and stand at his left side. */
   private static Role besideTheElder(MapScreen w) throws Exception {
      // Steps left past the elder's column, up beside him, then right until he blocks the way,
      // which leaves him as the map's target with roleId 3.
      walk(Game.LEFT, () -> leader().x <= 128);
      walk(Game.UP, () -> leader().y <= 200);
      walkUntilBlocked(Game.RIGHT);
      assertTrue(w.hasTarget);
      assertEquals(3, w.target.roleId);
      return w.target;
   }

   @Test
   public void okNextToAnNpcOpensTheTalkAndAChoiceBranchesTheScript() throws Exception {
      MapScreen w = newGame();
      Role elder = besideTheElder(w);
      // The elder faces 0 before the talk, turns to 2 toward the leader while it runs, and turns
      // back to 0 once the script ends.
      assertEquals(0, elder.direction % 4);
      Game.press(Game.FIRE);
      Game.waitFor(() -> w.dialogOpen);
      assertEquals("村长", Game.field(w.dialog, "speakerName"));
      assertEquals(2, elder.direction % 4); // turned to the leader
      fireUntilText(w, "出发/再等等");
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      fireUntilText(w, "那你准备好了再来找我");
      while (w.dialogOpen) {
         Game.press(Game.FIRE);
      }
      Game.waitFor(() -> !w.worldState.running);
      assertEquals(0, elder.direction % 4); // turned back
      assertFalse(TextUtil.contains(GameState.taskIds, 2)); // the 出发 block was skipped
      // Talking again shows the same choice, so this event can run again; the right soft key then
      // leaves it without a pick.
      Game.press(Game.FIRE);
      fireUntilText(w, "出发/再等等");
      Game.press(Game.RIGHT_SOFT); // no choice: the talk ends
      Game.waitFor(() -> !w.worldState.running && !w.dialogOpen);
      assertEquals(0, elder.direction % 4);
   }

   /** Presses FIRE until the running script has ended. */
   private static void fireUntilScriptEnds(MapScreen w) throws Exception {
      for (int i = 0; i < 20 && w.worldState.running; i++) {
         Game.press(Game.FIRE);
      }
      assertFalse(w.worldState.running);
   }

   @Test
   public void eventsFireOnTheirAreaOrOnOkAndOnlyLoopingOnesRunAgain() throws Exception {
      MapScreen w = newGame();
      int potions = GameState.countItem(1);
      // The walk ends as soon as a script starts, at whatever x triggered it; the assert below
      // only bounds that x to 104 or less.
      walk(Game.LEFT, () -> w.worldState.running); // onto the 包袱 area
      assertTrue(leader().x <= 104);
      Game.waitFor(() -> w.dialogOpen);
      assertTrue(pageText(w).contains("路边有个包袱"));
      fireUntilText(w, "里面有些伤药");
      fireUntilScriptEnds(w);
      assertEquals(potions + 2, GameState.countItem(1));
      assertEquals(2, GameState.countMaterial(1));
      assertTrue(TextUtil.contains(GameState.taskIds, 1));
      // The event's id 1 is now a flag, which is why standing on the area again starts nothing.
      assertTrue(GameState.hasFlag(1));
      walk(Game.RIGHT, () -> leader().x >= 120);
      walk(Game.LEFT, () -> leader().x <= 80); // back on the area: it has run
      assertFalse(w.worldState.running);

      ScriptTask stone = w.worldState.events[1];
      assertNotNull(stone.sprite); // the signpost marker
      walk(Game.RIGHT, () -> leader().x >= 236);
      assertFalse(w.worldState.running);
      for (int round = 0; round < 2; round++) { // a looping OK event runs each time
         Game.press(Game.FIRE);
         Game.waitFor(() -> w.dialogOpen);
         assertSame(stone, w.worldState.currentEvent);
         // The cursor starts on 阅读碑文, the first of three, and UP from there wraps to 离开, the last.
         fireUntilText(w, "阅读碑文/归隐江湖/离开");
         Game.press(Game.UP); // 离开
         Game.press(Game.FIRE);
         Game.waitFor(() -> !w.worldState.running);
      }
   }

   /** The text of the canvas's message box. */
   private static String message() throws Exception {
      return String.join("", ((ScrollText) Game.field(GameCanvas.instance, "dialogText")).lines);
   }

   private static int bagCount(int equipId) {
      int n = 0;
      for (int i = 0; GameState.bagEquipment != null && i < GameState.bagEquipment.length; i++) {
         for (int j = 0; GameState.bagEquipment[i] != null && j < GameState.bagEquipment[i].length; j++) {
            if (GameState.bagEquipment[i][j].itemId == equipId) {
               n++;
            }
         }
      }
      return n;
   }

   /** Saves to record 1 and loads it again through the in-game menu's 系统 page. */
   private static void saveAndLoad(MapScreen w) throws Exception {
      // The left soft key opens the menu bar (subMode 1) on its first icon; LEFT from there wraps
      // to the last icon, 系统.
      Game.press(Game.LEFT_SOFT);
      Game.waitFor(() -> w.subMode == 1 && w.menuPanel != null);
      Game.press(Game.LEFT); // 系统
      Game.press(Game.FIRE);
      Game.press(Game.FIRE); // 储存记录
      Game.press(Game.FIRE); // record 1
      assertTrue(GameCanvas.instance.dialogShown);
      // FIRE dismisses the save message, the right soft key returns to the system list, and DOWN
      // moves from 储存记录 to 读取记录.
      Game.press(Game.FIRE);
      Game.press(Game.RIGHT_SOFT);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE); // 读取记录
      Game.press(Game.FIRE); // record 1
      // Loading rebuilds the map's sprites, so a pause comes before waiting for the map to take
      // keys again.
      Game.pause(500);
      ready(w);
   }

   @Test
   public void aSceneChangeClosesTheCurtainAndPlacesThePartyAtTheEntry() throws Exception {
      MapScreen w = newGame();
      walk(Game.RIGHT, () -> w.worldState.running); // onto 去村外: 换场景,3,1
      Game.waitFor(() -> w.state == 1 || w.popup.isRunning());
      ready(w);
      assertEquals(3, GameState.currentSceneId);
      assertEquals("m3.map", w.currentMapFile);
      assertEquals(40, leader().x);
      assertEquals(240, leader().y);
      assertEquals(3, leader().direction % 4);
      assertTrue(GameState.partyRoles[1].x < leader().x); // the follower behind him
      assertEquals(2, w.enemyCount);
      GameState.roleModelNames[GameState.indexOfRoleId(5)] = null; // 铁匠's r.bin row without a model
      walk(Game.LEFT, () -> w.worldState.running); // 回村: 换场景,2,2
      ready(w);
      assertEquals(2, GameState.currentSceneId);
      assertEquals(272, leader().x);
      assertEquals(240, leader().y);
      assertEquals(2, leader().direction % 4);
      assertNull(w.findRole(5)); // left out, and the rest of the village still stands
      assertNotNull(w.findRole(3));
      assertNotNull(w.findRole(4));
      assertSame(leader(), w.findRole(1));
   }

   @Test
   public void okNextToABoxGrantsItsContentsOnceAndAFullBagRefuses() throws Exception {
      MapScreen w = newGame();
      walk(Game.RIGHT, () -> leader().x >= 236);
      // UP stops at y 168 in front of the box, which becomes nearbyBox.
      walkUntilBlocked(Game.UP);
      assertEquals(168, leader().y);
      assertTrue(w.hasNearbyBox);
      BoxItem box = w.nearbyBox;
      int money = GameState.money, potions = GameState.countItem(1), pills = GameState.countItem(2);

      // clone copies only the outer array of rows; it is put back after the refusal so the 80
      // pieces added to fill the bag disappear.
      Equipment[][] bag = GameState.bagEquipment == null ? null : (Equipment[][]) GameState.bagEquipment.clone();
      for (int i = 0; i < 80; i++) {
         GameState.addBagEquipment(1, 2);
      }
      // With the bag full, OK only shows a refusal: the box stays closed and no silver is added;
      // the next FIRE dismisses the message.
      Game.press(Game.FIRE);
      assertTrue(GameCanvas.instance.dialogShown);
      assertEquals(0, box.opened);
      assertEquals(money, GameState.money);
      Game.press(Game.FIRE);
      GameState.bagEquipment = bag;

      // With room again, one OK gives everything at once: 50 silver, two of item 1, one of item 2
      // and one 布衣, and the message counts the boxes still closed.
      Game.press(Game.FIRE);
      assertTrue(GameCanvas.instance.dialogShown);
      assertEquals(1, box.opened);
      assertTrue(message(), message().contains("银两50") && message().contains("布衣1件") && message().contains("还有1个宝箱"));
      assertEquals(money + 50, GameState.money);
      assertEquals(potions + 2, GameState.countItem(1));
      assertEquals(pills + 1, GameState.countItem(2));
      assertEquals(1, bagCount(3));
      Game.press(Game.FIRE);
      Game.pause(200);
      assertFalse(w.hasNearbyBox); // an open box is not offered again
      // FIRE on the same spot now opens nothing and pays nothing a second time.
      Game.press(Game.FIRE);
      assertFalse(GameCanvas.instance.dialogShown);
      assertEquals(money + 50, GameState.money);

      // After a save and load the sprites are new objects, so the opened state must come from the
      // saved game: the box is found again by boxId and must still read opened 1.
      TileMap scene = w.sprites;
      int x = leader().x;
      saveAndLoad(w);
      assertNotSame(scene, w.sprites);
      assertEquals(x, leader().x);
      assertEquals(168, leader().y);
      assertEquals(money + 50, GameState.money);
      assertFalse(w.hasNearbyBox);
      boolean found = false;
      for (int i = 0; i < w.sprites.objects.length; i++) {
         if (w.sprites.objects[i] instanceof BoxItem && ((BoxItem) w.sprites.objects[i]).boxId == box.boxId) {
            assertEquals(1, ((BoxItem) w.sprites.objects[i]).opened);
            found = true;
         }
      }
      assertTrue(found);

      // Down to the village's bottom edge, then right into scene 3, where RIGHT ends at x 264
      // beside the locked box.
      walk(Game.DOWN, () -> leader().y >= 240); // to 村外, to the locked box
      walk(Game.RIGHT, () -> GameState.currentSceneId == 3);
      ready(w);
      walkUntilBlocked(Game.RIGHT);
      assertEquals(264, leader().x);
      assertTrue(w.hasNearbyBox);
      BoxItem locked = w.nearbyBox;
      money = GameState.money;
      // OK on the locked box opens the paid prompt (subMode 6) for 天山折梅手 instead of opening the
      // box.
      Game.press(Game.FIRE);
      assertEquals(6, w.subMode);
      assertTrue(w.shopMenu.pendingText.contains("天山折梅手"));
      Game.press(Game.FIRE); // try to pay: the SMS is not sent
      // State 4 is the shop's failure screen; two right soft presses lead back to the map, with
      // the box closed, no silver spent and questDone unset.
      Game.waitFor(() -> w.shopMenu.state == 4); // 购买失败
      Game.press(Game.RIGHT_SOFT); // back to the prompt
      Game.press(Game.RIGHT_SOFT); // and to the map
      assertEquals(0, w.subMode);
      assertFalse(ShopScreen.questDone);
      assertEquals(0, locked.opened);
      assertEquals(money, GameState.money);
   }

   @Test
   public void key7SwitchesTheMapViewWhereArrowsMoveTheCamera() throws Exception {
      MapScreen w = newGame();
      int viewX = w.viewX;
      // The char '7' is the MIDP key code for the number key 7.
      Game.press('7');
      assertTrue(Settings.debugView);
      Game.hold(Game.LEFT, 600);
      assertTrue(w.viewX < viewX); // the camera moves, the leader stays
      assertEquals(160, leader().x);
      Game.press(Game.FIRE); // other keys only remind of key 7
      assertTrue(message(), message().contains("7键"));
      Game.press(Game.FIRE);
      Game.press('7');
      assertFalse(Settings.debugView);
      Game.waitFor(() -> w.viewX == viewX && w.canMove); // back on the leader
      walk(Game.LEFT, () -> leader().x <= 140);
   }

   @Test
   public void key9WithoutThePurchaseOffersTheUnpaidStep() throws Exception {
      MapScreen w = newGame();
      // Key 9 opens the paid prompt for 凌波微步; once refused, it leaves fenghuangLevel at 0 and
      // autoMove off.
      Game.press('9');
      assertEquals(6, w.subMode);
      assertTrue(w.shopMenu.pendingText.contains("凌波微步"));
      Game.press(Game.FIRE);
      Game.waitFor(() -> w.shopMenu.state == 4); // 购买失败
      Game.press(Game.RIGHT_SOFT);
      Game.press(Game.RIGHT_SOFT);
      assertEquals(0, w.subMode);
      assertEquals(0, ShopScreen.fenghuangLevel);
      assertFalse(MapScreen.autoMove);
   }

   /** From a new game to 村外 (scene 3), standing at its entry. */
   private static MapScreen outsideTheVillage() throws Exception {
      MapScreen w = newGame();
      walk(Game.RIGHT, () -> GameState.currentSceneId == 3);
      ready(w);
      return w;
   }

   @Test
   public void okInAGatheringZoneShowsItsHint() throws Exception {
      MapScreen w = outsideTheVillage();
      String[] hints = {"鱼竿", "榔头", "手套"};
      // The walk to the right reaches zones 2 to 4 in that order; hints[zone - 2] maps 2 to 鱼竿, 3
      // to 榔头 and 4 to 手套.
      for (int zone = 2; zone <= 4; zone++) {
         final int type = zone;
         walk(Game.RIGHT, () -> w.worldState.slotType == type);
         Game.press(Game.FIRE);
         assertTrue(message(), message().contains(hints[zone - 2]));
         Game.press(Game.FIRE);
         assertFalse(GameCanvas.instance.dialogShown);
      }
   }

   @Test
   public void walkingAMapWithMonstersStartsABattle() throws Exception {
      MapScreen w = outsideTheVillage();
      // Each pass walks one way until an encounter is pending or the edge is reached, x 240 going
      // right and 48 going left; at most 12 passes.
      for (int i = 0; i < 12 && w.battle == null; i++) { // to and fro: 100-149 steps
         final boolean right = i % 2 == 0;
         walk(right ? Game.RIGHT : Game.LEFT, () -> w.encounterPending || (right ? leader().x >= 240 : leader().x <= 48));
      }
      // A pending encounter becomes a battle in subMode 2 without leaving the scene.
      Game.waitFor(() -> w.subMode == 2 && w.battle != null);
      assertEquals(3, GameState.currentSceneId);
   }

   /** From a new game: OK at the 石碑 and pick one of 阅读碑文/归隐江湖/离开. */
   private static MapScreen readTheStone(int downs) throws Exception {
      MapScreen w = newGame();
      walk(Game.RIGHT, () -> leader().x >= 236);
      Game.press(Game.FIRE);
      fireUntilText(w, "阅读碑文/归隐江湖/离开");
      Game.press(Game.DOWN, downs);
      Game.press(Game.FIRE);
      return w;
   }

   @Test
   public void aChapterCardScrollsAndGoesOnWithTheScript() throws Exception {
      MapScreen w = readTheStone(0); // 显示章节,1
      Game.waitFor(() -> w.state == 4 && w.chapterMenu != null);
      Chapter card = w.chapterMenu;
      int x = leader().x;
      assertEquals("第一章　初入江湖", card.lines[0]);
      int textY = card.textY;
      Game.waitFor(() -> card.textY < textY);
      Game.press(Game.FIRE); // too early: the card goes on
      assertSame(card, w.chapterMenu);
      Game.down(Game.FIRE); // held, it scrolls fast
      // The card is done once its text top sits above contentRect[1] by the height of all its
      // lines: with 3 lines of height 20 and contentRect[1] at 40, textY must fall below -20.
      Game.waitFor(() -> card.textY < card.contentRect[1] - card.lines.length * TextUtil.lineHeight);
      Game.up(Game.FIRE);
      Game.press(Game.FIRE);
      ready(w);
      assertNull(w.chapterMenu);
      assertEquals(2, GameState.currentSceneId);
      assertEquals(x, leader().x); // the same scene again, the party where it stood
      assertEquals(240, leader().y);
   }

   @Test
   public void anEndingStoryScrollsAndEndsAtTheCover() throws Exception {
      MapScreen w = readTheStone(1); // 游戏结局,1
      // w.state 3 is the ending story; menuChoice 1 matches the second option chosen at the 石碑.
      Game.waitFor(() -> w.state == 3);
      assertEquals(1, w.menuChoice);
      assertTrue(((String[]) Game.field(w, "storyLines"))[0].startsWith("少侠从此归隐山林"));
      Game.press(Game.FIRE); // speeds the story up
      // storyDone is private and read by reflection; once it is set, the next FIRE ends the game
      // at the cover (canvas state 3).
      Game.waitFor(() -> (Boolean) Game.field(w, "storyDone"));
      Game.press(Game.FIRE);
      Game.waitFor(() -> GameCanvas.state == 3 && GameCanvas.instance.menu != null);
   }

   @Test
   public void aChoiceRunsItsConditionalBlock() throws Exception {
      MapScreen w = newGame();
      besideTheElder(w);
      Game.press(Game.FIRE);
      fireUntilText(w, "出发/再等等");
      // The elder is taken from the running event before 出发, so the emote's owner can be compared
      // with him.
      Role elder = w.worldState.currentEvent.role;
      Game.press(Game.FIRE); // 出发: 显示表情, 对话, 加入任务 2, 战斗 3
      // The emote shows on the overlay within 2 seconds, before the talk, and its parent must be
      // the elder.
      Game.waitFor(() -> w.overlay.items != null, 2000);
      assertSame(elder, ((FloatingItem) w.overlay.items[0]).parent);
      Game.waitFor(() -> w.dialogOpen);
      assertEquals("少侠", Game.field(w.dialog, "speakerName"));
      assertNotNull(Game.field(w.dialog, "portrait"));
      while (w.dialogOpen) {
         Game.press(Game.FIRE);
      }
      // After the last page the battle opens in subMode 2, and task 2 has already been added.
      Game.waitFor(() -> w.subMode == 2 && w.battle != null);
      assertTrue(TextUtil.contains(GameState.taskIds, 2));
      assertTrue(w.worldState.running); // the block waits for the battle's result
   }

   @Test
   public void theInnkeepersRestHealsThePartyOvernight() throws Exception {
      MapScreen w = newGame();
      walkUntilBlocked(Game.DOWN); // 掌柜
      assertEquals(4, w.target.roleId);
      // stats[3] is the HP that the rest must bring back to getMaxHp().
      leader().stats[3] = 1;
      Game.press(Game.FIRE);
      fireUntilText(w, "买药品/买杂货/卖道具/住店/离开");
      // Three DOWN presses move from 买药品 to 住店, the fourth of five options.
      Game.press(Game.DOWN, 3);
      Game.press(Game.FIRE); // 住店: 休息
      Game.waitFor(() -> w.sleeping);
      Game.waitFor(() -> !w.worldState.running);
      assertEquals(leader().getMaxHp(), leader().stats[3]);
   }

   @Test
   public void failedConditionsSkipTheirBlocksAndCommentsAndUnknownCommandsAreSkipped() throws Exception {
      MapScreen w = newGame();
      int money = GameState.money;
      ScriptTask task = new ScriptTask();
      task.id = 40;
      task.scripts = new String[][] {
         {"有道具", "99"}, {"{"}, {"获取道具", "10", "1"}, {"有道具", "1"}, {"{"}, {"获取道具", "18", "1"}, {"}"}, {"}"},
         {"/*"}, {"获取道具", "23", "1"}, {"*/"},
         {"无道具", "99", "获取道具", "28", "1"},
         {"未知命令", "1"},
         {"金钱数量", "大于", "-1"}, {"{"}, {"改变金钱", "7"}, {"}"}};
      // Started directly, with no map trigger; the wait returns once the script has finished.
      w.worldState.startEvent(task);
      Game.waitFor(() -> !w.worldState.running);
      assertEquals(0, GameState.countItem(10));
      assertEquals(0, GameState.countItem(18));
      assertEquals(0, GameState.countItem(23));
      assertEquals(1, GameState.countItem(28));
      assertEquals(money + 7, GameState.money);
      assertTrue(GameState.hasFlag(40)); // a non-looping event is marked as run
   }
}
