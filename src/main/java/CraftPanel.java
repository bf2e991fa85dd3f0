/*
 * Runs an equipment upgrade screen where the player puts one piece of equipment and three
 * materials into slots and then confirms the upgrade. paint draws, from top to bottom, the
 * equipment slot, the three material slots and an upgrade button, and highlights the one under
 * `cursor`. In modes 2 and 3 it also draws a picker list on top. onKey moves the cursor, opens the
 * pickers, fills the slots and, on exit, puts every slotted item back into the bag. refresh
 * rebuilds both picker lists from the GameState bag arrays for the current slotType and
 * materialType, and it must run before mode 2 or 3 draws a list. An item placed in a slot is
 * removed from the bag and held here until it is swapped out or returned.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 锻造板块
public final class CraftPanel {
	/**
	 * Indexes GameState.materials and picks which "no material in bag" message is shown (0 to 2).
	 */
	byte materialType; // 材料分类
	/**
	 * Indexes GameState.bagEquipment; the messages in onKey cover values 0 to 7.
	 */
	byte slotType; // 装备分类
	/**
	 * Created lazily by refresh, so paint and onKey only use it after refresh has run.
	 */
	private ActionMenu equipList; // 可锻造的装备
	private ActionMenu materialList; // 锻造的材料
	/**
	 * 1 means navigating the slots, 2 the equipment picker, 3 the material picker; any other value
	 * draws no list and no hint text.
	 */
	byte mode;

	/**
	 * Recomputed at the start of every paint; this initial value matches the tall-screen case.
	 */
	private int bottomBarHeight = TextUtil.lineHeight*2+10;
	
	/**
	 * Equipment currently in the slot; while held here it is not in the bag, and it goes back
	 * there on exit or when swapped.
	 */
	Equipment selectedEquip;
	/**
	 * 0 is the equipment slot, 1 to 3 are materialSlots[cursor - 1], and 4 is the upgrade button;
	 * UP and DOWN wrap around between 0 and 4.
	 */
	public byte cursor;
	
	/**
	 * Each entry is a material code, with 0 meaning empty. code / 10 indexes stuffIcons,
	 * stuffNames and stuffNotes, and code % 10 is a quality from 1 to 3. For example, 53 gives
	 * stuff index 5 and quality 3, shown as "(优质)".
	 */
	public short[] materialSlots = {0, 0, 0};		// 占位置的材料
		
	/**
	 * While the world is paused only the extra menu is painted, and the panel itself is hidden.
	 */
	public final void paint(Graphics g) {
		if (GameCanvas.instance.world.paused) {
			if (GameCanvas.instance.world.extraMenu != null) {
				GameCanvas.instance.world.extraMenu.paint(g);
			}
			return;
		}

		// 底栏高度（两行文字）
		if (GameCanvas.instance.height >= 307 ) {
			// Tall screens reserve two text lines plus 10 px. Shorter screens use the larger of
			// one text line and the soft-key image height, and they keep the previous value when
			// there is no image.
			bottomBarHeight = TextUtil.lineHeight*2+10;
		} else if ( DrawUtil.softKeyImage!=null ){
			if ( TextUtil.lineHeight > DrawUtil.softKeyImage.getHeight() )
				bottomBarHeight = TextUtil.lineHeight;
			else 
				bottomBarHeight = DrawUtil.softKeyImage.getHeight();
		}
		
		// 整个锻造板块：背景
		GameMenu.fillPanelBackground(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height - bottomBarHeight);
		GameMenu.fillPanelDark(g, 0, GameCanvas.instance.height - bottomBarHeight, GameCanvas.instance.width, bottomBarHeight);
		
		// 整个锻造板块：外框
		GameMenu.drawBorder(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
		
		// 滚动条
		
		if (!GameCanvas.instance.dialogShown)
			
			DrawUtil.drawArrows(g, (byte)3, 3, GameCanvas.instance.height-3, GameCanvas.instance.width-3, GameCanvas.instance.height-3);

		int marginX = 6;
		int marginY = 6;
		// A slot is as tall as the larger of icon and text line, plus 2 px.
		int slotH = (ActionMenu.iconSize > TextUtil.lineHeight ? ActionMenu.iconSize : TextUtil.lineHeight) + 2;
		int slotX = 6;
		
		int y = 0;
		int h = 0;

		// The tall layout adds section titles and indents the slots by 26 px.
		if (GameCanvas.instance.height >= 307) {	// 高分辨率用高版图
			slotX = 26;
			
			// Spare height left after the fixed parts and five minimum slot heights is shared
			// among the five slot-height rows. Example: height 320, lineHeight 16, bottom bar 42,
			// slotH 18 gives 320-42-6-7-18-32-90 = 125; 125 / 5 = 25, so slotH becomes 43.
			int total = (GameCanvas.instance.height - bottomBarHeight - 6 - 7 - 18 - 2 * TextUtil.lineHeight - slotH * 5) / 5;
			
			// A negative remainder is ignored, so a slot never shrinks below its minimum height.
			if(total>0){
				slotH += total;
			}
	
			// 锻造板块标题：文字
			TextUtil.drawText(g, "选择装备", marginX, marginY, 0xffe25c, 0xee7217, 20);			
	
			// Moves below the title line with a 3 px gap.
			y = marginY + (TextUtil.lineHeight + 3);
		} else {
			y = marginY + 3;
		}
		int slotW = GameCanvas.instance.width - slotX * 2;
		// Text starts after the 7 px inset, the icon width and a 3 px gap.
		int textX = slotX + 3 + 4 + ActionMenu.iconSize + 3;

		// 待锻造的装备
		h = slotH;

		// 锻造的装备：背景
		if (cursor == 0) {
			// The highlighted slot gets a frame and a light background; every other slot is drawn
			// dark.
			GameMenu.drawFrame(g, slotX, y, slotW, h);
			GameMenu.fillPanelBackground(g, slotX, y, slotW, h);
		} else {
			GameMenu.fillPanelDark(g, slotX, y , slotW, h );
		}
		
		// 锻造的装备：外框
		GameMenu.drawBorder(g, slotX, y, slotW, h);
		
		// 锻造的装备：装备的图标和名称
		short id;
		if (selectedEquip != null) {
			// findIndex maps itemId to a row of the icon and name tables; a negative result draws
			// nothing.
			if ((id = Equipment.findIndex(selectedEquip.itemId)) >= 0) {
				// Icons are drawn only when viewLevel is above 1.
				if (Settings.viewLevel > 1) {
					// equipIcons[id] holds a 1-based sheet index and a 1-based frame, so one is
					// subtracted from each.
					TextUtil.drawImageFrame(g, Equipment.icons[Equipment.equipIcons[id][0] - 1],
							Equipment.iconSizes[Equipment.equipIcons[id][0] - 1][0], Equipment.iconSizes[Equipment.equipIcons[id][0] - 1][1], 
							Equipment.equipIcons[id][1] - 1, slotX + 3 + 4, y + (h / 2 - TextUtil.lineHeight / 2), Graphics.LEFT | Graphics.TOP, 0);
				}
				// Colour is chosen by tier, and tier 1 maps to tierColors[0].
				g.setColor(Equipment.tierColors[selectedEquip.tier - 1]);
				g.drawString(Equipment.names[id] + "+" + selectedEquip.enhanceLevel, textX, y + (h / 2 - TextUtil.lineHeight / 2), Graphics.LEFT | Graphics.TOP );
			}
		} else if (GameCanvas.instance.height < 307) {
			// Short screens have no titles, so an empty equipment slot shows the prompt text
			// inside itself.
			TextUtil.drawText(g, "选择装备", slotX + 3 + 4, y + (h / 2 - TextUtil.lineHeight / 2), 0xffe25c, 0xee7217, Graphics.LEFT | Graphics.TOP);
		}

		// 锻造材料标题
		y = y + h + 3;
		// Height of the material title row; it is added to y only when the title is drawn.
		h = TextUtil.lineHeight + 3;		
		
		if (GameCanvas.instance.height >= 307) {
			// 锻造材料标题：文字
			TextUtil.drawText(g, "选择材料", marginX, y, 0xffe25c, 0xee7217, Graphics.LEFT | Graphics.TOP);			
			y += h;			
		}
		
		// 锻造材料
		h = slotH;
		// Slot i sits at y + i * (h + 3), and cursor value i + 1 highlights it.
		for (int i = 0; materialSlots != null && i < materialSlots.length; i++) {
	
			// 锻造材料：背景
			if (i + 1 == cursor) {
				GameMenu.drawFrame(g, slotX, y + i * (h + 3), slotW, h);
				GameMenu.fillPanelBackground(g, slotX, y + i * (h + 3), slotW, h);
			} else {
				GameMenu.fillPanelDark(g, slotX, y + i * (h + 3), slotW, h);
			}
	
			// 锻造材料：外框
			GameMenu.drawBorder(g, slotX, y + i * (h + 3), slotW, h);
	
			// 锻造材料：材料的图标和名称
			if (materialSlots[i] > 0) {
				if (Settings.viewLevel > 1) {
					TextUtil.drawImageFrame(g, Equipment.icons[GameState.stuffIcons[materialSlots[i] / 10][0] - 1], 
							Equipment.iconSizes[GameState.stuffIcons[materialSlots[i] / 10][0] - 1][0], Equipment.iconSizes[GameState.stuffIcons[materialSlots[i] / 10][0] - 1][1], 
							GameState.stuffIcons[materialSlots[i] / 10][1] - 1, slotX + 3 + 4, y + (h / 2 - TextUtil.lineHeight / 2) + i * (h + 3), Graphics.LEFT | Graphics.TOP, 0);
				}
				// The last digit of the code is the quality, which also picks tierColors[quality -
				// 1] below.
				byte quality = (byte)(materialSlots[i] % 10);
				String qualityLabel = "";
				if(quality==1){
					qualityLabel="(劣质)";
				} else if(quality==2){
					qualityLabel="(普通)";
				} else if(quality==3){
					qualityLabel="(优质)";
				}
				g.setColor(Equipment.tierColors[quality - 1]);
				g.drawString(GameState.stuffNames[materialSlots[i] /10] + qualityLabel, slotX + 3 + 4 + ActionMenu.iconSize + 3, y + (h / 2 - TextUtil.lineHeight / 2) + i * (h + 3), Graphics.LEFT | Graphics.TOP);
			} else if (GameCanvas.instance.height < 307) {
				// On short screens empty material slots show a numbered prompt from 1 to 3.
				TextUtil.drawText(g, "选择材料" + (i+1), slotX + 3 + 4, y + (h / 2 - TextUtil.lineHeight / 2) + i * (h + 3), 0xffe25c, 0xee7217, Graphics.LEFT | Graphics.TOP);			
			}
		} // for
	
		// "升级"
		y = y + 3 * (h + 3);
		// The button is five characters wide and centred horizontally.
		int w = 5 * DrawUtil.charWidth;
		if (cursor == 4) {
			GameMenu.drawFrame(g, GameCanvas.instance.width / 2 - w / 2, y, w, h);
			GameMenu.fillPanelBackground(g, GameCanvas.instance.width / 2 - w / 2, y, w, h);
		} else {
			GameMenu.fillPanelDark(g, GameCanvas.instance.width / 2 - w / 2, y, w, h);
		}
		GameMenu.drawBorder(g, GameCanvas.instance.width / 2 - w / 2, y, w, h);
		TextUtil.drawText(g, "升  级", GameCanvas.instance.width / 2, y + h / 2 - TextUtil.lineHeight / 2, 0xffe25c, 0xee7217, Graphics.HCENTER | Graphics.TOP);

		// 列表
		int menuMargin = GameCanvas.instance.width / 4;
		// The list starts at width / 4 and is sized from 3/4 of the width, so its right edge
		// reaches about the screen edge; for a width of 240 it spans roughly 60 to 240.
		int rightMargin = GameCanvas.instance.width * 3 / 4;
		// Height available for list rows above the bottom bar and one text line.
		int bottomMargin = GameCanvas.instance.height - 6 - bottomBarHeight - TextUtil.lineHeight;

		if (mode == 2) {			// 可锻造的装备
			// Row count is floor(available height / row height); for example 200 / 20 gives 10
			// rows. It is recomputed every frame.
			short rows = (short)(bottomMargin / equipList.rowHeight);
			equipList.setRowCount(rows);
			equipList.setPosition(menuMargin, marginY);
			equipList.setColumnCount(1);
			equipList.setColumnWidth((rightMargin - 2 * equipList.margin - ActionMenu.barWidth) / equipList.columnCount);
			equipList.setSize(equipList.columnWidth * equipList.columnCount  + 2 * equipList.margin + ActionMenu.barWidth,
					equipList.rowCount * equipList.rowHeight + 2 * equipList.margin);
			GameMenu.fillPanelAlt(g, equipList.x, equipList.y, equipList.width, equipList.height);
			GameMenu.drawBorder(g, equipList.x, equipList.y, equipList.width, equipList.height);
			equipList.draw(g);
		} else if (mode == 3) {		// 锻造的材料
			short rows = (short)(bottomMargin / materialList.rowHeight);
			materialList.setRowCount(rows);
			materialList.setPosition(menuMargin, marginY);
			materialList.setColumnCount(1);
			materialList.setColumnWidth((rightMargin - 2 * materialList.margin - ActionMenu.barWidth) / materialList.columnCount);
			materialList.setSize(materialList.columnWidth * materialList.columnCount  + 2 * materialList.margin + ActionMenu.barWidth,
					materialList.rowCount * materialList.rowHeight + 2 * materialList.margin);
			GameMenu.fillPanelAlt(g, materialList.x, materialList.y, materialList.width, materialList.height);
			GameMenu.drawBorder(g, materialList.x, materialList.y, materialList.width, materialList.height);
			materialList.draw(g);
		}

		// The bottom hint text depends on the mode and, in mode 1, on the cursor.
		StringBuffer string = new StringBuffer();
		switch (mode) {
			case 1:
				// 展示装备的描述或者材料，仅第一层选项有
				
				if (cursor == 0) {
					if (selectedEquip != null) {
						string.append(selectedEquip.describe());
					} else {
						string.append("请按中间键选一件锻造的装备");
					}
				} else if (cursor > 0 && cursor <= 3) {
					// A filled slot shows its quality label followed by the note for that
					// material.
					if (materialSlots != null && materialSlots[cursor - 1] > 0) {
						byte quality = (byte)(materialSlots[cursor - 1] % 10);
						String qualityLabel = "";
						if(quality==1){
							qualityLabel="(劣质)";
						} else if(quality==2){
							qualityLabel="(普通)";
						} else if(quality==3){
							qualityLabel="(优质)";
						}						
						string.append(qualityLabel + "，" + GameState.stuffNotes[materialSlots[cursor - 1] / 10]);
					} else {
						string.append("请按中间键选一个锻造的材料");
					}
				} else if (cursor == 4) {
					string.append("请按中间键锻造装备");		
				}
				break;
			case 2:
				// 展示装备的描述
				if (GameState.bagEquipment != null && GameState.bagEquipment[slotType] != null) {
					// The list value is a serialId, so the bag row with that serialId is searched
					// for and described.
					id = equipList.getSelectedValue();
					short j = -1;
					for (int i = 0; i < GameState.bagEquipment[slotType].length; i++) {
						if (GameState.bagEquipment[slotType][i].serialId == id) {
							j = (short)i;
							break;
						}
					}
					string.append(GameState.bagEquipment[slotType][j].describe());
				}
				break;
			case 3:
				// 展示材料的描述
				if (GameState.materials != null && GameState.materials[materialType] != null && GameState.materials[materialType].length > 0) {
					// The list value is a material code, and the row whose column 0 equals it is
					// described.
					id = materialList.getSelectedValue();
					short j = -1;
					for (int i = 0; i < GameState.materials[materialType].length; i++) {
						if (GameState.materials[materialType][i][0] == id) {
							j = (short)i;
							break;
						}
					}
					byte quality = (byte)(GameState.materials[materialType][j][0] % 10);
					String qualityLabel = "";
					if(quality==1){
						qualityLabel="(劣质)";
					} else if(quality==2){
						qualityLabel="(普通)";
					} else if(quality==3){
						qualityLabel="(优质)";
					}						
					string.append(qualityLabel + "，" + GameState.stuffNotes[GameState.materials[materialType][j][0] / 10]);
				}
				break;
		}

		// Drawn even when empty, for example in a mode with no hint.
		GameMenu.drawBottomHint(g, string.toString());
	}

	/**
	 * Handles one key press in the current mode; the slot and picker modes switch back and forth
	 * through the mode field.
	 */
	public final void onKey(int keyCode) {
		try {
			// While paused, keys go only to the extra menu.
			if (GameCanvas.instance.world.paused) {
				if (GameCanvas.instance.world.extraMenu != null) {
					GameCanvas.instance.world.extraMenu.handleKey(keyCode);
				}
				return;
			}
	
			DrawUtil.clearScrollState();

			if (mode == 1) {						
				// The left soft key and FIRE both confirm.
				if (keyCode == KeyMapper.keySoftLeft || keyCode == Canvas.FIRE) {

					// 按中间键选装备
					if (cursor == 0) {
	
						// 查询有无待锻造的装备

						if (selectedEquip == null && (GameState.bagEquipment == null || GameState.bagEquipment[slotType] == null)) {
							// The message names the empty equipment type by slotType, and the
							// picker is not opened.
							if (slotType == 0) {
								GameCanvas.instance.showText("包中无武器", true);
							} else if (slotType == 1) {
								GameCanvas.instance.showText("包中无衣服", true);
							} else if (slotType == 2) {
								GameCanvas.instance.showText("包中无帽子", true);
							} else if (slotType == 3) {
								GameCanvas.instance.showText("包中无鞋子", true);
							} else if (slotType == 4) {
								GameCanvas.instance.showText("包中无项链", true);
							} else if (slotType == 5) {
								GameCanvas.instance.showText("包中无戒指", true);
							} else if (slotType == 6) {
								GameCanvas.instance.showText("包中无护手", true);
							} else if (slotType == 7) {
								GameCanvas.instance.showText("包中无腰带", true);
							}
							return;
						}	
						
						// The lists are rebuilt before the picker is shown, so they reflect the
						// current bag.
						refresh();
						mode = 2;	// 到列表（装备）选择一层
						
					} else if (cursor > 0 && cursor <= 3) {
							// 查询有无材料
	
						if (!(materialSlots[cursor - 1] > 0 || (GameState.materials[materialType] != null && GameState.materials[materialType].length > 0))) {
							// This is reached only when the slot is empty and the bag holds no
							// material of this type.
							if (materialType == 0) {
								GameCanvas.instance.showText("包中无矿石", true);
							} else if (materialType == 1) {
								GameCanvas.instance.showText("包中无毛皮", true);
							} else if (materialType == 2) {
								GameCanvas.instance.showText("包中无宝石", true);
							}								
							return;
						}
						
						// The cursor stays put, so mode 3 fills materialSlots[cursor - 1].
						refresh();
						mode = 3; // 到列表（材料）选择一层
						
					} else if (cursor == 4) {
							
						// "升级"
						
						if(selectedEquip==null){
							// An upgrade needs equipment, all three material slots filled, and an
							// enhance level below maxEnhanceLevel.
							GameCanvas.instance.showText("请选一件装备", true);
						} else if (materialSlots[0] == 0 || materialSlots[1] == 0 || materialSlots[2] == 0) {
							GameCanvas.instance.showText("材料不足", true);
						} else if(selectedEquip.enhanceLevel>=Equipment.maxEnhanceLevel){
							// Dialog type 0 only shows the limit message.
							GameCanvas.instance.showDialog("抱歉，每件装备只能锻造到+10", (byte) 0, (GameCanvas.instance.height / 2 - TextUtil.lineHeight * 2), TextUtil.lineHeight * 4 + 10, 0);
						} else {						
							// The price comes from the equipment and the three slotted material
							// codes, and is shown in a type 1 dialog; this method changes no state
							// here.
							final int cost = selectedEquip.calcEnhanceValue(materialSlots);
							GameCanvas.instance.showDialog("锻造该装备需花费银两" + cost + "，是否锻造？", (byte) 1, (GameCanvas.instance.height / 2 - TextUtil.lineHeight * 2), TextUtil.lineHeight * 4 + 10, 10);
						}
					}
	
				} else if (keyCode == KeyMapper.keySoftRight) {
					// 退出锻造板块
	
					// 清除所有材料，返回材料包
					for (int i = 0; i < materialSlots.length; i++) {
						// Each slotted material is returned to the bag as one unit before its slot
						// is cleared.
						if (materialSlots[i] > 0) {
							GameState.addMaterial(materialSlots[i], 1);
							materialSlots[i] = 0;
						}
					}
					
					// 清除装备，返回装备包
					if (selectedEquip != null) {
						// The held equipment is appended back to its bag row.
						GameState.bagEquipment[slotType] = GameState.appendEquipment(GameState.bagEquipment[slotType], selectedEquip);
						selectedEquip = null;
					}
	
					// Clears the panel reference, then resets NPCs, resumes the map and calls
					// finishStep(0), in that order.
					GameCanvas.instance.world.upgradeMenu = null;
					GameCanvas.instance.world.resetNpcs();
					GameCanvas.instance.world.resumeMap();					
					GameCanvas.instance.world.worldState.finishStep(0);
					
				} else if (keyCode == Canvas.UP) {
					cursor--;
					if (cursor < 0) {
						cursor = 4;
					}
				} else if (keyCode == Canvas.DOWN) {
					cursor++;
					if (cursor > 4) {
						cursor = 0;
					}
				}
			
			} else if (mode == 2) {
				// 列表（装备）选择一层
				
				if (keyCode == KeyMapper.keySoftLeft || keyCode == Canvas.FIRE) {
					// 选择装备
					swapEquip();
					// The picked equipment replaces the slot's equipment, then control returns to
					// slot navigation.
					mode = 1;
				} else if (keyCode == KeyMapper.keySoftRight) {
					// 返回第一层
					mode = 1;
				} else if (keyCode == Canvas.UP) {
					// The list moves its own selection, which paint and the hint then read.
					equipList.moveUp(true);
				} else if (keyCode == Canvas.DOWN) {
					equipList.moveDown(true);
				}
			} else if (mode == 3) {
				// 列表（材料）选择一层				
				if (keyCode == KeyMapper.keySoftLeft || keyCode == Canvas.FIRE) {
					// 选择材料
					if (materialSlots[cursor - 1] <= 0) {
						// Empty slot: the selected list index is used as a row of materials, since
						// refresh built the list in the same order, and one unit is taken from the
						// bag.
						materialSlots[cursor - 1] = GameState.materials[materialType][materialList.selectedIndex][0];
						GameState.removeMaterial(materialSlots[cursor - 1], 1);
					} else {
						if (GameState.materials != null && GameState.materials[materialType] != null) {
							// Filled slot: the new material is taken and the old one is returned,
							// so the slot swaps without losing a unit.
							short oldMaterial = materialSlots[cursor - 1];
							materialSlots[cursor - 1] = GameState.materials[materialType][materialList.selectedIndex][0];
							GameState.removeMaterial(materialSlots[cursor - 1], 1);
							GameState.addMaterial(oldMaterial, 1);
						}
					}
					// The picker closes after a choice, whether a slot was filled or swapped.
					mode = 1;
				} else if (keyCode == KeyMapper.keySoftRight) {
					// 返回第一层
					mode = 1;
				} else if (keyCode == Canvas.UP) {
					materialList.moveUp(true);
				} else if (keyCode == Canvas.DOWN) {
					materialList.moveDown(true);
				}
			}
			
		} catch (Exception e) {
			// Any exception is printed and the rest of the key handling is skipped, while steps
			// already done stay in effect.
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds both picker lists from the bag, creating each list on first use.
	 */
	public final void refresh() {
		// 生成包中的可锻造的装备
		// 生成包中的所有材料
		Image image = null;
		// These hold the last icon values and stay null or 0 when icons are off.
		byte iconW = 0;
		byte iconH = 0;
		int frame = 0;

		// 可锻造的装备
		if (equipList == null) {
			equipList = new ActionMenu();
			equipList.viewLevel = Settings.viewLevel;
			// The equipment list shows no counts, while the material list (showCount = 1) does.
			equipList.showCount = 0;
		} else {
			equipList.clear();
		}
		short id;
		// The loop runs no times if either bag array or the slotType row is null.
		for (int i = 0; GameState.bagEquipment != null && GameState.bagEquipment[slotType] != null && i < GameState.bagEquipment[slotType].length; i++) {
			if ((id = Equipment.findIndex(GameState.bagEquipment[slotType][i].itemId)) >= 0) {
				if (equipList.viewLevel > 1) {
					image = Equipment.icons[Equipment.equipIcons[id][0] - 1];
					iconW = Equipment.iconSizes[Equipment.equipIcons[id][0] - 1][0];
					iconH = Equipment.iconSizes[Equipment.equipIcons[id][0] - 1][1];
					frame = Equipment.equipIcons[id][1] - 1;
				}
				// Each row's value is the equipment serialId with a count of 1, coloured by tier.
				equipList.addItem(Equipment.names[id] + "+" + GameState.bagEquipment[slotType][i].enhanceLevel, 
						image, iconW, iconH, frame, GameState.bagEquipment[slotType][i].serialId, 1, Equipment.tierColors[GameState.bagEquipment[slotType][i].tier - 1]);
			}
		}
		// Selection resets to the first row whenever the list is non-empty.
		if (equipList.getCount() > 0) {
			equipList.selectedIndex = 0;
		}

		// 所有材料
		if (materialList == null) {
			materialList = new ActionMenu();
			materialList.viewLevel = Settings.viewLevel;
			materialList.showCount = 1;
		} else {
			materialList.clear();
		}
		for (int i = 0; GameState.materials != null && GameState.materials[materialType] != null && i < GameState.materials[materialType].length; i++) {
			if (materialList.viewLevel > 1) {
				image = Equipment.icons[GameState.stuffIcons[GameState.materials[materialType][i][0] / 10][0] - 1];
				iconW = Equipment.iconSizes[GameState.stuffIcons[GameState.materials[materialType][i][0] / 10][0] - 1][0];
				iconH = Equipment.iconSizes[GameState.stuffIcons[GameState.materials[materialType][i][0] / 10][0] - 1][1];
				frame = GameState.stuffIcons[GameState.materials[materialType][i][0] / 10][1] - 1;
			}
			// Quality from the last digit picks both the label and the colour.
			byte quality = (byte)(GameState.materials[materialType][i][0] % 10);
			String qualityLabel = "";
			if(quality==1){
				qualityLabel="(劣质)";
			} else if(quality==2){
				qualityLabel="(普通)";
			} else if(quality==3){
				qualityLabel="(优质)";
			}		
			// The row value is the material code, and the count comes from materials[i][1].
			materialList.addItem(GameState.stuffNames[GameState.materials[materialType][i][0] / 10] + qualityLabel, 
					image, iconW, iconH, frame, GameState.materials[materialType][i][0], GameState.materials[materialType][i][1], Equipment.tierColors[quality - 1]);
		}
		if (materialList.getCount() > 0) {
			materialList.selectedIndex = 0;
		}
	}
	
	// 当前选中的装备和包里的相应装备交换
	private void swapEquip() {
		// The serialId chosen in the picker.
		short id = equipList.getSelectedValue();
		if (GameState.bagEquipment == null || GameState.bagEquipment[slotType] == null) {
			return;
		}
		short j = -1;
		// Finds the bag position of the chosen equipment by serialId.
		for (int i = 0; i < GameState.bagEquipment[slotType].length; i++) {
			if (GameState.bagEquipment[slotType][i].serialId == id) {
				j = (short)i;
				break;
			}
		}
		// The equipment already in the slot is put back in the bag only when its itemId is above
		// 0.
		short previousId = 0;
		Equipment previousEquip = null;
		if (selectedEquip != null) {
			previousId = selectedEquip.itemId;
			previousEquip = selectedEquip;
		}
		selectedEquip = new Equipment(); 
		selectedEquip = GameState.bagEquipment[slotType][j];
		// The chosen equipment leaves the bag and the previous one is appended, so the bag and the
		// slot trade items.
		GameState.bagEquipment[slotType] = GameState.removeEquipmentAt(GameState.bagEquipment[slotType], j);
		if (previousId > 0) {
			GameState.bagEquipment[slotType] = GameState.appendEquipment(GameState.bagEquipment[slotType], previousEquip);
		}
	}

}
