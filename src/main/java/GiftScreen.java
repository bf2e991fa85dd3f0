/*
 * Shows a list of purchase-count tiers read from a gift table, lets the player step between tiers
 * and scroll their text, and starts a purchase on a background thread. load() parses the table and
 * builds the first page. After that, paint() and handleKey() act on state: 1 is the tier list and
 * 2 is the failure text held in failList. While sending is set, paint() draws a waiting panel on
 * top and handleKey() ignores every key. Field initializers read GameCanvas.instance and TextUtil,
 * so both must be ready before construction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GiftScreen {

    /**
     * 1 shows the tier list and 2 the failure list; load() sets 1, and soft right in state 2
     * returns to it. Any other value paints only the background and border, and handleKey() does
     * nothing.
     */
    public byte state;
    /**
     * One int table per tier, indexed by selected; each comes from the second column of a gift row
     * and is passed whole to RewardMenu.describeRewards.
     */
    int[][][] gifts;
    /**
     * Replaced by the row count in load(); LEFT and RIGHT keep selected between 0 and giftCount -
     * 1.
     */
    byte giftCount = 10;
    /**
     * Zero-based tier index; the title and list text show it plus one.
     */
    private byte selected;
    private String title;

    ScrollText listView;
    private short margin = 10;
    /**
     * Top y of the list, which leaves room for the title row drawn at y 7.
     */
    private short lineHeight = (short)(6 + TextUtil.lineHeight + 2);
    /**
     * Canvas width less a margin on each side, e.g. 176 - 20 = 156.
     */
    short textWidth = (short)(GameCanvas.instance.width - (this.margin << 1));
    /**
     * Height left for the list after the title area, a 4 pixel gap and the bottom count line, cut
     * down to whole text lines plus 6. With a 208 pixel canvas and 16 pixel text lines, lineHeight
     * is 24 and this is (208 - 24 - 16 - 4) / 16 * 16 + 6 = 166.
     */
    short panelHeight = (short)((GameCanvas.instance.height - this.lineHeight - TextUtil.lineHeight - 4) / TextUtil.lineHeight * TextUtil.lineHeight + 6);
    int coinsPerBuy = 5000;
    /**
     * Adds a red bonus line to each page only while it is above zero.
     */
    int extraCoins = 0;
    ScrollText failList;
    private Image arrowImage;
    /**
     * While true, paint() covers everything with the waiting panel and handleKey() returns without
     * acting.
     */
    boolean sending;

    /**
     * The size arguments are unused; every size comes from the field initializers.
     */
    public GiftScreen(int screenWidth, int screenHeight) {
    }

    public final void load() {
        // The text cache is emptied before the gift table is read.
        TextUtil.cache.clear();
        // Keeps only the rows between the buymoney: and end markers, each split into tab-separated
        // columns.
        String[][] table = TextUtil.parseTable(
                                               TextUtil.readText("/bin/gift.bin"),
                                               "buymoney:", "end", null, "\t");

        this.giftCount = (byte)table.length;
        this.gifts = new int[this.giftCount][][];

        // Column 1 of each row holds a reward table, with | between records and , between values.
        for (int index = 0; table != null && index < table.length; ++index)
            this.gifts[index] = DrawUtil.parseIntTable(table[index][1],
                    "|", ",");

        // Builds the page for tier 0 before the screen is marked ready.
        this.refreshList();
        this.arrowImage = ImageLoader.load("/sys/jiantou02.gf", 1);
        this.state = 1;
    }

    public final void paint(Graphics g) {
        GameMenu.fillPanelBackground(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
        GameMenu.drawBorder(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);

        if (this.state == 1) {
            if (!GameCanvas.instance.dialogShown) {
                // The bottom soft-key arrows are left out while a dialog is shown.
                DrawUtil.drawArrows(g, (byte)3, 3, GameCanvas.instance.height - 3,
                                      GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
            }

            if (this.arrowImage != null) {
                // the left arrow is the mirrored image, both arrows sway with the canvas offset
                int leftX = GameCanvas.instance.width / 2 - TextUtil.font.stringWidth(this.title) / 2 - 10;
                // Anchor 24 is TOP|RIGHT, so the left arrow ends 10 pixels before the centred
                // title. The right arrow uses TOP|LEFT and starts 10 pixels after it.
                DrawUtil.drawAligned(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(),
                                    this.arrowImage.getHeight(), 2,
                                    leftX - GameCanvas.instance.arrowOffset, 7, 24);
                int rightX = GameCanvas.instance.width / 2 + TextUtil.font.stringWidth(this.title) / 2 + 10;
                g.drawImage(this.arrowImage, rightX + GameCanvas.instance.arrowOffset, 7, 20);
            }

            // 255 is blue in 0xRRGGBB; anchor 17 centres the title horizontally on its top edge.
            g.setColor(255);
            g.drawString(this.title, GameCanvas.instance.width / 2, 7, 17);
            this.listView.draw(g, this.margin, this.lineHeight, this.textWidth, this.panelHeight, 20);
            // The bottom line shows ShopScreen.reserved as the purchase count in red (16711680 is
            // 0xFF0000), clipped to the width left after 23 pixels on each side.
            DrawUtil.drawClippedText(g,
                    new StringBuffer().append("已购买银两 ").append(ShopScreen.reserved).append(" 次")
                    .toString(), 23, GameCanvas.instance.height - TextUtil.lineHeight - 1,
                    GameCanvas.instance.width - 46, TextUtil.lineHeight, 8, 1, 16711680);
        } else if (this.state == 2) {
            DrawUtil.drawArrows(g, (byte)2, 3, GameCanvas.instance.height - 3,
                                  GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
            g.setColor(255);
            g.drawString("失败提示", GameCanvas.instance.width / 2, 7, 17);
            this.failList.draw(g, this.margin, this.lineHeight, this.textWidth, this.panelHeight, 20);
        }

        // Drawn last so the waiting panel hides whatever the state branches painted; anchor 33
        // puts the message's bottom centre at the screen centre.
        if (this.sending) {
            GameMenu.fillPanelBackground(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
            GameMenu.drawBorder(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
            g.setColor(255);
            g.drawString("发送等待", GameCanvas.instance.width / 2, 7, 17);
            g.setColor(0);
            g.drawString("发送中，请稍等", GameCanvas.instance.width / 2,
                         GameCanvas.instance.height / 2, 33);
        }
    }

    protected final void handleKey(int keyCode) {

        if (!this.sending) {
            if (this.state == 1) {

                // Soft right leaves the screen. What it resets depends on world.subMode, and for
                // any mode not tested here it only returns.
                if (keyCode == KeyMapper.keySoftRight) {
                    if (GameCanvas.instance.world.subMode == 6) {

                        // In sub-mode 6 the shop menu is reset and ShopScreen.resultPending is
                        // raised; the game is not unpaused.
                        GameCanvas.instance.world.shopMenu.state = 0;
                        GameCanvas.instance.world.extraMenu = null;
                        ShopScreen.resultPending = true;
                        return;
                    } else {

                        if (GameCanvas.instance.world.subMode == 3 ||
                            GameCanvas.instance.world.subMode == 2 ||
                            GameCanvas.instance.world.subMode == 1 ||
                            GameCanvas.instance.world.subMode == 4) {

                            GameCanvas.instance.world.extraMenu = null;
                            GameCanvas.instance.world.paused = false;
                        }
                        return;
                    }
                }

                // Confirming scrolls first: each press moves the cursor one line until it reaches
                // the last line. Only then does a PurchaseTask start on its own thread, so
                // painting and key handling go on while it runs.
                if (keyCode == Canvas.FIRE ||
                    keyCode == KeyMapper.keySoftLeft) {

                    if (this.listView != null) {

                        if (this.listView.cursor < this.listView.lineCount - 1) {
                            ++this.listView.cursor;
                            return;
                        } else if (!this.sending) {
                            PurchaseTask purchase = new PurchaseTask(this);
                            (new Thread(purchase)).start();
                            return;
                        }
                    }

                } else if (keyCode == Canvas.UP ||
                           keyCode == Canvas.DOWN) {

                    // The cursor stays within 0 to lineCount - 1, and a press at either end does
                    // nothing.
                    if (this.listView != null) {
                        if (keyCode == Canvas.UP) {
                            if (this.listView.cursor > 0) {
                                --this.listView.cursor;
                                return;
                            }
                        } else if (this.listView.cursor < this.listView.lineCount - 1) {
                            ++this.listView.cursor;
                            return;
                        }
                    }

                } else if (keyCode == Canvas.LEFT) {

                    // Wraps around: from tier 0, LEFT goes to giftCount - 1, e.g. 9 when there are
                    // 10 tiers. The page is then rebuilt.
                    if (this.selected > 0) {
                        --this.selected;
                    } else {
                        this.selected = (byte)(this.giftCount - 1);
                    }

                    this.refreshList();
                } else if (keyCode == Canvas.RIGHT) {

                    // From the last tier, RIGHT wraps back to tier 0.
                    if (this.selected < this.giftCount - 1) {
                        ++this.selected;
                    } else {
                        this.selected = 0;
                    }

                    this.refreshList();
                }

            } else if (this.state == 2) {

                // Returns to the tier list without rebuilding it, so it shows as it was left.
                if (keyCode == KeyMapper.keySoftRight) {
                    this.state = 1;
                    return;
                }

                if (keyCode == Canvas.UP ||
                    keyCode == Canvas.DOWN) {

                    if (this.failList != null) {
                        if (keyCode == Canvas.UP) {
                            if (this.failList.cursor > 0) {
                                --this.failList.cursor;
                                return;
                            }
                        } else if (this.failList.cursor < this.failList.lineCount - 1) {
                            ++this.failList.cursor;
                            return;
                        }
                    }
                }
            }
        }
    }

    private void refreshList() {
        // Each call builds a new ScrollText, so the old list and its cursor are dropped.
        this.listView = new ScrollText();
        this.title = new StringBuffer().append("购买 ").append(this.
                selected + 1).append(" 次").toString();
        // The blue coin line comes first, then the red bonus and reward lines; all are wrapped to
        // 10 pixels less than textWidth.
        this.listView.add(new StringBuffer().append("每次可获得银两 ").append(this.
                coinsPerBuy).toString(), this.
                textWidth - 10, null, 255);
        if (this.extraCoins > 0) {
            this.listView.add(new StringBuffer().append("另外每次额外奖励银两").append(this.
                    extraCoins).toString(),
                    this.textWidth - 10, null,
                    16711680);
        }

        String[] rewards;
        // When the tier has no reward text, neither the header nor the rewards are added.
        if ((rewards = RewardMenu.describeRewards(this.gifts[this.selected])) !=
            null) {
            // The last tier's header covers every count from giftCount up. With 10 tiers and
            // selected 9, selected + 1 = 10 reaches giftCount, so the header names 10 and more,
            // including 10.
            if (this.selected + 1 >= this.giftCount) {
                this.listView.add(new StringBuffer().append("购买 ").append(this.
                        giftCount).append(" 次以上（包括").
                                      append(this.giftCount).
                                      append("次）将获得以下奖励：").toString(),
                                      this.textWidth - 10,
                                      null, 16711680);
            } else {
                this.listView.add(new StringBuffer().append("购买 ").append(this.
                        selected + 1).append(" 次将获得以下奖励：").
                                      toString(),
                                      this.textWidth - 10,
                                      null, 16711680);
            }

            this.listView.addLines(rewards, this.textWidth - 10,
                                   null, 16711680);
        }

        // Once spending reaches a positive Config.maxPayTotal, a black note appears instead of
        // Config.smsMsg. A maxPayTotal of zero or less never triggers it.
        if (ShopScreen.spentTotal >= Config.maxPayTotal &&
            Config.maxPayTotal > 0) {
            this.listView.add(new StringBuffer().append("注：您已消费到").append(Config.
                    maxPayTotal).append("元，现在所有的计费点都是免费的，谢谢支持！").toString(),
                    (int)(this.textWidth - 10), null, 0);
        } else if (Config.smsMsg != null) {
            this.listView.add(Config.smsMsg, (int)(this.textWidth - 10),
                                  null, 0);
        }

        // Gives the list the same height that paint() draws it with.
        this.listView.setHeight(this.panelHeight);
    }
}
