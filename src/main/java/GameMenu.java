/*
 * Drives a multi-page in-game menu drawn on a MIDP Canvas. The page field selects the screen and
 * the static subState selects the step inside it. nextState turns the page-1 icon choice into a
 * page number and then calls loadState. loadState loads that page's images once, rebuilds its
 * lists and sets the first subState. Only then does it mark the menu loaded, which paint waits for
 * before drawing anything. The input and action methods change shared fields that paint reads on
 * the next frame: the selected indexes, the pending attribute points, the popup options and the
 * cached description panel. They also move equipment between each role's equipment array and
 * GameState.bagEquipment. The static list helpers keep their scroll state in static fields, so all
 * list screens share one cursor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps one menu's state from frame to frame; most fields are read by paint and changed by the
 * action methods, so the two must agree on page and subState values.
 */
public final class GameMenu {
	private Image whiteDigits;
	/**
	 * Placeholder glyph size; loadState replaces it with the real cell size of the digit strip
	 * before any number is drawn.
	 */
	private int digitWidth = 6;
	private int digitHeight = 7;
	private Image redDigits;
	/**
	 * Selected icon on page 1; moveLeft and moveRight wrap it within 0..6, and nextState turns it
	 * into page 2..8.
	 */
	private byte menuIndex;
	/**
	 * Index of the first icon drawn on page 1; paint moves it so that menuIndex always falls
	 * inside the visible window.
	 */
	private int menuScroll = 0;
	private int visibleIcons;
	private Image menuIcons;
	private Image menuIconsSelected;
	/**
	 * 1 is the icon row; nextState maps menuIndex 0..6 to pages 2..8, and both loadState and paint
	 * switch on this value.
	 */
	byte page;
	/**
	 * paint returns at once while this is false, whatever the page.
	 */
	boolean visible;
	/**
	 * Cleared at the start of loadState and nextState and set only when loadState finishes without
	 * an exception, so paint never draws lists that are half built.
	 */
	private boolean loaded;
	/**
	 * Step within the current page. loadState sets 1 for page 3, 3 for page 4, 6 for page 5, 20
	 * for page 6, 12 for page 7 and 14 for page 8; paint also handles the other values that other
	 * code sets. Because it is static, every instance sees the same step.
	 */
	static byte subState;
	/**
	 * Index into skills; refreshSkillList clamps it to the list size and copies it into the list
	 * selection.
	 */
	short skillIndex;
	Skill[] skills;
	ActionMenu skillList;
	ActionMenu equippedList;
	/**
	 * One list per equipment slot, created lazily by refreshBagList and indexed by equipSlot, so
	 * it holds eight entries matching the eight slot names.
	 */
	ActionMenu[] bagLists;
	ActionMenu itemList;
	private Image attributeLabels;
	private int labelWidth;
	private int labelHeight;
	/**
	 * attributeLabels is cut into this many equal-width frames: frames 0-3 label the left column
	 * on page 2 and frames 4-7 the right column.
	 */
	private byte labelFrames = 8;
	/**
	 * Slot number 0..7 used as the index into a role's equipment array, into
	 * GameState.bagEquipment and into bagLists; refreshEquippedList clamps it to the list size.
	 */
	public byte equipSlot;
	public String[] systemOptions;
	public byte saveSlot;
	/**
	 * Shared by every menu instance; roleIndex picks the role shown on pages 2-4, and
	 * refreshEquippedList and the equip methods read roles[roleIndex].
	 */
	public static Role[] roles;
	public static byte roleIndex;
	/**
	 * Indexes into roles. equipFromBag and canUseSelectedEquip read only element 0, while
	 * getPartyMembers maps every element.
	 */
	public byte[] targetRoles;
	public static byte targetIndex;
	int marginX = 0;
	private int marginY = 0;
	/**
	 * One cursor shared by the item, equipment and material lists; each refresh clamps it against
	 * its own list size, and loadState resets it to 0 after building all three for page 5.
	 */
	public static short itemIndex;
	public byte attributeIndex;
	public String[] taskDescriptions;
	public String[] taskTitles;
	public String[] taskLines;
	private Image plusIcon;
	/**
	 * Initial value only; paint recomputes it every frame, as 70 on most pages or as everything
	 * above the footer on page 7.
	 */
	private int headerHeight = 113;
	private int contentHeight;
	/**
	 * Starting footer height of two text lines plus 10; when DrawUtil.softKeyImage exists, paint
	 * replaces it with the larger of one line height and that image's height.
	 */
	private int footerHeight = (TextUtil.lineHeight << 1) + 5 + 5;
	private int contentTop;
	private int footerTop;
	private int tabHeight = 14;
	private int tabTop;
	private Image arrowImage;
	/**
	 * Width of the sliding bar beside the portrait in drawHeader; it shrinks by 2 on even frames
	 * and stops once it is no longer positive.
	 */
	byte leftArrowOffset;
	byte rightArrowOffset;
	private Image statLabels;
	private int statLabelWidth;
	private int statLabelHeight;
	private Image moneyLabel;
	ScrollText textPanel;
	/**
	 * Set while the progress bar on the bag page runs; gatherProgress grows by 5 on even frames,
	 * so reaching 100 takes 20 steps, about 40 frames, before the result is rolled.
	 */
	boolean gathering;
	private byte gatherProgress;
	private Image pointsLabel;
	private Image skillPointsLabel;
	private Image sideArrows;
	/**
	 * When set, equipping the chosen piece first clears its showRequirements flag, and this flag
	 * is cleared again.
	 */
	boolean EquipSelected;
	// points added to each attribute in the current session
	private short addedStrength = 0;
	private short addedTalent = 0;
	private short addedBone = 0;
	private short addedInner = 0;
	// preview of the derived values those points give
	private short attackGain = 0;
	private short defenseGain = 0;
	private short hpGain = 0;
	private short mpGain = 0;
	private String[] helpTitles;
	private String[] helpTexts;
	String[] helpLines;
	public static byte artifactRoleIndex;
	byte[] roleArtifacts;
	ActionMenu equipList;
	byte bagTab;
	ActionMenu materialList;
	/**
	 * Static blink state for the HP bar: every bar drawn advances the same timer, so several bars
	 * on screen blink together and the period depends on how many bars are drawn per frame.
	 */
	private static int blinkState;
	private static int blinkTimer;
	/**
	 * A popup is open while popupOptions is non-null; popupIndex is its highlighted row, and
	 * closePopup resets both.
	 */
	public static byte popupIndex;
	static String[] popupOptions;
	/**
	 * Cursor, first shown row and visible row count for drawList. The task, help and artifact
	 * pages also use listIndex to index their own arrays, so those arrays must line up with the
	 * list drawn.
	 */
	static byte listIndex;
	private static int listScroll = 0;
	private static int listVisible;
	/**
	 * Starts at 6 and is overwritten with the line count on every drawList call.
	 */
	static byte listCount = 6;

	/**
	 * Starts on the icon page with nothing loaded, so paint draws nothing until loadState has run
	 * once.
	 */
	public GameMenu() {
		this.page = 1;
		this.loaded = false;
	}

