/*
 * Represents a map character or object that is drawn from either a still image or an animated
 * sprite, and handles its walking, collision tests, party trail, flight mode and character-sheet
 * numbers. Movement runs through moveOneStep. It tests the box one step ahead against the map
 * edges, clipRect, the tile map and other sprites, then updates the position, the leader's trail
 * and the random-encounter countdown. startMove and moveInDirection only record a target, and
 * update then approaches it with one moveOneStep per call, reporting arrival to the world state.
 * The stat getters combine the stats array, eight equipment slots, skill books, equipped artifacts
 * and the ShopScreen level table. takeOff and land switch the party leader between ground and
 * flying models and move it between the sprite layer and the effects list.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 精灵（角色、宠物、物件）
 */
public final class Role extends FocusSprite {

    /**
     * kind selects the drawing and collision path: TYPE_IMAGE uses image and hitBox, and
     * TYPE_ANIMATION uses animation or overlayAnimation. Only the animation kind turns, walks or
     * plays sequences.
     */
    private static final byte TYPE_IMAGE = 0;
    private static final byte TYPE_ANIMATION = 1;
    /**
     * Behavior values steer obstacle handling in moveOneStep: BEHAVIOR_NORMAL tries a sidestep
     * when blocked, BEHAVIOR_AUTO stops, and BEHAVIOR_CHASE keeps walking through. hitsObstacle
     * checks other sprites only for NORMAL roles or while walking randomly.
     */
    private static final byte BEHAVIOR_NORMAL = 1;
    private static final byte BEHAVIOR_AUTO = 2;
    private static final byte BEHAVIOR_CHASE = 3;
    
    public byte kind;
    public byte behavior = BEHAVIOR_NORMAL;
    
    // 图像精灵字段
    public Image image;
    // 动画精灵字段
    public AnimatedSprite animation;
    /**
     * Rectangles relative to x and y, four shorts each (x, y, width, height). Only the image
     * constructor fills it, and getHitBoxes reads just the first group.
     */
    private short[] hitBox;
    
    /**
     * 0 down, 1 up, 2 left, 3 right, as moveOneStep steps. buildTrail and getAttackBox also treat
     * 4 to 7 as those four, while moveOneStep does not move for them.
     */
    public byte direction;
    public byte moveFlag;
    /**
     * Pixels per step for walking, collision look-ahead and trail spacing. startMove overwrites
     * it, takeOff sets 5 and land restores 4.
     */
    public byte moveStep = 4;
    
    public String name;
    
    static byte statCount = 29;
    /**
     * Indexed by the panel getters: 3 and 5 are current life and mana, clamped by recalcStats, and
     * 4 and 6 are base life and mana. Entries 7 to 12, 15, 16 and 19 to 26 feed attack, defense,
     * speed, evasion and the four attributes. Every getter reads it without a null check, so it
     * must exist with at least 27 entries before any getter is called.
     */
    public int[] stats; // 属性数组

    // 角色数据字段
    public byte spawnMode;
    /**
     * Added unchanged into getAttack; baseDefense plays the same part in getDefense.
     */
    public short baseAttack;
    public byte reservedByte;
    public short baseDefense;
    public byte extraFlag;
    public short bonusSkill;
    public byte pad;
    public short reservedShort;
    public short reservedShort2;
    
    public byte[] extraData; 
    public short reservedShort3;
    public short reservedShort4;
    public byte reservedByte2;
    
    boolean active;
    
    public String title;
    public Image portraitImage;
    
    String pathA;
    String pathB;
    
    // 叠加动画
    AnimatedSprite overlayAnimation; 
    
    // 状态常量
    static byte stateIdle = 0;
    static byte stateWalk = 1;
    static byte stateHit = 2;

    // 叠加动画的坐标
    public short homeX;
    /**
     * Together with homeX, the fixed point where overlayAnimation is drawn and hit-tested instead
     * of x and y.
     */
    public short homeY;
    
    EnemyTable enemyTable;
    int lastTick;
    int lastIndex;
    /**
     * offsetX and offsetY shift only what draw paints. getHitBoxes, hitsObstacle and the trail all
     * use the unshifted x and y.
     */
    short offsetX; // X偏移量
    short offsetY; // Y偏移量
    
    public boolean movable; 
    
    public Skill[] skillList;   // 技能列表
    public Skill[] skillBooks;  // 技能书栏
    public Equipment[] equipment; // 装备列表
    
    public boolean battleMode; // 是否处于战斗模式
    public boolean shielded;
    public boolean fighting; // 战斗中标记，移动时只检测地图边界
    boolean pendingAction;
    boolean blocked;
    boolean holdPos;
    boolean stopped;
    boolean flyable;
    boolean isLeader;
    boolean playing;
    boolean present;
    byte side;
    byte baseLevel;
    boolean dirtyFlag;
    String sysFace;
    String battleAni;
    String attackAnim;
    byte lastDirection;
    // 战斗：0 攻击 1 技能 2 道具 3 待机；目标队列；停止行动回合；所选技能
    byte actState;
    byte[] targetQueue;
    byte skipTurns;
    short selectedSkill;
    
    protected boolean canAct;
    /**
     * Must be true for startRandomWalk and updateRandomWalk to do anything.
     */
    protected boolean autoActive;  // 是否自动移动
    
    // 活动范围 x, y, w, h，碰撞框不得超出此区域
    public short[] clipRect; 
    
    /**
     * While true, hitsObstacle tests against every sprite except this one, whatever the behavior.
     */
    private boolean walkingRandomly; // 随机行走进行中
    /**
     * Cleared by advanceSequence after the last repetition.
     */
    public boolean playingSequence;
    
    // 跟随轨迹数据，trail[0] 为领队位置
    public short[][] trail;  
    
    /**
     * Relative box returned by getBounds. For an image it centres the picture horizontally with
     * its bottom edge at y, matching the anchor draw uses. It stays null when the animated-sprite
     * constructor receives null.
     */
    private short[] boundingBox;   //外框
    /**
     * Destination set by startMove. update stops once both axes are within moveStep of it, so the
     * final position can fall short by up to moveStep pixels.
     */
    private short targetX, targetY;   //目标坐标
    /**
     * Facing applied on arrival. Values outside 0 to 3 leave the last walking direction in place.
     */
    private byte targetDir;     //目标方向

    boolean moving; //是否移动
    /**
     * When false, update steps without calling setDirection, so moveOneStep keeps moving along
     * whatever direction is current. Arrival resets it to true.
     */
    boolean turnWhileMoving = true; //移动中是否随方向转身
    
    /**
     * Chooses which axis update closes first: true walks horizontally until aligned, then
     * vertically.
     */
    boolean axisX = true;//是否需优先对齐横坐标
    
    // 遇敌计数，在上述条件下递减至0触发
    private int encounterTimer = -1; 

    /**
     * advanceSequence plays the frame this many times in total; 0 and 1 both mean a single pass.
     */
    public int playsLeft;//序列动画剩余播放次数
    
    // ---- 自动行走
    private long lastAutoTime; 
    /**
     * updateRandomWalk picks a new random facing after more than this many milliseconds.
     * lastAutoTime 0 means its clock has not started yet.
     */
    private long autoInterval = 10000L; //方向随机时间间隔（毫秒）


