import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FloatingText {
    String text;

    public boolean visible;

    Image icon;

    short x;
    short y;
    byte tick;

    int clipWidth;
    int clipHeight;

    short[] offsets;
    boolean[] riseFlags;
    byte blinkCounter;

    public FloatingText() {
    }

    // Routes a key press to the page of the in-game menu that is currently open.
    public static void onKey(int key) {
        try { 
            if (GameCanvas.instance.world.menuPanel == null) {
                GameCanvas.instance.world.subMode = 0;
                return;
            }
            if (GameCanvas.instance.world.paused) {
                if (GameCanvas.instance.world.extraMenu != null) {
                    GameCanvas.instance.world.extraMenu.handleKey(key); 
                }
                return;
            }
            if (!GameCanvas.instance.world.menuPanel.visible) {
                return;
            }
                switch (GameCanvas.instance.world.menuPanel.state) {
                    case 1: {
                        if (key == KeyMapper.backKey) {
                            GameMenu.subState = 0;
                            GameMenu.party = null;
                            GameMenu.activeMember = 0;
                            GameMenu.partySlot = 0;
                            GameMenu.listIndex = 0;
                            GameMenu.clearPopup();
                            GameMenu.resetScroll();
                            GameMenu.inspectIndex = 0;
                            GameCanvas.instance.world.menuPanel = null;
                            GameCanvas.instance.world.enterMap();
                            GameCanvas.instance.world.resetEnemyStates();
                            GameCanvas.instance.world.worldState.setState(0);
                        } else if (key == 2) {
                            GameCanvas.instance.world.menuPanel.moveUp();
                        } else if (key == 5) {
                            GameCanvas.instance.world.menuPanel.moveDown();
                        } else if (key == KeyMapper.okKey || key == 8) {
                            GameCanvas.instance.world.menuPanel.nextState();
                        }
                        break;
                    }
                    case 2: {
                        if (key != KeyMapper.okKey && key != 8) {
                            if (key == KeyMapper.backKey) {
                                GameCanvas.instance.world.menuPanel.state = 1;
                                GameCanvas.instance.world.menuPanel.refundPending(GameMenu.party[GameMenu.activeMember]);
                                GameMenu.activeMember = 0;
                                GameCanvas.instance.world.menuPanel.subCursor = 0;
                            } else if (key == 1) {
                                GameCanvas.instance.world.menuPanel.subCursor--;
                                GameCanvas.instance.world.menuPanel.subCursor = GameCanvas.instance.world.menuPanel.subCursor < 0 ? 3 : GameCanvas.instance.world.menuPanel.subCursor;
                            } else if (key == 6) {
                                GameCanvas.instance.world.menuPanel.subCursor++;
                                GameCanvas.instance.world.menuPanel.subCursor = GameCanvas.instance.world.menuPanel.subCursor > 3 ? 0 : GameCanvas.instance.world.menuPanel.subCursor;
                            } else if (key == 42) {
                                GameCanvas.instance.world.menuPanel.leftBarLen = 8;
                                GameCanvas.instance.world.menuPanel.refundPending(GameMenu.party[GameMenu.activeMember]);
                                GameCanvas.instance.world.menuPanel.subCursor = 0;
                                if (GameMenu.activeMember > 0) {
                                    GameMenu.activeMember--;
                                } else {
                                    GameMenu.activeMember = (byte)(GameMenu.party.length - 1);
                                }
                            } else if (key == 35) {
                                GameCanvas.instance.world.menuPanel.rightBarLen = 8;
                                GameCanvas.instance.world.menuPanel.refundPending(GameMenu.party[GameMenu.activeMember]);
                                GameCanvas.instance.world.menuPanel.subCursor = 0;
                                if (GameMenu.activeMember < GameMenu.party.length - 1) {
                                    GameMenu.activeMember++;
                                } else {
                                    GameMenu.activeMember = 0;
                                }
                            }
                        } else {
                            GameCanvas.instance.world.menuPanel.commitPending(GameMenu.party[GameMenu.activeMember]);
                        }
                        break;
                    }
                    case 3: {
                        int keyCode = key;
                        DrawUtil.clearScrollState();
                        if (GameMenu.subState == 1) {
                            if (keyCode != KeyMapper.okKey && keyCode != 8) {
                                if (keyCode == KeyMapper.backKey) {
                                    GameCanvas.instance.world.menuPanel.state = 1;
                                    GameMenu.activeMember = 0;
                                    GameCanvas.instance.world.menuPanel.textPanel = null;
                                } else if (keyCode == 2) {
                                    GameCanvas.instance.world.menuPanel.pageList.moveLeft(true);
                                    GameCanvas.instance.world.menuPanel.selectedIndex = GameCanvas.instance.world.menuPanel.pageList.index;
                                } else if (keyCode == 5) {
                                    GameCanvas.instance.world.menuPanel.pageList.moveRight(true);
                                    GameCanvas.instance.world.menuPanel.selectedIndex = GameCanvas.instance.world.menuPanel.pageList.index;
                                } else if (keyCode == 1) {
                                    GameCanvas.instance.world.menuPanel.pageList.moveUp(true);
                                    GameCanvas.instance.world.menuPanel.selectedIndex = GameCanvas.instance.world.menuPanel.pageList.index;
                                } else if (keyCode == 6) {
                                    GameCanvas.instance.world.menuPanel.pageList.moveDown(true);
                                    GameCanvas.instance.world.menuPanel.selectedIndex = GameCanvas.instance.world.menuPanel.pageList.index;
                                } else if (keyCode == 42) {
                                    GameCanvas.instance.world.menuPanel.leftBarLen = 8;
                                    if (GameMenu.activeMember > 0) {
                                        GameMenu.activeMember--;
                                    } else {
                                        GameMenu.activeMember = (byte)(GameMenu.party.length - 1);
                                    }
                                    GameCanvas.instance.world.menuPanel.items = GameMenu.party[GameMenu.activeMember].skills;
                                    GameCanvas.instance.world.menuPanel.selectedIndex = 0;
                                    GameCanvas.instance.world.menuPanel.textPanelReset();
                                    GameMenu.subState = 1;
                                } else if (keyCode == 35) {
                                    GameCanvas.instance.world.menuPanel.rightBarLen = 8;
                                    if (GameMenu.activeMember < GameMenu.party.length - 1) {
                                        GameMenu.activeMember++;
                                    } else {
                                        GameMenu.activeMember = 0;
                                    }
                                    GameCanvas.instance.world.menuPanel.items = GameMenu.party[GameMenu.activeMember].skills;
                                    GameCanvas.instance.world.menuPanel.selectedIndex = 0;
                                    GameCanvas.instance.world.menuPanel.textPanelReset();
                                    GameMenu.subState = 1;
                                }
                            } else if (GameCanvas.instance.world.menuPanel.items != null) {
                                GameCanvas.instance.world.menuPanel.textPanel = null;
                                GameMenu.subState = 2;
                            }    
                        } else if (GameMenu.subState == 2) {
                            if (keyCode != KeyMapper.okKey && keyCode != 8) {
                                if (keyCode == KeyMapper.backKey) {
                                    GameMenu.subState = 1;
                                } else if (keyCode == 1) {
                                    if (GameCanvas.instance.world.menuPanel.textPanel != null && GameCanvas.instance.world.menuPanel.textPanel.cursor > 0) {
                                        GameCanvas.instance.world.menuPanel.textPanel.cursor--;
                                    }
                                } else if (keyCode == 6 && GameCanvas.instance.world.menuPanel.textPanel != null && GameCanvas.instance.world.menuPanel.textPanel.cursor < GameCanvas.instance.world.menuPanel.textPanel.lineCount - 1) {
                                    GameCanvas.instance.world.menuPanel.textPanel.cursor++;
                                }
                            } else if (GameCanvas.instance.world.menuPanel.items != null) {
                                    if (GameCanvas.instance.world.menuPanel.items[GameCanvas.instance.world.menuPanel.selectedIndex].isMaxLevel()) {
                                        GameCanvas.instance.showText("技能已达顶级", true);
                                    } else if (GameMenu.party[GameMenu.activeMember].stats[28] >= GameCanvas.instance.world.menuPanel.items[GameCanvas.instance.world.menuPanel.selectedIndex].level + 1) {
                                        String prompt = new StringBuffer().append("升级“").append(GameCanvas.instance.world.menuPanel.items[GameCanvas.instance.world.menuPanel.selectedIndex].name).append("”将消耗").append(GameCanvas.instance.world.menuPanel.items[GameCanvas.instance.world.menuPanel.selectedIndex].level + 1).append("个技能点,是否升级?").toString();
                                        GameCanvas.instance.showDialog(prompt, (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 7);
                                    } else {
                                        GameCanvas.instance.showText("技能点不够", true);
                                    }
                                }
                        }
                        break;
                    }
                    case 4: {
                        int keyCode = key;
                        DrawUtil.clearScrollState();
                        if (GameMenu.popupItems != null) { 
                            if (keyCode != KeyMapper.okKey && keyCode != 8) {
                                if (keyCode == KeyMapper.backKey) {
                                    GameMenu.clearPopup();
                                } else {
                                    if (keyCode == 1) {
                                        --GameMenu.listSelection;
                                        if (GameMenu.listSelection < 0) {
                                            GameMenu.listSelection = (byte)(GameMenu.popupItems.length - 1);
                                        } else {
                                            break;
                                        }
                                    } else if (keyCode == 6) {
                                        ++GameMenu.listSelection;
                                        if (GameMenu.listSelection > GameMenu.popupItems.length - 1) {
                                            GameMenu.listSelection = 0;
                                        } else {
                                            break;
                                        }
                                    }
                                    break;
                                }
                            } else {
                            if (GameMenu.subState == 3) {
                                if (GameMenu.popupItems[GameMenu.listSelection].equals("信息")) {
                                    GameCanvas.instance.world.menuPanel.textPanel = null;
                                    GameMenu.subState = 4;
                                } else if (GameMenu.popupItems[GameMenu.listSelection].equals("脱下")) {
                                    GameCanvas.instance.world.menuPanel.equipSelected();
                                } else if (GameMenu.popupItems[GameMenu.listSelection].equals("换装")) {
                                    GameCanvas.instance.world.menuPanel.refreshSlotList();
                                    if (GameCanvas.instance.world.menuPanel.slotLists[GameCanvas.instance.world.menuPanel.selectedSlot].count() > 0) {
                                        GameCanvas.instance.world.menuPanel.textPanel = null;
                                        GameMenu.subState = 5;
                                    } else if (GameCanvas.instance.world.menuPanel.selectedSlot == 0) {
                                        GameCanvas.instance.showText("包中无武器", true);
                                    } else if (GameCanvas.instance.world.menuPanel.selectedSlot == 1) {
                                        GameCanvas.instance.showText("包中无衣服", true);
                                    } else if (GameCanvas.instance.world.menuPanel.selectedSlot == 2) {
                                        GameCanvas.instance.showText("包中无帽子", true);
                                    } else if (GameCanvas.instance.world.menuPanel.selectedSlot == 3) {
                                        GameCanvas.instance.showText("包中无鞋子", true);
                                    } else if (GameCanvas.instance.world.menuPanel.selectedSlot == 4) {
                                        GameCanvas.instance.showText("包中无项链", true);
                                    } else if (GameCanvas.instance.world.menuPanel.selectedSlot == 5) {
                                        GameCanvas.instance.showText("包中无戒指", true);
                                    } else if (GameCanvas.instance.world.menuPanel.selectedSlot == 6) {
                                        GameCanvas.instance.showText("包中无护手", true);
                                    } else if (GameCanvas.instance.world.menuPanel.selectedSlot == 7) {
                                        GameCanvas.instance.showText("包中无腰带", true);
                                    }
                                } else if (GameMenu.popupItems[GameMenu.listSelection].equals("丢弃")) {
                                    GameCanvas.instance.showDialog("是否丢弃该装备？", (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 6);
                                }
                            } else if (GameMenu.subState == 5) {
                                if (GameMenu.popupItems[GameMenu.listSelection].equals("信息")) {
                                    GameCanvas.instance.world.menuPanel.textPanel = null;
                                    GameMenu.subState = 22;
                                } else if (GameMenu.popupItems[GameMenu.listSelection].equals("穿上")) {
                                    if (GameCanvas.instance.world.menuPanel.canEquip()) {
                                        GameCanvas.instance.world.menuPanel.selectSlot();
                                        GameMenu.subState = 3;
                                    } else if (ShopScreen.bonusPoints > 0) {
                                        String prompt = new StringBuffer().append("能力不够，您目前有").append(ShopScreen.bonusPoints).append("次强行装备的机会，是否使用1次机会穿上该装备？").toString();
                                        GameCanvas.instance.showDialog(prompt, (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 4);
                                    } else {
                                        MapScreen.showConfirm(ShopScreen.itemTypeTable[21][0], "抱歉，能力不够，您目前没有强行装备的机会，本次购买您将获得3次强行装备的机会，是否购买？");
                                    }
                                } else if (GameMenu.popupItems[GameMenu.listSelection].equals("丢弃")) {
                                    GameCanvas.instance.showDialog("是否丢弃该装备？", (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 6);
                                }
                            }
                            GameMenu.clearPopup();
                            }
                        } else {
                            if (GameMenu.subState == 3) {
                                if (keyCode != KeyMapper.okKey && keyCode != 8) {
                                    if (keyCode == KeyMapper.backKey) {
                                        GameCanvas.instance.world.menuPanel.state = 1;
                                        GameMenu.activeMember = 0;
                                        GameCanvas.instance.world.menuPanel.selectedSlot = 0;
                                        GameCanvas.instance.world.menuPanel.textPanel = null;
                                        GameMenu.clearPopup();
                                    } else if (keyCode == 2) {
                                        GameCanvas.instance.world.menuPanel.skillList.moveLeft(true);
                                        GameCanvas.instance.world.menuPanel.selectedSlot = (byte)GameCanvas.instance.world.menuPanel.skillList.index;
                                    } else if (keyCode == 5) {
                                        GameCanvas.instance.world.menuPanel.skillList.moveRight(true);
                                        GameCanvas.instance.world.menuPanel.selectedSlot = (byte)GameCanvas.instance.world.menuPanel.skillList.index;
                                    } else if (keyCode == 1) {
                                        GameCanvas.instance.world.menuPanel.skillList.moveUp(true);
                                        GameCanvas.instance.world.menuPanel.selectedSlot = (byte)GameCanvas.instance.world.menuPanel.skillList.index;
                                    } else if (keyCode == 6) {
                                        GameCanvas.instance.world.menuPanel.skillList.moveDown(true);
                                        GameCanvas.instance.world.menuPanel.selectedSlot = (byte)GameCanvas.instance.world.menuPanel.skillList.index;
                                    } else if (keyCode == 42) {
                                        GameCanvas.instance.world.menuPanel.leftBarLen = 8;
                                        if (GameMenu.activeMember > 0) {
                                            GameMenu.activeMember--;
                                        } else {
                                            GameMenu.activeMember = (byte)(GameMenu.party.length - 1);
                                        }
                                        GameCanvas.instance.world.menuPanel.refreshEquipList();
                                    } else if (keyCode == 35) {
                                        GameCanvas.instance.world.menuPanel.rightBarLen = 8;
                                        if (GameMenu.activeMember < GameMenu.party.length - 1) {
                                            GameMenu.activeMember++;
                                        } else {
                                            GameMenu.activeMember = 0;
                                        }
                                        GameCanvas.instance.world.menuPanel.refreshEquipList();
                                    }
                                } else if (GameMenu.party[GameMenu.activeMember].equipSlots[GameCanvas.instance.world.menuPanel.selectedSlot] == null || GameMenu.party[GameMenu.activeMember].equipSlots[GameCanvas.instance.world.menuPanel.selectedSlot].count <= 0) {
                                    GameCanvas.instance.world.menuPanel.refreshSlotList();
                                    if (GameCanvas.instance.world.menuPanel.slotLists[GameCanvas.instance.world.menuPanel.selectedSlot].count() > 0) {
                                        GameCanvas.instance.world.menuPanel.textPanel = null;
                                        GameMenu.subState = 5;
                                    } else if (GameCanvas.instance.world.menuPanel.selectedSlot == 0) {
                                        GameCanvas.instance.showText("包中无武器", true);
                                    } else if (GameCanvas.instance.world.menuPanel.selectedSlot == 1) {
                                        GameCanvas.instance.showText("包中无衣服", true);
                                    } else if (GameCanvas.instance.world.menuPanel.selectedSlot == 2) {
                                        GameCanvas.instance.showText("包中无帽子", true);
                                    } else if (GameCanvas.instance.world.menuPanel.selectedSlot == 3) {
                                        GameCanvas.instance.showText("包中无鞋子", true);
                                    } else if (GameCanvas.instance.world.menuPanel.selectedSlot == 4) {
                                        GameCanvas.instance.showText("包中无项链", true);
                                    } else if (GameCanvas.instance.world.menuPanel.selectedSlot == 5) {
                                        GameCanvas.instance.showText("包中无戒指", true);
                                    } else if (GameCanvas.instance.world.menuPanel.selectedSlot == 6) {
                                        GameCanvas.instance.showText("包中无护手", true);
                                    } else if (GameCanvas.instance.world.menuPanel.selectedSlot == 7) {
                                        GameCanvas.instance.showText("包中无腰带", true);
                                    }
                                } else {
                                    GameMenu.popupItems = new String[]{"信息", "脱下", "换装", "丢弃"};
                                    GameMenu.listSelection = 0;
                                }
                            }
                            else if (GameMenu.subState == 4) {
                                if (keyCode == KeyMapper.backKey) {
                                    GameMenu.subState = 3;
                                } else if (keyCode == 1) {
                                    if (GameCanvas.instance.world.menuPanel.textPanel != null && GameCanvas.instance.world.menuPanel.textPanel.cursor > 0) {
                                        GameCanvas.instance.world.menuPanel.textPanel.cursor--;
                                    }
                                } else if (keyCode == 6 && GameCanvas.instance.world.menuPanel.textPanel != null && GameCanvas.instance.world.menuPanel.textPanel.cursor < GameCanvas.instance.world.menuPanel.textPanel.lineCount - 1) {
                                    GameCanvas.instance.world.menuPanel.textPanel.cursor++;
                                }
                            } else if (GameMenu.subState == 5) {
                                if (keyCode != KeyMapper.okKey && keyCode != 8) {
                                    if (keyCode == KeyMapper.backKey) {
                                        GameMenu.subState = 3;
                                    } else if (keyCode == 1) {
                                        GameCanvas.instance.world.menuPanel.textPanel = null;
                                        GameCanvas.instance.world.menuPanel.slotLists[GameCanvas.instance.world.menuPanel.selectedSlot].moveUp(true);
                                    } else if (keyCode == 6) {
                                        GameCanvas.instance.world.menuPanel.textPanel = null;
                                        GameCanvas.instance.world.menuPanel.slotLists[GameCanvas.instance.world.menuPanel.selectedSlot].moveDown(true);
                                    }
                                } else if (GameCanvas.instance.world.menuPanel.slotLists[GameCanvas.instance.world.menuPanel.selectedSlot].count() > 0) {
                                    GameMenu.popupItems = new String[]{"信息", "穿上", "丢弃"};
                                }
                            } else if (GameMenu.subState == 22) {
                                if (keyCode == KeyMapper.backKey) {
                                    GameMenu.subState = 5;
                                } else if (keyCode == 1) {
                                    if (GameCanvas.instance.world.menuPanel.textPanel != null && GameCanvas.instance.world.menuPanel.textPanel.cursor > 0) {
                                        GameCanvas.instance.world.menuPanel.textPanel.cursor--;
                                    }
                                } else if (keyCode == 6 && GameCanvas.instance.world.menuPanel.textPanel != null && GameCanvas.instance.world.menuPanel.textPanel.cursor < GameCanvas.instance.world.menuPanel.textPanel.lineCount - 1) {
                                    GameCanvas.instance.world.menuPanel.textPanel.cursor++;
                                }
                            }
                        }
                        break;
                    }
                    case 5: {
                        DrawUtil.clearScrollState();
                        handleBagKey(key);
                        break;
                    }
                    case 6: {
                        handleItemKey(key);
                        break;
                    }
                    case 7: {
                        DrawUtil.clearScrollState();
                        if (GameMenu.subState == 12) {
                            if (key == KeyMapper.okKey || key == 8) {
                                if (GameCanvas.instance.world.menuPanel.taskDescs != null) {
                                    GameMenu.subState = 13;
                                }
                            } else if (key == KeyMapper.backKey) {
                                GameCanvas.instance.world.menuPanel.state = 1;
                                GameMenu.resetScroll();
                            } else {
                                if (key == 1) {
                                    if (GameCanvas.instance.world.menuPanel.taskNames != null) {
                                        if (GameMenu.taskIndex > 0) {
                                            GameMenu.taskIndex--;
                                        } else {
                                            GameMenu.taskIndex = (byte)(GameCanvas.instance.world.menuPanel.taskNames.length - 1);
                                        }
                                    }
                                } else if (key == 6 && GameCanvas.instance.world.menuPanel.taskNames != null) {
                                    if (GameMenu.taskIndex < GameCanvas.instance.world.menuPanel.taskNames.length - 1) {
                                        GameMenu.taskIndex++;
                                    } else {
                                        GameMenu.taskIndex = 0;
                                    }
                                }
                            }
                        } else if (GameMenu.subState == 13) {
                            if (key == KeyMapper.backKey) {
                                GameMenu.subState = 12;
                                GameCanvas.instance.world.menuPanel.taskDetails = null;
                            } else if (key == 1) {
                                if (DrawUtil.pageIndex > 0) {
                                    DrawUtil.pageIndex--;
                                }
                            } else if (key == 6 && DrawUtil.pageIndex < DrawUtil.pageCount - 1) {
                                DrawUtil.pageIndex++;
                            }
                        }
                        break;
                    }
                    case 8: {
                        int keyCode = key;
                        if (GameMenu.subState == 14) {
                            if (keyCode != KeyMapper.okKey && keyCode != 8) {
                                if (keyCode == 1) {
                                    if (GameMenu.taskIndex > 0) {
                                        GameMenu.taskIndex--;
                                    } else {
                                        GameMenu.taskIndex = (byte)(GameCanvas.instance.world.menuPanel.menuItems.length - 1);
                                    }
                                } else if (keyCode == 6) {
                                    if (GameMenu.taskIndex < GameCanvas.instance.world.menuPanel.menuItems.length - 1) {
                                        GameMenu.taskIndex++;
                                    } else {
                                        GameMenu.taskIndex = 0;
                                    }
                                } else if (keyCode == KeyMapper.backKey) {
                                    GameCanvas.instance.world.menuPanel.state = 1;
                                    GameMenu.subState = 0;
                                    GameMenu.resetScroll();
                                }
                            } else if (GameCanvas.instance.world.menuPanel.menuItems[GameMenu.taskIndex].equals("储存记录")) {
                                GameCanvas.instance.world.menuPanel.itemIndex = 0;
                                GameMenu.subState = 17;
                            } else if (GameCanvas.instance.world.menuPanel.menuItems[GameMenu.taskIndex].equals("读取记录")) {
                                GameCanvas.instance.world.menuPanel.itemIndex = 0;
                                GameMenu.subState = 18;
                            } else if (GameCanvas.instance.world.menuPanel.menuItems[GameMenu.taskIndex].equals("游戏设置")) {
                                GameMenu.subState = 15;
                            } else if (GameCanvas.instance.world.menuPanel.menuItems[GameMenu.taskIndex].equals("游戏帮助")) {
                                GameCanvas.instance.world.menuPanel.loadHelp();
                                GameMenu.taskIndex = 0;
                                GameMenu.subState = 16;
                            } else if (GameCanvas.instance.world.menuPanel.menuItems[GameMenu.taskIndex].equals("离开游戏")) {
                                GameCanvas.instance.world.subMode = 0;
                                GameCanvas.instance.world.menuPanel = null;
                                if (Settings.releaseMemory) {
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
                                GameMenu.resetScroll();
                            }
                        } else if (GameMenu.subState == 17 || GameMenu.subState == 18) {
                            if (keyCode != KeyMapper.okKey && keyCode != 8) {
                                if (keyCode == 1) {
                                    if (GameCanvas.instance.world.menuPanel.itemIndex > 0) {
                                        GameCanvas.instance.world.menuPanel.itemIndex--;
                                    } else {
                                        GameCanvas.instance.world.menuPanel.itemIndex = (byte)(GameState.recordSlots.length - 1);
                                    }
                                } else if (keyCode == 6) {
                                    if (GameCanvas.instance.world.menuPanel.itemIndex < GameState.recordSlots.length - 1) {
                                        GameCanvas.instance.world.menuPanel.itemIndex++;
                                    } else {
                                        GameCanvas.instance.world.menuPanel.itemIndex = 0;
                                    }
                                } else if (keyCode == KeyMapper.backKey) {
                                    GameMenu.subState = 14;
                                }
                            } else {
                                byte saveIndex = GameCanvas.instance.world.menuPanel.itemIndex;
                                if (GameMenu.subState == 17) {
                                    if (!ShopScreen.featureFiveUnlocked && saveIndex > 0) {
                                        MapScreen.showConfirm(ShopScreen.itemTypeTable[20][0], "该存档为附加存档，您将获得永久使用附加存档哦，是否购买？");
                                    } else {
                                        GameState.writeRecord(saveIndex);
                                        String message = new StringBuffer().append("存储完成，已保存到第 ").append(saveIndex + 1).append(" 个记录，谢谢支持！").toString();
                                        GameCanvas.instance.showDialog(message, (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                                    }
                                } else if (GameState.recordInfo != null && GameState.recordInfo[saveIndex] != null) {
                                    GameState.partyRoles[0].locked = false;
                                    GameState.partyRoles[0].shown = false;
                                    GameState.partyRoles[0].changed = false;
                                    MapScreen.autoMove = false;
                                    GameState.resetState();
                                    GameCanvas.instance.world.currentMapFile = null;
                                    Main.self.loaded = true;
                                    Main.self.mode = saveIndex;
                                    Main.self.continueGame();
                                    GameMenu.resetScroll();
                                } else {
                                    GameCanvas.instance.showText("没有存档数据", true);
                                }
                            }
                        } else if (GameMenu.subState == 16) {
                            if (keyCode != 8 && keyCode != KeyMapper.okKey) {
                                if (keyCode == KeyMapper.backKey) {
                                    GameMenu.subState = 14;
                                    GameMenu.resetScroll();
                                } else if (keyCode == 1) {
                                    if (GameMenu.taskIndex > 0) {
                                        GameMenu.taskIndex--;
                                    } else {
                                        GameMenu.taskIndex = (byte)(GameMenu.helpPageCount - 1);
                                    }
                                } else if (keyCode == 6) {
                                    if (GameMenu.taskIndex < GameMenu.helpPageCount - 1) {
                                        GameMenu.taskIndex++;
                                    } else {
                                        GameMenu.taskIndex = 0;
                                    }
                                }
                            } else {
                                GameMenu.subState = 19;
                            }
                        } else if (GameMenu.subState == 19) {
                            if (keyCode == 1) {
                                if (DrawUtil.pageIndex > 0) {
                                    DrawUtil.pageIndex--;
                                }
                            } else if (keyCode == 6) {
                                if (DrawUtil.pageIndex < DrawUtil.pageCount - 1) {
                                    DrawUtil.pageIndex++;
                                }
                            } else if (keyCode == KeyMapper.backKey) {
                                GameMenu.subState = 16;
                                GameCanvas.instance.world.menuPanel.helpDetails = null;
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

    private static void handleItemKey(int key) {
        if (Talent.artifactNames == null || GameState.artifacts == null) {
            return;
        }
        if (GameMenu.subState == 20) {
            if (key == KeyMapper.okKey || key == 8) {
                if (GameState.artifacts[GameMenu.taskIndex] == null) {
                    return;
                }
                if (GameMenu.popupItems != null) {
                    if (GameMenu.popupItems[GameMenu.listSelection].equals("附体")) {
                        GameMenu.inspectIndex = 0;
                        GameCanvas.instance.world.menuPanel.loadAttachedIds();
                        GameMenu.subState = 21;
                    } else if (GameMenu.popupItems[GameMenu.listSelection].equals("卸下")) {
                        GameState.artifacts[GameMenu.taskIndex].slot = 0;
                        GameState.syncRoleSaves(GameState.partyRoles);
                    }
                    GameMenu.clearPopup();
                    return;
                }
                short artifactIndex = Talent.findArtifactIndex(GameState.artifacts[GameMenu.taskIndex].artifactId);
                if (artifactIndex < 0) {
                    return;
                }
                if (GameState.artifacts[GameMenu.taskIndex].equipped) {
                    GameMenu.clearPopup();
                    if (GameState.artifacts[GameMenu.taskIndex].slot > 0) {
                        GameMenu.popupItems = new String[]{"卸下"};
                    } else {
                        short[][] effects = Talent.effectTable[artifactIndex];
                        if (effects == null) {
                            GameCanvas.instance.showDialog("此神器不能附体，也不能升级", (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                        } else {
                            GameMenu.popupItems = new String[]{"附体"};
                        }
                    }    
                    return;
                }
                short priceKind = Talent.artifactDrops[artifactIndex][0];
                if (priceKind == 1) {
                    MapScreen.showConfirm(ShopScreen.itemTypeTable[10][0], "该神器尚未获取，是否获取？");
                    return;
                } else if (priceKind == 2) {
                    short price = Talent.artifactDrops[artifactIndex][1];
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("获取此神器需要银两").append(price);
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
                
            } else if (key == KeyMapper.backKey) {
                if (GameMenu.popupItems != null) {
                    GameMenu.clearPopup();
                } else {
                    GameCanvas.instance.world.menuPanel.state = 1;
                    GameMenu.subState = 0;
                    GameCanvas.instance.world.menuPanel.textPanel = null;
                    GameMenu.resetScroll();
                }
            } else if (key == 1) {
                if (GameMenu.popupItems != null) return;
                GameCanvas.instance.world.menuPanel.textPanel = null;
                if (GameMenu.taskIndex > 0) {
                    GameMenu.taskIndex--;
                } else {
                    GameMenu.taskIndex = (byte)(GameState.artifacts.length - 1);
                }
            } else if (key == 6) {
                if (GameMenu.popupItems != null) return;
                GameCanvas.instance.world.menuPanel.textPanel = null;
                if (GameMenu.taskIndex < GameState.artifacts.length - 1) {
                    GameMenu.taskIndex++;
                } else {
                    GameMenu.taskIndex = 0;
                }
            }
        } else if (GameMenu.subState == 21) {
            if (key == KeyMapper.okKey || key == 8) {
                if ((GameState.artifacts[GameMenu.taskIndex] != null && GameState.artifacts[GameMenu.taskIndex].equipped) && GameState.artifacts[GameMenu.taskIndex].slot > 0) {
                    String owner = ""; 
                    for (int j = 0; j < GameState.partyRoles.length; j++) {
                        if (GameState.partyRoles[j].id == GameState.artifacts[GameMenu.taskIndex].slot) {
                            owner = GameState.partyRoles[j].name;
                            break;
                        }
                    }
                    String text = new StringBuffer().append("该神器已经附在").append(owner).append("身上了！").toString();
                    GameCanvas.instance.showDialog(text, (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                    return;
                } else if (GameCanvas.instance.world.menuPanel.attachedIds != null && GameCanvas.instance.world.menuPanel.attachedIds.length >= Talent.VERSION) {
                    if (Talent.VERSION < 2) {
                        String prompt = new StringBuffer().append("抱歉，当前每个人只能附").append(Talent.VERSION).append("件神器，是否开启附另一件神器？").toString();
                        MapScreen.showConfirm(ShopScreen.itemTypeTable[13][0], prompt);
                    } else {
                        String prompt = new StringBuffer().append("抱歉，当前每个人只能附").append(Talent.VERSION).append("件神器").toString();
                        GameCanvas.instance.showDialog(prompt, (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                    }
                    return;
                } else if (GameState.artifacts[GameMenu.taskIndex] != null && GameState.artifacts[GameMenu.taskIndex].equipped) {
                    GameState.artifacts[GameMenu.taskIndex].slot = (byte)GameMenu.party[GameMenu.inspectIndex].id;
                } else {
                    return;
                }
                GameCanvas.instance.world.menuPanel.loadAttachedIds();
            } else if (key == KeyMapper.backKey) {
                GameMenu.subState = 20;
                GameMenu.inspectIndex = 0;
                GameCanvas.instance.world.menuPanel.attachedIds = null;
            } else if (key == 42) {
                GameCanvas.instance.world.menuPanel.leftBarLen = 8;
                if (GameMenu.inspectIndex > 0) {
                    GameMenu.inspectIndex--;
                } else {
                    GameMenu.inspectIndex = (byte)(GameMenu.party.length - 1);
                }
                GameCanvas.instance.world.menuPanel.loadAttachedIds();
            } else if (key == 35) {
                GameCanvas.instance.world.menuPanel.rightBarLen = 8;
                if (GameMenu.inspectIndex < GameMenu.party.length - 1) {
                    GameMenu.inspectIndex++;
                } else {
                    GameMenu.inspectIndex = 0;
                }
                GameCanvas.instance.world.menuPanel.loadAttachedIds();
            }
        }
    }

    private static void handleBagKey(int key) {
        if (GameMenu.popupItems != null) {
            if (key != KeyMapper.okKey && key != 8) {
                if (key == KeyMapper.backKey) {
                    GameMenu.clearPopup();
                } else {
                    if (key == 1) {
                        --GameMenu.listSelection;
                        if (GameMenu.listSelection < 0) {
                            GameMenu.listSelection = (byte)(GameMenu.popupItems.length - 1);
                        }
                    } else if (key == 6) {
                        ++GameMenu.listSelection;
                        if (GameMenu.listSelection > GameMenu.popupItems.length - 1) {
                            GameMenu.listSelection = 0;
                        }
                    }
                }
                return;
            }
            else if (GameMenu.subState == 7) {
                if (GameMenu.popupItems[GameMenu.listSelection].equals("装备")) {
                    GameCanvas.instance.world.menuPanel.partyIndices = new byte[]{0};
                    GameMenu.partySlot = 0;
                    GameMenu.subState = 10;
                } else if (GameMenu.popupItems[GameMenu.listSelection].equals("丢弃")) {
                    GameCanvas.instance.showDialog("是否丢弃该装备？", (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 3);
                }
            } else if (GameMenu.subState == 8) {
                if (GameMenu.popupItems[GameMenu.listSelection].equals("使用")){
                    if (GameState.itemCounts != null) {
                        if (GameState.itemCounts[GameMenu.listIndex][1] > 0) { 
                            short pos = GameState.indexOfItemId(GameState.itemCounts[GameMenu.listIndex][0]);
                            if (pos >= 0) {
                                byte type = GameState.itemTypes[pos];
                                if (type == 1) {
                                    if (GameState.itemFlags[pos] == 1) {
                                        GameCanvas.instance.world.menuPanel.partyIndices = new byte[]{0};
                                    } else {
                                        GameCanvas.instance.world.menuPanel.partyIndices = new byte[GameMenu.party.length];
                                        for (int index = 0; index < GameCanvas.instance.world.menuPanel.partyIndices.length; index++) {
                                            GameCanvas.instance.world.menuPanel.partyIndices[index] = (byte)index;
                                        }
                                    }
                                    GameMenu.partySlot = 0;
                                    GameMenu.subState = 11;
                                } else if (type == 2) {
                                    if (GameState.itemFlags[pos] == 1) {
                                        GameCanvas.instance.world.menuPanel.partyIndices = new byte[]{0};
                                        GameMenu.partySlot = 0;
                                        GameMenu.subState = 11;
                                    }
                                } else if (type == 5) {
                                    if (GameCanvas.instance.world.worldState.areaId > 1) {
                                        String name = GameCanvas.instance.world.menuPanel.equipList.name();
                                        if (name == null || name.equals("")) {
                                            // nothing selected
                                        } else if (name.equals("鱼竿")) {
                                            if (GameCanvas.instance.world.worldState.areaId == 2) {
                                                if (GameState.countItem(73) < 1) {
                                                    GameCanvas.instance.showText("没有鱼饵", true);
                                                } else {
                                                    GameCanvas.instance.world.menuPanel.fishingActive = true;
                                                }
                                            } else {
                                                GameCanvas.instance.showText("不在指定区域", true);
                                            }
                                        } else if (name.equals("榔头")) {
                                            if (GameCanvas.instance.world.worldState.areaId == 3) {
                                                GameCanvas.instance.world.menuPanel.fishingActive = true;
                                            } else {
                                                GameCanvas.instance.showText("不在指定区域", true);
                                            }
                                        } else if (name.equals("手套")) {
                                            if (GameCanvas.instance.world.worldState.areaId == 4) {
                                                GameCanvas.instance.world.menuPanel.fishingActive = true;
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
                } else if (GameMenu.popupItems[GameMenu.listSelection].equals("丢弃")) {
                    GameCanvas.instance.showDialog("是否丢弃该道具？", (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 3);
                }
            } else if (GameMenu.subState == 9) {
                if (GameMenu.popupItems[GameMenu.listSelection].equals("丢弃")) {
                    GameCanvas.instance.showDialog("是否丢弃该材料？", (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 3);
                }
            }
            GameMenu.clearPopup();
            return;
        }
        if (GameMenu.subState == 6) {
            if (key != KeyMapper.okKey && key != 8) {
                if (key == KeyMapper.backKey) {
                    GameCanvas.instance.world.menuPanel.state = 1;
                    GameCanvas.instance.world.menuPanel.equipList = null;
                    GameCanvas.instance.world.menuPanel.fishList = null;
                    GameMenu.listIndex = 0;
                    GameCanvas.instance.world.menuPanel.tabIndex = 0;
                    GameMenu.clearPopup();
                } else if (key == 2) {
                    GameCanvas.instance.world.menuPanel.tabIndex--;
                    if (GameCanvas.instance.world.menuPanel.tabIndex < 0) {
                        GameCanvas.instance.world.menuPanel.tabIndex = 2;
                    }
                } else if (key == 5) {
                    GameCanvas.instance.world.menuPanel.tabIndex++;
                    if (GameCanvas.instance.world.menuPanel.tabIndex > 2) {
                        GameCanvas.instance.world.menuPanel.tabIndex = 0;
                    }
                }
            } else {
                if (GameCanvas.instance.world.menuPanel.tabIndex == 0) {
                    if (GameCanvas.instance.world.menuPanel.equipList.count() > 0) {
                        GameMenu.listIndex = GameCanvas.instance.world.menuPanel.equipList.index;
                        GameCanvas.instance.world.menuPanel.equipList.selected = true;
                        GameMenu.subState = 8;
                    } else {
                        GameCanvas.instance.showText("包中无道具", true);
                    }
                } else if (GameCanvas.instance.world.menuPanel.tabIndex == 1) {
                    if (GameCanvas.instance.world.menuPanel.fishList.count() > 0) {
                        GameMenu.listIndex = GameCanvas.instance.world.menuPanel.fishList.index;
                        GameCanvas.instance.world.menuPanel.fishList.selected = true;
                        GameMenu.subState = 7;
                    } else {
                        GameCanvas.instance.showText("包中无装备", true);
                    }
                } else if (GameCanvas.instance.world.menuPanel.tabIndex == 2) {
                    if (GameCanvas.instance.world.menuPanel.oreList.count() > 0) {
                        GameMenu.listIndex = GameCanvas.instance.world.menuPanel.oreList.index;
                        GameCanvas.instance.world.menuPanel.oreList.selected = true;
                        GameMenu.subState = 9;
                    } else {
                        GameCanvas.instance.showText("包中无材料", true);
                    }
                }
            }
        } else if (GameMenu.subState == 7) {
            if (key != KeyMapper.okKey && key != 8) {
                if (key == KeyMapper.backKey) {
                    GameMenu.listIndex = 0;
                    GameMenu.clearPopup();
                    GameCanvas.instance.world.menuPanel.fishList.selected = false;
                    GameMenu.subState = 6;
                    GameCanvas.instance.world.menuPanel.textPanel = null;
                } else if (key == 1) {
                    GameCanvas.instance.world.menuPanel.fishList.moveUp(true);
                    GameMenu.listIndex = GameCanvas.instance.world.menuPanel.fishList.index;
                    GameCanvas.instance.world.menuPanel.textPanel = null;
                } else if (key == 6) {
                    GameCanvas.instance.world.menuPanel.fishList.moveDown(true);
                    GameMenu.listIndex = GameCanvas.instance.world.menuPanel.fishList.index;
                    GameCanvas.instance.world.menuPanel.textPanel = null;
                } else if (key == 2) {
                    GameCanvas.instance.world.menuPanel.fishList.moveLeft(true);
                    GameMenu.listIndex = GameCanvas.instance.world.menuPanel.fishList.index;
                    GameCanvas.instance.world.menuPanel.textPanel = null;
                } else if (key == 5) {
                    GameCanvas.instance.world.menuPanel.fishList.moveRight(true);
                    GameMenu.listIndex = GameCanvas.instance.world.menuPanel.fishList.index;
                    GameCanvas.instance.world.menuPanel.textPanel = null;
                } 
            } else if (GameCanvas.instance.world.menuPanel.fishList != null && GameCanvas.instance.world.menuPanel.fishList.count() > 0) {
                GameMenu.popupItems = new String[]{"装备", "丢弃"};
                GameMenu.listSelection = 0;
            }
        } else if (GameMenu.subState == 8) {
            if (GameCanvas.instance.world.menuPanel.fishingActive) return;
            if (key == KeyMapper.okKey || key == 8) {
                if (GameCanvas.instance.world.menuPanel.equipList != null && GameCanvas.instance.world.menuPanel.equipList.count() > 0) {
                    short pos = GameState.indexOfItemId(GameState.itemCounts[GameMenu.listIndex][0]);
                    if (pos >= 0) {
                        byte type = GameState.itemTypes[pos];
                        if (type == 1 || type == 2 || type == 5) {
                            GameMenu.popupItems = new String[]{"使用", "丢弃"};
                        } else if (type == 3) {
                            GameMenu.popupItems = new String[]{"丢弃"};
                        }
                    }
                }
                GameMenu.listSelection = 0;
            } else if (key == KeyMapper.backKey) {
                GameMenu.listIndex = 0;
                GameMenu.clearPopup();
                GameCanvas.instance.world.menuPanel.equipList.selected = false;
                GameMenu.subState = 6;
            } else {
                if (key == 1) {
                    GameCanvas.instance.world.menuPanel.equipList.moveUp(true);
                    GameMenu.listIndex = GameCanvas.instance.world.menuPanel.equipList.index;
                } else if (key == 6) {
                    GameCanvas.instance.world.menuPanel.equipList.moveDown(true);
                    GameMenu.listIndex = GameCanvas.instance.world.menuPanel.equipList.index;
                } else if (key == 2) {
                    GameCanvas.instance.world.menuPanel.equipList.moveLeft(true);
                    GameMenu.listIndex = GameCanvas.instance.world.menuPanel.equipList.index;
                } else if (key == 5) {
                    GameCanvas.instance.world.menuPanel.equipList.moveRight(true);
                    GameMenu.listIndex = GameCanvas.instance.world.menuPanel.equipList.index;
                }
            }
        } else if (GameMenu.subState == 11 || GameMenu.subState == 10) {
            if (key != KeyMapper.okKey && key != 8) {
                if (key == KeyMapper.backKey) {
                    GameCanvas.instance.world.menuPanel.resetSelection();
                } else if (key == 42) {
                    GameCanvas.instance.world.menuPanel.leftBarLen = 8;
                    if (GameCanvas.instance.world.menuPanel.partyIndices != null && GameCanvas.instance.world.menuPanel.partyIndices.length == 1) {
                        if (GameCanvas.instance.world.menuPanel.partyIndices[0] > 0) {
                            GameCanvas.instance.world.menuPanel.partyIndices[0]--;
                        } else {
                            GameCanvas.instance.world.menuPanel.partyIndices[0] = (byte)(GameMenu.party.length - 1);
                        }
                    } else if (GameMenu.partySlot > 0) {
                        GameMenu.partySlot--;
                    }
                } else if (key == 35) {
                    GameCanvas.instance.world.menuPanel.rightBarLen = 8;
                    if (GameCanvas.instance.world.menuPanel.partyIndices != null && GameCanvas.instance.world.menuPanel.partyIndices.length == 1) {
                        if (GameCanvas.instance.world.menuPanel.partyIndices[0] < GameMenu.party.length - 1) {
                            GameCanvas.instance.world.menuPanel.partyIndices[0]++;
                        } else {
                            GameCanvas.instance.world.menuPanel.partyIndices[0] = 0;
                        }
                    } else if (GameMenu.partySlot < GameCanvas.instance.world.menuPanel.partyIndices.length - 1) {
                        GameMenu.partySlot++;
                    }
                }
            } else if (GameMenu.subState == 11) {
                if (GameState.itemCounts != null) {
                    Role[] members = GameCanvas.instance.world.menuPanel.getPartyMembers();
                    if (members != null) {
                        String error = GameState.useItemCheck(members, GameState.itemCounts[GameMenu.listIndex][0]);
                        if (error != null) {
                            GameCanvas.instance.showDialog(error, (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                        } else {
                            GameState.useItem(members, GameState.itemCounts[GameMenu.listIndex][0]);
                            GameCanvas.instance.world.menuPanel.refreshBagList();
                            GameCanvas.instance.world.menuPanel.resetSelection();
                        }
                    }
                }
            } else if (GameMenu.subState == 10) {
                if (GameCanvas.instance.world.menuPanel.canUseItem()) {
                    GameCanvas.instance.world.menuPanel.swapEquip();
                    GameCanvas.instance.world.menuPanel.resetSelection();
                } else if (ShopScreen.bonusPoints > 0) {
                    String prompt = new StringBuffer().append("能力不够，您目前有").append(ShopScreen.bonusPoints).append("次强行装备的机会，是否使用1次机会穿上该装备？").toString();
                    GameCanvas.instance.showDialog(prompt, (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 4);
                } else {
                    MapScreen.showConfirm(ShopScreen.itemTypeTable[21][0], "抱歉，能力不够，您目前没有强行装备的机会，本次购买您将获得3次强行装备的机会，是否购买？");
                }
            }
        } else if (GameMenu.subState == 9) {
            if (key != KeyMapper.okKey && key != 8) {
                if (key == KeyMapper.backKey) {
                    GameMenu.listIndex = 0;
                    GameMenu.clearPopup();
                    GameCanvas.instance.world.menuPanel.oreList.selected = false;
                    GameMenu.subState = 6;
                } else if (key == 2) {
                    GameCanvas.instance.world.menuPanel.oreList.moveLeft(true);
                    GameMenu.listIndex = GameCanvas.instance.world.menuPanel.oreList.index;
                } else if (key == 5) {
                    GameCanvas.instance.world.menuPanel.oreList.moveRight(true);
                    GameMenu.listIndex = GameCanvas.instance.world.menuPanel.oreList.index;
                } else if (key == 1) {
                    GameCanvas.instance.world.menuPanel.oreList.moveUp(true);
                    GameMenu.listIndex = GameCanvas.instance.world.menuPanel.oreList.index;
                } else if (key == 6) {
                    GameCanvas.instance.world.menuPanel.oreList.moveDown(true);
                    GameMenu.listIndex = GameCanvas.instance.world.menuPanel.oreList.index;
                }
            } else if (GameCanvas.instance.world.menuPanel.oreList != null && GameCanvas.instance.world.menuPanel.oreList.count() > 0) {
                GameMenu.popupItems = new String[]{"丢弃"};
                GameMenu.listSelection = 0;
            }
        }
    }

    public FloatingText(String text, int x, int y) {
        this.visible = true;
        this.text = text;
        this.x = (short)x;
        this.y = (short)y;
        this.tick = 0;

        this.offsets = new short[this.text.length()];
        this.riseFlags = new boolean[this.text.length()];

        for (int i = 0; i < this.riseFlags.length; i++) {
            this.riseFlags[i] = true;
        }
    }

    public void setClip(int w, int h) {
        this.clipWidth = w;
        this.clipHeight = h; 
    }

    public void paint(Graphics g, int y) {
        boolean allSettled = false;
        for (int i = 0; i < this.text.length(); i++) {
            // characters start bouncing one per frame: rise to 12 px, then fall back
            if (i <= this.tick) {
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

            int x = this.x;
            char c = this.text.charAt(i);
            if (this.icon == null) {
                x = x - TextUtil.font.stringWidth(this.text) / 2 + TextUtil.font.stringWidth(this.text.substring(0, i));
                TextUtil.drawText(g, String.valueOf(c), x, this.y - this.offsets[i], this.clipWidth, this.clipHeight, Graphics.HCENTER | Graphics.BOTTOM);
            }
            allSettled = !this.riseFlags[i] && this.offsets[i] == 0;
        }
        if (allSettled) {
            if (this.blinkCounter >= 10) {
                this.visible = false;
                this.blinkCounter = 0;
            } else if (GameCanvas.instance.frameTick % 2 == 0) {
                this.blinkCounter++;
            }
        }
        this.tick++;
    }
}
