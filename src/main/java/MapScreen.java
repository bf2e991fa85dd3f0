/*
 * Runs the overworld screen of the game: it loads a scene's tile map, scripted roles, party,
 * treasure boxes and event script, and then each paint call both advances the map logic and draws
 * whichever view the state and subMode fields select. While loading, loadMap reports progress
 * through loadingScreen.targetProgress, so startLoading must create the LoadingTask before a load
 * runs. On the map, paint eases the camera, finds the nearby NPC and box, matches event areas,
 * animates sprites, moves the leader from held keys and runs the flash that leads into a
 * BattleScreen. handleKey sends each key press to the battle menus, shop and gift screens, story
 * scroll or chapter page for the current mode. Most shared data lives in static GameState and
 * Settings fields and in GameCanvas.instance.world.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all per-scene map objects and the flags that scripted steps wait on (canMove, showBubble,
 * sleeping, showingText, animation); each of these ends by calling worldState.finishStep so the
 * event script can go on.
 */
public final class MapScreen
{
  public String battleBackground;
  public String[] battleDecorNames;
  public short[][] battleDecorPositions;
  public byte scale = (byte) 1;
  /**
   * Top-level view selected in paint and handleKey: 1 draws the loading screen, 2 the map and its
   * sub-screens, 3 the scrolling story text and 4 the chapter page; handleKey sets it to 0 when
   * the story ends with a return to the cover.
   */
  byte state;
  /**
   * Sub-screen while state is 2: 0 free map, 1 menu panel, 2 battle, 3 trade panel, 4 craft panel,
   * 5 extras list, 6 shop screen and 7 gift menu.
   */
  byte subMode;
  private int backgroundColor;
  String[] menuItems;
  boolean dialogOpen;
  GameMenu menuPanel;
  BattleScreen battle;
  boolean fadeOut;
  /**
   * Counts down once every second frame while fadeOut is set; startBattle starts it at 5, so the
   * flash lasts five ticks before the battle is built.
   */
  private byte fadeTimer;
  /**
   * Enemy list handed to the next BattleScreen; a non-null value also marks that battle as
   * scripted.
   */
  private byte[] pendingEnemyTypes;
  public byte[] enemyIds;
  public byte enemyCount;
  boolean encounterPending;
  PagedTextView dialog;
  Chapter chapterMenu;
  AnimatedSprite emoteSprite;
  Role target;
  boolean hasTarget;
  short mapWidth;
  short mapHeight;
  short viewX;
  short viewY;
  /**
   * Pixels by which the map is shifted right or down to centre it when it is smaller than the
   * screen; 0 otherwise.
   */
  byte offsetX;
  byte offsetY;
  TileMap sprites;
  EffectList effects;
  TileMap2 tileMap;
  String currentMapFile;
  LoadingTask loadingScreen;
  boolean shaking;
  private byte shakeOffset;
  /**
   * Set when the same map file is entered again with no selected entry point; the party then keeps
   * its position and the existing event script is kept.
   */
  private boolean skipSpriteLoad;
  /**
   * One-based index into the posDir entries of the leader's role record that picks where the party
   * appears; loadMap resets it to -1 after every load, and values of 0 or below fall back to the
   * default position.
   */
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
  /**
   * Milliseconds a full-screen text message stays up, counted from textStart; paint sets it to 0
   * when the message closes.
   */
  long textDuration = 1500L;
  long textStart;
  byte storyIndex;
  byte menuChoice;
  private Image backImage;
  private String storyText;
  private String[] storyLines;
  /**
   * Pixels the story text moves up per step; a key press during the scroll raises it from 1 to 2.
   */
  private byte scrollStep = (byte) 1;
  private int storyMargin;
  private int storyY;
  private boolean storyDone;
  private String[] worldNames;
  private short[][] bigMapPositions;
  boolean positionSet;
  /**
   * How the camera target is chosen while positionSet is true: 0 aims at startX/startY, 1 aims at
   * the focused role.
   */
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
  /**
   * When set, idle frames only touch the party leader and keep its current facing instead of
   * switching every member to its standing direction.
   */
  static boolean autoMove = false;
  private short focusRoleId;
  /**
   * Start request read by the next loadMap: element 0 is 0 for a fixed point (elements 1 and 2 are
   * x and y) or 1 for a role to focus (element 1 is its id); it is cleared once used.
   */
  short[] pendingStart;
  /**
   * Corner of the measuring rectangle that drawDebug draws from the origin; negative values extend
   * it left or up.
   */
  int debugX;
  int debugY;

  /**
   * The state is set to 1 before the task starts, so paint shows the loading screen from the first
   * frame the task is running.
   */
  public final void startLoading()
  {
    this.loadingScreen = new LoadingTask();
    this.state = (byte) 1;
    this.loadingScreen.start();
  }

