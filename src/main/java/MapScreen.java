import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen
{
  public String iconPath;
  public String[] linkNames;
  public short[][] linkPositions;
  public byte scale = (byte) 1;
  byte state;
  byte subMode;
  private int backgroundColor;
  String[] menuItems;
  boolean dialogOpen;
  GameMenu menuPanel;
  BattleScreen battle;
  boolean fadeOut;
  private byte fadeTimer;
  private byte[] pendingEvents;
  public byte[] enemyIds;
  public byte enemyCount;
  boolean encounterPending;
  PagedTextView dialog;
  Chapter chapterMenu;
  AnimatedSprite bgmPlayer;
  Role target;
  boolean hasTarget;
  short mapWidth;
  short mapHeight;
  short viewX;
  short viewY;
  byte offsetX;
  byte offsetY;
  TileMap sprites;
  EffectList effects;
  TileMap2 tileMap;
  String currentMapFile;
  LoadingTask loadingScreen;
  boolean shaking;
  private byte shakeOffset;
  private boolean skipSpriteLoad;
  static byte selectedIndex;
  boolean hasNearbyBox;
  BoxItem nearbyBox;
  private boolean showBubble;
  private byte bubbleTimer;
  private Role bubbleTarget;
  private boolean fadeFlash;
  boolean sleeping;
  byte sleepTimer;
  boolean showingText;
  String textMessage;
  private int frameIndex;
  private int frameTicks;
  long textDuration = 1500L;
  long textStart;
  byte storyIndex;
  byte menuChoice;
  private Image backImage;
  private String storyText;
  private String[] storyLines;
  private byte scrollStep = (byte) 1;
  private int storyMargin;
  private int storyY;
  private boolean storyDone;
  private String[] worldNames;
  private short[][] bigMapPositions;
  boolean positionSet;
  byte positionMode;
  FocusSprite focusSprite;
  short startX;
  short startY;
  boolean canMove = true;
  EffectList overlay;
  EventScript worldState;
  TransitionEffect popup;
  ShopScreen shopMenu;
  RewardMenu giftMenu;
  ShopPanel tradeMenu;
  CraftPanel upgradeMenu;
  GiftScreen extraMenu;
  boolean paused;
  AnimatedSprite animation;
  byte animLoops;
  static boolean autoMove = false;
  private short focusIndex;
  short[] pendingStart;
  int debugX;
  int debugY;

  public final void startLoading()
  {
    this.loadingScreen = new LoadingTask();
    this.state = (byte) 1;
    this.loadingScreen.start();
  }

  public final void loadMap()
  {
    try
    {
      unloadMap();
      positionSet = false;

      if (GameState.emotionTexts != null && this.bgmPlayer == null) {
        bgmPlayer = new AnimatedSprite();
        bgmPlayer.loadSet("/av/public/em.av");
        bgmPlayer.visible = false;
      }

      this.viewX = ((short)0);
      this.viewY = ((short)0);

      short sceneIndex;
      if ((sceneIndex = GameState.indexOfSceneId(GameState.difficulty)) < 0) return;

      String s = "/map/" + GameState.sceneMaps[sceneIndex];
      if (this.tileMap == null) {
        this.tileMap = new TileMap2();
      } else {
        this.tileMap.reset();
        if (Settings.gcOnSwitch) {
          try {
            System.gc();
            Thread.sleep(200L);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
      this.tileMap.load(s, "/map/pictures");
      this.skipSpriteLoad = false;

      if ((this.currentMapFile != null) && (this.currentMapFile.equals(GameState.sceneMaps[sceneIndex])) && (selectedIndex < 0))
        this.skipSpriteLoad = true;
      this.currentMapFile = GameState.sceneMaps[sceneIndex];
      this.loadingScreen.targetProgress = 40;

      this.mapWidth = this.tileMap.getMapWidth();
      this.mapHeight = this.tileMap.getMapHeight();
      this.offsetX = ((byte)0);
      if (this.mapWidth < GameCanvas.instance.width)
        this.offsetX = ((byte)(GameCanvas.instance.width - this.mapWidth >> 1));
      this.offsetY = ((byte)0);
      if (this.mapHeight < GameCanvas.instance.height)
        this.offsetY = ((byte)(GameCanvas.instance.height - this.mapHeight >> 1));
      this.loadingScreen.targetProgress = 60;
      this.sprites = new TileMap();
      if ((GameState.sceneTitles[sceneIndex] != null) && (!GameState.sceneTitles[sceneIndex].equals("")))
        this.sprites.load("/building_txt/" + GameState.sceneTitles[sceneIndex] + ".bin", "/sprite/");
      this.effects = null; this.effects = new EffectList();
      this.loadingScreen.targetProgress = 70;
      Role[] roles = loadRoleSprites();
      for (int index = 0; (roles != null) && (index < roles.length); index++)
        this.sprites.addObject(roles[index]);
      BoxItem[] boxes = loadBoxes();
      for (int index = 0; (boxes != null) && (index < boxes.length); index++)
        this.sprites.addObject(boxes[index]);
      this.loadingScreen.targetProgress = 90;
      if (!this.skipSpriteLoad) {
        this.worldState = new EventScript();
        this.worldState.loadEvents("/bin/s" + GameState.difficulty + "e.bin", GameState.chapter);
      }
      resetNpcs();
      if (this.pendingStart != null) {
        byte startType = (byte)this.pendingStart[0];
        if (startType == (byte) 0) {
          this.startX = this.pendingStart[1];
          this.startY = this.pendingStart[2];
          this.positionMode = ((byte)0);
        } else if (startType == (byte) 1) {
          this.focusIndex = this.pendingStart[1];
          this.positionMode = ((byte)1);
        }
        this.positionSet = true;
        this.pendingStart = null;
      } else if (GameState.battleSpeed > 0) {
        if (EventScript.autoEvents == null) {
          EventScript.loadAutoEvents();
        }
        byte startType = EventScript.autoEvents[GameState.battleSpeed - 1].data[1];
        if (startType == (byte) 0) {
          this.startX = (short) EventScript.autoEvents[GameState.battleSpeed - 1].data[2];
          this.startY = (short) EventScript.autoEvents[GameState.battleSpeed - 1].data[3];
          this.positionMode = ((byte)0);
        } else if (startType == (byte) 1) {
          this.focusIndex = (short) EventScript.autoEvents[GameState.battleSpeed - 1].data[2];
          this.positionMode = ((byte)1);
        }
        this.positionSet = true;
      }

      if (this.positionSet) {
        if (this.positionMode == (byte) 0) {
          this.viewX = ((short)(this.startX - GameCanvas.instance.getWidth() / 2));
          this.viewY = ((short)(this.startY - GameCanvas.instance.getHeight() / 2));
        } else if (this.positionMode == (byte) 1) {
          GameCanvas.instance.world.focusSprite = GameCanvas.instance.world.findRole(this.focusIndex);
          if (this.focusSprite != null) {
            this.viewX = ((short)(this.focusSprite.x - GameCanvas.instance.getWidth() / 2));
            this.viewY = ((short)(this.focusSprite.y - GameCanvas.instance.getHeight() / 2));
          }
        }
      }
      else if (GameState.partyRoles[0] != null) {
        this.viewX = ((short)(GameState.partyRoles[0].x - GameCanvas.instance.getWidth() / 2));
        this.viewY = ((short)(GameState.partyRoles[0].y - GameCanvas.instance.getHeight() / 2));
      }
      if (this.viewX < 0)
        this.viewX = ((short)0);
      else if (this.viewX > this.mapWidth - GameCanvas.instance.getWidth()) {
        this.viewX = ((short)(this.mapWidth - GameCanvas.instance.getWidth()));
        if (this.viewX < 0) this.viewX = ((short)0);
      }
      if (this.viewY < 0)
        this.viewY = ((short)0);
      else if (this.viewY > this.mapHeight - GameCanvas.instance.getHeight()) {
        this.viewY = ((short)(this.mapHeight - GameCanvas.instance.getHeight()));
        if (this.viewY < 0) this.viewY = ((short)0);
      }

      if (GameState.emotionTexts != null) this.overlay = new EffectList();
      selectedIndex = (byte) -1;
      playTransition((byte)0);
      ImageLoader.clearCache();
      if (Settings.gcOnSwitch) {
        try {
          System.gc();
          Thread.sleep(200L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      this.loadingScreen.targetProgress = 100;
    }
    catch (Exception localException) {
      localException.printStackTrace(); }
  }

  private Role[] loadRoleSprites()
  {
    try
    {
      Role[] roles = null;
      String s;
      if ((s = TextUtil.readText("/bin/s" + GameState.difficulty + "r.bin")) == null)
        return null;
      short[] ids = TextUtil.parseShortList(s, "roles:", "rolesEnd", null);
      Vector vector = new Vector();
      for (int index = 0; index < ids.length; index++) {
        String section;
        if ((section = TextUtil.extractSection(s, "role" + ids[index] + ":", "role" + ids[index] + "End")) != null)
        {
          byte spriteType = TextUtil.getByte(section, "spriteType");
          byte defaultPos = TextUtil.getByte(section, "defaultPos");
          short roleId = ids[index];
          short[][] posDirs = TextUtil.parseShortMatrix(section, "posDir:", "end", "=");
          byte walk = TextUtil.getByte(section, "walk");
          byte play = TextUtil.getByte(section, "play");
          short[] range = TextUtil.getShortArray(section, "range");
          short[] phase = TextUtil.getShortArray(section, "phase");
          if (spriteType == (byte) 1) {
            short[][] posDirs1 = posDirs;

            if (!this.skipSpriteLoad) {
              EquipmentSet set;
              if (((set = GameState.findTeamMember(GameState.partyRoles[0].roleId)) != null) && (GameState.loaded))
              {
                GameState.partyRoles[0].setPosition(set.mana, set.hp);
                GameState.partyRoles[0].setDirection(set.mode);
                GameState.loaded = false;
              } else if (selectedIndex > 0) {
                int found = 0;
                for (int index1 = 0; index1 < posDirs1.length; index1++) {
                  if (index1 + 1 == selectedIndex) {
                    GameState.partyRoles[0].setPosition(posDirs1[index1][0], posDirs1[index1][1]);
                    GameState.partyRoles[0].setDirection(posDirs1[index1][2]);
                    found = 1;
                    break;
                  }
                }
                if (found == 0) {
                  GameState.partyRoles[0].setPosition(posDirs1[(defaultPos - 1)][0], posDirs1[(defaultPos - 1)][1]);
                  GameState.partyRoles[0].setDirection(posDirs1[(defaultPos - 1)][2]);
                }
              } else {
                GameState.partyRoles[0].setPosition(posDirs1[(defaultPos - 1)][0], posDirs1[(defaultPos - 1)][1]);
                GameState.partyRoles[0].setDirection(posDirs1[(defaultPos - 1)][2]);
              }
              for (int index2 = 0; index2 < GameState.partyRoles.length; index2++)
              {
                vector.addElement(GameState.partyRoles[index2]);
              }
              short teamIndex;
              if ((teamIndex = GameState.indexOfRoleId(GameState.partyRoles[0].roleId)) >= 0) {
                String dir = GameState.roleModelNames[teamIndex].substring(0, GameState.roleModelNames[teamIndex].lastIndexOf('/') + 1);
                GameState.partyRoles[0].animation.loadSetWithSub(GameState.roleModelNames[teamIndex], dir + "pictures");
              }
              GameState.partyRoles[0].moveStep = ((byte)4);

              for (int index2 = 0; index2 < GameState.partyRoles.length; index2++) {
                if (index2 != 0) {
                  short modelIndex;
                  if ((Settings.instantLoad) && ((modelIndex = GameState.indexOfRoleId(GameState.partyRoles[index2].roleId)) >= 0)) {
                    String dir = GameState.roleModelNames[modelIndex].substring(0, GameState.roleModelNames[modelIndex].lastIndexOf('/') + 1);
                    GameState.partyRoles[index2].animation.loadSetWithSub(GameState.roleModelNames[modelIndex], dir + "pictures");
                  }
                  GameState.partyRoles[index2].visible = true;
                }
              }
              GameState.partyRoles[0].buildTrail();
              GameState.refreshPartyStats();
            } else {
              for (int index2 = 0; index2 < GameState.partyRoles.length; index2++) {
                short modelIndex;
                if ((Settings.instantLoad) && ((modelIndex = GameState.indexOfRoleId(GameState.partyRoles[index2].roleId)) >= 0)) {
                  String dir = GameState.roleModelNames[modelIndex].substring(0, GameState.roleModelNames[modelIndex].lastIndexOf('/') + 1);
                  GameState.partyRoles[index2].animation.loadSetWithSub(GameState.roleModelNames[modelIndex], dir + "pictures");
                }
                vector.addElement(GameState.partyRoles[index2]);
              }

            }

            if (Settings.instantLoad) {
              autoMove = false;
              GameState.partyRoles[0].blocked = false;
              GameState.partyRoles[0].holdPos = false;
              GameState.partyRoles[0].stopped = false;
              GameState.partyRoles[0].setDirection(GameState.partyRoles[0].direction);
              GameState.partyRoles[0].stopAnimation(0);
            }
          }
          else if ((!TextUtil.contains(GameState.partyIds, roleId)) && (!TextUtil.contains(GameState.roleSkillIds, roleId))
              && ((phase == null) || ((phase != null) && (TextUtil.contains(phase, GameState.chapter)))))
          {
            Role role = null;
            short modelIndex;
            if ((modelIndex = GameState.indexOfRoleId(roleId)) >= 0) {
              String modelName;
              if ((modelName = GameState.roleModelNames[modelIndex]) != null) {
                if (modelName.toLowerCase().endsWith(".av")) {
                  AnimatedSprite anim = new AnimatedSprite();
                  String dir = modelName.substring(0, modelName.lastIndexOf('/') + 1);
                  anim.loadSetWithSubAndIndex(modelName, dir + "pictures", 1);
                  role = new Role(anim);
                } else {
                  role = new Role(ImageLoader.load(modelName));
                }
                role.roleId = roleId;
                role.objectType = 1;
                role.behavior = spriteType;
                role.name = GameState.roleAttackAnims[modelIndex];
                role.setPosition(posDirs[0][0], posDirs[0][1]);
                if (posDirs[0].length == 3)
                  role.setDirection(posDirs[0][2]);
                role.moveStep = 1;
                role.blocked = false;
                if (walk == (byte) 1) { role.autoActive = true; role.clipRect = range; } else {
                  role.autoActive = false;
                }
                if (play == (byte) 1) role.playing = true; else
                  role.playing = false;
                vector.addElement(role);
              }
            }
          }
        }
      }
      enemyIds = TextUtil.getByteArray(s, "enemy");
      enemyCount = TextUtil.getByte(s, "enemyCount");

      if (vector.size() > 0) {
        roles = new Role[vector.size()];
        vector.copyInto(roles);
      }

      return roles;
    }
    catch (Exception localException) {
      localException.printStackTrace(); }
    return null;
  }

  private static BoxItem[] loadBoxes() {
    BoxItem[] boxes = null;
    String s;
    String[][] table;
    if (BoxItem.sceneIds == null) {
      if ((table = TextUtil.parseTable(s = TextUtil.readText("/bin/box.bin"), "box:", "end", null, "\t")) != null) {
        int length = table.length;
        BoxItem.requiredIds = new short[length];
        BoxItem.allRewards = new short[length][][];
        BoxItem.allBonusRewards = new short[length][][];
        BoxItem.allExtras = new byte[length][];
        for (int index = 0; index < table.length; index++) {
          BoxItem.sceneIds = TextUtil.append(BoxItem.sceneIds, TextUtil.parseShort(table[index][0]));
          BoxItem.boxIds = TextUtil.append(BoxItem.boxIds, TextUtil.parseShort(table[index][1]));
          BoxItem.boxTypes = TextUtil.append(BoxItem.boxTypes, TextUtil.parseByte(table[index][2]));
          BoxItem.positions = TextUtil.append(BoxItem.positions, TextUtil.splitShorts(table[index][3], ","));
          BoxItem.visibleFlags = TextUtil.append(BoxItem.visibleFlags, TextUtil.parseByte(table[index][4]));
          BoxItem.extraFlags = TextUtil.append(BoxItem.extraFlags, TextUtil.parseByte(table[index][5]));
          if ((!table[index][6].equals("-1")) && (!table[index][6].equals("0")))
            BoxItem.requiredIds[index] = TextUtil.parseShort(table[index][6]);
          if ((!table[index][7].equals("-1")) && (!table[index][7].equals("0")))
            BoxItem.allRewards[index] = DrawUtil.parseShortTable(table[index][7], "|", ",");
          if ((!table[index][8].equals("-1")) && (!table[index][8].equals("0")))
            BoxItem.allBonusRewards[index] = DrawUtil.parseShortTable(table[index][8], "|", ",");
          if ((table[index].length > 9) && (!table[index][9].equals("-1")) && (!table[index][9].equals("0")))
            BoxItem.allExtras[index] = TextUtil.splitBytes(table[index][9], "|");
        }
      }
    }
    if (BoxItem.sceneIds == null) return null;
    Vector vector = new Vector();
    for (int index = 0; index < BoxItem.sceneIds.length; index++) {
      if (BoxItem.sceneIds[index] != GameState.difficulty) continue;
      short x = BoxItem.boxIds[index]; byte b = BoxItem.boxTypes[index]; short[] pos = BoxItem.positions[index];
      boolean open = (BoxItem.visibleFlags[index] == 1);
      short needId = BoxItem.requiredIds[index]; short[][] rewards = BoxItem.allRewards[index]; short[][] rewards2 = BoxItem.allBonusRewards[index];
      byte[] bs = null; if (BoxItem.allExtras != null) bs = BoxItem.allExtras[index];
      BoxItem box = null;
      if (open) {
        if (b == (byte) 0){
        	box = new BoxItem(ImageLoader.load("/gf/generalBox.gf"));
        }
        else if (b == (byte) 1) {
          AnimatedSprite lockSprite;
          if ("/gf/lockBox.av".endsWith("av")) {
            (lockSprite = new AnimatedSprite()).loadSetWithIndex("/gf/lockBox.av", 1);
            box = new BoxItem(lockSprite);
          } else {
            box = new BoxItem(ImageLoader.load("/gf/lockBox.av"));
          }
        }
      } else box = new BoxItem(16, 16);

      box.boxType = b;
      box.visible = open;
      box.boxId = x;
      if (TextUtil.contains(GameState.roleEquipIds, x))
        box.opened = ((byte)1);
      else {
        box.opened = ((byte)0);
        box.requiredId = needId;
        box.rewards = rewards;
        box.bonusRewards = rewards2;
        box.extras = bs;
      }

      box.setPosition(pos[0], pos[1]);
      box.objectType = 12;
      vector.addElement(box);
    }

    if (vector.size() > 0) {
      boxes = new BoxItem[vector.size()];
      vector.copyInto(boxes);
    }

    return boxes; }

  public final void loadSceneInfo() {
    try {
      this.backgroundColor = 0;
      this.iconPath = null;
      this.linkNames = null;
      this.linkPositions = null;

      short sceneIndex;
      if ((sceneIndex = GameState.indexOfSceneId(GameState.difficulty)) < 0) return;
      this.backgroundColor = GameState.sceneLevels[sceneIndex];
      if ((GameState.battleMaps != null) && (GameState.sceneExtras[sceneIndex] > 0)) {
        int index = GameState.sceneExtras[sceneIndex] - 1;
        this.iconPath = TextUtil.split(GameState.battleMaps[index][1], ",")[0];
        String[] lines;
        if (!GameState.battleMaps[index][2].equals("-1"))
          if ((lines = TextUtil.split(GameState.battleMaps[index][2], "|")) != null) {
            this.linkNames = new String[lines.length];
            this.linkPositions = new short[lines.length][];
            for (int index1 = 0; index1 < lines.length; index1++) {
              String[] parts = TextUtil.split(lines[index1], ",");
              this.linkNames[index1] = parts[0];
              this.linkPositions[index1] = new short[] { TextUtil.parseShort(parts[1]), TextUtil.parseShort(parts[2]) };
            }
          }
      }
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  public final void unloadMap() {
    for (int index = 0; (this.sprites != null) && (this.sprites.objects != null) && (index < this.sprites.objects.length); index++) {
      if ((this.sprites.objects[index] == null) || (this.sprites.objects[index].objectType != 1)) continue;
      if (((Role)this.sprites.objects[index]).behavior == 2) ((Role)this.sprites.objects[index]).stopRandomWalk();
      else if (((Role)this.sprites.objects[index]).behavior == 3) ((Role)this.sprites.objects[index]).stopRandomWalk();

    }

    if ((GameState.partyRoles != null) && (GameState.partyRoles[0] != null)) GameState.partyRoles[0].inScene = false;
    this.sprites = null;
    this.effects = null;
    this.battle = null;
    this.dialog = null;
    this.menuPanel = null;
    if ((!Settings.keepMusic) && (!Settings.keepSfx) && (!Settings.keepVoice) && (!Settings.keepImages))
    {
      ImageLoader.clearCache();
    }
    if (this.tileMap != null) {
      this.tileMap.reset();
      this.tileMap = null;
    }
    if (Settings.gcOnSwitch)
      try {
        System.gc();
        Thread.sleep(200L);
      }
      catch (InterruptedException localInterruptedException)
      {
        localInterruptedException.printStackTrace();
      }
  }

  public static void clearPartySprites()
  {
    for (int index = 0; index < GameState.partyRoles.length; index++)
      GameState.partyRoles[index].animation.frameSet = null;
  }

  public final void resumeMap()
  {
    if ((!Settings.keepMusic) && (!Settings.keepSfx) && (!Settings.keepVoice) && (!Settings.keepImages))
    {
      ImageLoader.release(1);
    }
    if (Settings.gcOnSwitch)
      try {
        System.gc();
        Thread.sleep(200L);
      }
      catch (InterruptedException localInterruptedException)
      {
        localInterruptedException.printStackTrace();
      }
    if (Settings.instantLoad) {
      startLoading();
    } else {
      this.tileMap.loadImages();
      this.subMode = ((byte)0);
    }
    try {
      Thread.sleep(400L);
    }
    catch (InterruptedException localInterruptedException)
    {
      localInterruptedException.printStackTrace();
    }
  }

  public final void paint(Graphics graphics)
  {
    try
    {
      if (this.state == (byte) 2) {
        if (this.subMode == (byte) 0) {
          if (!Settings.debugView) {
            short targetX = 0; short targetY = 0;
            byte speed = GameState.partyRoles[0].moveStep;
            if (this.positionSet) {
              if (this.positionMode == (byte) 0) {
                targetX = (short)(this.startX - GameCanvas.instance.getWidth() / 2);
                targetY = (short)(this.startY - GameCanvas.instance.getHeight() / 2);
              } else if (this.positionMode == (byte) 1) {
                targetX = (short)(this.focusSprite.x - GameCanvas.instance.getWidth() / 2);
                targetY = (short)(this.focusSprite.y - GameCanvas.instance.getHeight() / 2);
              }
            } else {
              targetX = (short)(GameState.partyRoles[0].x - GameCanvas.instance.getWidth() / 2);
              targetY = (short)(GameState.partyRoles[0].y - GameCanvas.instance.getHeight() / 2);
            }
            if (targetX < 0)
              targetX = 0;
            else if (targetX > this.mapWidth - GameCanvas.instance.getWidth()) {
              targetX = (short)(this.mapWidth - GameCanvas.instance.getWidth());
              if (targetX < 0) targetX = 0;
            }
            if (targetY < 0)
              targetY = 0;
            else if (targetY > this.mapHeight - GameCanvas.instance.getHeight()) {
              targetY = (short)(this.mapHeight - GameCanvas.instance.getHeight());
              if (targetY < 0) targetY = 0;
            }
            boolean xDone = false; boolean yDone = false;
            if ((this.viewX < targetX) && (this.viewX < this.mapWidth - GameCanvas.instance.getWidth())) {
              this.viewX = (short)(this.viewX + speed); if (this.viewX > targetX) this.viewX = targetX; 
            }
            else if ((this.viewX > targetX) && (this.viewX > 0)) {
              this.viewX = ((short)(this.viewX - speed));
              if (this.viewX < targetX) this.viewX = targetX; 
            }
            else { xDone = true; }
            if ((this.viewY < targetY) && (this.viewY < this.mapHeight - GameCanvas.instance.getHeight())) {
              this.viewY = ((short)(this.viewY + speed)); if (this.viewY > targetY) this.viewY = targetY; 
            }
            else if ((this.viewY > targetY) && (this.viewY > 0)) {
              this.viewY = ((short)(this.viewY - speed));
              if (this.viewY < targetY) this.viewY = targetY; 
            }
            else { yDone = true; }
            if ((xDone) && (yDone) && (!this.canMove)) {
              this.canMove = true;
              this.worldState.finishStep(0);
            }
          }

          int drawW = GameCanvas.instance.getWidth() <= this.mapWidth ? GameCanvas.instance.getWidth() : this.mapWidth;
          int drawH = GameCanvas.instance.getHeight() <= this.mapHeight ? GameCanvas.instance.getHeight() : this.mapHeight;
          if (this.tileMap != null) {
            this.tileMap.setViewport(this.viewX, this.viewY, drawW, drawH);
          }
          if (this.sprites != null) {
            this.sprites.setViewport(this.viewX, this.viewY, drawW, drawH);
          }
          if (this.overlay != null) {
            this.overlay.setViewport(this.viewX, this.viewY, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
          }
          if (this.effects != null) {
            this.effects.setViewport(this.viewX, this.viewY, drawW, drawH);
          }
          if ((this.popup == null) || (!this.popup.isRunning())) {

            if ((this.worldState != null) && (!this.worldState.paused) && (!this.fadeOut)) {
              if ((!this.worldState.running) && (this.subMode == (byte) 0) && (GameState.partyRoles[0] != null)) {
                this.target = null;
                this.target = findNearbyNpc(GameState.partyRoles[0]);
                int found = 0;
                for (int index = 0; (GameState.partyRoles != null) && (index < GameState.partyRoles.length); index++) {
                  if (this.target == GameState.partyRoles[index]) found = 1;
                }
                if (found != 0) this.target = null;
                if (this.target != null) this.hasTarget = true; else this.hasTarget = false;
              }

              if ((!this.worldState.running) && (this.subMode == (byte) 0) && (GameState.partyRoles[0] != null)) {
                this.nearbyBox = findNearbyBox(GameState.partyRoles[0]);
                if (this.nearbyBox != null) this.hasNearbyBox = true; else this.hasNearbyBox = false;
              }

              if (GameState.battleSpeed > 0) {
                EventScript lr = this.worldState;
                byte eventIndex = GameState.battleSpeed;
                if ((!lr.running) && (EventScript.autoEvents != null) && ((eventIndex - 1) < EventScript.autoEvents.length) && (EventScript.autoEvents[(eventIndex - 1)] != null) && (EventScript.autoEvents[(eventIndex - 1)].active) && 
                  (!TextUtil.contains(GameState.learnedIds, EventScript.autoEvents[(eventIndex - 1)].count)))
                  lr.startEvent(EventScript.autoEvents[(eventIndex - 1)]);
                GameState.battleSpeed = 0;
              }
              this.worldState.matchEvent(GameState.partyRoles[0].getHitBoxes(1));
              EventScript lr = this.worldState;
              short[] found = GameState.partyRoles[0].getHitBoxes(1);
              if ((!lr.running) && (found != null))
              {
                int foundAny = 0;
                for (int index = 0; (lr.events != null) && (index < lr.events.length); index++) {
                  if ((TextUtil.rectsOverlap(lr.events[index].phase[0], lr.events[index].phase[1], lr.events[index].phase[2], lr.events[index].phase[3], found[0], found[1], found[2], found[3])) && 
                    (lr.events[index].active) && (lr.events[index].scripts != null) && (!lr.events[index].hidden) && (!GameState.hasFlag(lr.events[index].count))) {
                    lr.touching = true;
                    lr.touchedEvent = lr.events[index];
                    foundAny = 1;
                    break;
                  }
                }

                if (foundAny == 0) {
                  lr.touching = false;
                  lr.touchedEvent = null;
                }

              }

              EventScript lrb = this.worldState;
              found = GameState.partyRoles[0].getHitBoxes(1);
              lrb.slotType = ((byte)0);
              if ((!lrb.running) && (found != null) && (GameState.partyRoles[0] != null)) {
                for (int index = 0; (lrb.events != null) && (index < lrb.events.length); index++) {
                  if ((lrb.events[index] == null) || (!lrb.events[index].active) || (lrb.events[index].kind <= 0)) continue;
                  if (TextUtil.rectsOverlap(lrb.events[index].phase[0], lrb.events[index].phase[1], lrb.events[index].phase[2], lrb.events[index].phase[3], found[0], found[1], found[2], found[3])) {
                    lrb.slotType = lrb.events[index].kind;
                    break;
                  }
                }
              }
            }

            if ((this.sprites != null) && (GameCanvas.instance.frameTick % 3 == 0)) {
              TileMap tiles = this.sprites;
              for (int index = 0; (tiles.sprites != null) && (index < tiles.sprites.length); index++) {
                if (tiles.sprites[index] != null) tiles.sprites[index].update();
              }

              for (int index = 0; (this.sprites.objects != null) && (index < this.sprites.objects.length); index++) {
                if ((this.sprites.objects[index] == null) || (this.sprites.objects[index].objectType != 1) || 
                  (((Role)this.sprites.objects[index]).kind != 1) || (!((Role)this.sprites.objects[index]).playing) || 
                  (GameCanvas.instance.frameTick % GameState.healInterval != 0)) continue;
                ((Role)this.sprites.objects[index]).advance(true);
              }
            }

            MapScreen screen = this;
            for (int index = 0; (screen.sprites != null) && (screen.sprites.objects != null) && (index < screen.sprites.objects.length); index++) {
              if ((screen.sprites.objects[index] == null) || (screen.sprites.objects[index].objectType != 1) || (!((Role)screen.sprites.objects[index]).inScene)) continue;
              ((Role)screen.sprites.objects[index]).advanceSequence();
            }

            for (int index = 0; (screen.effects != null) && (screen.effects.items != null) && (index < screen.effects.items.length); index++) {
              if ((screen.effects.items[index] == null) || (screen.effects.items[index].objectType != 1) || (!((Role)screen.effects.items[index]).inScene)) continue;
              ((Role)screen.effects.items[index]).advanceSequence();
            }

            for (int index = 0; (screen.sprites != null) && (screen.sprites.objects != null) && (index < screen.sprites.objects.length); index++) {
              if ((screen.sprites.objects[index] == null) || (screen.sprites.objects[index].objectType != 1) || (!((Role)screen.sprites.objects[index]).moving)) continue;
              ((Role)screen.sprites.objects[index]).update();
            }

            if ((this.worldState != null) && (!this.worldState.running)) {
              MapScreen screen2 = this;
              for (int index = 0; (screen2.sprites != null) && (screen2.sprites.objects != null) && (index < screen2.sprites.objects.length); index++) {
                if ((screen2.sprites.objects[index] == null) || (screen2.sprites.objects[index].objectType != 1) || 
                  (((Role)screen2.sprites.objects[index]).behavior != 2)) continue;
                ((Role)screen2.sprites.objects[index]).updateRandomWalk();
              }
            }

            if ((this.worldState != null) && (GameCanvas.instance.frameTick % 4 == 0)) {
              this.worldState.update();
            }

            if ((!this.fadeOut) && (!this.worldState.running) && (!this.encounterPending) && (!this.dialogOpen) && (!GameCanvas.instance.dialogShown) && ((this.popup == null) || (!this.popup.isRunning())))
            {
              if (Settings.debugView) {
                if (GameCanvas.instance.world.tileMap.getMapWidth() >= GameCanvas.instance.width) {
                  if (this.viewX > 0) {
                    if (TextUtil.contains(GameCanvas.instance.pressedKeys, 2))
                      this.viewX = ((short)(this.viewX - Settings.scrollStepSize));
                  }
                  else this.viewX = ((short)0);

                }
                if (GameCanvas.instance.world.tileMap.getMapWidth() >= GameCanvas.instance.width) {
                  if (this.viewX < GameCanvas.instance.world.tileMap.getMapWidth() - GameCanvas.instance.width) {
                    if (TextUtil.contains(GameCanvas.instance.pressedKeys, 5))
                      this.viewX = ((short)(this.viewX + Settings.scrollStepSize));
                  }
                  else this.viewX = ((short)(GameCanvas.instance.world.tileMap.getMapWidth() - GameCanvas.instance.width));

                }
                if (GameCanvas.instance.world.tileMap.getMapHeight() >= GameCanvas.instance.height) {
                  if (this.viewY > 0) {
                    if (TextUtil.contains(GameCanvas.instance.pressedKeys, 1))
                      this.viewY = ((short)(this.viewY - Settings.scrollStepSize));
                  }
                  else this.viewY = ((short)0);

                }
                if (GameCanvas.instance.world.tileMap.getMapHeight() >= GameCanvas.instance.height) {
                  if (this.viewY < GameCanvas.instance.world.tileMap.getMapHeight() - GameCanvas.instance.height) {
                    if (TextUtil.contains(GameCanvas.instance.pressedKeys, 6))
                      this.viewY = ((short)(this.viewY + Settings.scrollStepSize));
                  }
                  else this.viewY = ((short)(GameCanvas.instance.world.tileMap.getMapHeight() - GameCanvas.instance.height));

                }

                idleParty();
              } else if ((this.state == (byte) 2) && (!this.positionSet) && (this.canMove) && (this.subMode == (byte) 0))
                if (TextUtil.contains(GameCanvas.instance.pressedKeys, 2)) {
                  GameState.partyRoles[0].setDirection(2);
                  GameState.partyRoles[0].moveOneStep();
                } else if (TextUtil.contains(GameCanvas.instance.pressedKeys, 5)) {
                  GameState.partyRoles[0].setDirection(3);
                  GameState.partyRoles[0].moveOneStep();
                } else if (TextUtil.contains(GameCanvas.instance.pressedKeys, 1)) {
                  GameState.partyRoles[0].setDirection(1);
                  GameState.partyRoles[0].moveOneStep();
                } else if (TextUtil.contains(GameCanvas.instance.pressedKeys, 6)) {
                  GameState.partyRoles[0].setDirection(0);
                  GameState.partyRoles[0].moveOneStep();
                } else {
                  idleParty();
                }
            }
          }
        }
        if ((GameCanvas.instance.frameTick % 2 == 0) && (this.fadeOut)) {
          boolean fadeDone = false;
          GameCanvas.instance.pressedKeys = null;
          if ((!Settings.instantLoad) && (this.pendingEvents == null)) {
            this.fadeFlash = !this.fadeFlash;
            this.fadeTimer = ((byte)(this.fadeTimer - 1));
            if (this.fadeTimer <= 0)
              fadeDone = true;
          }
          else {
            this.fadeFlash = !this.fadeFlash;
            this.fadeTimer = ((byte)(this.fadeTimer - 1));
            if (this.fadeTimer <= 0)
              fadeDone = true;
          }
          if (fadeDone) {
            this.fadeOut = false;
            this.fadeFlash = false;
            this.battle = null;
            if (Settings.instantLoad) {
              this.subMode = ((byte)0);
              unloadMap();
              clearPartySprites();
            } else {
              this.tileMap.releaseImages();
              if ((!Settings.keepMusic) && (!Settings.keepSfx) && (!Settings.keepVoice) && (!Settings.keepImages))
              {
                ImageLoader.clearCache();
              }
            }
            if (Settings.gcOnSwitch) {
              try {
                System.gc();
                Thread.sleep(200L);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
            this.battle = new BattleScreen();
            this.battle.enemyTypes = this.pendingEvents;
            this.battle.players = GameState.activeRoles();
            if (this.pendingEvents != null) this.battle.skipAnimation = true;
            GameCanvas.instance.world.battle.cursorOffset = 0;
            GameMenu.listIndex = ((byte)0);
            this.subMode = ((byte)2);
            this.battle.start();
            this.encounterPending = false;
          }
        }
        if (this.shaking) {
          if (GameCanvas.instance.frameTick % 4 == 0)
            this.shakeOffset = ((byte)4);
          else
            this.shakeOffset = ((byte)0);
        }
        else {
          this.shakeOffset = ((byte)0);
        }

        if ((this.showBubble) && (GameCanvas.instance.frameTick % 2 == 0)) {
          this.bubbleTimer = ((byte)(this.bubbleTimer - 1));
          if (this.bubbleTimer > 0) {
            this.bubbleTarget.visible = (!this.bubbleTarget.visible);
          } else {
            this.bubbleTarget.visible = false;
            if (this.sprites != null) {
              this.sprites.removeObject(this.bubbleTarget);
              this.sprites.compact();
              this.sprites.sortObjects();
            }
            this.bubbleTarget = null;
            this.showBubble = false;
            this.worldState.finishStep(0);
          }
        }

      }

      MapScreen screen = this;
      Graphics graphics1 = graphics;
      try
      {
        if (screen.state == (byte) 1) {
          if ((screen.loadingScreen != null) && (screen.loadingScreen.started)) screen.loadingScreen.paint(graphics1);
        } else if (screen.state == (byte) 2)
        {
          if (GameCanvas.instance.frameTick % GameCanvas.instance.blinkStep == 0)
          {
            graphics1.setColor(screen.backgroundColor);
            graphics1.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
            graphics1.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());

            if ((screen.subMode != (byte) 0) && ((screen.subMode != (byte) 1) || (screen.menuPanel == null) || (screen.menuPanel.page != (byte) 1) || (Settings.instantLoad)))
            {
              if (screen.subMode == (byte) 2)
              {
                if (screen.battle != null) screen.battle.draw(graphics1);
              }
              else if (screen.subMode == (byte) 5) {
                Graphics graphics2 = graphics1;
                MapScreen screen1 = screen;
                int lineY = TextUtil.lineHeight + 10;
                GameMenu.fillPanelBackground(graphics2, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                GameMenu.drawBorder(graphics2, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                TextUtil.drawText(graphics2, "\u8d85 \u7ea7 \u4f53 \u9a8c", GameCanvas.instance.width >> 1, 9, 11867911, 16776944, 17);
                GameMenu.drawCenteredList(graphics2, screen1.menuItems, 15, lineY, GameCanvas.instance.width - 30, GameCanvas.instance.height - lineY * 2, 7 * DrawUtil.charWidth, 5, 32, 17);
                if (!GameCanvas.instance.dialogShown)
                  DrawUtil.drawArrows(graphics2, (byte)3, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
              } else if (screen.subMode == (byte) 6) {
                if (screen.shopMenu != null) screen.shopMenu.paint(graphics1);
              } else if (screen.subMode == (byte) 7) {
                if (screen.giftMenu != null) {
                  RewardMenu giftMenu = screen.giftMenu;
                  Graphics graphics2 = graphics1;
                  RewardMenu gift = giftMenu;
                  GameMenu.fillPanelBackground(graphics2, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                  GameMenu.drawBorder(graphics2, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                  DrawUtil.drawArrows(graphics2, (byte)3, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
                  int lineY = 7 + TextUtil.lineHeight + 7;
                  int listW = GameCanvas.instance.width - 14;
                  int listH = GameCanvas.instance.height - lineY * 2;
                  if (gift.state == (byte) 0) {
                    TextUtil.drawText(graphics2, "\u793c\u5305\u5956\u52b1", GameCanvas.instance.width >> 1, 7, 11867911, 16776944, 17);
                    GameMenu.drawCenteredList(graphics2, gift.rewardLabels, 7, lineY, listW, listH, listW - 20, 5, 32, 20);
                    DrawUtil.drawClippedText(graphics2, "当前消费" + ShopScreen.spentTotal + "元", 23, GameCanvas.instance.height - TextUtil.lineHeight - 4, GameCanvas.instance.width - 46, TextUtil.lineHeight, 8, 3, 16711680);
                  } else if (gift.state == (byte) 1) {
                    graphics2.setColor(255);
                    graphics2.drawString(gift.rewardLabels[GameMenu.listIndex], GameCanvas.instance.width / 2, 7, 17);
                    int lineHeightY;
                    if (gift.detailPage == null) {
                      lineHeightY = listW;
                      RewardMenu gift1 = gift;
                      gift.detailPage = new ScrollText();
                      String[] rewardText;
                      if ((rewardText = RewardMenu.describeRewards(gift1.rewardItems[GameMenu.listIndex])) != null) {
                        gift1.detailPage.add("为了感谢您对本游戏的支持，特对您推行大赠送，消费达" + gift1.rewardThresholds[GameMenu.listIndex] + "元，奖励：", lineHeightY, null, 255);
                        gift1.detailPage.addLines(rewardText, lineHeightY, null, 16711680);
                      }
                      String status = "";
                      short threshold = gift1.rewardThresholds[GameMenu.listIndex];
                      if (ShopScreen.spentTotal >= threshold) {
                        if (!TextUtil.contains(RewardMenu.claimedRewards, threshold))
                          status = "请领取！";
                        else
                          status = "（已领取）";
                      }
                      gift1.detailPage.add(status, lineHeightY, null, 0);
                      gift.detailPage.setHeight(listH);
                    }
                    gift.detailPage.draw(graphics2, 7, lineY, listW, listH, 17);
                  }
                }
              }
              else if (screen.subMode == (byte) 3) {
                if (screen.tradeMenu != null) screen.tradeMenu.paint(graphics1);
              }
              else if ((screen.subMode == (byte) 4) && (screen.upgradeMenu != null)) screen.upgradeMenu.paint(graphics1); 
            }
            else {
              graphics1.translate(screen.offsetX, screen.offsetY);

              if (screen.tileMap != null) {
                screen.tileMap.paint(graphics1, 0, screen.shakeOffset);
              }

              graphics1.translate(-screen.viewX, -screen.viewY);

              if (screen.worldState != null) {
                EventScript lr = screen.worldState;
                Graphics graphics2 = graphics1;
                EventScript lr2 = lr;
                for (int index = 0; (lr2.events != null) && (index < lr2.events.length); index++) {
                  if ((lr2.events[index] == null) || (lr2.events[index].kind != 1)) continue;
                  if (GameState.lubiao == null) GameState.lubiao = "/av/public/lubiao.av";
                  if ((lr2.events[index].sprite == null) && (GameState.lubiao.toLowerCase().endsWith(".av"))) {
                    lr2.events[index].sprite = new AnimatedSprite();
                    lr2.events[index].sprite.loadSet(GameState.lubiao);
                    lr2.events[index].sprite.setPosition(lr2.events[index].phase[0] + lr2.events[index].phase[2] / 2, lr2.events[index].phase[1] + lr2.events[index].phase[3] / 2);
                  } else if (lr2.events[index].sprite != null) {
                    lr2.events[index].sprite.draw(graphics2);
                    if (GameCanvas.instance.frameTick % 4 == 0) lr2.events[index].sprite.advanceStep(true); 
                  }  else { graphics2.drawImage(ImageLoader.load(GameState.lubiao), lr2.events[index].phase[0] + lr2.events[index].phase[2] / 2, lr2.events[index].phase[1] + lr2.events[index].phase[3] / 2, 3);
                  }
                }
              }

              graphics1.translate(screen.viewX, screen.viewY);

              if (screen.sprites != null) {
                screen.sprites.draw(graphics1, 0, screen.shakeOffset);
              }

              if (screen.tileMap != null) {
                screen.tileMap.paintTopLayers(graphics1, 0, screen.shakeOffset);
              }

              graphics1.translate(-screen.viewX, -screen.viewY);
              Graphics graphics2;
              if ((screen.bgmPlayer != null) && (screen.dialog != null)) {
                short speakerId = screen.dialog.speakerId;
                MapScreen screen1 = screen;
                int covered;
                // skip the emote while a floating item already belongs to the speaker
                coveredCheck: {
                  if (screen.overlay != null) {
                    for (int index = 0; (screen1.overlay.items != null) && (index < screen1.overlay.items.length); index++) {
                      if (((FloatingItem)screen1.overlay.items[index]).parent.roleId == speakerId) {
                        covered = 1;
                        break coveredCheck;
                      }
                    }
                  }
                  covered = 0;
                }
                if (covered == 0) {
                  screen.bgmPlayer.draw(graphics1);
                  if (GameCanvas.instance.frameTick % 2 == 0) screen.bgmPlayer.advanceStep(true);
                }
              }
              graphics1.translate(screen.viewX, screen.viewY);
              if (screen.overlay != null) screen.overlay.draw(graphics1, 0, 0);
              if (screen.effects != null) screen.effects.draw(graphics1, 0, 0);
              graphics1.translate(-screen.viewX, -screen.viewY);
              if (screen.animation != null) {
                screen.animation.draw(graphics1);
                if (GameCanvas.instance.frameTick % 2 == 0) {
                  if (screen.animation.getStep() < screen.animation.getCurrentStepCount() - 1) {
                    screen.animation.advanceStep(false);
                  }
                  else if (screen.animLoops <= 1) {
                    screen.animation = null;
                    GameCanvas.instance.world.worldState.finishStep(2);
                  } else {
                    screen.animLoops = ((byte)(screen.animLoops - 1));
                    screen.animation.setStep(0);
                  }
                }
              }
              graphics1.translate(screen.viewX, screen.viewY);
              graphics1.translate(-screen.offsetX, -screen.offsetY);
              screen.drawDebug(graphics1);
              graphics2 = graphics1;
              MapScreen screen2 = screen; 
              if ((GameState.difficulty == 1) && (!screen2.popup.isRunning())) {
                if (screen2.bigMapPositions == null) {
                  String s = TextUtil.readText("/bin/worldname.bin");
                  screen2.worldNames = TextUtil.parseNames(s, "name:", "end", "=", ",");
                  screen2.bigMapPositions = TextUtil.parseShortMatrix(s, "posInBigMap:", "end", "=");
                }

                graphics2.translate(screen2.offsetX, screen2.offsetY);
                graphics2.translate(-screen2.viewX, -screen2.viewY);
                for (int index = 0; (screen2.bigMapPositions != null) && (index < screen2.bigMapPositions.length); index++) {
                  if ((screen2.worldNames == null) || (screen2.worldNames[index] == null)) continue;
                  TextUtil.drawText(graphics2, screen2.worldNames[index], screen2.bigMapPositions[index][0], screen2.bigMapPositions[index][1], 6995957, 1251882, 36);
                }
                graphics2.translate(screen2.viewX, screen2.viewY);
                graphics2.translate(-screen2.offsetX, -screen2.offsetY);
              }
              Graphics graphics3 = graphics1;
              MapScreen screen3 = screen;
              if (Settings.debugView) { 
                if (screen3.worldState != null) {
                  graphics3.translate(screen3.offsetX, screen3.offsetY);
                  graphics3.translate(-screen3.viewX, -screen3.viewY);
                  EventScript lr = screen3.worldState;
                  Graphics graphics4 = graphics3;
                  EventScript lr2 = lr;
                  if (lr.blinkPhase == 0)
                    graphics4.setColor(16711680);
                  else
                    graphics4.setColor(255);
                  if (lr2.blinkTicks < 10) {
                    lr2.blinkTicks++;
                  } else {
                    lr2.blinkTicks = 0;
                    lr2.blinkPhase++;
                    if (lr2.blinkPhase >= 2) lr2.blinkPhase = 0;
                  }
                  for (int index = 0; (lr2.events != null) && (index < lr2.events.length); index++) {
                    if ((lr2.events[index] == null) || (lr2.events[index].kind != 1)) continue;
                    int cx = lr2.events[index].phase[0] + lr2.events[index].phase[2] / 2;
                    int cy = lr2.events[index].phase[1] + lr2.events[index].phase[3] / 2;
                    graphics4.fillRect(cx - 2, cy - 2, 4, 4);
                    graphics4.drawString(lr2.events[index].text, cx, cy, 33);
                  }
                  graphics3.translate(screen3.viewX, screen3.viewY);
                  graphics3.translate(-screen3.offsetX, -screen3.offsetY);
                }

                int color;
                if (screen3.frameIndex == 0) color = 16356926; else
                  color = 0;
                if (screen3.frameTicks < 10) {
                  screen3.frameTicks++;
                } else {
                  screen3.frameTicks = 0;
                  screen3.frameIndex++;
                  if (screen3.frameIndex >= 2) screen3.frameIndex = 0;
                }
                TextUtil.drawText(graphics3, "查看地图中", GameCanvas.instance.width / 2, GameCanvas.instance.height / 2 - TextUtil.lineHeight, 11867911, color, 17);
              }

              short sceneIndex;
              if (((sceneIndex = GameState.indexOfSceneId(GameState.difficulty)) >= 0) && (GameState.sceneNames[sceneIndex] != null) && (!GameState.sceneNames[sceneIndex].equals(""))) {
                TextUtil.drawText(graphics1, GameState.sceneNames[sceneIndex], 1, 1, 16771979, 14375436, 20);
              }

              short teamIndex;
              if ((screen.hasTarget) && (screen.target != null) && ((teamIndex = GameState.indexOfRoleId(screen.target.roleId)) >= 0)) {
                TextUtil.drawText(graphics1, GameState.roleAttackAnims[(teamIndex)], GameCanvas.instance.width - 1, 1, 2383491, 15070975, 24);
              }

              if (screen.worldState.slotType == 2)
                TextUtil.drawText(graphics1, "钓鱼区", GameCanvas.instance.width - 1, 1, 2383491, 15070975, 24);
              else if (screen.worldState.slotType == 3)
                TextUtil.drawText(graphics1, "挖矿区", GameCanvas.instance.width - 1, 1, 2383491, 15070975, 24);
              else if (screen.worldState.slotType == 4) {
                TextUtil.drawText(graphics1, "桂花区", GameCanvas.instance.width - 1, 1, 2383491, 15070975, 24);
              }
              if ((!GameCanvas.instance.dialogShown) && (!screen.dialogOpen) && ((screen.popup == null) || (!screen.popup.isRunning())) && (!screen.worldState.running) && (screen.subMode != (byte) 1)) {
                DrawUtil.drawArrows(graphics1, (byte)1, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
                graphics1.drawImage(ImageLoader.load("/gf/sms.gf"), GameCanvas.instance.width, GameCanvas.instance.height, 40);
              }
            }
            if (screen.subMode == (byte) 1) screen.menuPanel.paint(graphics1);
            if ((screen.dialogOpen) && (screen.dialog != null) && (screen.dialog.active)) screen.dialog.paint(graphics1);
            if (screen.popup != null) {
              screen.popup.paint(graphics1);
            }
            if (screen.sleeping) {
              graphics1.setColor(0);
              graphics1.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
              graphics1.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
              graphics1.setColor(16777215);
              graphics1.drawString("睡了一夜......", GameCanvas.instance.width / 2, GameCanvas.instance.height / 2, 17);
              screen.sleepTimer = ((byte)(screen.sleepTimer - 1));
              if (screen.sleepTimer <= 0) {
                screen.sleeping = false;
                screen.worldState.finishStep(0);
              }
            }
            if ((screen.fadeOut) && (screen.fadeFlash)) {
              graphics1.setColor(16777215);
              graphics1.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
            }
            if ((screen.showingText) && (screen.textMessage != null)) {
              graphics1.setColor(0);
              graphics1.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
              graphics1.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
              graphics1.setColor(16777215);
              String[] lines;
              if ((lines = TextUtil.wrapText(screen.textMessage, GameCanvas.instance.width - 40)) != null) {
                int lineY = GameCanvas.instance.height / 2 - lines.length * TextUtil.lineHeight / 2;
                for (int index = 0; index < lines.length; index++) {
                  graphics1.drawString(lines[index], GameCanvas.instance.width / 2, lineY + index * TextUtil.lineHeight, 17);
                }
              }
              if (System.currentTimeMillis() - screen.textStart >= screen.textDuration) {
                screen.showingText = false;
                screen.textStart = 0L;
                screen.textDuration = 0L;
                screen.textMessage = null;
                screen.worldState.finishStep(0);
              }
            }
            graphics1.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
          }
        }
        else if (screen.state == (byte) 3) {
          graphics1.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
          screen.drawStory(graphics1);
        } else if (screen.state == (byte) 4) {
          if (screen.chapterMenu != null) screen.chapterMenu.drawScene(graphics1);
          if (screen.popup != null) screen.popup.paint(graphics1);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      if (this.overlay != null) this.overlay.update();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  private void drawDebug(Graphics graphics)
  {
    try
    {
      if (Settings.debugDraw) {
        graphics.translate(-this.viewX, -this.viewY);

        graphics.translate(this.offsetX, this.offsetY);
        if (this.tileMap != null) this.tileMap.drawCollisionBoxes(graphics);
        if (this.sprites != null) this.sprites.drawDebug(graphics);
        if (this.effects != null) {
          EffectList effects = this.effects;
          Graphics graphics1 = graphics;
          EffectList laq = effects;
          for (int index = 0; (laq.items != null) && (index < laq.items.length); index++)
          {
            if (laq.items[index] != null) laq.items[index].drawDebug(graphics1);
          }
        }

        if (this.worldState != null) {
          EventScript script = this.worldState;
          Graphics graphics1 = graphics;
          for (int index = 0; (script.events != null) && (index < script.events.length); index++) {
            if (TextUtil.contains(GameState.learnedIds, script.events[index].count)) graphics1.setColor(15597568); else
              graphics1.setColor(16777215);
            graphics1.drawRect(script.events[index].phase[0], script.events[index].phase[1], script.events[index].phase[2], script.events[index].phase[3]);

            graphics1.drawString(String.valueOf(script.events[index].text), script.events[index].phase[0], script.events[index].phase[1], 20);
          }
        }

        graphics.translate(-this.offsetX, -this.offsetY);
        graphics.translate(this.viewX, this.viewY);
        graphics.setColor(16777215);
        int x1 = this.debugX > 0 ? 0 : this.debugX;
        int y1 = this.debugY > 0 ? 0 : this.debugY;
        int x2 = this.debugX > 0 ? this.debugX : 0;
        int y2 = this.debugY > 0 ? this.debugY : 0;
        graphics.translate(-this.viewX, -this.viewY);
        graphics.translate(this.offsetX, this.offsetY);

        graphics.drawRect(x1, y1, x2 - x1, y2 - y1);
        graphics.setColor(0);
        graphics.drawString("(" + x1 + "," + y1 + "," + (x2 - x1) + "," + (y2 - y1) + ")", x1 + 1, y2 + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString("(" + x1 + "," + y1 + "," + (x2 - x1) + "," + (y2 - y1) + ")", x1, y2, 20);
        graphics.translate(-this.offsetX, -this.offsetY);
        graphics.translate(this.viewX, this.viewY);
        graphics.setColor(16711680);
        graphics.drawString("阶段：" + GameState.chapter, 5, GameCanvas.instance.getHeight() / 2, 20);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  protected final void handleKey(int key) {
    if ((!this.encounterPending) && ((this.popup == null) || (!this.popup.isRunning()))) {
      if (Settings.debugView) {
        if (key == 55) {
          Settings.debugView = false;
          return;
        }
        if ((key != 2) && (key != 5) && (key != 1) && (key != 6)) {
          GameCanvas.instance.showDialog("按<1>7键</>取消查看地图状态", (byte)0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
          return;
        }
      }
      else if (this.state == (byte) 2) {
        if (this.subMode == (byte) 1) {
          FloatingText.onKey(key);
          return;
        }
        if (this.subMode == (byte) 2) {
          int keyCode = key;
          if ((GameCanvas.instance.world.battle != null) && (GameCanvas.instance.world.battle.state == (byte) 1))
          {
            if ((GameCanvas.instance.world.battle.players == null) || (GameCanvas.instance.world.battle.playerTurnOrder == null)) return;
            Role role;
            if (GameCanvas.instance.world.battle.phase == (byte) 1) {
              if (GameCanvas.instance.world.battle.menuMode == (byte) 0) {
                int k2 = keyCode;
                role = GameCanvas.instance.world.battle.players[GameCanvas.instance.world.battle.playerTurnOrder[GameCanvas.instance.world.battle.currentPlayer]];
                if ((k2 != KeyMapper.keySoftLeft) && (k2 != 8)) {
                  if (k2 == 1) {
                    if (GameMenu.listIndex > 0) { GameMenu.listIndex--; } else
                      GameMenu.listIndex = ((byte)(GameCanvas.instance.world.battle.actionNames.length - 1));
                    GameCanvas.instance.world.battle.cursorOffset = GameMenu.listIndex;
                  } else if (k2 == 6) {
                    if (GameMenu.listIndex < GameCanvas.instance.world.battle.actionNames.length - 1) { GameMenu.listIndex++; } else
                      GameMenu.listIndex = ((byte)0);
                    GameCanvas.instance.world.battle.cursorOffset = GameMenu.listIndex;
                  } else {
                    if ((k2 == 2) || (k2 == 5)) return;
                    if (k2 == KeyMapper.keySoftRight) {
                      if (GameCanvas.instance.world.battle.currentPlayer <= 0) return;
                      GameCanvas.instance.world.battle.currentPlayer--;
                      GameCanvas.instance.world.battle.actorIndex = GameCanvas.instance.world.battle.playerTurnOrder[GameCanvas.instance.world.battle.currentPlayer];
                      GameCanvas.instance.world.battle.cursorOffset = 0;
                      GameMenu.listIndex = ((byte)0);
                    } else if (k2 == 57) {
                      GameCanvas.instance.world.battle.autoRequested = true;
                      GameCanvas.instance.world.battle.autoBattle = true;
                      for (int index = 0; index < GameCanvas.instance.world.battle.players.length; index++)
                        GameCanvas.instance.world.battle.players[index].actState = 0;
                      GameCanvas.instance.world.battle.startTurn();
                    } else {
                      if (k2 != 49) {
                        if ((k2 == 48) && (Settings.debugDraw)) {
                          if (GameCanvas.instance.world.battle.players != null) {
                            for (int index = 0; index < GameCanvas.instance.world.battle.players.length; index++)
                              GameCanvas.instance.world.battle.players[index].stats[3] = 0;
                          }
                          GameCanvas.instance.world.battle.startTurn();
                        }
                        return;
                      }
                      if (!Settings.debugDraw)
                        return;
                      if (GameCanvas.instance.world.battle.fighters != null) {
                        for (int index = 0; index < GameCanvas.instance.world.battle.fighters.length; index++) {
                          GameCanvas.instance.world.battle.fighters[index].role.stats[0] = 0;
                        }
                      }
                      GameCanvas.instance.world.battle.startTurn();
                    }
                  }
                } else if (role.skipTurns > 0) {
                  if (GameCanvas.instance.world.battle.currentPlayer >= GameCanvas.instance.world.battle.playerTurnOrder.length - 1) {
                    GameCanvas.instance.world.battle.startTurn();
                    return;
                  }
                  GameCanvas.instance.world.battle.currentPlayer++;
                  GameCanvas.instance.world.battle.actorIndex = GameCanvas.instance.world.battle.playerTurnOrder[GameCanvas.instance.world.battle.currentPlayer];
                  GameCanvas.instance.world.battle.cursorOffset = 0;
                  GameMenu.listIndex = ((byte)0);
                } else if (GameCanvas.instance.world.battle.cursorOffset == (byte) 0) {
                  if ((role.targetQueue == null) || (role.targetQueue.length > 1)) role.targetQueue = new byte[] { 10 };
                  if (role.targetQueue[0] < 10) {
                    role.targetQueue[0] = 10;
                    while ((GameCanvas.instance.world.battle.fighters[(role.targetQueue[0] - 10)].role.stats[0] <= 0) && (role.targetQueue[0] - 10 < GameCanvas.instance.world.battle.enemyCount - 1)) {
                      role.targetQueue[0]++;
                    }
                  }

                  GameCanvas.instance.world.battle.menuMode = 1;
                } else if (GameCanvas.instance.world.battle.cursorOffset == (byte) 1) {
                  GameCanvas.instance.world.battle.skillSelection = ((byte)0);
                  GameCanvas.instance.world.battle.openSkillMenu();
                  GameCanvas.instance.world.battle.menuMode = 2;
                } else if (GameCanvas.instance.world.battle.cursorOffset == (byte) 2) {
                  GameCanvas.instance.world.battle.openItemMenu();
                  GameCanvas.instance.world.battle.menuMode = 4;
                } else if (GameCanvas.instance.world.battle.cursorOffset == (byte) 4) {
                  int escaped = 0; String message = null;
                  if (GameCanvas.instance.world.worldState.mustLose) {
                    GameCanvas.instance.showText("逃跑无效", true);
                  } else {
                    if (GameCanvas.instance.world.battle.skipAnimation) {
                      escaped = 0;
                      message = "逃跑无效";
                    } else {
                      int totalSpeed = 0; int totalLuck = 0;
                      for (int index = 0; index < GameCanvas.instance.world.battle.players.length; index++)
                        totalSpeed += GameCanvas.instance.world.battle.players[index].getSpeed();
                      int avgSpeed = totalSpeed / GameCanvas.instance.world.battle.players.length;
                      for (int index = 0; (GameCanvas.instance.world.battle.fighters != null) && (index < GameCanvas.instance.world.battle.fighters.length); index++)
                        totalLuck += GameCanvas.instance.world.battle.fighters[index].role.stats[6];
                      int avgLuck;
                      if (avgSpeed >= totalLuck / GameCanvas.instance.world.battle.fighters.length) avgLuck = 66; else
                        avgLuck = 33;
                      int roll;
                      if (((roll = Math.abs(GameCanvas.random.nextInt()) % 100) <= avgLuck) && (!GameCanvas.instance.world.battle.skipAnimation))
                        escaped = 1;
                      else {
                        message = "逃跑失败";
                      }
                    }
                    if (escaped != 0) {
                      GameCanvas.instance.world.battle.endBattle();
                      GameCanvas.instance.world.worldState.resultId = 0;
                      GameCanvas.instance.world.finishBattle();
                      GameMenu.resetList();
                      return;
                    }
                    for (int index = 0; index < GameCanvas.instance.world.battle.players.length; index++)
                      if (role.roleId == GameCanvas.instance.world.battle.players[index].roleId)
                        GameCanvas.instance.world.battle.players[index].actState = 3;
                      else
                        GameCanvas.instance.world.battle.players[index].actState = 0;
                    GameCanvas.instance.showText(message, true);
                    GameCanvas.instance.world.battle.startTurn();
                  }
                } else { if (GameCanvas.instance.world.battle.cursorOffset != (byte) 3) return;
                  if (GameCanvas.instance.world.worldState.storyBattle)
                  {
                    GameCanvas.instance.showDialog("抱歉，此战斗不能进商店", (byte)0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                  } else {
                    GameCanvas.instance.world.battle.openSubMenu(4);
                  }
                }
              }
              else if (GameCanvas.instance.world.battle.menuMode == (byte) 1) {
                int k2 = keyCode;
                role = GameCanvas.instance.world.battle.players[GameCanvas.instance.world.battle.playerTurnOrder[GameCanvas.instance.world.battle.currentPlayer]];
                if ((k2 != KeyMapper.keySoftLeft) && (k2 != 8)) {
                  if (k2 == 1) {
                    role.targetQueue[0]--;
                    if (role.targetQueue[0] < 10) role.targetQueue[0] = ((byte)(10 + GameCanvas.instance.world.battle.enemyCount - 1));
                    while (GameCanvas.instance.world.battle.fighters[(role.targetQueue[0] - 10)].role.stats[0] <= 0) {
                      role.targetQueue[0]--;
                      if (role.targetQueue[0] < 10) role.targetQueue[0] = ((byte)(10 + GameCanvas.instance.world.battle.enemyCount - 1));
                    }
                    return;
                  }
                  if (k2 == 6) {
                    role.targetQueue[0]++;
                    if (role.targetQueue[0] - 10 > GameCanvas.instance.world.battle.enemyCount - 1) role.targetQueue[0] = 10;
                    while (GameCanvas.instance.world.battle.fighters[(role.targetQueue[0] - 10)].role.stats[0] <= 0) {
                      role.targetQueue[0]++;
                      if (role.targetQueue[0] - 10 > GameCanvas.instance.world.battle.enemyCount - 1) role.targetQueue[0] = 10;
                    }
                    return;
                  }
                  if (k2 == KeyMapper.keySoftRight) {
                    GameCanvas.instance.world.battle.menuMode = ((byte)0);
                  }
                  return;
                }
                role.actState = ((byte)0);
                GameCanvas.instance.world.battle.attack();
              } else {
                if (GameCanvas.instance.world.battle.menuMode == (byte) 2) {
                  int k2 = keyCode;
                  if ((role = GameCanvas.instance.world.battle.players[GameCanvas.instance.world.battle.playerTurnOrder[GameCanvas.instance.world.battle.currentPlayer]]).skillBooks != null) {
                    if ((k2 != KeyMapper.keySoftLeft) && (k2 != 8)) {
                      if (k2 == 1) {
                        GameCanvas.instance.world.battle.skillMenu.moveUp(true);
                        GameCanvas.instance.world.battle.skillSelection = ((byte)GameCanvas.instance.world.battle.skillMenu.selectedIndex);
                      } else if (k2 == 6) {
                        GameCanvas.instance.world.battle.skillMenu.moveDown(true);
                        GameCanvas.instance.world.battle.skillSelection = ((byte)GameCanvas.instance.world.battle.skillMenu.selectedIndex);
                      } else if (k2 == 2) {
                        GameCanvas.instance.world.battle.skillMenu.moveLeft(true);
                        GameCanvas.instance.world.battle.skillSelection = ((byte)GameCanvas.instance.world.battle.skillMenu.selectedIndex);
                      } else if (k2 == 5) {
                        GameCanvas.instance.world.battle.skillMenu.moveRight(true);
                        GameCanvas.instance.world.battle.skillSelection = ((byte)GameCanvas.instance.world.battle.skillMenu.selectedIndex);
                      }
                    } else {
                      GameCanvas.instance.world.battle.skillSelection = ((byte)GameCanvas.instance.world.battle.skillMenu.selectedIndex);
                      if (role.skillBooks[GameCanvas.instance.world.battle.skillSelection].tier > 0) {
                        GameCanvas.instance.showText("该技能冷冻" + role.skillBooks[GameCanvas.instance.world.battle.skillSelection].tier + "回合", true);
                        return;
                      }
                      short cost = BattleScreen.getSkillCost(role, role.skillBooks[GameCanvas.instance.world.battle.skillSelection]);

                      boolean enough;
                      if (!(enough = ((role.stats[5] >= cost) && (role.stats[5] > 0)))) {
                        GameCanvas.instance.showText("MP不够", true);
                      }
                      if (enough) {
                        role.selectedSkill = ((short)GameCanvas.instance.world.battle.skillSelection);
                        short skillIndex;
                        if ((skillIndex = Skill.indexOf(role.skillBooks[role.selectedSkill].skillId)) >= 0) {
                          if (Skill.levelReqs[skillIndex] == (byte) 2) {
                            if (role.skillBooks[role.selectedSkill].shieldFlag == (byte) 1) {
                              role.targetQueue = new byte[] { 10 };
                              while ((GameCanvas.instance.world.battle.fighters[(role.targetQueue[0] - 10)].role.stats[0] <= 0) && (role.targetQueue[0] - 10 < GameCanvas.instance.world.battle.enemyCount - 1)) {
                                role.targetQueue[0]++;
                              }
                            } else {
                              role.targetQueue = GameCanvas.instance.world.battle.getTargets();
                            }
                            GameCanvas.instance.world.battle.menuMode = 3;
                          } else if (Skill.levelReqs[skillIndex] == (byte) 1) {
                            if (role.skillBooks[role.selectedSkill].shieldFlag == (byte) 1) {
                              role.targetQueue = new byte[1];
                              role.targetQueue[0] = GameCanvas.instance.world.battle.playerTurnOrder[GameCanvas.instance.world.battle.currentPlayer];
                            } else {
                              role.targetQueue = new byte[GameCanvas.instance.world.battle.players.length];
                              for (int index = 0; index < GameCanvas.instance.world.battle.players.length; index++)
                                role.targetQueue[index] = ((byte)index);
                            }
                            GameCanvas.instance.world.battle.menuMode = 3;
                          }
                        }
                      }
                    }
                  }
                  if (k2 == KeyMapper.keySoftRight) {
                    GameCanvas.instance.world.battle.menuMode = ((byte)0);
                    GameCanvas.instance.world.battle.skillSelection = ((byte)0);
                  }
                  return;
                }
                if (GameCanvas.instance.world.battle.menuMode == (byte) 3)
                {
                  BattleInput.handleTargetKey(keyCode);
                  return;
                }
                if (GameCanvas.instance.world.battle.menuMode == (byte) 4)
                {
                  BattleInput.handleItemKey(keyCode);
                  return;
                }
                if (GameCanvas.instance.world.battle.menuMode == (byte) 5)
                {
                  BattleInput.handleExtraKey(keyCode);
                  return;
                }
                if ((GameCanvas.instance.world.battle.menuMode == (byte) 6) && (GameCanvas.instance.world.tradeMenu != null))
                {
                  GameCanvas.instance.world.tradeMenu.handleKey(keyCode);
                  return;
                }
              }
            } else {
              if ((GameCanvas.instance.world.battle.phase == (byte) 2) || (GameCanvas.instance.world.battle.phase == (byte) 3)) {
                GameCanvas.instance.world.battle.autoRequested = false;
                GameCanvas.instance.world.battle.cursorOffset = ((byte)0);
                GameMenu.listIndex = ((byte)0);
                return;
              }
              if ((GameCanvas.instance.world.battle.phase == (byte) 4) || (GameCanvas.instance.world.battle.phase == (byte) 5)) {
                if ((keyCode == KeyMapper.keySoftLeft) || (keyCode == 8)) {
                  if ((GameCanvas.instance.world.battle.pages != null) && ((GameCanvas.instance.world.battle.pages == null)
                      || (GameCanvas.instance.world.battle.pageIndex != GameCanvas.instance.world.battle.pages.length - 1)
                      || (GameCanvas.instance.world.battle.lineIndex != GameCanvas.instance.world.battle.linesPerPage - 1))) {
                    if (GameCanvas.instance.world.battle.lineIndex == GameCanvas.instance.world.battle.linesPerPage - 1) {
                      GameCanvas.instance.world.battle.pageIndex++;
                      GameCanvas.instance.world.battle.lineIndex = 0;
                    } else {
                      GameCanvas.instance.world.battle.lineIndex++;
                    }
                  } else if (GameCanvas.instance.world.battle.phase == (byte) 4) {
                    GameCanvas.instance.world.worldState.resultId = 1;
                    GameCanvas.instance.world.finishBattle();
                    GameCanvas.instance.world.worldState.finishStep(0);
                  } else if (GameCanvas.instance.world.battle.phase == (byte) 5) {
                    GameCanvas.instance.world.worldState.resultId = -1;
                    if ((!GameCanvas.instance.world.battle.skipAnimation) && (!GameCanvas.instance.world.worldState.mustLose)) {
                      selectedIndex = GameState.liveBackPos;
                      GameState.difficulty = (byte) GameState.liveBackScene;
                      GameCanvas.instance.world.finishBattle();
                      if (!Settings.instantLoad) {
                        GameCanvas.instance.world.startLoading();
                      }
                    } else {
                      GameCanvas.instance.world.finishBattle();
                    }
                    GameCanvas.instance.world.worldState.finishStep(0);
                  }
                }
                GameMenu.resetList();
              }
            }
          }
          return;
        }
        if (this.subMode == (byte) 5) {
          if ((key != 8) && (key != KeyMapper.keySoftLeft)) {
            if (key == 1) {
              if (--GameMenu.listIndex < 0) {
                GameMenu.listIndex = ((byte)(this.menuItems.length - 1));
                return;
              }
            } else if (key == 6) {
              if (++GameMenu.listIndex > this.menuItems.length - 1) {
                GameMenu.listIndex = ((byte)0);
                return;
              }
            } else if (key == KeyMapper.keySoftRight) {
              GameCanvas.instance.world.resetNpcs();
              GameCanvas.instance.world.resumeMap();
              GameMenu.resetList();
              return;
            }
          } else {
            if (Settings.instantLoad) {
              this.subMode = ((byte)0);
              unloadMap();
              clearPartySprites();
            } else {
              this.tileMap.releaseImages();
              if (Settings.gcOnSwitch) {
                try {
                  System.gc();
                  Thread.sleep(200L);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
              }
            }
            if (this.menuItems[GameMenu.listIndex].equals("\u8d85\u503c\u670d\u52a1")) {
              this.shopMenu = new ShopScreen();
              this.shopMenu.shopType = 1;
              this.shopMenu.loadConfig("/bin/smsmenu.bin");
              this.subMode = ((byte)6);
              return;
            }
            if (this.menuItems[GameMenu.listIndex].equals("\u968f\u8eab\u5546\u5e97")) {
              this.shopMenu = new ShopScreen();
              this.shopMenu.shopType = 2;
              this.shopMenu.loadConfig("/bin/buybymoney.bin");
              this.subMode = ((byte)6);
              return;
            }
            if (this.menuItems[GameMenu.listIndex].equals("\u793c\u5305\u5956\u52b1")) {
              this.giftMenu = new RewardMenu();
              this.giftMenu.load();
              this.subMode = ((byte)7);
              return;
            }
          }
        } else {
          if (this.subMode == (byte) 6) {
            this.shopMenu.handleKey(key);
            return;
          }
          if (this.subMode != (byte) 7) {
            if (this.subMode == (byte) 3) {
              this.tradeMenu.handleKey(key);
              return;
            }
            if (this.subMode == (byte) 4) {
              this.upgradeMenu.onKey(key);
              return;
            }
            KeyHandler.onKeyPressed(key);
            return;
          }
          if (this.giftMenu != null) {
            this.giftMenu.handleKey(key);
            return;
          }
        }
      } else if (this.state == (byte) 3) {
        if (!this.storyDone) {
          this.scrollStep = ((byte)2);
          return;
        }
        if (this.menuChoice == (byte) 1) {
          GameCanvas.state = 0;
          this.backImage = null;
          this.state = ((byte)0);
          GameState.resetState();
          Main.self.showCover();
          return;
        }
        if (this.menuChoice == (byte) 2) {
          GameCanvas.state = 5;
          this.state = ((byte)2);
          this.subMode = ((byte)0);
          this.backImage = null;
          return;
        }
      } else if ((this.state == (byte) 4) && (this.chapterMenu != null)) {
        Chapter chapter = this.chapterMenu;
        int keyCode = key;
        if ((GameCanvas.instance.world.chapterMenu != null) && (chapter.contentShowType != 0) && (chapter.contentShowType == 1) && (chapter.lines != null) && (chapter.contentRect != null)) {
          if (keyCode == 8) {
            if (chapter.textY < chapter.contentRect[1] - chapter.lines.length * TextUtil.lineHeight) {
              chapter.advance();
              return;
            }
          } else if (keyCode == KeyMapper.keySoftRight) {
            chapter.advance();
          }
        }
      }
    }
  }

  private BoxItem findNearbyBox(Role role) {
    try {
      short[] rect = role.getAttackBox();
      for (int index = 0; (rect != null) && (this.sprites.objects != null) && (index < this.sprites.objects.length); index++) {
        short[] rect1;
        if ((this.sprites.objects[index] == null) || (role == this.sprites.objects[index]) || (this.sprites.objects[index].objectType != 12) || 
          ((rect1 = this.sprites.objects[index].getHitBoxes(1)) == null)) continue;
        rect1[0] = ((short)(rect1[0] - 5));
        rect1[1] = ((short)(rect1[1] - 5));
        rect1[2] = ((short)(rect1[2] + 10));
        rect1[3] = ((short)(rect1[3] + 10));
        if ((TextUtil.rectsOverlap(rect[0], rect[1], rect[2], rect[3], rect1[0], rect1[1], rect1[2], rect1[3])) && 
          (((BoxItem)this.sprites.objects[index]).opened == 0)) return (BoxItem)this.sprites.objects[index];

      }

      return null;
    }
    catch (Exception localException)
    {
      localException.printStackTrace(); }
    return null;
  }

  private Role findNearbyNpc(Role role)
  {
    try
    {
      short[] rect = role.getAttackBox();
      for (int index = 0; (rect != null) && (this.sprites.objects != null) && (index < this.sprites.objects.length); index++) {
        short[] rect1;
        if ((this.sprites.objects[index] == null) || (role == this.sprites.objects[index]) || (this.sprites.objects[index].objectType != 1) || (((Role)this.sprites.objects[index]).behavior != 2) || 
          ((rect1 = this.sprites.objects[index].getHitBoxes(1)) == null)) continue;
        rect1[0] = ((short)(rect1[0] - 5));
        rect1[1] = ((short)(rect1[1] - 5));
        rect1[2] = ((short)(rect1[2] + 10));
        rect1[3] = ((short)(rect1[3] + 10));
        if (TextUtil.rectsOverlap(rect[0], rect[1], rect[2], rect[3], rect1[0], rect1[1], rect1[2], rect1[3])) return (Role)this.sprites.objects[index];

      }

      return null;
    }
    catch (Exception localException)
    {
      localException.printStackTrace(); }
    return null;
  }

  public final void showDialog(String[] lines, int start)
  {
    if (this.dialog == null) this.dialog = new PagedTextView();
    Vector vector = new Vector();
    String[] text = null;
    for (int index = start; index < lines.length; index++) {
      vector.addElement(lines[index]);
    }
    if (vector.size() > 0) {
      text = new String[vector.size()];
      vector.copyInto(text);
    }
    this.dialog.parentMenu = this.worldState.currentEvent.role;
    this.dialog.entries = text;
    this.dialog.entryIndex = 0;
    faceSpeaker();
    this.dialog.loadEntry();
    this.dialog.active = true;
    this.dialogOpen = true;
  }

  public final void closeDialog()
  {
    if (this.dialog != null) {
      this.dialog.reset();
      this.dialog = null;
    }
    this.target = null;
    KeyHandler.role = null;
    this.hasTarget = false;
    this.dialogOpen = false;
    if (Settings.gcOnSwitch)
      try {
        System.gc();
        Thread.sleep(200L);
      }
      catch (InterruptedException localInterruptedException)
      {
        localInterruptedException.printStackTrace();
      }
  }

  public final void faceSpeaker()
  {
    if ((this.worldState.currentEvent != null) && (this.worldState.currentEvent.role != null)) {
      this.worldState.currentEvent.role.stopRandomWalk();
      if (this.worldState.currentEvent.role.behavior <= (byte) 2) {
        this.worldState.currentEvent.role.lastDirection = this.worldState.currentEvent.role.direction;
        int dy = GameState.partyRoles[0].y - this.worldState.currentEvent.role.y;
        int dx = GameState.partyRoles[0].x - this.worldState.currentEvent.role.x;
        if (Math.abs(dy) > Math.abs(dx)) {
          if (dy < 0) this.worldState.currentEvent.role.setDirection(1); else
            this.worldState.currentEvent.role.setDirection(0); 
        }
        else if (dx < 0) this.worldState.currentEvent.role.setDirection(2); else
          this.worldState.currentEvent.role.setDirection(3);
      }
    }
  }

  public final void startBattleFromArgs(String[] params, int start)
  {
    byte[] bs = new byte[params.length - start];
    for (int index = 0; index < bs.length; index++)
      bs[index] = TextUtil.parseByte(params[(index + start)]);
    startBattle(bs);
  }

  public final void startBattle(byte[] params) {
    this.encounterPending = true;
    this.pendingEvents = params;
    this.fadeTimer = 5;
    this.fadeOut = true;
  }

  public final void finishBattle()
  {
    GameCanvas.instance.pressedKeys = null;
    if (GameCanvas.instance.world.worldState.resultId == -1) {
      GameState.partyRoles[0].stopped = false;
      GameState.partyRoles[0].blocked = false;
      GameState.partyRoles[0].holdPos = false;
      autoMove = false;
    }
    if ((this.worldState.mustLose) || (this.worldState.storyBattle)) {
      for (int index = 0; index < GameState.partyRoles.length; index++)
        if (GameState.partyRoles[index].present) {
          GameState.partyRoles[index].stats[3] = GameState.partyRoles[index].getMaxHp();
          GameState.partyRoles[index].stats[5] = GameState.partyRoles[index].getMaxMp();
        }
      if (this.worldState.mustLose) this.worldState.mustLose = false;
      if (this.worldState.storyBattle) this.worldState.storyBattle = false;
    }
    for (int index = 0; index < GameState.partyRoles.length; index++)
      if ((GameState.partyRoles[index].present) && 
        (GameState.partyRoles[index].stats[3] <= 0)) GameState.partyRoles[index].stats[3] = 20;

    this.battle.release();
    this.battle = null;
    if (GameState.partyRoles[0].stopped) {
      for (int index = 0; index < GameState.partyRoles.length; index++) {
        if (index != 0) GameState.partyRoles[index].visible = false;
      }
    }
    resumeMap();
  }

  public final void removeRole(int index) {
    if (!TextUtil.contains(GameState.roleSkillIds, index)) GameState.roleSkillIds = TextUtil.append(GameState.roleSkillIds, index);

    Role role;
    if ((role = findRole(index)) != null) {
      this.bubbleTarget = role;
      this.bubbleTimer = ((byte)10);
      this.showBubble = true;
    } else {
      this.worldState.finishStep(0);
    }
  }

  public final void resetNpcs() {
    for (int index = 0; (this.sprites != null) && (this.sprites.objects != null) && (index < this.sprites.objects.length); index++) {
      if ((this.sprites.objects[index] == null) || (this.sprites.objects[index].objectType != 1)) continue;
      if (((Role)this.sprites.objects[index]).behavior == 2) {
        if (!TextUtil.contains(GameState.partyIds, ((Role)this.sprites.objects[index]).roleId)) ((Role)this.sprites.objects[index]).startRandomWalk();
      } else if (((Role)this.sprites.objects[index]).behavior == 3) ((Role)this.sprites.objects[index]).startRandomWalk();

    }
  }

  public final void openCraftPanel(String menuName, int itemType) {
    if (Settings.instantLoad) {
      this.subMode = ((byte)0);
      unloadMap();
      clearPartySprites();
    } else {
      this.tileMap.releaseImages();
    }
    if (Settings.gcOnSwitch)
      try {
        System.gc();
        Thread.sleep(200L);
      }
      catch (InterruptedException localInterruptedException)
      {
        localInterruptedException.printStackTrace();
      }
    this.upgradeMenu = new CraftPanel();
    if (menuName.equals("升级装备")) {
      this.upgradeMenu.slotType = ((byte)(itemType - 1));
      if (this.upgradeMenu.slotType == 0) this.upgradeMenu.materialType = ((byte)0); else
        if ((this.upgradeMenu.slotType > 0) && (this.upgradeMenu.slotType <= 3)) this.upgradeMenu.materialType = ((byte)1); else
          if ((this.upgradeMenu.slotType >= 4) && (this.upgradeMenu.slotType <= 7)) this.upgradeMenu.materialType = ((byte)2);
    }
    CraftPanel upgrade = this.upgradeMenu;
    TextUtil.cache.clear();
    GameState.loadItemTables();
    upgrade.refresh();
    upgrade.mode = ((byte)1);
    this.subMode = ((byte)4);
  }

  public final void openShopPanel(String menuName, int menuType) {
    if (Settings.instantLoad) {
      this.subMode = ((byte)0);
      unloadMap();
      clearPartySprites();
    } else {
      this.tileMap.releaseImages();
    }
    if (Settings.gcOnSwitch)
      try {
        System.gc();
        Thread.sleep(200L);
      }
      catch (InterruptedException localInterruptedException)
      {
        localInterruptedException.printStackTrace();
      }
    this.tradeMenu = new ShopPanel();
    this.tradeMenu.category = ((byte)menuType);
    if (menuName.equals("买道具")) this.tradeMenu.mode = ((byte)1); else
      if (menuName.equals("卖道具")) this.tradeMenu.mode = ((byte)2); else
        if (menuName.equals("买装备")) this.tradeMenu.mode = ((byte)3); else
          if (menuName.equals("卖装备")) this.tradeMenu.mode = ((byte)4);
    this.tradeMenu.init();
    this.subMode = ((byte)3);
  }

  public final void loadStory()
  {
    String s = TextUtil.readText("/bin/story.bin");
    this.storyText = TextUtil.extractSection(s, "end" + this.storyIndex + "Story:", "end" + this.storyIndex + "StoryEnd");
    String back = TextUtil.getString(s, "end" + this.storyIndex + "Back");
    if ((back != null) && (!back.equals(""))) this.backImage = ImageLoader.load(back);
    this.storyMargin = 15;
    this.storyLines = TextUtil.wrapText(this.storyText, "\r\n", GameCanvas.instance.width - (this.storyMargin << 1));
    this.storyText = null;
    this.storyY = (GameCanvas.instance.height + 5);
    this.storyDone = false;
    this.scrollStep = 1;
  }

  private void drawStory(Graphics graphics) {
    int imageBottom = 0; int clipH = GameCanvas.instance.height;
    if (this.backImage != null) {
      graphics.drawImage(this.backImage, GameCanvas.instance.width / 2, 0, 17);
      imageBottom = this.backImage.getHeight();
      clipH = GameCanvas.instance.height - this.backImage.getHeight();
    }
    graphics.setClip(0, imageBottom + 10, GameCanvas.instance.width, clipH);
    for (int index = 0; (this.storyLines != null) && (index < this.storyLines.length); index++) {
      TextUtil.drawText(graphics, this.storyLines[index], this.storyMargin, this.storyY + TextUtil.lineHeight * index, 0, 16777215, 36);
    }
    graphics.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
    if (!this.storyDone) {
      if (GameCanvas.instance.frameTick % 2 == 0)
      {
        if (this.storyY + TextUtil.lineHeight * this.storyLines.length > imageBottom - 10) {
          this.storyY -= this.scrollStep;
        } else {
          this.storyDone = true;
          this.storyLines = null;
        }
      }
    }
    else TextUtil.drawText(graphics, "按任意键返回", GameCanvas.instance.width / 2, GameCanvas.instance.height - TextUtil.lineHeight, 16771409, 2171169, 33);
  }

  public final void showChapter(byte chapterId)
  {
    GameCanvas.instance.world.chapterMenu = new Chapter();
    if (GameCanvas.instance.world.chapterMenu.loadChapter("/bin/chapter.bin", chapterId)) {
      playTransition((byte)0);
      GameCanvas.instance.world.state = ((byte)4);
    } else {
      GameCanvas.instance.world.chapterMenu = null;
    }
  }

  public final void playTransition(byte mode) {
    if (this.popup != null) {
      int index = Math.abs(GameCanvas.random.nextInt()) % TransitionEffect.BLOCKS;
      if (mode == (byte) 0) {
        this.popup.setType(index);
        this.popup.start();
      } else if (mode == (byte) 1) {
        this.popup.setType(index);
        this.popup.finish();
      }
    }
  }

  public final Role findRole(int index) {
    Role role = null;
    for (int index1 = 0; index1 < this.sprites.objects.length; index1++)
      if ((this.sprites.objects[index1] != null) && (this.sprites.objects[index1].objectType == 1) && 
        ((((Role)this.sprites.objects[index1]).behavior == 1) || (((Role)this.sprites.objects[index1]).behavior == 2)) && (((Role)this.sprites.objects[index1]).roleId == index)) {
        role = (Role)this.sprites.objects[index1];
      }
    if (role == null) role = (Role)GameCanvas.instance.world.effects.findById(index);
    return role;
  }

  public static void showPayment(int itemType, String message)
  {
    if (GameCanvas.instance.world.shopMenu == null) {
      GameCanvas.instance.world.shopMenu = new ShopScreen();
    }
    GameCanvas.instance.world.shopMenu.itemType = ((byte)itemType);
    GameCanvas.instance.world.shopMenu.state = ((byte)6);
    StringBuffer buffer;
    (buffer = new StringBuffer()).append(message);
    if ((ShopScreen.spentTotal >= Config.maxPayTotal) && (Config.maxPayTotal > 0))
      buffer.append("#注：您已消费到" + Config.maxPayTotal + "元，现在所有的计费点都是免费的，谢谢支持！");
    else if (Config.smsMsg != null) {
      buffer.append("#" + Config.smsMsg);
    }
    GameCanvas.instance.world.shopMenu.pendingText = buffer.toString();
    GameCanvas.instance.world.subMode = ((byte)6);
  }

  private static void idleParty() {
    if (autoMove) {
      if (!GameState.partyRoles[0].stopped) {
        if (GameState.partyRoles[0].direction < (byte) 4)
          GameState.partyRoles[0].setDirection(GameState.partyRoles[0].direction + 4);
        else {
          GameState.partyRoles[0].setDirection(GameState.partyRoles[0].direction);
        }
      }
      if (GameCanvas.instance.frameTick % GameState.healInterval == 0)
        GameState.partyRoles[0].advance(true);
    } else {
      for (int index = 0; (GameState.partyRoles != null) && (index < GameState.partyRoles.length); index++) {
        if (GameState.partyRoles[index].direction == (byte) 0)
          GameState.partyRoles[index].setDirection(4);
        else if (GameState.partyRoles[index].direction == (byte) 1)
          GameState.partyRoles[index].setDirection(5);
        else if (GameState.partyRoles[index].direction == (byte) 2)
          GameState.partyRoles[index].setDirection(6);
        else if (GameState.partyRoles[index].direction == (byte) 3) {
          GameState.partyRoles[index].setDirection(7);
        }
        if (GameCanvas.instance.frameTick % GameState.healInterval == 0)
          GameState.partyRoles[index].advance(true);
      }
    }
  }
}
