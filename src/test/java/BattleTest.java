/*
 * JUnit tests that play the real game with key presses through the Game helpers. Each one starts a
 * new game and reaches either the scripted fight from the village chief or a random encounter
 * outside the village. The tests then set fighter stats directly, to remove dodging, make enemies
 * harmless or make the party lose, and reseed GameCanvas.random so that rolls come out fixed.
 * Helpers wait on BattleScreen's phase and menuMode to know when input is expected again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {
   /**
    * 57 is the key code Canvas.KEY_NUM9 uses, and it switches auto battle on in
    * autoBattleFightsUntilAKeyStopsIt.
    */
   private static final int NINE = 57;

   /** Back to the cover, leaving the last game as 离开游戏 does, and a new game. */
   private static MapScreen newGame() throws Exception {
      Game.start();
      GameState.resetState();
      // Automatic walking is turned off so that only the test's keys move the party.
      MapScreen.autoMove = false;
      return Game.newGame();
   }

   /** New game, 村长, 出发: the scripted fight with enemy 3. */
   private static BattleScreen chiefFight() throws Exception {
      MapScreen world = newGame();
      // Holding UP for 1500 ms walks to the chief. Up to 10 FIRE presses then read his talk until
      // a fight starts or is pending.
      Game.hold(Game.UP, 1500);
      for (int i = 0; i < 10 && world.battle == null && !world.encounterPending; i++) {
         Game.press(Game.FIRE);
      }
      return loaded(world);
   }

   /** New game, walk right into 村外 and back and forth until an encounter. */
   private static BattleScreen randomFight() throws Exception {
      MapScreen world = newGame();
      Game.down(Game.RIGHT);
      // Walks right into scene 3, then waits until the hero is back near the left edge and the map
      // is ready for input.
      Game.waitFor(() -> GameState.currentSceneId == 3);
      Game.up(Game.RIGHT);
      Game.waitFor(() -> GameState.partyRoles[0].x < 100);
      Game.waitForMap();
      // Walks back and forth, up to 40 legs: each leg ends at x above 200 or below 60, at an
      // encounter, or after 5 seconds.
      for (int i = 0; i < 40 && world.battle == null && !world.encounterPending; i++) {
         final boolean right = i % 2 == 0;
         Game.down(right ? Game.RIGHT : Game.LEFT);
         Game.waitFor(() -> world.encounterPending || world.battle != null
               || (right ? GameState.partyRoles[0].x > 200 : GameState.partyRoles[0].x < 60), 5000);
         Game.up(right ? Game.RIGHT : Game.LEFT);
      }
      // the loading screen may draw one tip before the enemies are counted: with seed 17 both draws give 2 enemies
      GameCanvas.random.setSeed(17);
      return loaded(world);
   }

   private static BattleScreen loaded(MapScreen world) throws Exception {
      // State 1 means the battle has finished loading its fighters.
      Game.waitFor(() -> world.battle != null && world.battle.state == 1);
      BattleScreen b = world.battle;
      for (int i = 0; i < b.fighters.length; i++) {
         b.fighters[i].role.stats[8] = 0; // no dodging
      }
      waitInput(b);
      return b;
   }

   private static void waitInput(BattleScreen b) throws Exception {
      // Input is expected when the battle is in phase 1, the command menu (menuMode 0) is open and
      // no message is shown.
      Game.waitFor(() -> b.phase == 1 && b.menuMode == 0 && !GameCanvas.instance.dialogShown, 30000);
   }

   /** Makes the enemies harmless (each hit does the minimum 1) and sturdy. */
   private static void tame(BattleScreen b) {
      for (int i = 0; i < b.fighters.length; i++) {
         // Per the assertions below, stats[0] of an enemy role is its HP, which the tests compare
         // with 5000.
         b.fighters[i].role.stats[2] = 0;
         b.fighters[i].role.stats[0] = b.fighters[i].role.stats[1] = 5000;
      }
   }

   private static void select(int command) throws Exception {
      // The command menu has 5 entries and wraps around: with the cursor at 3, command 1 takes
      // (1-3+5)%5 = 3 presses, 3→4→0→1.
      Game.press(Game.DOWN, (command - GameCanvas.instance.world.battle.cursorOffset + 5) % 5);
      Game.press(Game.FIRE);
   }

   /** Every member still standing attacks; waits until the round is over. */
   private static void attackRound(BattleScreen b) throws Exception {
      for (int i = b.currentPlayer; i < b.playerTurnOrder.length; i++) {
         // One FIRE picks Attack and the second confirms the default target, for each member still
         // to choose.
         Game.press(Game.FIRE);
         Game.press(Game.FIRE);
      }
      // First waits for the round to begin, then for input to return or a result phase (4 or
      // above).
      Game.waitFor(() -> b.phase != 1 || b.menuMode != 0);
      Game.waitFor(() -> b.phase == 1 && b.menuMode == 0 && !GameCanvas.instance.dialogShown || b.phase >= 4, 30000);
   }

   /** Reads the result pages to the end and waits for the map. */
   private static void readPages(MapScreen world) throws Exception {
      // At most 20 presses, so a result that never closes fails the assertion instead of looping.
      for (int i = 0; i < 20 && world.battle != null; i++) {
         Game.press(Game.FIRE);
      }
      assertNull(world.battle);
   }

   @Test
   public void attackMovesOverLivingEnemiesAndHits() throws Exception {
      BattleScreen b = randomFight();
      assertEquals(2, b.enemyCount);
      tame(b);
      Role hero = b.players[0];
      select(0);
      assertEquals(1, b.menuMode);
      // Enemies appear in targetQueue as 10 and 11, after the party's 0 and 1.
      assertEquals(10, hero.targetQueue[0]);
      Game.press(Game.DOWN);
      assertEquals(11, hero.targetQueue[0]);
      Game.press(Game.DOWN); // wraps round
      assertEquals(10, hero.targetQueue[0]);
      Game.press(Game.UP);
      assertEquals(11, hero.targetQueue[0]);
      Game.press(Game.FIRE);
      assertEquals(1, b.currentPlayer);
      select(0);
      Game.press(Game.DOWN);
      // Enemy 1 drops to 1 HP so that the hero's first hit fells it before 阿青 acts.
      b.fighters[1].role.stats[0] = 1;
      Game.press(Game.FIRE); // 阿青 aims at the same enemy, which 少侠 fells first: she hits the other one
      Game.waitFor(() -> b.phase == 2 || b.phase == 3);
      Game.waitFor(() -> hasFloat(b, "-"));
      waitInput(b);
      assertEquals(0, b.fighters[1].role.stats[0]);
      assertTrue(b.fighters[0].role.stats[0] < 5000);
      select(0);
      Game.press(Game.DOWN); // the fallen enemy is passed over
      assertEquals(10, hero.targetQueue[0]);
      Game.press(Game.DOWN);
      assertEquals(10, hero.targetQueue[0]);
   }

   /** The message the game shows. */
   private static String message() throws Exception {
      assertTrue(GameCanvas.instance.dialogShown);
      // Game.field reads the canvas's private dialog text.
      String[] lines = ((ScrollText) Game.field(GameCanvas.instance, "dialogText")).lines;
      return lines[0];
   }

   private static boolean hasFloat(BattleScreen b, String prefix) throws Exception {
      java.util.Vector floats = (java.util.Vector) Game.field(b, "floats");
      for (int i = 0; i < floats.size(); i++) {
         if (((FloatingText) floats.elementAt(i)).text.startsWith(prefix)) {
            return true;
         }
      }
      return false;
   }

   @Test
   public void skillsRefuseOnCooldownAndLowMpThenApply() throws Exception {
      BattleScreen b = chiefFight();
      tame(b);
      Role hero = b.players[0];
      Role qing = b.players[1];
      select(1);
      assertEquals(2, b.menuMode);
      // A cooldown of 2 must refuse the skill and keep the skill menu open (menuMode 2).
      hero.skillBooks[0].cooldown = 2;
      Game.press(Game.FIRE);
      assertEquals("该技能冷冻2回合", message());
      assertEquals(2, b.menuMode);
      Game.press(Game.RIGHT_SOFT); // closes the message
      hero.skillBooks[0].cooldown = 0;
      // stats[5] is the MP that the skill cost is taken from, as the check for 50 - cost shows.
      hero.stats[5] = 0;
      Game.press(Game.FIRE);
      assertEquals("MP不够", message());
      assertEquals(2, b.menuMode);
      Game.press(Game.RIGHT_SOFT);
      hero.stats[5] = 50;
      int cost = BattleScreen.getSkillCost(hero, hero.skillBooks[0]);
      Game.press(Game.FIRE);
      assertEquals(3, b.menuMode);
      assertArrayEquals(new byte[]{10}, hero.targetQueue);
      Game.press(Game.FIRE);
      assertEquals(1, b.currentPlayer);
      // The hero's HP is set to 50, so the party heal must bring it above 60.
      hero.stats[3] = 50;
      select(1); // 阿青: 清心普善咒 on the whole party
      Game.press(Game.FIRE);
      assertArrayEquals(new byte[]{0, 1}, qing.targetQueue);
      Game.press(Game.FIRE);
      waitInput(b);
      assertEquals(50 - cost, hero.stats[5]);
      assertTrue(b.fighters[0].role.stats[0] < 5000);
      assertTrue(hero.stats[3] > 60);
   }

   @Test
   public void itemsApplyThroughUseItem() throws Exception {
      BattleScreen b = chiefFight();
      tame(b);
      Role qing = b.players[1];
      // 阿青 is at 10 HP, so the potion must lift her above 100.
      qing.stats[3] = 10;
      int before = GameState.countItem(1);
      select(2);
      assertEquals(4, b.menuMode);
      assertEquals(1, b.itemIds[b.itemCursor]); // 金创药
      Game.press(Game.FIRE);
      assertEquals(5, b.menuMode);
      // DOWN moves the item's target from the hero (0) to 阿青 (1).
      Game.press(Game.DOWN);
      assertArrayEquals(new byte[]{1}, b.players[0].targetQueue);
      Game.press(Game.FIRE);
      assertEquals(1, b.currentPlayer);
      select(0);
      Game.press(Game.FIRE);
      waitInput(b);
      assertEquals(before - 1, GameState.countItem(1));
      assertTrue(qing.stats[3] > 100);
   }

   @Test
   public void battleShopSellsAtTheBattlePriceAndStoryFightsRefuseIt() throws Exception {
      BattleScreen b = randomFight();
      MapScreen world = GameCanvas.instance.world;
      int money = GameState.money;
      int count = GameState.countItem(1);
      select(3);
      assertEquals(6, b.menuMode);
      Game.press(Game.FIRE);
      Game.press(Game.FIRE); // 一共 n，是否购买？
      Game.press(Game.FIRE);
      assertEquals(count + 1, GameState.countItem(1));
      assertEquals(money - 24, GameState.money); // 20 + 20 %
      Game.waitFor(() -> !GameCanvas.instance.dialogShown);
      // Two presses back out of the shop to the command menu, which leaves no trade menu open.
      Game.press(Game.RIGHT_SOFT);
      Game.press(Game.RIGHT_SOFT);
      assertEquals(0, b.menuMode);
      assertNull(world.tradeMenu);
      world.worldState.storyBattle = true; // as 剧情战斗 sets it
      select(3);
      assertEquals("抱歉，此战斗不能进商店", message());
      assertEquals(0, b.menuMode);
      assertNull(world.tradeMenu);
      world.worldState.storyBattle = false;
   }

   @Test
   public void escapeFollowsTheSpeedRollAndScriptedFightsRefuseIt() throws Exception {
      BattleScreen b = randomFight();
      MapScreen world = GameCanvas.instance.world;
      tame(b);
      for (int i = 0; i < b.fighters.length; i++) {
         b.fighters[i].role.stats[6] = 1000; // faster than the party: 33 %
      }
      world.worldState.mustLose = true; // as 必败战斗 sets it
      select(4);
      // The refusal keeps the same member on the command menu.
      assertEquals("逃跑无效", message());
      assertEquals(1, b.phase);
      assertEquals(0, b.currentPlayer);
      world.worldState.mustLose = false;
      Game.waitFor(() -> !GameCanvas.instance.dialogShown);
      GameCanvas.random.setSeed(17); // rolls 43: above 33, fails
      Game.press(Game.FIRE);
      assertEquals("逃跑失败", message());
      // The failed escape uses up the hero's turn (actState 3) and the round goes on.
      assertEquals(3, b.players[0].actState);
      assertNotEquals(1, b.phase);
      waitInput(b);
      for (int i = 0; i < b.fighters.length; i++) {
         b.fighters[i].role.stats[6] = 0; // the party is faster: 66 %
      }
      GameCanvas.random.setSeed(17); // 43 again: gets away
      select(4);
      Game.waitForMap();
      assertNull(world.battle);
      // Escaping sets no result (0) and leaves the party in scene 3.
      assertEquals(0, world.worldState.resultId);
      assertEquals(3, GameState.currentSceneId);

      BattleScreen scripted = chiefFight();
      tame(scripted);
      select(4);
      assertEquals("逃跑无效", message());
      // The scripted fight refuses escape even without mustLose, and the turn is still used up.
      assertEquals(3, scripted.players[0].actState);
      waitInput(scripted);
      assertSame(scripted, GameCanvas.instance.world.battle);
   }

   @Test
   public void backKeyReturnsToThePreviousMemberAndStunnedMembersAreSkipped() throws Exception {
      BattleScreen b = chiefFight();
      tame(b);
      select(0);
      Game.press(Game.FIRE);
      assertEquals(1, b.currentPlayer);
      assertEquals(1, b.actorIndex);
      Game.press(Game.RIGHT_SOFT);
      assertEquals(0, b.currentPlayer);
      assertEquals(0, b.actorIndex);
      // Marked as stunned for one turn: FIRE moves on to 阿青 at once, and the round clears the
      // counter.
      b.players[0].skipTurns = 1;
      Game.press(Game.FIRE);
      assertEquals(1, b.currentPlayer);
      int hp = b.fighters[0].role.stats[0];
      attackRound(b);
      assertEquals(0, b.players[0].skipTurns);
      assertTrue(b.fighters[0].role.stats[0] < hp);
   }

   @Test
   public void autoBattleFightsUntilAKeyStopsIt() throws Exception {
      BattleScreen b = chiefFight();
      tame(b);
      Game.press(NINE);
      assertTrue(b.autoBattle);
      int[] hits = new int[1];
      int[] last = {b.fighters[0].role.stats[0]};
      Game.waitFor(() -> {
         // While auto battle runs, the command phase never waits for input.
         assertNotEquals(1, b.phase);
         if (b.fighters[0].role.stats[0] != last[0]) {
            last[0] = b.fighters[0].role.stats[0];
            hits[0]++;
         }
         // Counts changes in the enemy's HP as hits.
         return hits[0] >= 5; // three rounds begun, two members each
      });
      Game.press(Game.FIRE);
      // The key clears the request at once; autoBattle itself is off by the next input.
      assertFalse(b.autoRequested);
      waitInput(b);
      assertFalse(b.autoBattle);
   }

   @Test
   public void victoryShowsTheRewardsAndTheScriptContinuesWithResult1() throws Exception {
      BattleScreen b = chiefFight();
      MapScreen world = GameCanvas.instance.world;
      b.fighters[0].role.stats[0] = 1;
      Role hero = b.players[0];
      hero.stats[1] = 250; // 350 exp after the fight: level 2 (100), level 3 (200), 50 left
      int money = GameState.money;
      attackRound(b);
      assertEquals(4, b.phase);
      assertArrayEquals(new String[][]{{"战斗胜利", "获得经验100", "获得银两80", "少侠升到2级", "少侠升到3级"},
            {"阿青升到2级", "", "", "", ""}}, b.pages);
      // For the hero stats[0] is the level, stats[1] the experience left over, and stats[2] is 300
      // after two level-ups.
      assertEquals(3, hero.stats[0]);
      assertEquals(50, hero.stats[1]);
      assertEquals(300, hero.stats[2]);
      assertEquals(hero.getMaxHp(), hero.stats[3]);
      assertEquals(money + 80, GameState.money);
      Game.press(Game.FIRE, 9); // every line of both pages shows before the fight ends
      assertEquals(1, b.pageIndex);
      assertEquals(4, b.lineIndex);
      assertSame(b, world.battle);
      readPages(world);
      // A win gives result 1, which the chief's script goes on with.
      assertEquals(1, world.worldState.resultId);
      Game.waitFor(() -> world.dialogOpen); // 多谢少侠！
      for (int i = 0; i < 10 && world.dialogOpen; i++) {
         Game.press(Game.FIRE);
      }
      Game.waitFor(() -> GameState.countItem(8) == 1); // 琴谱
   }

   /** Leaves the party at 1 HP against hard-hitting enemies and fights until it falls. */
   private static void lose(BattleScreen b) throws Exception {
      for (int i = 0; i < b.fighters.length; i++) {
         // Enemies hit hard and survive, and the party starts at 1 HP; up to 10 rounds are fought
         // until phase 5 (defeat).
         b.fighters[i].role.stats[2] = 1000;
         b.fighters[i].role.stats[0] = b.fighters[i].role.stats[1] = 5000;
      }
      for (int i = 0; i < b.players.length; i++) {
         b.players[i].stats[3] = 1;
      }
      for (int i = 0; i < 10 && b.phase != 5; i++) {
         attackRound(b);
      }
      assertEquals(5, b.phase);
   }

   @Test
   public void defeatRevivesAtTheRevivePointOrContinuesTheScriptWithResultMinus1() throws Exception {
      BattleScreen b = randomFight();
      MapScreen world = GameCanvas.instance.world;
      lose(b);
      readPages(world);
      // Losing a random fight revives the party in scene 2 at (160, 240) with 20 HP each.
      Game.waitFor(() -> GameState.currentSceneId == 2 && world.state == 2 && world.subMode == 0);
      Game.waitForMap();
      assertEquals(160, GameState.partyRoles[0].x);
      assertEquals(240, GameState.partyRoles[0].y);
      assertEquals(20, GameState.partyRoles[0].stats[3]);
      assertEquals(20, GameState.partyRoles[1].stats[3]);

      BattleScreen scripted = chiefFight();
      MapScreen world2 = GameCanvas.instance.world;
      lose(scripted);
      readPages(world2);
      // Losing the scripted fight gives result -1, and the script continues with the chief's
      // reply.
      assertEquals(-1, world2.worldState.resultId);
      Game.waitFor(() -> world2.dialogOpen); // 少侠还需多加历练。
      assertEquals(208, GameState.partyRoles[0].y);
      assertEquals(20, GameState.partyRoles[0].stats[3]);
   }

   @Test
   public void reviveItemRefusesTheLivingAndRaisesTheFallen() throws Exception {
      BattleScreen b = chiefFight();
      tame(b);
      Role qing = b.players[1];
      // 阿青 is fallen, so the next round leaves her out of the turn order.
      qing.stats[3] = 0;
      attackRound(b); // the next round asks only 少侠
      assertArrayEquals(new byte[]{0}, b.playerTurnOrder);
      select(2);
      Game.press(Game.DOWN, 2);
      assertEquals(3, b.itemIds[b.itemCursor]); // 还魂丹
      Game.press(Game.FIRE);
      Game.press(Game.FIRE); // on 少侠, who stands
      assertEquals("抱歉，活人不可用该道具", message());
      assertEquals(5, b.menuMode);
      Game.waitFor(() -> !GameCanvas.instance.dialogShown);
      Game.press(Game.DOWN); // the fallen can be chosen for items
      assertArrayEquals(new byte[]{1}, b.players[0].targetQueue);
      // The enemy loses its turn so that it cannot strike the revived 阿青 again.
      b.fighters[0].role.skipTurns = 1; // the enemy stays still this round
      Game.press(Game.FIRE);
      waitInput(b);
      // The revive item restores half of max HP and uses the only one carried.
      assertEquals(qing.getMaxHp() * 50 / 100, qing.stats[3]);
      assertEquals(0, GameState.countItem(3));
   }

   @Test
   public void aScriptedFightWithNoEnemiesOnAQuietMapIsWonAtOnce() throws Exception {
      MapScreen world = newGame();
      // A bare fight command with no enemies is won at once with 0 experience.
      world.startBattleFromArgs(new String[]{"战斗"}, 1); // as EventScript runs a bare 战斗
      Game.waitFor(() -> world.battle != null && world.battle.phase == 4);
      assertEquals(0, world.battle.enemyCount);
      assertEquals("获得经验0", world.battle.pages[0][1]);
      readPages(world);
      Game.waitForMap();
   }
}
