/*
 * Handles key presses on the walking map. Keys act only in world state 2, an open dialog takes
 * every key, and the rest apply only in sub mode 0 while no world event runs. FIRE shows a zone
 * message, starts a touched event, opens a nearby box, or starts a target role's script from the
 * scene file. The soft keys switch to the game menu (sub mode 1) or a three-entry list (sub mode
 * 5). KEY_NUM9 offers a purchase, lands or takes off, and KEY_NUM7 turns on the debug view. The
 * static role field holds the talk target while its card is read.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class KeyHandler {
    static Role role;

    /** Handles a key press while walking the map: an open dialog, talking, boxes, the two menus, flying, the map view. */
    public static void onKeyPressed(int keyCode) {
        MapScreen wm = GameCanvas.instance.world;
        // Any world state other than 2 ignores the key entirely.
        if (wm.state != 2) return;
        if (wm.dialogOpen && wm.dialog != null) {
            wm.dialog.handleKey(keyCode);
            return;
        }
        // Only sub mode 0 is handled here, and nothing happens while a world event is running.
        if (wm.subMode == 0) {
            if (wm.worldState.running) return;
            if (keyCode == Canvas.FIRE) {
                // slotType values 2 to 4 each get their own message. Any value above 1 ends the
                // press here, so values above 4 do nothing at all.
                if (GameCanvas.instance.world.worldState.slotType > 1) {
                    String msg = null;
                    if (GameCanvas.instance.world.worldState.slotType == 2) {
                        msg = "\u60a8<1>\u5728\u9493\u9c7c\u533a\uff0c\u5728\u7269\u54c1\u4e2d\u4f7f\u7528\u201c\u9c7c\u7aff\u201d\u53ef\u9493\u5230\u5927\u9c7c</>";
                    } else if (GameCanvas.instance.world.worldState.slotType == 3) {
                        msg = "\u60a8<1>\u5728\u6316\u77ff\u533a\uff0c\u5728\u7269\u54c1\u4e2d\u4f7f\u7528\u201c\u6994\u5934\u201d\u53ef\u6316\u5230\u77ff\u77f3</>";
                    } else if (GameCanvas.instance.world.worldState.slotType == 4) {
                        msg = "\u60a8<1>\u5728\u6842\u82b1\u533a\uff0c\u5728\u7269\u54c1\u4e2d\u4f7f\u7528\u201c\u624b\u5957\u201d\u53ef\u91c7\u5230\u6842\u82b1</>";
                    }
                    if (msg != null) {
                        // Every dialog here uses the same box: its top is half the screen height
                        // less two lines, and its height is four lines plus 10. With height 320
                        // and lineHeight 16, that is top 128 and height 74.
                        GameCanvas.instance.showDialog(msg, (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                    }
                    return;
                }
                // Order of FIRE handling: zone message, then touched event, then nearby box, then
                // target role.
                if (GameCanvas.instance.world.worldState.touching) {
                    GameCanvas.instance.world.worldState.startEvent(GameCanvas.instance.world.worldState.touchedEvent);
                    return;
                }
                if (GameCanvas.instance.world.hasNearbyBox) {
                    BoxItem treasure = GameCanvas.instance.world.nearbyBox;
                    // Type 0 opens freely. Type 1 needs ShopScreen.questDone, or else offers a
                    // payment. Any other type reports the box as locked.
                    boolean locked = true;
                    if (treasure.boxType == 0) {
                        locked = false;
                    } else if (treasure.boxType == 1) {
                        if (ShopScreen.questDone) {
                            locked = false;
                        } else {
                            MapScreen.showPayment(ShopScreen.itemTypeTable[24][0], "\u795e\u79d8\u9ad8\u7ea7\u5b9d\u7bb1\uff0c\u53ef\u80fd\u6697\u542b\u9ad8\u7ea7\u7269\u54c1\u548c\u88c5\u5907\uff0c\u9700\u5b66\u4f1a\u7edd\u6280\u201c\u5929\u5c71\u6298\u6885\u624b\u201d\u65b9\u53ef\u5f00\u542f\uff0c\u662f\u5426\u73b0\u5728\u5f00\u542f\u8be5\u6280\u80fd\uff1f");
                            return;
                        }
                    }
                    if (locked) {
                        GameCanvas.instance.showDialog("\u9501\u4f4f\u4e86", (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                        return;
                    }
                    // Both capacity checks run before any state changes, so a refused box keeps
                    // its contents and stays unopened.
                    if (treasure.rewards != null
                            && GameState.countItems() >= GameState.itemBagCapacity) {
                        GameCanvas.instance.showDialog("\u5305\u88f9\u4e2d\u9053\u5177\u683c\u5b50\u5df2\u6ee1\uff0c\u65e0\u6cd5\u8d2d\u4e70\uff0c\u8bf7\u53ca\u65f6\u6e05\u7406", (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                        return;
                    }
                    if (treasure.bonusRewards != null) {
                        // eqCount sums column 1 of each bonus row. Rows of 2 and 1 give 3, and
                        // with 18 of 20 slots used, 18 + 3 exceeds 20, so the box is refused and
                        // the message reports 2 left.
                        int eqCount = 0;
                        for (int i = 0; treasure.bonusRewards != null
                                && i < treasure.bonusRewards.length; i++) {
                            eqCount += treasure.bonusRewards[i][1];
                        }
                        if (GameState.countBagEquipment() + eqCount > GameState.equipBagCapacity) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("\u5305\u88f9\u4e2d\u88c5\u5907\u5bb9\u91cf");
                            if (GameState.equipBagCapacity - GameState.countBagEquipment() > 0) {
                                sb.append("\u5269").append(GameState.equipBagCapacity - GameState.countBagEquipment());
                            } else {
                                sb.append("\u5df2\u6ee1");
                            }
                            sb.append("\uff0c\u65e0\u6cd5\u83b7\u5f97\u88c5\u5907\uff0c\u8bf7\u53ca\u65f6\u6e05\u7406");
                            GameCanvas.instance.showDialog(sb.toString(), (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                            return;
                        }
                    }
                    treasure.opened = (byte) 1;
                    // The box id is recorded only once, so the unopened count below drops once per
                    // box.
                    if (!TextUtil.contains(GameState.openedBoxIds, treasure.boxId)) {
                        GameState.openedBoxIds = TextUtil.append(GameState.openedBoxIds, treasure.boxId);
                    }
                    Vector entries = new Vector();
                    // Each reward field is cleared after it is paid out, so opening the box again
                    // yields only the empty-box line.
                    if (treasure.silver > 0) {
                        entries.addElement("\u83b7\u5f97<1>\u94f6\u4e24" + treasure.silver + "</>");
                        GameState.money+=treasure.silver;
                        treasure.silver = 0;
                    }
                    if (treasure.rewards != null) {
                        GameState.loadItemTables();
                        for (int m = 0; m < treasure.rewards.length; m++) {
                            short itemIdx = GameState.indexOfItemId(treasure.rewards[m][0]);
                            // Item ids missing from the loaded table are skipped, adding no item
                            // and no line.
                            if (itemIdx >= 0) {
                                entries.addElement("\u83b7\u5f97<1>" + GameState.itemNames[itemIdx] + treasure.rewards[m][1] + "\u4e2a</>");
                                GameState.addItem(treasure.rewards[m][0], treasure.rewards[m][1]);
                            }
                        }
                        treasure.rewards = null;
                    }
                    if (treasure.bonusRewards != null) {
                        Equipment.loadData();
                        for (int m = 0; m < treasure.bonusRewards.length; m++) {
                            short equipIdx = Equipment.findIndex(treasure.bonusRewards[m][0]);
                            if (equipIdx >= 0) {
                                entries.addElement("\u83b7\u5f97<1>" + Equipment.names[equipIdx] + treasure.bonusRewards[m][1] + "\u4ef6</>");
                                // Column 1 is the number of copies added, each with the value from
                                // column 2.
                                for (int n = 0; n < treasure.bonusRewards[m][1]; n++) {
                                    GameState.addBagEquipment(treasure.bonusRewards[m][0], treasure.bonusRewards[m][2]);
                                }
                            }
                        }
                        treasure.bonusRewards = null;
                    }
                    // Artifacts are granted only when both the name table and the player's
                    // artifact list exist; otherwise extras stay on the box. Each player artifact
                    // whose id matches is marked equipped and gets its own line.
                    if (treasure.extras != null
                            && Talent.artifactNames != null
                            && GameState.artifacts != null) {
                        for (int m = 0; m < treasure.extras.length; m++) {
                            byte artId = treasure.extras[m];
                            short artIdx = Talent.findArtifactIndex(artId);
                            if (artIdx >= 0) {
                                byte count = (byte) GameState.artifacts.length;
                                for (int n = 0; n < count; n++) {
                                    if (GameState.artifacts[n] != null
                                            && GameState.artifacts[n].artifactId == artId) {
                                        GameState.artifacts[n].equipped = true;
                                        entries.addElement("\u83b7\u5f97<1>\u795e\u5668 " + Talent.artifactNames[artIdx] + "</>");
                                    }
                                }
                            }
                        }
                        treasure.extras = null;
                    }
                    if (entries.size() <= 0) {
                        entries.addElement("\u7a7a\u7bb1\u5b50");
                    }
                    // The final line shows boxTypes length minus the recorded ids, e.g. 40 and 12
                    // give 28.
                    entries.addElement("\u5f53\u524d\u8fd8\u6709<1>" + (BoxItem.boxTypes.length - GameState.openedBoxIds.length) + "</>\u4e2a\u5b9d\u7bb1\u672a\u5f00\u542f\uff08\u5305\u62ec\u9690\u85cf\u5b9d\u7bb1\uff09\uff0c\u8bf7\u6ce8\u610f\u641c\u7d22\uff01");
                    StringBuffer out = new StringBuffer();
                    // Entries are joined with '|' between them, with none after the last.
                    for (int m = 0; m < entries.size(); m++) {
                        out.append(entries.elementAt(m));
                        if (m != entries.size() - 1) out.append("|");
                    }
                    GameCanvas.instance.showDialog(out.toString(), (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                    return;
                }
                if (!GameCanvas.instance.world.hasTarget) return;
                // role is cleared only after a script event starts, so any early return below
                // leaves it set.
                role = GameCanvas.instance.world.target;
                boolean inParty = false;
                for (int pi = 0; GameState.partyRoles != null && pi < GameState.partyRoles.length; pi++) {
                    if (role == GameState.partyRoles[pi]) inParty = true;
                }
                // Party members are skipped, and so are roles whose id is 0 or below.
                if (inParty) return;
                if (role.roleId > 0) {
                    String cdata = TextUtil.readText("/bin/s" + GameState.currentSceneId + "c.bin");
                    if (cdata == null) return;
                    String card;
                    // The card is the scene file's section from this role's "roleId=" line up to
                    // "end". A missing file or card ends the press.
                    card = TextUtil.extractSection(cdata, "roleId=" + role.roleId + "\r\n", "end");
                    if (card == null) return;
                    short[] phase = TextUtil.getShortArray(card, "phase");
                    boolean inPhase = true;
                    // A card without a phase list applies in every chapter; with a list, the
                    // current chapter must be in it.
                    if (phase != null && !TextUtil.contains(phase, GameState.chapter)) {
                        inPhase = false;
                    }
                    if (!inPhase) return;
                    String[][] scriptData = TextUtil.parseRows(card, "script:", "scriptEnd", null);
                    ScriptTask task = new ScriptTask();
                    task.scripts = scriptData;
                    task.role = role;
                    GameCanvas.instance.world.worldState.startEvent(task);
                    role = null;
                }
                return;
            }
            if (keyCode == KeyMapper.keySoftLeft) {
                // The soft keys act only when no canvas dialog, world dialog, popup or event is
                // active; otherwise the press falls through and does nothing.
                if (!GameCanvas.instance.dialogShown && !GameCanvas.instance.world.dialogOpen && !GameCanvas.instance.world.popup.isRunning() && !GameCanvas.instance.world.worldState.running) {
                    // If a battle is present, the key is consumed without opening the menu.
                    if (GameCanvas.instance.world.battle == null) {
                        // With instantLoad, the map and party sprites are released before the menu
                        // is built.
                        if (Settings.instantLoad) {
                            GameCanvas.instance.world.subMode = 0;
                            GameCanvas.instance.world.unloadMap();
                            MapScreen.clearPartySprites();
                        }
                        // gcOnSwitch requests a collection and then waits 200 ms; an interrupt is
                        // only printed.
                        if (Settings.gcOnSwitch) {
                            try {
                                System.gc();
                                Thread.sleep(200L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        GameCanvas.instance.world.menuPanel = new GameMenu();
                        GameCanvas.instance.world.subMode = 1;
                        // The menu's roles are assigned before loadState runs on the new panel.
                        GameMenu.roles = GameState.activeRoles();
                        GameCanvas.instance.world.menuPanel.loadState();
                        GameCanvas.instance.world.menuPanel.visible = true;
                    }
                    return;
                }
            } else if (keyCode == KeyMapper.keySoftRight) {
                if (!GameCanvas.instance.dialogShown && !GameCanvas.instance.world.dialogOpen && !GameCanvas.instance.world.popup.isRunning() && !GameCanvas.instance.world.worldState.running) {
                    GameCanvas.instance.world.menuItems = new String[]{"\u8d85\u503c\u670d\u52a1", "\u968f\u8eab\u5546\u5e97", "\u793c\u5305\u5956\u52b1"};
                    GameCanvas.instance.world.subMode = 5;
                    return;
                }
            } else if (keyCode == Canvas.KEY_NUM9) {
                // Without a bought level and without unlockedAll, the key only offers the
                // purchase, quoting the five values in statTable row 0.
                if (ShopScreen.fenghuangLevel <= 0 && !Settings.unlockedAll) {
                    MapScreen.showPayment(ShopScreen.itemTypeTable[17][0], "\u6b66\u6797\u7edd\u5b66\u201c\u51cc\u6ce2\u5fae\u6b65\u201d\uff1a\u7edd\u5999\u6b65\u6cd5\u6446\u8131\u654c\u4eba\u4e8e\u65e0\u5f62\uff08\u4e0d\u9047\u654c\uff09\uff0c\u5e76\u6c38\u4e45\u589e\u52a0\u5168\u961f\u4eba\u5458\uff08\u5305\u62ec\u540e\u9762\u52a0\u5165\u961f\u4f0d\u7684\u4eba\uff09\u751f\u547d\u6700\u5927\u503c" + ShopScreen.statTable[0][0] + "\uff0c\u7075\u529b\u6700\u5927\u503c" + ShopScreen.statTable[0][1] + "\uff0c\u653b\u51fb" + ShopScreen.statTable[0][2] + "\uff0c\u9632\u5fa1" + ShopScreen.statTable[0][3] + "\uff0c\u95ea\u907f" + ShopScreen.statTable[0][4] + "%\uff08\u63099\u952e\u4f7f\u7528\uff09\uff0c\u662f\u5426\u8d2d\u4e70\uff1f");
                    return;
                }
                // When autoMove is set, the leader lands at its current position unless the hit
                // boxes it returns for argument 1 touch an obstacle.
                if (MapScreen.autoMove) {
                    boolean canLand = true;
                    if (GameState.partyRoles[0].hitsObstacle(GameState.partyRoles[0].getHitBoxes(1))) {
                        canLand = false;
                    }
                    if (!canLand) {
                        GameCanvas.instance.showDialog("\u62b1\u6b49\uff0c\u6b64\u5904\u4e0d\u53ef\u964d\u843d\uff0c\u8bf7\u6362\u4e00\u4e2a\u4f4d\u7f6e\uff01", (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                        return;
                    }
                    GameState.partyRoles[0].land(GameState.partyRoles[0].x, GameState.partyRoles[0].y, GameState.partyRoles[0].direction);
                    return;
                }
                // Otherwise take-off needs the current scene to be found and to have type 1. The
                // refusal names a skill only for level 1 or 2.
                short sceneIdx = GameState.indexOfSceneId(GameState.currentSceneId);
                boolean allowed = sceneIdx >= 0 && GameState.sceneTypes[sceneIdx] == 1;
                if (!allowed) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("\u62b1\u6b49\uff0c\u8be5\u573a\u666f\u4e0d\u53ef\u4f7f\u7528<1>");
                    if (ShopScreen.fenghuangLevel == 1) {
                        sb.append("\u201c\u51cc\u6ce2\u5fae\u6b65\u201d");
                    } else if (ShopScreen.fenghuangLevel == 2) {
                        sb.append("\u201c\u51e4\u7ffc\u5929\u7fd4\u201d");
                    }
                    sb.append("</>");
                    GameCanvas.instance.showDialog(sb.toString(), (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                    return;
                }
                GameState.partyRoles[0].takeOff(GameState.partyRoles[0].x, GameState.partyRoles[0].y, GameState.partyRoles[0].direction);
                return;
            } else if (keyCode == Canvas.KEY_NUM7) {
                // Both flags stay as set here, since nothing in this handler resets them.
                Settings.debugView = true;
                GameCanvas.instance.world.canMove = false;
            }
        }
    }
}
