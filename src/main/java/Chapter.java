/*
 * Loads one chapter's intro scene from a text resource section and then draws it frame by frame.
 * The section runs from "chapterN:" to "chapterNEnd". loadChapter fills the shared fields:
 * colours, an optional background image that may scroll, an optional animated sprite, the wrapped
 * content lines and the next-scene directive. drawScene reads those fields every frame and moves
 * the background (scrollX) and the text (textY) upward over time. advance leaves the scene
 * according to nextScene, so loadChapter must have succeeded before the other methods do anything
 * useful.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Chapter {
   private int bgColor = 0;
   private String title;
   private byte[] titleImageData;
   private Image backgroundImage;
   /**
    * When this is 1, the background scrolls left every other frame and a second, transformed copy
    * is drawn beside each tile.
    */
   private byte moveType;
   private AnimatedSprite avSprite;
   private short[] avPos;
   /**
    * Holds the text viewport as {x, y, width, height}; it stays null when contentShowType is 0.
    */
   short[] contentRect;
   /**
    * Vertical position of the first text line; it starts at the viewport bottom and decreases as
    * the text scrolls up.
    */
   short textY;
   private int contentColor;
   private byte scrollSpeed = 1;
   /**
    * Added to scrollSpeed: 5 while DOWN or FIRE is held, otherwise 0, so the text moves 1 or 6
    * pixels per step.
    */
   private byte scrollExtra = 0;
   String[] lines;
   /**
    * At 0, no text is laid out; only the value 1 makes drawScene show the scrolling text.
    */
   byte contentShowType;
   private int shadowColor = 10279673;
   private int outlineColor = 1720147;
   /**
    * nextScene[0] picks what advance does: 2 shows chapter nextScene[1], while 1 or a missing
    * array jumps to a scene; with three or more entries, [1] and [2] give the scene id and map
    * index.
    */
   private short[] nextScene;
   private boolean titleLoading = true;
   /**
    * Only ever decreases, by 2 every other frame; drawScene wraps it with a modulo, so it is never
    * reset.
    */
   private int scrollX;

   public final boolean loadChapter(String filename, int chapterIndex) {
      String data = TextUtil.readText(filename);
      String chapterData;
      // If the section is absent, no field is touched and the method returns false.
      if ((chapterData = TextUtil.extractSection(data, "chapter" + chapterIndex + ":", "chapter" + chapterIndex + "End")) != null) {
         TextUtil.getString(chapterData, "music");
         this.bgColor = TextUtil.parseColor(TextUtil.getString(chapterData, "bgColor"));
         this.title = TextUtil.getString(chapterData, "title");
         // A title ending in ".png" or ".gf" is loaded as image data instead of being kept as
         // text.
         if (this.title != null && (this.title.endsWith(".png") || this.title.endsWith(".gf"))) {
            this.titleImageData = ImageLoader.loadImageData(this.title, 1);
            this.titleLoading = false;
         }

         TextUtil.getShort(chapterData, "titleY");
         TextUtil.getString(chapterData, "subtitle");
         TextUtil.getShort(chapterData, "subtitleY");
         TextUtil.getInt(chapterData, "titleCor");
         TextUtil.getInt(chapterData, "subtitleCor");
         String contentImg = TextUtil.getString(chapterData, "contentImg");
         TextUtil.getShortArray(chapterData, "contentImgPos");
         this.moveType = TextUtil.getByte(chapterData, "move");
         TextUtil.getByte(chapterData, "otherMoveType");
         // The background is loaded only when the name is non-empty and Settings.useImages is on;
         // a ".map" name goes through loadMap instead of the plain image loader.
         if (contentImg != null && !contentImg.equals("") && Settings.useImages) {
            if (contentImg.endsWith(".map")) {
               this.backgroundImage = TextUtil.loadMap(contentImg);
            } else {
               this.backgroundImage = ImageLoader.load(contentImg);
            }
         }

         String avName = TextUtil.getString(chapterData, "av");
         this.avPos = TextUtil.getShortArray(chapterData, "avPos");
         // When a ".av" sprite is named, avPos must hold at least two values, because entries 0
         // and 1 are read here without a check.
         if (avName != null && !avName.equals("") && avName.endsWith(".av")) {
            this.avSprite = new AnimatedSprite();
            this.avSprite.loadSetWithIndex(avName, 1);
            this.avSprite.setPosition(this.avPos[0], this.avPos[1]);
            this.avSprite.setFrame(3);
         }

         String contentText = TextUtil.extractSection(chapterData, "content:", "contentEnd");
         short[] contentPos = TextUtil.getShortArray(chapterData, "contentPos");
         this.nextScene = TextUtil.getShortArray(chapterData, "nextScene");
         this.contentShowType = TextUtil.getByte(chapterData, "contentShowType");
         this.contentColor = TextUtil.parseColor(TextUtil.getString(chapterData, "contentColor"));
         if (this.contentShowType != 0) {
            // More than two values are taken as the full rectangle. Two values act as x/y margins,
            // with width = screen width − 2x and height = screen height − lineHeight − y. For
            // example, a 240×320 screen, {10,20} and lineHeight 16 give {10,20,220,284}.
            if (contentPos != null) {
               if (contentPos.length > 2) {
                  this.contentRect = contentPos;
               } else {
                  this.contentRect = new short[]{contentPos[0], contentPos[1], (short)(GameCanvas.instance.width - (contentPos[0] << 1)), (short)(GameCanvas.instance.height - TextUtil.lineHeight - contentPos[1])};
               }
            } else {
               this.contentRect = new short[]{10, 10, (short)(GameCanvas.instance.width - 20), (short)(GameCanvas.instance.height - TextUtil.lineHeight - 10)};
            }

            // Starting at the rectangle's bottom edge makes the text rise into view from below.
            this.textY = (short)(this.contentRect[1] + this.contentRect[3]);
            // The content is split on "\r\n" and wrapped to the rectangle width.
            this.lines = TextUtil.wrapText(contentText, "\r\n", this.contentRect[2]);
         }

         return true;
      } else {
         return false;
      }
   }

   public final void drawScene(Graphics g) {
      g.setColor(this.bgColor);
      // Resets the clip to the full screen, because the previous frame left it narrowed to the
      // text viewport.
      g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
      g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
      if (GameCanvas.instance.frameTick % 2 == 0 && this.moveType == 1) {
         this.scrollX -= 2;
      }

      if (this.backgroundImage != null) {
         for(int i = 0; i < 2; ++i) {
            // Tiles sit two image widths apart at scrollX mod 2w. Java's remainder keeps the sign,
            // so with w=100 and scrollX=−150 they land at x=−150 and 50, and the moving copies at
            // −50 and 150. Anchor 20 is TOP|LEFT.
            g.drawImage(this.backgroundImage, this.scrollX % (this.backgroundImage.getWidth() << 1) + (this.backgroundImage.getWidth() << 1) * i, 0, 20);
            if (this.moveType == 1) {
               DrawUtil.drawAligned(g, this.backgroundImage, 0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), 2, this.scrollX % (this.backgroundImage.getWidth() << 1) + this.backgroundImage.getWidth() + (this.backgroundImage.getWidth() << 1) * i, 0, 20);
            }
         }
      }

      if (this.avSprite != null) {
         this.avSprite.draw(g);
         // The sprite is drawn every frame but steps its animation only every other frame.
         if (GameCanvas.instance.frameTick % 2 == 0) {
            this.avSprite.advanceStep(true);
         }
      }

      if ((this.titleImageData != null && !this.titleLoading || this.titleImageData == null) && this.contentShowType != 0 && this.contentShowType == 1 && this.lines != null && this.contentRect != null) {
         // Holding DOWN or FIRE speeds up the scrolling text
         if (!TextUtil.contains(GameCanvas.instance.pressedKeys, Canvas.DOWN) && !TextUtil.contains(GameCanvas.instance.pressedKeys, Canvas.FIRE)) {
            this.scrollExtra = 0;
         } else {
            this.scrollExtra = 5;
         }

         // The clip is 5 pixels wider on each side than the text rectangle, so glyphs at the edges
         // are not cut.
         g.setClip(this.contentRect[0] - 5, this.contentRect[1], this.contentRect[2] + 10, this.contentRect[3]);

         for(int i = 0; this.lines != null && i < this.lines.length; ++i) {
            if (Settings.useShadow) {
               // The shadowed path anchors with 20 (TOP|LEFT), while the plain path uses 36
               // (BOTTOM|LEFT), so the two place lines differently relative to textY.
               TextUtil.drawShadowedText(g, this.lines[i], this.contentRect[0], this.textY + i * TextUtil.lineHeight, this.shadowColor, this.outlineColor, 20);
            } else {
               g.setColor(this.contentColor);
               g.drawString(this.lines[i], this.contentRect[0], this.textY + i * TextUtil.lineHeight, 36);
            }
         }

         g.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
         if (GameCanvas.instance.frameTick % 2 == 0) {
            this.textY -= (short)(this.scrollSpeed + this.scrollExtra);
         }

         // The text has fully left the viewport once textY drops below top − lines × lineHeight;
         // for example, top 10 with 20 lines of 16 px gives −310. After that the continue prompt
         // shows at bottom centre (anchor 33); before that the skip prompt shows at bottom right
         // (anchor 40).
         if (this.textY < this.contentRect[1] - this.lines.length * TextUtil.lineHeight) {
            TextUtil.drawText(g, "按确定键继续", GameCanvas.instance.getWidth() / 2, GameCanvas.instance.getHeight() - 2, 16731392, 16777215, 33);
         } else {
            TextUtil.drawText(g, "跳过", GameCanvas.instance.getWidth() - 2, GameCanvas.instance.getHeight() - 2, 16731392, 16777215, 40);
         }

      }
   }

   public final void advance() {
      GameCanvas.instance.world.chapterMenu = null;
      // A directive of 2 chains to another chapter, and 1 or a null array jumps to the next scene.
      // Any other value only clears the chapter menu.
      if (this.nextScene != null && this.nextScene[0] != 1) {
         if (this.nextScene[0] == 2) {
            GameCanvas.instance.world.showChapter((byte)this.nextScene[1]);
         }
      } else {
         this.jumpToNextScene();
      }

   }

   private void jumpToNextScene() {
      // Scene id and map index are overwritten only before a game has started and only when
      // nextScene has all three entries.
      if (!Main.self.gameStarted && this.nextScene != null && this.nextScene.length >= 3) {
         GameState.currentSceneId = (byte)this.nextScene[1];
         MapScreen.selectedIndex = (byte)this.nextScene[2];
      }

      // Transition 1 always plays, and the world's current step 0 is finished whenever worldState
      // exists.
      GameCanvas.instance.world.playTransition((byte)1);
      if (GameCanvas.instance.world.worldState != null) {
         GameCanvas.instance.world.worldState.finishStep(0);
      }

   }
}