    // 构造函数
    public Role(Image img) {
        // The image must be non-null, since its width and height fix both boxes.
        kind = Role.TYPE_IMAGE;
        image = img;
        // Example: a 32x48 image gives {-16,-48,32,48}, so the box spans x-16 to x+16 and y-48 to
        // y, the same area draw covers with its centre-bottom anchor. The hit box below then
        // becomes {-16,-8,32,8}.
        boundingBox = new short[]{(short) (-image.getWidth() / 2), (short) (-image.getHeight()), (short) image.getWidth(), (short) image.getHeight()};
        width = boundingBox[2];
        height = boundingBox[3];
        // 默认碰撞框为底部高8像素的矩形
        hitBox = new short[]{(short) (-image.getWidth() / 2), -8, (short) image.getWidth(), 8};
    }

    public Role(AnimatedSprite spr) {
        kind = Role.TYPE_ANIMATION;
        animation = spr;
        if (animation != null) {
            boundingBox = animation.getBounds();
            width = boundingBox[2];
            height = boundingBox[3];
        }
    }

    // ================= 核心方法 =================

    public final void draw(Graphics g) {
        if (!visible) return;
        switch (kind) {
            case TYPE_IMAGE:
                if (image != null) {
                    // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so x and y mark the bottom
                    // centre of the image, in line with boundingBox.
                    g.drawImage(image, x + offsetX, y + offsetY, 33);
                }
                break;
            case TYPE_ANIMATION:
                // An overlay replaces the main animation entirely; the main sprite is not painted
                // while overlayAnimation is set.
                if (overlayAnimation != null) {
                    // 动画精灵有叠加物件时，按原地定位叠加绘制
                    overlayAnimation.x = (short) (homeX+offsetX);
                    overlayAnimation.y = (short) (homeY+offsetY);
                    overlayAnimation.draw(g);
                } else if (animation != null) {
                    // The sprite position is rewritten on every draw, so the sprite always follows
                    // the role's x and y plus the draw offset.
                    animation.x = (short) (x + offsetX);
                    animation.y = (short) (y + offsetY);
                    animation.draw(g);
                }
                break;
            default:
                break;
        }
    }

    public final void drawDebug(Graphics g) {
        // Red marks hit rectangles and blue marks clipRect. clipRect is shown only for a plain
        // animated role without an overlay.
        g.setColor(0xFF0000);
        if (kind == Role.TYPE_ANIMATION) { //动画精灵
            if (overlayAnimation != null) { //叠加动画调试
                overlayAnimation.drawDebug(g);
            } else if (animation != null) {//动画精灵调试
                // Unlike draw, this places the sprite at x and y without the draw offset, so the
                // outline shows where collisions are actually tested.
                animation.setPosition(x, y);
                animation.drawDebug(g);
                if (clipRect != null) {
                    g.setColor(0x0000FF);
                    g.drawRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                }
            }
        } else if (kind == Role.TYPE_IMAGE) { //图像精灵
            // 图像精灵 调试
            for (int i = 0; hitBox != null && i < hitBox.length; i += 4) {
                // Each group of four shorts in hitBox is drawn relative to the current position.
                g.drawRect(x + hitBox[i], y + hitBox[i + 1], hitBox[i + 2], hitBox[i + 3]);
            }
        }
    }


    /**
     * 角色动画下一帧
     */
    public final void advance(boolean mustLoop) {
        // Steps an animated role's sprite one step with looping; image roles have nothing to
        // advance.
        if (kind == Role.TYPE_ANIMATION) {
            if (animation != null) {
                animation.advanceStep(true);
            }
        }
    }



    /**
     * Resets an animated role to the first step of its current frame. update, moveOneStep, takeOff
     * and land call it whenever walking ends.
     */
    public final void stopAnimation(int defaultStep) {
        if (kind == Role.TYPE_ANIMATION) {
            if (animation != null) {
                animation.setStep(0);   // 回到第一步
            }
        }
    }

