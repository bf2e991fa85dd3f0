import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paged text view with optional choice selection mode.
 */
public final class PagedTextView
{
	// Data
	public String[] entries;
	public byte entryIndex;
	public boolean active;
	public String[] choices;
	private byte choiceIndex;
	public byte mode;
	private static byte MODE_TEXT = 0;
	public static byte MODE_CHOICE = 1;

	// Layout
	private short width;
	private short height;
	private short textWidth;
	private byte linesPerPage;
	private short margin;
	private short scrollOffset;

	// Text state
	private ScrollText wrappedText;
	private byte maxTopLine;
	private byte visibleLines;
	private byte topLine;
	private byte cursorLine;
	private byte cursorChar;
	private byte lineHeight;

	// Scroll indicators
	private boolean showUpArrow;
	private boolean showDownArrow;
	private boolean atEnd;
	private Image arrowImage;

	// Entry info
	private String speakerName;
	private Image portrait;
	private boolean isTitleOnly;
	private boolean typingActive;
	public Role speaker;
	short speakerId;

	// Choice mode scroll
	private int choiceTopIndex = 0;
	private int scrollTrackColor = 3542542;
	private int scrollThumbColor = 16771948;

	public PagedTextView()
	{
		// Overwritten below by the font height. 18 is also the minimum line height, so with 3
		// lines the panel is 3*18+10 = 64 px tall.
		lineHeight = 18;
		linesPerPage = 3;
		margin = 5;
		lineHeight = (byte) TextUtil.font.getHeight();
		if (lineHeight < 18) lineHeight = 18;
		height = (short) (linesPerPage * lineHeight + 10);
		arrowImage = ImageLoader.load("/gf/ar.gf", 1);
	}