  /**
   * Builds a whole scene in a fixed order: free the previous map, load the tile map, measure and
   * centre it, load buildings, roles and boxes into the sprite layer, load the event script, start
   * NPC walks, pick the camera start and clamp it. Any exception is printed and the load stops
   * where it failed. It writes loadingScreen.targetProgress, so loadingScreen must already exist.
   */
  public final void loadMap()
  {
    try
    {
      unloadMap();
      positionSet = false;

      // The emote sprite is created only once and only when emotion texts exist; it starts hidden.
      if (GameState.emotionTexts != null && this.emoteSprite == null) {
        emoteSprite = new AnimatedSprite();
        emoteSprite.loadSet("/av/public/em.av");
        emoteSprite.visible = false;
      }

      this.viewX = ((short)0);
      this.viewY = ((short)0);

      short sceneIndex;
      // A scene id missing from GameState leaves the screen empty, because unloadMap has already
      // dropped the old map.
      if ((sceneIndex = GameState.indexOfSceneId(GameState.currentSceneId)) < 0) return;

      String mapPath = "/map/" + GameState.sceneMaps[sceneIndex];
      // An existing TileMap2 is reset and reused; with gcOnSwitch the thread also pauses 200 ms
      // after asking for garbage collection, so the old tiles can be freed before the new ones
      // load.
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
      this.tileMap.load(mapPath, "/map/pictures");
      this.skipSpriteLoad = false;

      // Re-entering the same map file with no chosen entry point keeps the party in place and the
      // event script as it was; the file name is compared before currentMapFile is overwritten
      // with the new one.
      if ((this.currentMapFile != null) && (this.currentMapFile.equals(GameState.sceneMaps[sceneIndex])) && (selectedIndex < 0))
        this.skipSpriteLoad = true;
      this.currentMapFile = GameState.sceneMaps[sceneIndex];
      this.loadingScreen.targetProgress = 40;

      this.mapWidth = this.tileMap.getMapWidth();
      this.mapHeight = this.tileMap.getMapHeight();
      this.offsetX = ((byte)0);
      // Example: with a 240-pixel-wide screen and a 200-pixel map, (240 - 200) >> 1 gives an
      // offset of 20. The shift binds after the subtraction, so the whole difference is halved.
      if (this.mapWidth < GameCanvas.instance.width)
        this.offsetX = ((byte)(GameCanvas.instance.width - this.mapWidth >> 1));
      this.offsetY = ((byte)0);
      if (this.mapHeight < GameCanvas.instance.height)
        this.offsetY = ((byte)(GameCanvas.instance.height - this.mapHeight >> 1));
      this.loadingScreen.targetProgress = 60;
      this.sprites = new TileMap();
      // A null or empty scene title means the scene has no building file, and the sprite layer
      // starts with only the roles and boxes added below.
      if ((GameState.sceneTitles[sceneIndex] != null) && (!GameState.sceneTitles[sceneIndex].equals("")))
        this.sprites.load("/building_txt/" + GameState.sceneTitles[sceneIndex] + ".bin", "/sprite/");
      this.effects = null; this.effects = new EffectList();
      this.loadingScreen.targetProgress = 70;
      // Roles go into the sprite layer before boxes; both loaders return null when there is
      // nothing to add, which the loops allow.
      Role[] roles = loadRoleSprites();
      for (int index = 0; (roles != null) && (index < roles.length); index++)
        this.sprites.addObject(roles[index]);
      BoxItem[] boxes = loadBoxes();
      for (int index = 0; (boxes != null) && (index < boxes.length); index++)
        this.sprites.addObject(boxes[index]);
      this.loadingScreen.targetProgress = 90;
      // The event script file name is built from the scene id, and the script is loaded for the
      // current chapter; it is skipped when the same map is re-entered so that the script's
      // running state is kept.
      if (!this.skipSpriteLoad) {
        this.worldState = new EventScript();
        this.worldState.loadEvents("/bin/s" + GameState.currentSceneId + "e.bin", GameState.chapter);
      }
      // NPC random walks start only after every role is in the sprite layer.
      resetNpcs();
      // An explicit pendingStart takes priority over a pending auto event. It is consumed here,
      // while pendingAutoEvent stays set until paint starts that event.
      if (this.pendingStart != null) {
        byte startType = (byte)this.pendingStart[0];
        if (startType == 0) {
          this.startX = this.pendingStart[1];
          this.startY = this.pendingStart[2];
          this.positionMode = ((byte)0);
        } else if (startType == 1) {
          this.focusRoleId = this.pendingStart[1];
          this.positionMode = ((byte)1);
        }
        this.positionSet = true;
        this.pendingStart = null;
      } else if (GameState.pendingAutoEvent > 0) {
        if (EventScript.autoEvents == null) {
          EventScript.loadAutoEvents();
        }
        byte startType = EventScript.autoEvents[GameState.pendingAutoEvent - 1].focus[1];
        if (startType == 0) {
          this.startX = EventScript.autoEvents[GameState.pendingAutoEvent - 1].focus[2];
          this.startY = EventScript.autoEvents[GameState.pendingAutoEvent - 1].focus[3];
          this.positionMode = ((byte)0);
        } else if (startType == 1) {
          this.focusRoleId = EventScript.autoEvents[GameState.pendingAutoEvent - 1].focus[2];
          this.positionMode = ((byte)1);
        }
        this.positionSet = true;
      }

      // The camera starts centred on the chosen point or role, or on the party leader when no
      // start was set. Example: on a 240 by 320 screen, a start at (300, 200) gives a view corner
      // of (180, 40).
      if (this.positionSet) {
        if (this.positionMode == 0) {
          this.viewX = ((short)(this.startX - GameCanvas.instance.getWidth() / 2));
          this.viewY = ((short)(this.startY - GameCanvas.instance.getHeight() / 2));
        } else if (this.positionMode == 1) {
          GameCanvas.instance.world.focusSprite = GameCanvas.instance.world.findRole(this.focusRoleId);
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
      // Keeps the view on the map. Example: with an 800-pixel map and a 240-pixel screen, a view x
      // of -20 becomes 0 and 660 becomes 560. A map narrower than the screen gives a negative
      // limit, which the inner check turns back to 0.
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
      // The entry point is used only once; later reloads place the party by default unless a
      // caller sets it again.
      selectedIndex = (byte) -1;
      // Starts an opening transition; while it runs, paint skips map logic and input.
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

  /**
   * Reads the scene's role file, whose "roles:" list names the role ids and whose "role<id>:"
   * sections hold each role's fields. A record with spriteType 1 stands for the party: it places
   * the leader and adds every party member. Other records become NPC Role objects. The file-level
   * enemy list and count are stored in enemyIds and enemyCount. The result is null when the file
   * is missing, no role qualifies or parsing fails.
   */
  private Role[] loadRoleSprites()
  {
    try
    {
      Role[] roles = null;
      String s;
      if ((s = TextUtil.readText("/bin/s" + GameState.currentSceneId + "r.bin")) == null)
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
          if (spriteType == 1) {
            if (!this.skipSpriteLoad) {
              EquipmentSet set;
              // A freshly loaded save takes priority: the leader goes to the stored team member's
              // position and facing, and GameState.loaded is cleared so that only this first load
              // uses it.
              if (((set = GameState.findTeamMember(GameState.partyRoles[0].roleId)) != null) && (GameState.loaded))
              {
                GameState.partyRoles[0].setPosition(set.x, set.y);
                GameState.partyRoles[0].setDirection(set.direction);
                GameState.loaded = false;
              } else if (selectedIndex > 0) {
                int found = 0;
                for (int posIndex = 0; posIndex < posDirs.length; posIndex++) {
                  if (posIndex + 1 == selectedIndex) {
                    GameState.partyRoles[0].setPosition(posDirs[posIndex][0], posDirs[posIndex][1]);
                    GameState.partyRoles[0].setDirection(posDirs[posIndex][2]);
                    found = 1;
                    break;
                  }
                }
                if (found == 0) {
                  GameState.partyRoles[0].setPosition(posDirs[(defaultPos - 1)][0], posDirs[(defaultPos - 1)][1]);
                  GameState.partyRoles[0].setDirection(posDirs[(defaultPos - 1)][2]);
                }
              } else {
                GameState.partyRoles[0].setPosition(posDirs[(defaultPos - 1)][0], posDirs[(defaultPos - 1)][1]);
                GameState.partyRoles[0].setDirection(posDirs[(defaultPos - 1)][2]);
              }
              // Every party member goes into the sprite layer, so all of them are drawn and sorted
              // with the NPCs.
              for (int partyIndex = 0; partyIndex < GameState.partyRoles.length; partyIndex++)
              {
                vector.addElement(GameState.partyRoles[partyIndex]);
              }
              short teamIndex;
              if ((teamIndex = GameState.indexOfRoleId(GameState.partyRoles[0].roleId)) >= 0) {
                // The picture folder is the model path cut after its last '/', with "pictures"
                // added. Example: "/av/role/hero.av" gives "/av/role/pictures".
                String dir = GameState.roleModelNames[teamIndex].substring(0, GameState.roleModelNames[teamIndex].lastIndexOf('/') + 1);
                GameState.partyRoles[0].animation.loadSetWithSub(GameState.roleModelNames[teamIndex], dir + "pictures");
              }
              // A leader step of 4 is also the speed at which paint moves the camera.
              GameState.partyRoles[0].moveStep = ((byte)4);

              for (int partyIndex = 0; partyIndex < GameState.partyRoles.length; partyIndex++) {
                if (partyIndex != 0) {
                  short modelIndex;
                  if ((Settings.instantLoad) && ((modelIndex = GameState.indexOfRoleId(GameState.partyRoles[partyIndex].roleId)) >= 0)) {
                    String dir = GameState.roleModelNames[modelIndex].substring(0, GameState.roleModelNames[modelIndex].lastIndexOf('/') + 1);
                    GameState.partyRoles[partyIndex].animation.loadSetWithSub(GameState.roleModelNames[modelIndex], dir + "pictures");
                  }
                  GameState.partyRoles[partyIndex].visible = true;
                }
              }
              // The follow trail is built from the leader's new position before placeFollowers
              // puts the other members along it.
              GameState.partyRoles[0].buildTrail();
              GameState.placeFollowers();
            } else {
              for (int partyIndex = 0; partyIndex < GameState.partyRoles.length; partyIndex++) {
                short modelIndex;
                if ((Settings.instantLoad) && ((modelIndex = GameState.indexOfRoleId(GameState.partyRoles[partyIndex].roleId)) >= 0)) {
                  String dir = GameState.roleModelNames[modelIndex].substring(0, GameState.roleModelNames[modelIndex].lastIndexOf('/') + 1);
                  GameState.partyRoles[partyIndex].animation.loadSetWithSub(GameState.roleModelNames[modelIndex], dir + "pictures");
                }
                vector.addElement(GameState.partyRoles[partyIndex]);
              }

            }

            // With instantLoad the map was fully unloaded on the way out, so the leader's movement
            // locks are released here. Its facing is then set again and its animation stopped.
            if (Settings.instantLoad) {
              autoMove = false;
              GameState.partyRoles[0].blocked = false;
              GameState.partyRoles[0].holdPos = false;
              GameState.partyRoles[0].stopped = false;
              GameState.partyRoles[0].setDirection(GameState.partyRoles[0].direction);
              GameState.partyRoles[0].stopAnimation(0);
            }
          }
          else if ((!TextUtil.contains(GameState.partyIds, roleId)) && (!TextUtil.contains(GameState.removedRoleIds, roleId))
              && ((phase == null) || ((phase != null) && (TextUtil.contains(phase, GameState.chapter)))))
          {
            Role role = null;
            short modelIndex;
            if ((modelIndex = GameState.indexOfRoleId(roleId)) >= 0) {
              String modelName;
              if ((modelName = GameState.roleModelNames[modelIndex]) != null) {
                // Models ending in ".av" (in any letter case) get an animated sprite loaded with
                // frame index 1; other model paths are loaded as a still image.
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
                role.name = GameState.roleNames[modelIndex];
                // NPCs always start at the first posDir entry, and the facing is set only when
                // that entry has a third value.
                role.setPosition(posDirs[0][0], posDirs[0][1]);
                if (posDirs[0].length == 3)
                  role.setDirection(posDirs[0][2]);
                role.moveStep = 1;
                role.blocked = false;
                // walk == 1 turns on automatic movement limited to the range rectangle, and play
                // == 1 makes paint advance the role's animation.
                if (walk == 1) { role.autoActive = true; role.clipRect = range; } else {
                  role.autoActive = false;
                }
                if (play == 1) role.playing = true; else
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

  /**
   * Parses the tab-separated box table once into static BoxItem arrays, then builds a BoxItem for
   * each row of the current scene. Columns are scene id, box id, type, "x,y" position, visible
   * flag, extra flag, silver, rewards, bonus rewards and an optional tenth column of extras. A
   * value of "-1" or "0" in the last four means none.
   */
  private static BoxItem[] loadBoxes() {
    BoxItem[] boxes = null;
    String[][] table;
    // The parse runs only while BoxItem.sceneIds is null, so once the table is loaded the data is
    // shared by all scenes; a table with no rows leaves it null and the file is read again on the
    // next call.
    if (BoxItem.sceneIds == null) {
      if ((table = TextUtil.parseTable(TextUtil.readText("/bin/box.bin"), "box:", "end", null, "\t")) != null) {
        int length = table.length;
        BoxItem.silverAmounts = new short[length];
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
            BoxItem.silverAmounts[index] = TextUtil.parseShort(table[index][6]);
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
      if (BoxItem.sceneIds[index] != GameState.currentSceneId) continue;
      short boxId = BoxItem.boxIds[index]; byte boxType = BoxItem.boxTypes[index]; short[] pos = BoxItem.positions[index];
      boolean visible = (BoxItem.visibleFlags[index] == 1);
      short silver = BoxItem.silverAmounts[index]; short[][] rewards = BoxItem.allRewards[index]; short[][] bonusRewards = BoxItem.allBonusRewards[index];
      byte[] extras = null; if (BoxItem.allExtras != null) extras = BoxItem.allExtras[index];
      BoxItem box = null;
      // Visible boxes get a plain image for type 0 or an animated lock sprite for type 1; hidden
      // boxes get a bare 16 by 16 box, so they still take part in proximity checks.
      if (visible) {
        if (boxType == 0){
        	box = new BoxItem(ImageLoader.load("/gf/generalBox.gf"));
        }
        else if (boxType == 1) {
          AnimatedSprite lockSprite;
          if ("/gf/lockBox.av".endsWith("av")) {
            (lockSprite = new AnimatedSprite()).loadSetWithIndex("/gf/lockBox.av", 1);
            box = new BoxItem(lockSprite);
          } else {
            box = new BoxItem(ImageLoader.load("/gf/lockBox.av"));
          }
        }
      } else box = new BoxItem(16, 16);

      box.boxType = boxType;
      box.visible = visible;
      box.boxId = boxId;
      // A box whose id is in GameState.openedBoxIds is marked opened and gets no contents;
      // findNearbyBox ignores opened boxes.
      if (TextUtil.contains(GameState.openedBoxIds, boxId))
        box.opened = ((byte)1);
      else {
        box.opened = ((byte)0);
        box.silver = silver;
        box.rewards = rewards;
        box.bonusRewards = bonusRewards;
        box.extras = extras;
      }

      box.setPosition(pos[0], pos[1]);
      // Object type 12 is what findNearbyBox looks for, just as type 1 marks roles.
      box.objectType = 12;
      vector.addElement(box);
    }

    if (vector.size() > 0) {
      boxes = new BoxItem[vector.size()];
      vector.copyInto(boxes);
    }

    return boxes; }

  /**
   * Resets the background colour and battle backdrop, then fills them from the current scene.
   * sceneExtras counts from 1 into GameState.battleMaps, and 0 means the scene has no battle map.
   * Column 1 gives the backdrop as the first comma-separated value. Column 2 is "-1" or a '|' list
   * of "name,x,y" decorations. Example: "a,10,20|b,30,40" gives the names {a, b} and the positions
   * {{10,20},{30,40}}.
   */
  public final void loadSceneInfo() {
    try {
      this.backgroundColor = 0;
      this.battleBackground = null;
      this.battleDecorNames = null;
      this.battleDecorPositions = null;

      short sceneIndex;
      if ((sceneIndex = GameState.indexOfSceneId(GameState.currentSceneId)) < 0) return;
      this.backgroundColor = GameState.sceneLevels[sceneIndex];
      if ((GameState.battleMaps != null) && (GameState.sceneExtras[sceneIndex] > 0)) {
        int index = GameState.sceneExtras[sceneIndex] - 1;
        this.battleBackground = TextUtil.split(GameState.battleMaps[index][1], ",")[0];
        String[] lines;
        if (!GameState.battleMaps[index][2].equals("-1"))
          if ((lines = TextUtil.split(GameState.battleMaps[index][2], "|")) != null) {
            this.battleDecorNames = new String[lines.length];
            this.battleDecorPositions = new short[lines.length][];
            for (int decorIndex = 0; decorIndex < lines.length; decorIndex++) {
              String[] parts = TextUtil.split(lines[decorIndex], ",");
              this.battleDecorNames[decorIndex] = parts[0];
              this.battleDecorPositions[decorIndex] = new short[] { TextUtil.parseShort(parts[1]), TextUtil.parseShort(parts[2]) };
            }
          }
      }
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Random walks of roles with behavior 2 or 3 are stopped before the sprite layer is dropped.
   * Battle, dialog and menu panels are released with the map. The shared image cache is cleared
   * only when none of the four keep settings is on.
   */
  public final void unloadMap() {
    for (int index = 0; (this.sprites != null) && (this.sprites.objects != null) && (index < this.sprites.objects.length); index++) {
      if ((this.sprites.objects[index] == null) || (this.sprites.objects[index].objectType != 1)) continue;
      if (((Role)this.sprites.objects[index]).behavior == 2) ((Role)this.sprites.objects[index]).stopRandomWalk();
      else if (((Role)this.sprites.objects[index]).behavior == 3) ((Role)this.sprites.objects[index]).stopRandomWalk();

    }

    if ((GameState.partyRoles != null) && (GameState.partyRoles[0] != null)) GameState.partyRoles[0].playingSequence = false;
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

  /**
   * Drops the frame sets of all party animations; loadRoleSprites loads them again when the map is
   * next loaded with instantLoad.
   */
  public static void clearPartySprites()
  {
    for (int index = 0; index < GameState.partyRoles.length; index++)
      GameState.partyRoles[index].animation.frameSet = null;
  }

  /**
   * Brings the map back after a battle or a full-screen menu. With instantLoad the map had been
   * unloaded, so a full reload starts. Otherwise only the tile images are reloaded and subMode
   * returns to 0. The calling thread then always sleeps 400 ms.
   */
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

  /**
   * Advances the map logic and then draws the frame. Logic runs only in state 2, and its parts
   * that walk sprites, NPCs and events run only on the free map (subMode 0). Drawing is wrapped in
   * its own try block so a failed draw does not stop the overlay update at the end.
   */
  public final void paint(Graphics graphics)
  {
    try
    {
      if (this.state == 2) {
        if (this.subMode == 0) {
          // The camera is eased toward its target only outside debugView; in debugView the arrow
          // keys scroll the view further down.
          if (!Settings.debugView) {
            short targetX = 0; short targetY = 0;
            byte speed = GameState.partyRoles[0].moveStep;
            if (this.positionSet) {
              if (this.positionMode == 0) {
                targetX = (short)(this.startX - GameCanvas.instance.getWidth() / 2);
                targetY = (short)(this.startY - GameCanvas.instance.getHeight() / 2);
              } else if (this.positionMode == 1) {
                targetX = (short)(this.focusSprite.x - GameCanvas.instance.getWidth() / 2);
                targetY = (short)(this.focusSprite.y - GameCanvas.instance.getHeight() / 2);
              }
            } else {
              targetX = (short)(GameState.partyRoles[0].x - GameCanvas.instance.getWidth() / 2);
              targetY = (short)(GameState.partyRoles[0].y - GameCanvas.instance.getHeight() / 2);
            }
            // Same clamp as in loadMap, applied to the target instead of the view.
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
            // Each frame the view moves by at most the leader's moveStep toward the target and
            // stops exactly on it. Example: viewX 0 toward 10 with step 4 goes 4, 8, then 12,
            // which is cut back to 10. An axis counts as done only on a frame where it did not
            // move.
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
            // A scripted step that cleared canMove waits here until the camera has settled on both
            // axes; it is then released with finishStep(0).
            if ((xDone) && (yDone) && (!this.canMove)) {
              this.canMove = true;
              this.worldState.finishStep(0);
            }
          }

          // On a map smaller than the screen, the layers are given the map size as their viewport
          // instead of the screen size.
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
          // Everything below is frozen while a transition effect runs, which also blocks player
          // movement.
          if ((this.popup == null) || (!this.popup.isRunning())) {

            if ((this.worldState != null) && (!this.worldState.paused) && (!this.fadeOut)) {
              // The talk target is the closest match found by findNearbyNpc, but party members are
              // never kept as targets; hasTarget mirrors whether one remains.
              if ((!this.worldState.running) && (this.subMode == 0) && (GameState.partyRoles[0] != null)) {
                this.target = null;
                this.target = findNearbyNpc(GameState.partyRoles[0]);
                int found = 0;
                for (int index = 0; (GameState.partyRoles != null) && (index < GameState.partyRoles.length); index++) {
                  if (this.target == GameState.partyRoles[index]) found = 1;
                }
                if (found != 0) this.target = null;
                if (this.target != null) this.hasTarget = true; else this.hasTarget = false;
              }

              if ((!this.worldState.running) && (this.subMode == 0) && (GameState.partyRoles[0] != null)) {
                this.nearbyBox = findNearbyBox(GameState.partyRoles[0]);
                if (this.nearbyBox != null) this.hasNearbyBox = true; else this.hasNearbyBox = false;
              }

              // A pending auto event starts only if the script is idle, the index is in range, the
              // event is enabled and its id is not already in eventFlags; pendingAutoEvent is
              // cleared even when the event does not start.
              if (GameState.pendingAutoEvent > 0) {
                EventScript script = this.worldState;
                byte eventIndex = GameState.pendingAutoEvent;
                if ((!script.running) && (EventScript.autoEvents != null) && ((eventIndex - 1) < EventScript.autoEvents.length) && (EventScript.autoEvents[(eventIndex - 1)] != null) && (EventScript.autoEvents[(eventIndex - 1)].enabled) && 
                  (!TextUtil.contains(GameState.eventFlags, EventScript.autoEvents[(eventIndex - 1)].id)))
                  script.startEvent(EventScript.autoEvents[(eventIndex - 1)]);
                GameState.pendingAutoEvent = 0;
              }
              this.worldState.matchEvent(GameState.partyRoles[0].getHitBoxes(1));
              EventScript script = this.worldState;
              short[] hitBox = GameState.partyRoles[0].getHitBoxes(1);
              // The first enabled, scripted, non-automatic event whose area overlaps the leader's
              // hit box and whose flag is unset becomes the touched event; when none matches,
              // touching is cleared.
              if ((!script.running) && (hitBox != null))
              {
                int foundAny = 0;
                for (int index = 0; (script.events != null) && (index < script.events.length); index++) {
                  if ((TextUtil.rectsOverlap(script.events[index].area[0], script.events[index].area[1], script.events[index].area[2], script.events[index].area[3], hitBox[0], hitBox[1], hitBox[2], hitBox[3])) && 
                    (script.events[index].enabled) && (script.events[index].scripts != null) && (!script.events[index].auto) && (!GameState.hasFlag(script.events[index].id))) {
                    script.touching = true;
                    script.touchedEvent = script.events[index];
                    foundAny = 1;
                    break;
                  }
                }

                if (foundAny == 0) {
                  script.touching = false;
                  script.touchedEvent = null;
                }

              }

              // slotType takes the type of the first enabled event with a positive type under the
              // leader, or 0; the label at the top right is chosen from it.
              hitBox = GameState.partyRoles[0].getHitBoxes(1);
              script.slotType = ((byte)0);
              if ((!script.running) && (hitBox != null) && (GameState.partyRoles[0] != null)) {
                for (int index = 0; (script.events != null) && (index < script.events.length); index++) {
                  if ((script.events[index] == null) || (!script.events[index].enabled) || (script.events[index].type <= 0)) continue;
                  if (TextUtil.rectsOverlap(script.events[index].area[0], script.events[index].area[1], script.events[index].area[2], script.events[index].area[3], hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
                    script.slotType = script.events[index].type;
                    break;
                  }
                }
              }
            }

            // Tile sprites update on every third frame. Roles whose kind is 1 and that are marked
            // playing also advance, but only on frames that are multiples of both 3 and
            // animInterval.
            if ((this.sprites != null) && (GameCanvas.instance.frameTick % 3 == 0)) {
              TileMap tiles = this.sprites;
              for (int index = 0; (tiles.sprites != null) && (index < tiles.sprites.length); index++) {
                if (tiles.sprites[index] != null) tiles.sprites[index].update();
              }

              for (int index = 0; (this.sprites.objects != null) && (index < this.sprites.objects.length); index++) {
                if ((this.sprites.objects[index] == null) || (this.sprites.objects[index].objectType != 1) || 
                  (((Role)this.sprites.objects[index]).kind != 1) || (!((Role)this.sprites.objects[index]).playing) || 
                  (GameCanvas.instance.frameTick % GameState.animInterval != 0)) continue;
                ((Role)this.sprites.objects[index]).advance(true);
              }
            }

            for (int index = 0; (this.sprites != null) && (this.sprites.objects != null) && (index < this.sprites.objects.length); index++) {
              if ((this.sprites.objects[index] == null) || (this.sprites.objects[index].objectType != 1) || (!((Role)this.sprites.objects[index]).playingSequence)) continue;
              ((Role)this.sprites.objects[index]).advanceSequence();
            }

            for (int index = 0; (this.effects != null) && (this.effects.items != null) && (index < this.effects.items.length); index++) {
              if ((this.effects.items[index] == null) || (this.effects.items[index].objectType != 1) || (!((Role)this.effects.items[index]).playingSequence)) continue;
              ((Role)this.effects.items[index]).advanceSequence();
            }

            for (int index = 0; (this.sprites != null) && (this.sprites.objects != null) && (index < this.sprites.objects.length); index++) {
              if ((this.sprites.objects[index] == null) || (this.sprites.objects[index].objectType != 1) || (!((Role)this.sprites.objects[index]).moving)) continue;
              ((Role)this.sprites.objects[index]).update();
            }

            // NPC random walks are paused whenever a script is running.
            if ((this.worldState != null) && (!this.worldState.running)) {
              for (int index = 0; (this.sprites != null) && (this.sprites.objects != null) && (index < this.sprites.objects.length); index++) {
                if ((this.sprites.objects[index] == null) || (this.sprites.objects[index].objectType != 1) || 
                  (((Role)this.sprites.objects[index]).behavior != 2)) continue;
                ((Role)this.sprites.objects[index]).updateRandomWalk();
              }
            }

            if ((this.worldState != null) && (GameCanvas.instance.frameTick % 4 == 0)) {
              this.worldState.update();
            }

            // The keys move the view or the leader only when no fade, script, encounter, dialog,
            // canvas dialog or transition is active.
            if ((!this.fadeOut) && (!this.worldState.running) && (!this.encounterPending) && (!this.dialogOpen) && (!GameCanvas.instance.dialogShown) && ((this.popup == null) || (!this.popup.isRunning())))
            {
              if (Settings.debugView) {
                // Debug scrolling moves by Settings.scrollStepSize while a key is held. An axis on
                // which the map is smaller than the screen is left alone, and when the view
                // reaches an edge it is snapped onto that edge instead of being moved.
                if (GameCanvas.instance.world.tileMap.getMapWidth() >= GameCanvas.instance.width) {
                  if (this.viewX > 0) {
                    if (TextUtil.contains(GameCanvas.instance.pressedKeys, Canvas.LEFT))
                      this.viewX = ((short)(this.viewX - Settings.scrollStepSize));
                  }
                  else this.viewX = ((short)0);

                }
                if (GameCanvas.instance.world.tileMap.getMapWidth() >= GameCanvas.instance.width) {
                  if (this.viewX < GameCanvas.instance.world.tileMap.getMapWidth() - GameCanvas.instance.width) {
                    if (TextUtil.contains(GameCanvas.instance.pressedKeys, Canvas.RIGHT))
                      this.viewX = ((short)(this.viewX + Settings.scrollStepSize));
                  }
                  else this.viewX = ((short)(GameCanvas.instance.world.tileMap.getMapWidth() - GameCanvas.instance.width));

                }
                if (GameCanvas.instance.world.tileMap.getMapHeight() >= GameCanvas.instance.height) {
                  if (this.viewY > 0) {
                    if (TextUtil.contains(GameCanvas.instance.pressedKeys, Canvas.UP))
                      this.viewY = ((short)(this.viewY - Settings.scrollStepSize));
                  }
                  else this.viewY = ((short)0);

                }
                if (GameCanvas.instance.world.tileMap.getMapHeight() >= GameCanvas.instance.height) {
                  if (this.viewY < GameCanvas.instance.world.tileMap.getMapHeight() - GameCanvas.instance.height) {
                    if (TextUtil.contains(GameCanvas.instance.pressedKeys, Canvas.DOWN))
                      this.viewY = ((short)(this.viewY + Settings.scrollStepSize));
                  }
                  else this.viewY = ((short)(GameCanvas.instance.world.tileMap.getMapHeight() - GameCanvas.instance.height));

                }

                idleParty();
              } else if ((this.state == 2) && (!this.positionSet) && (this.canMove) && (this.subMode == 0))
                if (TextUtil.contains(GameCanvas.instance.pressedKeys, Canvas.LEFT)) {
                  GameState.partyRoles[0].setDirection(2);
                  GameState.partyRoles[0].moveOneStep();
                } else if (TextUtil.contains(GameCanvas.instance.pressedKeys, Canvas.RIGHT)) {
                  GameState.partyRoles[0].setDirection(3);
                  GameState.partyRoles[0].moveOneStep();
                } else if (TextUtil.contains(GameCanvas.instance.pressedKeys, Canvas.UP)) {
                  GameState.partyRoles[0].setDirection(1);
                  GameState.partyRoles[0].moveOneStep();
                } else if (TextUtil.contains(GameCanvas.instance.pressedKeys, Canvas.DOWN)) {
                  GameState.partyRoles[0].setDirection(0);
                  GameState.partyRoles[0].moveOneStep();
                } else {
                  idleParty();
                }
            }
          }
        }
        // The battle flash changes every second frame: the white layer turns on or off and
        // fadeTimer drops by one. Starting from 5, this gives five ticks.
        if ((GameCanvas.instance.frameTick % 2 == 0) && (this.fadeOut)) {
          boolean fadeDone = false;
          GameCanvas.instance.pressedKeys = null;
          if ((!Settings.instantLoad) && (this.pendingEnemyTypes == null)) {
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
          // When the flash ends, the map is freed (unloaded fully with instantLoad, or only its
          // tile images otherwise), and a new BattleScreen is built with the pending enemies and
          // the active party. With a pending list it is marked as scripted.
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
            this.battle.enemyIds = this.pendingEnemyTypes;
            this.battle.players = GameState.activeRoles();
            if (this.pendingEnemyTypes != null) this.battle.scriptedBattle = true;
            GameCanvas.instance.world.battle.cursorOffset = 0;
            GameMenu.listIndex = ((byte)0);
            this.subMode = ((byte)2);
            this.battle.start();
            this.encounterPending = false;
          }
        }
        // While shaking, the map layers are offset by 4 pixels on every fourth frame and by 0 on
        // the others.
        if (this.shaking) {
          if (GameCanvas.instance.frameTick % 4 == 0)
            this.shakeOffset = ((byte)4);
          else
            this.shakeOffset = ((byte)0);
        }
        else {
          this.shakeOffset = ((byte)0);
        }

        // A removed role blinks every second frame until bubbleTimer, set to 10 by removeRole,
        // runs out. It is then taken out of the sprite layer, the layer is compacted and sorted
        // again, and the script step finishes.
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

      try
      {
        if (this.state == 1) {
          if ((this.loadingScreen != null) && (this.loadingScreen.started)) this.loadingScreen.paint(graphics);
        } else if (this.state == 2)
        {
          // The whole screen is redrawn only on frames that are multiples of blinkStep.
          if (GameCanvas.instance.frameTick % GameCanvas.instance.blinkStep == 0)
          {
            graphics.setColor(this.backgroundColor);
            graphics.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
            graphics.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());

            // The map itself is drawn for subMode 0, and for subMode 1 only when the menu panel is
            // on page 1 and instantLoad is off. Every other sub-screen draws over the background
            // fill alone.
            if ((this.subMode != 0) && ((this.subMode != 1) || (this.menuPanel == null) || (this.menuPanel.page != 1) || (Settings.instantLoad)))
            {
              if (this.subMode == 2)
              {
                if (this.battle != null) this.battle.draw(graphics);
              }
              else if (this.subMode == 5) {
                int lineY = TextUtil.lineHeight + 10;
                GameMenu.fillPanelBackground(graphics, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                GameMenu.drawBorder(graphics, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                TextUtil.drawText(graphics, "\u8d85 \u7ea7 \u4f53 \u9a8c", GameCanvas.instance.width >> 1, 9, 11867911, 16776944, 17);
                GameMenu.drawCenteredList(graphics, this.menuItems, 15, lineY, GameCanvas.instance.width - 30, GameCanvas.instance.height - lineY * 2, 7 * DrawUtil.charWidth, 5, 32, 17);
                if (!GameCanvas.instance.dialogShown)
                  DrawUtil.drawArrows(graphics, (byte)3, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
              } else if (this.subMode == 6) {
                if (this.shopMenu != null) this.shopMenu.paint(graphics);
              } else if (this.subMode == 7) {
                if (this.giftMenu != null) {
                  RewardMenu gift = this.giftMenu;
                  GameMenu.fillPanelBackground(graphics, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                  GameMenu.drawBorder(graphics, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                  DrawUtil.drawArrows(graphics, (byte)3, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
                  int lineY = 7 + TextUtil.lineHeight + 7;
                  int listW = GameCanvas.instance.width - 14;
                  int listH = GameCanvas.instance.height - lineY * 2;
                  if (gift.state == 0) {
                    TextUtil.drawText(graphics, "\u793c\u5305\u5956\u52b1", GameCanvas.instance.width >> 1, 7, 11867911, 16776944, 17);
                    GameMenu.drawCenteredList(graphics, gift.rewardLabels, 7, lineY, listW, listH, listW - 20, 5, 32, 20);
                    // The spending line uses ShopScreen.spentTotal, the same total that decides
                    // below whether a reward can be claimed.
                    DrawUtil.drawClippedText(graphics, "当前消费" + ShopScreen.spentTotal + "元", 23, GameCanvas.instance.height - TextUtil.lineHeight - 4, GameCanvas.instance.width - 46, TextUtil.lineHeight, 8, 3, 16711680);
                  } else if (gift.state == 1) {
                    graphics.setColor(255);
                    graphics.drawString(gift.rewardLabels[GameMenu.listIndex], GameCanvas.instance.width / 2, 7, 17);
                    // The detail page is built only once per selection and is kept in
                    // gift.detailPage. The status text is empty below the threshold, and otherwise
                    // depends on whether the threshold is in RewardMenu.claimedRewards.
                    if (gift.detailPage == null) {
                      gift.detailPage = new ScrollText();
                      String[] rewardText;
                      if ((rewardText = RewardMenu.describeRewards(gift.rewardItems[GameMenu.listIndex])) != null) {
                        gift.detailPage.add("为了感谢您对本游戏的支持，特对您推行大赠送，消费达" + gift.rewardThresholds[GameMenu.listIndex] + "元，奖励：", listW, null, 255);
                        gift.detailPage.addLines(rewardText, listW, null, 16711680);
                      }
                      String status = "";
                      short threshold = gift.rewardThresholds[GameMenu.listIndex];
                      if (ShopScreen.spentTotal >= threshold) {
                        if (!TextUtil.contains(RewardMenu.claimedRewards, threshold))
                          status = "请领取！";
                        else
                          status = "（已领取）";
                      }
                      gift.detailPage.add(status, listW, null, 0);
                      gift.detailPage.setHeight(listH);
                    }
                    gift.detailPage.draw(graphics, 7, lineY, listW, listH, 17);
                  }
                }
              }
              else if (this.subMode == 3) {
                if (this.tradeMenu != null) this.tradeMenu.paint(graphics);
              }
              else if ((this.subMode == 4) && (this.upgradeMenu != null)) this.upgradeMenu.paint(graphics); 
            }
            else {
              // The translations stack: the centring offset is applied first, then the view is
              // removed for drawing in world coordinates, and each block restores what it changed
              // so the screen overlays end up back at the origin.
              graphics.translate(this.offsetX, this.offsetY);

              if (this.tileMap != null) {
                this.tileMap.paint(graphics, 0, this.shakeOffset);
              }

              graphics.translate(-this.viewX, -this.viewY);

              if (this.worldState != null) {
                EventScript script = this.worldState;
                for (int index = 0; (script.events != null) && (index < script.events.length); index++) {
                  if ((script.events[index] == null) || (script.events[index].type != 1)) continue;
                  // A missing marker path falls back to the default lubiao animation. The sprite
                  // is made on the first frame and drawn from the next one, centred on the event
                  // area.
                  if (GameState.lubiao == null) GameState.lubiao = "/av/public/lubiao.av";
                  if ((script.events[index].sprite == null) && (GameState.lubiao.toLowerCase().endsWith(".av"))) {
                    script.events[index].sprite = new AnimatedSprite();
                    script.events[index].sprite.loadSet(GameState.lubiao);
                    script.events[index].sprite.setPosition(script.events[index].area[0] + script.events[index].area[2] / 2, script.events[index].area[1] + script.events[index].area[3] / 2);
                  } else if (script.events[index].sprite != null) {
                    script.events[index].sprite.draw(graphics);
                    if (GameCanvas.instance.frameTick % 4 == 0) script.events[index].sprite.advanceStep(true); 
                  }  else { graphics.drawImage(ImageLoader.load(GameState.lubiao), script.events[index].area[0] + script.events[index].area[2] / 2, script.events[index].area[1] + script.events[index].area[3] / 2, 3);
                  }
                }
              }

              graphics.translate(this.viewX, this.viewY);

              if (this.sprites != null) {
                this.sprites.draw(graphics, 0, this.shakeOffset);
              }

              if (this.tileMap != null) {
                this.tileMap.paintTopLayers(graphics, 0, this.shakeOffset);
              }

              graphics.translate(-this.viewX, -this.viewY);
              // The emote is drawn only while a dialog is open and no floating item in the overlay
              // belongs to the speaking role.
              if ((this.emoteSprite != null) && (this.dialog != null)) {
                short speakerId = this.dialog.speakerId;
                int covered;
                // skip the emote while a floating item already belongs to the speaker
                coveredCheck: {
                  if (this.overlay != null) {
                    for (int index = 0; (this.overlay.items != null) && (index < this.overlay.items.length); index++) {
                      if (((FloatingItem)this.overlay.items[index]).parent.roleId == speakerId) {
                        covered = 1;
                        break coveredCheck;
                      }
                    }
                  }
                  covered = 0;
                }
                if (covered == 0) {
                  this.emoteSprite.draw(graphics);
                  if (GameCanvas.instance.frameTick % 2 == 0) this.emoteSprite.advanceStep(true);
                }
              }
              graphics.translate(this.viewX, this.viewY);
              if (this.overlay != null) this.overlay.draw(graphics, 0, 0);
              if (this.effects != null) this.effects.draw(graphics, 0, 0);
              graphics.translate(-this.viewX, -this.viewY);
              // A one-shot animation plays one step every second frame. At its last step it either
              // restarts while animLoops is above 1 or clears itself and finishes script step 2.
              if (this.animation != null) {
                this.animation.draw(graphics);
                if (GameCanvas.instance.frameTick % 2 == 0) {
                  if (this.animation.getStep() < this.animation.getCurrentStepCount() - 1) {
                    this.animation.advanceStep(false);
                  }
                  else if (this.animLoops <= 1) {
                    this.animation = null;
                    GameCanvas.instance.world.worldState.finishStep(2);
                  } else {
                    this.animLoops = ((byte)(this.animLoops - 1));
                    this.animation.setStep(0);
                  }
                }
              }
              graphics.translate(this.viewX, this.viewY);
              graphics.translate(-this.offsetX, -this.offsetY);
              this.drawDebug(graphics);
              // Scene 1 also shows place names read once from worldname.bin, each at its stored
              // world position.
              if ((GameState.currentSceneId == 1) && (!this.popup.isRunning())) {
                if (this.bigMapPositions == null) {
                  String s = TextUtil.readText("/bin/worldname.bin");
                  this.worldNames = TextUtil.parseNames(s, "name:", "end", "=", ",");
                  this.bigMapPositions = TextUtil.parseShortMatrix(s, "posInBigMap:", "end", "=");
                }

                graphics.translate(this.offsetX, this.offsetY);
                graphics.translate(-this.viewX, -this.viewY);
                for (int index = 0; (this.bigMapPositions != null) && (index < this.bigMapPositions.length); index++) {
                  if ((this.worldNames == null) || (this.worldNames[index] == null)) continue;
                  TextUtil.drawText(graphics, this.worldNames[index], this.bigMapPositions[index][0], this.bigMapPositions[index][1], 6995957, 1251882, 36);
                }
                graphics.translate(this.viewX, this.viewY);
                graphics.translate(-this.offsetX, -this.offsetY);
              }
              if (Settings.debugView) { 
                if (this.worldState != null) {
                  graphics.translate(this.offsetX, this.offsetY);
                  graphics.translate(-this.viewX, -this.viewY);
                  EventScript script = this.worldState;
                  // The debug markers switch colour every eleven frames, counted in the script's
                  // blinkTicks and blinkPhase.
                  if (script.blinkPhase == 0)
                    graphics.setColor(16711680);
                  else
                    graphics.setColor(255);
                  if (script.blinkTicks < 10) {
                    script.blinkTicks++;
                  } else {
                    script.blinkTicks = 0;
                    script.blinkPhase++;
                    if (script.blinkPhase >= 2) script.blinkPhase = 0;
                  }
                  for (int index = 0; (script.events != null) && (index < script.events.length); index++) {
                    if ((script.events[index] == null) || (script.events[index].type != 1)) continue;
                    int cx = script.events[index].area[0] + script.events[index].area[2] / 2;
                    int cy = script.events[index].area[1] + script.events[index].area[3] / 2;
                    graphics.fillRect(cx - 2, cy - 2, 4, 4);
                    graphics.drawString(script.events[index].name, cx, cy, 33);
                  }
                  graphics.translate(this.viewX, this.viewY);
                  graphics.translate(-this.offsetX, -this.offsetY);
                }

                int color;
                if (this.frameIndex == 0) color = 16356926; else
                  color = 0;
                if (this.frameTicks < 10) {
                  this.frameTicks++;
                } else {
                  this.frameTicks = 0;
                  this.frameIndex++;
                  if (this.frameIndex >= 2) this.frameIndex = 0;
                }
                TextUtil.drawText(graphics, "查看地图中", GameCanvas.instance.width / 2, GameCanvas.instance.height / 2 - TextUtil.lineHeight, 11867911, color, 17);
              }

              short sceneIndex;
              if (((sceneIndex = GameState.indexOfSceneId(GameState.currentSceneId)) >= 0) && (GameState.sceneNames[sceneIndex] != null) && (!GameState.sceneNames[sceneIndex].equals(""))) {
                TextUtil.drawText(graphics, GameState.sceneNames[sceneIndex], 1, 1, 16771979, 14375436, 20);
              }

              // The talk target's name is drawn at the top right (anchor 24 is top and right); a
              // slot label below is drawn at the same anchor point.
              short teamIndex;
              if ((this.hasTarget) && (this.target != null) && ((teamIndex = GameState.indexOfRoleId(this.target.roleId)) >= 0)) {
                TextUtil.drawText(graphics, GameState.roleNames[(teamIndex)], GameCanvas.instance.width - 1, 1, 2383491, 15070975, 24);
              }

              if (this.worldState.slotType == 2)
                TextUtil.drawText(graphics, "钓鱼区", GameCanvas.instance.width - 1, 1, 2383491, 15070975, 24);
              else if (this.worldState.slotType == 3)
                TextUtil.drawText(graphics, "挖矿区", GameCanvas.instance.width - 1, 1, 2383491, 15070975, 24);
              else if (this.worldState.slotType == 4) {
                TextUtil.drawText(graphics, "桂花区", GameCanvas.instance.width - 1, 1, 2383491, 15070975, 24);
              }
              // The arrow hints and corner image are shown only when nothing modal is active and
              // the menu panel is closed.
              if ((!GameCanvas.instance.dialogShown) && (!this.dialogOpen) && ((this.popup == null) || (!this.popup.isRunning())) && (!this.worldState.running) && (this.subMode != 1)) {
                DrawUtil.drawArrows(graphics, (byte)1, 3, GameCanvas.instance.height - 3, GameCanvas.instance.width - 3, GameCanvas.instance.height - 3);
                graphics.drawImage(ImageLoader.load("/gf/sms.gf"), GameCanvas.instance.width, GameCanvas.instance.height, 40);
              }
            }
            if (this.subMode == 1) this.menuPanel.paint(graphics);
            if ((this.dialogOpen) && (this.dialog != null) && (this.dialog.active)) this.dialog.paint(graphics);
            if (this.popup != null) {
              this.popup.paint(graphics);
            }
            // The sleep screen counts sleepTimer down once per drawn frame and finishes the script
            // step when it reaches 0.
            if (this.sleeping) {
              graphics.setColor(0);
              graphics.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
              graphics.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
              graphics.setColor(16777215);
              graphics.drawString("睡了一夜......", GameCanvas.instance.width / 2, GameCanvas.instance.height / 2, 17);
              this.sleepTimer = ((byte)(this.sleepTimer - 1));
              if (this.sleepTimer <= 0) {
                this.sleeping = false;
                this.worldState.finishStep(0);
              }
            }
            if ((this.fadeOut) && (this.fadeFlash)) {
              graphics.setColor(16777215);
              graphics.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
            }
            // Text is wrapped to the screen width minus 40 and centred vertically. Example: 3
            // lines of 16 pixels on a 320-pixel screen start at 160 - 24 = 136.
            if ((this.showingText) && (this.textMessage != null)) {
              graphics.setColor(0);
              graphics.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
              graphics.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
              graphics.setColor(16777215);
              String[] lines;
              if ((lines = TextUtil.wrapText(this.textMessage, GameCanvas.instance.width - 40)) != null) {
                int lineY = GameCanvas.instance.height / 2 - lines.length * TextUtil.lineHeight / 2;
                for (int index = 0; index < lines.length; index++) {
                  graphics.drawString(lines[index], GameCanvas.instance.width / 2, lineY + index * TextUtil.lineHeight, 17);
                }
              }
              // Once the time has passed, textDuration becomes 0, so a later message that gets no
              // new duration closes on the first frame that shows it.
              if (System.currentTimeMillis() - this.textStart >= this.textDuration) {
                this.showingText = false;
                this.textStart = 0L;
                this.textDuration = 0L;
                this.textMessage = null;
                this.worldState.finishStep(0);
              }
            }
            graphics.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
          }
        }
        else if (this.state == 3) {
          graphics.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
          this.drawStory(graphics);
        } else if (this.state == 4) {
          if (this.chapterMenu != null) this.chapterMenu.drawScene(graphics);
          if (this.popup != null) this.popup.paint(graphics);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      // The overlay is updated on every paint call, whatever the state.
      if (this.overlay != null) this.overlay.update();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  /**
   * Draws the debug view when Settings.debugDraw is on: collision boxes, sprite and effect
   * outlines, and event areas with their names in world coordinates. It also draws the measuring
   * rectangle and the current chapter in screen coordinates.
   */
  private void drawDebug(Graphics graphics)
  {
    try
    {
      if (Settings.debugDraw) {
        graphics.translate(-this.viewX, -this.viewY);

        graphics.translate(this.offsetX, this.offsetY);
        // Event areas whose flag is already set in eventFlags are drawn in a different colour from
        // pending ones.
        if (this.tileMap != null) this.tileMap.drawCollisionBoxes(graphics);
        if (this.sprites != null) this.sprites.drawDebug(graphics);
        if (this.effects != null) {
          EffectList effects = this.effects;
          for (int index = 0; (effects.items != null) && (index < effects.items.length); index++)
          {
            if (effects.items[index] != null) effects.items[index].drawDebug(graphics);
          }
        }

        if (this.worldState != null) {
          EventScript script = this.worldState;
          for (int index = 0; (script.events != null) && (index < script.events.length); index++) {
            if (TextUtil.contains(GameState.eventFlags, script.events[index].id)) graphics.setColor(15597568); else
              graphics.setColor(16777215);
            graphics.drawRect(script.events[index].area[0], script.events[index].area[1], script.events[index].area[2], script.events[index].area[3]);

            graphics.drawString(String.valueOf(script.events[index].name), script.events[index].area[0], script.events[index].area[1], 20);
          }
        }

        graphics.translate(-this.offsetX, -this.offsetY);
        graphics.translate(this.viewX, this.viewY);
        graphics.setColor(16777215);
        // The rectangle always spans from the origin to the debug point. Example: debugX -30 and
        // debugY 20 give x1 -30, y1 0, x2 0 and y2 20, a 30 by 20 box. Its label is drawn twice,
        // one pixel apart, to give a shadow.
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

  /**
   * All keys are ignored during the battle flash and while a transition runs. In debugView, 7
   * leaves the view, arrows are read by paint, and any other key shows a hint.
   */
  protected final void handleKey(int key) {
    if ((!this.encounterPending) && ((this.popup == null) || (!this.popup.isRunning()))) {
      if (Settings.debugView) {
        if (key == Canvas.KEY_NUM7) {
          Settings.debugView = false;
          return;
        }
        if ((key != Canvas.LEFT) && (key != Canvas.RIGHT) && (key != Canvas.UP) && (key != Canvas.DOWN)) {
          GameCanvas.instance.showDialog("按<1>7键</>取消查看地图状态", (byte)0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
          return;
        }
      }
      else if (this.state == 2) {
        if (this.subMode == 1) {
          FloatingText.onKey(key);
          return;
        }
        if (this.subMode == 2) {
          if ((GameCanvas.instance.world.battle != null) && (GameCanvas.instance.world.battle.state == 1))
          {
            if ((GameCanvas.instance.world.battle.players == null) || (GameCanvas.instance.world.battle.playerTurnOrder == null)) return;
            Role role;
            // Phase 1 is player input. menuMode 0 is the action list whose position is mirrored in
            // cursorOffset: 0 attack, 1 skill, 2 item, 3 shop, 4 escape.
            if (GameCanvas.instance.world.battle.phase == 1) {
              if (GameCanvas.instance.world.battle.menuMode == 0) {
                role = GameCanvas.instance.world.battle.players[GameCanvas.instance.world.battle.playerTurnOrder[GameCanvas.instance.world.battle.currentPlayer]];
                if ((key != KeyMapper.keySoftLeft) && (key != Canvas.FIRE)) {
                  if (key == Canvas.UP) {
                    // Up and down wrap around the action list. Example: with five actions, up from
                    // 0 goes to 4.
                    if (GameMenu.listIndex > 0) { GameMenu.listIndex--; } else
                      GameMenu.listIndex = ((byte)(GameCanvas.instance.world.battle.actionNames.length - 1));
                    GameCanvas.instance.world.battle.cursorOffset = GameMenu.listIndex;
                  } else if (key == Canvas.DOWN) {
                    if (GameMenu.listIndex < GameCanvas.instance.world.battle.actionNames.length - 1) { GameMenu.listIndex++; } else
                      GameMenu.listIndex = ((byte)0);
                    GameCanvas.instance.world.battle.cursorOffset = GameMenu.listIndex;
                  } else {
                    if ((key == Canvas.LEFT) || (key == Canvas.RIGHT)) return;
                    // The right soft key goes back to the previous party member and resets the
                    // cursor; it does nothing for the first member.
                    if (key == KeyMapper.keySoftRight) {
                      if (GameCanvas.instance.world.battle.currentPlayer <= 0) return;
                      GameCanvas.instance.world.battle.currentPlayer--;
                      GameCanvas.instance.world.battle.actorIndex = GameCanvas.instance.world.battle.playerTurnOrder[GameCanvas.instance.world.battle.currentPlayer];
                      GameCanvas.instance.world.battle.cursorOffset = 0;
                      GameMenu.listIndex = ((byte)0);
                    } else if (key == Canvas.KEY_NUM9) {
                      GameCanvas.instance.world.battle.autoRequested = true;
                      GameCanvas.instance.world.battle.autoBattle = true;
                      for (int index = 0; index < GameCanvas.instance.world.battle.players.length; index++)
                        GameCanvas.instance.world.battle.players[index].actState = 0;
                      GameCanvas.instance.world.battle.startTurn();
                    } else {
                      // Keys 1 and 0 work only with debugDraw: 1 sets stats[0] of every enemy
                      // fighter to 0 and 0 sets stats[3] of every party member to 0, and then the
                      // turn starts.
                      if (key != Canvas.KEY_NUM1) {
                        if ((key == Canvas.KEY_NUM0) && (Settings.debugDraw)) {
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
                } else if (GameCanvas.instance.world.battle.cursorOffset == 0) {
                  // Enemy targets are stored as 10 plus the fighter index. The first target is the
                  // first fighter whose stats[0] is above 0, though the scan stops at the last
                  // fighter.
                  if ((role.targetQueue == null) || (role.targetQueue.length > 1)) role.targetQueue = new byte[] { 10 };
                  if (role.targetQueue[0] < 10) {
                    role.targetQueue[0] = 10;
                    while ((GameCanvas.instance.world.battle.fighters[(role.targetQueue[0] - 10)].role.stats[0] <= 0) && (role.targetQueue[0] - 10 < GameCanvas.instance.world.battle.enemyCount - 1)) {
                      role.targetQueue[0]++;
                    }
                  }

                  GameCanvas.instance.world.battle.menuMode = 1;
                } else if (GameCanvas.instance.world.battle.cursorOffset == 1) {
                  GameCanvas.instance.world.battle.skillSelection = ((byte)0);
                  GameCanvas.instance.world.battle.openSkillMenu();
                  GameCanvas.instance.world.battle.menuMode = 2;
                } else if (GameCanvas.instance.world.battle.cursorOffset == 2) {
                  GameCanvas.instance.world.battle.openItemMenu();
                  GameCanvas.instance.world.battle.menuMode = 4;
                } else if (GameCanvas.instance.world.battle.cursorOffset == 4) {
                  int escaped = 0; String message = null;
                  if (GameCanvas.instance.world.worldState.mustLose) {
                    GameCanvas.instance.showText("逃跑无效", true);
                  } else {
                    if (GameCanvas.instance.world.battle.scriptedBattle) {
                      escaped = 0;
                      message = "逃跑无效";
                    } else {
                      // The escape chance is 66 when the party's average speed is at least the
                      // enemies' average stats[6], and 33 otherwise. Example: party speeds 30 and
                      // 50 give 40 against enemies at 70 / 2 = 35, so the chance is 66 and rolls
                      // from 0 to 66 escape.
                      int totalSpeed = 0; int totalEnemySpeed = 0;
                      for (int index = 0; index < GameCanvas.instance.world.battle.players.length; index++)
                        totalSpeed += GameCanvas.instance.world.battle.players[index].getSpeed();
                      int avgSpeed = totalSpeed / GameCanvas.instance.world.battle.players.length;
                      for (int index = 0; (GameCanvas.instance.world.battle.fighters != null) && (index < GameCanvas.instance.world.battle.fighters.length); index++)
                        totalEnemySpeed += GameCanvas.instance.world.battle.fighters[index].role.stats[6];
                      int escapeChance;
                      if (avgSpeed >= totalEnemySpeed / GameCanvas.instance.world.battle.fighters.length) escapeChance = 66; else
                        escapeChance = 33;
                      int roll;
                      if (((roll = Math.abs(GameCanvas.random.nextInt()) % 100) <= escapeChance) && (!GameCanvas.instance.world.battle.scriptedBattle))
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
                    // After a failed escape, only the acting member gets actState 3 and the others
                    // are cleared before the turn starts.
                    for (int index = 0; index < GameCanvas.instance.world.battle.players.length; index++)
                      if (role.roleId == GameCanvas.instance.world.battle.players[index].roleId)
                        GameCanvas.instance.world.battle.players[index].actState = 3;
                      else
                        GameCanvas.instance.world.battle.players[index].actState = 0;
                    GameCanvas.instance.showText(message, true);
                    GameCanvas.instance.world.battle.startTurn();
                  }
                } else { if (GameCanvas.instance.world.battle.cursorOffset != 3) return;
                  // The shop is refused during story battles; otherwise it opens as battle
                  // sub-menu 4.
                  if (GameCanvas.instance.world.worldState.storyBattle)
                  {
                    GameCanvas.instance.showDialog("抱歉，此战斗不能进商店", (byte)0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
                  } else {
                    GameCanvas.instance.world.battle.openSubMenu(4);
                  }
                }
              }
              else if (GameCanvas.instance.world.battle.menuMode == 1) {
                role = GameCanvas.instance.world.battle.players[GameCanvas.instance.world.battle.playerTurnOrder[GameCanvas.instance.world.battle.currentPlayer]];
                if ((key != KeyMapper.keySoftLeft) && (key != Canvas.FIRE)) {
                  if (key == Canvas.UP) {
                    // Up and down move through the enemies and wrap around. Example: with 3
                    // enemies, up from 10 goes to 12. Defeated fighters, those with stats[0] at or
                    // below 0, are skipped.
                    role.targetQueue[0]--;
                    if (role.targetQueue[0] < 10) role.targetQueue[0] = ((byte)(10 + GameCanvas.instance.world.battle.enemyCount - 1));
                    while (GameCanvas.instance.world.battle.fighters[(role.targetQueue[0] - 10)].role.stats[0] <= 0) {
                      role.targetQueue[0]--;
                      if (role.targetQueue[0] < 10) role.targetQueue[0] = ((byte)(10 + GameCanvas.instance.world.battle.enemyCount - 1));
                    }
                    return;
                  }
                  if (key == Canvas.DOWN) {
                    role.targetQueue[0]++;
                    if (role.targetQueue[0] - 10 > GameCanvas.instance.world.battle.enemyCount - 1) role.targetQueue[0] = 10;
                    while (GameCanvas.instance.world.battle.fighters[(role.targetQueue[0] - 10)].role.stats[0] <= 0) {
                      role.targetQueue[0]++;
                      if (role.targetQueue[0] - 10 > GameCanvas.instance.world.battle.enemyCount - 1) role.targetQueue[0] = 10;
                    }
                    return;
                  }
                  if (key == KeyMapper.keySoftRight) {
                    GameCanvas.instance.world.battle.menuMode = ((byte)0);
                  }
                  return;
                }
                // Confirming a target clears this member's action state and passes control to the
                // next member.
                role.actState = ((byte)0);
                GameCanvas.instance.world.battle.nextMember();
              } else {
                if (GameCanvas.instance.world.battle.menuMode == 2) {
                  if ((role = GameCanvas.instance.world.battle.players[GameCanvas.instance.world.battle.playerTurnOrder[GameCanvas.instance.world.battle.currentPlayer]]).skillBooks != null) {
                    if ((key != KeyMapper.keySoftLeft) && (key != Canvas.FIRE)) {
                      if (key == Canvas.UP) {
                        GameCanvas.instance.world.battle.skillMenu.moveUp(true);
                        GameCanvas.instance.world.battle.skillSelection = ((byte)GameCanvas.instance.world.battle.skillMenu.selectedIndex);
                      } else if (key == Canvas.DOWN) {
                        GameCanvas.instance.world.battle.skillMenu.moveDown(true);
                        GameCanvas.instance.world.battle.skillSelection = ((byte)GameCanvas.instance.world.battle.skillMenu.selectedIndex);
                      } else if (key == Canvas.LEFT) {
                        GameCanvas.instance.world.battle.skillMenu.moveLeft(true);
                        GameCanvas.instance.world.battle.skillSelection = ((byte)GameCanvas.instance.world.battle.skillMenu.selectedIndex);
                      } else if (key == Canvas.RIGHT) {
                        GameCanvas.instance.world.battle.skillMenu.moveRight(true);
                        GameCanvas.instance.world.battle.skillSelection = ((byte)GameCanvas.instance.world.battle.skillMenu.selectedIndex);
                      }
                    } else {
                      GameCanvas.instance.world.battle.skillSelection = ((byte)GameCanvas.instance.world.battle.skillMenu.selectedIndex);
                      // A skill on cooldown is refused with the number of turns left. Casting also
                      // needs current MP in stats[5] to be at least the cost and above 0, so a
                      // member at 0 MP cannot use even a free skill.
                      if (role.skillBooks[GameCanvas.instance.world.battle.skillSelection].cooldown > 0) {
                        GameCanvas.instance.showText("该技能冷冻" + role.skillBooks[GameCanvas.instance.world.battle.skillSelection].cooldown + "回合", true);
                        return;
                      }
                      short cost = BattleScreen.getSkillCost(role, role.skillBooks[GameCanvas.instance.world.battle.skillSelection]);

                      boolean enough;
                      if (!(enough = ((role.stats[5] >= cost) && (role.stats[5] > 0)))) {
                        GameCanvas.instance.showText("MP不够", true);
                      }
                      if (enough) {
                        role.selectedSkill = GameCanvas.instance.world.battle.skillSelection;
                        short skillIndex;
                        if ((skillIndex = Skill.indexOf(role.skillBooks[role.selectedSkill].skillId)) >= 0) {
                          // Target side 2 picks enemies: one living enemy for scope 1, otherwise
                          // the list from getTargets. Side 1 picks allies: the caster alone for
                          // scope 1, otherwise every player index. Both lead to target menuMode 3.
                          if (Skill.targetSides[skillIndex] == 2) {
                            if (role.skillBooks[role.selectedSkill].targetScope == 1) {
                              role.targetQueue = new byte[] { 10 };
                              while ((GameCanvas.instance.world.battle.fighters[(role.targetQueue[0] - 10)].role.stats[0] <= 0) && (role.targetQueue[0] - 10 < GameCanvas.instance.world.battle.enemyCount - 1)) {
                                role.targetQueue[0]++;
                              }
                            } else {
                              role.targetQueue = GameCanvas.instance.world.battle.getTargets();
                            }
                            GameCanvas.instance.world.battle.menuMode = 3;
                          } else if (Skill.targetSides[skillIndex] == 1) {
                            if (role.skillBooks[role.selectedSkill].targetScope == 1) {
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
                  if (key == KeyMapper.keySoftRight) {
                    GameCanvas.instance.world.battle.menuMode = ((byte)0);
                    GameCanvas.instance.world.battle.skillSelection = ((byte)0);
                  }
                  return;
                }
                if (GameCanvas.instance.world.battle.menuMode == 3)
                {
                  BattleInput.handleTargetKey(key);
                  return;
                }
                if (GameCanvas.instance.world.battle.menuMode == 4)
                {
                  BattleInput.handleItemKey(key);
                  return;
                }
                if (GameCanvas.instance.world.battle.menuMode == 5)
                {
                  BattleInput.handleExtraKey(key);
                  return;
                }
                if ((GameCanvas.instance.world.battle.menuMode == 6) && (GameCanvas.instance.world.tradeMenu != null))
                {
                  GameCanvas.instance.world.tradeMenu.handleKey(key);
                  return;
                }
              }
            } else {
              // Phases 2 and 3 accept no choices; any key only cancels a pending auto request and
              // resets the cursor.
              if ((GameCanvas.instance.world.battle.phase == 2) || (GameCanvas.instance.world.battle.phase == 3)) {
                GameCanvas.instance.world.battle.autoRequested = false;
                GameCanvas.instance.world.battle.cursorOffset = ((byte)0);
                GameMenu.listIndex = ((byte)0);
                return;
              }
              if ((GameCanvas.instance.world.battle.phase == 4) || (GameCanvas.instance.world.battle.phase == 5)) {
                if ((key == KeyMapper.keySoftLeft) || (key == Canvas.FIRE)) {
                  // In the result phases each confirm shows the next line, moving to a new page
                  // after linesPerPage lines; the last line of the last page closes the battle.
                  if ((GameCanvas.instance.world.battle.pages != null) && ((GameCanvas.instance.world.battle.pages == null)
                      || (GameCanvas.instance.world.battle.pageIndex != GameCanvas.instance.world.battle.pages.length - 1)
                      || (GameCanvas.instance.world.battle.lineIndex != GameCanvas.instance.world.battle.linesPerPage - 1))) {
                    if (GameCanvas.instance.world.battle.lineIndex == GameCanvas.instance.world.battle.linesPerPage - 1) {
                      GameCanvas.instance.world.battle.pageIndex++;
                      GameCanvas.instance.world.battle.lineIndex = 0;
                    } else {
                      GameCanvas.instance.world.battle.lineIndex++;
                    }
                  } else if (GameCanvas.instance.world.battle.phase == 4) {
                    GameCanvas.instance.world.worldState.resultId = 1;
                    GameCanvas.instance.world.finishBattle();
                    GameCanvas.instance.world.worldState.finishStep(0);
                  } else if (GameCanvas.instance.world.battle.phase == 5) {
                    // A normal defeat sends the party to the stored revive scene and entry point.
                    // Without instantLoad the map is reloaded here; with instantLoad finishBattle
                    // already starts the reload through resumeMap.
                    GameCanvas.instance.world.worldState.resultId = -1;
                    if ((!GameCanvas.instance.world.battle.scriptedBattle) && (!GameCanvas.instance.world.worldState.mustLose)) {
                      selectedIndex = GameState.liveBackPos;
                      GameState.currentSceneId = (byte) GameState.liveBackScene;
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
        // The extras list wraps with up and down, and the right soft key returns to the map with
        // NPC walks restarted.
        if (this.subMode == 5) {
          if ((key != Canvas.FIRE) && (key != KeyMapper.keySoftLeft)) {
            if (key == Canvas.UP) {
              if (--GameMenu.listIndex < 0) {
                GameMenu.listIndex = ((byte)(this.menuItems.length - 1));
                return;
              }
            } else if (key == Canvas.DOWN) {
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
            // The map is freed before the choice is checked. The first two recognised labels open
            // a ShopScreen with type 1 or 2 and its config file, and the third opens the gift
            // menu.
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
          if (this.subMode == 6) {
            this.shopMenu.handleKey(key);
            return;
          }
          if (this.subMode != 7) {
            if (this.subMode == 3) {
              this.tradeMenu.handleKey(key);
              return;
            }
            if (this.subMode == 4) {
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
      } else if (this.state == 3) {
        // A key during the story scroll only speeds it up; once the scroll is done, menuChoice 1
        // returns to the cover with GameState reset and 2 returns to the free map.
        if (!this.storyDone) {
          this.scrollStep = ((byte)2);
          return;
        }
        if (this.menuChoice == 1) {
          GameCanvas.state = 0;
          this.backImage = null;
          this.state = ((byte)0);
          GameState.resetState();
          Main.self.showCover();
          return;
        }
        if (this.menuChoice == 2) {
          GameCanvas.state = 5;
          this.state = ((byte)2);
          this.subMode = ((byte)0);
          this.backImage = null;
          return;
        }
      } else if ((this.state == 4) && (this.chapterMenu != null)) {
        Chapter chapter = this.chapterMenu;
        // On a chapter page of show type 1, fire moves on only after the text has scrolled above
        // its area, while the right soft key moves on at once.
        if ((GameCanvas.instance.world.chapterMenu != null) && (chapter.contentShowType != 0) && (chapter.contentShowType == 1) && (chapter.lines != null) && (chapter.contentRect != null)) {
          if (key == Canvas.FIRE) {
            if (chapter.textY < chapter.contentRect[1] - chapter.lines.length * TextUtil.lineHeight) {
              chapter.advance();
              return;
            }
          } else if (key == KeyMapper.keySoftRight) {
            chapter.advance();
          }
        }
      }
    }
  }

  /**
   * Returns the first unopened box whose hit box, grown by 5 pixels on each side, overlaps the
   * role's attack box. Example: a box at (100,100,16,16) is tested as (95,95,26,26). It returns
   * null when nothing matches or on any error.
   */
  private BoxItem findNearbyBox(Role role) {
    try {
      short[] attackBox = role.getAttackBox();
      for (int index = 0; (attackBox != null) && (this.sprites.objects != null) && (index < this.sprites.objects.length); index++) {
        short[] hitBox;
        if ((this.sprites.objects[index] == null) || (role == this.sprites.objects[index]) || (this.sprites.objects[index].objectType != 12) || 
          ((hitBox = this.sprites.objects[index].getHitBoxes(1)) == null)) continue;
        hitBox[0] = ((short)(hitBox[0] - 5));
        hitBox[1] = ((short)(hitBox[1] - 5));
        hitBox[2] = ((short)(hitBox[2] + 10));
        hitBox[3] = ((short)(hitBox[3] + 10));
        if ((TextUtil.rectsOverlap(attackBox[0], attackBox[1], attackBox[2], attackBox[3], hitBox[0], hitBox[1], hitBox[2], hitBox[3])) && 
          (((BoxItem)this.sprites.objects[index]).opened == 0)) return (BoxItem)this.sprites.objects[index];

      }

      return null;
    }
    catch (Exception localException)
    {
      localException.printStackTrace(); }
    return null;
  }

  /**
   * Same grown-box test as findNearbyBox, but it matches only roles with behavior 2 and returns
   * the first one in sprite order.
   */
  private Role findNearbyNpc(Role role)
  {
    try
    {
      short[] attackBox = role.getAttackBox();
      for (int index = 0; (attackBox != null) && (this.sprites.objects != null) && (index < this.sprites.objects.length); index++) {
        short[] hitBox;
        if ((this.sprites.objects[index] == null) || (role == this.sprites.objects[index]) || (this.sprites.objects[index].objectType != 1) || (((Role)this.sprites.objects[index]).behavior != 2) || 
          ((hitBox = this.sprites.objects[index].getHitBoxes(1)) == null)) continue;
        hitBox[0] = ((short)(hitBox[0] - 5));
        hitBox[1] = ((short)(hitBox[1] - 5));
        hitBox[2] = ((short)(hitBox[2] + 10));
        hitBox[3] = ((short)(hitBox[3] + 10));
        if (TextUtil.rectsOverlap(attackBox[0], attackBox[1], attackBox[2], attackBox[3], hitBox[0], hitBox[1], hitBox[2], hitBox[3])) return (Role)this.sprites.objects[index];

      }

      return null;
    }
    catch (Exception localException)
    {
      localException.printStackTrace(); }
    return null;
  }

  /**
   * Copies the lines from start onward into the dialog; if start is at or past the end, the dialog
   * gets null entries. The speaker is the current event's role, turned to face the leader before
   * the first entry loads.
   */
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
    this.dialog.speaker = this.worldState.currentEvent.role;
    this.dialog.entries = text;
    this.dialog.entryIndex = 0;
    faceSpeaker();
    this.dialog.loadEntry();
    this.dialog.active = true;
    this.dialogOpen = true;
  }

  /**
   * Besides closing the dialog, this clears the talk target and KeyHandler.role, so the next paint
   * looks for a nearby NPC again.
   */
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

  /**
   * Stops the speaker's walk and, for behavior 2 or below, saves its old facing and turns it
   * toward the leader along the larger axis. Example: speaker at (100,100), leader at (110,60)
   * gives dy -40 and dx 10, so it faces 1, the code the up key uses.
   */
  public final void faceSpeaker()
  {
    if ((this.worldState.currentEvent != null) && (this.worldState.currentEvent.role != null)) {
      this.worldState.currentEvent.role.stopRandomWalk();
      if (this.worldState.currentEvent.role.behavior <= 2) {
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

  /**
   * Parses the enemy types after the first start entries. Example: {"x","3","5"} with start 1
   * gives {3,5}.
   */
  public final void startBattleFromArgs(String[] params, int start)
  {
    byte[] enemyTypes = new byte[params.length - start];
    for (int index = 0; index < enemyTypes.length; index++)
      enemyTypes[index] = TextUtil.parseByte(params[(index + start)]);
    startBattle(enemyTypes);
  }

  /**
   * Only queues the battle: paint runs the flash and builds the BattleScreen when fadeTimer runs
   * out, and handleKey ignores keys meanwhile.
   */
  public final void startBattle(byte[] enemyTypes) {
    this.encounterPending = true;
    this.pendingEnemyTypes = enemyTypes;
    this.fadeTimer = 5;
    this.fadeOut = true;
  }

  /**
   * After a defeat (resultId -1), the leader's movement locks are released. Forced-loss and story
   * battles restore HP in stats[3] and MP in stats[5] for present members. Any present member
   * still at 0 HP or below is set to 20 before the map resumes.
   */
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
    // If the leader is stopped, only the leader stays visible when the map comes back.
    if (GameState.partyRoles[0].stopped) {
      for (int index = 0; index < GameState.partyRoles.length; index++) {
        if (index != 0) GameState.partyRoles[index].visible = false;
      }
    }
    resumeMap();
  }

  /**
   * The id is recorded once in removedRoleIds so the role is not loaded again. A role on the map
   * blinks out through the bubble timer before the step finishes; otherwise the step finishes at
   * once.
   */
  public final void removeRole(int roleId) {
    if (!TextUtil.contains(GameState.removedRoleIds, roleId)) GameState.removedRoleIds = TextUtil.append(GameState.removedRoleIds, roleId);

    Role role;
    if ((role = findRole(roleId)) != null) {
      this.bubbleTarget = role;
      this.bubbleTimer = ((byte)10);
      this.showBubble = true;
    } else {
      this.worldState.finishStep(0);
    }
  }

  /**
   * Behavior 2 roles walk only if they are not in the party; behavior 3 roles always walk.
   */
  public final void resetNpcs() {
    for (int index = 0; (this.sprites != null) && (this.sprites.objects != null) && (index < this.sprites.objects.length); index++) {
      if ((this.sprites.objects[index] == null) || (this.sprites.objects[index].objectType != 1)) continue;
      if (((Role)this.sprites.objects[index]).behavior == 2) {
        if (!TextUtil.contains(GameState.partyIds, ((Role)this.sprites.objects[index]).roleId)) ((Role)this.sprites.objects[index]).startRandomWalk();
      } else if (((Role)this.sprites.objects[index]).behavior == 3) ((Role)this.sprites.objects[index]).startRandomWalk();

    }
  }

  /**
   * The map is freed before the panel opens. For the upgrade menu, slotType is itemType - 1, and
   * slot 0 uses material 0, slots 1 to 3 material 1 and slots 4 to 7 material 2. Example: itemType
   * 5 gives slot 4 and material 2. The item tables are reloaded after the text cache is cleared.
   */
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
    TextUtil.cache.clear();
    GameState.loadItemTables();
    this.upgradeMenu.refresh();
    this.upgradeMenu.mode = ((byte)1);
    this.subMode = ((byte)4);
  }

  /**
   * The four known menu names set modes 1 to 4 in the order they are tested; any other name leaves
   * the panel's default mode.
   */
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

  /**
   * The story text and background come from sections keyed by storyIndex. Lines are wrapped to the
   * width minus two 15-pixel margins, and the text starts 5 pixels below the screen.
   */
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

  /**
   * Text is clipped to the area 10 pixels below the background image. Every second frame it moves
   * up by scrollStep until its last line passes 10 pixels above the image bottom; then the lines
   * are dropped and the return hint is shown.
   */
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

  /**
   * On a failed chapter load the menu is cleared and the state is left unchanged.
   */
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

  /**
   * Picks a random effect type each time; mode 0 starts the effect and 1 finishes it, and nothing
   * happens when no popup exists.
   */
  public final void playTransition(byte mode) {
    if (this.popup != null) {
      int type = Math.abs(GameCanvas.random.nextInt()) % TransitionEffect.TYPE_COUNT;
      if (mode == 0) {
        this.popup.setType(type);
        this.popup.start();
      } else if (mode == 1) {
        this.popup.setType(type);
        this.popup.finish();
      }
    }
  }

  /**
   * Checks every sprite, so the last role with behavior 1 or 2 and a matching id wins. If none
   * matches, the effect list is searched; sprites must already be loaded.
   */
  public final Role findRole(int roleId) {
    Role role = null;
    for (int index = 0; index < this.sprites.objects.length; index++)
      if ((this.sprites.objects[index] != null) && (this.sprites.objects[index].objectType == 1) && 
        ((((Role)this.sprites.objects[index]).behavior == 1) || (((Role)this.sprites.objects[index]).behavior == 2)) && (((Role)this.sprites.objects[index]).roleId == roleId)) {
        role = (Role)this.sprites.objects[index];
      }
    if (role == null) role = (Role)GameCanvas.instance.world.effects.findById(roleId);
    return role;
  }

  /**
   * Opens the shop screen in state 6 with the message. Once spending has reached a positive
   * Config.maxPayTotal, a note about that total is added after '#'; otherwise Config.smsMsg is
   * added when set.
   */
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

  /**
   * With autoMove, only the leader turns to its standing code (direction + 4) unless it is
   * stopped. Otherwise every party member maps walking directions 0 to 3 to 4 to 7. Animations
   * advance on frames that are multiples of animInterval.
   */
  private static void idleParty() {
    if (autoMove) {
      if (!GameState.partyRoles[0].stopped) {
        if (GameState.partyRoles[0].direction < 4)
          GameState.partyRoles[0].setDirection(GameState.partyRoles[0].direction + 4);
        else {
          GameState.partyRoles[0].setDirection(GameState.partyRoles[0].direction);
        }
      }
      if (GameCanvas.instance.frameTick % GameState.animInterval == 0)
        GameState.partyRoles[0].advance(true);
    } else {
      for (int index = 0; (GameState.partyRoles != null) && (index < GameState.partyRoles.length); index++) {
        if (GameState.partyRoles[index].direction == 0)
          GameState.partyRoles[index].setDirection(4);
        else if (GameState.partyRoles[index].direction == 1)
          GameState.partyRoles[index].setDirection(5);
        else if (GameState.partyRoles[index].direction == 2)
          GameState.partyRoles[index].setDirection(6);
        else if (GameState.partyRoles[index].direction == 3) {
          GameState.partyRoles[index].setDirection(7);
        }
        if (GameCanvas.instance.frameTick % GameState.animInterval == 0)
          GameState.partyRoles[index].advance(true);
      }
    }
  }
}
