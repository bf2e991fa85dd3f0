/*
 * Runs a shop screen with four modes: buying items or equipment from per-category stock lists, and
 * selling items, materials or equipment the player holds. init builds an entries table (id, price,
 * count and, when selling, a kind or serial) from game tables, then refreshList turns it into rows
 * of an ActionMenu. paint draws that list with money, quantity, total price and a description.
 * handleKey moves between browsing (state 0) and picking a quantity (state 1), then opens a
 * confirm dialog. buy and sell apply the chosen quantity to GameState.money and the inventory, and
 * sell rebuilds the table and list afterwards. selectedIndex, quantity and entries are shared by
 * all of these methods.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopPanel
{
  /**
   * Resets the shared text cache, then builds entries before refreshList because the list is made
   * from them. Each image loads only the first time per instance, since each is guarded by a null
   * check. Both digit strips are cut into 12 equal-width glyph cells, so a 72-pixel-wide strip
   * gives 6-pixel digits. Selection returns to the first row; quantity is not reset here.
   */
  public final void init()
  {
    TextUtil.cache.clear();
    rebuildEntries();
    if (numberFont == null)
    {
      numberFont = ImageLoader.load("/gf/white_num.gf", 1);
      numberWidth = numberFont.getWidth() / 12;
      numberHeight = numberFont.getHeight();
    }
    if (arrowImage == null)
      arrowImage = ImageLoader.load("/sys/jiantou02.gf", 1);
    if (labelImage == null)
      labelImage = ImageLoader.load("/sys/wenzi04.gf", 1);
    if (priceFont == null)
    {
      priceFont = ImageLoader.load("/gf/white_num.gf", 1);
      priceWidth = priceFont.getWidth() / 12;
      priceHeight = priceFont.getHeight();
    }
    selectedIndex = 0;
    refreshList();
  }

  /**
   * Fills entries for the current mode, from category-based stock in modes 1 and 3 or from the
   * player's inventory in modes 2 and 4. A mode outside 1 to 4 leaves entries as it was.
   */
  private void rebuildEntries()
  {
    short[] ids;
    int index, sub;
    // category is 1-based, so category 1 reads row 0 of the stock table.
    if (mode == 1)
    {
      GameState.loadItemTables();
      loadShopData();
      ids = shopItemIds[category - 1];
      if (ids != null)
      {
        entries = new int[ids.length][3];
        for (index = 0; index < ids.length; index++)
        {
          short slot = GameState.indexOfItemId(ids[index]);
          // An id missing from the item tables leaves its row all zeros rather than shrinking the
          // array, so rows keep the stock order.
          if (slot >= 0)
          {
            entries[index][0] = ids[index];
            entries[index][1] = GameState.itemPrices[slot];
            // While a battle is open the buy price rises by 20 percent in integer maths: 7 becomes
            // 7 + 140/100 = 8, and 4 stays 4 because 80/100 is 0.
            if (GameCanvas.instance.world.battle != null)
              entries[index][1] += entries[index][1] * 20 / 100;
            // Column 2 is set to 1 for buy rows; how many can be bought is limited by money in
            // handleKey, not by this count.
            entries[index][2] = 1;
          }
        }
      }
    } else if (mode == 3)
    {
      Equipment.loadData();
      loadShopData();
      ids = equipItemIds[category - 1];
      if (ids != null)
      {
        entries = new int[ids.length][3];
        for (index = 0; index < ids.length; index++)
        {
          // Same shape as the item branch, with prices from the equipment table and no battle
          // markup.
          short equipIdx = Equipment.findIndex(ids[index]);
          if (equipIdx >= 0)
          {
            entries[index][0] = ids[index];
            entries[index][1] = Equipment.prices[equipIdx];
            entries[index][2] = 1;
          }
        }
      }
    } else if (mode == 2)
    {
      GameState.loadItemTables();
      entries = null;
      // Sell lists are collected in a Vector because the number of sellable rows is known only
      // after unknown ids and zero prices are skipped; entries stays null if nothing qualifies.
      Vector<int[]> vector = new Vector<>();
      if (GameState.itemCounts != null)
        for (index = 0; index < GameState.itemCounts.length; index++)
        {
          short itemId = GameState.itemCounts[index][0];
          short slot = GameState.indexOfItemId(itemId);
          if (slot < 0)
            continue;
          short price = GameState.itemSellPrices[slot];
          // Items with no positive sell price are left out of the list.
          if (price <= 0)
            continue;
          // With this flag set a price grows by half, rounding down: 15 becomes 22.
          if (ShopScreen.featureThreeUnlocked)
            price += price / 2;
          short qty = GameState.itemCounts[index][1];
          vector.addElement(new int[] { itemId, price, qty, 1 });
        }
      // Materials sit in a two-level array whose elements each hold a material id and a held
      // count. The id divided by 10 picks the price, name, note and icon row.
      for (index = 0; GameState.materials != null && index < GameState.materials.length; index++)
        for (sub = 0; GameState.materials[index] != null && sub < GameState.materials[index].length; sub++)
        {
          short itemId = GameState.materials[index][sub][0];
          short price = GameState.stuffSellPrices[GameState.materials[index][sub][0] / 10];
          if (ShopScreen.featureThreeUnlocked)
            price += price / 2;
          // the last decimal digit of the id is the quality
          byte quality = (byte) (GameState.materials[index][sub][0] % 10);
          // Quality 1 halves the price and quality 3 adds half, applied after the flag bonus: id
          // 123 with base price 20 and the flag set gives 30, then 45.
          if (quality == 1)
            price /= 2;
          else if (quality == 3)
            price += price / 2;
          short qty = GameState.materials[index][sub][1];
          // Kind 2 marks a material row and kind 1 an ordinary item; refreshList, paint and sell
          // all branch on this fourth column.
          vector.addElement(new int[] { itemId, price, qty, 2 });
        }
      if (vector.size() > 0)
      {
        entries = new int[vector.size()][4];
        // copyInto replaces the preallocated rows with the collected arrays.
        vector.copyInto(entries);
      }
    } else if (mode == 4)
    {
      Equipment.loadData();
      entries = null;
      Vector<int[]> vector = new Vector<>();
      // Each equipment piece becomes its own row with count 1; the fourth column keeps its serial
      // id so the exact piece can be found when selling.
      for (index = 0; GameState.bagEquipment != null && index < GameState.bagEquipment.length; index++)
        for (sub = 0; GameState.bagEquipment[index] != null && sub < GameState.bagEquipment[index].length; sub++)
        {
          short equipIdx = Equipment.findIndex(GameState.bagEquipment[index][sub].itemId);
          if (equipIdx < 0)
            continue;
          short price = Equipment.sellPrices[equipIdx];
          // Here the quality step runs before the flag bonus: with the flag set, base 20 at tier 3
          // goes 20, 30, then 45, while base 15 at tier 1 goes 7, then 10.
          byte quality = GameState.bagEquipment[index][sub].tier;
          if (quality == 1)
            price /= 2;
          else if (quality == 3)
            price += price / 2;
          if (ShopScreen.featureThreeUnlocked)
            price += price / 2;
          vector.addElement(new int[] { GameState.bagEquipment[index][sub].itemId, price, 1, GameState.bagEquipment[index][sub].serialId });
        }
      if (vector.size() > 0)
      {
        entries = new int[vector.size()][4];
        vector.copyInto(entries);
      }
    }
  }

  /**
   * Parses the shop data file once and caches it in static fields shared by all panels. Each row
   * between an item: or equip: marker and end becomes one category, its second tab-separated
   * column split on commas into ids. Rows are appended in file order, so the first row is category
   * 1. Parsing is skipped only when both tables are already filled.
   */
  private static void loadShopData()
  {
    if (shopItemIds != null && equipItemIds != null)
      return;
    String text = TextUtil.readText("/bin/shop.bin");
    String[][] shopRows = TextUtil.parseTable(text, "item:", "end", null, "\t");
    for (int row = 0; shopRows != null && row < shopRows.length; row++)
    {
      shopItemIds = TextUtil.append(shopItemIds, TextUtil.splitShorts(shopRows[row][1], ","));
    }
    String[][] equipRows = TextUtil.parseTable(text, "equip:", "end", null, "\t");
    for (int row = 0; equipRows != null && row < equipRows.length; row++)
    {
      equipItemIds = TextUtil.append(equipItemIds, TextUtil.splitShorts(equipRows[row][1], ","));
    }
  }

  /**
   * Rebuilds the on-screen rows from entries, reusing the ActionMenu after its first creation. Any
   * exception is printed and the list is left as far as it was built.
   */
  private void refreshList()
  {
    try
    {
      if (itemList == null)
      {
        itemList = new ActionMenu();
        itemList.viewLevel = Settings.viewLevel;
      }
      else
      {
        itemList.clear();
      }
      // Only the item sell list of mode 2 asks the menu to show counts; equipment rows always hold
      // one piece each.
      if (mode == 1 || mode == 3 || mode == 4)
        itemList.showCount = 0;
      else if (mode == 2)
        itemList.showCount = 1;
      // Icon data stays null and zero while the view level is 1 or less, so those levels add rows
      // without icons.
      Image img = null;
      byte iconW = 0;
      byte iconH = 0;
      int frame = 0;
      for (int i = 0; entries != null && i < entries.length; i++)
        if (mode == 1)
        {
          short slot = GameState.indexOfItemId(entries[i][0]);
          if (slot < 0)
            continue;
          // Icon tables are 1-based: an icon entry of 3 uses image 2 and size pair 2, and the
          // stored frame is also shifted down by one.
          if (itemList.viewLevel > 1)
          {
            img = Equipment.icons[GameState.itemIcons[slot][0] - 1];
            iconW = Equipment.iconSizes[GameState.itemIcons[slot][0] - 1][0];
            iconH = Equipment.iconSizes[GameState.itemIcons[slot][0] - 1][1];
            frame = GameState.itemIcons[slot][1] - 1;
          }
          itemList.addItem(GameState.itemNames[slot], img, iconW, iconH, frame, entries[i][0], entries[i][2], 3618615);
        }
        else if (mode == 2)
        {
          short slot = -1;
          // Only item rows look up an item slot; material rows use the id divided by 10 as their
          // index into the material tables.
          if (entries[i][3] == 1)
            slot = GameState.indexOfItemId(entries[i][0]);
          if (itemList.viewLevel > 1)
          {
            if (entries[i][3] == 1)
            {
              if (slot >= 0)
              {
                img = Equipment.icons[GameState.itemIcons[slot][0] - 1];
                iconW = Equipment.iconSizes[GameState.itemIcons[slot][0] - 1][0];
                iconH = Equipment.iconSizes[GameState.itemIcons[slot][0] - 1][1];
                frame = GameState.itemIcons[slot][1] - 1;
              }
            } else if (entries[i][3] == 2)
            {
              img = Equipment.icons[GameState.stuffIcons[entries[i][0] / 10][0] - 1];
              iconW = Equipment.iconSizes[GameState.stuffIcons[entries[i][0] / 10][0] - 1][0];
              iconH = Equipment.iconSizes[GameState.stuffIcons[entries[i][0] / 10][0] - 1][1];
              frame = GameState.stuffIcons[entries[i][0] / 10][1] - 1;
            }
          }
          String qualityLabel = "";
          byte quality = 0;
          // Material names get a quality suffix chosen by the id's last digit, and the row is
          // coloured with that tier's colour.
          if (entries[i][3] == 2)
          {
            quality = (byte) (entries[i][0] % 10);
            if (quality == 1)
              qualityLabel = "(劣质)";
            else if (quality == 2)
              qualityLabel = "(普通)";
            else if (quality == 3)
              qualityLabel = "(优质)";
          }
          if (entries[i][3] == 1)
          {
            if (slot >= 0)
              itemList.addItem(GameState.itemNames[slot], img, iconW, iconH, frame, entries[i][0], entries[i][2], 3618615);
          } else if (entries[i][3] == 2)
          {
            itemList.addItem(new StringBuffer().append(GameState.stuffNames[entries[i][0] / 10]).append(qualityLabel).toString(), img, iconW, iconH, frame, entries[i][0], entries[i][2], Equipment.tierColors[quality - 1]);
          }
        } else if (mode == 3 || mode == 4)
        {
          short equipIdx = Equipment.findIndex(entries[i][0]);
          if (equipIdx < 0)
            continue;
          if (itemList.viewLevel > 1)
          {
            img = Equipment.icons[Equipment.equipIcons[equipIdx][0] - 1];
            iconW = Equipment.iconSizes[Equipment.equipIcons[equipIdx][0] - 1][0];
            iconH = Equipment.iconSizes[Equipment.equipIcons[equipIdx][0] - 1][1];
            frame = Equipment.equipIcons[equipIdx][1] - 1;
          }
          // Bought equipment uses the fixed default name colour; a sold piece takes the colour of
          // its own tier, found by serial id.
          int nameColor = 3618615;
          if (mode == 4)
          {
            Equipment eq = GameState.findBagEquipment(entries[i][3]);
            nameColor = Equipment.tierColors[eq.tier - 1];
          }
          itemList.addItem(Equipment.names[equipIdx], img, iconW, iconH, frame, entries[i][0], entries[i][2], nameColor);
        }
      if (itemList.getCount() > 0)
        itemList.selectedIndex = 0;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * When the world is not paused, lays out three bands: the list area at the top, a 22-pixel strip
   * 14 pixels below it for money, quantity and price, and a footer as tall as the taller of a text
   * line and the soft-key image. With a 320-pixel screen and a 30-pixel footer, listHeight is 320
   * - 22 - 30 - 14 = 254. When paused, only the extra menu is drawn, if one exists.
   */
  public final void paint(Graphics g)
  {
    if (!GameCanvas.instance.world.paused)
    {
      if (DrawUtil.softKeyImage != null)
        if (TextUtil.lineHeight > DrawUtil.softKeyImage.getHeight())
          footerHeight = TextUtil.lineHeight;
        else
          footerHeight = DrawUtil.softKeyImage.getHeight();
      try
      {
        listHeight = GameCanvas.instance.height - 22 - footerHeight - 14;
        GameMenu.fillPanelBackground(g, 0, 0, GameCanvas.instance.width, listHeight);
        GameMenu.fillPanelAlt(g, 0, listHeight + 14, GameCanvas.instance.width, 22);
        GameMenu.fillPanelDark(g, 0, GameCanvas.instance.height - footerHeight, GameCanvas.instance.width, footerHeight);
        GameMenu.drawBorder(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
        GameMenu.drawTabHeader(g, 0, listHeight, GameCanvas.instance.width);
        if (!GameCanvas.instance.dialogShown)
          DrawUtil.drawArrows(g, (byte) 3, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
        // The grid is sized from the space left after margins and the scroll bar: with a 240-pixel
        // width, 12-pixel characters, margin 4 and bar width 6, cells are 72 wide, 206 / 72 gives
        // 2 columns and each column becomes 103 pixels.
        itemList.setPosition(10, 8);
        int cellW = 6 * DrawUtil.charWidth;
        int availW = GameCanvas.instance.width - 2 * 10;
        int availH = listHeight - 16;
        itemList.setColumnCount((availW - (2 * itemList.margin + ActionMenu.barWidth)) / cellW);
        itemList.setColumnWidth((availW - (2 * itemList.margin + ActionMenu.barWidth)) / itemList.columnCount);
        itemList.setRowCount((availH - 2 * itemList.margin) / itemList.rowHeight);
        itemList.setSize(itemList.columnWidth * itemList.columnCount + 2 * itemList.margin + ActionMenu.barWidth, itemList.rowHeight * itemList.rowCount + 2 * itemList.margin);
        itemList.draw(g);
        if (labelImage != null)
        {
          // Anchor 36 is BOTTOM|LEFT in MIDP Graphics, so the label's bottom sits 4 pixels inside
          // the money strip, starting at the screen centre, and the money figure follows 5 pixels
          // to its right.
          int cy = listHeight + 14 - 4;
          g.drawImage(labelImage, GameCanvas.instance.width / 2, cy, 36);
          TextUtil.drawNumber(g, GameState.money, GameCanvas.instance.width / 2 + labelImage.getWidth() + 5, cy, numberFont, numberWidth, numberHeight, 36);
        }
        int qtyY = listHeight + 14;
        if (priceFont != null)
        {
          // The right arrow is pushed past the quantity digits: 3 digits of 6-pixel glyphs shift
          // it 18 pixels. arrowOffset moves the two arrows in opposite directions.
          int qtyTextX = DrawUtil.digitCount(quantity) * priceWidth;
          if (state == 1)
          {
            DrawUtil.drawAligned(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 10 - GameCanvas.instance.arrowOffset, qtyY, 20);
            TextUtil.drawNumber(g, quantity, 10 + arrowImage.getWidth() + 3, qtyY, priceFont, priceWidth, priceHeight, 20);
            g.drawImage(arrowImage, 10 + arrowImage.getWidth() + 6 + qtyTextX + GameCanvas.instance.arrowOffset, qtyY, 20);
          }
        }
        // In quantity state the right-aligned figure is the total, price times quantity; otherwise
        // it is the unit price. Anchor 24 is TOP|RIGHT in Graphics.
        if (entries != null && selectedIndex < entries.length)
        {
          if (state == 1)
            TextUtil.drawNumber(g, entries[selectedIndex][1] * quantity, GameCanvas.instance.width - 10, qtyY + 3, numberFont, numberWidth, numberHeight, 24);
          else
            TextUtil.drawNumber(g, entries[selectedIndex][1], GameCanvas.instance.width - 10, qtyY + 3, numberFont, numberWidth, numberHeight, 24);
        }
        StringBuffer buf = new StringBuffer();
        // The hint text depends on the mode. Buy modes add how many of the item the bag already
        // holds, and a price of zero or less adds a fixed not-for-sale suffix.
        if (entries != null && selectedIndex < entries.length && (state == 0 || state == 1))
        {
          if (mode == 1)
          {
            short slot = GameState.indexOfItemId(entries[selectedIndex][0]);
            if (slot >= 0)
            {
              if (entries[selectedIndex][1] > 0)
              {
                buf.append(GameState.itemDescriptions[slot]);
              }
              else
              {
                buf.append(new StringBuffer().append(GameState.itemDescriptions[slot]).append("(非卖品)").toString());
              }
              int count = GameState.countItem(entries[selectedIndex][0]);
              buf.append(new StringBuffer().append("（当前包裹中有 ").append(count).append(" 个）").toString());
            }
          } else if (mode == 2)
          {
            if (entries[selectedIndex][3] == 1)
            {
              short slot = GameState.indexOfItemId(entries[selectedIndex][0]);
              if (slot >= 0)
              {
                if (entries[selectedIndex][1] > 0)
                {
                  buf.append(GameState.itemDescriptions[slot]);
                }
                else
                {
                  buf.append(new StringBuffer().append(GameState.itemDescriptions[slot]).append("(非卖品)").toString());
                }
              }
            } else if (entries[selectedIndex][3] == 2)
            {
              buf.append(GameState.stuffNotes[entries[selectedIndex][0] / 10]);
            }
          } else if (mode == 3)
          {
            short equipIdx = Equipment.findIndex(entries[selectedIndex][0]);
            if (equipIdx >= 0)
            {
              buf.append(Equipment.descriptions[equipIdx]);
              int count = GameState.countEquipment(entries[selectedIndex][0]);
              buf.append(new StringBuffer().append("（当前包裹中有 ").append(count).append(" 个）").toString());
            }
          } else if (mode == 4)
          {
            Equipment equip = GameState.findBagEquipment(entries[selectedIndex][3]);
            buf.append(equip.describe());
          }
        }
        GameMenu.drawBottomHint(g, buf.toString());
        return;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return;
      }
    }
    if (GameCanvas.instance.world.extraMenu != null)
    {
      GameCanvas.instance.world.extraMenu.paint(g);
      return;
    }
  }

  /**
   * Key handling is a two-state machine. While the world is paused every key goes to the extra
   * menu instead, or is dropped if none exists. Exceptions are printed and swallowed.
   */
  public final void handleKey(int key)
  {
    try
    {
      if (GameCanvas.instance.world.paused)
      {
        if (GameCanvas.instance.world.extraMenu == null)
          return;
        GameCanvas.instance.world.extraMenu.handleKey(key);
        return;
      }
      ShopPanel panel = this;
      // Scroll state is cleared on every key that reaches the panel, before any branch runs.
      DrawUtil.clearScrollState();
      if (panel.state == 0)
      {
        if (key != KeyMapper.keySoftLeft && key != Canvas.FIRE)
        {
          // Soft-right leaves the shop. In sub-mode 2 it closes the battle's menu and sets it to
          // menu mode 0; otherwise it drops the trade menu, resets NPCs, resumes the map and
          // finishes the current world step with 0.
          if (key == KeyMapper.keySoftRight)
            if (GameCanvas.instance.world.subMode == 2)
            {
              if (GameCanvas.instance.world.battle == null)
                return;
              GameCanvas.instance.world.battle.close();
              GameCanvas.instance.world.battle.menuMode = 0;
            }
            else
            {
              GameCanvas.instance.world.tradeMenu = null;
              GameCanvas.instance.world.resetNpcs();
              GameCanvas.instance.world.resumeMap();
              GameCanvas.instance.world.worldState.finishStep(0);
            }
          else if (key == Canvas.UP)
          {
            panel.itemList.moveUp(true);
            // Each move copies the menu's selection back so entries and the list stay on the same
            // row.
            panel.selectedIndex = panel.itemList.selectedIndex;
          }
          else if (key == Canvas.DOWN)
          {
            panel.itemList.moveDown(true);
            panel.selectedIndex = panel.itemList.selectedIndex;
          }
          else if (key == Canvas.LEFT)
          {
            panel.itemList.moveLeft(true);
            panel.selectedIndex = panel.itemList.selectedIndex;
          }
          else if (key == Canvas.RIGHT)
          {
            panel.itemList.moveRight(true);
            panel.selectedIndex = panel.itemList.selectedIndex;
          }
          else
            return;
        }
        else
        {
          // Entering quantity state needs a non-null table; otherwise the key is ignored and the
          // panel stays in browsing.
          if (panel.entries == null)
            return;
          panel.state = 1;
        }
      }
      else if (panel.state == 1)
      {
        if (key != KeyMapper.keySoftLeft && key != Canvas.FIRE)
        {
          if (key == KeyMapper.keySoftRight)
          {
            // Going back resets quantity to 1 so the next pick starts from one unit.
            panel.state = 0;
            panel.quantity = 1;
          }
          else if (key == Canvas.LEFT)
          {
            // Quantity never drops below 1.
            if (panel.quantity <= 1)
              return;
            panel.quantity--;
          }
          else if (key == Canvas.RIGHT)
          {
            if (panel.mode == 1 || panel.mode == 3)
            {
              // When buying, quantity steps up only while the next total is affordable: at price
              // 30 and money 100, going from 3 to 4 needs 120, so the money prompt opens instead.
              if ((panel.quantity + 1) * panel.entries[panel.selectedIndex][1] <= GameState.money)
                panel.quantity++;
              else
                GameCanvas.instance.showDialog("银两不够，是否便捷购买银两？", (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 2);
            }
            else if (panel.mode == 2 || panel.mode == 4)
            {
              // When selling, quantity stops at the held count in column 2.
              if (panel.quantity >= panel.entries[panel.selectedIndex][2])
                return;
              panel.quantity++;
            }
            else
            {
              return;
            }
          }
          else
            return;
        }
        else if (panel.mode == 1 || panel.mode == 3)
        {
          // Confirming a purchase rechecks the total against money, then opens either the yes/no
          // dialog showing the total or the money prompt, each with its own final code.
          if (panel.quantity * panel.entries[panel.selectedIndex][1] <= GameState.money)
          {
            StringBuffer buf = new StringBuffer();
            buf.append("一共").append(panel.entries[panel.selectedIndex][1] * panel.quantity);
            if (panel.mode == 1 || panel.mode == 3)
              buf.append("，是否购买？");
            else if (panel.mode == 2 || panel.mode == 4)
              buf.append("，是否卖出？");
            GameCanvas.instance.showDialog(buf.toString(), (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 8);
          }
          else
          {
            GameCanvas.instance.showDialog("银两不够，是否便捷购买银两？", (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 2);
          }
        }
        else
        {
          // Sell confirmation skips the money check and shows the total to be received.
          StringBuffer buf = new StringBuffer();
          buf.append("一共").append(panel.entries[panel.selectedIndex][1] * panel.quantity);
          if (panel.mode == 1 || panel.mode == 3)
            buf.append("，是否购买？");
          else if (panel.mode == 2 || panel.mode == 4)
            buf.append("，是否卖出？");
          GameCanvas.instance.showDialog(buf.toString(), (byte) 1, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 8);
        }
      }
      else return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The money check is repeated here, so an unaffordable total changes nothing. Buy lists are not
   * rebuilt because shop stock is unchanged by a purchase. quantity resets to 1 only after a
   * successful purchase.
   */
  public final void buy()
  {
    if (entries != null)
      if (mode == 1)
      {
        int price = entries[selectedIndex][1] * quantity;
        if (GameState.money >= price)
        {
          int id = entries[selectedIndex][0];
          GameState.addItem(id, quantity);
          GameState.money -= price;
          quantity = 1;
          GameCanvas.instance.showText("购买成功", true);
        }
      } else if (mode == 3)
      {
        int price = entries[selectedIndex][1] * quantity;
        if (GameState.money >= price)
        {
          int id = entries[selectedIndex][0];
          // Equipment is added one piece per unit, each with the world's current menu choice.
          for (int n = 0; n < quantity; n++)
            GameState.addBagEquipment(id, GameCanvas.instance.world.menuChoice);
          GameState.money -= price;
          quantity = 1;
          GameCanvas.instance.showText("购买成功", true);
        }
      }
  }

  /**
   * Removes the chosen quantity and credits price times quantity. It then rebuilds entries and the
   * list, because a fully sold row disappears and later rows shift up.
   */
  public final void sell()
  {
    if (entries != null)
      if (mode == 2)
      {
        int price = entries[selectedIndex][1] * quantity;
        if (entries[selectedIndex][3] == 1)
        {
          int id = entries[selectedIndex][0];
          GameState.removeItem(id, quantity);
        }
        else if (entries[selectedIndex][3] == 2)
        {
          int id = entries[selectedIndex][0];
          GameState.removeMaterial(id, quantity);
        }
        GameState.money += price;
        quantity = 1;
        rebuildEntries();
        GameCanvas.instance.showText("物品已卖出", true);
      } else if (mode == 4)
      {
        int price = entries[selectedIndex][1] * quantity;
        int id = entries[selectedIndex][0];
        short equipIdx = Equipment.findIndex(id);
        int idx = -1;
        if (equipIdx >= 0)
        {
          // The piece is searched for inside the bag group named by its 1-based equipment slot,
          // matching the serial id kept in column 3.
          for (int n = 0; GameState.bagEquipment != null && GameState.bagEquipment[Equipment.slots[equipIdx] - 1] != null && n < GameState.bagEquipment[Equipment.slots[equipIdx] - 1].length; n++)
            if (GameState.bagEquipment[Equipment.slots[equipIdx] - 1][n].serialId == entries[selectedIndex][3])
            {
              idx = n;
              break;
            }
          GameState.bagEquipment[Equipment.slots[equipIdx] - 1] = GameState.removeEquipmentAt(GameState.bagEquipment[Equipment.slots[equipIdx] - 1], idx);
          GameState.money += price;
          GameCanvas.instance.showText("装备已卖出", true);
        }
        quantity = 1;
        rebuildEntries();
      }
    refreshList();
    // After the list shrinks, selectedIndex is clamped to the last row: with 5 rows left and index
    // 5 selected, it becomes 4, and the menu selection is set to match.
    if (itemList.getCount() > 0)
    {
      itemList.selectedIndex = 0;
      if (selectedIndex >= itemList.getCount())
      {
        selectedIndex = (short) (itemList.getCount() - 1);
      }
      else
      {
        itemList.selectedIndex = selectedIndex;
      }
      itemList.selectedIndex = selectedIndex;
    }
  }

  /**
   * 1-based stock category that picks a row of the shop tables in modes 1 and 3; it must be set
   * before init.
   */
  public byte category;
  // each row: id, price, count, then the kind (mode 2) or the serial (mode 4)
  private int[][] entries;
  public short quantity = 1;
  // 1 buy items, 2 sell items, 3 buy equipment, 4 sell equipment
  byte mode;
  // 0 browsing the list, 1 choosing the quantity
  byte state;
  /**
   * Index into entries and into the list rows, copied from the menu on every move.
   */
  private short selectedIndex = 0;
  private ActionMenu itemList;
  /**
   * Digit strip drawn by TextUtil.drawNumber; numberWidth and numberHeight are per-glyph sizes set
   * in init, with defaults until then.
   */
  private Image numberFont;
  private int numberWidth = 6;
  private int numberHeight = 7;
  private Image arrowImage;
  private Image labelImage;
  private Image priceFont;
  private int priceWidth;
  private int priceHeight;
  /**
   * Recomputed on each paint; the default matters only before the first paint.
   */
  private int listHeight = 200;
  /**
   * Replaced on paint once the soft-key image exists.
   */
  private int footerHeight = 2 * TextUtil.lineHeight + 7 + 4 + 4;
  /**
   * Static, so every panel shares one parsed copy; row n-1 holds the ids for category n.
   */
  private static short[][] shopItemIds;
  private static short[][] equipItemIds;
}