    /**
     * 获取碰撞框
     */
    public final short[] getHitBoxes(int setId) {
        // Returns world-space rectangles in groups of four shorts. An image role gives one
        // rectangle: with x=100, y=200 and hit box {-16,-8,32,8} the result is {84,192,32,8}. An
        // animated role asks its sprite for rectangle set setId after moving the sprite to the
        // role position, or to homeX and homeY when an overlay is active. Any exception is printed
        // and becomes null, which the callers here treat as no rectangles.
        try {
            short[] result;
            switch (kind) {
                case TYPE_IMAGE:
                    if (image == null) {
                        return null;
                    }
                    result = new short[]{(short) (x + hitBox[0]), (short) (y + hitBox[1]), hitBox[2], hitBox[3]};
                    break;
                case TYPE_ANIMATION:
                    if (overlayAnimation != null) {
                        // This moves the overlay sprite's stored position as a side effect; draw
                        // reapplies the offset before painting.
                        overlayAnimation.x = homeX;
                        overlayAnimation.y = homeY;
                        result = overlayAnimation.getRects(0, setId);
                    } else {
                        if (animation == null) {
                            return null;
                        }
                        animation.x = x;
                        animation.y = y;
                        result = animation.getRects(0, setId);
                    }
                    break;
                default:
                    return null;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 设置方向
     */
    public final void setDirection(int dir) {
        // Image roles ignore the call, so their direction never changes through it.
        if (kind == TYPE_ANIMATION) {
            direction = (byte) dir;
            if (animation != null) {
                // 自动移动中的主角按战斗模式换算动作编号
                if (MapScreen.autoMove && roleId == 1) {
                    if (battleMode) {
                        if (dir >= 4) dir -= 4;
                    } else {
                        dir += 8;
                    }
                }
                animation.setFrame(dir);
            }
        }
    }


    /**
     * Drives a move started by startMove. Each call turns if allowed and takes one moveOneStep
     * toward the target, closing one axis before the other. moveOneStep skips its collision tests
     * while moving is true. Example with moveStep 4, x=100 and targetX=90: 96>90 steps to 96, then
     * 92>90 steps to 92, then 88>90 fails and the horizontal phase ends 2 pixels short.
     */
    public final void update() {
    	if (moving) {
            if (axisX) {
                // 横坐标优先对齐
            	if (x - moveStep > targetX) {
                    if (turnWhileMoving) setDirection(2);//向左
                    moveOneStep();
                }else if (x + moveStep < targetX) {
                    if (turnWhileMoving) setDirection(3);//向右
                    moveOneStep();
                }else if (y - moveStep > targetY) {
                    if (turnWhileMoving) setDirection(1);//向上
                    moveOneStep();
                }else if (y + moveStep < targetY) {
                    if (turnWhileMoving) setDirection(0);//向下
                    moveOneStep();
                }else {
                    // Arrival path: reset the walking pose, apply targetDir, restore turning, and
                    // report completion with finishStep(2). The vertical-first branch below
                    // repeats the same sequence.
                    stopAnimation(0);
                    this.moving = false;
                    
                    if (this.targetDir >= 0 && this.targetDir <= 3) {
                        setDirection(this.targetDir);
                    }
                    this.turnWhileMoving = true;
                    GameCanvas.instance.world.worldState.finishStep(2);
                }
            } else {
                // 纵坐标优先对齐
                if (this.y - this.moveStep > this.targetY) {
                    if (this.turnWhileMoving) setDirection(1);//向上
                    moveOneStep();
                }else if (this.y + this.moveStep < this.targetY) {
                    if (this.turnWhileMoving) setDirection(0);//向下
                    moveOneStep();
                }else if (this.x - this.moveStep > this.targetX) {
                    if (this.turnWhileMoving) setDirection(2);//向左
                    moveOneStep();
                }else if (this.x + this.moveStep < this.targetX) {
                    if (this.turnWhileMoving) setDirection(3);//向右
                    moveOneStep();
                }else {
                    stopAnimation(0);
                    this.moving = false;
                    if (this.targetDir >= 0 && this.targetDir <= 3) {
                        setDirection(this.targetDir);
                    }
                    this.turnWhileMoving = true;
                    GameCanvas.instance.world.worldState.finishStep(2);
                }
            }
        }
    }


    /**
     * 移动一格 (平滑移动核心)
     */
    public final void moveOneStep() {
        // Only animated roles with a sprite can walk; image roles stay where they are.
        if (kind != TYPE_ANIMATION || animation == null) {
            return;
        }
        // 1. 准备碰撞检测数据
        animation.x = x;
        animation.y = y;
        // The sprite is moved to the role position first, so set 0 of its rectangles comes back in
        // world coordinates. The loops below edit this array in place to build the look-ahead box.
        short[] nextRect = animation.getRects(0, 0);
        
        boolean canMove = true; // 标记：是否允许坐标发生物理变化

        // 2. 碰撞检测逻辑 (非战斗状态)
        if (!fighting) {
            boolean isBlocked = false;

            if (!moving) {
                // A box that already overlaps something would always test as blocked, so in that
                // case only the moveStep-thick strip beyond its leading edge is checked. Example:
                // facing down with a box at y=100, height 20 and moveStep 4 gives the strip y=120
                // to 124. This lets a role stuck inside an obstacle walk out.
                if (hitsObstacle(nextRect)) {
                    // 当前已受阻：改为检测前方一步宽的窄条
                    if (nextRect != null) {
                        for (int i = 0; i < nextRect.length; i += 4) {
                            switch (direction) {
                                case 0: // 向下
                                    nextRect[i + 1] += nextRect[i + 3];
                                    nextRect[i + 3] = moveStep;
                                    break;
                                case 1: // 向上
                                    nextRect[i + 1] -= moveStep;
                                    nextRect[i + 3] = moveStep;
                                    break;
                                case 2: // 向左
                                    nextRect[i] -= moveStep;
                                    nextRect[i + 2] = moveStep;
                                    break;
                                case 3: // 向右
                                    nextRect[i] += nextRect[i + 2];
                                    nextRect[i + 2] = moveStep;
                                    break;
                            }
                        }
                    }
                    isBlocked = hitsObstacle(nextRect);
                } else {
                    // 未受阻：把碰撞框向前方延伸一步
                    if (nextRect != null) {
                        // Otherwise the box is stretched by moveStep toward the facing side. Down
                        // grows the height, up moves y back and grows the height, and left moves x
                        // back and then widens like right.
                        for (int i = 0; i < nextRect.length; i += 4) {
                            switch (direction) {
                                case 0: // 向下
                                    nextRect[i + 3] += moveStep;
                                    break;
                                case 1: // 向上
                                    nextRect[i + 1] -= moveStep;
                                    nextRect[i + 3] += moveStep;
                                    break;
                                case 2: // 向左，左移后同样加宽
                                    nextRect[i] -= moveStep;
                                case 3: // 向右
                                    nextRect[i + 2] += moveStep;
                                    break;
                            }
                        }
                    }
                    isBlocked = hitsObstacle(nextRect);
                }
            } else {
                // 如果正在移动(moving == true)，忽略碰撞检测，用于全自动移动
                isBlocked = false; 
            }

            if (isBlocked) {
                // Sidestep: a blocked NORMAL role tests only the first look-ahead rectangle
                // shifted 3 pixels to each side of its path. It prefers down over up and right
                // over left, and records a unit vector for the first free side.
                if (behavior == Role.BEHAVIOR_NORMAL) {
                	short[] moveVector = null;
                    if (nextRect != null) {
 
                        if (direction ==2 || direction == 3) {
                            // 正在左右走，试着上下偏移3像素
                            short[] shiftedDown = new short[]{nextRect[0],(short) (nextRect[1] + 3), nextRect[2], nextRect[3]}; // 下移
                            short[] shiftedUp = new short[]{nextRect[0], (short) (nextRect[1] - 3), nextRect[2], nextRect[3]}; // 上移

                            if (!hitsObstacle(shiftedDown)) {
                                moveVector = new short[]{0,1};
                            }else if (!hitsObstacle(shiftedUp)) {
                                moveVector = new short[]{0,-1};
                            }
                        }else if (direction == 1 || direction == 0) {
                            // 正在上下走，试着左右偏移3像素
                            short[] shiftedRight = new short[]{(short) (nextRect[0] + 3), nextRect[1], nextRect[2], nextRect[3]}; // 右移
                            short[] shiftedLeft = new short[]{(short) (nextRect[0] - 3), nextRect[1], nextRect[2], nextRect[3]}; // 左移

                            if (!hitsObstacle(shiftedRight) ) {
                                moveVector = new short[]{1,0};
                            }else if (!hitsObstacle(shiftedLeft)) {
                                moveVector = new short[]{-1,0};
                            }
                        }
                    }
                    
                    // The vertical limit compares against the look-ahead height and the horizontal
                    // one against half the role width. With width 32, x must stay between 16 and
                    // mapWidth-16.
                    if (moveVector!= null) {
                    	// 侧移后仍在地图内（或有事件进行中）才侧移，否则按原方向处理
                    	if ((y + moveStep * moveVector[1] > 0 + nextRect[3]
                    	        && y + moveStep * moveVector[1] < GameCanvas.instance.world.mapHeight
                    	        && x + moveStep * moveVector[0] > 0 + width / 2
                    	        && x + moveStep * moveVector[0] < GameCanvas.instance.world.mapWidth - width / 2)
                    	        || GameCanvas.instance.world.worldState.active) {
                            // The sidestep moves a full moveStep across the facing, not 3 pixels,
                            // and then returns early. That call neither steps forward nor counts
                            // down the encounter timer.
                            x += moveStep * moveVector[0];
                            y += moveStep * moveVector[1];
                            //空间中可移动，更新轨迹
                            if ((moveStep * moveVector[0]!= 0 || moveStep * moveVector[1]!= 0) && this == GameState.partyRoles[0]) {
                                shiftTrail();
                            }
                            
                            // 只有成功移动才步进动画
                            if (GameCanvas.instance.frameTick % GameState.animInterval == 0) {
                                advance(true);
                            }
                            return;
                    	}
                    } else {
                        // With canMove false the role stays put, yet for the leader the call still
                        // reaches the encounter countdown below, so blocked steps count too.
                        canMove = false;
                        // 左右（或上下）都拐不过去，只变向不走
                        stopAnimation(0); 

                        if (moving) {
                            moving=false;
                            GameCanvas.instance.world.worldState.finishStep(6);
                            stopAnimation(0);
                            return;
                        }
                    }
                    
                } else if (behavior == BEHAVIOR_AUTO) {
                    // 自动行走型：受阻即停
                    canMove = false;
                    stopAnimation(0);
                } else if (behavior == BEHAVIOR_CHASE) {
                    //不处理
                }
            } else {
                // 安全状态下允许移动
                canMove = true;
            }
        	
        } else {
            // --- 战斗状态 ---
            // 允许穿透移动，但是不能移出游戏世界
            boolean hitWorldBoundary = false;
            
            // 检测前方一步宽的窄条
            if (nextRect != null) {
                // This is the same strip as in the stuck case above, but it is tested only against
                // the map rectangle. Example: facing right at x=300 with box width 40 on a
                // 340-wide map, the strip 340 to 344 lies outside and the step is refused.
                for (int i = 0; i < nextRect.length; i += 4) {
                    switch (direction) {
                        case 0: // 向下
                            nextRect[i + 1] += nextRect[i + 3];
                            nextRect[i + 3] = moveStep;
                            break;
                        case 1: // 向上
                            nextRect[i + 1] -= moveStep;
                            nextRect[i + 3] = moveStep;
                            break;
                        case 2: // 向左
                            nextRect[i] -= moveStep;
                            nextRect[i + 2] = moveStep;
                            break;
                        case 3: // 向右
                            nextRect[i] += nextRect[i + 2];
                            nextRect[i + 2] = moveStep;
                            break;
                    }
                }
            }

            if (nextRect != null) {
                for (int i = 0; i < nextRect.length; i += 4) {
                    if (nextRect[i] < 0 
                        || nextRect[i] + nextRect[i + 2] > GameCanvas.instance.world.mapWidth 
                        || nextRect[i + 1] < 0 
                        || nextRect[i + 1] + nextRect[i + 3] > GameCanvas.instance.world.mapHeight) {
                        hitWorldBoundary = true;
                        break;
                    }
                }
            }

            if (hitWorldBoundary) {
                canMove = false;
            } else {
                canMove = true;
            }
        }

        // --- 执行物理位移 ---
        if (canMove) {
            // Only directions 0 to 3 move. Directions 4 to 7 leave the position unchanged while
            // the animation and encounter logic still run.
            switch (direction) {
                case 0: y += moveStep; break;
                case 1: y -= moveStep; break;
                case 2: x -= moveStep; break;
                case 3: x += moveStep; break;
            }
            
            // 领队每移动一格，跟随队列就变动一格
            if (this == GameState.partyRoles[0]) {
                 //更新轨迹
                shiftTrail();
            }
        }

        // --- 步进行走动画 ---
        if (behavior == BEHAVIOR_NORMAL) {
            // NORMAL and AUTO roles animate only when they actually moved, while CHASE roles
            // animate regardless. With animInterval 3 the walk cycle advances on ticks divisible
            // by 3.
            if (canMove && GameCanvas.instance.frameTick % GameState.animInterval == 0) {
                advance(true);
            }
        } else if (behavior == BEHAVIOR_AUTO) {
        	if (canMove && GameCanvas.instance.frameTick % GameState.animInterval == 0) {
               advance(true);
           }
        } else if (behavior == BEHAVIOR_CHASE) {
        	if (GameCanvas.instance.frameTick % GameState.animInterval == 0) {
                advance(true);
            }
        }

        // --- 玩家领头：遇敌逻辑 ---
        // 仅对 partyRoles[0] (当前操作角色) 生效
        if (this == GameState.partyRoles[0]) {
            // 条件：场景可移动、非战斗中、自动移动关闭、无事件进行、无对话框、无菜单、当前地图有怪
            if (GameCanvas.instance.world.canMove && !Settings.inBattle && !MapScreen.autoMove 
                && !GameCanvas.instance.world.worldState.active 
                && !GameCanvas.instance.dialogShown && !Settings.menuOpen 
                && GameCanvas.instance.world.enemyCount > 0) {
                // -1 means not armed: the first qualifying step only arms the timer with 100 to
                // 149 and does not count. Later qualifying steps subtract 1, or 3 clamped at 0 for
                // the listed phone models, so a timer of 120 lasts 120 steps, or 40. The step
                // after it reaches 0 resets the timer to -1 and starts a battle only if the world
                // is in state 2, no event runs and no scripted move is active. If those checks
                // fail, that encounter is dropped and a fresh count follows. Steps that fail the
                // outer conditions leave the timer untouched.
                if (encounterTimer == -1) {
                    // 首次进入可走区，随机生成 100-149 步的步数
                    encounterTimer = Math.abs(GameCanvas.random.nextInt()) % 50 + 100;
                } else if (encounterTimer > 0) {
                    if (
                    Settings.phoneModel.equals("N7610") || 
                    Settings.phoneModel.equals("X800") || 
                    Settings.phoneModel.equals("D608") || 
                    Settings.phoneModel.equals("E398") || 
                    Settings.phoneModel.equals("L6") || 
                    Settings.phoneModel.equals("L7") || 
                    Settings.phoneModel.equals("K1") || 
                    Settings.phoneModel.equals("N6230i") ||
                    Settings.phoneModel.equals("N5500")) {
                    	encounterTimer = Math.max(encounterTimer - 3, 0);
					}
                    else{
                    	encounterTimer--; // 随主角移动每格减一
                    }
                    
                } else {
                    // 步数减为0，重置并尝试触发遭遇战
                    encounterTimer = -1;
                    if (GameCanvas.instance.world.state == 2 && !GameCanvas.instance.world.worldState.active
                        && !moving) {
                        GameCanvas.instance.world.startBattle(null); // 触发遭遇战
                    }
                }
            }
        }
    }
    
    /**
     * 让角色移动到指定的全局位置 x, y
     * 设定目标点并开启移动状态
     */
    public final void startMove(int destX, int destY, int destDir, byte stepSize) {
        // Only records the goal; update must then be called every frame to walk there. The new
        // stepSize stays in moveStep after the move ends.
        this.targetX = (short) destX;
        this.targetY = (short) destY;
        this.targetDir = (byte) destDir;
        this.moving = true;
        this.moveStep = stepSize;
    }
    
    /**
     * 让角色沿【当前方向】移动指定距离 distance
     * 当前方向为 0(下), 1(上), 2(左), 3(右)
     */
    public final void moveInDirection(int distance, byte stepSize) {
        // Turns distance along the current facing into a startMove target that keeps the same
        // facing. With direction 2, x=200 and distance 48, the target is x=152. Facings other than
        // 0 to 3 start nothing.
        switch (direction) {
            case 0: // 向下
                startMove(x, y + distance, direction, stepSize);
                break;
            case 1: // 向上
                startMove(x, y - distance, direction, stepSize);
                break;
            case 2: // 向左
                startMove(x - distance, y, direction, stepSize);
                break;
            case 3: // 向右
                startMove(x + distance, y, direction, stepSize);
                break;
        }
    }
    

    //===============================角色属性面板获取计算====================================

    /**
     * 获取力
     */
    public final int getStrength() {
        // Attribute sum of stats[19], stats[23], each of the first eight equipment slots and two
        // bonus fields of every skill book. A non-null equipment array must hold at least eight
        // entries.
        int total = 0 ;
        total += this.stats[19];//基础力量（包含等级）
        total += this.stats[23];//基础力量上限
        for (int i = 0; this.equipment != null && i < 8; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getTotalStrength();
            }
        }
        int skillBonus = 0;
        if (this.skillBooks != null) {
            for (int i = 0; i < this.skillBooks.length; i++) {
                if (this.skillBooks[i] != null) {
                    skillBonus += this.skillBooks[i].bonusDefense;
                    skillBonus += this.skillBooks[i].bonusBlock; 
                }
            }
        }
        total += skillBonus;
        return total;
    }




    /**
     * 获取灵
     */
    public final int getTalent() {
        // Same pattern with stats[20] and stats[24]; getDefense doubles this result.
        int total = 0;
        total += stats[20];//基础灵敏（包含等级）
        total += this.stats[24];//基础灵敏上限
        
        for (int i = 0; this.equipment != null && i < 8; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getTotalTalent();
            }
        }
        int skillBonus = 0;
        if (this.skillBooks != null) {
            for (int i = 0; i < this.skillBooks.length; i++) {
                if (this.skillBooks[i] != null) {
                    skillBonus += this.skillBooks[i].bonusCrit; 
                    skillBonus += this.skillBooks[i].bonusResist;
                }
            }
        }
        total += skillBonus;
        return total;
    }

    /**
     * 获取骨
     */
    public final int getBone() {
        // No skill-book part here; getMaxHp multiplies this value by 10.
        int total = 0;
        total += stats[21];//基础体质（包含等级）
        total += this.stats[25];//基础体质上限
        for (int i = 0; this.equipment != null && i < 8; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getTotalBone();
            }
        }
        return total;
    }