	/**
	 * Prepares the current page: it frees cached resources, loads each image this page needs if it
	 * is still null, builds the page's lists and sets its first subState. An exception is printed
	 * and leaves loaded false, so the page stays blank.
	 */
	public final void loadState() {
		try {
			this.loaded = false;
			// Image group 2 is released only when none of the four keep flags is set.
			if (!Settings.keepMusic && !Settings.keepSfx && !Settings.keepVoice && !Settings.keepImages) {
				ImageLoader.release(2);
			}
			// Clears TextUtil's cache on every page change, so cached text is rebuilt for the new
			// page.
			TextUtil.cache.clear();

			// When enabled, asks for garbage collection and waits 200 ms; an interrupt only prints
			// its stack trace.
			if (Settings.gcOnSwitch) {
				try {
					System.gc();
					Thread.sleep(200L);
				} catch (InterruptedException err) {
					err.printStackTrace();
				}
			}

			// Each image is loaded only while its field is null, so images survive later page
			// changes and are never reloaded.
			if (menuIcons == null && this.page == 1) {
				this.menuIcons = ImageLoader.load("/sys/menuicon01.gf", 1);
				this.menuIconsSelected = ImageLoader.load("/sys/menuicon02.gf", 1);
			}

			if (this.attributeLabels == null && this.page == 2) {
				this.attributeLabels = ImageLoader.load("/gf/word1.gf", 1);
				// Width of one of the eight label frames; for example, a 320-pixel strip gives 40.
				this.labelWidth = this.attributeLabels.getWidth() / this.labelFrames;
				this.labelHeight = this.attributeLabels.getHeight();
				this.pointsLabel = ImageLoader.load("/sys/wenzi02.gf", 1);
			}

			if (this.plusIcon == null && (this.page == 2 || this.page == 4 || this.page == 5)) {
				this.plusIcon = ImageLoader.load("/gf/add.gf", 2);
			}

			if (this.skillPointsLabel == null && this.page == 3) {
				this.skillPointsLabel = ImageLoader.load("/sys/wenzi03.gf", 1);
			}

			if (this.whiteDigits == null && (this.page == 2 || this.page == 3 || this.page == 4
					|| this.page == 6 || this.page == 5)) {
				this.whiteDigits = ImageLoader.load("/gf/white_num.gf", 1);
				// The white digit strip holds 12 glyph cells side by side; for example, a
				// 72-pixel-wide strip gives 6-pixel digits. redDigits is assumed to share that
				// cell size.
				this.digitWidth = this.whiteDigits.getWidth() / 12;
				this.digitHeight = this.whiteDigits.getHeight();
				this.redDigits = ImageLoader.load("/gf/red_num.gf", 1);
			}

			if ((this.page == 2 || this.page == 3 || this.page == 4 || this.page == 6 || this.page == 5)
					&& this.statLabels == null) {
				this.arrowImage = ImageLoader.load("/sys/jiantou01.gf", 1);
				this.statLabels = ImageLoader.load("/sys/wenzi01.gf", 1);
				this.statLabelWidth = this.statLabels.getWidth();
				// statLabels stacks six labels vertically: drawStatusBars uses rows 0-3 and
				// drawEquipStats uses rows 1, 2, 4 and 5.
				this.statLabelHeight = this.statLabels.getHeight() / 6;
			}

			if (this.moneyLabel == null && this.page == 5) {
				this.moneyLabel = ImageLoader.load("/sys/wenzi04.gf", 1);
			}

			// Page-specific data; pages 1 and 2 need no list, so they fall through to default.
			switch (page) {
			case 3:
				// The skill list reads the current role's skillBooks array directly, so it shows
				// what that role holds at load time.
				skills = roles[roleIndex].skillBooks;
				refreshSkillList();
				subState = 1;
				break;
			case 4:
				Equipment.loadData();
				refreshEquippedList();
				equipSlot = 0;
				subState = 3;
				break;
			case 5:
				// All three bag lists are built at once and left inactive; drawBagPage decides
				// which one to draw from bagTab and subState.
				refreshItems();
				itemList.active = false;
				refreshEquipList();
				equipList.active = false;
				refreshMaterialList();
				materialList.active = false;
				// The refresh calls above clamp with the previous itemIndex, and the cursor is
				// then reset so the page always opens on the first entry.
				itemIndex = 0;
				subState = 6;
				break;
			case 6:
				subState = 20;
				break;
			case 7:
				subState = 12;
				// For each task id, a linear scan looks for the row whose column 0 parses to the
				// same number. For example, with ids {5, 9} and only a row for 9, entry 0 stays
				// null and entry 1 gets the prefix, the number 2 and that row's column 1 as title,
				// with column 2 as description.
				if (GameState.taskIds != null) {
					short count = (short) GameState.taskIds.length;
					taskDescriptions = new String[count];
					taskTitles = new String[count];
					// Parses the rows between the two markers of the task file, splitting columns
					// on tabs; a null result leaves every title null.
					String[][] rows = TextUtil.parseTable(TextUtil.readText("/bin/task.bin"), "task:", "end", null, "\t");

					for (int i = 0; i < count; i++) {
						short found = -1;

						for (int j = 0; rows != null && j < rows.length; j++) {
							if (GameState.taskIds[i] == TextUtil.parseShort(rows[j][0])) {
								found = (short) j;
								break;
							}
						}

						if (found >= 0) {
							// Titles are numbered by position in GameState.taskIds, starting at 1,
							// not by task id.
							taskTitles[i] = "\u4efb\u52a1" + (i + 1) + "\uff1a" + rows[found][1];
							taskDescriptions[i] = rows[found][2];
						}
					}
				}
				break;
			case 8: {
				Vector vector;

				(vector = new Vector()).addElement("\u50a8\u5b58\u8bb0\u5f55");
				vector.addElement("\u8bfb\u53d6\u8bb0\u5f55");
				if (Settings.showSettings) {
					vector.addElement("\u6e38\u620f\u8bbe\u7f6e");
				}

				vector.addElement("\u6e38\u620f\u5e2e\u52a9");
				vector.addElement("\u79bb\u5f00\u6e38\u620f");
				systemOptions = new String[vector.size()];

				for (int i = 0; i < systemOptions.length; i++) {
					systemOptions[i] = vector.elementAt(i).toString();
				}

				subState = 14;
				break;
			}
			default:
				break;
			}

			// Reached only when nothing above threw; paint relies on this flag before touching any
			// list.
			loaded = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws one frame. It first recomputes the layout from the canvas size, then draws the page
	 * chrome, applies held-key point changes on page 2 and finally draws the page-specific
	 * content. Any exception is printed and the rest of the frame is skipped.
	 */
	public final void paint(Graphics g) {
		try {
			// While the world is paused only its extra menu is drawn, even if this menu is
			// visible.
			if (GameCanvas.instance.world.paused) {
				if (GameCanvas.instance.world.extraMenu != null) {
					GameCanvas.instance.world.extraMenu.paint(g);
				}

				return;
			}
			if (!this.visible) {
				return;
			}
			if (!this.loaded) {
				return;
			}
			// Keeps the footer tall enough for the soft-key image or one text line, whichever is
			// larger.
			if (DrawUtil.softKeyImage != null) {
				if (TextUtil.lineHeight > DrawUtil.softKeyImage.getHeight()) {
					this.footerHeight = TextUtil.lineHeight;
				} else {
					this.footerHeight = DrawUtil.softKeyImage.getHeight();
				}
			}

			this.footerTop = GameCanvas.instance.height - this.footerHeight;

			// Page 7 uses everything above the footer as its text area and leaves tabTop,
			// contentTop and contentHeight at whatever earlier frames set.
			if (this.page == 7) {
				this.headerHeight = GameCanvas.instance.height - this.footerHeight;
			} else {
				this.headerHeight = 70;
				this.tabTop = this.headerHeight;
				this.contentTop = this.headerHeight + this.tabHeight;
				// For example, a 208-pixel-high screen with a 16-pixel footer gives 208 - 70 - 16
				// - 14 = 108 pixels of content.
				this.contentHeight = GameCanvas.instance.height - this.headerHeight - this.footerHeight - this.tabHeight;
			}

			this.marginX = 6;
			this.marginY = 4;
			// Pages 2-5 share header, content, footer, border and tab strip; page 7 has no tab
			// strip; pages 1, 6 and 8 draw their own backgrounds or none.
			if (this.page >= 2 && this.page <= 4 || this.page == 5) {
				fillPanelBackground(g, 0, 0, GameCanvas.instance.width, this.headerHeight);
				fillPanelAlt(g, 0, this.contentTop, GameCanvas.instance.width, this.contentHeight);
				fillPanelDark(g, 0, this.footerTop, GameCanvas.instance.width, this.footerHeight);
				drawBorder(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
				drawTabHeader(g, 0, this.tabTop, GameCanvas.instance.width);
			} else if (this.page == 7) {
				fillPanelBackground(g, 0, 0, GameCanvas.instance.width, this.headerHeight);
				fillPanelDark(g, 0, this.footerTop, GameCanvas.instance.width, this.footerHeight);
				drawBorder(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
			}

			// On every even frame tick, a held LEFT or RIGHT key moves one point on page 2 by the
			// same rules as moveLeft and moveRight, so holding a key repeats about every other
			// frame.
			if (GameCanvas.instance.frameTick % 2 == 0) {
				if (this.page == 2) {
					if (TextUtil.contains(GameCanvas.instance.pressedKeys, Canvas.LEFT)) {
						switch (this.attributeIndex) {
						case 0:
							// Testing attackGain here is the same as testing addedStrength, since
							// the first is always twice the second.
							if (this.attackGain > 0) {
								this.attackGain -= 2;
								this.addedStrength--;
								roles[roleIndex].stats[27]++;
							}
							break;
						case 1:
							if (this.addedTalent > 0) {
								this.defenseGain -= 2;
								this.addedTalent--;
								roles[roleIndex].stats[27]++;
							}
							break;
						case 2:
							if (this.addedBone > 0) {
								this.hpGain -= 10;
								this.addedBone--;
								roles[roleIndex].stats[27]++;
							}
							break;
						case 3:
							if (this.addedInner > 0) {
								this.mpGain -= 8;
								this.addedInner--;
								roles[roleIndex].stats[27]++;
							}
							break;
						default:
							break;
						}
					} else if (TextUtil.contains(GameCanvas.instance.pressedKeys, Canvas.RIGHT)) {
						switch (this.attributeIndex) {
						case 0:
							// Points come only from the unspent pool in stats[27], which is never
							// taken below zero.
							if (roles[roleIndex].stats[27] > 0) {
								this.attackGain += 2;
								this.addedStrength++;
								roles[roleIndex].stats[27]--;
							}
							break;
						case 1:
							if (roles[roleIndex].stats[27] > 0) {
								this.defenseGain += 2;
								this.addedTalent++;
								roles[roleIndex].stats[27]--;
							}
							break;
						case 2:
							if (roles[roleIndex].stats[27] > 0) {
								this.hpGain += 10;
								this.addedBone++;
								roles[roleIndex].stats[27]--;
							}
							break;
						case 3:
							if (roles[roleIndex].stats[27] > 0) {
								this.mpGain += 8;
								this.addedInner++;
								roles[roleIndex].stats[27]--;
							}
							break;
						default:
							break;
						}
					}
				}
			}

			// Page content; each case either breaks or returns, and the shared catch below handles
			// failures.
			switch (this.page) {
			case 1: {
				DrawUtil.drawArrows(g, (byte) 3, 0, GameCanvas.instance.height, GameCanvas.instance.width,
						GameCanvas.instance.height);
				if (menuIconsSelected != null && this.menuIcons != null) {
					// The icon row is a 26-pixel panel whose bottom edge sits 14 pixels above the
					// screen bottom.
					int rowY = GameCanvas.instance.height - 14 - 26;
					// menuIcons holds 7 frames side by side, while menuIconsSelected stacks its 7
					// frames vertically; the spacing adds 2 pixels between icons.
					int spacing = this.menuIcons.getWidth() / 7 + 2;
					// For example, a 176-pixel screen with 24-pixel frames gives spacing 26 and
					// (176 - 20) / 26 = 6 visible icons, capped at 7.
					this.visibleIcons = (GameCanvas.instance.width - 20) / spacing;
					if (this.visibleIcons > 7) {
						this.visibleIcons = 7;
					}

					// Centers the visible icons; with the example above, (176 - 156) / 2 = 10, and
					// the panel extends 10 pixels beyond them on each side.
					int startX = (GameCanvas.instance.width - this.visibleIcons * spacing) / 2;
					drawRoundPanel(g, startX - 10, rowY, GameCanvas.instance.width - 2 * (startX - 10), 26);
					// Moves the scroll window only as far as needed: with 6 visible icons and
					// menuIndex 6, menuScroll becomes 6 - 6 + 1 = 1.
					if (this.menuIndex < this.menuScroll) {
						this.menuScroll = this.menuIndex;
					}

					if (this.menuIndex > this.menuScroll + this.visibleIcons - 1) {
						this.menuScroll = this.menuIndex - this.visibleIcons + 1;
					}

					for (int index = this.menuScroll; index < 7 && index < this.menuScroll + this.visibleIcons; index++) {
						int yOffset;
						// The selected icon is raised 5 pixels and gets its highlighted frame
						// drawn behind it.
						if (this.menuIndex == index) {
							yOffset = 5;
							TextUtil.drawImageFrame(g, this.menuIconsSelected, this.menuIconsSelected.getWidth(),
									this.menuIconsSelected.getHeight() / 7, index,
									startX + (index - this.menuScroll) * spacing,
									rowY + 26 - 5 - 5 - this.menuIcons.getHeight(), 36, 0);
						} else {
							yOffset = 0;
						}

						TextUtil.drawImageFrame(g, this.menuIcons, this.menuIcons.getWidth() / 7,
								this.menuIcons.getHeight(), index, startX + (index - this.menuScroll) * spacing,
								rowY + 26 - 5 - yOffset, 36, 0);
					}

					// Both side arrows are pushed outward by GameCanvas.arrowOffset, so they move
					// as that offset changes.
					int arrowX = startX - 10 - 6;
					if (this.sideArrows == null) {
						this.sideArrows = ImageLoader.load("/sys/jiantou02.gf", 1);
					}

					DrawUtil.drawAligned(g, this.sideArrows, 0, 0, this.sideArrows.getWidth(),
							this.sideArrows.getHeight(), 2, arrowX - GameCanvas.instance.arrowOffset, rowY + 13, 6);
					g.drawImage(this.sideArrows, GameCanvas.instance.width - arrowX + GameCanvas.instance.arrowOffset,
							rowY + 13, 10);
				}
				break;
			}
			case 2: {
				DrawUtil.drawArrows(g, (byte) 3, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3,
						GameCanvas.instance.height - 3);

				Role role = roles[roleIndex];
				int x = this.marginX;
				int y = this.marginY;
				drawHeader(g, role, y);
				this.drawStatusBars(g, role, GameCanvas.instance.width / 2, y);

				int contentY = this.tabTop;
				if (this.pointsLabel != null) {
					// The label is bottom-anchored (36 is BOTTOM|LEFT in MIDP Graphics), with its
					// bottom 4 pixels above the end of the tab strip, and the unspent pool
					// stats[27] is drawn 5 pixels to its right.
					int labelY = contentY + this.tabHeight - 4;
					g.drawImage(this.pointsLabel, GameCanvas.instance.width / 2, labelY, 36);
					TextUtil.drawNumber(g, roles[roleIndex].stats[27],
							GameCanvas.instance.width / 2 + this.pointsLabel.getWidth() + 5, labelY,
							this.whiteDigits, this.digitWidth, this.digitHeight, 36);
				}

				int rowGap;
				// The spare height is split into five gaps around the four rows; for example, (108
				// - 4 * 16) / 5 = 8. A negative result, meaning the labels do not fit, becomes 0.
				if ((rowGap = (this.contentHeight - 4 * this.labelHeight) / 5) < 0) {
					rowGap = 0;
				}

				int rowTop = contentY + this.tabHeight + rowGap;
				short clipShift = 0;
				// The current clip is saved so it can be restored after the scrolled drawing
				// below.
				short clipX = (short) g.getClipX();
				short clipY = (short) g.getClipY();
				short clipW = (short) g.getClipWidth();
				short clipH = (short) g.getClipHeight();

				int visibleRowsHere;
				// not all four rows fit: clip and scroll to the selected row
				if ((visibleRowsHere = this.contentHeight / (this.labelHeight + rowGap)) < 4) {
					DrawUtil.drawAligned(g, this.sideArrows, 0, 0, this.sideArrows.getWidth(),
							this.sideArrows.getHeight(), 6, GameCanvas.instance.width / 2,
							rowTop - GameCanvas.instance.arrowOffset, 33);
					DrawUtil.drawAligned(g, this.sideArrows, 0, 0, this.sideArrows.getWidth(),
							this.sideArrows.getHeight(), 5, GameCanvas.instance.width / 2,
							rowTop + (this.contentHeight - 14) + GameCanvas.instance.arrowOffset, 17);
					int clipHeight = visibleRowsHere * (this.labelHeight + rowGap);
					g.setClip(0, rowTop, GameCanvas.instance.width, clipHeight);
					int scrollY;
					// scrollY is the bottom edge of the selected row. With rowTop 100, 16-pixel
					// rows, a 48-pixel clip and row 3 selected, scrollY is 164 against a clip
					// bottom of 148, so the drawing shifts up by 16.
					if ((scrollY = rowTop + (this.labelHeight + rowGap) * (this.attributeIndex + 1)) < rowTop) {
						clipShift = (short) (0 + (rowTop - scrollY));
					} else if (scrollY > rowTop + clipHeight) {
						clipShift = (short) (0 - (scrollY - (rowTop + clipHeight)));
					}

					g.translate(0, clipShift);
				}

				// The highlight goes first so that the labels and numbers are drawn over it.
				drawHighlight(g, x - 7, rowTop + (this.labelHeight + rowGap) * this.attributeIndex,
						GameCanvas.instance.width - 2 * (x - 7), this.labelHeight);
				TextUtil.drawImageFrame(g, this.attributeLabels, this.labelWidth, this.labelHeight, 0, x, rowTop, 20, 0);
				TextUtil.drawImageFrame(g, this.attributeLabels, this.labelWidth, this.labelHeight, 1, x,
						rowTop + (this.labelHeight + rowGap), 20, 0);
				TextUtil.drawImageFrame(g, this.attributeLabels, this.labelWidth, this.labelHeight, 2, x,
						rowTop + (this.labelHeight + rowGap << 1), 20, 0);
				TextUtil.drawImageFrame(g, this.attributeLabels, this.labelWidth, this.labelHeight, 3, x,
						rowTop + (this.labelHeight + rowGap) * 3, 20, 0);
				TextUtil.drawImageFrame(g, this.attributeLabels, this.labelWidth, this.labelHeight, 4,
						GameCanvas.instance.width >> 1, rowTop, 20, 0);
				TextUtil.drawImageFrame(g, this.attributeLabels, this.labelWidth, this.labelHeight, 5,
						GameCanvas.instance.width >> 1, rowTop + (this.labelHeight + rowGap), 20, 0);
				TextUtil.drawImageFrame(g, this.attributeLabels, this.labelWidth, this.labelHeight, 6,
						GameCanvas.instance.width >> 1, rowTop + (this.labelHeight + rowGap << 1), 20, 0);
				TextUtil.drawImageFrame(g, this.attributeLabels, this.labelWidth, this.labelHeight, 7,
						GameCanvas.instance.width >> 1, rowTop + (this.labelHeight + rowGap) * 3, 20, 0);

				// Values start one label frame width to the right of each label and 3 pixels
				// lower.
				int valueX = x + this.attributeLabels.getWidth() / 8;
				Image digits = this.whiteDigits;
				int digitW = this.digitWidth;
				int digitH = this.digitHeight;
				TextUtil.drawNumber(g, roles[roleIndex].getStrength(), valueX, rowTop + 3, digits, digitW, digitH, 20);
				TextUtil.drawNumber(g, roles[roleIndex].getTalent(), valueX, rowTop + 3 + (this.labelHeight + rowGap),
						digits, digitW, digitH, 20);
				TextUtil.drawNumber(g, roles[roleIndex].getBone(), valueX,
						rowTop + 3 + (this.labelHeight + rowGap << 1), digits, digitW, digitH, 20);
				TextUtil.drawNumber(g, roles[roleIndex].getInner(), valueX,
						rowTop + 3 + (this.labelHeight + rowGap) * 3, digits, digitW, digitH, 20);

				int rightValueX = GameCanvas.instance.width / 2 + this.attributeLabels.getWidth() / 8;
				TextUtil.drawNumber(g, roles[roleIndex].getAttack(), rightValueX, rowTop + 3, digits, digitW, digitH, 20);
				TextUtil.drawNumber(g, roles[roleIndex].getDefense(), rightValueX,
						rowTop + 3 + (this.labelHeight + rowGap), digits, digitW, digitH, 20);
				TextUtil.drawNumber(g, roles[roleIndex].getMaxHp(), rightValueX,
						rowTop + 3 + (this.labelHeight + rowGap << 1), digits, digitW, digitH, 20);
				TextUtil.drawNumber(g, roles[roleIndex].getMaxMp(), rightValueX,
						rowTop + 3 + (this.labelHeight + rowGap) * 3, digits, digitW, digitH, 20);

				// Pending amounts follow the current value: the x position moves past the value's
				// digits (digit count times digit width), and the plus icon and the pending number
				// both use that x, with anchors 24 and 20.
				int plusX = x + this.attributeLabels.getWidth() / 8 + 7;
				if (this.plusIcon != null) {
					if (this.addedStrength > 0) {
						TextUtil.drawImageFrame(g, this.plusIcon, 7, 7, 0,
								plusX + DrawUtil.digitCount(roles[roleIndex].getStrength()) * digitW, rowTop, 24, 0);
						TextUtil.drawNumber(g, this.addedStrength,
								plusX + DrawUtil.digitCount(roles[roleIndex].getStrength()) * digitW, rowTop,
								this.whiteDigits, this.digitWidth, this.digitHeight, 20);
					}

					if (this.addedTalent > 0) {
						TextUtil.drawImageFrame(g, this.plusIcon, 7, 7, 0,
								plusX + DrawUtil.digitCount(roles[roleIndex].getTalent()) * digitW,
								rowTop + (this.labelHeight + rowGap), 24, 0);
						TextUtil.drawNumber(g, this.addedTalent,
								plusX + DrawUtil.digitCount(roles[roleIndex].getTalent()) * digitW,
								rowTop + (this.labelHeight + rowGap), this.whiteDigits, this.digitWidth,
								this.digitHeight, 20);
					}

					if (this.addedBone > 0) {
						TextUtil.drawImageFrame(g, this.plusIcon, 7, 7, 0,
								plusX + DrawUtil.digitCount(roles[roleIndex].getBone()) * digitW,
								rowTop + (this.labelHeight + rowGap << 1), 24, 0);
						TextUtil.drawNumber(g, this.addedBone,
								plusX + DrawUtil.digitCount(roles[roleIndex].getBone()) * digitW,
								rowTop + (this.labelHeight + rowGap << 1), this.whiteDigits, this.digitWidth,
								this.digitHeight, 20);
					}

					if (this.addedInner > 0) {
						TextUtil.drawImageFrame(g, this.plusIcon, 7, 7, 0,
								plusX + DrawUtil.digitCount(roles[roleIndex].getInner()) * digitW,
								rowTop + (this.labelHeight + rowGap) * 3, 24, 0);
						TextUtil.drawNumber(g, this.addedInner,
								plusX + DrawUtil.digitCount(roles[roleIndex].getInner()) * digitW,
								rowTop + (this.labelHeight + rowGap) * 3, this.whiteDigits, this.digitWidth,
								this.digitHeight, 20);
					}

					// The right column shows the derived gains, placed after the digits of attack,
					// defense, max HP and max MP.
					int rightPlusX = GameCanvas.instance.width / 2 + this.attributeLabels.getWidth() / 8 + 7;
					if (this.attackGain > 0) {
						TextUtil.drawImageFrame(g, this.plusIcon, 7, 7, 0,
								rightPlusX + DrawUtil.digitCount(roles[roleIndex].getAttack()) * digitW, rowTop, 24, 0);
						TextUtil.drawNumber(g, this.attackGain,
								rightPlusX + DrawUtil.digitCount(roles[roleIndex].getAttack()) * digitW, rowTop,
								this.whiteDigits, this.digitWidth, this.digitHeight, 20);
					}

					if (this.defenseGain > 0) {
						TextUtil.drawImageFrame(g, this.plusIcon, 7, 7, 0,
								rightPlusX + DrawUtil.digitCount(roles[roleIndex].getDefense()) * digitW,
								rowTop + (this.labelHeight + rowGap), 24, 0);
						TextUtil.drawNumber(g, this.defenseGain,
								rightPlusX + DrawUtil.digitCount(roles[roleIndex].getDefense()) * digitW,
								rowTop + (this.labelHeight + rowGap), this.whiteDigits, this.digitWidth,
								this.digitHeight, 20);
					}

					if (this.hpGain > 0) {
						TextUtil.drawImageFrame(g, this.plusIcon, 7, 7, 0,
								rightPlusX + DrawUtil.digitCount(roles[roleIndex].getMaxHp()) * digitW,
								rowTop + (this.labelHeight + rowGap << 1), 24, 0);
						TextUtil.drawNumber(g, this.hpGain,
								rightPlusX + DrawUtil.digitCount(roles[roleIndex].getMaxHp()) * digitW,
								rowTop + (this.labelHeight + rowGap << 1), this.whiteDigits, this.digitWidth,
								this.digitHeight, 20);
					}

					if (this.mpGain > 0) {
						TextUtil.drawImageFrame(g, this.plusIcon, 7, 7, 0,
								rightPlusX + DrawUtil.digitCount(roles[roleIndex].getMaxMp()) * digitW,
								rowTop + (this.labelHeight + rowGap) * 3, 24, 0);
						TextUtil.drawNumber(g, this.mpGain,
								rightPlusX + DrawUtil.digitCount(roles[roleIndex].getMaxMp()) * digitW,
								rowTop + (this.labelHeight + rowGap) * 3, this.whiteDigits, this.digitWidth,
								this.digitHeight, 20);
					}
				}

				// Undo the translation before restoring the clip, in reverse order of setup, so
				// the hint below is neither shifted nor clipped.
				if (visibleRowsHere < 4) {
					g.translate(0, -clipShift);
					g.setClip(clipX, clipY, clipW, clipH);
				}

				StringBuffer buffer = new StringBuffer();
				// The role-switch hint is added only when more than one role exists.
				if (roles.length > 1) {
					buffer.append("\u6309\u201c * \u201d\u6216\u201c # \u201d\u952e\u5207\u6362\u4eba\u7269\uff0c");
				}

				buffer.append("\u4e0a\u4e0b\u952e\u9009\u62e9\u52a0\u70b9\u9879\uff0c\u5de6\u53f3\u952e\u52a0\u70b9\uff0c\u4e2d\u95f4\u952e\u786e\u8ba4\u3002");
				drawBottomHint(g, buffer.toString());
				break;
			}
			case 3: {
				// Skill page; the arrows are hidden while a dialog is shown.
				if (!GameCanvas.instance.dialogShown) {
					DrawUtil.drawArrows(g, (byte) 3, 3, GameCanvas.instance.height - 3,
							GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
				}

				Role role = roles[roleIndex];
				int y = this.marginY;

				try {
					this.drawHeader(g, role, y);
					this.drawStatusBars(g, role, GameCanvas.instance.width / 2, y);
					int contentY = this.tabTop;
					if (this.skillPointsLabel != null) {
						int labelY = contentY + this.tabHeight - 4;
						g.drawImage(this.skillPointsLabel, GameCanvas.instance.width / 2, labelY, 36);
						// stats[28] is drawn beside skillPointsLabel, laid out like the point pool
						// on page 2.
						TextUtil.drawNumber(g, roles[roleIndex].stats[28],
								GameCanvas.instance.width / 2 + this.skillPointsLabel.getWidth() + 5, labelY,
								this.whiteDigits, this.digitWidth, this.digitHeight, 36);
					}

					int listTop = contentY + this.tabHeight;
					int listWidth = GameCanvas.instance.width - 8;
					int listHeight = this.contentHeight;
					this.skillList.setPosition(4, listTop);
					// Columns are sized from six-character cells. For example, with a 168-pixel
					// list, margin 4, bar width 6 and 12-pixel characters: (168 - 8 - 6) / 72 = 2
					// columns, each 154 / 2 = 77 wide.
					int cellWidth = 6 * DrawUtil.charWidth;
					this.skillList.setColumnCount((listWidth - 2 * this.skillList.margin - ActionMenu.barWidth) / cellWidth);
					this.skillList.setColumnWidth((listWidth - 2 * this.skillList.margin - ActionMenu.barWidth)
							/ this.skillList.columnCount);
					this.skillList.setRowCount((listHeight - 2 * this.skillList.margin) / this.skillList.rowHeight);
					this.skillList.setSize(this.skillList.columnWidth * this.skillList.columnCount
							+ 2 * this.skillList.margin + ActionMenu.barWidth, listHeight);
					String hint = "";
					// subState 1 shows the skill grid; subState 2 shows the selected skill's
					// description in the same rectangle.
					if (subState == 1) {
						this.skillList.draw(g);
						hint = "\u6309\u5de6\u8f6f\u952e\u67e5\u770b\u201c\u6280\u80fd\u8be6\u7ec6\u4fe1\u606f\u201d\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de";
					} else if (subState == 2) {
						hint = "\u6309\u5de6\u8f6f\u952e\u201c\u5347\u7ea7\u6280\u80fd\u201d\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de";
						// The description panel is built once and reused while textPanel is
						// non-null, so a different skill's text shows only after something sets
						// textPanel back to null.
						if (this.skills != null && this.skills[this.skillIndex] != null && this.textPanel == null) {
							this.textPanel = new ScrollText();
							this.textPanel = this.skills[this.skillIndex].describe(roles[roleIndex],
									this.skillList.width - ActionMenu.barWidth - 3);
							this.textPanel.setHeight(this.skillList.height - 10);
						}

						this.textPanel.draw(g, this.skillList.x, this.skillList.y + 5,
								this.skillList.width - ActionMenu.barWidth - 3, this.skillList.height - 10, 17);
					}

					drawBottomHint(g, hint);
					// Returning here skips the break; the inner catch only prints the error and
					// leaves the switch.
					return;
				} catch (Exception err) {
					err.printStackTrace();
					break;
				}
			}
			case 4:
				drawDetailPanel(g, roles[roleIndex], this.marginX, this.marginY);
				break;
			case 5:
				// subStates 6-9 draw the bag page; 10 and 11 show the chosen target role; any
				// other value draws nothing.
				if (subState != 6 && subState != 7 && subState != 8 && subState != 9) {
					if (subState != 10 && subState != 11) {
						return;
					}
					DrawUtil.drawArrows(g, (byte) 3, 3, GameCanvas.instance.height - 3,
							GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
					this.drawHeader(g, roles[this.targetRoles[targetIndex]], this.marginY);
					if (subState == 11) {
						this.drawStatusBars(g, roles[this.targetRoles[targetIndex]], GameCanvas.instance.width / 2,
								this.marginY);
						short itemType;
						// The item's flag picks which of two fixed strings is drawn: flag 1 shows
						// the first, and any other value shows the second.
						if ((itemType = GameState.indexOfItemId(GameState.itemCounts[itemIndex][0])) >= 0) {
							if (GameState.itemFlags[itemType] == 1) {
								g.setColor(16711680);
								g.drawString("\u5bf9\u5355\u4f53\u4f7f\u7528", this.marginX, this.contentTop + 10, 20);
							} else {
								g.setColor(16711680);
								g.drawString("\u5bf9\u5168\u4f53\u4f7f\u7528", this.marginX, this.contentTop + 10, 20);
							}
						}
					} else if (subState == 10) {
						// subState 10 previews how equipping the selected bag piece would change
						// the target's stats.
						this.drawEquipStats(g, roles[this.targetRoles[targetIndex]], GameCanvas.instance.width / 2,
								this.marginY);
					}

					StringBuffer buffer = new StringBuffer();
					if (roles.length > 1) {
						buffer.append("\u6309\u201c * \u201d\u6216\u201c # \u201d\u952e\u5207\u6362\u4eba\u7269\uff0c");
					}

					buffer.append("\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
					drawBottomHint(g, buffer.toString());
					break;
				}
				drawBagPage(g);
				break;
			case 6:
				drawArtifactPage(g, this.marginX, this.marginY);
				return;
			case 7: {
				// subState 12 lists task titles, or a fixed message when there are none; subState
				// 13 shows the text of the task picked by listIndex.
				if (subState == 12) {
					DrawUtil.drawArrows(g, (byte) 3, 3, GameCanvas.instance.height - 3,
							GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
					if (this.taskTitles != null) {
						int listWidth = GameCanvas.instance.width - 20;
						int listHeight = this.headerHeight - 6;
						// Rows are 32 pixels apart and left-anchored, and they are not fitted to
						// the height.
						drawList(g, this.taskTitles, 10, 6, listWidth, listHeight, listWidth - 10, 8, 32, 20, false, true);
						drawBottomHint(g,
								"\u6309\u5de6\u8f6f\u952e\u67e5\u770b\u201c\u4efb\u52a1\u8be6\u7ec6\u4fe1\u606f\u201d\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
						return;
					}
					g.setColor(255);
					g.drawString("\u5f53\u524d\u65e0\u4efb\u52a1", GameCanvas.instance.width / 2,
							GameCanvas.instance.height / 2 - TextUtil.lineHeight / 2, 17);
					return;
				}
				if (subState == 13) {
					DrawUtil.drawArrows(g, (byte) 2, 3, GameCanvas.instance.height - 3,
							GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
					TextUtil.drawText(g, "\u4efb\u52a1\u8bf4\u660e", 10, 6, 16769628, 15626775, 20);
					int textTop = 6 + TextUtil.lineHeight;
					// Wrapping and paging run only once, while taskLines is null; the eight-space
					// prefix indents the first line, and the cached lines must be cleared before
					// another task is opened.
					if (this.taskLines == null) {
						this.taskLines = TextUtil.wrapText("        " + this.taskDescriptions[listIndex],
								GameCanvas.instance.width - 30);
						DrawUtil.setPaging(this.taskLines.length,
								GameCanvas.instance.height - textTop - TextUtil.lineHeight - 14);
					}

					DrawUtil.drawPagedList(g, this.taskLines, 15, textTop + 5, GameCanvas.instance.width - 30,
							GameCanvas.instance.height - textTop - TextUtil.lineHeight - 14, 3618615, 20);
				}
				break;
			}
			case 8: {
				int x = this.marginX;
				int y = this.marginY;
				fillPanelBackground(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
				drawBorder(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
				// subState 14 shows the system options, 16 the help titles, 19 one help text, and
				// 17 or 18 the record list.
				if (subState == 14) {
					DrawUtil.drawArrows(g, (byte) 3, 3, GameCanvas.instance.height - 3,
							GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
					drawCenteredList(g, this.systemOptions, 15, 15, GameCanvas.instance.width - 30,
							GameCanvas.instance.height - 30, 7 * DrawUtil.charWidth, 5, 32, 17);
					return;
				}
				if (subState != 17 && subState != 18) {
					if (subState == 16) {
						DrawUtil.drawArrows(g, (byte) 3, 3, GameCanvas.instance.height - 3,
								GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
						TextUtil.drawText(g, "\u6e38 \u620f \u5e2e \u52a9", GameCanvas.instance.width >> 1, 8,
								11867911, 16776944, 17);
						int listTop = 8 + TextUtil.lineHeight + 2;
						drawCenteredList(g, this.helpTitles, 15, listTop, GameCanvas.instance.width - 30,
								GameCanvas.instance.height - listTop * 2, 7 * DrawUtil.charWidth, 5, 32, 17);
						return;
					}
					if (subState == 19) {
						DrawUtil.drawArrows(g, (byte) 2, 3, GameCanvas.instance.height - 3,
								GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
						int textWidth = GameCanvas.instance.width - x * 2;
						// listIndex is still the help row picked on the list screen, so it also
						// indexes helpTexts.
						TextUtil.drawText(g, this.helpTitles[listIndex], x + textWidth / 2, y + 1, 11867911,
								16776944, 17);
						int textTop = y + TextUtil.lineHeight + 2 + 3;
						int textHeight = GameCanvas.instance.height - (textTop + TextUtil.lineHeight + 6);
						if (this.helpLines == null) {
							// Wrapped once and cached in helpLines; a different entry appears only
							// after helpLines is set back to null.
							this.helpLines = TextUtil.wrapText("        " + this.helpTexts[listIndex], textWidth - 8);
							DrawUtil.setPaging(this.helpLines.length, textHeight - 10);
						}

						DrawUtil.drawPagedList(g, this.helpLines, x + 4, textTop + 5, textWidth - 8, textHeight - 10,
								3618615, 20);
					}
					break;
				}
				DrawUtil.drawArrows(g, (byte) 3, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3,
						GameCanvas.instance.height - 3);
				String title = "\u50a8 \u5b58 \u8bb0 \u5f55";
				// The record list is shared by both subStates; only the title string changes with
				// subState 18.
				if (subState == 18) {
					title = "\u8bfb \u53d6 \u8bb0 \u5f55";
				}
				TextUtil.drawText(g, title, GameCanvas.instance.width / 2, 8, 11867911, 16776944, 17);
				int listTop = 8 + TextUtil.lineHeight + 2;
				// GameState draws the slots itself and highlights saveSlot.
				GameState.drawRecordList(g, this.saveSlot, x, listTop, GameCanvas.instance.width - x * 2);
				return;
			}
			default:
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Two outlines outside the rectangle: the outer one 2 pixels out and the inner one 1 pixel
	 * out.
	 */
	public static void drawFrame(Graphics g, int x, int y, int width, int height) {
		g.setColor(16769628);
		g.drawRect(x - 2, y - 2, width + 1 + 2, height + 1 + 2);
		g.setColor(15626775);
		g.drawRect(x - 1, y - 1, width + 1, height + 1);
	}

	/**
	 * The three fill helpers differ only in their color constant; the pages combine them for
	 * header, content and footer bands.
	 */
	public static void fillPanelBackground(Graphics g, int x, int y, int width, int height) {
		g.setColor(15389877);
		g.fillRect(x, y, width, height);
	}

	public static void fillPanelAlt(Graphics g, int x, int y, int width, int height) {
		g.setColor(14597014);
		g.fillRect(x, y, width, height);
	}

	public static void fillPanelDark(Graphics g, int x, int y, int width, int height) {
		g.setColor(14666694);
		g.fillRect(x, y, width, height);
	}

	/**
	 * Four nested one-pixel rectangles stepping inward; the second and third share a color, giving
	 * a two-pixel middle band.
	 */
	public static void drawBorder(Graphics g, int x, int y, int width, int height) {
		g.setColor(7297863);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(16510955);
		g.drawRect(x + 1, y + 1, width - 2 - 1, height - 2 - 1);
		g.drawRect(x + 2, y + 2, width - 4 - 1, height - 4 - 1);
		g.setColor(12426385);
		g.drawRect(x + 3, y + 3, width - 6 - 1, height - 6 - 1);
	}

	/**
	 * Always 14 pixels high to match tabHeight, and inset 3 pixels so it sits inside drawBorder's
	 * frame.
	 */
	public static void drawTabHeader(Graphics g, int x, int y, int width) {
		g.setColor(12426385);
		g.fillRect(x + 3, y, width - 6, 14);
		g.setColor(7297863);
		g.fillRect(x + 3 + 1, y + 1, width - 8, 12);
	}

	/**
	 * The width and height arguments are not read: the button is always 50 by 20 pixels with three
	 * inset outlines.
	 */
	public static void drawButton(Graphics g, int x, int y, int width, int height) {
		g.setColor(16048833);
		g.fillRect(x, y, 50, 20);
		g.setColor(7297863);
		g.drawRect(x, y, 49, 19);
		g.setColor(16510955);
		g.drawRect(x + 1, y + 1, 47, 17);
		g.setColor(12426385);
		g.drawRect(x + 2, y + 2, 45, 15);
	}

	/**
	 * Grows the box 4 pixels above and below the given row, then draws five fills each inset by
	 * one more pixel; for a 16-pixel row the outer fill is 24 pixels high.
	 */
	public static void drawHighlight(Graphics g, int x, int y, int width, int height) {
		int top = y - 4;
		int fullHeight = height + 8;
		g.setColor(7297863);
		g.fillRect(x, top, width, fullHeight);
		g.setColor(16510955);
		g.fillRect(x + 1, top + 1, width - 2, fullHeight - 2);
		g.setColor(12426385);
		g.fillRect(x + 2, top + 2, width - 4, fullHeight - 4);
		g.setColor(16769628);
		g.fillRect(x + 3, top + 3, width - 6, fullHeight - 6);
		g.setColor(16181932);
		g.fillRect(x + 4, top + 4, width - 8, fullHeight - 8);
	}

	/**
	 * On the first call for a role, the portrait is loaded and the method returns without drawing
	 * anything, so the header appears from the next frame. The portrait is centered in the left
	 * half: (176 / 2 - 48) / 2 = 20 for a 48-pixel image on a 176-pixel screen.
	 */
	private void drawHeader(Graphics g, Role role, int y) {
		if (role.portraitImage == null) {
			role.portraitImage = ImageLoader.load(role.sysFace, 1);
			return;
		}

		int imgWidth = role.portraitImage.getWidth();
		int imgHeight = role.portraitImage.getHeight();
		int imgX = (GameCanvas.instance.width / 2 - imgWidth) / 2;
		int imgY = y + TextUtil.lineHeight;
		g.drawImage(role.portraitImage, imgX, imgY, 20);
		TextUtil.drawText(g, role.name, imgX + imgWidth / 2, y, 11867911, 16776944, 17);
		int centerY = imgY + imgHeight / 2;
		// && binds before ||, so page 6 gets the side arrows only in subState 21, while pages 2-5
		// always get them.
		if (page == 2 || page == 3 || page == 4 || page == 6 && subState == 21 || page == 5) {
			// The sliding bar is 8 pixels shorter than the arrow image and centered on the
			// portrait's middle.
			byte barHeight = (byte) (arrowImage.getHeight() - 8);
			if (leftArrowOffset > 0) {
				g.setColor(7297863);
				g.fillRect(imgX - leftArrowOffset, centerY - barHeight / 2, leftArrowOffset, barHeight);
				g.setColor(12426385);
				g.fillRect(imgX - leftArrowOffset, centerY - barHeight / 2, leftArrowOffset, barHeight - 1);
				g.setColor(15455437);
				g.fillRect(imgX - leftArrowOffset, centerY - barHeight / 2 + 1, leftArrowOffset, barHeight - 2 - 1);
				if (GameCanvas.instance.frameTick % 2 == 0) {
					// Shrinking by 2 on even ticks means an offset of 10 takes 5 steps, about 10
					// frames, to close.
					leftArrowOffset -= 2;
				}
			}

			if (rightArrowOffset > 0) {
				g.setColor(7297863);
				g.fillRect(imgX + imgWidth, centerY - barHeight / 2, rightArrowOffset, barHeight);
				g.setColor(12426385);
				g.fillRect(imgX + imgWidth, centerY - barHeight / 2, rightArrowOffset, barHeight - 1);
				g.setColor(15455437);
				g.fillRect(imgX + imgWidth, centerY - barHeight / 2 + 1, rightArrowOffset, barHeight - 2 - 1);
				if (GameCanvas.instance.frameTick % 2 == 0) {
					rightArrowOffset -= 2;
				}
			}

			// The left half of arrowImage is the left arrow and the right half the right arrow;
			// each is drawn at the outer end of its bar, so it slides back toward the portrait.
			DrawUtil.drawAligned(g, arrowImage, 0, 0, arrowImage.getWidth() / 2, arrowImage.getHeight(), 0,
					imgX - leftArrowOffset, centerY, 10);
			DrawUtil.drawAligned(g, arrowImage, arrowImage.getWidth() / 2, 0, arrowImage.getWidth() / 2,
					arrowImage.getHeight(), 0, imgX + imgWidth + rightArrowOffset, centerY, 6);
		}
	}

	/**
	 * Draws label row 0 with stats[0], then three label-and-bar pairs for bar types 1, 2 and 3,
	 * each pair rowStep (label height + 4) below the previous one.
	 */
	private void drawStatusBars(Graphics g, Role role, int x, int y) {
		if (statLabels != null) {
			DrawUtil.drawAligned(g, statLabels, 0, 0, statLabelWidth, statLabelHeight, 0, x, y, 20);
			TextUtil.drawNumber(g, role.stats[0], x + statLabelWidth + 12, y + 3, this.whiteDigits, this.digitWidth,
					this.digitHeight, 20);
			int rowY = y + statLabelHeight;
			int rowStep = statLabelHeight + 4;
			DrawUtil.drawAligned(g, statLabels, 0, statLabelHeight, statLabelWidth, statLabelHeight, 0, x, rowY, 20);
			drawStatBar(g, role, GameCanvas.instance.width / 2 - 12, x, rowY + statLabelHeight, this.whiteDigits,
					redDigits, this.digitWidth, this.digitHeight, 1);
			DrawUtil.drawAligned(g, statLabels, 0, statLabelHeight << 1, statLabelWidth, statLabelHeight, 0, x,
					rowY + rowStep, 20);
			drawStatBar(g, role, GameCanvas.instance.width / 2 - 12, x, rowY + rowStep + statLabelHeight,
					this.whiteDigits, redDigits, this.digitWidth, this.digitHeight, 2);
			DrawUtil.drawAligned(g, statLabels, 0, statLabelHeight * 3, statLabelWidth, statLabelHeight, 0, x,
					rowY + (rowStep << 1), 20);
			drawStatBar(g, role, GameCanvas.instance.width / 2 - 12, x, rowY + (rowStep << 1) + statLabelHeight,
					this.whiteDigits, redDigits, this.digitWidth, this.digitHeight, 3);
		}
	}

	/**
	 * Equipment page: the header and stat preview sit on top, and the content area shows the list
	 * or description chosen by subState; the popup, when present, is drawn last so it covers
	 * everything else.
	 */
	private void drawDetailPanel(Graphics g, Role role, int x, int y) {
		try {
			drawHeader(g, role, y);
			drawEquipStats(g, role, GameCanvas.instance.width / 2, y);
			int listWidth = GameCanvas.instance.width - 20;
			int listTop = this.contentTop;
			int listHeight = this.contentHeight;
			StringBuffer buffer = new StringBuffer();
			if (subState == 3) {
				if (!GameCanvas.instance.dialogShown) {
					DrawUtil.drawArrows(g, (byte) 3, 3, GameCanvas.instance.height - 3,
							GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
				}

				equippedList.setPosition(10, listTop);
				int cellWidth = 6 * DrawUtil.charWidth;
				equippedList.setColumnCount((listWidth - 2 * equippedList.margin - ActionMenu.barWidth) / cellWidth);
				equippedList.setColumnWidth((listWidth - 2 * equippedList.margin - ActionMenu.barWidth)
						/ equippedList.columnCount);
				// The grid is capped at eight cells, one per slot. For example, 2 columns by 6
				// rows gives 12, so rowCount becomes 8 / 2 = 4, and rowHeight is then stretched to
				// fill the height.
				equippedList.setRowCount((listHeight - 2 * equippedList.margin) / equippedList.rowHeight);
				// at most eight slots are shown
				if (equippedList.rowCount * equippedList.columnCount > 8) {
					equippedList.rowCount = (byte) (8 / equippedList.columnCount);
				}

				equippedList.setRowHeight((listHeight - 2 * equippedList.margin) / equippedList.rowCount);
				equippedList.setSize(equippedList.columnWidth * equippedList.columnCount + 2 * equippedList.margin
						+ ActionMenu.barWidth, listHeight);
				equippedList.draw(g);
				if (!GameCanvas.instance.dialogShown && popupOptions == null) {
					if (roles.length > 1) {
						buffer.append("\u6309\u201c * \u201d\u6216\u201c # \u201d\u952e\u5207\u6362\u4eba\u7269");
					}

					buffer.append("\u6309\u4e2d\u95f4\u952e\u62165\u952e\u64cd\u4f5c\u88c5\u5907");
				}
			} else if (subState == 4) {
				DrawUtil.drawArrows(g, (byte) 2, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3,
						GameCanvas.instance.height - 3);
				// Shows the equipped piece's description in slot equipSlot, built once and reused
				// while textPanel stays non-null.
				if (role.equipment[equipSlot] != null && textPanel == null) {
					textPanel = new ScrollText();
					textPanel = role.equipment[equipSlot].buildDescLines(listWidth - ActionMenu.barWidth - 3);
					textPanel.setHeight(listHeight - 10);
				}

				textPanel.draw(g, 10, listTop + 5, listWidth - ActionMenu.barWidth - 3, listHeight - 10, 17);
			} else if (subState == 5) {
				if (!GameCanvas.instance.dialogShown) {
					DrawUtil.drawArrows(g, (byte) 3, 3, GameCanvas.instance.height - 3,
							GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
				}

				// The bag list for the current slot is a single full-width column.
				bagLists[equipSlot].setPosition(5, listTop);
				bagLists[equipSlot].setColumnCount(1);
				bagLists[equipSlot].setColumnWidth((listWidth - 2 * bagLists[equipSlot].margin - ActionMenu.barWidth)
						/ bagLists[equipSlot].columnCount);
				bagLists[equipSlot].setRowCount((listHeight - 2 * bagLists[equipSlot].margin)
						/ bagLists[equipSlot].rowHeight);
				bagLists[equipSlot].setSize(bagLists[equipSlot].columnWidth * bagLists[equipSlot].columnCount
						+ 2 * bagLists[equipSlot].margin + ActionMenu.barWidth, listHeight);
				bagLists[equipSlot].draw(g);
				// Each of the eight slots has its own fixed label before the piece count, followed
				// by the bag capacity.
				if (GameState.bagEquipment != null && GameState.bagEquipment[equipSlot] != null) {
					switch (equipSlot) {
					case 0:
						buffer.append("\u6b66\u5668\u6570\u91cf\uff1a" + GameState.bagEquipment[equipSlot].length);
						break;
					case 1:
						buffer.append("\u8863\u670d\u6570\u91cf\uff1a" + GameState.bagEquipment[equipSlot].length);
						break;
					case 2:
						buffer.append("\u5e3d\u5b50\u6570\u91cf\uff1a" + GameState.bagEquipment[equipSlot].length);
						break;
					case 3:
						buffer.append("\u978b\u5b50\u6570\u91cf\uff1a" + GameState.bagEquipment[equipSlot].length);
						break;
					case 4:
						buffer.append("\u9879\u94fe\u6570\u91cf\uff1a" + GameState.bagEquipment[equipSlot].length);
						break;
					case 5:
						buffer.append("\u6212\u6307\u6570\u91cf\uff1a" + GameState.bagEquipment[equipSlot].length);
						break;
					case 6:
						buffer.append("\u62a4\u624b\u6570\u91cf\uff1a" + GameState.bagEquipment[equipSlot].length);
						break;
					case 7:
						buffer.append("\u8170\u5e26\u6570\u91cf\uff1a" + GameState.bagEquipment[equipSlot].length);
						break;
					default:
						break;
					}

					buffer.append(" ; \u88c5\u5907\u5305\u88f9\u5bb9\u91cf\uff1a" + GameState.equipBagCapacity);
				}
			} else if (subState == 22) {
				DrawUtil.drawArrows(g, (byte) 2, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3,
						GameCanvas.instance.height - 3);
				// The list holds serial ids, so the selected value is matched against each bag
				// piece's serialId to find its array index before the description is built.
				if (bagLists[equipSlot].getCount() > 0) {
					short selectedId = bagLists[equipSlot].getSelectedValue();
					int selectedIndex = -1;
					for (int i = 0; GameState.bagEquipment != null && GameState.bagEquipment[equipSlot] != null
							&& i < GameState.bagEquipment[equipSlot].length; i++) {
						if (GameState.bagEquipment[equipSlot][i].serialId == selectedId) {
							selectedIndex = i;
							break;
						}
					}

					if (textPanel == null) {
						textPanel = new ScrollText();
						textPanel = GameState.bagEquipment[equipSlot][selectedIndex]
								.buildDescLines(listWidth - ActionMenu.barWidth - 3);
						textPanel.setHeight(listHeight - 10);
					}

					textPanel.draw(g, 10, listTop + 5, listWidth - ActionMenu.barWidth - 3, listHeight - 10, 17);
				}
			}

			drawBottomHint(g, buffer.toString());
			// Drawn after the hint so the popup overlays the whole panel.
			if (popupOptions != null) {
				drawPopup(g);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Bar fill scales the current value to barWidth - 4 pixels with integer division: type 1 uses
	 * stats[3] against getMaxHp, type 2 stats[5] against getMaxMp, type 3 stats[1] against
	 * stats[2]. For example, 37 of 120 on a 76-pixel bar fills 37 * 72 / 120 = 22 pixels.
	 */
	public static void drawStatBar(Graphics g, Role role, int barWidth, int x, int y, Image digits,
			Image highlightDigits, int digitW, int digitH, int type) {
		short fill = 0;
		if (type == 1) {
			fill = (short) (role.stats[3] * (barWidth - 4) / role.getMaxHp());
		} else if (type == 2) {
			fill = (short) (role.stats[5] * (barWidth - 4) / role.getMaxMp());
		} else if (type == 3) {
			fill = (short) (role.stats[1] * (barWidth - 4) / role.stats[2]);
		}

		// a non-empty value always shows at least one pixel
		if (fill == 0) {
			if (type == 1 && role.stats[3] > 0) {
				fill = 1;
			} else if (type == 2 && role.stats[5] > 0) {
				fill = 1;
			} else if (type == 3 && role.stats[1] > 0) {
				fill = 1;
			}
		}

		g.setColor(7297863);
		// The outline is 4 pixels tall, and fills go inside it as a 2-pixel strip starting at x +
		// 1.
		g.drawRect(x, y, barWidth, 3);
		if (fill > 0 && type == 1) {
			// low health blinks
			if (role.stats[3] < role.getMaxHp() / 2) {
				if (blinkState == 0) {
					g.setColor(14700316);
				} else {
					g.setColor(16776960);
				}

				// Below half of max HP, the color switches every 11 calls through the shared
				// static timer, toggling blinkState between 0 and 1.
				if (blinkTimer < 10) {
					blinkTimer++;
				} else {
					blinkTimer = 0;
					if (++blinkState >= 2) {
						blinkState = 0;
					}
				}
			} else {
				g.setColor(14700316);
			}

			g.fillRect(x + 1, y + 1, fill, 2);
		}

		if (fill > 0 && type == 2) {
			g.setColor(4490180);
			g.fillRect(x + 1, y + 1, fill, 2);
		}

		if (fill > 0 && type == 3) {
			g.setColor(4381502);
			g.fillRect(x + 1, y + 1, fill, 2);
		}

		int textY = y - 9;
		// Numbers are centered on the bar, or on the part after the first 24 pixels when the
		// world's subMode is 1.
		int middle = x + barWidth / 2;
		if (GameCanvas.instance.world.subMode == 1) {
			middle = x + 24 + (barWidth - 24) / 2;
		}

		// On a 128-pixel-wide screen only the current value is drawn, right-aligned at the bar's
		// end; on other widths a short slanted line separates the current and maximum values.
		if (GameCanvas.instance.width != 128) {
			g.setColor(3539200);
			g.drawLine(middle - 2, textY + 6, middle + 2, textY + 2);
		}

		if (GameCanvas.instance.width != 128) {
			if (type == 1) {
				// The current value is right-anchored 2 pixels left of the divider in
				// highlightDigits, and the maximum is left-anchored 2 pixels right of it in the
				// normal digits.
				TextUtil.drawNumber(g, role.stats[3], middle - 2, textY, highlightDigits, digitW, digitH, 24);
				TextUtil.drawNumber(g, role.getMaxHp(), middle + 2, textY, digits, digitW, digitH, 20);
				return;
			}
			if (type == 2) {
				TextUtil.drawNumber(g, role.stats[5], middle - 2, textY, highlightDigits, digitW, digitH, 24);
				TextUtil.drawNumber(g, role.getMaxMp(), middle + 2, textY, digits, digitW, digitH, 20);
				return;
			}
			if (type == 3) {
				TextUtil.drawNumber(g, role.stats[1], middle - 2, textY, highlightDigits, digitW, digitH, 24);
				TextUtil.drawNumber(g, role.stats[2], middle + 2, textY, digits, digitW, digitH, 20);
				return;
			}
		} else {
			if (type == 1) {
				TextUtil.drawNumber(g, role.stats[3], x + barWidth, textY, highlightDigits, digitW, digitH, 24);
				return;
			}
			if (type == 2) {
				TextUtil.drawNumber(g, role.stats[5], x + barWidth, textY, highlightDigits, digitW, digitH, 24);
				return;
			}
			if (type == 3) {
				TextUtil.drawNumber(g, role.stats[1], x + barWidth, textY, highlightDigits, digitW, digitH, 24);
			}
		}
	}

	/**
	 * Only page 1 changes the page, mapping menuIndex 0..6 to pages 2..8 and resetting skillIndex
	 * for the skill page; on any other page this just reloads the current page through loadState.
	 */
	public final void nextState() {
		this.loaded = false;
		if (this.page == 1) {
			switch (this.menuIndex) {
			case 0:
				this.page = 2;
				break;
			case 1:
				this.page = 3;
				this.skillIndex = 0;
				break;
			case 2:
				this.page = 4;
				break;
			case 3:
				this.page = 5;
				break;
			case 4:
				this.page = 6;
				break;
			case 5:
				this.page = 7;
				break;
			case 6:
				this.page = 8;
				break;
			default:
				break;
			}
		}

		this.loadState();
	}

	/**
	 * On page 1 the icon cursor wraps from 6 back to 0. On page 2 one point from the pool goes to
	 * the selected attribute, matching the held-key handling in paint. Other pages ignore the
	 * call.
	 */
	public final void moveRight() {
		switch (this.page) {
		case 1:
			if (this.menuIndex < 6) {
				this.menuIndex++;
				return;
			}
			this.menuIndex = 0;
			return;
		case 2:
			switch (this.attributeIndex) {
			case 0:
				if (roles[roleIndex].stats[27] > 0) {
					this.attackGain += 2;
					this.addedStrength++;
					roles[roleIndex].stats[27]--;
					return;
				}
				break;
			case 1:
				if (roles[roleIndex].stats[27] > 0) {
					this.defenseGain += 2;
					this.addedTalent++;
					roles[roleIndex].stats[27]--;
					return;
				}
				break;
			case 2:
				if (roles[roleIndex].stats[27] > 0) {
					this.hpGain += 10;
					this.addedBone++;
					roles[roleIndex].stats[27]--;
					return;
				}
				break;
			case 3:
				if (roles[roleIndex].stats[27] > 0) {
					this.mpGain += 8;
					this.addedInner++;
					roles[roleIndex].stats[27]--;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Mirror of moveRight: the icon cursor wraps from 0 to 6, and on page 2 one pending point
	 * returns to the pool only while the selected attribute has one pending.
	 */
	public final void moveLeft() {
		switch (this.page) {
		case 1:
			if (this.menuIndex > 0) {
				this.menuIndex--;
				return;
			}
			this.menuIndex = 6;
			return;
		case 2:
			switch (this.attributeIndex) {
			case 0:
				if (this.attackGain > 0) {
					this.attackGain -= 2;
					this.addedStrength--;
					roles[roleIndex].stats[27]++;
					return;
				}
				break;
			case 1:
				if (this.addedTalent > 0) {
					this.defenseGain -= 2;
					this.addedTalent--;
					roles[roleIndex].stats[27]++;
					return;
				}
				break;
			case 2:
				if (this.addedBone > 0) {
					this.hpGain -= 10;
					this.addedBone--;
					roles[roleIndex].stats[27]++;
					return;
				}
				break;
			case 3:
				if (this.addedInner > 0) {
					this.mpGain -= 8;
					this.addedInner--;
					roles[roleIndex].stats[27]++;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only a piece with itemId above 0 is moved: it is appended to that slot's bag array, the slot
	 * is cleared, the equipped list is rebuilt, and the role is written back through
	 * syncRoleSaves.
	 */
	public final void unequip() {
		if (roles[roleIndex].equipment[equipSlot] != null && roles[roleIndex].equipment[equipSlot].itemId > 0) {
			GameState.bagEquipment[equipSlot] = GameState.appendEquipment(GameState.bagEquipment[equipSlot],
					roles[roleIndex].equipment[equipSlot]);
			roles[roleIndex].equipment[equipSlot] = null;
			refreshEquippedList();
			GameState.syncRoleSaves(new Role[] { roles[roleIndex] });
		}
	}

	/**
	 * Finds the selected bag piece by matching the list's selected value against serialId. The
	 * piece may be equipped if it does not show requirements, or if it passes the current role's
	 * check.
	 */
	public final boolean canEquip() {
		short selectedId = bagLists[equipSlot].getSelectedValue();
		int selectedIndex = -1;

		for (int i = 0; GameState.bagEquipment != null && GameState.bagEquipment[equipSlot] != null
				&& i < GameState.bagEquipment[equipSlot].length; i++) {
			if (GameState.bagEquipment[equipSlot][i].serialId == selectedId) {
				selectedIndex = i;
				break;
			}
		}

		boolean canEquip = false;
		if (!GameState.bagEquipment[equipSlot][selectedIndex].showRequirements
				|| GameState.bagEquipment[equipSlot][selectedIndex].passesCheck(roles[roleIndex])) {
			canEquip = true;
		}

		return canEquip;
	}

	/**
	 * Swaps the selected bag piece into the current role's slot. The old piece is read before the
	 * slot is overwritten; then the chosen piece is removed from the bag by index, and the old
	 * piece, if its itemId is above 0, is appended at the end. A swap therefore keeps the bag size
	 * unchanged, and the screen returns to the equipped list in subState 3.
	 */
	public final void equipFromSlotList() {
		short selectedId = bagLists[equipSlot].getSelectedValue();
		int selectedIndex = -1;

		for (int i = 0; GameState.bagEquipment != null && GameState.bagEquipment[equipSlot] != null
				&& i < GameState.bagEquipment[equipSlot].length; i++) {
			if (GameState.bagEquipment[equipSlot][i].serialId == selectedId) {
				selectedIndex = i;
				break;
			}
		}

		if (this.EquipSelected) {
			GameState.bagEquipment[equipSlot][selectedIndex].showRequirements = false;
			this.EquipSelected = false;
		}

		short oldEquipmentId = 0;
		Equipment oldEquipment = null;
		if (roles[roleIndex].equipment[equipSlot] != null) {
			oldEquipmentId = roles[roleIndex].equipment[equipSlot].itemId;
			oldEquipment = roles[roleIndex].equipment[equipSlot];
		}

		roles[roleIndex].equipment[equipSlot] = new Equipment();
		roles[roleIndex].equipment[equipSlot] = GameState.bagEquipment[equipSlot][selectedIndex];
		GameState.bagEquipment[equipSlot] = GameState.removeEquipmentAt(GameState.bagEquipment[equipSlot], selectedIndex);
		if (oldEquipmentId > 0) {
			GameState.bagEquipment[equipSlot] = GameState.appendEquipment(GameState.bagEquipment[equipSlot], oldEquipment);
		}

		GameState.syncRoleSaves(new Role[] { roles[roleIndex] });
		refreshEquippedList();
		refreshBagList();
		subState = 3;
	}

	/**
	 * The pool in stats[27] was already reduced as points were added, so committing only adds the
	 * pending counts to stats[23..26] and clears all eight pending fields. For example, 3 pending
	 * strength adds 3 to stats[23]. Every party role is then saved, not just this one.
	 */
	public final void commitPending(Role role) {
		role.stats[23] += this.addedStrength;
		role.stats[24] += this.addedTalent;
		role.stats[25] += this.addedBone;
		role.stats[26] += this.addedInner;
		GameState.syncRoleSaves(GameState.partyRoles);
		this.addedStrength = 0;
		this.addedTalent = 0;
		this.addedBone = 0;
		this.addedInner = 0;
		this.attackGain = 0;
		this.defenseGain = 0;
		this.hpGain = 0;
		this.mpGain = 0;
	}

	/**
	 * Gives every pending point back to the pool: 2 strength and 1 bone add 3 to stats[27]. The
	 * previews are zeroed, leaving the attribute stats unchanged.
	 */
	public final void refundPending(Role role) {
		if (this.addedStrength > 0) {
			role.stats[27] += this.addedStrength;
			this.addedStrength = 0;
		}
		if (this.addedTalent > 0) {
			role.stats[27] += this.addedTalent;
			this.addedTalent = 0;
		}
		if (this.addedBone > 0) {
			role.stats[27] += this.addedBone;
			this.addedBone = 0;
		}
		if (this.addedInner > 0) {
			role.stats[27] += this.addedInner;
			this.addedInner = 0;
		}
		this.attackGain = 0;
		this.defenseGain = 0;
		this.hpGain = 0;
		this.mpGain = 0;
	}

	/**
	 * Rebuilds the skill list in place, or creates it on first use. Skills unknown to
	 * Skill.indexOf are skipped, so a list position can differ from the index in skills. Icons are
	 * attached only when viewLevel is above 1.
	 */
	public final void refreshSkillList() {
		if (this.skillList == null) {
			this.skillList = new ActionMenu();
			this.skillList.viewLevel = Settings.viewLevel;
			this.skillList.showCount = 1;
		} else {
			this.skillList.clear();
		}

		Image itemImg = null;
		byte iconWidth = 0;
		byte iconHeight = 0;
		int iconIdx = 0;

		for (int i = 0; this.skills != null && i < this.skills.length; i++) {
			short skillPos;
			if ((skillPos = Skill.indexOf(this.skills[i].skillId)) >= 0) {
				if (this.skillList.viewLevel > 1) {
					// Icon tables are 1-based: the first number selects the icon sheet and the
					// second the frame within it.
					itemImg = Equipment.icons[Skill.icons[skillPos][0] - 1];
					iconWidth = Equipment.iconSizes[Skill.icons[skillPos][0] - 1][0];
					iconHeight = Equipment.iconSizes[Skill.icons[skillPos][0] - 1][1];
					iconIdx = Skill.icons[skillPos][1] - 1;
				}
				this.skillList.addItem(Skill.names[skillPos], itemImg, iconWidth, iconHeight, iconIdx,
						this.skills[i].skillId, this.skills[i].level, 3618615);
			}
		}

		// If skillIndex is past the end, it is pulled back to the last entry; either way, the
		// selection ends equal to skillIndex.
		if (this.skillList.getCount() > 0) {
			this.skillList.selectedIndex = 0;
			if (this.skillIndex >= this.skillList.getCount()) {
				this.skillIndex = (byte) (this.skillList.getCount() - 1);
			} else {
				this.skillList.selectedIndex = this.skillIndex;
			}

			this.skillList.selectedIndex = this.skillIndex;
		}
	}

	/**
	 * Builds one entry per equipment slot, showing the name, a plus sign and the enhance level, in
	 * the tier color. Empty slots get a fixed placeholder name for slots 0..7 with value 0, so
	 * that normally the list position equals the slot number and equipSlot can act as the
	 * selection.
	 */
	public final void refreshEquippedList() {
		if (this.equippedList == null) {
			this.equippedList = new ActionMenu();
			this.equippedList.viewLevel = Settings.viewLevel;
			this.equippedList.showCount = 0;
		} else {
			this.equippedList.clear();
		}

		Image itemImg = null;
		byte iconWidth = 0;
		byte iconHeight = 0;
		int iconIdx = 0;

		for (int i = 0; roles[roleIndex].equipment != null && i < roles[roleIndex].equipment.length; i++) {
			if (roles[roleIndex].equipment[i] != null) {
				short equipIndex;
				if ((equipIndex = Equipment.findIndex(roles[roleIndex].equipment[i].itemId)) >= 0) {
					if (this.equippedList.viewLevel > 1) {
						itemImg = Equipment.icons[Equipment.equipIcons[equipIndex][0] - 1];
						iconWidth = Equipment.iconSizes[Equipment.equipIcons[equipIndex][0] - 1][0];
						iconHeight = Equipment.iconSizes[Equipment.equipIcons[equipIndex][0] - 1][1];
						iconIdx = Equipment.equipIcons[equipIndex][1] - 1;
					}
					// Tier numbers start at 1, so tier 1 uses tierColors[0].
					int color = Equipment.tierColors[roles[roleIndex].equipment[i].tier - 1];
					this.equippedList.addItem(Equipment.names[equipIndex] + "+" + roles[roleIndex].equipment[i].enhanceLevel,
							itemImg, iconWidth, iconHeight, iconIdx, roles[roleIndex].equipment[i].serialId, 1, color);
				}
			} else {
				String emptyName = "";
				switch (i) {
				case 0:
					emptyName = "\u6b66\u5668(\u65e0)";
					break;
				case 1:
					emptyName = "\u8863\u670d(\u65e0)";
					break;
				case 2:
					emptyName = "\u5e3d\u5b50(\u65e0)";
					break;
				case 3:
					emptyName = "\u978b\u5b50(\u65e0)";
					break;
				case 4:
					emptyName = "\u9879\u94fe(\u65e0)";
					break;
				case 5:
					emptyName = "\u6212\u6307(\u65e0)";
					break;
				case 6:
					emptyName = "\u62a4\u624b(\u65e0)";
					break;
				case 7:
					emptyName = "\u8170\u5e26(\u65e0)";
					break;
				default:
					break;
				}

				this.equippedList.addItem(emptyName, null, 0, 0, 0, 0, 1, 3618615);
			}
		}

		if (this.equippedList.getCount() > 0) {
			this.equippedList.selectedIndex = 0;

			if (this.equipSlot >= this.equippedList.getCount()) {
				this.equipSlot = (byte) (this.equippedList.getCount() - 1);
			} else {
				this.equippedList.selectedIndex = this.equipSlot;
			}

			this.equippedList.selectedIndex = this.equipSlot;
		}
	}

	/**
	 * Builds only the list for the current equipSlot, creating the eight-entry array and that
	 * slot's list on first use; other slots keep their old contents until refreshed with their own
	 * equipSlot.
	 */
	public final void refreshBagList() {
		if (this.bagLists == null) {
			this.bagLists = new ActionMenu[8];
		}
		if (this.bagLists[equipSlot] == null) {
			this.bagLists[equipSlot] = new ActionMenu();
			this.bagLists[equipSlot].viewLevel = Settings.viewLevel;
			this.bagLists[equipSlot].showCount = 0;
		} else {
			this.bagLists[equipSlot].clear();
		}

		Image itemImg = null;
		byte iconWidth = 0;
		byte iconHeight = 0;
		int iconIdx = 0;

		for (int i = 0; GameState.bagEquipment != null && GameState.bagEquipment[equipSlot] != null
				&& i < GameState.bagEquipment[equipSlot].length; i++) {
			short equipIndex;
			if ((equipIndex = Equipment.findIndex(GameState.bagEquipment[equipSlot][i].itemId)) >= 0) {
				if (this.bagLists[equipSlot].viewLevel > 1) {
					itemImg = Equipment.icons[Equipment.equipIcons[equipIndex][0] - 1];
					iconWidth = Equipment.iconSizes[Equipment.equipIcons[equipIndex][0] - 1][0];
					iconHeight = Equipment.iconSizes[Equipment.equipIcons[equipIndex][0] - 1][1];
					iconIdx = Equipment.equipIcons[equipIndex][1] - 1;
				}
				int color = Equipment.tierColors[GameState.bagEquipment[equipSlot][i].tier - 1];
				// items the current role cannot use are greyed out
				if (!GameState.bagEquipment[equipSlot][i].passesCheck(roles[roleIndex])) {
					color = 11184810;
				}
				this.bagLists[equipSlot].addItem(Equipment.names[equipIndex] + "+" + GameState.bagEquipment[equipSlot][i].enhanceLevel,
						itemImg, iconWidth, iconHeight, iconIdx, GameState.bagEquipment[equipSlot][i].serialId, 1, color);
			}
		}

		// A selection still in range is kept; one past the end moves to the last entry; an empty
		// list or a negative selection resets to 0.
		if (this.bagLists[equipSlot].getCount() > 0 && this.bagLists[equipSlot].selectedIndex >= 0) {
			if (this.bagLists[equipSlot].selectedIndex >= this.bagLists[equipSlot].getCount()) {
				this.bagLists[equipSlot].selectedIndex = (byte) (this.bagLists[equipSlot].getCount() - 1);
				return;
			}
		} else {
			this.bagLists[equipSlot].selectedIndex = 0;
		}
	}

	/**
	 * Each itemCounts row is an item id followed by its count; ids unknown to
	 * GameState.indexOfItemId are left out, and the entry's value is the item id itself.
	 */
	public final void refreshItems() {
		GameState.loadItemTables();
		if (this.itemList == null) {
			this.itemList = new ActionMenu();
			this.itemList.viewLevel = Settings.viewLevel;
			this.itemList.showCount = 1;
		} else {
			this.itemList.clear();
		}

		Image itemImg = null;
		byte iconWidth = 0;
		byte iconHeight = 0;
		int iconIdx = 0;

		for (int i = 0; GameState.itemCounts != null && i < GameState.itemCounts.length; i++) {
			short itemType;
			if ((itemType = GameState.indexOfItemId(GameState.itemCounts[i][0])) >= 0) {
				if (this.itemList.viewLevel > 1) {
					itemImg = Equipment.icons[GameState.itemIcons[itemType][0] - 1];
					iconWidth = Equipment.iconSizes[GameState.itemIcons[itemType][0] - 1][0];
					iconHeight = Equipment.iconSizes[GameState.itemIcons[itemType][0] - 1][1];
					iconIdx = GameState.itemIcons[itemType][1] - 1;
				}
				this.itemList.addItem(GameState.itemNames[itemType], itemImg, iconWidth, iconHeight, iconIdx,
						GameState.itemCounts[i][0], GameState.itemCounts[i][1], 3618615);
			}
		}

		// Same clamping as refreshSkillList, but through the shared static itemIndex, which can
		// move back when the list shrinks.
		if (this.itemList.getCount() > 0) {
			this.itemList.selectedIndex = 0;
			if (itemIndex >= this.itemList.getCount()) {
				itemIndex = (short) (this.itemList.getCount() - 1);
			} else {
				this.itemList.selectedIndex = itemIndex;
			}

			this.itemList.selectedIndex = itemIndex;
		}
	}

	/**
	 * Loads once: after both arrays exist, the file is not read again. Rows are appended in file
	 * order, so helpTitles[i] always pairs with helpTexts[i]: column 0 is the title and column 1
	 * the text.
	 */
	public final void loadHelp() {
		if (this.helpTitles == null || this.helpTexts == null) {
			String[][] rows = TextUtil.parseTable(TextUtil.readText("/bin/help.bin"), "help:", "end", null, "\t");
			for (int i = 0; rows != null && i < rows.length; i++) {
				this.helpTitles = TextUtil.append(this.helpTitles, rows[i][0]);
				this.helpTexts = TextUtil.append(this.helpTexts, rows[i][1]);
			}
		}
	}

	/**
	 * The popup is only two characters wide plus 12 pixels of padding and is centered on screen;
	 * for example, three options with 16-pixel lines make it 3 * 16 + 10 = 58 pixels high.
	 */
	private static void drawPopup(Graphics g) {
		if (popupOptions != null) {
			int popupWidth = 2 * DrawUtil.charWidth + 12;
			int popupHeight = popupOptions.length * TextUtil.lineHeight + 10;
			int popupX = (GameCanvas.instance.width - popupWidth) / 2;
			int popupY = (GameCanvas.instance.height - popupHeight) / 2;
			fillPanelBackground(g, popupX, popupY, popupWidth, popupHeight);
			drawBorder(g, popupX, popupY, popupWidth, popupHeight);
			int textY = popupY + 5;
			for (int i = 0; i < popupOptions.length; i++) {
				if (i == popupIndex) {
					TextUtil.drawText(g, popupOptions[i], popupX + popupWidth / 2, textY + TextUtil.lineHeight * i,
							16769628, 15626775, 17);
				} else {
					g.setColor(3618615);
					g.drawString(popupOptions[i], popupX + popupWidth / 2, textY + TextUtil.lineHeight * i, 17);
				}
			}
		}
	}

	/**
	 * Resets the cursor as well, so the next popup opens on its first option.
	 */
	public static void closePopup() {
		popupIndex = 0;
		popupOptions = null;
	}

	/**
	 * The lineHeight argument is not passed on: rows are always 32 pixels apart, fitted to the
	 * height and highlighted.
	 */
	public static void drawCenteredList(Graphics g, String[] lines, int x, int y, int width, int height,
			int highlightWidth, int padding, int lineHeight, int anchor) {
		drawList(g, lines, x, y, width, height, highlightWidth, padding, 32, anchor, true, true);
	}

	/**
	 * Draws a scrolling list with the cursor kept in static fields. For example, a height of 150
	 * with padding 5 and 32-pixel rows shows (150 - 10) / 32 = 4 rows. With fitToHeight and only 3
	 * lines, 3 rows are shown and (150 - 96) / 2 = 27 is added to the padding, which centers them.
	 */
	public static void drawList(Graphics g, String[] lines, int x, int y, int width, int height, int highlightWidth,
			int padding, int lineHeight, int anchor, boolean fitToHeight, boolean showHighlight) {
		if (lines != null) {
			listCount = (byte) lines.length;
			listVisible = (height - padding * 2) / lineHeight;
			if (fitToHeight) {
				if (listVisible > listCount) {
					listVisible = listCount;
				}
				short extra;
				if ((extra = (short) ((height - listVisible * lineHeight) / 2)) > 0) {
					padding += extra;
				}
			}
			// The window moves just far enough to keep listIndex visible; with 4 visible rows and
			// listIndex 5, listScroll becomes 2.
			if (listIndex < listScroll) {
				listScroll = listIndex;
			}
			if (listIndex > listScroll + listVisible - 1) {
				listScroll = listIndex - listVisible + 1;
			}
			int textX = x;
			int textWidth = highlightWidth;
			// Bit 4 is Graphics.LEFT, which indents the text by 10 and narrows the usable width;
			// bit 1 is HCENTER, which centers the text on the list. Any other anchor draws no
			// rows.
			if ((anchor & 4) == 4) {
				textX += 10;
				textWidth -= 10;
			} else if ((anchor & 1) == 1) {
				textX = x + width / 2;
			}
			for (int row = listScroll; row < listCount && row < listScroll + listVisible; row++) {
				if ((anchor & 4) == 4) {
					if (listIndex == row) {
						if (showHighlight) {
							drawHighlight(g, x + width / 2 - highlightWidth / 2, y + padding + (row - listScroll) * lineHeight,
									highlightWidth, TextUtil.lineHeight);
						}
						// text wider than the row scrolls inside a clip
						if (TextUtil.font.stringWidth(lines[row]) > textWidth) {
							g.setClip(textX, y + padding + (row - listScroll) * lineHeight, textWidth, TextUtil.lineHeight);
							DrawUtil.drawScrollingText(g, lines[row], textX, y + padding + (row - listScroll) * lineHeight,
									textWidth, TextUtil.lineHeight, 2, 1, 16769628, 15626775);
						} else {
							TextUtil.drawText(g, lines[row], textX, y + padding + (row - listScroll) * lineHeight, 16769628,
									15626775, anchor);
						}
						// The clip is reset to the full canvas, not to what it was before, so a
						// caller's own clip is lost after a long row.
						if (TextUtil.font.stringWidth(lines[row]) > textWidth) {
							g.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
						}
					} else {
						g.setColor(3618615);
						if (TextUtil.font.stringWidth(lines[row]) > textWidth) {
							g.setClip(textX, y + padding + (row - listScroll) * lineHeight, textWidth, TextUtil.lineHeight);
						}
						g.drawString(lines[row], textX, y + padding + (row - listScroll) * lineHeight, anchor);
						if (TextUtil.font.stringWidth(lines[row]) > textWidth) {
							g.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
						}
					}
				} else if ((anchor & 1) == 1) {
					if (listIndex == row) {
						if (showHighlight) {
							drawHighlight(g, x + width / 2 - highlightWidth / 2, y + padding + (row - listScroll) * lineHeight,
									highlightWidth, TextUtil.lineHeight);
						}
						TextUtil.drawText(g, lines[row], textX, y + padding + (row - listScroll) * lineHeight, 16769628,
								15626775, anchor);
					} else {
						g.setColor(3618615);
						g.drawString(lines[row], textX, y + padding + (row - listScroll) * lineHeight, anchor);
					}
				}
			}
			// The scroll bar appears only when not all rows fit. For example, 10 lines with 4
			// visible and listScroll 3 give a 40 percent thumb at 3 * 100 / 6 = 50 percent.
			if (listCount > listVisible) {
				DrawUtil.drawProgressBar(g, x + width, y, height, ActionMenu.barColor, ActionMenu.barBackColor,
						listVisible * 100 / listCount, listScroll * 100 / (listCount - listVisible), 3);
			}
		}
	}

	/**
	 * Must be called before a new list is shown; otherwise the previous list's cursor and scroll
	 * carry over through the static fields.
	 */
	public static void resetList() {
		listIndex = 0;
		listScroll = 0;
		listVisible = 0;
		listCount = 0;
	}

	/**
	 * A filled rounded box with one rounded outline and three square inner outlines, each inset
	 * one more pixel.
	 */
	public static void drawRoundPanel(Graphics g, int x, int y, int width, int height) {
		g.setColor(16181932);
		g.fillRoundRect(x, y, width, height, 5, 5);
		g.setColor(16510955);
		g.drawRoundRect(x, y, width - 1, height - 1, 5, 5);
		g.setColor(12426385);
		g.drawRect(x + 1, y + 1, width - 2 - 1, height - 2 - 1);
		g.setColor(16510955);
		g.drawRect(x + 2, y + 2, width - 4 - 1, height - 4 - 1);
		g.setColor(7297863);
		g.drawRect(x + 3, y + 3, width - 6 - 1, height - 6 - 1);
	}

	/**
	 * Null or empty text draws nothing; other text goes into a band on the bottom text line, inset
	 * 23 pixels from each side.
	 */
	public static void drawBottomHint(Graphics g, String text) {
		if (text != null && !text.equals("")) {
			DrawUtil.drawClippedText(g, text, 23, GameCanvas.instance.height - TextUtil.lineHeight,
					GameCanvas.instance.width - 46, TextUtil.lineHeight, 8, 1, 3618615);
		}
	}

	/**
	 * subState 20 is a split view, with artifact names on the left and details of the one at
	 * listIndex on the right. subState 21 lists the artifacts attached to
	 * roles[artifactRoleIndex]. Both end with the hint line.
	 */
	private void drawArtifactPage(Graphics g, int x, int y) {
		StringBuffer buffer = new StringBuffer();
		if (subState == 20) {
			if (GameState.artifacts != null) {
				int listWidth = 3 * DrawUtil.charWidth + 10;
				int listHeight = GameCanvas.instance.height - footerHeight;
				fillPanelBackground(g, 0, 0, listWidth, listHeight);
				// GameState.artifacts and Talent.artifactNames are both indexed by listIndex, so
				// they must hold the same artifacts in the same order.
				short artifactIndex = Talent.findArtifactIndex(GameState.artifacts[listIndex].artifactId);
				int infoWidth = GameCanvas.instance.width - listWidth;
				int titleHeight = TextUtil.lineHeight + 4;
				fillPanelBackground(g, listWidth, 0, infoWidth, titleHeight);
				fillPanelAlt(g, listWidth, titleHeight + 14, infoWidth, listHeight - titleHeight);
				fillPanelDark(g, 0, listHeight, GameCanvas.instance.width, footerHeight);
				g.setColor(12426385);
				g.fillRect(listWidth, 0, 4, listHeight);
				g.setColor(16510955);
				g.fillRect(listWidth + 1, 0, 2, listHeight);
				drawBorder(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
				drawTabHeader(g, listWidth, titleHeight, GameCanvas.instance.width - listWidth);
				if (!GameCanvas.instance.dialogShown) {
					DrawUtil.drawArrows(g, (byte) 3, 3, GameCanvas.instance.height - 3,
							GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
				}
				drawCenteredList(g, Talent.artifactNames, 0, 0, listWidth, listHeight, 4 * DrawUtil.charWidth, 8, 32, 17);
				if (statLabels != null) {
					DrawUtil.drawAligned(g, statLabels, 0, 0, statLabelWidth, statLabelHeight, 0,
							listWidth + infoWidth / 2 - 2, 6, 24);
					TextUtil.drawNumber(g, GameState.artifacts[listIndex].level, listWidth + infoWidth / 2 + 2, 9,
							whiteDigits, digitWidth, digitHeight, 20);
					String status = "";
					// An unattached artifact shows one of three strings chosen by the first
					// artifactDrops column (3, 4 or anything else). An attached one shows its
					// owner's name when the slot maps to a known role, or a fixed fallback string
					// otherwise; each case sets its own hint.
					if (!GameState.artifacts[listIndex].equipped) {
						if (artifactIndex >= 0) {
							short source;
							if ((source = Talent.artifactDrops[artifactIndex][0]) == 3) {
								status = "\u5b9d\u7bb1\u83b7\u53d6";
							} else if (source == 4) {
								status = "\u5267\u60c5\u83b7\u53d6";
							} else {
								status = "\u76f4\u63a5\u8d2d\u4e70";
							}
						}
						buffer.append("\u6309\u5de6\u8f6f\u952e\u83b7\u53d6\u8be5\u795e\u5668\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
					} else {
						short ownerIndex = GameState.indexOfRoleId(GameState.artifacts[listIndex].slot);
						String ownerName = null;
						if (ownerIndex >= 0) {
							ownerName = GameState.roleNames[ownerIndex];
						}
						if (ownerName != null) {
							status = ownerName;
							buffer.append("\u6309\u5de6\u8f6f\u952e\u5378\u4e0b\u8be5\u795e\u5668\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
						} else {
							status = "\u65e0";
							buffer.append("\u6309\u5de6\u8f6f\u952e\u7ed9\u4eba\u7269\u9644\u4e0a\u8be5\u795e\u5668\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
						}
					}
					TextUtil.drawText(g, status, listWidth + infoWidth / 2, titleHeight, 3618615, 16777215, 17);
					int textX = listWidth + infoWidth / 2;
					int textHeight = listHeight - titleHeight - 14 - 10;
					// The detail text is built once and cached in textPanel; moving the cursor
					// shows new details only after textPanel is set back to null.
					if (textPanel == null) {
						textPanel = new ScrollText();
						textPanel = GameState.artifacts[listIndex].describe(infoWidth - 20);
					}
					textPanel.drawLines(g, textX, titleHeight + 14 + 5, infoWidth - 20, textHeight, TextUtil.lineHeight, 0, 17);
				}
				if (popupOptions != null) {
					drawPopup(g);
				}
			}
		} else if (subState == 21) {
			fillPanelBackground(g, 0, 0, GameCanvas.instance.width, headerHeight);
			fillPanelAlt(g, 0, contentTop, GameCanvas.instance.width, contentHeight);
			fillPanelDark(g, 0, footerTop, GameCanvas.instance.width, footerHeight);
			drawBorder(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
			drawTabHeader(g, 0, tabTop, GameCanvas.instance.width);
			if (!GameCanvas.instance.dialogShown) {
				DrawUtil.drawArrows(g, (byte) 3, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3,
						GameCanvas.instance.height - 3);
			}
			drawHeader(g, roles[artifactRoleIndex], y);
			drawStatusBars(g, roles[artifactRoleIndex], GameCanvas.instance.width / 2, y);
			StringBuffer names = new StringBuffer();
			// Names are joined with "#" and wrapped on that separator, one artifact per line where
			// width allows. A null id array gives a fixed message, while an empty array draws
			// nothing.
			if (roleArtifacts != null) {
				for (int i = 0; i < roleArtifacts.length; i++) {
					short artifactIndex;
					if ((artifactIndex = Talent.findArtifactIndex(roleArtifacts[i])) >= 0) {
						names.append(Talent.artifactNames[artifactIndex] + "#");
					}
				}
			} else {
				names.append("\u8be5\u4eba\u7269\u672a\u9644\u4efb\u4f55\u795e\u5668");
			}
			String[] lines = TextUtil.wrapText(names.toString(), "#", GameCanvas.instance.width - x * 2);
			for (int i = 0; lines != null && i < lines.length; i++) {
				g.drawString(lines[i], x, contentTop + i * TextUtil.lineHeight, 20);
			}
			buffer.append("\u6309\u5de6\u8f6f\u952e\u7ed9\u5f53\u524d\u4eba\u7269\u9644\u4e0a\u8be5\u795e\u5668\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
			if (roles.length > 1) {
				buffer.append("\u6309\u201c * \u201d\u6216\u201c # \u201d\u952e\u5207\u6362\u4eba\u7269");
			}
		}
		drawBottomHint(g, buffer.toString());
	}

	/**
	 * Reads the equipped artifact ids for roles[artifactRoleIndex]; it must run again after
	 * artifactRoleIndex changes, or subState 21 shows the previous role's artifacts.
	 */
	public final void loadRoleArtifacts() {
		roleArtifacts = null;
		roleArtifacts = Talent.getEquippedIds(roles[artifactRoleIndex].roleId);
	}

	/**
	 * Flattens every slot's bag pieces into one list, slot by slot, with serial ids as values;
	 * equipFromBag later finds the slot again from the piece itself.
	 */
	public final void refreshEquipList() {
		Equipment.loadData();
		if (this.equipList == null) {
			this.equipList = new ActionMenu();
			this.equipList.viewLevel = Settings.viewLevel;
			this.equipList.showCount = 0;
		} else {
			this.equipList.clear();
		}

		Image itemImg = null;
		byte iconWidth = 0;
		byte iconHeight = 0;
		int iconIdx = 0;

		for (int i = 0; GameState.bagEquipment != null && i < GameState.bagEquipment.length; i++) {
			for (int j = 0; GameState.bagEquipment[i] != null && j < GameState.bagEquipment[i].length; j++) {
				short equipIndex;
				if ((equipIndex = Equipment.findIndex(GameState.bagEquipment[i][j].itemId)) >= 0) {
					if (this.equipList.viewLevel > 1) {
						itemImg = Equipment.icons[Equipment.equipIcons[equipIndex][0] - 1];
						iconWidth = Equipment.iconSizes[Equipment.equipIcons[equipIndex][0] - 1][0];
						iconHeight = Equipment.iconSizes[Equipment.equipIcons[equipIndex][0] - 1][1];
						iconIdx = Equipment.equipIcons[equipIndex][1] - 1;
					}
					this.equipList.addItem(Equipment.names[equipIndex] + "+" + GameState.bagEquipment[i][j].enhanceLevel,
							itemImg, iconWidth, iconHeight, iconIdx, GameState.bagEquipment[i][j].serialId, 1,
							Equipment.tierColors[GameState.bagEquipment[i][j].tier - 1]);
				}
			}
		}

		if (this.equipList.getCount() > 0) {
			this.equipList.selectedIndex = 0;
			if (itemIndex >= this.equipList.getCount()) {
				itemIndex = (short) (this.equipList.getCount() - 1);
			} else {
				this.equipList.selectedIndex = itemIndex;
			}

			this.equipList.selectedIndex = itemIndex;
		}
	}

	/**
	 * The layout is built bottom-up: footer, an info box two lines plus 11 pixels high, a tab
	 * strip above that, and the list area in whatever remains at the top.
	 */
	private void drawBagPage(Graphics g) {
		int infoHeight = (TextUtil.lineHeight << 1) + 4 + 7;
		int listBottom = footerTop - infoHeight - tabHeight;
		fillPanelBackground(g, 0, 0, GameCanvas.instance.width, listBottom);
		fillPanelAlt(g, 0, listBottom + tabHeight, GameCanvas.instance.width, infoHeight);
		fillPanelDark(g, 0, footerTop, GameCanvas.instance.width, footerHeight);
		drawBorder(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
		drawTabHeader(g, 0, listBottom, GameCanvas.instance.width);
		String[] tabs = { "\u9053\u5177", "\u88c5\u5907", "\u6750\u6599" };
		// Tab labels are two characters apart, starting two character widths left of center, and
		// the one at bagTab is drawn in a different color.
		int tabX = GameCanvas.instance.width / 2 - 2 * DrawUtil.charWidth;
		for (int i = 0; i < tabs.length; i++) {
			g.setColor(255);
			if (i == bagTab) {
				g.setColor(16711680);
			} else {
				g.setColor(255);
			}
			g.drawString(tabs[i], tabX + (i << 1) * DrawUtil.charWidth, 0, 17);
		}
		if (!GameCanvas.instance.dialogShown) {
			DrawUtil.drawArrows(g, (byte) 3, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3,
					GameCanvas.instance.height - 3);
		}
		int listWidth = GameCanvas.instance.width - 16;
		short listTop = TextUtil.lineHeight;
		int listHeight = listBottom - TextUtil.lineHeight;
		int cellWidth = 6 * DrawUtil.charWidth;
		// In subState 6 bagTab chooses the list to draw; subStates 8, 7 and 9 fix it to items,
		// equipment and materials.
		if (subState == 6 && bagTab == 0 || subState == 8) {
			itemList.setPosition(8, listTop);
			itemList.setColumnCount((listWidth - 2 * itemList.margin - ActionMenu.barWidth) / cellWidth);
			itemList.setColumnWidth((listWidth - 2 * itemList.margin - ActionMenu.barWidth) / itemList.columnCount);
			itemList.setRowCount((listHeight - 2 * itemList.margin) / itemList.rowHeight);
			itemList.setSize(itemList.columnWidth * itemList.columnCount + 2 * itemList.margin + ActionMenu.barWidth,
					itemList.rowHeight * itemList.rowCount + 2 * itemList.margin);
			itemList.draw(g);
		} else if (subState == 6 && bagTab == 1 || subState == 7) {
			equipList.setPosition(8, listTop);
			equipList.setColumnCount((listWidth - 2 * equipList.margin - ActionMenu.barWidth) / cellWidth);
			equipList.setColumnWidth((listWidth - 2 * equipList.margin - ActionMenu.barWidth) / equipList.columnCount);
			equipList.setRowCount((listHeight - 2 * equipList.margin) / equipList.rowHeight);
			equipList.setSize(equipList.columnWidth * equipList.columnCount + 2 * equipList.margin + ActionMenu.barWidth,
					equipList.rowHeight * equipList.rowCount + 2 * equipList.margin);
			equipList.draw(g);
		} else if (subState == 6 && bagTab == 2 || subState == 9) {
			materialList.setPosition(8, listTop);
			materialList.setColumnCount((listWidth - 2 * materialList.margin - ActionMenu.barWidth) / cellWidth);
			materialList.setColumnWidth((listWidth - 2 * materialList.margin - ActionMenu.barWidth)
					/ materialList.columnCount);
			materialList.setRowCount((listHeight - 2 * materialList.margin) / materialList.rowHeight);
			materialList.setSize(materialList.columnWidth * materialList.columnCount + 2 * materialList.margin
					+ ActionMenu.barWidth, materialList.rowHeight * materialList.rowCount + 2 * materialList.margin);
			materialList.draw(g);
		}
		if (moneyLabel != null) {
			int labelY = listBottom + 14 - 4;
			g.drawImage(moneyLabel, GameCanvas.instance.width / 2, labelY, 36);
			TextUtil.drawNumber(g, GameState.money, GameCanvas.instance.width / 2 + moneyLabel.getWidth() + 5, labelY,
					whiteDigits, this.digitWidth, digitHeight, 36);
		}
		int infoTop = listBottom + 14;
		int infoWidth = GameCanvas.instance.width - 24;
		int infoColor = 3618615;
		StringBuffer buffer = new StringBuffer();
		StringBuffer hint = new StringBuffer();
		// subState 6 only shows the browsing hint and leaves the info box empty.
		if (subState == 6) {
			hint.append("\u5de6\u53f3\u62164\u30016\u952e\u9009\u7269\u54c1\u7c7b\u522b");
			hint.append("\uff0c\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
		} else if (subState == 6 && bagTab == 0 || subState == 8) {
			short itemType;
			if (itemList != null && itemList.getCount() > 0
					&& (itemType = GameState.indexOfItemId(GameState.itemCounts[itemIndex][0])) >= 0) {
				buffer.append(GameState.itemDescriptions[itemType]);
			}
			if (subState == 8) {
				hint.append("\u9053\u5177\u6570\u91cf\uff1a" + GameState.countItems()
						+ " ; \u9053\u5177\u5305\u88f9\u5bb9\u91cf\uff1a" + GameState.itemBagCapacity);
				// While gathering, a panel and a line show gatherProgress out of 100, and the text
				// drawn depends on the world's slot type 2, 3 or 4; at 100 the result is rolled
				// once and gathering stops.
				if (gathering) {
					if (gatherProgress < 100) {
						if (GameCanvas.instance.frameTick % 2 == 0) {
							gatherProgress += 5;
						}
						short progressWidth = (short) (GameCanvas.instance.width - 60);
						drawRoundPanel(g, (GameCanvas.instance.width - progressWidth) / 2 - 10,
								GameCanvas.instance.height / 2 - TextUtil.lineHeight - 2 - 5, progressWidth + 20,
								(TextUtil.lineHeight << 1) + 10);
						g.setColor(255);
						if (GameCanvas.instance.world.worldState.slotType == 2) {
							g.drawString("\u9493\u9c7c\u4e2d...", GameCanvas.instance.width / 2,
									GameCanvas.instance.height / 2 - TextUtil.lineHeight - 2, 17);
						}
						if (GameCanvas.instance.world.worldState.slotType == 3) {
							g.drawString("\u6316\u77ff\u4e2d...", GameCanvas.instance.width / 2,
									GameCanvas.instance.height / 2 - TextUtil.lineHeight - 2, 17);
						}
						if (GameCanvas.instance.world.worldState.slotType == 4) {
							g.drawString("\u91c7\u6842\u82b1\u4e2d...", GameCanvas.instance.width / 2,
									GameCanvas.instance.height / 2 - TextUtil.lineHeight - 2, 17);
						}
						g.setColor(16711680);
						g.drawLine((GameCanvas.instance.width - progressWidth) / 2, GameCanvas.instance.height / 2,
								(GameCanvas.instance.width + progressWidth) / 2, GameCanvas.instance.height / 2);
						g.setColor(255);
						g.drawLine((GameCanvas.instance.width - progressWidth) / 2, GameCanvas.instance.height / 2,
								(GameCanvas.instance.width - progressWidth) / 2 + progressWidth * gatherProgress / 100,
								GameCanvas.instance.height / 2);
					} else {
						// gathering finished: roll the result for the tool in use
						gathering = false;
						gatherProgress = 0;
						short toolType;
						String toolName;
						if ((toolType = GameState.indexOfItemId(GameState.itemCounts[itemIndex][0])) >= 0
								&& (toolName = GameState.itemNames[toolType]) != null && !toolName.equals("")) {
							if (toolName.equals("\u9c7c\u7aff")) {
								// Math.abs(nextInt()) % 100 gives 0..99, so values up to 60 give
								// 61 successes in 100. The second roll splits into 0-33, 34-66 and
								// 67-99; one unit of item 73 is removed whether or not the first
								// tool succeeds.
								if ((short) (Math.abs(GameCanvas.random.nextInt()) % 100) <= 60) {
									short kind;
									if ((kind = (short) (Math.abs(GameCanvas.random.nextInt()) % 100)) <= 33) {
										GameState.addItem(10, 1);
										GameCanvas.instance.showText("\u9493\u5230\u9ca4\u9c7c", true);
									} else if (kind > 33 && kind <= 66) {
										GameState.addItem(18, 1);
										GameCanvas.instance.showText("\u9493\u5230\u8349\u9c7c", true);
									} else if (kind > 66 && kind <= 100) {
										GameState.addItem(23, 1);
										GameCanvas.instance.showText("\u9493\u5230\u9752\u9c7c", true);
									}
									GameState.removeItem(73, 1);
									refreshItems();
								} else {
									GameState.removeItem(73, 1);
									refreshItems();
									GameCanvas.instance.showText("\u6ca1\u9c7c\u4e0a\u94a9", true);
								}
							} else if (toolName.equals("\u6994\u5934")) {
								// The second tool has the same 61-in-100 success roll, splits at
								// 50, and removes nothing; the third tool always adds item 7.
								if ((short) (Math.abs(GameCanvas.random.nextInt()) % 100) <= 60) {
									short kind;
									if ((kind = (short) (Math.abs(GameCanvas.random.nextInt()) % 100)) <= 50) {
										GameState.addItem(28, 1);
										GameCanvas.instance.showText("\u6316\u5230\u767d\u7389", true);
									} else if (kind > 50 && kind <= 100) {
										GameState.addItem(50, 1);
										GameCanvas.instance.showText("\u6316\u5230\u7d2b\u7389", true);
									}
									refreshItems();
								} else {
									GameCanvas.instance.showText("\u6ca1\u6316\u5230", true);
								}
							} else if (toolName.equals("\u624b\u5957")) {
								GameState.addItem(7, 1);
								refreshItems();
								GameCanvas.instance.showText("\u91c7\u5230\u6842\u82b1", true);
							}
						}
					}
				}
			}
		} else if (subState == 6 && bagTab == 1 || subState == 7) {
			Equipment equip;
			// Looks the selected serial id up in the bag; the description is cached in textPanel,
			// and the subState 7 hint adds counts and capacity.
			if ((equip = GameState.findBagEquipment(equipList.getSelectedValue())) != null) {
				if (textPanel == null) {
					textPanel = new ScrollText();
					textPanel = equip.buildDescLines(infoWidth);
				}
				textPanel.drawLines(g, 12 + infoWidth / 2, infoTop + 2, infoWidth, infoHeight - 4 - 7,
						TextUtil.lineHeight, 0, 17);
			}
			if (subState == 7) {
				hint.append("\u88c5\u5907\u6570\u91cf\uff1a" + GameState.countBagEquipment()
						+ " ; \u88c5\u5907\u5305\u88f9\u5bb9\u91cf\uff1a" + GameState.equipBagCapacity);
			}
		} else if ((subState == 6 && bagTab == 2 || subState == 9) && materialList.getCount() > 0) {
			// Materials sit in three groups, and the code compares against 20 and 10 to choose
			// group 2, 1 or 0. itemIndex is turned into an index within that group by subtracting
			// the lengths of the earlier groups; for example, groups of 3 and 4 with itemIndex 8
			// give group 2, index 1. Each code's last digit is its quality, and the rest selects
			// the note.
			short selectedValue = materialList.getSelectedValue();
			byte quality = 1;
			String description = "";
			int index = itemIndex;
			if (selectedValue > 20) {
				if (GameState.materials[0] != null) {
					index -= GameState.materials[0].length;
				}
				if (GameState.materials[1] != null) {
					index -= GameState.materials[1].length;
				}
				quality = (byte) (GameState.materials[2][index][0] % 10);
				description = GameState.stuffNotes[GameState.materials[2][index][0] / 10];
			} else if (selectedValue > 10) {
				if (GameState.materials[0] != null) {
					index -= GameState.materials[0].length;
				}
				quality = (byte) (GameState.materials[1][index][0] % 10);
				description = GameState.stuffNotes[GameState.materials[1][index][0] / 10];
			} else if (selectedValue > 0) {
				quality = (byte) (GameState.materials[0][index][0] % 10);
				description = GameState.stuffNotes[GameState.materials[0][index][0] / 10];
			}
			// Quality 1..3 selects both the tier color of the info text and one of three fixed
			// prefix words.
			infoColor = Equipment.tierColors[quality - 1];
			if (quality == 1) {
				buffer.append("\u52a3\u8d28");
			} else if (quality == 2) {
				buffer.append("\u666e\u901a");
			} else if (quality == 3) {
				buffer.append("\u4f18\u8d28");
			}
			buffer.append("\uff0c" + description);
		}
		// Any description goes into the info box with the color chosen above, and the hint goes on
		// the footer line.
		DrawUtil.drawClippedText(g, buffer.toString(), 12, infoTop + 2, infoWidth, infoHeight - 4 - 7, 8, 3, infoColor);
		drawBottomHint(g, hint.toString());
		if (popupOptions != null) {
			drawPopup(g);
		}
	}

	/**
	 * Checks the selected bag piece against the first target role only; false when there is no
	 * list or no matching piece.
	 */
	public final boolean canUseSelectedEquip() {
		Equipment equip;
		if (equipList != null && (equip = GameState.findBagEquipment(equipList.getSelectedValue())) != null) {
			return equip.passesCheck(roles[targetRoles[0]]);
		}
		return false;
	}

	/**
	 * Equips the selected bag piece on the first target role, in the slot given by getSlotType() -
	 * 1. A replaced piece with itemId above 0 takes the chosen piece's bag position; otherwise the
	 * position is removed. Afterwards the role is saved and the flat equipment list rebuilt.
	 */
	public final void equipFromBag() {
		if (equipList != null) {
			short selectedId;
			Equipment equip = GameState.findBagEquipment(selectedId = equipList.getSelectedValue());
			byte slot = -1;
			if (equip != null) {
				slot = (byte) (equip.getSlotType() - 1);
			}
			if (slot >= 0) {
				int selectedIndex = -1;
				for (int i = 0; GameState.bagEquipment != null && GameState.bagEquipment[slot] != null
						&& i < GameState.bagEquipment[slot].length; i++) {
					if (GameState.bagEquipment[slot][i].serialId == selectedId) {
						selectedIndex = i;
						break;
					}
				}
				if (EquipSelected) {
					GameState.bagEquipment[slot][selectedIndex].showRequirements = false;
					EquipSelected = false;
				}
				short oldEquipmentId = 0;
				Equipment oldEquipment = null;
				if (roles[targetRoles[0]].equipment[slot] != null) {
					oldEquipmentId = roles[targetRoles[0]].equipment[slot].itemId;
					oldEquipment = roles[targetRoles[0]].equipment[slot];
				}
				roles[targetRoles[0]].equipment[slot] = GameState.bagEquipment[slot][selectedIndex];
				// the replaced piece takes the freed bag slot
				if (oldEquipmentId > 0) {
					GameState.bagEquipment[slot][selectedIndex] = oldEquipment;
				} else {
					GameState.bagEquipment[slot] = GameState.removeEquipmentAt(GameState.bagEquipment[slot], selectedIndex);
				}
				GameState.syncRoleSaves(new Role[] { roles[targetRoles[0]] });
				refreshEquipList();
				return;
			}
		}
	}

	/**
	 * Steps back from a target screen: 11 returns to the item list (8), and 10 returns to the
	 * equipment list (7) and drops the cached description. In every case the targets are cleared.
	 */
	public final void cancelTarget() {
		if (subState == 11) {
			subState = 8;
		} else if (subState == 10) {
			subState = 7;
			GameCanvas.instance.world.menuPanel.textPanel = null;
		}
		targetRoles = null;
		targetIndex = 0;
	}

	/**
	 * Shows four current totals 20 pixels apart and beside them the change an action would cause.
	 * In subState 3 that action is taking off or discarding the selected piece, depending on the
	 * popup; in subState 5 it is wearing the selected bag piece; in subState 10 it is equipping
	 * the selected flat-list piece on its own slot.
	 */
	private void drawEquipStats(Graphics g, Role role, int x, int y) {
		if (statLabels != null) {
			DrawUtil.drawAligned(g, statLabels, 0, statLabelHeight, statLabelWidth, statLabelHeight, 0, x, y, 20);
			DrawUtil.drawAligned(g, statLabels, 0, statLabelHeight << 1, statLabelWidth, statLabelHeight, 0, x, y + 20, 20);
			DrawUtil.drawAligned(g, statLabels, 0, statLabelHeight << 2, statLabelWidth, statLabelHeight, 0, x, y + 40, 20);
			DrawUtil.drawAligned(g, statLabels, 0, statLabelHeight * 5, statLabelWidth, statLabelHeight, 0, x, y + 60, 20);
			int valueX = x + statLabelWidth + 12;
			int valueY = y + 3;
			TextUtil.drawNumber(g, role.getMaxHp(), valueX, valueY, whiteDigits, this.digitWidth, digitHeight, 20);
			TextUtil.drawNumber(g, role.getMaxMp(), valueX, valueY + 20, whiteDigits, this.digitWidth, digitHeight, 20);
			TextUtil.drawNumber(g, role.getAttack(), valueX, valueY + 40, whiteDigits, this.digitWidth, digitHeight, 20);
			TextUtil.drawNumber(g, role.getDefense(), valueX, valueY + 60, whiteDigits, this.digitWidth, digitHeight, 20);
			short oldHp = 0;
			short oldMp = 0;
			short oldAttack = 0;
			short oldDefense = 0;
			short newHp = 0;
			short newMp = 0;
			short newAttack = 0;
			short newDefense = 0;
			// When the popup's selected option is one of two fixed strings, the new values stay 0,
			// so each difference is minus the equipped piece's bonus.
			if (subState == 3) {
				if (popupOptions != null
						&& (popupOptions[popupIndex].equals("\u8131\u4e0b") || popupOptions[popupIndex].equals("\u4e22\u5f03"))) {
					if (role.equipment[equipSlot] != null) {
						oldHp = (short) role.equipment[equipSlot].getLife();
						oldMp = (short) role.equipment[equipSlot].getSpirit();
						oldAttack = (short) role.equipment[equipSlot].getAttack();
						oldDefense = (short) role.equipment[equipSlot].getDefense();
					}
					newHp = 0;
					newMp = 0;
					newAttack = 0;
					newDefense = 0;
				}
			} else if (subState == 5) {
				// With no popup, or when the popup's selected option is the one fixed string
				// checked here, the selected bag piece is compared against what the slot holds
				// now.
				if (popupOptions == null || popupOptions != null && popupOptions[popupIndex].equals("\u7a7f\u4e0a")) {
					short selectedId = bagLists[equipSlot].getSelectedValue();
					int selectedIndex = -1;
					if (GameState.bagEquipment != null && GameState.bagEquipment[equipSlot] != null) {
						for (int i = 0; i < GameState.bagEquipment[equipSlot].length; i++) {
							if (GameState.bagEquipment[equipSlot][i].serialId == selectedId) {
								selectedIndex = i;
								break;
							}
						}
						if (GameState.bagEquipment[equipSlot][selectedIndex] != null) {
							if (role.equipment[equipSlot] != null) {
								oldHp = (short) role.equipment[equipSlot].getLife();
								oldMp = (short) role.equipment[equipSlot].getSpirit();
								oldAttack = (short) role.equipment[equipSlot].getAttack();
								oldDefense = (short) role.equipment[equipSlot].getDefense();
							}
							Equipment candidate;
							newHp = (short) (candidate = GameState.bagEquipment[equipSlot][selectedIndex]).getLife();
							newMp = (short) candidate.getSpirit();
							newAttack = (short) candidate.getAttack();
							newDefense = (short) candidate.getDefense();
						}
					}
				}
			} else {
				Equipment candidate;
				if (subState == 10 && equipList != null
						&& (candidate = GameState.findBagEquipment(equipList.getSelectedValue())) != null) {
					byte slot;
					// The slot comes from the candidate piece itself, so the comparison holds even
					// when the target role is not the one shown on the list.
					if ((slot = (byte) (candidate.getSlotType() - 1)) >= 0 && role.equipment[slot] != null) {
						oldHp = (short) role.equipment[slot].getLife();
						oldMp = (short) role.equipment[slot].getSpirit();
						oldAttack = (short) role.equipment[slot].getAttack();
						oldDefense = (short) role.equipment[slot].getDefense();
					}
					newHp = (short) candidate.getLife();
					newMp = (short) candidate.getSpirit();
					newAttack = (short) candidate.getAttack();
					newDefense = (short) candidate.getDefense();
				}
			}
			// For example, an old attack of 12 and a new one of 20 give +8, drawn with a plus icon
			// before it; a negative difference draws only the number, and a zero difference draws
			// nothing.
			short hpDiff = (short) (newHp - oldHp);
			short mpDiff = (short) (newMp - oldMp);
			short attackDiff = (short) (newAttack - oldAttack);
			short defenseDiff = (short) (newDefense - oldDefense);
			int diffY = valueY;
			// Differences sit 7 pixels below their value row and are right-aligned 8 pixels from
			// the screen edge.
			diffY += 7;
			if (plusIcon != null) {
				if (hpDiff != 0) {
					if (hpDiff > 0) {
						TextUtil.drawImageFrame(g, plusIcon, 7, 7, 0,
								GameCanvas.instance.width - 8 - DrawUtil.digitCount(hpDiff) * this.digitWidth, diffY, 24, 0);
					}
					TextUtil.drawNumber(g, hpDiff, GameCanvas.instance.width - 8, diffY, redDigits, this.digitWidth,
							digitHeight, 24);
				}
				if (mpDiff != 0) {
					if (mpDiff > 0) {
						TextUtil.drawImageFrame(g, plusIcon, 7, 7, 0,
								GameCanvas.instance.width - 8 - DrawUtil.digitCount(mpDiff) * this.digitWidth, diffY + 20,
								24, 0);
					}
					TextUtil.drawNumber(g, mpDiff, GameCanvas.instance.width - 8, diffY + 20, redDigits, this.digitWidth,
							digitHeight, 24);
				}
				if (attackDiff != 0) {
					if (attackDiff > 0) {
						TextUtil.drawImageFrame(g, plusIcon, 7, 7, 0,
								GameCanvas.instance.width - 8 - DrawUtil.digitCount(attackDiff) * this.digitWidth,
								diffY + 40, 24, 0);
					}
					TextUtil.drawNumber(g, attackDiff, GameCanvas.instance.width - 8, diffY + 40, redDigits,
							this.digitWidth, digitHeight, 24);
				}
				if (defenseDiff != 0) {
					if (defenseDiff > 0) {
						TextUtil.drawImageFrame(g, plusIcon, 7, 7, 0,
								GameCanvas.instance.width - 8 - DrawUtil.digitCount(defenseDiff) * this.digitWidth,
								diffY + 60, 24, 0);
					}
					TextUtil.drawNumber(g, defenseDiff, GameCanvas.instance.width - 8, diffY + 60, redDigits,
							this.digitWidth, digitHeight, 24);
				}
			}
		}
	}

	/**
	 * Builds one entry per held material from all groups in order. The value is the material code
	 * and the count comes from column 1, with the name and icon chosen by code / 10 and the
	 * quality suffix and color by code % 10.
	 */
	public final void refreshMaterialList() {
		GameState.loadItemTables();
		if (this.materialList == null) {
			this.materialList = new ActionMenu();
			this.materialList.viewLevel = Settings.viewLevel;
			this.materialList.showCount = 1;
		} else {
			this.materialList.clear();
		}

		Image itemImg = null;
		byte iconWidth = 0;
		byte iconHeight = 0;
		int iconIdx = 0;

		// material codes are kind * 10 + quality
		for (int i = 0; GameState.materials != null && i < GameState.materials.length; i++) {
			for (int j = 0; GameState.materials[i] != null && j < GameState.materials[i].length; j++) {
				if (this.materialList.viewLevel > 1) {
					itemImg = Equipment.icons[GameState.stuffIcons[GameState.materials[i][j][0] / 10][0] - 1];
					iconWidth = Equipment.iconSizes[GameState.stuffIcons[GameState.materials[i][j][0] / 10][0] - 1][0];
					iconHeight = Equipment.iconSizes[GameState.stuffIcons[GameState.materials[i][j][0] / 10][0] - 1][1];
					iconIdx = GameState.stuffIcons[GameState.materials[i][j][0] / 10][1] - 1;
				}

				// A code like 53 gives quality 3 and kind 5; qualities outside 1..3 get no suffix.
				byte quality = (byte) (GameState.materials[i][j][0] % 10);
				String qualityName = "";
				if (quality == 1) {
					qualityName = "(\u52a3\u8d28)";
				} else if (quality == 2) {
					qualityName = "(\u666e\u901a)";
				} else if (quality == 3) {
					qualityName = "(\u4f18\u8d28)";
				}

				this.materialList.addItem(GameState.stuffNames[GameState.materials[i][j][0] / 10] + qualityName,
						itemImg, iconWidth, iconHeight, iconIdx, GameState.materials[i][j][0],
						GameState.materials[i][j][1], Equipment.tierColors[quality - 1]);
			}
		}

		// Same clamping as the other lists, sharing the static itemIndex with the item and
		// equipment lists.
		if (this.materialList.getCount() > 0) {
			this.materialList.selectedIndex = 0;
			if (itemIndex >= this.materialList.getCount()) {
				itemIndex = (short) (this.materialList.getCount() - 1);
			} else {
				this.materialList.selectedIndex = itemIndex;
			}

			this.materialList.selectedIndex = itemIndex;
		}
	}

	/**
	 * Maps targetRoles to role objects in order; it returns null rather than an empty array when
	 * there are no targets.
	 */
	public final Role[] getPartyMembers() {
		Role[] members = null;
		Vector roleList = new Vector();

		for (int i = 0; this.targetRoles != null && i < this.targetRoles.length; i++) {
			roleList.addElement(roles[this.targetRoles[i]]);
		}

		if (roleList.size() > 0) {
			members = new Role[roleList.size()];
			roleList.copyInto(members);
		}

		return members;
	}
}
