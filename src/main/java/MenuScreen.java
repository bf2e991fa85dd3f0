/*
 * Runs the title screen: a loading splash, a main menu that shows one item at a time with drifting
 * flake sprites, a save-slot list, help and about pages, and an opening story that scrolls before
 * a new game starts. One byte, state, decides which keys keyPressed accepts and what paint draws.
 * start() must run before load(), because load() writes progress into the splash that start()
 * creates and ends by switching to the menu. paint() both moves things (story scroll, flake
 * motion) and draws them, so movement speed follows the paint rate. Leaving the menu for gameplay
 * drops the background images and the shared static flake arrays.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public final class MenuScreen {
    private Image backImage;
    private static Image arrowImage;
    private AnimatedSprite background;
    private LoadingTask splash;
    /**
     * Holds one of the STATE_* constants below; keyPressed and paint both branch on it.
     */
    private byte state;
    /**
     * Index into menuItems of the one item shown; LEFT and RIGHT wrap it around both ends.
     */
    private byte selectedIndex;
    private String[] menuItems;
    private Image wordImage;
    private Image wordBgImage;
    /**
     * Multiplier for the story crawl; paint moves the text up by scrollSpeed * 3 pixels per frame.
     */
    private byte scrollSpeed;

    private static final byte STATE_INIT = 1;
    private static final byte STATE_LOGO = 2;
    private static final byte STATE_MENU = 3;
    private String helpText;
    private String aboutText;
    private String[] aboutLines;
    private ScrollText scrollText;
    /**
     * Index into GameState.recordSlots for the highlighted save; it is kept across visits to the
     * record list.
     */
    private byte saveIndex;
    /**
     * Shared by every instance and created lazily on the first menu paint; clearFlakes() nulls all
     * three arrays together, so they are either all present or all absent.
     */
    private static AnimatedSprite[] flakes;
    private static byte[] flakeDriftX;
    private static byte[] flakeFallY;
    /**
     * Bounds handed to DrawUtil.randomRange when a flake is given a sideways drift and a downward
     * fall speed, in pixels per frame.
     */
    private static byte maxDriftSpeed = 2;
    private static byte maxFallSpeed = 3;

    public MenuScreen() {
        // The item order fixes the list: two start items, an optional settings item, help, about,
        // an optional external-link item, then exit, giving 5 to 7 entries.
        Vector items = new Vector();
        items.addElement("初涉江湖");
        items.addElement("再续情缘");
        if (Settings.showSettings) {
            items.addElement("游戏设置");
        }
        items.addElement("游戏帮助");
        items.addElement("关于我们");
        // The extra item is added only when Config.addMenu is non-null and not empty; keyPressed
        // and paint later match it by equality with Config.addMenu.
        if (Config.addMenu != null && !Config.addMenu.equals("")) {
            items.addElement(Config.addMenu);
        }
        items.addElement("归隐山林");
        this.menuItems = new String[items.size()];
        for (int i = 0; i < this.menuItems.length; i++) {
            this.menuItems[i] = items.elementAt(i).toString();
        }
    }

    /**
     * Must be called before load(), which dereferences splash; paint shows the splash only while
     * state is STATE_INIT and the task reports started.
     */
    public final void start() {
        this.splash = new LoadingTask();
        this.state = STATE_INIT;
        this.splash.start();
    }

    /**
     * Runs the file read only while either text is still missing, so repeated visits to help or
     * about reuse the parsed strings. Config.aboutus, when non-null, replaces the about section
     * from the file; the early return skips only that second extraction.
     */
    private void loadHelpAndAbout() {
        if (this.helpText == null || this.aboutText == null) {
            String content = TextUtil.readText("/bin/about.bin");
            this.helpText = TextUtil.extractSection(content, "help:", "helpEnd");
            if (Config.aboutus != null) {
                this.aboutText = Config.aboutus;
                return;
            }
            this.aboutText = TextUtil.extractSection(content, "aboutUs:", "aboutUsEnd");
        }
    }

    private String storyText;
    /**
     * Baseline y of the first story line; it starts at the screen height and falls toward
     * scrollLimit.
     */
    private short scrollY;
    private short textX;
    /**
     * Negative end point of the crawl: minus the total height of the story lines, so the crawl
     * ends once the last line has moved up past the top.
     */
    private short scrollLimit;
    private static final byte STATE_STORY = 7;
    private static final byte STATE_STORY_WAIT = 8;
    private String[] storyLines;
    private static final byte STATE_RECORD = 10;
    private static final byte STATE_ABOUT = 9;
    private static final byte STATE_HELP = 4;
    private static final byte STATE_SETTINGS = 5;

    /**
     * Polled from paint rather than driven by key events: while DOWN or FIRE is held the crawl
     * runs at 30 pixels a frame, otherwise at 6.
     */
    private void updateScrollSpeed() {
        if (this.state == STATE_STORY) {
            if (TextUtil.contains(GameCanvas.instance.pressedKeys, Canvas.DOWN) || TextUtil.contains(GameCanvas.instance.pressedKeys, Canvas.FIRE)) {
                this.scrollSpeed = (byte) 10;
            } else {
                this.scrollSpeed = (byte) 2;
            }
        }
    }

    protected final void keyPressed(int key) {
        // The logo state accepts only the left soft key or FIRE; any other key is ignored here.
        if (this.state == STATE_LOGO) {
            if (key == KeyMapper.keySoftLeft || key == Canvas.FIRE) {
                // Leave the logo only when a save store exists, unless the check is disabled
                String[] stores = RecordStore.listRecordStores();
                boolean found = false;
                // The stores != null check matters because MIDP's listRecordStores returns null
                // when the MIDlet owns no record stores.
                for (int k = 0; stores != null && k < stores.length; k++) {
                    if (stores[k].equals(GameState.SAVE_NAME)) {
                        found = true;
                        break;
                    }
                }
                if (!found && !Settings.skipRecordCheck) {
                    return;
                }
                this.state = STATE_MENU;
            }
        } else if (this.state == STATE_MENU) {
            if (key == KeyMapper.keySoftLeft || key == Canvas.FIRE) {
                // Items are recognised by their text, not their position, so the optional entries
                // can shift indices without breaking the branches.
                if (this.menuItems[this.selectedIndex].equals("初涉江湖")) {
                    Main.self.gameStarted = true;
                    if (Drawable.isSupported()) {
                        // With story lines loaded, the crawl starts just below the screen at x 10.
                        // The scrollSpeed of 1 set here is replaced by updateScrollSpeed on the
                        // first paint, which runs before the text moves. Without story lines the
                        // game starts at once.
                        if (this.storyLines != null) {
                            this.scrollSpeed = (byte) 1;
                            this.textX = (short) 10;
                            this.scrollY = (short) GameCanvas.instance.height;
                            this.scrollLimit = (short) (-(this.storyLines.length * TextUtil.font.getHeight()));
                            this.state = STATE_STORY;
                        } else {
                            this.background = null;
                            this.backImage = null;
                            if (Main.self.gameStarted) {
                                Main.self.newGame();
                                ImageLoader.release(1);
                            }
                        }
                        // Any path that leaves the menu for the game releases the static flake
                        // sprites; the next menu paint rebuilds them.
                        clearFlakes();
                    } else {
                        // When Drawable.isSupported() is false, control passes to the canvas by
                        // setting GameCanvas.state directly, and the menu state is left unchanged.
                        GameCanvas.state = (byte) 6;
                    }
                } else if (this.menuItems[this.selectedIndex].equals("再续情缘")) {
                    if (Drawable.isSupported()) {
                        // buildRecordInfo fills GameState.recordInfo, which the FIRE branch of the
                        // record state checks for null before loading a slot.
                        this.state = STATE_RECORD;
                        GameState.buildRecordInfo();
                    } else {
                        GameCanvas.state = (byte) 6;
                    }
                } else if (this.menuItems[this.selectedIndex].equals("游戏帮助")) {
                    loadHelpAndAbout();
                    this.state = STATE_HELP;
                } else if (this.menuItems[this.selectedIndex].equals("游戏设置")) {
                    this.state = STATE_SETTINGS;
                } else if (this.menuItems[this.selectedIndex].equals("关于我们")) {
                    loadHelpAndAbout();
                    this.state = STATE_ABOUT;
                } else if (this.menuItems[this.selectedIndex].equals(Config.addMenu)) {
                    // The game thread is stopped and the world dropped before the link request. A
                    // failure of platformRequest is only printed, so the MIDlet is still destroyed
                    // afterwards.
                    Main.self.stopThread();
                    Main.self.canvas.world = null;
                    try {
                        Main.self.platformRequest(Config.addMenuLink);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Main.self.destroyApp(true);
                    } catch (MIDletStateChangeException e) {
                        e.printStackTrace();
                    }
                } else if (this.menuItems[this.selectedIndex].equals("归隐山林")) {
                    try {
                        Main.self.destroyApp(true);
                    } catch (MIDletStateChangeException e) {
                        e.printStackTrace();
                    }
                }
            } else if (key == Canvas.LEFT) {
                // Wraps in both directions. With 6 items, LEFT at index 0 gives 5 and RIGHT at
                // index 5 gives 0.
                if (this.selectedIndex > 0) {
                    this.selectedIndex = (byte) (this.selectedIndex - 1);
                } else {
                    this.selectedIndex = (byte) (this.menuItems.length - 1);
                }
            } else if (key == Canvas.RIGHT) {
                if (this.selectedIndex < this.menuItems.length - 1) {
                    this.selectedIndex = (byte) (this.selectedIndex + 1);
                } else {
                    this.selectedIndex = (byte) 0;
                }
            }
        } else if (this.state == STATE_RECORD) {
            if (key == KeyMapper.keySoftRight) {
                this.state = STATE_MENU;
            } else if (key == Canvas.UP) {
                // Same wrap-around as the menu, but over GameState.recordSlots.length with UP and
                // DOWN.
                if (this.saveIndex > 0) {
                    this.saveIndex = (byte) (this.saveIndex - 1);
                } else {
                    this.saveIndex = (byte) (GameState.recordSlots.length - 1);
                }
            } else if (key == Canvas.DOWN) {
                if (this.saveIndex < GameState.recordSlots.length - 1) {
                    this.saveIndex = (byte) (this.saveIndex + 1);
                } else {
                    this.saveIndex = (byte) 0;
                }
            } else if (key == Canvas.FIRE || key == KeyMapper.keySoftLeft) {
                // A slot loads only if buildRecordInfo produced info for it. The chosen index goes
                // to Main.self.loadSlot before continueGame() runs, and an empty slot shows a
                // message instead.
                if (GameState.recordInfo[this.saveIndex] != null) {
                    this.background = null;
                    this.backImage = null;
                    Main.self.loaded = true;
                    Main.self.loadSlot = this.saveIndex;
                    Main.self.continueGame();
                    clearFlakes();
                } else {
                    GameCanvas.instance.showText("没有存档数据", true);
                }
            }
        } else if (this.state == STATE_HELP) {
            if (key == KeyMapper.keySoftRight) {
                this.state = STATE_MENU;
                // Dropping scrollText makes paint wrap the help text again and reset the cursor on
                // the next visit.
                this.scrollText = null;
            } else if (key == Canvas.UP) {
                if (this.scrollText != null && this.scrollText.cursor > 0) {
                    // The cursor is clamped to 0..lineCount-1 rather than wrapped.
                    this.scrollText.cursor--;
                }
            } else if (key == Canvas.DOWN && this.scrollText != null && this.scrollText.cursor < this.scrollText.lineCount - 1) {
                this.scrollText.cursor++;
            }
        } else if (this.state == STATE_ABOUT) {
            if (key == KeyMapper.keySoftRight) {
                this.state = STATE_MENU;
                // Nulling aboutLines makes paint wrap the text again and call DrawUtil.setPaging
                // on the next visit. The page index itself lives in DrawUtil's static state.
                this.aboutLines = null;
            } else if (key == Canvas.LEFT) {
                if (DrawUtil.pageIndex > 0) {
                    DrawUtil.pageIndex--;
                }
            } else if (key == Canvas.RIGHT && DrawUtil.pageIndex < DrawUtil.pageCount - 1) {
                DrawUtil.pageIndex++;
            }
        } else if (this.state != STATE_SETTINGS && this.state == STATE_STORY_WAIT) {
            this.background = null;
            this.backImage = null;
            if (Main.self.gameStarted) {
                Main.self.newGame();
                ImageLoader.release(1);
            }
        }
    }

    /**
     * Fills the whole screen with the panel background and border used behind the record, help and
     * about pages.
     */
    private static void drawBackground(Graphics g) {
        GameMenu.fillPanelBackground(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
        GameMenu.drawBorder(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
    }

    public final void paint(Graphics g) {
        int i;
        // Called first so that the speed used below comes from the current key state.
        updateScrollSpeed();
        if (this.state != STATE_LOGO) {
            if (this.state == STATE_MENU) {
                if (GameCanvas.instance.frameTick % 3 == 0) {
                }
            } else if (this.state == STATE_STORY) {
                // For example, at normal speed 2 the text rises 6 pixels a frame. On a 320-pixel
                // screen with 20 lines of 16-pixel font, scrollY goes from 320 to -320 in about
                // 107 frames.
                this.scrollY = (short) (this.scrollY - (this.scrollSpeed * 3));
                if (this.scrollY <= this.scrollLimit) {
                    this.background = null;
                    this.state = STATE_STORY_WAIT;
                }
            }
        }
        // The whole screen is cleared to black each frame before the state's drawing, so the
        // states need not erase their own leftovers.
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
        if (this.state == STATE_INIT) {
            if (this.splash != null && this.splash.started) {
                this.splash.paint(g);
            }
        } else if (this.state != STATE_LOGO) {
            if (this.state == STATE_MENU) {
                if (this.backImage != null) {
                    g.drawImage(this.backImage, GameCanvas.instance.width >> 1, GameCanvas.instance.height >> 1, 3);
                }
                if (this.wordImage != null) {
                    // menuword holds six equal frames stacked vertically. Each frame is drawn
                    // top-centred at height - 30, and the word background is centred half a frame
                    // lower so it sits behind the frame. A frameHeight of 20 puts the background
                    // centre at height - 20.
                    int frameHeight = this.wordImage.getHeight() / 6;
                    int drawY = (GameCanvas.instance.height - 30) + (frameHeight / 2);
                    if (this.wordBgImage != null) {
                        g.drawImage(this.wordBgImage, GameCanvas.instance.width >> 1, drawY, 3);
                    }
                    // The first three items use their own index as the frame number. Help, about
                    // and exit use fixed frames 3, 4 and 5, and the external-link item has no
                    // frame, so it is drawn as text.
                    if (this.menuItems[this.selectedIndex].equals("初涉江湖") || this.menuItems[this.selectedIndex].equals("再续情缘") || this.menuItems[this.selectedIndex].equals("游戏设置")) {
                        TextUtil.drawImageFrame(g, this.wordImage, this.wordImage.getWidth(), frameHeight, this.selectedIndex, GameCanvas.instance.width / 2, GameCanvas.instance.height - 30, 17, 0);
                    } else if (this.menuItems[this.selectedIndex].equals("游戏帮助")) {
                        TextUtil.drawImageFrame(g, this.wordImage, this.wordImage.getWidth(), frameHeight, 3, GameCanvas.instance.width / 2, GameCanvas.instance.height - 30, 17, 0);
                    } else if (this.menuItems[this.selectedIndex].equals("关于我们")) {
                        TextUtil.drawImageFrame(g, this.wordImage, this.wordImage.getWidth(), frameHeight, 4, GameCanvas.instance.width / 2, GameCanvas.instance.height - 30, 17, 0);
                    } else if (this.menuItems[this.selectedIndex].equals(Config.addMenu)) {
                        TextUtil.drawText(g, this.menuItems[this.selectedIndex], GameCanvas.instance.width / 2, GameCanvas.instance.height - 30, 16771409, 0, 17);
                    } else if (this.menuItems[this.selectedIndex].equals("归隐山林")) {
                        TextUtil.drawImageFrame(g, this.wordImage, this.wordImage.getWidth(), frameHeight, 5, GameCanvas.instance.width / 2, GameCanvas.instance.height - 30, 17, 0);
                    }
                } else {
                    // Without word images, the item is drawn as text with an arrow on each side,
                    // each placed 4 pixels plus the canvas's arrowOffset away from the text's half
                    // width.
                    int textWidth = TextUtil.font.stringWidth(this.menuItems[this.selectedIndex]);
                    DrawUtil.drawAligned(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, ((GameCanvas.instance.width / 2) - (textWidth / 2)) - 4 - GameCanvas.instance.arrowOffset, (GameCanvas.instance.height - 30) + (TextUtil.lineHeight / 2), 10);
                    g.drawImage(arrowImage, (GameCanvas.instance.width / 2) + (textWidth / 2) + 4 + GameCanvas.instance.arrowOffset, (GameCanvas.instance.height - 30) + (TextUtil.lineHeight / 2), 2 | 4);
                    TextUtil.drawText(g, this.menuItems[this.selectedIndex], GameCanvas.instance.width / 2, GameCanvas.instance.height - 30, 16771409, 0, 17);
                }
                // The clip is reset to the whole screen so the flakes are not limited by any clip
                // the drawing above left behind.
                g.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                if (flakes != null) {
                    i = 0;
                    while (i < flakes.length) {
                        flakes[i].draw(g);
                        // The sprite animation steps only every third frame tick, while position
                        // changes every frame.
                        if (GameCanvas.instance.frameTick % 3 == 0) {
                            flakes[i].advanceStep(true);
                        }
                        AnimatedSprite animatedSprite = flakes[i];
                        animatedSprite.x = (short) (animatedSprite.x + flakeDriftX[i]);
                        animatedSprite = flakes[i];
                        animatedSprite.y = (short) (animatedSprite.y + flakeFallY[i]);
                        // A flake that goes more than 10 pixels past either side or the bottom is
                        // respawned. It gets a random x across the width and a y from -10 to -1
                        // just above the top, plus new drift and fall speeds. No top check is
                        // needed because fall speeds are at least 1.
                        if (flakes[i].x < -10 || flakes[i].x > GameCanvas.instance.width + 10 || flakes[i].y > GameCanvas.instance.height + 10) {
                            flakes[i].x = (short) Math.abs(GameCanvas.random.nextInt() % GameCanvas.instance.width);
                            flakes[i].y = (short) (Math.abs(GameCanvas.random.nextInt() % 10) - 10);
                            flakeDriftX[i] = (byte) DrawUtil.randomRange(-maxDriftSpeed, maxDriftSpeed);
                            flakeFallY[i] = (byte) DrawUtil.randomRange(1, maxFallSpeed);
                        }
                        i++;
                    }
                } else {
                    // On the first menu paint, ten flakes are created at random positions anywhere
                    // on screen with random start frames, so the screen is not empty while they
                    // fall in.
                    flakes = new AnimatedSprite[10];
                    flakeDriftX = new byte[10];
                    flakeFallY = new byte[10];
                    for (i = 0; i < flakes.length; i++) {
                        flakes[i] = new AnimatedSprite();
                        flakes[i].loadSetWithIndex("/movie/piaohua.av", 1);
                        byte flakeFrame = (byte) (GameCanvas.random.nextInt() % flakes[i].getFrameCount());
                        flakes[i].setFrame(flakeFrame);
                        flakes[i].x = (short) Math.abs(GameCanvas.random.nextInt() % GameCanvas.instance.width);
                        flakes[i].y = (short) Math.abs(GameCanvas.random.nextInt() % GameCanvas.instance.height);
                        flakeDriftX[i] = (byte) DrawUtil.randomRange(-maxDriftSpeed, maxDriftSpeed);
                        flakeFallY[i] = (byte) DrawUtil.randomRange(1, maxFallSpeed);
                    }
                }
            } else if (this.state == STATE_RECORD) {
                drawBackground(g);
                if (this.wordImage != null) {
                    // selectedIndex still points at the continue item here, so that item's frame
                    // serves as the page title.
                    TextUtil.drawImageFrame(g, this.wordImage, this.wordImage.getWidth(), this.wordImage.getHeight() / 6, this.selectedIndex, GameCanvas.instance.width / 2, 7, 17, 0);
                } else {
                    TextUtil.drawShadowedText(g, "读取记录", GameCanvas.instance.getWidth() / 2, 7, 16776960, 0, 17);
                }
                GameState.drawRecordList(g, this.saveIndex, 10, 28, GameCanvas.instance.width - 20);
                DrawUtil.drawArrows(g, (byte) 3, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
            } else if (this.state == STATE_HELP) {
                drawBackground(g);
                if (this.wordImage != null) {
                    TextUtil.drawImageFrame(g, this.wordImage, this.wordImage.getWidth(), this.wordImage.getHeight() / 6, 3, GameCanvas.instance.width / 2, 7, 17, 0);
                } else {
                    TextUtil.drawShadowedText(g, "游戏帮助", GameCanvas.instance.width / 2, 7, 16776960, 0, 17);
                }
                int contentWidth = GameCanvas.instance.width - 20;
                // The text area starts at y 28 and leaves one line of height at the bottom for the
                // arrows.
                int contentHeight = (GameCanvas.instance.height - 28) - TextUtil.lineHeight;
                // The ScrollText is built once per visit, splitting helpText on "|" and wrapping
                // to the content width. keyPressed clears it when leaving.
                if (this.scrollText == null) {
                    this.scrollText = new ScrollText();
                    this.scrollText.wrap(this.helpText, "|", contentWidth);
                    this.scrollText.setHeight(contentHeight);
                }
                this.scrollText.draw(g, 10, 28, contentWidth, contentHeight, 20);
                DrawUtil.drawArrows(g, (byte) 2, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
            } else if (this.state == STATE_ABOUT) {
                drawBackground(g);
                if (this.wordImage != null) {
                    TextUtil.drawImageFrame(g, this.wordImage, this.wordImage.getWidth(), this.wordImage.getHeight() / 6, 4, GameCanvas.instance.width / 2, 7, 17, 0);
                } else {
                    TextUtil.drawShadowedText(g, "关于我们", GameCanvas.instance.width / 2, 7, 16776960, 0, 17);
                }
                int contentWidth = GameCanvas.instance.width - 20;
                int contentHeight = GameCanvas.instance.height - 28 - 28;
                if (this.aboutLines == null) {
                    // The about text is split on CRLF, wrapped 10 pixels narrower than the panel,
                    // and paged once per visit. LEFT and RIGHT then change DrawUtil.pageIndex.
                    this.aboutLines = TextUtil.wrapText(this.aboutText, "\r\n", contentWidth - 10);
                    DrawUtil.setPaging(this.aboutLines.length, contentHeight - 10);
                }
                DrawUtil.drawPagedList(g, this.aboutLines, 15, 33, contentWidth - 10, contentHeight - 10, 255, 20);
                DrawUtil.drawArrows(g, (byte) 2, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
            } else if (this.state != STATE_SETTINGS) {
                if (this.state == STATE_STORY) {
                    updateScrollSpeed();
                    g.setColor(16777215);
                    for (i = 0; this.storyLines != null && i < this.storyLines.length; i++) {
                        g.drawString(this.storyLines[i], this.textX, this.scrollY + (TextUtil.lineHeight * i), 36);
                    }
                } else if (this.state == STATE_STORY_WAIT) {
                    // Shown once the crawl has passed scrollLimit and paint has switched the
                    // state; any key then starts the game.
                    TextUtil.drawText(g, "按任意键开始", GameCanvas.instance.width / 2, GameCanvas.instance.height - TextUtil.lineHeight, 16771409, 2171169, 33);
                }
            }
        }
    }

    public final void load() {
        // Clears the shared text cache and loads shop data before the menu assets.
        TextUtil.cache.clear();
        ShopScreen.loadData();
        // The word-image set (background, word frames, word backdrop) and the arrow-image set are
        // alternatives. paint chooses its menu layout by whether wordImage ended up non-null.
        if (Settings.useWordImages) {
            this.splash.targetProgress = 10;
            this.backImage = ImageLoader.load("/movie/menuBack.gf", 1);
            this.wordImage = ImageLoader.load("/movie/menuword.gf", 1);
            this.wordBgImage = ImageLoader.load("/movie/menuWordBg.gf", 1);
        } else {
            this.splash.targetProgress = 10;
            this.backImage = ImageLoader.load("/movie/menuBack.gf", 1);
            arrowImage = ImageLoader.load("/sys/jiantou02.gf", 1);
        }
        this.splash.targetProgress = 30;
        this.storyText = TextUtil.extractSection(TextUtil.readText("/bin/story.bin"), "startStory:", "startStoryEnd");
        // The story is wrapped once here to 40 pixels less than the screen width, and the raw text
        // is then dropped, so only storyLines is kept. A null result makes "初涉江湖" skip the crawl.
        this.storyLines = TextUtil.wrapText(this.storyText, "\r\n", GameCanvas.instance.width - 40);
        this.storyText = null;
        this.splash.targetProgress = 50;
        this.splash.targetProgress = 100;
        // Switching to the menu and dropping the splash ends the loading screen. paint's
        // STATE_INIT branch checks splash for null, so the order here is harmless.
        this.state = STATE_MENU;
        this.splash = null;
    }

    /**
     * Nulls all three parallel arrays together, keeping paint's single flakes != null test valid;
     * the next menu paint creates them again.
     */
    private static void clearFlakes() {
        flakes = null;
        flakeDriftX = null;
        flakeFallY = null;
    }
}
