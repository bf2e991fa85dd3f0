/*
 * Drives the whole game headlessly through the emulator, from start-up through the cover menu, a
 * new game, continuing a save, help and about, pause, leaving and an ending, to quit. Every job
 * shares one MIDlet and the static state in GameCanvas and GameState. NAME_ASCENDING therefore
 * matters: job1 must start the emulator, job3New sorts before job3b ('N' before 'b'), and job9
 * ends the MIDlet last. The helpers read private menu fields through Game.field and Game.intField,
 * so each job can check which item or screen is current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Jobs from start-up to the map and back (one MIDlet for the class: start-up runs first, quit last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

   @Test
   public void job1StartUpShowsTheLogoThenTheSoundPromptThenTheCover() throws Exception {
      // Starts the emulator on the MIDlet class Main; no other job starts it, so this job must run
      // first.
      Headless.main(new String[]{"--usesystemclassloader", "Main"});
      // Canvas state 1 is the logo splash, as the following asserts on splashScreen confirm.
      Game.waitFor(() -> GameCanvas.state == 1);
      DataSet logo = GameCanvas.instance.splashScreen;
      assertEquals("/movie/logo.gf", logo.names[0]);
      assertTrue(logo.visited[0]);
      assertNotNull(logo.image);
      assertEquals(1, logo.logoIndex);
      // LEFT_SOFT answers the sound prompt with yes, so soundEnabled becomes true.
      Game.press(Game.LEFT_SOFT);
      assertTrue(Settings.soundEnabled);
      // State 3 on both the canvas and the menu is the cover; later jobs return to it.
      Game.waitFor(() -> GameCanvas.state == 3 && Game.intField(GameCanvas.instance.menu, "state") == 3);
      assertNull(GameCanvas.instance.splashScreen);
   }

   @Test
   public void job2LeftAndRightCycleTheCoverMenu() throws Exception {
      Game.start();
      String[] seen = new String[5];
      // Five RIGHT presses end back on 初涉江湖, so the cover holds five items and wraps around.
      for (int i = 0; i < 5; i++) {
         Game.press(Game.RIGHT);
         seen[i] = selectedItem();
      }
      org.junit.Assert.assertArrayEquals(new String[]{"再续情缘", "游戏帮助", "关于我们", "归隐山林", "初涉江湖"}, seen);
      // LEFT from 初涉江湖 wraps backwards to the last item.
      Game.press(Game.LEFT);
      assertEquals("归隐山林", selectedItem());
      // showCover rebuilds the item list, so the extra item appears only after it is called.
      Config.addMenu = "更多游戏"; // sms.bin addMenu=更多游戏
      try {
         Main.self.showCover();
         Game.start();
         Game.press(Game.LEFT, 2);
         assertEquals("更多游戏", selectedItem());
      } finally {
         Config.addMenu = null;
         Main.self.showCover();
      }
   }

   @Test
   public void job3NewGameScrollsTheStoryLoadsWithATipAndPlacesThePartyOnTheFirstMap() throws Exception {
      choose("初涉江湖");
      Game.press(Game.FIRE);
      MenuScreen menu = GameCanvas.instance.menu;
      // Menu state 7 is the scrolling story text.
      assertEquals(7, Game.intField(menu, "state"));
      // Holding DOWN speeds the scroll to 10 and releasing it drops back to 2; each pause gives
      // the frame loop time to see the key change.
      Game.down(Game.DOWN);
      Game.pause(150);
      assertEquals(10, Game.intField(menu, "scrollSpeed"));
      Game.up(Game.DOWN);
      Game.pause(150);
      assertEquals(2, Game.intField(menu, "scrollSpeed"));
      // Holding FIRE skips the story to state 8; it is released and pressed again to begin
      // loading.
      Game.down(Game.FIRE);
      Game.waitFor(() -> Game.intField(menu, "state") == 8);
      Game.up(Game.FIRE);
      Game.down(Game.FIRE);
      assertEquals(1, GameCanvas.instance.world.state); // the loading screen
      String[] tip = null; // painted if the loading outlasts a frame
      // Polls every 5 ms until the loading task is gone, keeping the last tip it showed; if
      // loading finishes within a frame, tip stays null.
      for (LoadingTask l; (l = GameCanvas.instance.world.loadingScreen) != null; Thread.sleep(5)) {
         Object shown = Game.field(l, "messages");
         tip = shown != null ? (String[]) shown : tip;
      }
      Game.up(Game.FIRE);
      Game.waitForMap();
      // The tip's lines, joined, must be one of the game's tip texts.
      assertTrue(tip == null || java.util.Arrays.asList(GameState.tips).contains(String.join("", tip)));
      Role leader = GameState.partyRoles[0];
      assertEquals(2, GameState.currentSceneId);
      assertEquals(160, leader.x);
      assertEquals(240, leader.y);
      assertEquals(2, GameState.partyRoles.length);
   }

   @Test
   public void job3bAnOpeningChapterCardSetByTheDataComesBeforeTheFirstMap() throws Exception {
      choose("初涉江湖");
      // Loading the scenes first means the game does not read s.bin again, so setting
      // defaultChapter by hand is not overwritten.
      GameState.loadScenes(); // s.bin is read once a game; from it, the opening chapter as if s.bin set defaultChapter=1
      GameState.defaultChapter = 1;
      Game.press(Game.FIRE);
      Game.down(Game.FIRE);
      Game.waitFor(() -> Game.intField(GameCanvas.instance.menu, "state") == 8);
      Game.up(Game.FIRE);
      Game.press(Game.FIRE);
      // World state 4 is the chapter card, whose title image is checked next.
      Game.waitFor(() -> GameCanvas.instance.world.state == 4);
      assertEquals("/gf/title1.png", Game.field(GameCanvas.instance.world.chapterMenu, "title"));
      // RIGHT_SOFT is pressed only after the popup animation has stopped.
      Game.waitFor(() -> !GameCanvas.instance.world.popup.isRunning());
      Game.press(Game.RIGHT_SOFT);
      Game.waitForMap();
      assertEquals(2, GameState.currentSceneId);
      assertEquals(160, GameState.partyRoles[0].x);
      // The chapter flag is cleared once the card has been shown, so later new games go straight
      // to the map.
      assertEquals(0, GameState.defaultChapter);
   }

   @Test
   public void job4ContinueListsTheSlotsRefusesAnEmptyOneAndLoadsASavedOne() throws Exception {
      newGame();
      Game.down(Game.UP);
      // Walks up from y 240 to 208 before saving, so the loaded position can be told apart from a
      // fresh start.
      Game.waitFor(() -> GameState.partyRoles[0].y == 208); // up to 村长
      Game.up(Game.UP);
      Role leader = GameState.partyRoles[0];
      int x = leader.x, y = leader.y;
      // Opens the game menu and walks to the save entry; the first record then asks for
      // confirmation in a dialog.
      Game.press(Game.LEFT_SOFT);
      Game.press(Game.LEFT);
      Game.press(Game.FIRE);
      Game.press(Game.FIRE); // 储存记录
      Game.press(Game.FIRE); // the first record
      assertTrue(GameCanvas.instance.dialogShown);
      Game.press(Game.FIRE);
      // Three RIGHT_SOFT presses back out of the menus to the map.
      Game.press(Game.RIGHT_SOFT, 3);
      Game.waitForMap();
      choose("再续情缘");
      Game.press(Game.FIRE);
      // Menu state 10 is the list of save slots.
      assertEquals(10, Game.intField(GameCanvas.instance.menu, "state"));
      // The second slot holds no save, so choosing it shows a dialog instead of loading.
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertTrue(GameCanvas.instance.dialogShown);
      assertEquals("没有存档数据", dialogLines()[0]);
      Game.press(Game.RIGHT_SOFT);
      assertFalse(GameCanvas.instance.dialogShown);
      // Back on the first slot, the save made above loads the walked-to x and y.
      Game.press(Game.UP);
      Game.press(Game.FIRE);
      Game.waitForMap();
      assertEquals(2, GameState.currentSceneId);
      assertEquals(x, GameState.partyRoles[0].x);
      assertEquals(y, GameState.partyRoles[0].y);
   }

   @Test
   public void job5HelpScrollsAboutPagesAndTheRightSoftKeyGoesBack() throws Exception {
      choose("游戏帮助");
      MenuScreen menu = GameCanvas.instance.menu;
      Game.press(Game.FIRE);
      // Menu state 4 is help; its text is built asynchronously, hence the wait for scrollText.
      assertEquals(4, Game.intField(menu, "state"));
      Game.waitFor(() -> Game.field(menu, "scrollText") != null);
      ScrollText help = (ScrollText) Game.field(menu, "scrollText");
      assertTrue(help.lineCount > 1);
      Game.press(Game.DOWN, 2);
      // Two DOWN presses move the cursor from 0 to 2; UP takes it back to 1.
      assertEquals(2, help.cursor);
      Game.press(Game.UP);
      assertEquals(1, help.cursor);
      Game.press(Game.RIGHT_SOFT);
      assertEquals(3, Game.intField(menu, "state"));
      choose("关于我们");
      Game.press(Game.FIRE);
      // Menu state 9 is about, paged through DrawUtil's page index.
      assertEquals(9, Game.intField(menu, "state"));
      Game.waitFor(() -> Game.field(menu, "aboutLines") != null);
      assertTrue(DrawUtil.pageCount > 1);
      Game.press(Game.RIGHT);
      assertEquals(1, DrawUtil.pageIndex);
      Game.press(Game.LEFT);
      assertEquals(0, DrawUtil.pageIndex);
      Game.press(Game.RIGHT_SOFT);
      assertEquals(3, Game.intField(menu, "state"));
   }

   @Test
   public void job7PauseShowsThePauseScreenAndAKeyResumesTheCover() throws Exception {
      choose("游戏帮助");
      org.microemu.MIDletAccess app = MIDletBridge.getMIDletAccess(Main.self);
      // A pause followed by a resume shows the pause screen, canvas state 7.
      app.pauseApp();
      app.startApp();
      assertEquals(7, GameCanvas.state);
      app.pauseApp(); // a second interruption on the pause screen keeps the screen to go back to
      // An unchanged frameTick over 200 ms shows that the frame loop is halted while paused.
      int tick = GameCanvas.instance.frameTick;
      Game.pause(200);
      assertEquals(tick, GameCanvas.instance.frameTick);
      app.startApp();
      assertEquals(7, GameCanvas.state);
      // Any key leaves the pause screen; RIGHT here does not move the cover selection.
      Game.press(Game.RIGHT);
      assertEquals(3, GameCanvas.state);
      assertEquals("游戏帮助", selectedItem());
      Game.waitFor(() -> GameCanvas.instance.frameTick > tick + 2);
   }

   @Test
   public void job8LeaveGameAndAnEndingGoBackToTheCover() throws Exception {
      newGame();
      Game.press(Game.LEFT_SOFT);
      Game.press(Game.LEFT);
      Game.press(Game.FIRE);
      // UP wraps from the first item of the game menu to 离开游戏.
      Game.press(Game.UP); // 离开游戏
      Game.press(Game.FIRE);
      assertEquals(3, GameCanvas.state);
      assertNull(GameCanvas.instance.world);
      newGame();
      Game.down(Game.RIGHT);
      // Walks right to x 232, where FIRE reaches the stone tablet.
      Game.waitFor(() -> GameState.partyRoles[0].x >= 232);
      Game.up(Game.RIGHT);
      Game.pause(100);
      MapScreen world = GameCanvas.instance.world;
      Game.press(Game.FIRE); // 石碑上刻着几行字。
      // Pages through up to six text dialogs until the choice dialog appears.
      for (int i = 0; i < 6; i++) { // the text, then the choice 阅读碑文/归隐江湖/离开
         Game.waitFor(() -> world.dialog != null);
         if (world.dialog.mode == PagedTextView.MODE_CHOICE) {
            break;
         }
         Game.press(Game.FIRE);
      }
      Game.press(Game.DOWN); // 归隐江湖
      Game.press(Game.FIRE);
      // World state 3 is the ending story; FIRE speeds it up, and once storyDone is set FIRE
      // returns to the cover.
      Game.waitFor(() -> world.state == 3);
      Game.press(Game.FIRE); // faster
      Game.waitFor(() -> (Boolean) Game.field(world, "storyDone"));
      Game.press(Game.FIRE);
      assertEquals(3, GameCanvas.state);
      assertNull(GameCanvas.instance.world);
   }

   @Test
   public void job9QuitEndsTheMidlet() throws Exception {
      choose("归隐山林");
      Game.press(Game.FIRE);
      // Quitting clears the canvas's running flag and the MIDlet context, and frames stop.
      assertFalse((Boolean) Game.field(GameCanvas.instance, "running"));
      assertNull(MIDletBridge.getMIDletContext(Main.self));
      int tick = GameCanvas.instance.frameTick;
      Game.pause(200);
      assertEquals(tick, GameCanvas.instance.frameTick);
   }

   private static String[] dialogLines() throws Exception {
      // The lines of the dialog the canvas is currently showing.
      return ((ScrollText) Game.field(GameCanvas.instance, "dialogText")).lines;
   }

   /** A new game from the cover, on the map once the fade-in is over (the game menu opens only then). */
   private static void newGame() throws Exception {
      choose("初涉江湖");
      // Game.newGame returns the map screen that the new game enters.
      MapScreen world = Game.newGame();
      Game.waitFor(() -> !world.popup.isRunning());
   }

   /** On the cover, RIGHT until the item is selected. */
   private static void choose(String item) throws Exception {
      Game.start();
      // Up to six RIGHT presses, enough to cycle the cover once; if the item is never found, the
      // assert fails.
      for (int i = 0; i < 6 && !item.equals(selectedItem()); i++) {
         Game.press(Game.RIGHT);
      }
      assertEquals(item, selectedItem());
   }

   private static String selectedItem() throws Exception {
      MenuScreen menu = GameCanvas.instance.menu;
      // Indexes the private item array by the private selected index.
      return ((String[]) Game.field(menu, "menuItems"))[Game.intField(menu, "selectedIndex")];
   }
}
