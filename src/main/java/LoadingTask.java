/*
 * Runs scene loading on a background thread while paint draws a progress screen from the canvas
 * side. start spawns a thread for run, which loads the menu, the map scene or the battle,
 * depending on which of them GameCanvas.instance holds, then resets its own progress and tip.
 * paint shows one random tip per load and a bar that jumps to targetProgress or creeps toward 100.
 */
import javax.microedition.lcdui.Graphics;

final class LoadingTask implements Runnable {
    private Thread thread;
    byte targetProgress;
    private byte progress;
    private String[] messages;
    boolean started;
    
    public LoadingTask() {
        this.started = false;
        this.started = true;
    }
    
    public final void start() {
        (this.thread = new Thread(this)).start();
    }
    
    public final void run() {
    	//根据当前场景在后台加载资源
        if (GameCanvas.instance.menu != null) {
            GameCanvas.instance.menu.load();
        }
        else if (GameCanvas.instance.world != null && GameCanvas.instance.world.battle == null) {
            final MapScreen current = GameCanvas.instance.world;
            GameCanvas.instance.pressedKeys = null;
            if (current.popup == null) {
                current.popup = new TransitionEffect();
            }
            GameState.loadScenes();
            // A chapter jump wins over the normal map load when a new game starts with
            // defaultChapter above zero; defaultChapter is then reset so the jump happens once.
            if (Main.self.gameStarted && GameState.defaultChapter > 0) {
                current.loadingScreen.targetProgress = 20;
                current.showChapter(GameState.defaultChapter);
                current.loadingScreen.targetProgress = 60;
                GameState.defaultChapter = 0;
                current.loadingScreen.targetProgress = 100;
            }
            else {
                try {
                    current.loadingScreen.targetProgress = 8;
                    if (Main.self.gameStarted) {
                        GameState.loadAll();
                        // A new game starts in the scene in defaultStats[0]; a pending auto-event
                        // overrides it with that event's first focus entry, read at
                        // pendingAutoEvent minus one, e.g. 3 reads autoEvents[2].
                        GameState.currentSceneId = (byte)GameState.defaultStats[0];
                        if (GameState.defaultAutoEvent > 0) {
                            GameState.pendingAutoEvent = GameState.defaultAutoEvent;
                            if (EventScript.autoEvents == null) {
                                EventScript.loadAutoEvents();
                            }
                            GameState.currentSceneId = EventScript.autoEvents[GameState.pendingAutoEvent - 1].focus[0];
                            GameState.defaultAutoEvent = 0;
                        }
                        else if (GameState.defaultStats.length >= 3) {
                            // Entries of defaultStats from index 2 onward are queued in
                            // pendingStart.
                            for (int i = 2; i < GameState.defaultStats.length; ++i) {
                                current.pendingStart = TextUtil.append(current.pendingStart, GameState.defaultStats[i]);
                            }
                        }
                        // Clearing gameStarted, and loaded below, makes the next run take the
                        // plain scene-change path instead of repeating new-game or save-slot
                        // setup.
                        Main.self.gameStarted = false;
                    }
                    else if (Main.self.loaded) {
                        GameState.loadTeam(Main.self.loadSlot);
                        Main.self.loaded = false;
                    }
                    current.loadSceneInfo();
                    current.loadingScreen.targetProgress = 20;
                    current.loadMap();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Set even after an exception, so the map screen leaves the loading phase whether
                // or not loading succeeded.
                current.state = 2;
                current.subMode = 0;
            }
            // Must stay after every targetProgress write above, since those writes go through this
            // reference.
            current.loadingScreen = null;
        }
        else if (GameCanvas.instance.world != null && GameCanvas.instance.world.battle != null) {
            GameCanvas.instance.world.battle.load();
        }
        // Resetting lets the next load start its bar from zero and pick a fresh tip.
        this.targetProgress = 0;
        this.progress = 0;
        this.messages = null;
    }
    
    public final void paint(final Graphics g) {
        if (GameState.tips != null && this.messages == null) {
            // Chosen once per load because messages stays non-null until run clears it; lines wrap
            // at the screen width minus 20.
            final int index = Math.abs(GameCanvas.random.nextInt()) % GameState.tips.length;
            this.messages = TextUtil.wrapText(GameState.tips[index], GameCanvas.instance.width - 20);
        }
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
        // The shown value never drops: it jumps up to targetProgress at once, then creeps by 3
        // every second frame below 100, e.g. target 20 shows 20, then 23, 26 while the next stage
        // loads.
        if (this.progress >= this.targetProgress) {
            if (GameCanvas.instance.frameTick % 2 == 0 && this.progress < 100) {
                this.progress += 3;
            }
        }
        else {
            this.progress = this.targetProgress;
        }
        final short barWidth = (short)(GameCanvas.instance.width - 40);
        g.setColor(16777215);
        // Anchor 40 is BOTTOM|RIGHT, placing the label in the lower right corner.
        g.drawString("\u8bfb\u53d6\u4e2d...", GameCanvas.instance.width, GameCanvas.instance.height, 40);
        g.setColor(16776960);
        g.drawLine((GameCanvas.instance.width - barWidth) / 2, GameCanvas.instance.height - TextUtil.lineHeight - 2, (GameCanvas.instance.width + barWidth) / 2, GameCanvas.instance.height - TextUtil.lineHeight - 2);
        g.setColor(16711680);
        // The fill spans barWidth * progress / 100 from the track's left end, e.g. width 240 gives
        // barWidth 200, and progress 50 draws x 20 to 120.
        g.drawLine((GameCanvas.instance.width - barWidth) / 2, GameCanvas.instance.height - TextUtil.lineHeight - 2, (GameCanvas.instance.width - barWidth) / 2 + barWidth * this.progress / 100, GameCanvas.instance.height - TextUtil.lineHeight - 2);
        if (this.messages != null) {
            g.setColor(16773120);
            for (int i = 0; i < this.messages.length; ++i) {
                // Anchor 17 is TOP|HCENTER, centering each tip line from y 10 downward.
                g.drawString(this.messages[i], GameCanvas.instance.width / 2, 10 + i * TextUtil.lineHeight, 17);
            }
        }
    }
}
