/*
 * The application entry point. The constructor builds the canvas, loads settings and config, and
 * applies the "cid" and "sid" application properties and any canvas size override before choosing
 * the first screen and starting the canvas. The other methods switch GameCanvas.state between
 * screens: 2 logo, 1 sound setup, 3 menu, 5 world loading and 7 after a resume. The lifecycle
 * callbacks record the state that was interrupted in savedState.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {
   public static Display disp;
   GameCanvas canvas;
   public static Main self;
   boolean gameStarted;
   boolean loaded;
   byte loadSlot = 0;
   static boolean wasPaused = false;

   public Main() {
      self = this;
      disp = Display.getDisplay(this);
      this.canvas = new GameCanvas();
      Settings.load();
      Config.loadConfig();
      String cid = this.getAppProperty("cid");
      String sid = this.getAppProperty("sid");
      // A channel id from the properties replaces the configured one only when it is exactly two
      // characters.
      if (cid != null && cid.length() == 2) {
         Config.channelId = cid;
      }

      // A "sid" property takes precedence; only without it is the sub-channel file read.
      if (sid != null) {
         Config.subChannels = sid;
      } else {
         Config.loadSubChannels();
      }

      if (Settings.canvasSize != null) {
         if (Settings.canvasSize[0] > 0) {
            this.canvas.width = Settings.canvasSize[0];
         }

         if (Settings.canvasSize[1] > 0) {
            this.canvas.height = Settings.canvasSize[1];
         }

         // The size override is applied once and then dropped.
         Settings.canvasSize = null;
      }

      this.showLogo();
      this.canvas.start();
      disp.setCurrent(this.canvas);
   }

   public void showSoundSet() {
      GameCanvas.state = 1;
   }

   public void showLogo() {
      // A logo splash runs when either config or settings supply logo data; otherwise skipCover
      // chooses between the sound setup and the cover menu.
      if (Config.logo != null || Settings.logoData != null) {
         this.canvas.splashScreen = new DataSet();
         GameCanvas.state = 2;
      } else if (Settings.skipCover) {
         self.showSoundSet();
      } else {
         self.showCover();
      }

   }

   public void showCover() {
      // State stays 0 while the world, splash and image cache are released, and becomes 3 only
      // after the new menu has started.
      GameCanvas.state = 0;
      this.canvas.world = null;
      this.canvas.splashScreen = null;
      ImageLoader.clearCache();
      if (Settings.gcOnSwitch) {
         try {
            System.gc();
            Thread.sleep(200L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      this.canvas.menu = new MenuScreen();
      this.canvas.menu.start();
      GameCanvas.state = 3;
   }

   public void newGame() {
      this.canvas.menu = null;
      GameCanvas.state = 0;
      ImageLoader.clearCache();
      GameState.buildRecordInfo();
      // The world and its resource tables are built only once; later calls reuse the existing
      // MapScreen.
      if (GameCanvas.instance.world == null) {
         try {
            Thread.sleep(200L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         GameCanvas.instance.world = new MapScreen();
         GameState.loadResourceTables();
      }

      // Once this is set, Chapter no longer overwrites the scene id and map index when jumping
      // scenes.
      this.gameStarted = true;
      this.canvas.world.startLoading();
      GameCanvas.state = 5;
   }

   public void continueGame() {
      GameCanvas.state = 0;
      this.canvas.menu = null;
      ImageLoader.clearCache();
      // Same as newGame except that record info is not rebuilt and gameStarted is left unchanged.
      if (GameCanvas.instance.world == null) {
         try {
            Thread.sleep(200L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         GameCanvas.instance.world = new MapScreen();
         GameState.loadResourceTables();
      }

      this.canvas.world.startLoading();
      GameCanvas.state = 5;
   }

   protected void startApp() {
      if (this.canvas != null) {
         disp.setCurrent(this.canvas);
         // Only a resume that follows a pause switches to state 7; the pre-pause state was saved
         // in pauseApp.
         if (wasPaused) {
            wasPaused = false;
            GameCanvas.state = 7;
         }

         // Clearing pressed keys stops a key held across the pause from acting on resume.
         GameCanvas.instance.pressedKeys = null;
         this.canvas.paused = false;
      }

   }

   protected void pauseApp() {
      if (this.canvas != null) {
         if (!wasPaused) {
            wasPaused = true;
            // If the pause happens while already in state 7, the earlier saved state is kept
            // instead of being overwritten.
            if (GameCanvas.state != 7) {
               GameCanvas.savedState = GameCanvas.state;
            }
         }

         this.canvas.paused = true;
      }

   }

   protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      if (this.canvas != null) {
         this.canvas.stop();

         try {
            Thread.sleep(200L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      // Called after the canvas is stopped and given 200 ms to wind down.
      this.notifyDestroyed();
   }

   /**
    * Stops the canvas and waits 2 seconds, but unlike destroyApp it does not end the MIDlet.
    */
   public void stopThread() {
      if (this.canvas != null) {
         this.canvas.stop();

         try {
            Thread.sleep(2000L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

   }
}