	public final void reset()
	{
		active = false;
		entryIndex = 0;
		choiceIndex = 0;
		mode = 0;
		if (GameCanvas.instance.world.emoteSprite != null)
		{
			GameCanvas.instance.world.emoteSprite.visible = false;
		}
		GameCanvas.instance.world.worldState.finishStep(3);
		// The shared images in group 1 are released only when none of the keep settings is on.
		if (!Settings.keepMusic && !Settings.keepSfx && !Settings.keepVoice && !Settings.keepImages)
		{
			ImageLoader.release(1);
		}
		if (Settings.gcOnSwitch)
		{
			try
			{
				System.gc();
				// Pauses for 200 ms after requesting collection, giving the collector time before
				// the next screen loads.
				Thread.sleep(200L);
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	private void skipToPageEnd()
	{
		// && binds tighter than ||, so this is true when the cursor can still move down within the
		// page, or when the current line is not fully revealed. Either way the page is shown in
		// full first, and only a later call turns the page.
		if (cursorLine < topLine + visibleLines - 1 && cursorLine < wrappedText.lines.length - 1
			|| cursorChar < wrappedText.lines[cursorLine].length() - 1)
		{
			// Jump the cursor to the last character of the last visible line. The line is clamped
			// to the last wrapped line so a short final page stays in range.
			cursorLine = (byte) (topLine + visibleLines - 1);
			if (cursorLine > wrappedText.lines.length - 1)
			{
				cursorLine = (byte) (wrappedText.lines.length - 1);
			}
			cursorChar = (byte) (wrappedText.lines[cursorLine].length() - 1);
		}
		else
		{
			if (topLine + visibleLines - 1 < maxTopLine)
			{
				// Turn forward by a whole page, but never past maxTopLine.
				topLine += linesPerPage;
			}
			if (topLine > maxTopLine)
			{
				topLine = maxTopLine;
			}
		}
	}

	public final void resetScroll()
	{
		scrollOffset = 0;
		width = GameCanvas.instance.width;
		textWidth = (short) (GameCanvas.instance.width - margin);
	}

	public final void loadEntry()
	{
		TextUtil.cache.clear();
		String raw = null;
		if (entryIndex >= 0 && entries != null && entryIndex < entries.length)
		{
			raw = entries[entryIndex];
		}

		speakerName = null;
		portrait = null;
		isTitleOnly = false;
		margin = 5;

		// An entry has the form "<speakerId>.<text>". Only the first dot splits it, so later dots
		// stay in the text. With no dot, the whole entry is shown as a title.
		int dotIdx = raw.indexOf(".");
		if (dotIdx != -1)
		{
			String speakerStr = raw.substring(0, dotIdx);
			speakerId = TextUtil.parseShort(speakerStr);
			raw = raw.substring(dotIdx + 1);

			short roleIdx = GameState.indexOfRoleId(speakerId);
			String imgPath = null;
			if (roleIdx >= 0)
			{
				imgPath = GameState.rolePortraits[roleIdx];
			}
			if (imgPath != null && !imgPath.equals(""))
			{
				portrait = ImageLoader.load(imgPath);
			}

			// Speaker id 1 takes its name from the first party role rather than the role table.
			if (speakerId == 1)
			{
				speakerName = GameState.partyRoles[0].name;
			}
			else if (roleIdx >= 0)
			{
				speakerName = GameState.roleNames[roleIdx];
			}
			margin = 5;
			raw = "<0xff0000>" + speakerName + "：</>" + raw;

			// Placing the emote sprite is optional, so any failure here is ignored and does not
			// stop the entry from loading.
			try
			{
				Role role = GameCanvas.instance.world.findRole(speakerId);
				if (role != null && GameCanvas.instance.world.emoteSprite != null)
				{
					GameCanvas.instance.world.emoteSprite.x = (short) (role.x + 6);
					GameCanvas.instance.world.emoteSprite.y = (short) (role.y - role.height + 3);
					GameCanvas.instance.world.emoteSprite.visible = true;
				}
			}
			catch (Exception ignored)
			{
			}
		}
		else
		{
			isTitleOnly = true;
			margin = 5;
		}

		// Must run before wrapping, because textWidth is derived here from the canvas width.
		resetScroll();
		if (raw != null)
		{
			wrappedText = new ScrollText();
			wrappedText.wrap(raw, "\r\n", textWidth - 8);
			// Stored as a byte, so line indices above 127 overflow.
			maxTopLine = (byte) (wrappedText.lines.length - 1);
		}
		visibleLines = linesPerPage;
		mode = 0;
		topLine = 0;
		cursorLine = topLine;
		cursorChar = 0;
		typingActive = true;
	}

	public final void paint(Graphics g)
	{
		if (!active) return;

		// Typewriter reveal shows one character every second frame. It stops at the bottom of the
		// current page, and a key press is needed to go on.
		if (GameCanvas.instance.frameTick % 2 == 0 && typingActive)
		{
			if (cursorChar < wrappedText.lines[cursorLine].length() - 1)
			{
				cursorChar++;
			}
			else if (cursorLine < topLine + visibleLines - 1
				&& cursorLine < wrappedText.lines.length - 1)
			{
				cursorLine++;
				cursorChar = 0;
			}

			// Typing ends only once the last character of the whole entry has been revealed, not
			// just the end of the page.
			if (cursorLine >= wrappedText.lines.length - 1
				&& cursorChar >= wrappedText.lines[wrappedText.lines.length - 1].length() - 1)
			{
				typingActive = false;
			}
		}

		int panelY = GameCanvas.instance.height - height - 4;
		GameMenu.fillPanelBackground(g, 0, panelY, GameCanvas.instance.width, height);
		GameMenu.drawBorder(g, 0, panelY, GameCanvas.instance.width, height);

		if (mode == 0)
		{
			// Draw text scroller
			if (portrait != null)
			{
				g.drawImage(portrait, 1, panelY, 36);
			}
			if (isTitleOnly)
			{
				g.setColor(16711680);
			}
			else
			{
				g.setColor(1321063);
			}

			for (int i = topLine; i < topLine + visibleLines; i++)
			{
				if (wrappedText.lines != null && i < wrappedText.lines.length)
				{
					if (i < cursorLine)
					{
						if (wrappedText.lines != null)
						{
							wrappedText.drawLine(g, wrappedText.lines[i], i,
								margin + 5, panelY + 5 + lineHeight * (i - topLine),
								1321063, Graphics.TOP | Graphics.LEFT);
						}
					}
					else if (i == cursorLine)
					{
						if (wrappedText.lines != null)
						{
							wrappedText.drawLine(g,
								wrappedText.lines[i].substring(0, cursorChar + 1),
								i, margin + 5,
								panelY + 5 + lineHeight * (i - topLine),
								1321063, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}

			// showDownArrow and atEnd are always set opposite to each other, so only one bottom
			// marker is ever drawn.
			if (topLine > 0) showUpArrow = true;
			if (topLine + visibleLines - 1 < maxTopLine)
			{
				showDownArrow = true;
				atEnd = false;
			}
			if (topLine == 0) showUpArrow = false;
			if (topLine + visibleLines - 1 >= maxTopLine)
			{
				showDownArrow = false;
				atEnd = true;
			}

			if (showUpArrow)
			{
				int cx = width / 2;
				int cy = panelY - 4;
				if (arrowImage != null)
				{
					// arrowImage holds three equal-width frames side by side: the up arrow, the
					// down arrow, then the end marker.
					DrawUtil.drawAligned(g, arrowImage, 0, 0, arrowImage.getWidth() / 3,
						arrowImage.getHeight(), 0, cx, cy,
						Graphics.HCENTER | Graphics.TOP);
				}
			}
			if (showDownArrow)
			{
				int cx = width / 2;
				int cy = panelY + height + 4;
				if (arrowImage != null)
				{
					DrawUtil.drawAligned(g, arrowImage, arrowImage.getWidth() / 3, 0,
						arrowImage.getWidth() / 3, arrowImage.getHeight(), 0, cx, cy,
						Graphics.HCENTER | Graphics.BOTTOM);
				}
			}
			if (atEnd)
			{
				int cx = width / 2;
				int cy = panelY + height + 4;
				if (arrowImage != null)
				{
					DrawUtil.drawAligned(g, arrowImage,
						arrowImage.getWidth() * 2 / 3, 0,
						arrowImage.getWidth() / 3, arrowImage.getHeight(), 0, cx, cy,
						Graphics.HCENTER | Graphics.BOTTOM);
				}
			}
		}
		else if (mode == MODE_CHOICE)
		{
			byte lines = linesPerPage;
			// Scroll the choice window just enough to keep the selected row among the linesPerPage
			// visible rows.
			if (choiceIndex < choiceTopIndex && choiceIndex >= 0)
			{
				choiceTopIndex = choiceIndex;
			}
			if (choiceIndex > choiceTopIndex + lines - 1)
			{
				choiceTopIndex = choiceIndex - lines + 1;
			}

			for (int i = choiceTopIndex; choices != null && i < choices.length
				&& i < choiceTopIndex + lines; i++)
			{
				if (i == choiceIndex)
				{
					if (choices[i] != null)
					{
						DrawUtil.drawScrollingText(g, choices[i], margin + 5,
							panelY + 5 + (i - choiceTopIndex) * TextUtil.lineHeight,
							GameCanvas.instance.width - 20, TextUtil.lineHeight, 1, 1,
							15169300, 7606791);
					}
				}
				else if (choices[i] != null)
				{
					g.setColor(1321063);
					g.drawString(choices[i], margin + 5,
						panelY + 5 + (i - choiceTopIndex) * TextUtil.font.getHeight(),
						Graphics.TOP | Graphics.LEFT);
				}
			}

			if (choices.length > lines)
			{
				// Thumb size and position are percentages. For example, with 5 choices, 3 rows and
				// top index 2, the size is 3*100/5 = 60 and the position is 2*100/(5-3) = 100.
				DrawUtil.drawProgressBar(g,
					GameCanvas.instance.getWidth() - 8, panelY + 2, height - 6,
					scrollTrackColor, scrollThumbColor,
					lines * 100 / choices.length,
					choiceTopIndex * 100 / (choices.length - lines),
					3);
			}
		}
	}

	public final void handleKey(int key)
	{
		// Key handling acts on the world's current dialog view, not necessarily on this instance.
		if (GameCanvas.instance.world == null || GameCanvas.instance.world.dialog == null)
		{
			return;
		}
		if (GameCanvas.instance.world.dialog.mode == 0)
		{
			if (key == Canvas.DOWN) // Skip to end of page
			{
				GameCanvas.instance.world.dialog.skipToPageEnd();
				return;
			}
			if (key == Canvas.UP) // Previous page
			{
				PagedTextView page = GameCanvas.instance.world.dialog;
				page.topLine -= page.linesPerPage;
				if (page.topLine < 0) page.topLine = 0;
				return;
			}
			if (key == Canvas.FIRE) // Advance or close
			{
				boolean skipToEnd = false;
				PagedTextView page = GameCanvas.instance.world.dialog;
				// FIRE first finishes the page: it skips if more pages follow or the current line
				// is still being typed.
				if (page.topLine + page.visibleLines - 1 < page.maxTopLine
					|| page.cursorChar < page.wrappedText.lines[page.cursorLine].length() - 1)
				{
					skipToEnd = true;
				}
				if (skipToEnd)
				{
					GameCanvas.instance.world.dialog.skipToPageEnd();
					return;
				}
				if (GameCanvas.instance.world.dialog.entryIndex >= GameCanvas.instance.world.dialog.entries.length - 1)
				{
					if (GameCanvas.instance.world.dialog.speaker != null)
					{
						GameCanvas.instance.world.dialog.speaker.setDirection(GameCanvas.instance.world.dialog.speaker.lastDirection);
						GameCanvas.instance.world.dialog.speaker.startRandomWalk();
					}
					GameCanvas.instance.world.closeDialog();
					return;
				}
				PagedTextView view = GameCanvas.instance.world.dialog;
				// The cursor is at the end of the visible page, so move to the next entry and
				// restart from its top.
				if ((view.cursorLine >= view.topLine + view.visibleLines - 1
					|| view.cursorLine >= view.wrappedText.lines.length - 1)
					&& view.cursorChar >= view.wrappedText.lines[view.cursorLine].length() - 1)
				{
					if (view.entryIndex < view.entries.length - 1)
					{
						view.entryIndex++;
						if (view.entryIndex > view.entries.length - 1)
						{
							view.entryIndex = (byte) (view.entries.length - 1);
						}
						view.topLine = 0;
						view.loadEntry();
					}
					return;
				}
				// Otherwise reveal the rest of the page at once and stop the typewriter.
				view.cursorLine = (byte) (view.topLine + view.visibleLines - 1);
				if (view.cursorLine > view.wrappedText.lines.length - 1)
				{
					view.cursorLine = (byte) (view.wrappedText.lines.length - 1);
				}
				view.cursorChar = (byte) (view.wrappedText.lines[view.cursorLine].length() - 1);
				view.typingActive = false;
			}
		}
		else if (GameCanvas.instance.world.dialog.mode == MODE_CHOICE)
		{
			if (key == Canvas.DOWN) // Next choice
			{
				// Up and Down wrap around between the first and last choice.
				if (GameCanvas.instance.world.dialog.choiceIndex < GameCanvas.instance.world.dialog.choices.length - 1)
				{
					GameCanvas.instance.world.dialog.choiceIndex++;
				}
				else
				{
					GameCanvas.instance.world.dialog.choiceIndex = 0;
				}
			}
			else if (key == Canvas.UP) // Previous choice
			{
				if (GameCanvas.instance.world.dialog.choiceIndex > 0)
				{
					GameCanvas.instance.world.dialog.choiceIndex--;
				}
				else
				{
					GameCanvas.instance.world.dialog.choiceIndex = (byte) (GameCanvas.instance.world.dialog.choices.length - 1);
				}
			}
			else if (key == Canvas.FIRE) // Select choice
			{
				if (GameCanvas.instance.world.worldState != null)
				{
					// Reads this instance's choices and choiceIndex, not the dialog's.
					GameCanvas.instance.world.worldState.putChoice(choices[choiceIndex]);
				}
				Role speaker = GameCanvas.instance.world.worldState.currentEvent.role;
				if (speaker != null) speaker.setDirection(speaker.lastDirection);
				GameCanvas.instance.world.closeDialog();
			}
			else if (key == KeyMapper.keySoftRight)
			{
				if (GameCanvas.instance.world.worldState != null
					&& GameCanvas.instance.world.worldState.currentEvent != null
					&& GameCanvas.instance.world.worldState.currentEvent.scripts != null)
				{
					Role speaker = GameCanvas.instance.world.worldState.currentEvent.role;
					if (speaker != null) speaker.setDirection(speaker.lastDirection);
					GameCanvas.instance.world.closeDialog();
					// Sets lineIndex past the last script line of the current event.
					GameCanvas.instance.world.worldState.lineIndex = (short) GameCanvas.instance.world.worldState.currentEvent.scripts.length;
				}
			}
		}
	}
}
