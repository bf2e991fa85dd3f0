import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopPanel
{
  public final void init()
  {
    Util.cache.clear();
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

  private void rebuildEntries()
  {
    short[] ids;
    int index, sub;
    if (mode == 1)
    {
      GameData.loadItems();
      loadShopData();
      ids = shopItemIds[category - 1];
      if (ids != null)
      {
        entries = new int[ids.length][3];
        for (index = 0; index < ids.length; index++)
        {
          short slot = GameData.indexOfItemId(ids[index]);
          if (slot >= 0)
          {
            entries[index][0] = ids[index];
            entries[index][1] = GameData.itemBuyPrices[slot];
            if (GameCanvas.instance.world.activeEvent != null)
              entries[index][1] += entries[index][1] * 20 / 100;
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
          short equipIdx = Equipment.findIndex(ids[index]);
          if (equipIdx >= 0)
          {
            entries[index][0] = ids[index];
            entries[index][1] = Equipment.weights[equipIdx];
            entries[index][2] = 1;
          }
        }
      }
    } else if (mode == 2)
    {
      GameData.loadItems();
      entries = null;
      Vector<int[]> vector = new Vector<>();
      if (GameData.ownedItems != null)
        for (index = 0; index < GameData.ownedItems.length; index++)
        {
          short itemId = GameData.ownedItems[index][0];
          short slot = GameData.indexOfItemId(itemId);
          if (slot < 0)
            continue;
          short price = GameData.itemSellPrices[slot];
          if (price <= 0)
            continue;
          if (Flags.featureThreeUnlocked)
            price += price / 2;
          short qty = GameData.ownedItems[index][1];
          vector.addElement(new int[] { itemId, price, qty, 1 });
        }
      for (index = 0; GameData.ownedMaterials != null && index < GameData.ownedMaterials.length; index++)
        for (sub = 0; GameData.ownedMaterials[index] != null && sub < GameData.ownedMaterials[index].length; sub++)
        {
          short itemId = GameData.ownedMaterials[index][sub][0];
          short price = GameData.materialPrices[GameData.ownedMaterials[index][sub][0] / 10];
          if (Flags.featureThreeUnlocked)
            price += price / 2;
          // the last decimal digit of the id is the quality
          byte pct = (byte) (GameData.ownedMaterials[index][sub][0] % 10);
          if (pct == 1)
            price /= 2;
          else if (pct == 3)
            price += price / 2;
          short qty = GameData.ownedMaterials[index][sub][1];
          vector.addElement(new int[] { itemId, price, qty, 2 });
        }
      if (vector.size() > 0)
      {
        entries = new int[vector.size()][4];
        vector.copyInto(entries);
      }
    } else if (mode == 4)
    {
      Equipment.loadData();
      entries = null;
      Vector<int[]> vector = new Vector<>();
      for (index = 0; GameData.ownedEquipment != null && index < GameData.ownedEquipment.length; index++)
        for (sub = 0; GameData.ownedEquipment[index] != null && sub < GameData.ownedEquipment[index].length; sub++)
        {
          short equipIdx = Equipment.findIndex(GameData.ownedEquipment[index][sub].id);
          if (equipIdx < 0)
            continue;
          short price = Equipment.values[equipIdx];
          byte quality = GameData.ownedEquipment[index][sub].quality;
          if (quality == 1)
            price /= 2;
          else if (quality == 3)
            price += price / 2;
          if (Flags.featureThreeUnlocked)
            price += price / 2;
          vector.addElement(new int[] { GameData.ownedEquipment[index][sub].id, price, 1, GameData.ownedEquipment[index][sub].serial });
        }
      if (vector.size() > 0)
      {
        entries = new int[vector.size()][4];
        vector.copyInto(entries);
      }
    }
  }

  private static void loadShopData()
  {
    if (shopItemIds != null && equipItemIds != null)
      return;
    String text = Util.readText("/bin/shop.bin");
    String[][] shopRows = Util.parseSection(text, "item:", "end", null, "\t");
    for (int row = 0; shopRows != null && row < shopRows.length; row++)
    {
      shopItemIds = Util.append(shopItemIds, Util.splitShorts(shopRows[row][1], ","));
    }
    String[][] equipRows = Util.parseSection(text, "equip:", "end", null, "\t");
    for (int row = 0; equipRows != null && row < equipRows.length; row++)
    {
      equipItemIds = Util.append(equipItemIds, Util.splitShorts(equipRows[row][1], ","));
    }
  }

  private void refreshList()
  {
    try
    {
      if (itemList == null)
      {
        itemList = new ActionMenu();
        itemList.iconMode = Config.menuIconMode;
      }
      else
      {
        itemList.clear();
      }
      if (mode == 1 || mode == 3 || mode == 4)
        itemList.layout = 0;
      else if (mode == 2)
        itemList.layout = 1;
      Image img = null;
      byte type = 0;
      byte subType = 0;
      int frame = 0;
      for (int i = 0; entries != null && i < entries.length; i++)
        if (mode == 1)
        {
          short slot = GameData.indexOfItemId(entries[i][0]);
          if (slot < 0)
            continue;
          if (itemList.iconMode > 1)
          {
            img = Equipment.iconImages[GameData.itemIcons[slot][0] - 1];
            type = Equipment.iconSizes[GameData.itemIcons[slot][0] - 1][0];
            subType = Equipment.iconSizes[GameData.itemIcons[slot][0] - 1][1];
            frame = GameData.itemIcons[slot][1] - 1;
          }
          itemList.addItem(GameData.itemNames[slot], img, type, subType, frame, (int) entries[i][0], entries[i][2], 3618615);
        }
        else if (mode == 2)
        {
          short slot = -1;
          if (entries[i][3] == 1)
            slot = GameData.indexOfItemId(entries[i][0]);
          if (itemList.iconMode > 1)
          {
            if (entries[i][3] == 1)
            {
              if (slot >= 0)
              {
                img = Equipment.iconImages[GameData.itemIcons[slot][0] - 1];
                type = Equipment.iconSizes[GameData.itemIcons[slot][0] - 1][0];
                subType = Equipment.iconSizes[GameData.itemIcons[slot][0] - 1][1];
                frame = GameData.itemIcons[slot][1] - 1;
              }
            } else if (entries[i][3] == 2)
            {
              img = Equipment.iconImages[GameData.materialIcons[entries[i][0] / 10][0] - 1];
              type = Equipment.iconSizes[GameData.materialIcons[entries[i][0] / 10][0] - 1][0];
              subType = Equipment.iconSizes[GameData.materialIcons[entries[i][0] / 10][0] - 1][1];
              frame = GameData.materialIcons[entries[i][0] / 10][1] - 1;
            }
          }
          String qualityLabel = "";
          byte quality = 0;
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
              itemList.addItem(GameData.itemNames[slot], img, type, subType, frame, (int) entries[i][0], entries[i][2], 3618615);
          } else if (entries[i][3] == 2)
          {
            itemList.addItem(new StringBuffer().append(GameData.materialNames[entries[i][0] / 10]).append(qualityLabel).toString(), img, type, subType, frame, (int) entries[i][0], entries[i][2], (int) Equipment.qualityColors[quality - 1]);
          }
        } else if (mode == 3 || mode == 4)
        {
          short equipIdx = Equipment.findIndex(entries[i][0]);
          if (equipIdx < 0)
            continue;
          if (itemList.iconMode > 1)
          {
            img = Equipment.iconImages[Equipment.equipIcons[equipIdx][0] - 1];
            type = Equipment.iconSizes[Equipment.equipIcons[equipIdx][0] - 1][0];
            subType = Equipment.iconSizes[Equipment.equipIcons[equipIdx][0] - 1][1];
            frame = Equipment.equipIcons[equipIdx][1] - 1;
          }
          int nameColor = 3618615;
          if (mode == 4)
          {
            Equipment eq = GameData.findSkillSlot(entries[i][3]);
            nameColor = Equipment.qualityColors[eq.quality - 1];
          }
          itemList.addItem(Equipment.equipNames[equipIdx], img, type, subType, frame, (int) entries[i][0], entries[i][2], nameColor);
        }
      if (itemList.size() > 0)
        itemList.selectedIndex = 0;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void paint(Graphics g)
  {
    if (!GameCanvas.instance.world.subScreenActive)
    {
      if (UiUtil.softKeyImage != null)
        if (Util.fontHeight > UiUtil.softKeyImage.getHeight())
          footerHeight = Util.fontHeight;
        else
          footerHeight = UiUtil.softKeyImage.getHeight();
      ShopPanel panel = this;
      Graphics gfx = g;
      try
      {
        panel.listHeight = GameCanvas.instance.height - 22 - panel.footerHeight - 14;
        PanelPainter.drawListBackground(gfx, 0, 0, GameCanvas.instance.width, panel.listHeight);
        PanelPainter.drawInfoBar(gfx, 0, panel.listHeight + 14, GameCanvas.instance.width, 22);
        PanelPainter.drawFooter(gfx, 0, GameCanvas.instance.height - panel.footerHeight, GameCanvas.instance.width, panel.footerHeight);
        PanelPainter.drawBorder(gfx, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
        PanelPainter.drawDivider(gfx, 0, panel.listHeight, GameCanvas.instance.width);
        if (!GameCanvas.instance.dialogShown)
          UiUtil.drawSoftKeys(gfx, (byte) 3, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
        panel.itemList.setOffset(10, 8);
        int cellW = 6 * UiUtil.charWidth;
        int availW = GameCanvas.instance.width - 2 * 10;
        int availH = panel.listHeight - 16;
        panel.itemList.setTextColumns((availW - (2 * panel.itemList.border + ActionMenu.scrollBarWidth)) / cellW);
        panel.itemList.setColumns((availW - (2 * panel.itemList.border + ActionMenu.scrollBarWidth)) / panel.itemList.cellWidth);
        panel.itemList.setRows((availH - 2 * panel.itemList.border) / panel.itemList.cellHeight);
        panel.itemList.setSize(panel.itemList.columns * panel.itemList.cellWidth + 2 * panel.itemList.border + ActionMenu.scrollBarWidth, panel.itemList.cellHeight * panel.itemList.rows + 2 * panel.itemList.border);
        panel.itemList.paint(gfx);
        if (panel.labelImage != null)
        {
          int cy = panel.listHeight + 14 - 4;
          gfx.drawImage(panel.labelImage, GameCanvas.instance.width / 2, cy, 36);
          Util.drawNumber(gfx, GameData.money, GameCanvas.instance.width / 2 + panel.labelImage.getWidth() + 5, cy, panel.numberFont, panel.numberWidth, panel.numberHeight, 36);
        }
        int qtyY = panel.listHeight + 14;
        if (panel.priceFont != null)
        {
          int qtyTextX = UiUtil.digitCount(panel.quantity) * panel.priceWidth;
          if (panel.state == 1)
          {
            UiUtil.drawRegion(gfx, panel.arrowImage, 0, 0, panel.arrowImage.getWidth(), panel.arrowImage.getHeight(), 2, 10 - GameCanvas.instance.blinkPhase, qtyY, 20);
            Util.drawNumber(gfx, panel.quantity, 10 + panel.arrowImage.getWidth() + 3, qtyY, panel.priceFont, panel.priceWidth, panel.priceHeight, 20);
            gfx.drawImage(panel.arrowImage, 10 + panel.arrowImage.getWidth() + 6 + qtyTextX + GameCanvas.instance.blinkPhase, qtyY, 20);
          }
        }
        if (panel.entries != null && panel.selectedIndex < panel.entries.length)
        {
          if (panel.state == 1)
            Util.drawNumber(gfx, panel.entries[panel.selectedIndex][1] * panel.quantity, GameCanvas.instance.width - 10, qtyY + 3, panel.numberFont, panel.numberWidth, panel.numberHeight, 24);
          else
            Util.drawNumber(gfx, panel.entries[panel.selectedIndex][1], GameCanvas.instance.width - 10, qtyY + 3, panel.numberFont, panel.numberWidth, panel.numberHeight, 24);
        }
        StringBuffer buf = new StringBuffer();
        if (panel.entries != null && panel.selectedIndex < panel.entries.length && (panel.state == 0 || panel.state == 1))
        {
          if (panel.mode == 1)
          {
            short slot = GameData.indexOfItemId(panel.entries[panel.selectedIndex][0]);
            if (slot >= 0)
            {
              if (panel.entries[panel.selectedIndex][1] > 0)
              {
                buf.append(GameData.itemDescriptions[slot]);
              }
              else
              {
                buf.append(new StringBuffer().append(GameData.itemDescriptions[slot]).append("(非卖品)").toString());
              }
              int count = GameData.countItem(panel.entries[panel.selectedIndex][0]);
              buf.append(new StringBuffer().append("（当前包裹中有 ").append(count).append(" 个）").toString());
            }
          } else if (panel.mode == 2)
          {
            if (panel.entries[panel.selectedIndex][3] == 1)
            {
              short slot = GameData.indexOfItemId(panel.entries[panel.selectedIndex][0]);
              if (slot >= 0)
              {
                if (panel.entries[panel.selectedIndex][1] > 0)
                {
                  buf.append(GameData.itemDescriptions[slot]);
                }
                else
                {
                  buf.append(new StringBuffer().append(GameData.itemDescriptions[slot]).append("(非卖品)").toString());
                }
              }
            } else if (panel.entries[panel.selectedIndex][3] == 2)
            {
              buf.append(GameData.materialDescriptions[panel.entries[panel.selectedIndex][0] / 10]);
            }
          } else if (panel.mode == 3)
          {
            short equipIdx = Equipment.findIndex(panel.entries[panel.selectedIndex][0]);
            if (equipIdx >= 0)
            {
              buf.append(Equipment.equipDescriptions[equipIdx]);
              int count = GameData.countSkillUses(panel.entries[panel.selectedIndex][0]);
              buf.append(new StringBuffer().append("（当前包裹中有 ").append(count).append(" 个）").toString());
            }
          } else if (panel.mode == 4)
          {
            Equipment equip = GameData.findSkillSlot(panel.entries[panel.selectedIndex][3]);
            buf.append(equip.describe());
          }
        }
        PanelPainter.drawDescription(gfx, buf.toString());
        return;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return;
      }
    }
    if (GameCanvas.instance.world.subScreen != null)
    {
      GameCanvas.instance.world.subScreen.paint(g);
      return;
    }
  }

  public final void handleKey(int key)
  {
    try
    {
      if (GameCanvas.instance.world.subScreenActive)
      {
        if (GameCanvas.instance.world.subScreen == null)
          return;
        GameCanvas.instance.world.subScreen.handleKey(key);
        return;
      }
      int k = key;
      ShopPanel panel = this;
      UiUtil.resetInput();
      if (panel.state == 0)
      {
        if (k != Keys.keySix2 && k != 8)
        {
          if (k == Keys.keySeven)
            if (GameCanvas.instance.world.mode == 2)
            {
              if (GameCanvas.instance.world.activeEvent == null)
                return;
              GameCanvas.instance.world.activeEvent.close();
              GameCanvas.instance.world.activeEvent.state = 0;
            }
            else
            {
              GameCanvas.instance.world.currentPanel = null;
              GameCanvas.instance.world.closePanels();
              GameCanvas.instance.world.restoreView();
              GameCanvas.instance.world.mainMenu.setSelected(0);
            }
          else if (k == 1)
          {
            panel.itemList.moveUp(true);
            panel.selectedIndex = panel.itemList.selectedIndex;
          }
          else if (k == 6)
          {
            panel.itemList.moveDown(true);
            panel.selectedIndex = panel.itemList.selectedIndex;
          }
          else if (k == 2)
          {
            panel.itemList.moveLeft(true);
            panel.selectedIndex = panel.itemList.selectedIndex;
          }
          else if (k == 5)
          {
            panel.itemList.moveRight(true);
            panel.selectedIndex = panel.itemList.selectedIndex;
          }
          else
            return;
        }
        else
        {
          if (panel.entries == null)
            return;
          panel.state = 1;
        }
      }
      else if (panel.state == 1)
      {
        if (k != Keys.keySix2 && k != 8)
        {
          if (k == Keys.keySeven)
          {
            panel.state = 0;
            panel.quantity = 1;
          }
          else if (k == 2)
          {
            if (panel.quantity <= 1)
              return;
            panel.quantity--;
          }
          else if (k == 5)
          {
            if (panel.mode == 1 || panel.mode == 3)
            {
              if ((panel.quantity + 1) * panel.entries[panel.selectedIndex][1] <= GameData.money)
                panel.quantity++;
              else
                GameCanvas.instance.showDialog("银两不够，是否便捷购买银两？", (byte) 1, GameCanvas.instance.height / 2 - 2 * Util.fontHeight, 4 * Util.fontHeight + 10, 2);
            }
            else if (panel.mode == 2 || panel.mode == 4)
            {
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
          if (panel.quantity * panel.entries[panel.selectedIndex][1] <= GameData.money)
          {
            StringBuffer buf = new StringBuffer();
            buf.append("一共").append(panel.entries[panel.selectedIndex][1] * panel.quantity);
            if (panel.mode == 1 || panel.mode == 3)
              buf.append("，是否购买？");
            else if (panel.mode == 2 || panel.mode == 4)
              buf.append("，是否卖出？");
            GameCanvas.instance.showDialog(buf.toString(), (byte) 1, GameCanvas.instance.height / 2 - 2 * Util.fontHeight, 4 * Util.fontHeight + 10, 8);
          }
          else
          {
            GameCanvas.instance.showDialog("银两不够，是否便捷购买银两？", (byte) 1, GameCanvas.instance.height / 2 - 2 * Util.fontHeight, 4 * Util.fontHeight + 10, 2);
          }
        }
        else
        {
          StringBuffer buf = new StringBuffer();
          buf.append("一共").append(panel.entries[panel.selectedIndex][1] * panel.quantity);
          if (panel.mode == 1 || panel.mode == 3)
            buf.append("，是否购买？");
          else if (panel.mode == 2 || panel.mode == 4)
            buf.append("，是否卖出？");
          GameCanvas.instance.showDialog(buf.toString(), (byte) 1, GameCanvas.instance.height / 2 - 2 * Util.fontHeight, 4 * Util.fontHeight + 10, 8);
        }
      }
      else return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void buy()
  {
    if (entries != null)
      if (mode == 1)
      {
        int price = entries[selectedIndex][1] * quantity;
        if (GameData.money >= price)
        {
          int id = entries[selectedIndex][0];
          GameData.addItem(id, quantity);
          GameData.money -= price;
          quantity = 1;
          GameCanvas.instance.showText("购买成功", true);
        }
      } else if (mode == 3)
      {
        int price = entries[selectedIndex][1] * quantity;
        if (GameData.money >= price)
        {
          int id = entries[selectedIndex][0];
          for (int n = 0; n < quantity; n++)
            GameData.addBagSkillEntry(id, GameCanvas.instance.world.activeRole);
          GameData.money -= price;
          quantity = 1;
          GameCanvas.instance.showText("购买成功", true);
        }
      }
  }

  public final void sell()
  {
    if (entries != null)
      if (mode == 2)
      {
        int price = entries[selectedIndex][1] * quantity;
        if (entries[selectedIndex][3] == 1)
        {
          int id = entries[selectedIndex][0];
          GameData.removeItem(id, quantity);
        }
        else if (entries[selectedIndex][3] == 2)
        {
          int id = entries[selectedIndex][0];
          GameData.removeBagSkill(id, quantity);
        }
        GameData.money += price;
        quantity = 1;
        rebuildEntries();
        GameCanvas.instance.showText("物品已卖出", true);
      } else if (mode == 4)
      {
        int price = entries[selectedIndex][1] * quantity;
        int id = entries[selectedIndex][0];
        short slot = Equipment.findIndex(id);
        int idx = -1;
        if (slot >= 0)
        {
          for (int n = 0; GameData.ownedEquipment != null && GameData.ownedEquipment[Equipment.equipSlots[slot] - 1] != null && n < GameData.ownedEquipment[Equipment.equipSlots[slot] - 1].length; n++)
            if (GameData.ownedEquipment[Equipment.equipSlots[slot] - 1][n].serial == entries[selectedIndex][3])
            {
              idx = n;
              break;
            }
          GameData.ownedEquipment[Equipment.equipSlots[slot] - 1] = GameData.removeSkillAt(GameData.ownedEquipment[Equipment.equipSlots[slot] - 1], idx);
          GameData.money += price;
          GameCanvas.instance.showText("装备已卖出", true);
        }
        quantity = 1;
        rebuildEntries();
      }
    refreshList();
    if (itemList.size() > 0)
    {
      itemList.selectedIndex = 0;
      if (selectedIndex >= itemList.size())
      {
        selectedIndex = (short) (itemList.size() - 1);
      }
      else
      {
        itemList.selectedIndex = selectedIndex;
      }
      itemList.selectedIndex = selectedIndex;
    }
  }

  public byte category;
  // each row: id, price, count, then the kind (mode 2) or the serial (mode 4)
  private int[][] entries;
  public short quantity = 1;
  // 1 buy items, 2 sell items, 3 buy equipment, 4 sell equipment
  byte mode;
  // 0 browsing the list, 1 choosing the quantity
  byte state;
  private short selectedIndex = 0;
  private ActionMenu itemList;
  private Image numberFont;
  private int numberWidth = 6;
  private int numberHeight = 7;
  private Image arrowImage;
  private Image labelImage;
  private Image priceFont;
  private int priceWidth;
  private int priceHeight;
  private int listHeight = 200;
  private int footerHeight = 2 * Util.fontHeight + 7 + 4 + 4;
  private static short[][] shopItemIds;
  private static short[][] equipItemIds;
}
