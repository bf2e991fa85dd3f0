/*
 * Runs a game loop thread that advances a frame counter and an arrow bounce, closes timed dialogs
 * and repaints about every 60 ms. paint picks the screen from the static state, and key presses
 * are mapped, recorded in pressedKeys and routed by that same state. The pause state comes first,
 * then an open dialog, then the current screen. A modal dialog is drawn above every screen except
 * pause; closing it can run a numbered action against the world's menus, trade, craft and shop
 * panels.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game canvas: loop thread, screen selection by state, key routing, message box and dialog.
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor, so it points to the most recently built canvas.
     */
    public static GameCanvas instance;
    /**
     * paint and keyPressed handle 1 (sound prompt), 2 (logos), 3 (menu), 5 (map), 6 (unsupported
     * notice) and 7 (pause); paint fills any other state with black.
     */
    public static byte state;
    /**
     * Any key pressed in state 7 restores this state.
     */
    public static byte savedState;
    /**
     * Shared generator; the tests reseed it to get fixed rolls.
     */
    public static final Random random = new Random();
    public short width;
    public short height;
    public MapScreen world;
    public MenuScreen menu;
    public DataSet splashScreen;
    public boolean paused;
    /**
     * Advances only while not paused; logo animations step on even ticks.
     */
    public int frameTick;
    public int blinkStep = 1;
    /**
     * Mapped key codes currently held, without duplicates; keyReleased removes them.
     */
    public int[] pressedKeys;
    public int arrowOffset;
    public boolean dialogShown;
    private boolean running;
    private ScrollText dialogText;
    private byte dialogStyle;
    /**
     * dialogRows is how many wrapped lines fit, dialogTop is the first line shown, and
     * dialogAction is what closing runs.
     */
    private int dialogX, dialogY, dialogW, dialogH, dialogRows, dialogTop, dialogAction;
    /**
     * Zero means the dialog waits for a key; otherwise it holds the time in milliseconds when the
     * loop closes it.
     */
    private long dialogExpire;

    public GameCanvas() {
        instance = this;
        // Full-screen mode is set before reading the size, so width and height cover the whole
        // display.
        setFullScreenMode(true);
        width = (short) getWidth();
        height = (short) getHeight();
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        // The loop finishes its current frame and stops at the next check of running.
        running = false;
    }

    public void run() {
        while (running) {
            long now = System.currentTimeMillis();
            if (!paused) {
                frameTick++;
                // The phase changes every 2 ticks and runs 0 to 5, giving offsets 0,1,2,3,2,1;
                // tick 10 gives phase 5 and offset 1.
                int phase = (frameTick >> 1) % 6;
                arrowOffset = phase <= 3 ? phase : 6 - phase;
                if (dialogShown && dialogExpire > 0 && now >= dialogExpire) {
                    // A timed dialog closes as a "no", though action 1 still runs.
                    closeDialog(false);
                }
                repaint();
                // serviceRepaints waits for paint to finish, so the time measured below includes
                // drawing.
                serviceRepaints();
            }
            // Targets 60 ms per frame with a 10 ms floor: 20 ms of work sleeps 40, and 55 ms of
            // work sleeps 10.
            long wait = 60 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        try {
            if (state == 1) {
                drawNotice(g, "是否开启声音？", null);
                DrawUtil.drawArrows(g, (byte) 3, 3, height - 3, width - 3, height - 3);
            } else if (state == 2) {
                paintLogo(g);
            } else if (state == 3 && menu != null) {
                menu.paint(g);
            } else if (state == 5 && world != null) {
                world.paint(g);
            } else if (state == 6) {
                drawNotice(g, "您的手机不支持本游戏", "按任意键返回");
            } else if (state == 7) {
                drawNotice(g, "游戏暂停", "按任意键继续");
            } else if (state != 3 && state != 5) {
                g.setColor(0);
                g.fillRect(0, 0, width, height);
            }
            if (dialogShown && state != 7) {
                drawDialog(g);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawNotice(Graphics g, String line1, String line2) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(TextUtil.font);
        g.setColor(16777215);
        // Anchor 17 is TOP | HCENTER; the first line sits one line height above the middle and the
        // second just below it.
        g.drawString(line1, width / 2, height / 2 - TextUtil.lineHeight, 17);
        if (line2 != null) {
            g.drawString(line2, width / 2, height / 2 + 2, 17);
        }
    }

    /**
     * Shows splashScreen's logos in order, one per index. Past the last logo it moves on to the
     * sound settings or the cover, depending on Settings.skipCover.
     */
    private void paintLogo(Graphics g) {
        DataSet d = splashScreen;
        if (d == null) {
            return;
        }
        if (d.names == null || d.logoIndex >= d.names.length) {
            if (Settings.skipCover) {
                Main.self.showSoundSet();
            } else {
                Main.self.showCover();
            }
            return;
        }
        long now = System.currentTimeMillis();
        // The visited flag makes each logo load only once and marks when it first appeared, which
        // the duration check below measures from.
        if (!d.visited[d.logoIndex]) {
            d.visited[d.logoIndex] = true;
            d.shownAt = now;
            d.image = null;
            d.sprite = null;
            // A name ending in .av, in any case, is loaded as an animation; any other name is
            // loaded as an image.
            if (d.names[d.logoIndex].toLowerCase().endsWith(".av")) {
                d.sprite = new AnimatedSprite();
                d.sprite.loadSet(d.names[d.logoIndex]);
                d.sprite.setPosition(width / 2, height / 2);
            } else {
                d.image = ImageLoader.load(d.names[d.logoIndex]);
            }
        }
        // Each logo has its own background colour when one is given, and black otherwise.
        g.setColor(d.backgroundColors != null && d.logoIndex < d.backgroundColors.length ? d.backgroundColors[d.logoIndex] : 0);
        g.fillRect(0, 0, width, height);
        if (d.image != null) {
            g.drawImage(d.image, width / 2, height / 2, 3);
        } else if (d.sprite != null) {
            d.sprite.draw(g);
            if (frameTick % 2 == 0) {
                d.sprite.advanceStep(true);
            }
        }
        // A logo without a duration entry stays 1500 ms; after that the index moves on and the
        // next paint loads the next logo.
        int time = d.durations != null && d.logoIndex < d.durations.length ? d.durations[d.logoIndex] : 1500;
        if (now - d.shownAt >= time) {
            d.logoIndex++;
        }
    }

    protected void keyPressed(int keyCode) {
        int k = KeyMapper.mapKey(keyCode);
        // Keys that KeyMapper maps to 0 are ignored completely, and are not recorded as held.
        if (k == 0) {
            return;
        }
        if (!TextUtil.contains(pressedKeys, k)) {
            pressedKeys = TextUtil.append(pressedKeys, k);
        }
        if (state == 7) {
            // The key that resumes from pause is not passed on.
            state = savedState;
        } else if (dialogShown) {
            dialogKey(k);
        } else if (state == 1) {
            if (k == Canvas.FIRE || k == KeyMapper.keySoftLeft || k == KeyMapper.keySoftRight) {
                // FIRE and the left soft key turn sound on and the right soft key turns it off;
                // any of the three then opens the cover.
                Settings.soundEnabled = k != KeyMapper.keySoftRight;
                Main.self.showCover();
            }
        } else if (state == 3 && menu != null) {
            menu.keyPressed(k);
        } else if (state == 5 && world != null) {
            world.handleKey(k);
        } else if (state == 6) {
            Main.self.showCover();
        }
    }

    protected void keyReleased(int keyCode) {
        pressedKeys = TextUtil.removeValue(pressedKeys, KeyMapper.mapKey(keyCode));
    }

    public void showText(String text, boolean autoClose) {
        // The default wrap width leaves an 18-pixel margin on each side.
        showText(text, autoClose, false, width - 36);
    }

    /**
     * Builds a centred box sized to the text: the widest wrapped line plus 16 wide, and rows times
     * line height plus 10 high, so 2 rows of 16 pixels give 42. All rows fit, and style and action
     * are 0. autoClose makes the loop close it after 1500 ms.
     */
    public void showText(String text, boolean autoClose, boolean unused, int wrapWidth) {
        dialogText = new ScrollText();
        dialogText.wrap(text, "|", wrapWidth);
        int rows = dialogText.lines == null ? 1 : dialogText.lines.length;
        int textW = 0;
        for (int i = 0; i < rows && dialogText.lines != null; i++) {
            int w = TextUtil.font.stringWidth(dialogText.lines[i]);
            textW = w > textW ? w : textW;
        }
        dialogStyle = 0;
        dialogAction = 0;
        dialogTop = 0;
        dialogRows = rows;
        dialogW = textW + 16;
        dialogH = rows * TextUtil.lineHeight + 10;
        dialogX = (width - dialogW) / 2;
        dialogY = (height - dialogH) / 2;
        dialogExpire = autoClose ? System.currentTimeMillis() + 1500 : 0;
        dialogShown = true;
    }

    /**
     * Builds a box 8 pixels in from each side, with the caller's top and height. The text wraps 8
     * pixels inside the box and pages in blocks of as many rows as fit; a height of 4 line heights
     * plus 10 shows 4 rows, and at least 1 row is always shown.
     */
    public void showDialog(String text, byte style, int top, int boxHeight, int action) {
        dialogX = 8;
        dialogW = width - 16;
        dialogY = top;
        dialogH = boxHeight;
        dialogText = new ScrollText();
        dialogText.wrap(text, "|", dialogW - 16);
        dialogRows = (boxHeight - 10) / TextUtil.lineHeight;
        if (dialogRows < 1) {
            dialogRows = 1;
        }
        dialogStyle = style;
        dialogAction = action;
        dialogTop = 0;
        dialogExpire = 0;
        dialogShown = true;
    }

    private void drawDialog(Graphics g) {
        ScrollText t = dialogText;
        GameMenu.fillPanelBackground(g, dialogX, dialogY, dialogW, dialogH);
        if (dialogStyle == 2) {
            g.setColor(7297863);
            g.drawRect(dialogX, dialogY, dialogW - 1, dialogH - 1);
        } else {
            GameMenu.drawBorder(g, dialogX, dialogY, dialogW, dialogH);
        }
        // Shows the lines left from dialogTop, up to dialogRows of them, centred vertically in the
        // box.
        int n = t == null || t.lines == null ? 0 : t.lines.length - dialogTop;
        n = n > dialogRows ? dialogRows : n;
        int y = dialogY + (dialogH - n * TextUtil.lineHeight) / 2;
        g.setFont(TextUtil.font);
        for (int i = 0; i < n; i++) {
            t.drawLine(g, t.lines[dialogTop + i], dialogTop + i, dialogX + dialogW / 2, y + i * TextUtil.lineHeight, 3618615, 17);
        }
        // Arrows show only on dialogs that wait for a key and are not style 2; style 1 passes 3 to
        // drawArrows, and the others pass 1.
        if (dialogExpire == 0 && dialogStyle != 2) {
            DrawUtil.drawArrows(g, (byte) (dialogStyle == 1 ? 3 : 1), 3, height - 3, width - 3, height - 3);
        }
    }

    private void dialogKey(int k) {
        // Any key closes a timed dialog as a "no".
        if (dialogExpire > 0) {
            closeDialog(false);
        } else if (k == Canvas.FIRE || k == KeyMapper.keySoftLeft || k == KeyMapper.keySoftRight) {
            // In style 1 the right soft key declines, which only runs action 1.
            if (dialogStyle == 1 && k == KeyMapper.keySoftRight) {
                closeDialog(false);
            } else if (dialogText.lines != null && dialogTop + dialogRows < dialogText.lines.length) {
                // Pages forward: with 7 lines and 3 rows, dialogTop goes 0, 3, 6; at 6, 6+3 is not
                // below 7, so the next press closes with "yes".
                dialogTop += dialogRows;
            } else {
                closeDialog(true);
            }
        }
    }

    private void closeDialog(boolean yes) {
        int action = dialogAction;
        // The fields are cleared before the action runs, so an action that opens another dialog,
        // as case 10 does, keeps it open.
        dialogShown = false;
        dialogExpire = 0;
        dialogAction = 0;
        if (yes || action == 1) {
            runAction(action);
        }
    }

    // What a closed dialog (action 1) or a "yes" (2-11) continues with; see the callers' prompts.
    private void runAction(int action) {
        MapScreen w = world;
        // Every case except 1 reads the world's panels without a null check, so they need a world;
        // 3, 4, 6 and 7 also need its menu panel.
        GameMenu m = w == null ? null : w.menuPanel;
        switch (action) {
        case 1:
            w.worldState.finishStep(0);
            break;
        case 2:
            // An existing extra menu is reused only while subMode is 6; otherwise a new GiftScreen
            // is made before load.
            if (w.extraMenu == null || w.subMode != 6) {
                w.extraMenu = new GiftScreen(5000, 0);
            }
            w.extraMenu.load();
            if (w.subMode == 6) {
                w.shopMenu.state = 5;
            } else {
                w.paused = true;
            }
            break;
        case 3:
            // GameMenu.subState picks the list to delete from: 8 is items, 7 is equipment and 9 is
            // materials.
            if (GameMenu.subState == 8) {
                GameState.removeItemById(m.itemList.getSelectedValue());
                m.refreshItems();
            } else if (GameMenu.subState == 7) {
                dropEquipment(m.equipList.getSelectedValue());
                m.refreshEquipList();
            } else if (GameMenu.subState == 9) {
                GameState.removeMaterialById(m.materialList.getSelectedValue());
                m.refreshMaterialList();
            }
            break;
        case 4:
            ShopScreen.bonusPoints--;
            m.EquipSelected = true;
            if (GameMenu.subState == 5) {
                m.equipFromSlotList();
            } else {
                m.equipFromBag();
                m.cancelTarget();
            }
            break;
        case 6:
            if (GameMenu.subState == 3) {
                // From the equipped view (subState 3) this clears the slot and saves that role.
                // Otherwise it drops the bag item, and returns to the equipped view once that bag
                // slot has no row left.
                GameMenu.roles[GameMenu.roleIndex].equipment[m.equipSlot] = null;
                GameState.syncRoleSaves(new Role[] { GameMenu.roles[GameMenu.roleIndex] });
                m.refreshEquippedList();
            } else {
                dropEquipment(m.bagLists[m.equipSlot].getSelectedValue());
                m.refreshBagList();
                if (GameState.bagEquipment[m.equipSlot] == null) {
                    GameMenu.subState = 3;
                }
            }
            break;
        case 7:
            m.skills[m.skillIndex].upgrade(GameMenu.roles[GameMenu.roleIndex]);
            m.refreshSkillList();
            m.textPanel = null;
            break;
        case 8:
            if (w.tradeMenu.mode == 1 || w.tradeMenu.mode == 3) {
                w.tradeMenu.buy();
            } else {
                w.tradeMenu.sell();
            }
            break;
        case 9:
            Talent artifact = GameState.artifacts[GameMenu.listIndex];
            // The price is column 1 of the artifact's row in Talent.artifactDrops.
            GameState.money -= Talent.artifactDrops[Talent.findArtifactIndex(artifact.artifactId)][1];
            artifact.equipped = true;
            break;
        case 10:
            CraftPanel craft = w.upgradeMenu;
            int cost = craft.selectedEquip.calcEnhanceValue(craft.materialSlots);
            // When money is short, a 4-row choice dialog opens with action 2, so "yes" leads into
            // case 2. Otherwise the cost is paid, the equipment enhanced and the three material
            // slots emptied.
            if (GameState.money < cost) {
                showDialog("银两不够，是否便捷购买银两？", (byte) 1, height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 2);
            } else {
                GameState.money -= cost;
                craft.selectedEquip.enhance(craft.materialSlots);
                craft.materialSlots = new short[] { 0, 0, 0 };
                craft.refresh();
            }
            break;
        case 11:
            // The prompt is built from row 0 of ShopScreen.statTable and priced with
            // ShopScreen.itemTypeTable[17][0].
            MapScreen.showPayment(ShopScreen.itemTypeTable[17][0], "武林绝学“凌波微步”：绝妙步法摆脱敌人于无形（不遇敌），并永久增加全队人员（包括后面加入队伍的人）生命最大值" + ShopScreen.statTable[0][0] + "，灵力最大值" + ShopScreen.statTable[0][1] + "，攻击" + ShopScreen.statTable[0][2] + "，防御" + ShopScreen.statTable[0][3] + "，闪避" + ShopScreen.statTable[0][4] + "%（按9键使用），是否购买？");
            break;
        }
    }

    /**
     * Scans each bag row and removes the first piece whose serialId matches, then stops. Null rows
     * are skipped, and with no match nothing changes.
     */
    private static void dropEquipment(int serialId) {
        for (int i = 0; GameState.bagEquipment != null && i < GameState.bagEquipment.length; i++) {
            for (int j = 0; GameState.bagEquipment[i] != null && j < GameState.bagEquipment[i].length; j++) {
                if (GameState.bagEquipment[i][j].serialId == serialId) {
                    GameState.bagEquipment[i] = GameState.removeEquipmentAt(GameState.bagEquipment[i], j);
                    return;
                }
            }
        }
    }
}
