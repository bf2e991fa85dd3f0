/*
 * Animates a line of text that bounces up one character at a time and then blinks out, and also
 * hosts the static key handlers of the in-game menu. Menu keys enter through onKey, which reads
 * GameCanvas.instance.world.menuPanel, branches on the panel's page and, within a page, on the
 * shared GameMenu.subState, handing the bag page to handleBagKey and the artifact page to
 * handleArtifactKey. The handlers keep their position mainly in shared static state (GameMenu
 * indexes and popupOptions, menuPanel fields, DrawUtil paging), so each key moves the menu one
 * step through a state machine whose current screen is the pair of page and subState. A
 * FloatingText instance is built with its string and centre point, optionally given colours, then
 * painted once per frame until paint clears visible.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances are one-shot effects: visible is only set true in the text constructor and only
 * cleared by paint, so nothing in this class shows the same instance again once it has blinked
 * out.
 */
public class FloatingText {
    /**
     * Must keep the length it had at construction, because offsets and riseFlags are sized from it
     * and paint indexes them by character position.
     */
    String text;

    /**
     * Set true by the text constructor and cleared by paint once every character has settled and
     * the blink count reaches 10; the no-argument constructor leaves it false.
     */
    public boolean visible;

    /**
     * When non-null, paint still advances the bounce and the settle check but draws no characters.
     */
    Image icon;

    /**
     * Horizontal centre of the text, not its left edge: paint subtracts half the full string width
     * from it.
     */
    short x;
    /**
     * Baseline of the text: characters are drawn BOTTOM-anchored at y minus their current lift, so
     * a raised character sits above this line.
     */
    short y;
    /**
     * Counts paint calls since construction; character i starts moving on the call where tick has
     * reached i, which staggers the bounce by one character per call.
     */
    byte tick;

    /**
     * Fill colour passed to TextUtil.drawText; it stays 0 unless setColors runs before painting.
     */
    int color;
    /**
     * Outline colour passed to TextUtil.drawText alongside color, also 0 until setColors is
     * called.
     */
    int outlineColor;

    /**
     * Current lift of each character in pixels; paint clamps it to the range 0 to 12.
     */
    short[] offsets;
    /**
     * True while a character is still rising; it flips to false once at the 12 pixel peak and is
     * never set back, so each character bounces only once.
     */
    boolean[] riseFlags;
    /**
     * Counts blink steps after all characters settle; paint hides the text when it reaches 10 and
     * then resets it to 0.
     */
    byte blinkCounter;

    /**
     * Leaves every field at its default, including a null text and visible false; paint needs a
     * non-null text, since it calls text.length() first.
     */
    public FloatingText() {
    }

