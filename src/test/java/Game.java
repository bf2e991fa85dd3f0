import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet the way MicroEmulator does, in this JVM, and presses keys on its canvas. */
final class Game {
   /**
    * These are the negative key codes the emulator's keypad sends. Digits, '#' and '*' are passed
    * to press() as their characters.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

   /** Starts the MIDlet once per JVM (later calls go back to the cover) and waits for the cover menu. */
   static void start() throws Exception {
      // The MIDlet is started once per JVM. Later tests reuse it, so whatever an earlier test left
      // is reset here instead.
      if (GameCanvas.instance == null) {
         Headless.main(new String[]{"--usesystemclassloader", "Main"});
      } else if (GameCanvas.state != 3 && GameCanvas.state != 1) {
         GameCanvas.instance.dialogShown = false; // back to the cover as 离开游戏 does
         Main.self.showCover();
         MapScreen.autoMove = false;
         GameState.resetState();
         GameMenu.resetList();
      }
      // GameCanvas.instance and state are set on the MIDlet's own threads, so they are polled
      // rather than read once.
      waitFor(() -> GameCanvas.instance != null && (GameCanvas.state == 1 || GameCanvas.state == 3));
      if (GameCanvas.state == 1) {
         press(RIGHT_SOFT); // the sound prompt: no sound
      }
      waitFor(() -> GameCanvas.state == 3 && GameCanvas.instance.menu != null
            && intField(GameCanvas.instance.menu, "state") == 3);
   }

   /** From the cover: 初涉江湖, the opening story (held FIRE scrolls it fast), a key, then the first map. */
   static MapScreen newGame() throws Exception {
      start();
      press(FIRE);
      down(FIRE);
      waitFor(() -> GameCanvas.state == 5 || intField(GameCanvas.instance.menu, "state") == 8);
      up(FIRE);
      // The held FIRE either reached the map (state 5) or stopped at menu state 8, which waits for
      // one more key.
      if (GameCanvas.state != 5) {
         press(FIRE);
      }
      waitForMap();
      return GameCanvas.instance.world;
   }

   /** Waits until the world shows its map with no screen over it. */
   static void waitForMap() throws Exception {
      waitFor(() -> GameCanvas.state == 5 && GameCanvas.instance.world != null && GameCanvas.instance.world.state == 2
            && GameCanvas.instance.world.subMode == 0 && GameState.partyRoles != null && GameState.partyRoles[0] != null);
   }

   /** A key goes down the way the emulator's keypad sends it: through the display's event queue. */
   static void down(int key) throws Exception {
      MIDletBridge.getMIDletAccess(Main.self).getDisplayAccess().keyPressed(key);
      sync();
   }

   static void up(int key) throws Exception {
      if (MIDletBridge.getMIDletContext(Main.self) == null) {
         return; // the MIDlet has ended: the key goes nowhere
      }
      MIDletBridge.getMIDletAccess(Main.self).getDisplayAccess().keyReleased(key);
      sync();
   }

   /** Waits until the display's event queue has handled everything sent before. */
   static void sync() throws Exception {
      // A task queued with callSerially runs after every event sent before it, so its running
      // means the queue has drained.
      final Object done = new Object();
      final boolean[] ran = new boolean[1];
      // The lock is held across callSerially, so the task cannot notify before the wait below has
      // released the lock.
      synchronized (done) {
         Display.getDisplay(Main.self).callSerially(() -> {
            synchronized (done) {
               ran[0] = true;
               done.notifyAll();
            }
         });
         // After 5 s this gives up without failing, so a stuck queue only slows the test down.
         long end = System.currentTimeMillis() + 5000;
         while (!ran[0] && System.currentTimeMillis() < end) {
            done.wait(100);
         }
      }
   }

   /**
    * The pauses give the game's own loop time to see the key first down and then up.
    */
   static void press(int key) throws Exception {
      down(key);
      pause(60);
      up(key);
      pause(120);
   }

   static void press(int key, int times) throws Exception {
      for (int i = 0; i < times; i++) {
         press(key);
      }
   }

   /** Holds a key down for the given time (walking, fast scrolling). */
   static void hold(int key, int millis) throws Exception {
      down(key);
      pause(millis);
      up(key);
      pause(100);
   }

   /** Reads a field of the game's own state, private ones too. */
   static Object field(Object owner, String name) throws Exception {
      // getDeclaredField looks only at the owner's own class, so a field declared in a superclass
      // throws NoSuchFieldException.
      java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
   }

   static int intField(Object owner, String name) throws Exception {
      // Any Number field works (byte, short, int, long); a field of another type throws
      // ClassCastException.
      return ((Number) field(owner, name)).intValue();
   }

   static void pause(int millis) throws InterruptedException {
      Thread.sleep(millis);
   }

   static void waitFor(Callable<Boolean> condition) throws Exception {
      waitFor(condition, 20000);
   }

   static void waitFor(Callable<Boolean> condition, int millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         Boolean ok;
         try {
            ok = condition.call();
         } catch (NullPointerException e) {
            ok = Boolean.FALSE;
         }
         // A null result counts as false.
         if (ok != null && ok.booleanValue()) {
            return;
         }
         Thread.sleep(50);
      }
      throw new AssertionError("timed out waiting for the game");
   }
}
