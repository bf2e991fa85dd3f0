/*
 * Shows a list of spending-tier rewards, lets the player claim a tier once the shop's spent total
 * reaches it, and grants its contents. load reads the tiers from /bin/gift.bin into index-aligned
 * arrays of thresholds and item tables and builds a display label per tier. handleKey runs a
 * two-state machine, list browsing and a detail page, sharing the selected row through
 * GameMenu.listIndex. A claim grants the items through applyRewards, records the threshold in the
 * static claimedRewards list, relabels and saves; describeRewards turns the same item tables into
 * text lines.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

public final class RewardMenu {
    // 已领取的奖励档位金额
    static short[] claimedRewards;
    public byte state = 0;
    /**
     * One table per tier, aligned with rewardThresholds; each row is {type, id, count, grade},
     * with type 1 money, 2 item, 3 material, 4 equipment, 5 shop function.
     */
    int[][][] rewardItems;
    short[] rewardThresholds;
    String[] rewardLabels;
    private static String[] functionNotes;
    ScrollText detailPage;

    public final void load() {
        String data = TextUtil.readText("/bin/gift.bin");
        // Each block between totalpay: and end is a tab-separated row: column 0 is the threshold,
        // column 1 the reward rows, split on | with fields split on commas.
        String[][] blocks = TextUtil.parseTable(data, "totalpay:", "end", null, "\t");
        functionNotes = TextUtil.parseStringList(data, "functionNote:", "end", "=");
        this.rewardItems = new int[blocks.length][][];
        for (int i = 0; blocks != null && i < blocks.length; ++i) {
            this.rewardThresholds = TextUtil.append(this.rewardThresholds, TextUtil.parseShort(blocks[i][0]));
            this.rewardItems[i] = DrawUtil.parseIntTable(blocks[i][1], "|", ",");
        }
        this.buildLabels();
        // Selection is reset so listIndex starts at the first tier of the fresh list.
        GameMenu.resetList();
    }

    private void buildLabels() {
        if (this.rewardThresholds != null) {
            this.rewardLabels = new String[this.rewardThresholds.length];
            for (int i = 0; i < this.rewardThresholds.length; ++i) {
                String suffix = "";
                short amount = this.rewardThresholds[i];
                // Tiers not yet reached get no suffix; reached ones get one of two suffixes
                // depending on whether the amount is already in claimedRewards. Rebuilt after
                // every claim so the suffix follows.
                if (ShopScreen.spentTotal >= (int) amount) {
                    suffix = TextUtil.contains(RewardMenu.claimedRewards, amount)
                            ? "\uff08\u5df2\u9886\u53d6\uff09"
                            : "\uff08\u672a\u9886\u53d6\uff09";
                }
                this.rewardLabels[i] = "" + amount + "\u5143\u5956\u52b1" + suffix;
            }
        }
    }

    protected final void handleKey(int keyCode) {
        if (this.state == 0) {
            // 列表浏览状态
            if (keyCode == Canvas.FIRE || keyCode == KeyMapper.keySoftLeft) {
                this.state = 1;
            } else if (keyCode == KeyMapper.keySoftRight) {
                // Right soft key leaves the menu: dropping giftMenu and setting subMode 5 hands
                // control back to the world.
                GameCanvas.instance.world.giftMenu = null;
                GameCanvas.instance.world.subMode = 5;
                GameMenu.resetList();
            } else if (keyCode == Canvas.UP) {
                if (this.rewardThresholds != null) {
                    // Moving up from the first row wraps to the last; with three tiers, index 0
                    // goes to 2, and DOWN from 2 returns to 0.
                    if (GameMenu.listIndex > 0) {
                        --GameMenu.listIndex;
                    } else {
                        GameMenu.listIndex = (byte) (this.rewardThresholds.length - 1);
                    }
                }
            } else if (keyCode == Canvas.DOWN && this.rewardThresholds != null) {
                if (GameMenu.listIndex < this.rewardThresholds.length - 1) {
                    ++GameMenu.listIndex;
                } else {
                    GameMenu.listIndex = 0;
                }
            }
        } else if (this.state == 1) {
            // 详情页状态
            if (keyCode == KeyMapper.keySoftRight) {
                this.state = 0;
                this.detailPage = null;
            } else if (keyCode != Canvas.FIRE && keyCode != KeyMapper.keySoftLeft) {
                // Up and down scroll the detail text, keeping cursor within 0 to lineCount-1;
                // other keys are ignored.
                if (keyCode == Canvas.UP || keyCode == Canvas.DOWN) {
                    if (this.detailPage != null) {
                        if (keyCode == Canvas.UP) {
                            if (this.detailPage.cursor > 0) {
                                --this.detailPage.cursor;
                            }
                        } else if (this.detailPage.cursor < this.detailPage.lineCount - 1) {
                            ++this.detailPage.cursor;
                        }
                    }
                }
            } else {
                // Claiming checks in order: spending below the threshold, then already claimed,
                // and only then grants. Each outcome shows a dialog placed two lines above
                // mid-screen and four lines plus 10 pixels tall.
                short threshold = this.rewardThresholds[GameMenu.listIndex];
                if (ShopScreen.spentTotal < (int) threshold) {
                    GameCanvas.instance.showDialog("\u62b1\u6b49\uff01\u60a8\u7684\u6d88\u8d39\u672a\u8fbe\u5230\u8be5\u5956\u52b1\uff0c\u8c22\u8c22\u652f\u6301\uff01",
                            (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                } else if (TextUtil.contains(RewardMenu.claimedRewards, threshold)) {
                    GameCanvas.instance.showDialog("\u62b1\u6b49\uff01\u60a8\u5df2\u7ecf\u9886\u53d6\u4e86\u8be5\u5956\u52b1\u54e6\uff0c\u8c22\u8c22\u652f\u6301\uff01",
                            (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                } else {
                    // Rewards are applied before the threshold is recorded, and saveData and
                    // writeRecord(0) run after the append so the stored state includes the claim.
                    RewardMenu.applyRewards(this.rewardItems[GameMenu.listIndex]);
                    if (!TextUtil.contains(RewardMenu.claimedRewards, threshold)) {
                        RewardMenu.claimedRewards = TextUtil.append(RewardMenu.claimedRewards, threshold);
                        this.buildLabels();
                        ShopScreen.saveData();
                        GameState.writeRecord(0);
                    }
                    GameCanvas.instance.showDialog("\u8be5\u5956\u52b1\u9886\u53d6\u6210\u529f\uff0c\u8c22\u8c22\u652f\u6301\uff0c\u5df2\u4fdd\u5b58\u5230\u7b2c1\u4e2a\u8bb0\u5f55\u3002",
                            (byte) 0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                    // The state stays 1 after a claim; only the page text is dropped.
                    this.detailPage = null;
                }
            }
        }
    }

    /**
     * Builds one text line per recognised reward row and returns null rather than an empty array
     * when none qualify. Rows with unknown item or equipment ids, unknown types, or type 5 with no
     * function notes are skipped.
     */
    public static String[] describeRewards(int[][] rewards) {
        if (rewards == null) {
            return null;
        }
        String[] result = null;
        Vector list = new Vector();
        for (int j = 0; j < rewards.length; ++j) {
            if (rewards[j] == null) {
                continue;
            }
            String prefix;
            if (rewards[j][0] == 1) {
                list.addElement("\u94f6\u4e24\uff1a" + rewards[j][1]);
                continue;
            }
            if (rewards[j][0] == 2) {
                int itemIdx = GameState.indexOfItemId(rewards[j][1]);
                if (itemIdx < 0) {
                    continue;
                }
                list.addElement(GameState.itemNames[itemIdx] + rewards[j][2] + "\u4e2a");
                continue;
            }
            if (rewards[j][0] == 3) {
                // Material ids pack quality in the last digit and the name index above it: 53
                // gives quality 3 and stuffNames[5].
                byte quality = (byte) (rewards[j][1] % 10);
                prefix = "";
                if (quality == 1) {
                    prefix = "(\u52a3\u8d28)";
                } else if (quality == 2) {
                    prefix = "(\u666e\u901a)";
                } else if (quality == 3) {
                    prefix = "(\u4f18\u8d28)";
                }
                list.addElement(prefix + GameState.stuffNames[rewards[j][1] / 10] + rewards[j][2] + "\u4e2a");
                continue;
            }
            if (rewards[j][0] == 4) {
                int eqIdx = Equipment.findIndex(rewards[j][1]);
                if (eqIdx < 0) {
                    continue;
                }
                // Field 3 is the equipment grade; grades outside 1 to 3 get no prefix.
                byte grade = (byte) rewards[j][3];
                prefix = "";
                if (grade == 1) {
                    prefix = "(\u666e\u901a)";
                } else if (grade == 2) {
                    prefix = "(\u7cbe\u81f4)";
                } else if (grade == 3) {
                    prefix = "(\u5929\u8d50)";
                }
                list.addElement(prefix + Equipment.names[eqIdx] + rewards[j][2] + "\u4ef6");
                continue;
            }
            if (rewards[j][0] != 5 || functionNotes == null) {
                continue;
            }
            // Function notes are numbered from 1 in the data, hence the minus one.
            list.addElement("\u529f\u80fd\uff1a" + functionNotes[rewards[j][1] - 1]);
        }
        if (list.size() > 0) {
            result = new String[list.size()];
            list.copyInto(result);
        }
        return result;
    }

    /**
     * Grants each row by type using the same layout as describeRewards; equipment receives its id
     * and grade, while field 2, the count, only appears in the text.
     */
    public static void applyRewards(int[][] rewards) {
        if (rewards == null) {
            return;
        }
        for (int i = 0; i < rewards.length; ++i) {
            if (rewards[i] == null) {
                continue;
            }
            if (rewards[i][0] == 1) {
                GameState.money += rewards[i][1];
                continue;
            }
            if (rewards[i][0] == 2) {
                GameState.addItem(rewards[i][1], rewards[i][2]);
                continue;
            }
            if (rewards[i][0] == 3) {
                GameState.addMaterial(rewards[i][1], rewards[i][2]);
                continue;
            }
            if (rewards[i][0] == 4) {
                GameState.addBagEquipment(rewards[i][1], rewards[i][3]);
                continue;
            }
            if (rewards[i][0] != 5) continue;
            // Function 1 sets shop mode 2 unless the mode is already 4, so it never lowers it from
            // 4; function 2 always sets 4.
            if (rewards[i][1] == 1) {
                if (ShopScreen.mode != 4) {
                    ShopScreen.mode = 2;
                }
                continue;
            }
            if (rewards[i][1] != 2) continue;
            ShopScreen.mode = 4;
        }
    }
}