    /**
     * 获取真息
     */
    public final int getInner() {
        // Likewise without skill books; getMaxMp multiplies it by 8 through a left shift.
        int total = 0;
        total += stats[22];//基础内劲（包含等级）
        total += this.stats[26];//基础内劲上限
        for (int i = 0; this.equipment != null && i < 8; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getTotalInner();
            }
        }
        return total;
    }

    /**
     * 获取攻击力
     */
    public final int getAttack() {
        // Adds stats[7], stats[11], baseAttack and twice getStrength, then each equipped item.
        // Items whose baseStats row starts with 1 count both base value and attack bonus, other
        // known items count only the bonus, and items findIndex cannot locate add nothing.
        int total = 0;
        total += stats[7];//基础臂力（包含等级）
        total += this.stats[11];//基础臂力上限
        total += this.baseAttack;  //角色攻击力
        total += getStrength() * 2; //根据属性力计算来的基础攻力
        for (int i = 0; this.equipment != null && i < 8; i++) {
            if (this.equipment[i] != null) {
                int eqId = Equipment.findIndex(this.equipment[i].itemId);
                if (eqId >= 0) {//寻装备表确认装备类型
                    if (Equipment.baseStats[eqId][0] == 1) {
                        total += (this.equipment[i].baseValue + this.equipment[i].attackBonus);//装备攻击力
                    } else {
                        total += this.equipment[i].attackBonus;
                    }
                }
            }
        }
        // Artifacts equipped to this role, where slot equals roleId, add a percentage of
        // everything so far with integer division. A total of 250 with bonuses summing to 12 gives
        // 250 + 3000/100 = 280.
        short chapterBonus = 0;
        for (int i = 0; GameState.artifacts != null && i < GameState.artifacts.length; i++) { 
            Talent cs = GameState.artifacts[i];
            if (cs != null && cs.equipped && cs.slot == this.roleId) {
                chapterBonus += cs.attackBonus;
            }
        }
        total += total * chapterBonus / 100;// 叠加以上总和基数叠加局内百分比
        // Every table row with index below fenghuangLevel adds its column 2, so level 2 adds rows
        // 0 and 1, and a level beyond the table adds all rows. Columns 0 to 4 feed max life, max
        // mana, attack, defense and evasion in these getters.
        if (ShopScreen.fenghuangLevel > 0) {
            for (int i = 0; i < ShopScreen.statTable.length; i++) {     //等级加成        
                if (ShopScreen.fenghuangLevel >= i + 1) {
                    total += ShopScreen.statTable[i][2];
                }
            }
        }
        return total;
    }

    /**
     * 获取防御力
     */
    public final int getDefense() {
        int total = 0;
        total += this.stats[8];//基础护甲（包含等级）
        total += this.stats[12];//基础护甲上限
        total += this.baseDefense;//角色防御力
        // getTalent is doubled by the shift, matching the strength times 2 in getAttack.
        total += (getTalent() << 1); //根据属性灵计算来的基础防力
        for (int i = 0; this.equipment != null && i < 8; i++) {
            if (this.equipment[i] != null) {
                int eqId = Equipment.findIndex(this.equipment[i].itemId);
                if (eqId >= 0) {
                    // Items whose baseStats row starts with 2 count their base value here,
                    // mirroring type 1 in getAttack.
                    if (Equipment.baseStats[eqId][0] == 2) {
                        total += (this.equipment[i].baseValue + this.equipment[i].defenseBonus);
                    } else {
                        total += this.equipment[i].defenseBonus;
                    }
                }
            }
        }

        // Unlike attack and evasion, artifact defense is a flat addition, not a percentage.
        for (int i = 0; GameState.artifacts != null && i < GameState.artifacts.length; i++) {
            Talent cs = GameState.artifacts[i];
            if (cs != null && cs.equipped && cs.slot == this.roleId) {
                total += cs.defenseBonus;
            }
        }
        if (ShopScreen.fenghuangLevel > 0) {
            for (int i = 0; i < ShopScreen.statTable.length; i++) {     //等级加成        
                if (ShopScreen.fenghuangLevel >= i + 1) {
                    total += ShopScreen.statTable[i][3];
                }
            }
        }
        return total;
    }

 

    /**
     * 获取速度
     */
    public final int getSpeed() {
        // Speed adds equipment speed and artifact attackSpeed as flat values and takes nothing
        // from the level table or skill books.
        int total = 0;
        total += this.stats[9];//基础敏捷（包含等级）
        total += this.stats[15];//基础敏捷上限
        for (int i = 0; this.equipment != null && i < 8; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].speed;
            }
        }
        
        for (int i = 0; GameState.artifacts != null && i < GameState.artifacts.length; i++) {
            Talent cs = GameState.artifacts[i];
            if (cs != null && cs.equipped && cs.slot == this.roleId) {
                total += cs.attackSpeed;
            }
        }
        return total;
    }

    /**
     * 获取闪避率
     */
    public final int getEvasion() {
        int result = 0;
        result += this.stats[10];//基础闪躲（包含等级）
        result += this.stats[16];//基础闪躲上限
        for (int i = 0; this.equipment != null && i < 8; i++) {
            if (this.equipment[i] != null) {
                result += this.equipment[i].evasion;
            }
        }
        short chapterBonus = 0;
        for (int i = 0; GameState.artifacts != null && i < GameState.artifacts.length; i++) { 
            Talent cs = GameState.artifacts[i];
            if (cs != null && cs.equipped && cs.slot == this.roleId) {
                chapterBonus += cs.dodgeRate;
            }
        }
        // Percentage on the running sum with integer division, as in getAttack: 40 with 25 percent
        // gives 50.
        result += result * chapterBonus / 100;
        
        if (ShopScreen.fenghuangLevel > 0) {
            for (int i = 0; i < ShopScreen.statTable.length; i++) {     //等级加成        
                if (ShopScreen.fenghuangLevel >= i + 1) {
                    result += ShopScreen.statTable[i][4];
                }
            }
        }
        return result;
    }

    /**
     * 获取最大生命值
     */
    public final int getMaxHp() {
        // Life is stats[4] plus ten per point of getBone, flat equipment life, two skill-book
        // fields, artifact hpBonus and column 0 of the level table. Example: stats[4]=200 and bone
        // 15 start at 350.
        int total = 0;
        total += stats[4];//基础生命值（包含等级）
        total += this.getBone() * 10;//骨 * 10
        for (int i = 0; this.equipment != null && i < 8; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].life + this.equipment[i].lifeBonus;
            }
        }
        
        int skillBonus = 0;
        if (this.skillBooks != null) {
            for (int i = 0; i < this.skillBooks.length; i++) {
                if (this.skillBooks[i] != null) {
                    skillBonus += this.skillBooks[i].bonusSpeed;
                    skillBonus += this.skillBooks[i].bonusEvade;
                }
            }
        }
        total += skillBonus;
        
        for (int i = 0; GameState.artifacts != null && i < GameState.artifacts.length; i++) {
            Talent cs = GameState.artifacts[i];
            if (cs != null && cs.equipped && cs.slot == this.roleId) {
                total += cs.hpBonus;
            }
        }
        if (ShopScreen.fenghuangLevel > 0) {
            for (int i = 0; i < ShopScreen.statTable.length; i++) {     //等级加成        
                if (ShopScreen.fenghuangLevel >= i + 1) {
                    total += ShopScreen.statTable[i][0];
                }
            }
        }
        return total;
    }

    /**
     * 获取最大法力值
     */

    public final int getMaxMp() {
        // Same structure as getMaxHp, using stats[6], eight per point of getInner, equipment
        // spirit and column 1 of the table. Inner 12 adds 96.
        int total = 0;
        total += this.stats[6];//基础法力值（包含等级）
        total += this.getInner() << 3;//真息 * 8
        for (int i = 0; this.equipment != null && i < 8; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].spirit + this.equipment[i].spiritBonus;
            }
        }
        int skillBonus = 0;
        if (this.skillBooks != null) {
            for (int i = 0; i < this.skillBooks.length; i++) {
                if (this.skillBooks[i] != null) {
                    skillBonus += this.skillBooks[i].bonusHealth;
                    skillBonus += this.skillBooks[i].bonusHit;
                }
            }
        }
        total += skillBonus;
        
        for (int i = 0; GameState.artifacts != null && i < GameState.artifacts.length; i++) {
            Talent cs = GameState.artifacts[i];
            if (cs != null && cs.equipped && cs.slot == this.roleId) {
                total += cs.magicBonus;
            }
        }
        if (ShopScreen.fenghuangLevel > 0) {
            for (int i = 0; i < ShopScreen.statTable.length; i++) {     //等级加成        
                if (ShopScreen.fenghuangLevel >= i + 1) {
                    total += ShopScreen.statTable[i][1];
                }
            }
        }
        return total;
    }

    /**
     * 当前生命、法力不超过上限
     */
    public final void recalcStats() {
        // Only lowers current values: stats[3] and stats[5] are clamped to the recomputed maxima,
        // for instance after equipment changes, and are never raised. Each maximum is computed
        // again for the assignment.
        if (stats == null) {
            return;
        }
        if (stats[3] > getMaxHp()) {
            stats[3] = getMaxHp();
        }
        if (stats[5] > getMaxMp()) {
            stats[5] = getMaxMp();
        }
    }

    //===========================以上面板相关
    
    
    //===========================寻路算法相关
    /**
     * 碰撞检测逻辑
     * 检查移动后的碰撞框是否与地图障碍物相交
     * @param rects 待检测的碰撞矩形数组
     * @return true-撞墙，false-未撞墙
     */
    public final boolean hitsObstacle(short[] rects) {
        // 判空容错
        if (rects == null) return false;
        
        // Each group is x, y, width and height in world pixels. Touching the far map edge is
        // allowed, but crossing it is not: with mapWidth 480, a rectangle at x=470 with width 10
        // passes and one with width 11 fails.
        for (int i = 0; i < rects.length; i += 4) {
            // 检查碰撞框是否超出世界地图边界
            if (rects[i] < 0 
                    || rects[i] + rects[i + 2] > GameCanvas.instance.world.mapWidth 
                    || rects[i + 1] < 0 
                    || rects[i + 1] + rects[i + 3] > GameCanvas.instance.world.mapHeight) {
                return true;
            }
            // 检查碰撞框是否超出 clipRect 限定区域
            if(clipRect != null && (rects[i]<clipRect[0] 
                    || rects[i] + rects[i + 2]>clipRect[0]+clipRect[2] 
                    || rects[i+1]<clipRect[1] 
                    || rects[i+1] + rects[i + 3]>clipRect[1]+clipRect[3])){
                return true;
            }
        }

        // 瓦片图碰撞检测
        if (GameCanvas.instance.world.tileMap.intersects(rects, 0)) {
            return true;
        }

        // 动画精灵碰撞检测
        if (GameCanvas.instance.world.sprites != null) {
            // Which sprites count depends on the mover. A randomly walking role tests every sprite
            // except itself, and a NORMAL role tests either scene props and outsiders or
            // everything outside the party. AUTO or CHASE roles that are not walking randomly skip
            // sprite checks entirely.
            if (walkingRandomly) {
                // 随机行走中检测，排除自身
                if (GameCanvas.instance.world.sprites.collides(rects, new FocusSprite[]{this}, 1)) {
                    return true;
                }
            } else if (behavior == BEHAVIOR_NORMAL) {
                // The test reads the party leader's battleMode, not this role's, so every NORMAL
                // role switches to these rules once takeOff puts the leader in battle mode.
                if (GameState.partyRoles[0].battleMode) {// 领队处于战斗模式时，跳过队员和追逐型角色
                    // 场景精灵碰撞检测
                    if (rects != null) {
                        for (int i = 0; GameCanvas.instance.world.sprites.scene != null 
                                && i < GameCanvas.instance.world.sprites.scene.length; i++) {
                            // Entries 1 and 2 of each scene row are passed to offsetRects on the
                            // sprite named by entry 0. Every pair of rectangles is then compared.
                            if (GameCanvas.instance.world.sprites.scene[i] == null) {
                                continue;
                            }
                            // 获取场景动画精灵的碰撞框
                            short[] collisionRects = GameCanvas.instance.world.sprites
                                    .sprites[GameCanvas.instance.world.sprites.scene[i][0]]
                                    .offsetRects(GameCanvas.instance.world.sprites.scene[i][1], 
                                                 GameCanvas.instance.world.sprites.scene[i][2], 1);
                            if (collisionRects == null) {
                                continue;
                            }
                            for (int a = 0; a < rects.length; a += 4) {
                                for (int b = 0; b < collisionRects.length; b += 4) {
                                    if (TextUtil.rectsOverlap(rects[a], rects[a + 1], rects[a + 2], rects[a + 3],
                                            collisionRects[b], collisionRects[b + 1], collisionRects[b + 2], collisionRects[b + 3])) {
                                        return true;
                                    }
                                }
                            }
                        }
                        // 跳过行为为追逐型(3)的角色
                        byte[] chaseBehaviors = { BEHAVIOR_CHASE };
                        for (int i = 0; GameCanvas.instance.world.sprites.objects != null
                                && i < GameCanvas.instance.world.sprites.objects.length; i++) {
                            // The Role cast is reached only when objectType is 1, because the
                            // earlier tests short-circuit. Other object types always go on to the
                            // visibility check.
                            if (GameCanvas.instance.world.sprites.objects[i] == null
                                    || GameCanvas.instance.world.sprites.objects[i].objectType != 1
                                    || !TextUtil.contains(chaseBehaviors,
                                            ((Role) GameCanvas.instance.world.sprites.objects[i]).behavior)) {
                                if (GameCanvas.instance.world.sprites.objects[i] != null
                                        && GameCanvas.instance.world.sprites.objects[i].visible) {
                                    // Party members never block each other here; the object is
                                    // looked up in partyRoles by identity.
                                    boolean outsideParty = true;
                                    for (int j = 0; GameState.partyRoles != null && j < GameState.partyRoles.length; j++) {
                                        if (GameState.partyRoles[j] == GameCanvas.instance.world.sprites.objects[i]) {
                                            outsideParty = false;
                                            break;
                                        }
                                    }
                                    if (outsideParty) {
                                        // Cheap first test: only the first mover rectangle is
                                        // compared against the object's bounds placed at its
                                        // position. The object's set-1 hit boxes are compared pair
                                        // by pair only on overlap.
                                        short[] boundingBox = GameCanvas.instance.world.sprites.objects[i].getBounds();
                                        if (boundingBox != null) {
                                            if (TextUtil.rectsOverlap(rects[0], rects[1], rects[2], rects[3],
                                                    boundingBox[0] + GameCanvas.instance.world.sprites.objects[i].x,
                                                    boundingBox[1] + GameCanvas.instance.world.sprites.objects[i].y,
                                                    boundingBox[2], boundingBox[3])) {
                                                // 同上
                                                short[] collisionRects = GameCanvas.instance.world.sprites.objects[i].getHitBoxes(1);
                                                if (collisionRects == null) {
                                                    continue;
                                                }
                                                for (int a = 0; a < rects.length; a += 4) {
                                                    for (int b = 0; b < collisionRects.length; b += 4) {
                                                        if (TextUtil.rectsOverlap(rects[a], rects[a + 1], rects[a + 2], rects[a + 3],
                                                                collisionRects[b], collisionRects[b + 1], collisionRects[b + 2], collisionRects[b + 3])) {
                                                            return true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // 普通NPC全面检测碰撞
                    if (GameCanvas.instance.world.sprites.collides(rects, GameState.partyRoles, 1)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
    
    /**
     * 角色起飞（人变飞）
     */
    public final void takeOff(int targetX, int targetY, int targetDir) {
        // autoMove is raised first so that the setDirection below already uses the remapped frames
        // for role id 1. With fenghuangLevel above 1 the role enters battle mode, which also sets
        // fighting, so moveOneStep checks only the map edges. Otherwise fighting is cleared and
        // battleMode keeps its earlier value.
        MapScreen.autoMove = true;

        if (ShopScreen.fenghuangLevel > 1) {
            this.battleMode = true;
            this.fighting = true;
        } else {
            this.fighting = false;
        }
        
        this.pendingAction = false;

        // 切换到飞行模型（如果开启战斗）
        if (this.battleMode) {
            // Loads the flying model set into the same sprite, so this role must be animated.
            this.animation.loadSet(GameState.flyBody1); 
        }

        this.moveStep = 5;
        this.setPosition(targetX, targetY);
        this.setDirection(targetDir);
        this.stopAnimation(0);
        
        // 队员隐藏处理
        for (int i = 0; i < GameState.partyRoles.length; i++) {
            // Followers are hidden by index. Slot 0 stays visible and is the one moved between
            // layers below.
            if (i != 0) {
                GameState.partyRoles[i].visible = false;
            }
        }

        // === 层级调整 ===
        if (this.battleMode) {
            // 1. 从层叠渲染中移除
            if (GameCanvas.instance.world.sprites != null) {
                // The sprite layer is re-sorted and compacted after the removal, and findById
                // below keeps the leader from entering the effects list twice.
                GameCanvas.instance.world.sprites.removeObject(GameState.partyRoles[0]);
                GameCanvas.instance.world.sprites.sortObjects();
                GameCanvas.instance.world.sprites.compact();
            }
            
            // 2. 仅当不存在时才添加到 effects 列表
            if (GameCanvas.instance.world.effects != null) {
                Role effectExisting = (Role) GameCanvas.instance.world.effects.findById(GameState.partyRoles[0].roleId);
                if (effectExisting == null) {
                    GameCanvas.instance.world.effects.add(GameState.partyRoles[0]);
                }
            }
        }
        // ===========================
        
        // 强制垃圾回收
        if (Settings.gcOnSwitch) {
            try {
                // When gcOnSwitch is set, a collection and a 200 ms pause follow the model swap;
                // an interrupt only prints its stack trace.
                System.gc();
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    
    public final void land(int targetX,int targetY,int targetDir){
        // Landing needs the role's model name, so an unknown roleId returns before any state
        // changes.
        short roleIdx = GameState.indexOfRoleId(this.roleId);//找到角色原型索引
        if (roleIdx < 0) {
            return;
        }

        // autoMove is cleared before the setDirection below, so ground frames are chosen without
        // the +8 offset.
        MapScreen.autoMove = false; 
        this.fighting = false;
        this.pendingAction = false;

        //降落：恢复地面模型和路径
        if (this.battleMode) {
            this.battleMode = false;
            // roleDir is the model path up to and including its last slash. For example, a/b/m
            // gives a/b/ and the sub path a/b/pictures, while a path without a slash gives just
            // pictures.
            String roleDir = GameState.roleModelNames[roleIdx].substring(0, GameState.roleModelNames[roleIdx].lastIndexOf('/') + 1);
            // 加载地面形象及其图片目录
            this.animation.loadSetWithSub(GameState.roleModelNames[roleIdx], roleDir + "pictures");
            // ===========================
            // 1. 从 effects 列表移除
            if (GameCanvas.instance.world.effects != null) {
                // This reverses takeOff, taking the leader out of effects and back into the sprite
                // layer. It runs only when battleMode was set, which matches takeOff moving layers
                // only in that case.
                GameCanvas.instance.world.effects.remove(GameState.partyRoles[0]);
            }
            
            // 2. 添加回渲染层
            if (GameCanvas.instance.world.sprites != null) {
                GameCanvas.instance.world.sprites.addObject(GameState.partyRoles[0]);
            }
            // ===========================
        }

        // Back to the default walking step that takeOff raised to 5.
        this.moveStep = 4;
        
        // 队员显示处理
        for (int i = 0; i < GameState.partyRoles.length; i++) {
            if (i != 0) {
                GameState.partyRoles[i].visible = true;
            }
        }

        this.setPosition(targetX, targetY);
        this.setDirection(targetDir);
        // Followers are placed only after the leader has its final position and facing.
        GameState.placeFollowers(); // 刷新队伍状态
        this.stopAnimation(0);

        // 强制垃圾回收
        if (Settings.gcOnSwitch) {
            try {
                System.gc();
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 初始化队伍轨迹
     */
    public final void buildTrail() {
        // The trail has (party size - 1) * followerGap + 1 rows of x, y and direction, read from
        // GameState right after computeFollowerGap; 3 members with gap 5 give 11 rows. Row 0 is
        // the leader, and each further row lies moveStep behind the one before, opposite the
        // facing. Facing down at y=100 with moveStep 4 gives y values 100, 96, 92 and so on.
        // Facings 4 to 7 map to 0 to 3, and any other value stacks all rows on the leader.
        this.trail = null;//用于构建新的动态数组
        GameState.computeFollowerGap(this.moveStep);
        this.trail = new short[(GameState.partyRoles.length - 1) * GameState.followerGap + 1][3];
        this.trail[0][0] = x;
        this.trail[0][1] = y;
        this.trail[0][2] = direction;//记录当前位置进轨迹
        for (int i = 1; i < this.trail.length; i++) { //沿当前方向反向依次排出后续位置
            this.trail[i][0] = this.trail[i - 1][0];
            this.trail[i][1] = this.trail[i - 1][1];
            this.trail[i][2] = this.trail[i - 1][2];
            switch (direction) {
                case 0:
                case 4:
                    trail[i][1] = (short) (trail[i - 1][1] - moveStep);
                    continue; //继续向后计算队员位置坐标
                case 1:
                case 5:
                    trail[i][1] = (short) (trail[i - 1][1] + moveStep);
                    continue;
                case 2:
                case 6:
                    trail[i][0] = (short) (trail[i - 1][0] + moveStep);
                    continue;
                case 3:
                case 7:
                    trail[i][0] = (short) (trail[i - 1][0] - moveStep);
            }
        }
    }

    /**
     * 重建队伍轨迹
     */
    public final void rebuildTrail() {
        // Needs an existing trail, whose first row is kept. Each later row starts from the current
        // x, y and direction and then takes one coordinate from the row before. Facing right with
        // row 0 at x=200 and moveStep 4 gives x values 196, 192 and so on, while y is the current
        // y in every row after the first. Facings other than 0 to 3 leave rows 1 onward at the
        // current position.
        GameState.computeFollowerGap(moveStep);
        short[][] newTrail = new short[(GameState.partyRoles.length - 1) * GameState.followerGap + 1][3];
        
        // 填充新的trail数组
        newTrail[0][0] = trail[0][0];
        newTrail[0][1] = trail[0][1];
        newTrail[0][2] = trail[0][2];
        
        for (int i = 1; i < newTrail.length; i++) {
			newTrail[i][0] = x;
			newTrail[i][1] = y;
			newTrail[i][2] = direction;
			
			switch (direction) {
				case 0: // 向下
					newTrail[i][1] = (short) (newTrail[i - 1][1] - moveStep);
					break;
				case 1: // 向上
					newTrail[i][1] = (short) (newTrail[i - 1][1] + moveStep);
					break;
				case 2: // 向左
					newTrail[i][0] = (short) (newTrail[i - 1][0] + moveStep);
					break;
				case 3: // 向右
					newTrail[i][0] = (short) (newTrail[i - 1][0] - moveStep);
					break;
			}
		}
		this.trail = null;
		this.trail = newTrail;
    }
    

    // 跟随位置更新，轨迹整体后移一格
    public final void shiftTrail() {
        // Without a trail this does nothing, not even follower placement. moveOneStep calls it
        // once per leader step, so rows are one step apart in time.
        if (this.trail == null) {
            return;
        }
        // 向数组尾部滚动复制（避免自引用覆盖）
        for (int i = trail.length - 1; i > 0; i--) {
            this.trail[i][0] = this.trail[i - 1][0];
            this.trail[i][1] = this.trail[i - 1][1];
            this.trail[i][2] = this.trail[i - 1][2];
        }
        // 记录当前新位置
        this.trail[0][0] = x;
        this.trail[0][1] = y;
        this.trail[0][2] = direction;
        // Followers are repositioned from the updated trail on every leader step.
        GameState.placeFollowers();
    }

    /**
     * 计算当前方向攻击范围框
     * @return 范围框
     */
    public final short[] getAttackBox() {
        // Takes only the first rectangle of hit-box set 1 and moves it one box length toward the
        // facing. Base {84,192,32,8} facing down gives {84,200,32,8}, and facing left gives
        // {52,192,32,8}. Unknown facings or missing hit boxes return null.
        short[] result = null;
        short[] base = getHitBoxes(1);
        if(base != null) {
            switch (direction) {
                case 0:
                case 4:
                    result = new short[]{base[0], (short) (base[1] + base[3]), base[2], base[3]};
                    break;
                case 1:
                case 5:
                    result = new short[]{base[0], (short) (base[1] - base[3]), base[2], base[3]};
                    break;
                case 2:
                case 6:
                    result = new short[]{(short) (base[0] - base[2]), base[1], base[2], base[3]};
                    break;
                case 3:
                case 7:
                    result = new short[]{(short) (base[0] + base[2]), base[1], base[2], base[3]};
                    break;
            }
        }
        return result;
    }
    
    /**
     * 逐帧动画序列
     */
    public final void advanceSequence() {
        // Each call while playingSequence is set shows the next step of the current frame without
        // looping. At the last step it rewinds for another pass while playsLeft is above 1, so
        // playsLeft 3 gives three passes. After the final pass it clears playingSequence, leaves
        // the last step on screen and reports finishStep(2). Animated roles must have a sprite
        // here.
        if (kind != Role.TYPE_ANIMATION) {
            return;
        }

        boolean loop = false;
        
        // 逐帧脚本动画逻辑
        int currentStep = animation.getStep();
        int maxStep = animation.getStepCount(animation.getFrame());
        if (currentStep < maxStep - 1) {
            animation.advanceStep(loop); 
        } else {
            if (playsLeft > 1) {
                playsLeft--; 
                animation.setStep(0);
            } else {
                playingSequence = false; 
                GameCanvas.instance.world.worldState.finishStep(2);//恢复默认停住状态
            }
        }
    }
    

    
    public final void startRandomWalk() {
        // Starts only when autoActive is set and no walk is running. AUTO roles turn visibly to a
        // random facing from 0 to 3, and CHASE roles change direction without changing the frame.
        // NORMAL roles keep their facing but still switch to the random-walk collision rules.
        if (!autoActive || walkingRandomly) {
            return;
        }
        walkingRandomly = true;
        byte dir = (byte) (Math.abs(GameCanvas.random.nextInt()) % 4); 
        // 随机移动
        if (behavior == Role.BEHAVIOR_AUTO) {
            setDirection(dir);
            return;
        }
        if (behavior == Role.BEHAVIOR_CHASE) {
            direction = dir; 
        }
    }

    /**
     * 停止随机移动
     */
    public final void stopRandomWalk() {
        // lastAutoTime is not reset here, so a restarted walk keeps the old turn timer.
        walkingRandomly = false; 
    }


    public final void updateRandomWalk() {
        if (!autoActive || !walkingRandomly) {
            return;
        }
        
        // 初始化上次切换方向的时间
        if (lastAutoTime == 0) {
            lastAutoTime = System.currentTimeMillis();
        }
        
        // After more than autoInterval milliseconds a new random facing is chosen. A step is tried
        // on every call regardless, and moveOneStep decides whether it is blocked.
        if (System.currentTimeMillis() - lastAutoTime > autoInterval) {
            lastAutoTime = System.currentTimeMillis();
            setDirection(Math.abs(GameCanvas.random.nextInt()) % 4);
        }
        moveOneStep();
    }
    //===========================寻路算法相关

    public final short[] getBounds() {
        // Relative box, not offset by position; hitsObstacle adds an object's x and y itself. It
        // is null for an animated role built from a null sprite.
        return this.boundingBox;
    }
}