    // Routes a key press to the page of the in-game menu that is currently open.
    public static void onKey(int key) {
        // The whole dispatch runs inside one catch of Exception, so a null list, a null roles
        // array or an out-of-range index in any branch is printed and the key is dropped instead
        // of reaching the caller; state already changed before the failure stays changed.
        try { 
            // Without a menu panel there is nothing to route to, so the world's subMode is reset
            // to 0 and the key ends here.
            if (GameCanvas.instance.world.menuPanel == null) {
                GameCanvas.instance.world.subMode = 0;
                return;
            }
            // While the world is paused, keys go only to the extra menu, if one exists, and never
            // reach the page switch below.
            if (GameCanvas.instance.world.paused) {
                if (GameCanvas.instance.world.extraMenu != null) {
                    GameCanvas.instance.world.extraMenu.handleKey(key); 
                }
                return;
            }
            // A hidden panel swallows the key with no state change at all.
            if (!GameCanvas.instance.world.menuPanel.visible) {
                return;
            }
                // page picks the menu page, and on most pages GameMenu.subState then picks the
                // view, so the pair of page and subState names the current screen. A page value
                // outside 1 to 8 matches no case and the key has no effect.
                switch (GameCanvas.instance.world.menuPanel.page) {
                    case 1: {
                        // The right soft key on the top page closes the whole menu: all GameMenu
                        // selection indexes and the popup are reset first, menuPanel is dropped,
                        // then the map and NPCs are resumed and the world's current step is
                        // finished with 0, in that order.
                        if (key == KeyMapper.keySoftRight) {
                            GameMenu.subState = 0;
                            GameMenu.roles = null;
                            GameMenu.roleIndex = 0;
                            GameMenu.targetIndex = 0;
                            GameMenu.itemIndex = 0;
                            GameMenu.closePopup();
                            GameMenu.resetList();
                            GameMenu.artifactRoleIndex = 0;
                            GameCanvas.instance.world.menuPanel = null;
                            GameCanvas.instance.world.resumeMap();
                            GameCanvas.instance.world.resetNpcs();
                            GameCanvas.instance.world.worldState.finishStep(0);
                        } else if (key == Canvas.LEFT) {
                            GameCanvas.instance.world.menuPanel.moveLeft();
                        } else if (key == Canvas.RIGHT) {
                            GameCanvas.instance.world.menuPanel.moveRight();
                        } else if (key == KeyMapper.keySoftLeft || key == Canvas.FIRE) {
                            // Confirm is handed to the panel's nextState; the left soft key and
                            // FIRE together act as confirm throughout these handlers.
                            GameCanvas.instance.world.menuPanel.nextState();
                        }
                        break;
                    }
                    case 2: {
                        // Attribute page: every key except confirm is handled in this branch,
                        // while confirm commits the pending changes of the role being shown.
                        if (key != KeyMapper.keySoftLeft && key != Canvas.FIRE) {
                            if (key == KeyMapper.keySoftRight) {
                                GameCanvas.instance.world.menuPanel.page = 1;
                                // Leaving the page refunds the shown role's pending changes, so
                                // only a confirm keeps them; roleIndex and attributeIndex go back
                                // to 0 for the next visit.
                                GameCanvas.instance.world.menuPanel.refundPending(GameMenu.roles[GameMenu.roleIndex]);
                                GameMenu.roleIndex = 0;
                                GameCanvas.instance.world.menuPanel.attributeIndex = 0;
                            } else if (key == Canvas.UP) {
                                // attributeIndex wraps over four rows, 0 to 3: UP from 0 gives -1,
                                // which the next line turns into 3.
                                GameCanvas.instance.world.menuPanel.attributeIndex--;
                                GameCanvas.instance.world.menuPanel.attributeIndex = GameCanvas.instance.world.menuPanel.attributeIndex < 0 ? 3 : GameCanvas.instance.world.menuPanel.attributeIndex;
                            } else if (key == Canvas.DOWN) {
                                // DOWN from 3 gives 4, which the next line turns back into 0.
                                GameCanvas.instance.world.menuPanel.attributeIndex++;
                                GameCanvas.instance.world.menuPanel.attributeIndex = GameCanvas.instance.world.menuPanel.attributeIndex > 3 ? 0 : GameCanvas.instance.world.menuPanel.attributeIndex;
                            } else if (key == Canvas.KEY_STAR) {
                                // Switching role refunds the current role's pending changes before
                                // roleIndex moves, so uncommitted edits never carry over to
                                // another role; the arrow offset set to 8 is the left one for star
                                // and the right one for pound.
                                GameCanvas.instance.world.menuPanel.leftArrowOffset = 8;
                                GameCanvas.instance.world.menuPanel.refundPending(GameMenu.roles[GameMenu.roleIndex]);
                                GameCanvas.instance.world.menuPanel.attributeIndex = 0;
                                // roleIndex wraps over GameMenu.roles: with three roles, star from
                                // 0 gives 2 and pound from 2 gives 0.
                                if (GameMenu.roleIndex > 0) {
                                    GameMenu.roleIndex--;
                                } else {
                                    GameMenu.roleIndex = (byte)(GameMenu.roles.length - 1);
                                }
                            } else if (key == Canvas.KEY_POUND) {
                                GameCanvas.instance.world.menuPanel.rightArrowOffset = 8;
                                GameCanvas.instance.world.menuPanel.refundPending(GameMenu.roles[GameMenu.roleIndex]);
                                GameCanvas.instance.world.menuPanel.attributeIndex = 0;
                                if (GameMenu.roleIndex < GameMenu.roles.length - 1) {
                                    GameMenu.roleIndex++;
                                } else {
                                    GameMenu.roleIndex = 0;
                                }
                            }
                        } else {
                            // commitPending receives the same role object that the cancel and
                            // role-switch paths pass to refundPending, so confirm and cancel both
                            // act on the role on screen.
                            GameCanvas.instance.world.menuPanel.commitPending(GameMenu.roles[GameMenu.roleIndex]);
                        }
                        break;
                    }
                    case 3: {
                        // Skill page: subState 1 is the skill list and subState 2 the detail view
                        // of the selected skill; DrawUtil's scroll state is cleared on every key
                        // of this page before the subState check.
                        DrawUtil.clearScrollState();
                        if (GameMenu.subState == 1) {
                            if (key != KeyMapper.keySoftLeft && key != Canvas.FIRE) {
                                // Leaving the skill page returns to page 1 with roleIndex back at
                                // 0 and the text panel dropped.
                                if (key == KeyMapper.keySoftRight) {
                                    GameCanvas.instance.world.menuPanel.page = 1;
                                    GameMenu.roleIndex = 0;
                                    GameCanvas.instance.world.menuPanel.textPanel = null;
                                } else if (key == Canvas.LEFT) {
                                    GameCanvas.instance.world.menuPanel.skillList.moveLeft(true);
                                    // After each list move skillIndex is copied from the list's
                                    // selectedIndex, keeping the index used by the upgrade check
                                    // in step with the cursor.
                                    GameCanvas.instance.world.menuPanel.skillIndex = GameCanvas.instance.world.menuPanel.skillList.selectedIndex;
                                } else if (key == Canvas.RIGHT) {
                                    GameCanvas.instance.world.menuPanel.skillList.moveRight(true);
                                    GameCanvas.instance.world.menuPanel.skillIndex = GameCanvas.instance.world.menuPanel.skillList.selectedIndex;
                                } else if (key == Canvas.UP) {
                                    GameCanvas.instance.world.menuPanel.skillList.moveUp(true);
                                    GameCanvas.instance.world.menuPanel.skillIndex = GameCanvas.instance.world.menuPanel.skillList.selectedIndex;
                                } else if (key == Canvas.DOWN) {
                                    GameCanvas.instance.world.menuPanel.skillList.moveDown(true);
                                    GameCanvas.instance.world.menuPanel.skillIndex = GameCanvas.instance.world.menuPanel.skillList.selectedIndex;
                                } else if (key == Canvas.KEY_STAR) {
                                    GameCanvas.instance.world.menuPanel.leftArrowOffset = 8;
                                    if (GameMenu.roleIndex > 0) {
                                        GameMenu.roleIndex--;
                                    } else {
                                        GameMenu.roleIndex = (byte)(GameMenu.roles.length - 1);
                                    }
                                    // Changing role swaps in that role's skill books and resets
                                    // skillIndex to 0 before refreshSkillList, so the list is
                                    // rebuilt from the new array with the cursor on the first
                                    // skill.
                                    GameCanvas.instance.world.menuPanel.skills = GameMenu.roles[GameMenu.roleIndex].skillBooks;
                                    GameCanvas.instance.world.menuPanel.skillIndex = 0;
                                    GameCanvas.instance.world.menuPanel.refreshSkillList();
                                    GameMenu.subState = 1;
                                } else if (key == Canvas.KEY_POUND) {
                                    GameCanvas.instance.world.menuPanel.rightArrowOffset = 8;
                                    if (GameMenu.roleIndex < GameMenu.roles.length - 1) {
                                        GameMenu.roleIndex++;
                                    } else {
                                        GameMenu.roleIndex = 0;
                                    }
                                    GameCanvas.instance.world.menuPanel.skills = GameMenu.roles[GameMenu.roleIndex].skillBooks;
                                    GameCanvas.instance.world.menuPanel.skillIndex = 0;
                                    GameCanvas.instance.world.menuPanel.refreshSkillList();
                                    GameMenu.subState = 1;
                                }
                            } else if (GameCanvas.instance.world.menuPanel.skills != null) {
                                GameCanvas.instance.world.menuPanel.textPanel = null;
                                GameMenu.subState = 2;
                            }    
                        } else if (GameMenu.subState == 2) {
                            if (key != KeyMapper.keySoftLeft && key != Canvas.FIRE) {
                                if (key == KeyMapper.keySoftRight) {
                                    GameMenu.subState = 1;
                                } else if (key == Canvas.UP) {
                                    // Detail scrolling moves textPanel.cursor within 0 to
                                    // lineCount - 1 and does nothing while no text panel exists.
                                    if (GameCanvas.instance.world.menuPanel.textPanel != null && GameCanvas.instance.world.menuPanel.textPanel.cursor > 0) {
                                        GameCanvas.instance.world.menuPanel.textPanel.cursor--;
                                    }
                                } else if (key == Canvas.DOWN && GameCanvas.instance.world.menuPanel.textPanel != null && GameCanvas.instance.world.menuPanel.textPanel.cursor < GameCanvas.instance.world.menuPanel.textPanel.lineCount - 1) {
                                    GameCanvas.instance.world.menuPanel.textPanel.cursor++;
                                }
                            } else if (GameCanvas.instance.world.menuPanel.skills != null) {
                                    // Upgrade check: a skill at its maximum level is refused
                                    // first; otherwise the cost is its level plus one, compared
                                    // with stats[28] of the shown role. For a level 2 skill the
                                    // cost is 3, so a stats[28] of 3 or more opens the confirm
                                    // dialog and 2 or less shows the not-enough message.
                                    if (GameCanvas.instance.world.menuPanel.skills[GameCanvas.instance.world.menuPanel.skillIndex].isMaxLevel()) {
                                        GameCanvas.instance.showText("技能已达顶级", true);
                                    } else if (GameMenu.roles[GameMenu.roleIndex].stats[28] >= GameCanvas.instance.world.menuPanel.skills[GameCanvas.instance.world.menuPanel.skillIndex].level + 1) {
                                        String prompt = new StringBuffer().append("升级“").append(GameCanvas.instance.world.menuPanel.skills[GameCanvas.instance.world.menuPanel.skillIndex].name).append("”将消耗").append(GameCanvas.instance.world.menuPanel.skills[GameCanvas.instance.world.menuPanel.skillIndex].level + 1).append("个技能点,是否升级?").toString();
                                        // Dialog geometry used throughout: top at half the screen
                                        // height minus two text lines, height four lines plus 10
                                        // pixels. With a screen height of 320 and lineHeight 16
                                        // that gives a top of 128 and a height of 74; the byte and
                                        // the final int, here 1 and 7, go to showDialog unchanged.
                                        GameCanvas.instance.showDialog(prompt, (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 7);
                                    } else {
                                        GameCanvas.instance.showText("技能点不够", true);
                                    }
                                }
                        }
                        break;
                    }
                    case 4: {
                        // Equipment page: with a popup open, keys drive the popup; otherwise
                        // subState 3 is the list of equipped slots, 4 the info view of an equipped
                        // item, 5 the bag items for the selected slot and 22 the info view of one
                        // bag item.
                        DrawUtil.clearScrollState();
                        if (GameMenu.popupOptions != null) { 
                            if (key != KeyMapper.keySoftLeft && key != Canvas.FIRE) {
                                if (key == KeyMapper.keySoftRight) {
                                    GameMenu.closePopup();
                                } else {
                                    // popupIndex wraps over popupOptions; every break in this
                                    // block leaves the whole switch, so after a move no other code
                                    // in this case runs, whether or not the index wrapped.
                                    if (key == Canvas.UP) {
                                        --GameMenu.popupIndex;
                                        if (GameMenu.popupIndex < 0) {
                                            GameMenu.popupIndex = (byte)(GameMenu.popupOptions.length - 1);
                                        } else {
                                            break;
                                        }
                                    } else if (key == Canvas.DOWN) {
                                        ++GameMenu.popupIndex;
                                        if (GameMenu.popupIndex > GameMenu.popupOptions.length - 1) {
                                            GameMenu.popupIndex = 0;
                                        } else {
                                            break;
                                        }
                                    }
                                    break;
                                }
                            } else {
                            // Confirm acts on the option text, so the strings compared here must
                            // match exactly the ones placed into popupOptions by the list branches
                            // further down.
                            if (GameMenu.subState == 3) {
                                if (GameMenu.popupOptions[GameMenu.popupIndex].equals("信息")) {
                                    GameCanvas.instance.world.menuPanel.textPanel = null;
                                    GameMenu.subState = 4;
                                } else if (GameMenu.popupOptions[GameMenu.popupIndex].equals("脱下")) {
                                    GameCanvas.instance.world.menuPanel.unequip();
                                } else if (GameMenu.popupOptions[GameMenu.popupIndex].equals("换装")) {
                                    // Swapping rebuilds the bag lists first, then opens the bag
                                    // view only if the list for this slot has entries; otherwise a
                                    // message names the empty slot kind, which by these messages
                                    // runs 0 weapon, 1 clothes, 2 hat, 3 shoes, 4 necklace, 5
                                    // ring, 6 gauntlets and 7 belt.
                                    GameCanvas.instance.world.menuPanel.refreshBagList();
                                    if (GameCanvas.instance.world.menuPanel.bagLists[GameCanvas.instance.world.menuPanel.equipSlot].getCount() > 0) {
                                        GameCanvas.instance.world.menuPanel.textPanel = null;
                                        GameMenu.subState = 5;
                                    } else if (GameCanvas.instance.world.menuPanel.equipSlot == 0) {
                                        GameCanvas.instance.showText("包中无武器", true);
                                    } else if (GameCanvas.instance.world.menuPanel.equipSlot == 1) {
                                        GameCanvas.instance.showText("包中无衣服", true);
                                    } else if (GameCanvas.instance.world.menuPanel.equipSlot == 2) {
                                        GameCanvas.instance.showText("包中无帽子", true);
                                    } else if (GameCanvas.instance.world.menuPanel.equipSlot == 3) {
                                        GameCanvas.instance.showText("包中无鞋子", true);
                                    } else if (GameCanvas.instance.world.menuPanel.equipSlot == 4) {
                                        GameCanvas.instance.showText("包中无项链", true);
                                    } else if (GameCanvas.instance.world.menuPanel.equipSlot == 5) {
                                        GameCanvas.instance.showText("包中无戒指", true);
                                    } else if (GameCanvas.instance.world.menuPanel.equipSlot == 6) {
                                        GameCanvas.instance.showText("包中无护手", true);
                                    } else if (GameCanvas.instance.world.menuPanel.equipSlot == 7) {
                                        GameCanvas.instance.showText("包中无腰带", true);
                                    }
                                } else if (GameMenu.popupOptions[GameMenu.popupIndex].equals("丢弃")) {
                                    // Discarding goes through a yes/no dialog tagged 6 instead of
                                    // acting at once.
                                    GameCanvas.instance.showDialog("是否丢弃该装备？", (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 6);
                                }
                            } else if (GameMenu.subState == 5) {
                                if (GameMenu.popupOptions[GameMenu.popupIndex].equals("信息")) {
                                    GameCanvas.instance.world.menuPanel.textPanel = null;
                                    GameMenu.subState = 22;
                                } else if (GameMenu.popupOptions[GameMenu.popupIndex].equals("穿上")) {
                                    // Wearing a bag item: if canEquip passes it is equipped and
                                    // the view returns to the slot list; failing that, a positive
                                    // ShopScreen.bonusPoints offers a forced-equip dialog tagged
                                    // 4, and with none left a purchase prompt is shown.
                                    if (GameCanvas.instance.world.menuPanel.canEquip()) {
                                        GameCanvas.instance.world.menuPanel.equipFromSlotList();
                                        GameMenu.subState = 3;
                                    } else if (ShopScreen.bonusPoints > 0) {
                                        String prompt = new StringBuffer().append("能力不够，您目前有").append(ShopScreen.bonusPoints).append("次强行装备的机会，是否使用1次机会穿上该装备？").toString();
                                        GameCanvas.instance.showDialog(prompt, (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 4);
                                    } else {
                                        MapScreen.showPayment(ShopScreen.itemTypeTable[21][0], "抱歉，能力不够，您目前没有强行装备的机会，本次购买您将获得3次强行装备的机会，是否购买？");
                                    }
                                } else if (GameMenu.popupOptions[GameMenu.popupIndex].equals("丢弃")) {
                                    GameCanvas.instance.showDialog("是否丢弃该装备？", (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 6);
                                }
                            }
                            // The popup closes after any confirm, including ones that only opened
                            // a dialog or a message, so a dialog's answer arrives with no popup
                            // open.
                            GameMenu.closePopup();
                            }
                        } else {
                            if (GameMenu.subState == 3) {
                                if (key != KeyMapper.keySoftLeft && key != Canvas.FIRE) {
                                    if (key == KeyMapper.keySoftRight) {
                                        // Leaving the equipment page resets roleIndex and
                                        // equipSlot to 0 so the next visit starts on the first
                                        // role and slot.
                                        GameCanvas.instance.world.menuPanel.page = 1;
                                        GameMenu.roleIndex = 0;
                                        GameCanvas.instance.world.menuPanel.equipSlot = 0;
                                        GameCanvas.instance.world.menuPanel.textPanel = null;
                                        GameMenu.closePopup();
                                    } else if (key == Canvas.LEFT) {
                                        GameCanvas.instance.world.menuPanel.equippedList.moveLeft(true);
                                        // equipSlot mirrors the equipped list's selection after
                                        // every move; it indexes both the role's equipment array
                                        // and bagLists, so it must stay a valid slot number.
                                        GameCanvas.instance.world.menuPanel.equipSlot = (byte)GameCanvas.instance.world.menuPanel.equippedList.selectedIndex;
                                    } else if (key == Canvas.RIGHT) {
                                        GameCanvas.instance.world.menuPanel.equippedList.moveRight(true);
                                        GameCanvas.instance.world.menuPanel.equipSlot = (byte)GameCanvas.instance.world.menuPanel.equippedList.selectedIndex;
                                    } else if (key == Canvas.UP) {
                                        GameCanvas.instance.world.menuPanel.equippedList.moveUp(true);
                                        GameCanvas.instance.world.menuPanel.equipSlot = (byte)GameCanvas.instance.world.menuPanel.equippedList.selectedIndex;
                                    } else if (key == Canvas.DOWN) {
                                        GameCanvas.instance.world.menuPanel.equippedList.moveDown(true);
                                        GameCanvas.instance.world.menuPanel.equipSlot = (byte)GameCanvas.instance.world.menuPanel.equippedList.selectedIndex;
                                    } else if (key == Canvas.KEY_STAR) {
                                        GameCanvas.instance.world.menuPanel.leftArrowOffset = 8;
                                        if (GameMenu.roleIndex > 0) {
                                            GameMenu.roleIndex--;
                                        } else {
                                            GameMenu.roleIndex = (byte)(GameMenu.roles.length - 1);
                                        }
                                        // After a role change the equipped list is refreshed for
                                        // the newly shown role; equipSlot itself is left as it
                                        // was.
                                        GameCanvas.instance.world.menuPanel.refreshEquippedList();
                                    } else if (key == Canvas.KEY_POUND) {
                                        GameCanvas.instance.world.menuPanel.rightArrowOffset = 8;
                                        if (GameMenu.roleIndex < GameMenu.roles.length - 1) {
                                            GameMenu.roleIndex++;
                                        } else {
                                            GameMenu.roleIndex = 0;
                                        }
                                        GameCanvas.instance.world.menuPanel.refreshEquippedList();
                                    }
                                } else if (GameMenu.roles[GameMenu.roleIndex].equipment[GameCanvas.instance.world.menuPanel.equipSlot] == null || GameMenu.roles[GameMenu.roleIndex].equipment[GameCanvas.instance.world.menuPanel.equipSlot].itemId <= 0) {
                                    GameCanvas.instance.world.menuPanel.refreshBagList();
                                    if (GameCanvas.instance.world.menuPanel.bagLists[GameCanvas.instance.world.menuPanel.equipSlot].getCount() > 0) {
                                        GameCanvas.instance.world.menuPanel.textPanel = null;
                                        GameMenu.subState = 5;
                                    } else if (GameCanvas.instance.world.menuPanel.equipSlot == 0) {
                                        GameCanvas.instance.showText("包中无武器", true);
                                    } else if (GameCanvas.instance.world.menuPanel.equipSlot == 1) {
                                        GameCanvas.instance.showText("包中无衣服", true);
                                    } else if (GameCanvas.instance.world.menuPanel.equipSlot == 2) {
                                        GameCanvas.instance.showText("包中无帽子", true);
                                    } else if (GameCanvas.instance.world.menuPanel.equipSlot == 3) {
                                        GameCanvas.instance.showText("包中无鞋子", true);
                                    } else if (GameCanvas.instance.world.menuPanel.equipSlot == 4) {
                                        GameCanvas.instance.showText("包中无项链", true);
                                    } else if (GameCanvas.instance.world.menuPanel.equipSlot == 5) {
                                        GameCanvas.instance.showText("包中无戒指", true);
                                    } else if (GameCanvas.instance.world.menuPanel.equipSlot == 6) {
                                        GameCanvas.instance.showText("包中无护手", true);
                                    } else if (GameCanvas.instance.world.menuPanel.equipSlot == 7) {
                                        GameCanvas.instance.showText("包中无腰带", true);
                                    }
                                } else {
                                    // An occupied slot opens the four-option popup with the first
                                    // option selected.
                                    GameMenu.popupOptions = new String[]{"信息", "脱下", "换装", "丢弃"};
                                    GameMenu.popupIndex = 0;
                                }
                            }
                            else if (GameMenu.subState == 4) {
                                // Info view of an equipped item: the right soft key returns to the
                                // slot list and UP or DOWN scroll the text panel; confirm does
                                // nothing here.
                                if (key == KeyMapper.keySoftRight) {
                                    GameMenu.subState = 3;
                                } else if (key == Canvas.UP) {
                                    if (GameCanvas.instance.world.menuPanel.textPanel != null && GameCanvas.instance.world.menuPanel.textPanel.cursor > 0) {
                                        GameCanvas.instance.world.menuPanel.textPanel.cursor--;
                                    }
                                } else if (key == Canvas.DOWN && GameCanvas.instance.world.menuPanel.textPanel != null && GameCanvas.instance.world.menuPanel.textPanel.cursor < GameCanvas.instance.world.menuPanel.textPanel.lineCount - 1) {
                                    GameCanvas.instance.world.menuPanel.textPanel.cursor++;
                                }
                            } else if (GameMenu.subState == 5) {
                                if (key != KeyMapper.keySoftLeft && key != Canvas.FIRE) {
                                    if (key == KeyMapper.keySoftRight) {
                                        GameMenu.subState = 3;
                                    } else if (key == Canvas.UP) {
                                        // Each move in the bag list drops the text panel along
                                        // with changing the selection.
                                        GameCanvas.instance.world.menuPanel.textPanel = null;
                                        GameCanvas.instance.world.menuPanel.bagLists[GameCanvas.instance.world.menuPanel.equipSlot].moveUp(true);
                                    } else if (key == Canvas.DOWN) {
                                        GameCanvas.instance.world.menuPanel.textPanel = null;
                                        GameCanvas.instance.world.menuPanel.bagLists[GameCanvas.instance.world.menuPanel.equipSlot].moveDown(true);
                                    }
                                } else if (GameCanvas.instance.world.menuPanel.bagLists[GameCanvas.instance.world.menuPanel.equipSlot].getCount() > 0) {
                                    GameMenu.popupOptions = new String[]{"信息", "穿上", "丢弃"};
                                }
                            } else if (GameMenu.subState == 22) {
                                // Info view of a bag item: the right soft key returns to the bag
                                // list, subState 5, not to the slot list.
                                if (key == KeyMapper.keySoftRight) {
                                    GameMenu.subState = 5;
                                } else if (key == Canvas.UP) {
                                    if (GameCanvas.instance.world.menuPanel.textPanel != null && GameCanvas.instance.world.menuPanel.textPanel.cursor > 0) {
                                        GameCanvas.instance.world.menuPanel.textPanel.cursor--;
                                    }
                                } else if (key == Canvas.DOWN && GameCanvas.instance.world.menuPanel.textPanel != null && GameCanvas.instance.world.menuPanel.textPanel.cursor < GameCanvas.instance.world.menuPanel.textPanel.lineCount - 1) {
                                    GameCanvas.instance.world.menuPanel.textPanel.cursor++;
                                }
                            }
                        }
                        break;
                    }
                    case 5: {
                        // Bag page: the scroll state is cleared, then the item, equipment and
                        // material tabs are handled by handleBagKey.
                        DrawUtil.clearScrollState();
                        handleBagKey(key);
                        break;
                    }
                    case 6: {
                        // Artifact page, handled without clearing DrawUtil's scroll state.
                        handleArtifactKey(key);
                        break;
                    }
                    case 7: {
                        DrawUtil.clearScrollState();
                        // Task page: subState 12 lists task titles and subState 13 pages through
                        // the task text.
                        if (GameMenu.subState == 12) {
                            if (key == KeyMapper.keySoftLeft || key == Canvas.FIRE) {
                                // The text view is entered only when task descriptions exist; with
                                // none, confirm is ignored.
                                if (GameCanvas.instance.world.menuPanel.taskDescriptions != null) {
                                    GameMenu.subState = 13;
                                }
                            } else if (key == KeyMapper.keySoftRight) {
                                GameCanvas.instance.world.menuPanel.page = 1;
                                GameMenu.resetList();
                            } else {
                                // listIndex wraps over taskTitles, and UP or DOWN do nothing while
                                // there are no titles.
                                if (key == Canvas.UP) {
                                    if (GameCanvas.instance.world.menuPanel.taskTitles != null) {
                                        if (GameMenu.listIndex > 0) {
                                            GameMenu.listIndex--;
                                        } else {
                                            GameMenu.listIndex = (byte)(GameCanvas.instance.world.menuPanel.taskTitles.length - 1);
                                        }
                                    }
                                } else if (key == Canvas.DOWN && GameCanvas.instance.world.menuPanel.taskTitles != null) {
                                    if (GameMenu.listIndex < GameCanvas.instance.world.menuPanel.taskTitles.length - 1) {
                                        GameMenu.listIndex++;
                                    } else {
                                        GameMenu.listIndex = 0;
                                    }
                                }
                            }
                        } else if (GameMenu.subState == 13) {
                            if (key == KeyMapper.keySoftRight) {
                                GameMenu.subState = 12;
                                // Returning to the list drops taskLines along with the subState
                                // change.
                                GameCanvas.instance.world.menuPanel.taskLines = null;
                            } else if (key == Canvas.UP) {
                                // Paging is clamped, not wrapped: pageIndex stays within 0 to
                                // pageCount - 1.
                                if (DrawUtil.pageIndex > 0) {
                                    DrawUtil.pageIndex--;
                                }
                            } else if (key == Canvas.DOWN && DrawUtil.pageIndex < DrawUtil.pageCount - 1) {
                                DrawUtil.pageIndex++;
                            }
                        }
                        break;
                    }
                    case 8: {
                        // System page: subState 14 is the option list, 17 and 18 the save and load
                        // slot pickers, 16 the help topics and 19 a help text.
                        if (GameMenu.subState == 14) {
                            if (key != KeyMapper.keySoftLeft && key != Canvas.FIRE) {
                                if (key == Canvas.UP) {
                                    if (GameMenu.listIndex > 0) {
                                        GameMenu.listIndex--;
                                    } else {
                                        // listIndex wraps over systemOptions: UP on the first
                                        // option selects the last.
                                        GameMenu.listIndex = (byte)(GameCanvas.instance.world.menuPanel.systemOptions.length - 1);
                                    }
                                } else if (key == Canvas.DOWN) {
                                    if (GameMenu.listIndex < GameCanvas.instance.world.menuPanel.systemOptions.length - 1) {
                                        GameMenu.listIndex++;
                                    } else {
                                        GameMenu.listIndex = 0;
                                    }
                                } else if (key == KeyMapper.keySoftRight) {
                                    GameCanvas.instance.world.menuPanel.page = 1;
                                    GameMenu.subState = 0;
                                    GameMenu.resetList();
                                }
                            } else if (GameCanvas.instance.world.menuPanel.systemOptions[GameMenu.listIndex].equals("储存记录")) {
                                GameCanvas.instance.world.menuPanel.saveSlot = 0;
                                GameMenu.subState = 17;
                            } else if (GameCanvas.instance.world.menuPanel.systemOptions[GameMenu.listIndex].equals("读取记录")) {
                                GameCanvas.instance.world.menuPanel.saveSlot = 0;
                                GameMenu.subState = 18;
                            } else if (GameCanvas.instance.world.menuPanel.systemOptions[GameMenu.listIndex].equals("游戏设置")) {
                                GameMenu.subState = 15;
                            } else if (GameCanvas.instance.world.menuPanel.systemOptions[GameMenu.listIndex].equals("游戏帮助")) {
                                // Help data is loaded before the topic list opens, and the cursor
                                // starts on the first topic.
                                GameCanvas.instance.world.menuPanel.loadHelp();
                                GameMenu.listIndex = 0;
                                GameMenu.subState = 16;
                            } else if (GameCanvas.instance.world.menuPanel.systemOptions[GameMenu.listIndex].equals("离开游戏")) {
                                // Leaving the game clears subMode and the panel, optionally
                                // requests garbage collection and waits 200 ms when
                                // Settings.gcOnSwitch is on, then shows the cover screen and
                                // resets auto movement, game state and the list; an interrupted
                                // sleep is printed and the exit carries on.
                                GameCanvas.instance.world.subMode = 0;
                                GameCanvas.instance.world.menuPanel = null;
                                if (Settings.gcOnSwitch) {
                                    try {
                                        System.gc();
                                        Thread.sleep(200L);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                Main.self.showCover();
                                MapScreen.autoMove = false;
                                GameState.resetState();
                                GameMenu.resetList();
                            }
                        } else if (GameMenu.subState == 17 || GameMenu.subState == 18) {
                            if (key != KeyMapper.keySoftLeft && key != Canvas.FIRE) {
                                if (key == Canvas.UP) {
                                    // saveSlot wraps over GameState.recordSlots: with three slots,
                                    // UP from 0 gives 2 and DOWN from 2 gives 0.
                                    if (GameCanvas.instance.world.menuPanel.saveSlot > 0) {
                                        GameCanvas.instance.world.menuPanel.saveSlot--;
                                    } else {
                                        GameCanvas.instance.world.menuPanel.saveSlot = (byte)(GameState.recordSlots.length - 1);
                                    }
                                } else if (key == Canvas.DOWN) {
                                    if (GameCanvas.instance.world.menuPanel.saveSlot < GameState.recordSlots.length - 1) {
                                        GameCanvas.instance.world.menuPanel.saveSlot++;
                                    } else {
                                        GameCanvas.instance.world.menuPanel.saveSlot = 0;
                                    }
                                } else if (key == KeyMapper.keySoftRight) {
                                    GameMenu.subState = 14;
                                }
                            } else {
                                // The same slot picker serves saving (17) and loading (18); the
                                // subState decides what confirm does with the chosen slot.
                                byte saveIndex = GameCanvas.instance.world.menuPanel.saveSlot;
                                if (GameMenu.subState == 17) {
                                    // Slot 0 can always be written; any higher slot needs
                                    // featureFiveUnlocked, and without it a purchase prompt
                                    // appears instead of the save.
                                    if (!ShopScreen.featureFiveUnlocked && saveIndex > 0) {
                                        MapScreen.showPayment(ShopScreen.itemTypeTable[20][0], "该存档为附加存档，您将获得永久使用附加存档哦，是否购买？");
                                    } else {
                                        // writeRecord's boolean picks the message; the slot is
                                        // shown one-based, so slot 0 reads as record 1 and slot 2
                                        // as record 3.
                                        String message = GameState.writeRecord(saveIndex) ? new StringBuffer().append("存储完成，已保存到第 ").append(saveIndex + 1).append(" 个记录，谢谢支持！").toString() : "存储失败，原记录保持不变";
                                        GameCanvas.instance.showDialog(message, (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                                    }
                                } else if (GameState.recordInfo != null && GameState.recordInfo[saveIndex] != null) {
                                    // Before loading, the first party role's blocked, holdPos and
                                    // stopped flags are cleared, auto movement stops, game state
                                    // is reset and the current map file is forgotten; Main is then
                                    // marked loaded with the chosen slot before continueGame runs.
                                    GameState.partyRoles[0].blocked = false;
                                    GameState.partyRoles[0].holdPos = false;
                                    GameState.partyRoles[0].stopped = false;
                                    MapScreen.autoMove = false;
                                    GameState.resetState();
                                    GameCanvas.instance.world.currentMapFile = null;
                                    Main.self.loaded = true;
                                    Main.self.loadSlot = saveIndex;
                                    Main.self.continueGame();
                                    GameMenu.resetList();
                                } else {
                                    GameCanvas.instance.showText("没有存档数据", true);
                                }
                            }
                        } else if (GameMenu.subState == 16) {
                            // Help topics: listIndex wraps over GameMenu.listCount, confirm opens
                            // the topic text as subState 19, and the right soft key returns to the
                            // option list.
                            if (key != Canvas.FIRE && key != KeyMapper.keySoftLeft) {
                                if (key == KeyMapper.keySoftRight) {
                                    GameMenu.subState = 14;
                                    GameMenu.resetList();
                                } else if (key == Canvas.UP) {
                                    if (GameMenu.listIndex > 0) {
                                        GameMenu.listIndex--;
                                    } else {
                                        GameMenu.listIndex = (byte)(GameMenu.listCount - 1);
                                    }
                                } else if (key == Canvas.DOWN) {
                                    if (GameMenu.listIndex < GameMenu.listCount - 1) {
                                        GameMenu.listIndex++;
                                    } else {
                                        GameMenu.listIndex = 0;
                                    }
                                }
                            } else {
                                GameMenu.subState = 19;
                            }
                        } else if (GameMenu.subState == 19) {
                            // Help text pages clamp like the task pages; leaving drops helpLines
                            // and returns to the topic list.
                            if (key == Canvas.UP) {
                                if (DrawUtil.pageIndex > 0) {
                                    DrawUtil.pageIndex--;
                                }
                            } else if (key == Canvas.DOWN) {
                                if (DrawUtil.pageIndex < DrawUtil.pageCount - 1) {
                                    DrawUtil.pageIndex++;
                                }
                            } else if (key == KeyMapper.keySoftRight) {
                                GameMenu.subState = 16;
                                GameCanvas.instance.world.menuPanel.helpLines = null;
                            }
                        }
                        break;
                    }
                }
            } 
        catch (Exception ex) {
            ex.printStackTrace();
        }       
    }

    /**
     * Handles the artifact page: subState 20 is the artifact list with an optional one-option
     * popup, subState 21 the view for attaching the selected artifact to a role. An artifact's
     * slot holds the roleId of the role wearing it, with 0 for none: 卸下 writes 0, attaching writes
     * the chosen role's roleId, and the owner lookup matches slot against roleId. Keys are ignored
     * unless both Talent.artifactNames and GameState.artifacts exist.
     */
    private static void handleArtifactKey(int key) {
        if (Talent.artifactNames == null || GameState.artifacts == null) {
            return;
        }
        if (GameMenu.subState == 20) {
            if (key == KeyMapper.keySoftLeft || key == Canvas.FIRE) {
                // An empty entry in the artifact array ignores confirm, whether or not a popup is
                // open.
                if (GameState.artifacts[GameMenu.listIndex] == null) {
                    return;
                }
                if (GameMenu.popupOptions != null) {
                    // Popup confirm: 附体 opens the attach view on the first role, and 卸下 detaches
                    // by clearing slot, then syncs the party roles' saves; either way the popup
                    // then closes.
                    if (GameMenu.popupOptions[GameMenu.popupIndex].equals("附体")) {
                        GameMenu.artifactRoleIndex = 0;
                        GameCanvas.instance.world.menuPanel.loadRoleArtifacts();
                        GameMenu.subState = 21;
                    } else if (GameMenu.popupOptions[GameMenu.popupIndex].equals("卸下")) {
                        GameState.artifacts[GameMenu.listIndex].slot = 0;
                        GameState.syncRoleSaves(GameState.partyRoles);
                    }
                    GameMenu.closePopup();
                    return;
                }
                // Without a popup, the artifact's table index is looked up from its id, and a
                // negative index ignores the key.
                short artifactIndex = Talent.findArtifactIndex(GameState.artifacts[GameMenu.listIndex].artifactId);
                if (artifactIndex < 0) {
                    return;
                }
                // An equipped artifact gets a popup: 卸下 when already attached to a role, otherwise
                // 附体 when its effect table entry exists, or a message when the entry is null,
                // saying it can neither be attached nor upgraded.
                if (GameState.artifacts[GameMenu.listIndex].equipped) {
                    GameMenu.closePopup();
                    if (GameState.artifacts[GameMenu.listIndex].slot > 0) {
                        GameMenu.popupOptions = new String[]{"卸下"};
                    } else {
                        short[][] effects = Talent.effectTable[artifactIndex];
                        if (effects == null) {
                            GameCanvas.instance.showDialog("此神器不能附体，也不能升级", (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                        } else {
                            GameMenu.popupOptions = new String[]{"附体"};
                        }
                    }    
                    return;
                }
                // A not yet equipped artifact is acquired by the kind in artifactDrops[index][0]:
                // 1 offers a purchase, 2 asks a price in silver from artifactDrops[index][1], and
                // 3 and 4 only say where it will be found; any other kind leaves the key without
                // effect.
                short priceKind = Talent.artifactDrops[artifactIndex][0];
                if (priceKind == 1) {
                    MapScreen.showPayment(ShopScreen.itemTypeTable[10][0], "该神器尚未获取，是否获取？");
                    return;
                } else if (priceKind == 2) {
                    short price = Talent.artifactDrops[artifactIndex][1];
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("获取此神器需要银两").append(price);
                    // The price is compared with GameState.money: for a price of 500 with 300
                    // held, the dialog tagged 2 offers to buy silver; with 800 held, the dialog
                    // tagged 9 offers to acquire the artifact. Both texts show the money held.
                    if (price > GameState.money) {
                        buffer.append("，当前银两不够，是否便捷购买银两？（当前拥有银两").append(GameState.money).append("）");
                        GameCanvas.instance.showDialog(buffer.toString(), (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 2);
                    } else {
                        buffer.append("，当前拥有银两").append(GameState.money).append("，是否获取？");
                        GameCanvas.instance.showDialog(buffer.toString(), (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 9);
                    }
                    return;
                } else if (priceKind == 3) {
                    GameCanvas.instance.showDialog("此神器将在某神秘宝箱中获取", (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                    return;
                } else if (priceKind == 4) {
                    GameCanvas.instance.showDialog("此神器将在后续剧情中获取", (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                    return;
                }
                
            } else if (key == KeyMapper.keySoftRight) {
                // The right soft key closes an open popup first; only with no popup does it leave
                // the page, resetting subState, the text panel and the list.
                if (GameMenu.popupOptions != null) {
                    GameMenu.closePopup();
                } else {
                    GameCanvas.instance.world.menuPanel.page = 1;
                    GameMenu.subState = 0;
                    GameCanvas.instance.world.menuPanel.textPanel = null;
                    GameMenu.resetList();
                }
            } else if (key == Canvas.UP) {
                // UP and DOWN are ignored while a popup is open, as each popup built on this page
                // holds a single option; otherwise listIndex wraps over the artifact array and the
                // text panel is dropped.
                if (GameMenu.popupOptions != null) return;
                GameCanvas.instance.world.menuPanel.textPanel = null;
                if (GameMenu.listIndex > 0) {
                    GameMenu.listIndex--;
                } else {
                    GameMenu.listIndex = (byte)(GameState.artifacts.length - 1);
                }
            } else if (key == Canvas.DOWN) {
                if (GameMenu.popupOptions != null) return;
                GameCanvas.instance.world.menuPanel.textPanel = null;
                if (GameMenu.listIndex < GameState.artifacts.length - 1) {
                    GameMenu.listIndex++;
                } else {
                    GameMenu.listIndex = 0;
                }
            }
        } else if (GameMenu.subState == 21) {
            if (key == KeyMapper.keySoftLeft || key == Canvas.FIRE) {
                // Confirm in the attach view checks in order: already attached to some role, the
                // shown role at its per-role limit, then attach.
                if ((GameState.artifacts[GameMenu.listIndex] != null && GameState.artifacts[GameMenu.listIndex].equipped) && GameState.artifacts[GameMenu.listIndex].slot > 0) {
                    String owner = ""; 
                    // The owner's name comes from the party role whose roleId equals slot; when no
                    // role matches, the name stays empty and the message is still shown.
                    for (int j = 0; j < GameState.partyRoles.length; j++) {
                        if (GameState.partyRoles[j].roleId == GameState.artifacts[GameMenu.listIndex].slot) {
                            owner = GameState.partyRoles[j].name;
                            break;
                        }
                    }
                    String text = new StringBuffer().append("该神器已经附在").append(owner).append("身上了！").toString();
                    GameCanvas.instance.showDialog(text, (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                    return;
                } else if (GameCanvas.instance.world.menuPanel.roleArtifacts != null && GameCanvas.instance.world.menuPanel.roleArtifacts.length >= Talent.VERSION) {
                    if (Talent.VERSION < 2) {
                        String prompt = new StringBuffer().append("抱歉，当前每个人只能附").append(Talent.VERSION).append("件神器，是否开启附另一件神器？").toString();
                        MapScreen.showPayment(ShopScreen.itemTypeTable[13][0], prompt);
                    } else {
                        String prompt = new StringBuffer().append("抱歉，当前每个人只能附").append(Talent.VERSION).append("件神器").toString();
                        GameCanvas.instance.showDialog(prompt, (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                    }
                    return;
                } else if (GameState.artifacts[GameMenu.listIndex] != null && GameState.artifacts[GameMenu.listIndex].equipped) {
                    // Attaching writes the roleId of the role chosen in this view, taken from
                    // GameMenu.roles at artifactRoleIndex, and that role's artifacts are reloaded
                    // right after.
                    GameState.artifacts[GameMenu.listIndex].slot = (byte)GameMenu.roles[GameMenu.artifactRoleIndex].roleId;
                } else {
                    return;
                }
                GameCanvas.instance.world.menuPanel.loadRoleArtifacts();
            } else if (key == KeyMapper.keySoftRight) {
                // Leaving the attach view returns to the list and drops the loaded role artifacts.
                GameMenu.subState = 20;
                GameMenu.artifactRoleIndex = 0;
                GameCanvas.instance.world.menuPanel.roleArtifacts = null;
            } else if (key == Canvas.KEY_STAR) {
                GameCanvas.instance.world.menuPanel.leftArrowOffset = 8;
                // artifactRoleIndex wraps over GameMenu.roles, and the newly shown role's
                // artifacts are loaded.
                if (GameMenu.artifactRoleIndex > 0) {
                    GameMenu.artifactRoleIndex--;
                } else {
                    GameMenu.artifactRoleIndex = (byte)(GameMenu.roles.length - 1);
                }
                GameCanvas.instance.world.menuPanel.loadRoleArtifacts();
            } else if (key == Canvas.KEY_POUND) {
                GameCanvas.instance.world.menuPanel.rightArrowOffset = 8;
                if (GameMenu.artifactRoleIndex < GameMenu.roles.length - 1) {
                    GameMenu.artifactRoleIndex++;
                } else {
                    GameMenu.artifactRoleIndex = 0;
                }
                GameCanvas.instance.world.menuPanel.loadRoleArtifacts();
            }
        }
    }

    /**
     * Handles the bag page. An open popup takes every key, and confirm on it acts by subState (7
     * equipment, 8 items, 9 materials) and then always closes the popup. With no popup, subState 6
     * is the tab bar, 7, 8 and 9 the list of each tab, and 10 and 11 the pick of a target role for
     * equipping or using.
     */
    private static void handleBagKey(int key) {
        if (GameMenu.popupOptions != null) {
            if (key != KeyMapper.keySoftLeft && key != Canvas.FIRE) {
                if (key == KeyMapper.keySoftRight) {
                    GameMenu.closePopup();
                } else {
                    // popupIndex wraps over the options, and navigation keys return here without
                    // reaching the confirm branches below.
                    if (key == Canvas.UP) {
                        --GameMenu.popupIndex;
                        if (GameMenu.popupIndex < 0) {
                            GameMenu.popupIndex = (byte)(GameMenu.popupOptions.length - 1);
                        }
                    } else if (key == Canvas.DOWN) {
                        ++GameMenu.popupIndex;
                        if (GameMenu.popupIndex > GameMenu.popupOptions.length - 1) {
                            GameMenu.popupIndex = 0;
                        }
                    }
                }
                return;
            }
            else if (GameMenu.subState == 7) {
                if (GameMenu.popupOptions[GameMenu.popupIndex].equals("装备")) {
                    // Equipping from the bag starts a single-target pick on role 0, which star and
                    // pound then cycle.
                    GameCanvas.instance.world.menuPanel.targetRoles = new byte[]{0};
                    GameMenu.targetIndex = 0;
                    GameMenu.subState = 10;
                } else if (GameMenu.popupOptions[GameMenu.popupIndex].equals("丢弃")) {
                    GameCanvas.instance.showDialog("是否丢弃该装备？", (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 3);
                }
            } else if (GameMenu.subState == 8) {
                if (GameMenu.popupOptions[GameMenu.popupIndex].equals("使用")){
                    if (GameState.itemCounts != null) {
                        // itemCounts rows hold an item id in column 0 and a count in column 1; a
                        // count of 0 ignores 使用. itemIndex comes from the item list's selection,
                        // so the list's order must match itemCounts.
                        if (GameState.itemCounts[GameMenu.itemIndex][1] > 0) { 
                            short pos = GameState.indexOfItemId(GameState.itemCounts[GameMenu.itemIndex][0]);
                            if (pos >= 0) {
                                // Type 1 items pick a target: with flag 1 a single role starting
                                // at role 0, otherwise a list of every role index walked by
                                // targetIndex. Type 2 items are usable here only with flag 1, and
                                // type 5 items are tools for gathering areas.
                                byte type = GameState.itemTypes[pos];
                                if (type == 1) {
                                    if (GameState.itemFlags[pos] == 1) {
                                        GameCanvas.instance.world.menuPanel.targetRoles = new byte[]{0};
                                    } else {
                                        // For a party of three this builds the target list 0, 1,
                                        // 2.
                                        GameCanvas.instance.world.menuPanel.targetRoles = new byte[GameMenu.roles.length];
                                        for (int index = 0; index < GameCanvas.instance.world.menuPanel.targetRoles.length; index++) {
                                            GameCanvas.instance.world.menuPanel.targetRoles[index] = (byte)index;
                                        }
                                    }
                                    GameMenu.targetIndex = 0;
                                    GameMenu.subState = 11;
                                } else if (type == 2) {
                                    if (GameState.itemFlags[pos] == 1) {
                                        GameCanvas.instance.world.menuPanel.targetRoles = new byte[]{0};
                                        GameMenu.targetIndex = 0;
                                        GameMenu.subState = 11;
                                    }
                                } else if (type == 5) {
                                    // Tools need the world's slotType above 1, and the tool's name
                                    // must then match the area: the rod needs slotType 2 and at
                                    // least one item 73 in the bag, the hammer 3 and the gloves 4.
                                    // A match sets gathering, which makes the item list ignore
                                    // keys while it stays true.
                                    if (GameCanvas.instance.world.worldState.slotType > 1) {
                                        String name = GameCanvas.instance.world.menuPanel.itemList.name();
                                        // An empty or missing selected name does nothing.
                                        if (name == null || name.equals("")) {
                                            // nothing selected
                                        } else if (name.equals("鱼竿")) {
                                            if (GameCanvas.instance.world.worldState.slotType == 2) {
                                                if (GameState.countItem(73) < 1) {
                                                    GameCanvas.instance.showText("没有鱼饵", true);
                                                } else {
                                                    GameCanvas.instance.world.menuPanel.gathering = true;
                                                }
                                            } else {
                                                GameCanvas.instance.showText("不在指定区域", true);
                                            }
                                        } else if (name.equals("榔头")) {
                                            if (GameCanvas.instance.world.worldState.slotType == 3) {
                                                GameCanvas.instance.world.menuPanel.gathering = true;
                                            } else {
                                                GameCanvas.instance.showText("不在指定区域", true);
                                            }
                                        } else if (name.equals("手套")) {
                                            if (GameCanvas.instance.world.worldState.slotType == 4) {
                                                GameCanvas.instance.world.menuPanel.gathering = true;
                                            } else {
                                                GameCanvas.instance.showText("不在指定区域", true);
                                            }
                                        }
                                    } else {
                                        GameCanvas.instance.showText("不在指定区域", true);
                                    }
                                }
                            }
                        }
                    }
                } else if (GameMenu.popupOptions[GameMenu.popupIndex].equals("丢弃")) {
                    // The discard dialogs for items, equipment and materials all use tag 3 and
                    // differ only in wording.
                    GameCanvas.instance.showDialog("是否丢弃该道具？", (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 3);
                }
            } else if (GameMenu.subState == 9) {
                if (GameMenu.popupOptions[GameMenu.popupIndex].equals("丢弃")) {
                    GameCanvas.instance.showDialog("是否丢弃该材料？", (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 3);
                }
            }
            // closePopup runs after every confirm, including those that just moved to subState 10
            // or 11 or set gathering.
            GameMenu.closePopup();
            return;
        }
        if (GameMenu.subState == 6) {
            if (key != KeyMapper.keySoftLeft && key != Canvas.FIRE) {
                // Leaving the tab bar returns to page 1, drops the item and equipment lists and
                // resets the index, the tab and the popup.
                if (key == KeyMapper.keySoftRight) {
                    GameCanvas.instance.world.menuPanel.page = 1;
                    GameCanvas.instance.world.menuPanel.itemList = null;
                    GameCanvas.instance.world.menuPanel.equipList = null;
                    GameMenu.itemIndex = 0;
                    GameCanvas.instance.world.menuPanel.bagTab = 0;
                    GameMenu.closePopup();
                } else if (key == Canvas.LEFT) {
                    // bagTab wraps over three tabs, 0 to 2, which the confirm branch below treats
                    // as items, equipment and materials.
                    GameCanvas.instance.world.menuPanel.bagTab--;
                    if (GameCanvas.instance.world.menuPanel.bagTab < 0) {
                        GameCanvas.instance.world.menuPanel.bagTab = 2;
                    }
                } else if (key == Canvas.RIGHT) {
                    GameCanvas.instance.world.menuPanel.bagTab++;
                    if (GameCanvas.instance.world.menuPanel.bagTab > 2) {
                        GameCanvas.instance.world.menuPanel.bagTab = 0;
                    }
                }
            } else {
                // Confirm enters the chosen tab's list only when it has entries: itemIndex takes
                // the list selection, the list is marked active and subState becomes 8, 7 or 9; an
                // empty tab shows a message and stays on the tab bar.
                if (GameCanvas.instance.world.menuPanel.bagTab == 0) {
                    if (GameCanvas.instance.world.menuPanel.itemList.getCount() > 0) {
                        GameMenu.itemIndex = GameCanvas.instance.world.menuPanel.itemList.selectedIndex;
                        GameCanvas.instance.world.menuPanel.itemList.active = true;
                        GameMenu.subState = 8;
                    } else {
                        GameCanvas.instance.showText("包中无道具", true);
                    }
                } else if (GameCanvas.instance.world.menuPanel.bagTab == 1) {
                    if (GameCanvas.instance.world.menuPanel.equipList.getCount() > 0) {
                        GameMenu.itemIndex = GameCanvas.instance.world.menuPanel.equipList.selectedIndex;
                        GameCanvas.instance.world.menuPanel.equipList.active = true;
                        GameMenu.subState = 7;
                    } else {
                        GameCanvas.instance.showText("包中无装备", true);
                    }
                } else if (GameCanvas.instance.world.menuPanel.bagTab == 2) {
                    if (GameCanvas.instance.world.menuPanel.materialList.getCount() > 0) {
                        GameMenu.itemIndex = GameCanvas.instance.world.menuPanel.materialList.selectedIndex;
                        GameCanvas.instance.world.menuPanel.materialList.active = true;
                        GameMenu.subState = 9;
                    } else {
                        GameCanvas.instance.showText("包中无材料", true);
                    }
                }
            }
        } else if (GameMenu.subState == 7) {
            if (key != KeyMapper.keySoftLeft && key != Canvas.FIRE) {
                if (key == KeyMapper.keySoftRight) {
                    // Leaving the equipment list deactivates it and returns to the tab bar with
                    // itemIndex back at 0.
                    GameMenu.itemIndex = 0;
                    GameMenu.closePopup();
                    GameCanvas.instance.world.menuPanel.equipList.active = false;
                    GameMenu.subState = 6;
                    GameCanvas.instance.world.menuPanel.textPanel = null;
                } else if (key == Canvas.UP) {
                    GameCanvas.instance.world.menuPanel.equipList.moveUp(true);
                    // itemIndex follows the selection after each move, and the text panel is
                    // dropped with every move.
                    GameMenu.itemIndex = GameCanvas.instance.world.menuPanel.equipList.selectedIndex;
                    GameCanvas.instance.world.menuPanel.textPanel = null;
                } else if (key == Canvas.DOWN) {
                    GameCanvas.instance.world.menuPanel.equipList.moveDown(true);
                    GameMenu.itemIndex = GameCanvas.instance.world.menuPanel.equipList.selectedIndex;
                    GameCanvas.instance.world.menuPanel.textPanel = null;
                } else if (key == Canvas.LEFT) {
                    GameCanvas.instance.world.menuPanel.equipList.moveLeft(true);
                    GameMenu.itemIndex = GameCanvas.instance.world.menuPanel.equipList.selectedIndex;
                    GameCanvas.instance.world.menuPanel.textPanel = null;
                } else if (key == Canvas.RIGHT) {
                    GameCanvas.instance.world.menuPanel.equipList.moveRight(true);
                    GameMenu.itemIndex = GameCanvas.instance.world.menuPanel.equipList.selectedIndex;
                    GameCanvas.instance.world.menuPanel.textPanel = null;
                } 
            } else if (GameCanvas.instance.world.menuPanel.equipList != null && GameCanvas.instance.world.menuPanel.equipList.getCount() > 0) {
                GameMenu.popupOptions = new String[]{"装备", "丢弃"};
                GameMenu.popupIndex = 0;
            }
        } else if (GameMenu.subState == 8) {
            // While gathering is set, every key on the item list is ignored, including the right
            // soft key.
            if (GameCanvas.instance.world.menuPanel.gathering) return;
            if (key == KeyMapper.keySoftLeft || key == Canvas.FIRE) {
                if (GameCanvas.instance.world.menuPanel.itemList != null && GameCanvas.instance.world.menuPanel.itemList.getCount() > 0) {
                    // The popup depends on the item's type: 1, 2 and 5 can be used or discarded, 3
                    // only discarded; another type, or an id not found, leaves popupOptions
                    // unchanged while popupIndex is still reset to 0.
                    short pos = GameState.indexOfItemId(GameState.itemCounts[GameMenu.itemIndex][0]);
                    if (pos >= 0) {
                        byte type = GameState.itemTypes[pos];
                        if (type == 1 || type == 2 || type == 5) {
                            GameMenu.popupOptions = new String[]{"使用", "丢弃"};
                        } else if (type == 3) {
                            GameMenu.popupOptions = new String[]{"丢弃"};
                        }
                    }
                }
                GameMenu.popupIndex = 0;
            } else if (key == KeyMapper.keySoftRight) {
                // Leaving the item list deactivates it and returns to the tab bar with itemIndex
                // back at 0.
                GameMenu.itemIndex = 0;
                GameMenu.closePopup();
                GameCanvas.instance.world.menuPanel.itemList.active = false;
                GameMenu.subState = 6;
            } else {
                if (key == Canvas.UP) {
                    GameCanvas.instance.world.menuPanel.itemList.moveUp(true);
                    GameMenu.itemIndex = GameCanvas.instance.world.menuPanel.itemList.selectedIndex;
                } else if (key == Canvas.DOWN) {
                    GameCanvas.instance.world.menuPanel.itemList.moveDown(true);
                    GameMenu.itemIndex = GameCanvas.instance.world.menuPanel.itemList.selectedIndex;
                } else if (key == Canvas.LEFT) {
                    GameCanvas.instance.world.menuPanel.itemList.moveLeft(true);
                    GameMenu.itemIndex = GameCanvas.instance.world.menuPanel.itemList.selectedIndex;
                } else if (key == Canvas.RIGHT) {
                    GameCanvas.instance.world.menuPanel.itemList.moveRight(true);
                    GameMenu.itemIndex = GameCanvas.instance.world.menuPanel.itemList.selectedIndex;
                }
            }
        } else if (GameMenu.subState == 11 || GameMenu.subState == 10) {
            if (key != KeyMapper.keySoftLeft && key != Canvas.FIRE) {
                if (key == KeyMapper.keySoftRight) {
                    GameCanvas.instance.world.menuPanel.cancelTarget();
                } else if (key == Canvas.KEY_STAR) {
                    GameCanvas.instance.world.menuPanel.leftArrowOffset = 8;
                    // With a single-target array, star and pound cycle its one entry through every
                    // role index with wraparound; with a longer array they move targetIndex and
                    // stop at the ends. For three roles, star on role 0 gives role 2, while a
                    // targetIndex of 0 stays 0.
                    if (GameCanvas.instance.world.menuPanel.targetRoles != null && GameCanvas.instance.world.menuPanel.targetRoles.length == 1) {
                        if (GameCanvas.instance.world.menuPanel.targetRoles[0] > 0) {
                            GameCanvas.instance.world.menuPanel.targetRoles[0]--;
                        } else {
                            GameCanvas.instance.world.menuPanel.targetRoles[0] = (byte)(GameMenu.roles.length - 1);
                        }
                    } else if (GameMenu.targetIndex > 0) {
                        GameMenu.targetIndex--;
                    }
                } else if (key == Canvas.KEY_POUND) {
                    GameCanvas.instance.world.menuPanel.rightArrowOffset = 8;
                    if (GameCanvas.instance.world.menuPanel.targetRoles != null && GameCanvas.instance.world.menuPanel.targetRoles.length == 1) {
                        if (GameCanvas.instance.world.menuPanel.targetRoles[0] < GameMenu.roles.length - 1) {
                            GameCanvas.instance.world.menuPanel.targetRoles[0]++;
                        } else {
                            GameCanvas.instance.world.menuPanel.targetRoles[0] = 0;
                        }
                    } else if (GameMenu.targetIndex < GameCanvas.instance.world.menuPanel.targetRoles.length - 1) {
                        GameMenu.targetIndex++;
                    }
                }
            } else if (GameMenu.subState == 11) {
                // Using an item first asks useItemCheck for an error text; null means the item
                // applies, so it is used on the members, the item lists are refreshed and the pick
                // closes. A non-null text is shown and the pick stays open.
                if (GameState.itemCounts != null) {
                    Role[] members = GameCanvas.instance.world.menuPanel.getPartyMembers();
                    if (members != null) {
                        String error = GameState.useItemCheck(members, GameState.itemCounts[GameMenu.itemIndex][0]);
                        if (error != null) {
                            GameCanvas.instance.showDialog(error, (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                        } else {
                            GameState.useItem(members, GameState.itemCounts[GameMenu.itemIndex][0]);
                            GameCanvas.instance.world.menuPanel.refreshItems();
                            GameCanvas.instance.world.menuPanel.cancelTarget();
                        }
                    }
                }
            } else if (GameMenu.subState == 10) {
                // Equipping follows the equipment page's rule: directly when canUseSelectedEquip
                // passes, otherwise the forced-equip dialog while bonusPoints remain, else a
                // purchase prompt.
                if (GameCanvas.instance.world.menuPanel.canUseSelectedEquip()) {
                    GameCanvas.instance.world.menuPanel.equipFromBag();
                    GameCanvas.instance.world.menuPanel.cancelTarget();
                } else if (ShopScreen.bonusPoints > 0) {
                    String prompt = new StringBuffer().append("能力不够，您目前有").append(ShopScreen.bonusPoints).append("次强行装备的机会，是否使用1次机会穿上该装备？").toString();
                    GameCanvas.instance.showDialog(prompt, (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 4);
                } else {
                    MapScreen.showPayment(ShopScreen.itemTypeTable[21][0], "抱歉，能力不够，您目前没有强行装备的机会，本次购买您将获得3次强行装备的机会，是否购买？");
                }
            }
        } else if (GameMenu.subState == 9) {
            // Material list: arrows move the selection with itemIndex following it, the right soft
            // key returns to the tab bar, and confirm offers only 丢弃.
            if (key != KeyMapper.keySoftLeft && key != Canvas.FIRE) {
                if (key == KeyMapper.keySoftRight) {
                    GameMenu.itemIndex = 0;
                    GameMenu.closePopup();
                    GameCanvas.instance.world.menuPanel.materialList.active = false;
                    GameMenu.subState = 6;
                } else if (key == Canvas.LEFT) {
                    GameCanvas.instance.world.menuPanel.materialList.moveLeft(true);
                    GameMenu.itemIndex = GameCanvas.instance.world.menuPanel.materialList.selectedIndex;
                } else if (key == Canvas.RIGHT) {
                    GameCanvas.instance.world.menuPanel.materialList.moveRight(true);
                    GameMenu.itemIndex = GameCanvas.instance.world.menuPanel.materialList.selectedIndex;
                } else if (key == Canvas.UP) {
                    GameCanvas.instance.world.menuPanel.materialList.moveUp(true);
                    GameMenu.itemIndex = GameCanvas.instance.world.menuPanel.materialList.selectedIndex;
                } else if (key == Canvas.DOWN) {
                    GameCanvas.instance.world.menuPanel.materialList.moveDown(true);
                    GameMenu.itemIndex = GameCanvas.instance.world.menuPanel.materialList.selectedIndex;
                }
            } else if (GameCanvas.instance.world.menuPanel.materialList != null && GameCanvas.instance.world.menuPanel.materialList.getCount() > 0) {
                GameMenu.popupOptions = new String[]{"丢弃"};
                GameMenu.popupIndex = 0;
            }
        }
    }

    /**
     * Starts the animation at tick 0 with every character at lift 0 and rising; x and y are
     * narrowed to short, so values outside -32768 to 32767 wrap.
     */
    public FloatingText(String text, int x, int y) {
        this.visible = true;
        this.text = text;
        this.x = (short)x;
        this.y = (short)y;
        this.tick = 0;

        // One lift value and one rise flag per character of the text, both indexed by character
        // position.
        this.offsets = new short[this.text.length()];
        this.riseFlags = new boolean[this.text.length()];

        for (int i = 0; i < this.riseFlags.length; i++) {
            this.riseFlags[i] = true;
        }
    }

    /**
     * Sets the fill and outline colours used by every later paint call; until then both are 0.
     */
    public void setColors(int color, int outlineColor) {
        this.color = color;
        this.outlineColor = outlineColor; 
    }

    /**
     * Advances the animation one step and draws it, so it is meant to be called once per frame:
     * tick, the offsets and the blink counter may all change on every call.
     */
    public void paint(Graphics g, int y) {
        boolean allSettled = false;
        for (int i = 0; i < this.text.length(); i++) {
            // characters start bouncing one per frame: rise to 12 px, then fall back
            if (i <= this.tick) {
                // With steps of 4, a character rises to 4, 8 and 12 over three calls, clamps and
                // turns at 12, then falls to 8, 4 and 0 over the next three, so it settles six
                // calls after it starts.
                if (this.riseFlags[i]) {
                    this.offsets[i] += 4;
                    if (this.offsets[i] >= 12) {
                        this.offsets[i] = 12;
                        this.riseFlags[i] = false;
                    }
                } else {
                    this.offsets[i] -= 4;
                    if (this.offsets[i] <= 0) {
                        this.offsets[i] = 0;
                    }
                }
            }

            // The stored x is the centre, so each character starts at x minus half the full string
            // width plus the width of the characters before it; for x 100 and three characters 10
            // pixels wide, they start at 85, 95 and 105.
            int x = this.x;
            char c = this.text.charAt(i);
            if (this.icon == null) {
                x = x - TextUtil.font.stringWidth(this.text) / 2 + TextUtil.font.stringWidth(this.text.substring(0, i));
                TextUtil.drawText(g, String.valueOf(c), x, this.y - this.offsets[i], this.color, this.outlineColor, Graphics.LEFT | Graphics.BOTTOM);
            }
            // allSettled is reassigned for each character, so after the loop it holds the last
            // one's state; the last character starts latest and all move alike, so it is also the
            // last to settle, and the test below passes only once every character is down.
            allSettled = !this.riseFlags[i] && this.offsets[i] == 0;
        }
        // After settling, blinkCounter rises on calls where the canvas frameTick is even; at 10
        // the text is hidden and the counter reset, which is about 20 calls if frameTick advances
        // by one per call.
        if (allSettled) {
            if (this.blinkCounter >= 10) {
                this.visible = false;
                this.blinkCounter = 0;
            } else if (GameCanvas.instance.frameTick % 2 == 0) {
                this.blinkCounter++;
            }
        }
        // Incremented after drawing, so on the first call only character 0 moves and on the second
        // characters 0 and 1 do.
        this.tick++;
    }
}
