import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/** Starts the real MIDlet the way MicroEmulator does, in this JVM, and presses keys on its canvas. */
final class Game {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

   /** Starts the MIDlet once per JVM and waits for the cover menu. */
   static void start() throws Exception {
      if (GameCanvas.instance == null) {
         Headless.main(new String[]{"--usesystemclassloader", "Main"});
      }
      waitFor(() -> GameCanvas.instance != null && (GameCanvas.state == 1 || GameCanvas.state == 3));
      if (GameCanvas.state == 1) {
         press(RIGHT_SOFT); // the sound prompt: no sound
      }
      waitFor(() -> GameCanvas.state == 3 && GameCanvas.instance.menu != null
            && intField(GameCanvas.instance.menu, "state") == 3);
   }

   static void press(int key) throws Exception {
      GameCanvas.instance.keyPressed(key);
      pause(60);
      GameCanvas.instance.keyReleased(key);
      pause(120);
   }

   static void press(int key, int times) throws Exception {
      for (int i = 0; i < times; i++) {
         press(key);
      }
   }

   /** Holds a key down for the given time (walking, fast scrolling). */
   static void hold(int key, int millis) throws Exception {
      GameCanvas.instance.keyPressed(key);
      pause(millis);
      GameCanvas.instance.keyReleased(key);
      pause(100);
   }

   /** Reads a field of the game's own state, private ones too. */
   static Object field(Object owner, String name) throws Exception {
      java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
   }

   static int intField(Object owner, String name) throws Exception {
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
         if (ok != null && ok.booleanValue()) {
            return;
         }
         Thread.sleep(50);
      }
      throw new AssertionError("timed out waiting for the game");
   }
}
