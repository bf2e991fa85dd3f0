/*
 * Runs one turn-based battle through state, which start sets to 0 and load sets to 1, and phase: 0
 * is the encounter banner, 1 command input, 2 and 3 party and enemy actions, 4 victory and 5
 * defeat. start resets both and calls the world's startLoading. load, on the loading thread,
 * builds the enemies and the per-member buffers. draw, called every frame, both advances the
 * phases and paints. Commands chosen in phase 1 are kept on each Role (actState, targetQueue,
 * selectedSkill) and in chosenItems. startTurn then queues every living combatant, party first,
 * and step plays one visible action per timer pause.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* The turn-based battle: party commands (keys in MapScreen/BattleInput), then party and enemy actions, then the result. */
public final class BattleScreen {
    /**
     * The enemy types to fight; when null or empty, load picks a random group from the map's enemy
     * list.
     */
    byte[] enemyIds;
    Role[] players;
    boolean scriptedBattle;
    /**
     * The row of the highlighted command in the command box.
     */
    byte cursorOffset;
    byte state;
    byte phase;
    byte menuMode;
    /**
     * Indices of the members alive when input began, in party order; currentPlayer walks this
     * array and actorIndex holds the matching players index.
     */
    byte[] playerTurnOrder;
    byte currentPlayer;
    byte actorIndex;
    /**
     * One command per line of the command box, whose height is derived from this length.
     */
    String[] actionNames = { "攻击", "技能", "道具", "商店", "逃跑" };
    /**
     * autoRequested keeps rounds running with plain attacks; autoBattle is cleared whenever a
     * round ends without it.
     */
    boolean autoRequested;
    boolean autoBattle;
    EnemyTable[] fighters;
    byte enemyCount;
    byte skillSelection;
    ActionMenu skillMenu;
    /**
     * Result text split into pages of linesPerPage lines, with empty strings padding the last
     * page; lineIndex limits how many lines of the current page are drawn.
     */
    String[][] pages;
    byte pageIndex;
    byte lineIndex;
    byte linesPerPage;

    short[] itemIds;
    byte itemCursor;
    /**
     * The item id chosen by each member, indexed like players.
     */
    short[] chosenItems;
    /**
     * Action codes for the current round: a code below 10 is a players index, and 10 or more is 10
     * plus an enemy index. queuePos is the next code to run.
     */
    private byte[] queue;
    private byte queuePos;
    /**
     * A frame counter that counts up during the encounter banner and down during the pause after
     * each shown action.
     */
    private int timer;
    private Vector floats = new Vector();
    /**
     * Percentage bonuses per member, applied only while the matching rounds counter is above zero.
     */
    private int[] attackBuff;
    private int[] defenseBuff;
    private byte[] attackRounds;
    private byte[] defenseRounds;
    private Image background;
    private Image[] decor;

    public final void start() {
        this.state = 0;
        this.phase = 0;
        GameCanvas.instance.world.startLoading();
    }

    // runs on the loading thread
    public final void load() {
        MapScreen world = GameCanvas.instance.world;
        byte[] types = this.enemyIds;
        if ((types == null || types.length == 0) && world.enemyIds != null && world.enemyIds.length > 0) {
            // The group has 1 to world.enemyCount enemies, for example 1, 2 or 3 when that count
            // is 3; a count of zero still allows one.
            int count = 1 + Math.abs(GameCanvas.random.nextInt()) % (world.enemyCount > 0 ? world.enemyCount : 1);
            types = new byte[count];
            for (int i = 0; i < count; i++)
                types[i] = world.enemyIds[Math.abs(GameCanvas.random.nextInt()) % world.enemyIds.length];
        }
        if (types == null) types = new byte[0];
        this.fighters = new EnemyTable[types.length];
        for (int i = 0; i < types.length; i++)
            this.fighters[i] = new EnemyTable(types[i]);
        this.enemyCount = (byte) this.fighters.length;
        int n = this.players == null ? 0 : this.players.length;
        // These per-member arrays are sized to the party so act and endRound can index them by
        // players index.
        this.chosenItems = new short[n];
        this.attackBuff = new int[n];
        this.defenseBuff = new int[n];
        this.attackRounds = new byte[n];
        this.defenseRounds = new byte[n];
        if (world.battleBackground != null) this.background = ImageLoader.load(world.battleBackground);
        if (world.battleDecorNames != null) {
            this.decor = new Image[world.battleDecorNames.length];
            for (int i = 0; i < this.decor.length; i++)
                this.decor[i] = ImageLoader.load(world.battleDecorNames[i]);
        }
        this.timer = 0;
        // Without a party the battle is lost at once; either way, state 1 and world.state 2 hand
        // control to draw.
        if (this.players == null) {
            defeat();
        } else {
            this.phase = 0;
        }
        this.state = 1;
        world.state = 2;
        world.loadingScreen = null;
    }

    /**
     * Starts command input with the first living member; with none left, the battle is lost
     * instead.
     */
    private void beginInput() {
        byte[] order = null;
        for (int i = 0; i < this.players.length; i++)
            if (this.players[i].stats[3] > 0) order = TextUtil.append(order, i);
        if (order == null) {
            defeat();
            return;
        }
        this.playerTurnOrder = order;
        this.currentPlayer = 0;
        this.actorIndex = order[0];
        this.menuMode = 0;
        this.cursorOffset = 0;
        GameMenu.listIndex = 0;
        this.phase = 1;
    }

    /** Ends the battle when one side has fallen. */
    private boolean decided() {
        // Enemy defeat is checked first, so if both sides are down at once the battle counts as
        // won.
        if (livingEnemy(0) < 0) {
            victory();
            return true;
        }
        if (livingPlayers() == 0) {
            defeat();
            return true;
        }
        return false;
    }

    /**
     * Builds the round's action queue from living members in party order, then living enemies, so
     * the party always acts first.
     */
    public final void startTurn() {
        this.menuMode = 0;
        if (decided()) {
            return;
        }
        byte[] q = null;
        for (int i = 0; i < this.players.length; i++) {
            Role role = this.players[i];
            if (role.stats[3] <= 0) continue;
            // A plain attack whose target is missing, is not an enemy or is already down is aimed
            // at the first living enemy; the decided() check above guarantees one exists.
            if (role.actState == 0 && (role.targetQueue == null || role.targetQueue.length != 1 || role.targetQueue[0] < 10
                    || this.fighters[role.targetQueue[0] - 10].role.stats[0] <= 0))
                role.targetQueue = new byte[] { (byte) (10 + livingEnemy(0)) };
            q = TextUtil.append(q, i);
        }
        for (int i = 0; i < this.fighters.length; i++)
            if (this.fighters[i].role.stats[0] > 0) q = TextUtil.append(q, 10 + i);
        this.queue = q;
        this.queuePos = 0;
        this.timer = 0;
        this.phase = 2;
    }

    // commit the current member's command and go to the next member
    public final void nextMember() {
        this.menuMode = 0;
        // After the last member in playerTurnOrder, the round starts instead of moving on.
        if (this.currentPlayer >= this.playerTurnOrder.length - 1) {
            startTurn();
            return;
        }
        this.currentPlayer++;
        this.actorIndex = this.playerTurnOrder[this.currentPlayer];
        this.cursorOffset = 0;
        GameMenu.listIndex = 0;
    }

    /**
     * Lists the member's skill books in their own order, so the menu's selectedIndex is also an
     * index into skillBooks. Each entry's value is the skill id, and its count, shown because
     * showCount is 1, is the skill level.
     */
    public final void openSkillMenu() {
        Role role = this.players[this.playerTurnOrder[this.currentPlayer]];
        this.skillMenu = new ActionMenu();
        this.skillMenu.showCount = 1;
        for (int i = 0; role.skillBooks != null && i < role.skillBooks.length; i++) {
            short index = Skill.indexOf(role.skillBooks[i].skillId);
            this.skillMenu.addItem(index >= 0 ? Skill.names[index] : "?", null, 0, 0, 0, role.skillBooks[i].skillId,
                    role.skillBooks[i].level, 3618615);
        }
        int w = GameCanvas.instance.width - 8;
        int h = fieldHeight() - 8 - TextUtil.lineHeight;
        this.skillMenu.setPosition(4, 4);
        // Fits as many 5-character cells as the width allows beside the margins and scroll bar.
        // With w 232, margin 3, a bar of 6 and charWidth 12, this gives 220 / 60 = 3 columns of 73
        // pixels.
        this.skillMenu.setColumnCount((w - 2 * this.skillMenu.margin - ActionMenu.barWidth) / (5 * DrawUtil.charWidth));
        this.skillMenu.setColumnWidth((w - 2 * this.skillMenu.margin - ActionMenu.barWidth) / this.skillMenu.columnCount);
        this.skillMenu.setRowCount((h - 2 * this.skillMenu.margin) / this.skillMenu.rowHeight);
        this.skillMenu.setSize(this.skillMenu.columnWidth * this.skillMenu.columnCount + 2 * this.skillMenu.margin
                + ActionMenu.barWidth, h);
        this.skillMenu.selectedIndex = 0;
    }

    /**
     * Collects the ids of type-1 items the player holds at least one of, in inventory order.
     * itemIds stays null when there are none, which the item list and its key handler treat as
     * empty.
     */
    public final void openItemMenu() {
        GameState.loadItemTables();
        this.itemIds = null;
        this.itemCursor = 0;
        for (int i = 0; GameState.itemCounts != null && i < GameState.itemCounts.length; i++) {
            short index = GameState.indexOfItemId(GameState.itemCounts[i][0]);
            if (index >= 0 && GameState.itemTypes[index] == 1 && GameState.itemCounts[i][1] > 0)
                this.itemIds = TextUtil.append(this.itemIds, GameState.itemCounts[i][0]);
        }
    }

    /**
     * Opens a ShopPanel in mode 1 for the category; menuMode 6 makes draw paint only that panel.
     */
    public final void openSubMenu(int category) {
        MapScreen world = GameCanvas.instance.world;
        world.tradeMenu = new ShopPanel();
        world.tradeMenu.category = (byte) category;
        world.tradeMenu.mode = 1;
        world.tradeMenu.init();
        this.menuMode = 6;
    }

    /**
     * Drops the panel and rebuilds the item list so it matches the current inventory counts.
     */
    public final void close() {
        GameCanvas.instance.world.tradeMenu = null;
        openItemMenu();
    }

    public final void applyChanges() {
        beginInput();
    }

    public final void refreshParty() {
    }

    public final void refreshTalents() {
    }

    /**
     * The talent reduction is a percentage taken with integer division: a cost of 30 with a
     * reduction of 20 gives 30 - 600 / 100 = 24.
     */
    public static short getSkillCost(Role role, Skill skill) {
        short cost = skill.spiritCost(role, skill.level);
        cost -= cost * Talent.sumMpCostReduction(role.roleId) / 100;
        return cost;
    }

    /**
     * Returns the codes (10 + index) of living enemies, or null when none are alive.
     */
    public final byte[] getTargets() {
        byte[] targets = null;
        for (int i = 0; i < this.fighters.length; i++)
            if (this.fighters[i].role.stats[0] > 0) targets = TextUtil.append(targets, 10 + i);
        return targets;
    }

    /**
     * Clears each member's per-battle state (commands, skipped turns, cooldowns and buff rounds)
     * before writing the party back to the saves.
     */
    public final void endBattle() {
        for (int i = 0; this.players != null && i < this.players.length; i++) {
            Role role = this.players[i];
            role.actState = 0;
            role.skipTurns = 0;
            role.targetQueue = null;
            for (int k = 0; role.skillBooks != null && k < role.skillBooks.length; k++)
                role.skillBooks[k].cooldown = 0;
            this.attackRounds[i] = 0;
            this.defenseRounds[i] = 0;
        }
        GameState.syncRoleSaves(this.players);
    }

    /**
     * Drops the battle's enemies, menus, floating texts and images, and the world's sub-menu
     * panel.
     */
    public final void release() {
        this.fighters = null;
        this.skillMenu = null;
        this.floats = null;
        this.background = null;
        this.decor = null;
        GameCanvas.instance.world.tradeMenu = null;
    }

    private int livingEnemy(int from) {
        for (int i = from; i < this.fighters.length; i++)
            if (this.fighters[i].role.stats[0] > 0) return i;
        return -1;
    }

    private int livingPlayers() {
        int count = 0;
        for (int i = 0; i < this.players.length; i++)
            if (this.players[i].stats[3] > 0) count++;
        return count;
    }

    /**
     * Returns a value from 0 to 99, so roll() < p succeeds in about p percent of calls.
     */
    private static int roll() {
        return Math.abs(GameCanvas.random.nextInt()) % 100;
    }

    /**
     * Damage is power minus half the defense, at least 1, then scaled by a random 90 to 110
     * percent. Power 50 and defense 20 give 40, then 36 to 44.
     */
    private static int damageOf(int power, int defense) {
        int damage = power - defense / 2;
        if (damage < 1) damage = 1;
        damage = damage * (90 + Math.abs(GameCanvas.random.nextInt()) % 21) / 100;
        // The floor is applied again because scaling can round 1 down to 0.
        return damage < 1 ? 1 : damage;
    }

    private void addFloat(String text, int code, int color) {
        // The text is placed 28 pixels above the unit's feet position.
        FloatingText f = new FloatingText(text, unitX(code), unitY(code) - 28);
        f.setColors(color, 0);
        this.floats.addElement(f);
    }

    /**
     * The enemy's stats[8] is its dodge chance in percent, ignored when dodgeable is false, as for
     * skill damage. A talent-based crit chance doubles the damage, and HP stops at zero.
     */
    private void hitEnemy(Role role, int e, int power, boolean dodgeable) {
        Role enemy = this.fighters[e].role;
        if (dodgeable && roll() < enemy.stats[8]) {
            addFloat("闪避", 10 + e, 0xffffff);
            return;
        }
        int damage = damageOf(power, enemy.stats[3]);
        if (roll() < Talent.sumCritRate(role.roleId)) damage *= 2;
        enemy.stats[0] -= damage;
        if (enemy.stats[0] < 0) enemy.stats[0] = 0;
        addFloat("-" + damage, 10 + e, 0xff4040);
    }

    /**
     * Fallen members are not healed, and HP is capped at getMaxHp.
     */
    private void heal(int p, int amount) {
        Role role = this.players[p];
        if (role.stats[3] <= 0) return;
        role.stats[3] += amount;
        if (role.stats[3] > role.getMaxHp()) role.stats[3] = role.getMaxHp();
        addFloat("+" + amount, p, 0x40ff40);
    }

    // one party member's action; false when nothing was shown
    private boolean act(int p) {
        Role role = this.players[p];
        if (role.stats[3] <= 0 || role.skipTurns > 0) return false;
        // Attack power gains the buff percentage only while attack rounds remain; 80 attack with a
        // 25 buff gives 100.
        int power = role.getAttack() * (100 + (this.attackRounds[p] > 0 ? this.attackBuff[p] : 0)) / 100;
        // actState 0 is a plain attack, 1 a skill and 2 an item; any other value does nothing and
        // shows nothing.
        if (role.actState == 0) {
            int t = role.targetQueue[0] - 10;
            // The target may have fallen earlier this round; decided() runs after every action, so
            // a living enemy remains to take its place.
            if (this.fighters[t].role.stats[0] <= 0) t = livingEnemy(0);
            hitEnemy(role, t, power, true);
        } else if (role.actState == 1) {
            Skill skill = role.skillBooks[role.selectedSkill];
            int index = Skill.indexOf(skill.skillId);
            short[] f = Skill.damageFactors[index];
            int lv = skill.level;
            // MP is paid before the effect and never goes below zero.
            role.stats[5] -= getSkillCost(role, skill);
            if (role.stats[5] < 0) role.stats[5] = 0;
            String name = Skill.names[index];
            // targetSides 2 means the skill targets enemies; for any other side, the targetQueue
            // entries are party indices.
            if (Skill.targetSides[index] == 2) {
                for (int i = 0; i < role.targetQueue.length; i++) {
                    int t = role.targetQueue[i] - 10;
                    if (this.fighters[t].role.stats[0] <= 0) {
                        // Multi-target skills skip fallen enemies, while a single-target skill
                        // switches to the first living enemy.
                        if (role.targetQueue.length > 1) continue;
                        t = livingEnemy(0);
                    }
                    int damage = skill.damage(role, skill.level) * (100 + (this.attackRounds[p] > 0 ? this.attackBuff[p] : 0)) / 100;
                    // A few skills, matched by name, change the result. One deals missing HP times
                    // (level + 1). One may double its damage, and one may make the target skip its
                    // action this round, both with a chance of f[4] + f[5] * level percent.
                    if (name.equals("独孤九剑")) damage = (role.getMaxHp() - role.stats[3]) * (lv + 1);
                    if (name.equals("剑冲阴阳") && roll() < f[4] + f[5] * lv) damage *= 2;
                    hitEnemy(role, t, damage, false);
                    if (name.equals("玉女心经") && roll() < f[4] + f[5] * lv) this.fighters[t].role.skipTurns = 1;
                }
            } else {
                for (int i = 0; i < role.targetQueue.length; i++) {
                    int t = role.targetQueue[i];
                    Role target = this.players[t];
                    if (target.stats[3] <= 0) continue;
                    if (name.equals("清心普善咒")) {
                        // Heal and buff amounts grow linearly with level from f: f[0] + f[1] *
                        // level percent of max HP, plus f[2] + f[3] * level flat for the first
                        // heal.
                        heal(t, target.getMaxHp() * (f[0] + f[1] * lv) / 100 + f[2] + f[3] * lv);
                    } else if (name.equals("小无相功")) {
                        heal(t, target.getMaxHp() * (f[0] + f[1] * lv) / 100);
                    } else if (name.equals("龙象般若功")) {
                        this.attackBuff[t] = f[0] + f[1] * lv;
                        // Buffs last 2 + level / 3 rounds, for example 3 at level 4, and the same
                        // number becomes the skill's cooldown after the loop.
                        this.attackRounds[t] = (byte) (2 + lv / 3);
                        addFloat("攻+" + this.attackBuff[t] + "%", t, 0xffff40);
                    } else if (name.equals("金钟罩")) {
                        this.defenseBuff[t] = f[0] + f[1] * lv;
                        this.defenseRounds[t] = (byte) (2 + lv / 3);
                        addFloat("防+" + this.defenseBuff[t] + "%", t, 0xffff40);
                    } else {
                        heal(t, skill.healAmount(role));
                    }
                }
                if (name.equals("龙象般若功") || name.equals("金钟罩")) skill.cooldown = (byte) (2 + lv / 3);
            }
        } else if (role.actState == 2) {
            Role[] targets = new Role[role.targetQueue.length];
            for (int i = 0; i < targets.length; i++)
                targets[i] = this.players[role.targetQueue[i]];
            // The item's effects are applied by GameState.useItem to the queued members.
            GameState.useItem(targets, this.chosenItems[p]);
        } else {
            return false;
        }
        return true;
    }

    /**
     * An enemy attacks a random living member; a fallen enemy or one skipping its turn does
     * nothing and shows nothing.
     */
    private boolean enemyAct(int e) {
        Role enemy = this.fighters[e].role;
        if (enemy.stats[0] <= 0 || enemy.skipTurns > 0) return false;
        int n = livingPlayers();
        if (n == 0) return false;
        int pick = Math.abs(GameCanvas.random.nextInt()) % n;
        int p = 0;
        for (int i = 0; i < this.players.length; i++) {
            // pick counts down over living members only: with members 0, 2 and 3 alive and pick 1,
            // member 2 is chosen.
            if (this.players[i].stats[3] > 0 && pick-- == 0) {
                p = i;
                break;
            }
        }
        Role role = this.players[p];
        if (roll() < role.getEvasion()) {
            addFloat("闪避", p, 0xffffff);
            return true;
        }
        // The defense buff scales the member's defense before damageOf halves it.
        int defense = role.getDefense() * (100 + (this.defenseRounds[p] > 0 ? this.defenseBuff[p] : 0)) / 100;
        int damage = damageOf(enemy.stats[2], defense);
        role.stats[3] -= damage;
        if (role.stats[3] < 0) role.stats[3] = 0;
        addFloat("-" + damage, p, 0xff4040);
        return true;
    }

    /**
     * Runs queued actions until one shows something, then waits 12 frames. Actions that show
     * nothing, such as a skipped turn, fall straight through to the next code.
     */
    private void step() {
        while (this.queue != null && this.queuePos < this.queue.length) {
            byte code = this.queue[this.queuePos++];
            boolean shown;
            if (code < 10) {
                // phase records which side is acting: 2 for the party, 3 for enemies.
                this.phase = 2;
                shown = act(code);
            } else {
                this.phase = 3;
                shown = enemyAct(code - 10);
            }
            // This check runs after every action, so the round stops as soon as one side is wiped
            // out.
            if (decided()) {
                return;
            }
            if (shown) {
                this.timer = 12;
                return;
            }
        }
        // Once the queue is used up, the round ends.
        endRound();
    }

    /**
     * Counts down skipped turns, buff rounds and cooldowns, then applies talent regeneration to
     * living members as a percentage of their maxima.
     */
    private void endRound() {
        for (int i = 0; i < this.fighters.length; i++)
            if (this.fighters[i].role.skipTurns > 0) this.fighters[i].role.skipTurns--;
        for (int i = 0; i < this.players.length; i++) {
            Role role = this.players[i];
            if (role.skipTurns > 0) role.skipTurns--;
            if (this.attackRounds[i] > 0) this.attackRounds[i]--;
            if (this.defenseRounds[i] > 0) this.defenseRounds[i]--;
            for (int k = 0; role.skillBooks != null && k < role.skillBooks.length; k++)
                if (role.skillBooks[k].cooldown > 0) role.skillBooks[k].cooldown--;
            if (role.stats[3] > 0) {
                int hp = role.getMaxHp() * Talent.sumHpRegen(role.roleId) / 100;
                if (hp > 0) heal(i, hp);
                role.stats[5] += role.getMaxMp() * Talent.sumMpRegen(role.roleId) / 100;
                if (role.stats[5] > role.getMaxMp()) role.stats[5] = role.getMaxMp();
            }
        }
        // With auto battle requested, every member switches to a plain attack and the next round
        // starts without input.
        if (this.autoRequested) {
            for (int i = 0; i < this.players.length; i++)
                this.players[i].actState = 0;
            startTurn();
        } else {
            this.autoBattle = false;
            beginInput();
        }
    }

    /**
     * Rewards are summed over all enemies, multiplied by a shop boost and raised by the talent
     * percentage.
     */
    private void victory() {
        endBattle();
        int exp = 0;
        int money = 0;
        for (int i = 0; i < this.fighters.length; i++) {
            exp += this.fighters[i].role.stats[4];
            money += this.fighters[i].role.stats[5];
        }
        // For example, 120 exp with a boost of 2 and a 10 percent talent gives 120 * 2 * 110 / 100
        // = 264.
        exp = exp * ShopScreen.expBoost[2] * (100 + Talent.sumGoldExp()) / 100;
        money = money * ShopScreen.dropBoost[2] * (100 + Talent.sumGoldExp()) / 100;
        GameState.money += money;
        Vector lines = new Vector();
        lines.addElement("战斗胜利");
        lines.addElement("获得经验" + exp);
        lines.addElement("获得银两" + money);
        for (int i = 0; i < this.players.length; i++) {
            Role role = this.players[i];
            // Only living members gain exp.
            if (role.stats[3] <= 0) continue;
            role.stats[1] += exp;
            // Levels up repeatedly while exp covers the requirement, keeping the surplus: 150 exp
            // against 100 needed leaves 50 and a new requirement from Talent.expForLevel. Each
            // level also fully restores HP and MP.
            while (role.stats[1] >= role.stats[2]) {
                role.stats[1] -= role.stats[2];
                role.stats[0]++;
                role.stats[27] += Talent.insightPerLevel + ShopScreen.skillLevels[1];
                role.stats[28] += Talent.skillPointGain;
                role.stats[2] = Talent.expForLevel(role.stats[0]);
                role.stats[3] = role.getMaxHp();
                role.stats[5] = role.getMaxMp();
                lines.addElement(role.name + "升到" + role.stats[0] + "级");
            }
        }
        GameState.syncRoleSaves(GameState.partyRoles);
        setPages(lines);
        this.phase = 4;
    }

    private void defeat() {
        endBattle();
        // playerTurnOrder is still null when the battle is lost before input begins; it is left as
        // an empty array instead.
        if (this.playerTurnOrder == null) this.playerTurnOrder = new byte[0];
        Vector lines = new Vector();
        lines.addElement("战斗失败");
        setPages(lines);
        this.phase = 5;
    }

    /**
     * Splits lines into pages of up to five: 7 lines give 2 pages of 5, the second padded with
     * three empty strings. Both callers pass at least one line, which keeps linesPerPage above
     * zero for the division.
     */
    private void setPages(Vector lines) {
        int n = lines.size();
        this.linesPerPage = (byte) (n < 5 ? n : 5);
        this.pages = new String[(n + this.linesPerPage - 1) / this.linesPerPage][this.linesPerPage];
        for (int i = 0; i < this.pages.length * this.linesPerPage; i++)
            this.pages[i / this.linesPerPage][i % this.linesPerPage] = i < n ? (String) lines.elementAt(i) : "";
        this.pageIndex = 0;
        this.lineIndex = 0;
    }

    /**
     * The battlefield height is the screen minus the status panel of three text lines and 8
     * pixels.
     */
    private static int fieldHeight() {
        return GameCanvas.instance.height - (3 * TextUtil.lineHeight + 8);
    }

    // code < 10: players[code]; code >= 10: fighters[code - 10]; feet position
    private int unitX(int code) {
        int w = GameCanvas.instance.width;
        // The party stands at three quarters of the width, odd indices 12 pixels further right.
        // Enemies fill columns of three starting a quarter of the way in, w / 6 apart, with odd
        // indices 12 pixels further left.
        if (code < 10) return w * 3 / 4 + (code % 2) * 12;
        return w / 4 + ((code - 10) / 3) * (w / 6) - ((code - 10) % 2) * 12;
    }

    /**
     * Rows cycle every three units down the field: with fieldHeight 200 and lineHeight 16, the
     * step is 52 and rows sit at 72, 124 and 176.
     */
    private int unitY(int code) {
        int row = code < 10 ? code % 3 : (code - 10) % 3;
        int step = (fieldHeight() - 26 - TextUtil.lineHeight) / 3;
        return 20 + step * (row + 1);
    }

    /**
     * The fill is proportional and capped at the full width: 30 of 120 on a 24-pixel bar fills 6
     * pixels.
     */
    private void drawBar(Graphics g, int x, int y, int w, int value, int max, int color) {
        g.setColor(0x202020);
        g.fillRect(x, y, w, 3);
        g.setColor(color);
        if (max > 0 && value > 0) g.fillRect(x, y, w * (value > max ? max : value) / max, 3);
    }

    /**
     * Draws a triangle above the unit's head that bobs 2 pixels, two frames up and two frames
     * down.
     */
    private void drawMarker(Graphics g, int code) {
        int x = unitX(code);
        int y = unitY(code) - 40 + (GameCanvas.instance.frameTick % 4 < 2 ? 0 : 2);
        g.setColor(0xffff00);
        g.fillTriangle(x - 4, y, x + 4, y, x, y + 5);
    }

    // per-frame update and paint
    public final void draw(Graphics g) {
        int w = GameCanvas.instance.width;
        int h = GameCanvas.instance.height;
        g.setClip(0, 0, w, h);
        // The screen stays black until load finishes.
        if (this.state != 1) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            return;
        }
        // While the sub-menu is open, only its panel is painted and the battle does not advance.
        if (this.phase == 1 && this.menuMode == 6 && GameCanvas.instance.world.tradeMenu != null) {
            GameCanvas.instance.world.tradeMenu.paint(g);
            return;
        }
        if (this.phase == 0) {
            // The encounter banner shows for about ten frames; if load left no enemies, the battle
            // is won at once.
            if (++this.timer > 10) {
                beginInput();
                if (this.phase == 1 && livingEnemy(0) < 0) victory();
            }
        } else if (this.phase == 2 || this.phase == 3) {
            // Each shown action waits out its pause, and step is not called while a dialog is on
            // screen.
            if (this.timer > 0) this.timer--;
            else if (!GameCanvas.instance.dialogShown) step();
        }

        g.setFont(TextUtil.font);
        int lh = TextUtil.lineHeight;
        int fh = fieldHeight();
        g.setColor(0x304830);
        g.fillRect(0, 0, w, fh);
        // Anchor 20 is Graphics.TOP | LEFT; below, 17 is TOP | HCENTER and 24 is TOP | RIGHT.
        if (this.background != null) g.drawImage(this.background, 0, 0, 20);
        for (int i = 0; this.decor != null && i < this.decor.length; i++)
            if (this.decor[i] != null)
                g.drawImage(this.decor[i], GameCanvas.instance.world.battleDecorPositions[i][0], GameCanvas.instance.world.battleDecorPositions[i][1], 20);

        for (int i = 0; this.fighters != null && i < this.fighters.length; i++) {
            EnemyTable enemy = this.fighters[i];
            // Fallen enemies are not drawn, and enemies without a model get a plain box.
            if (enemy.role.stats[0] <= 0) continue;
            int x = unitX(10 + i);
            int y = unitY(10 + i);
            if (enemy.hasModel) {
                enemy.role.setPosition(x, y);
                enemy.role.draw(g);
            } else {
                g.setColor(0xa03020);
                g.fillRect(x - 10, y - 24, 20, 24);
            }
            drawBar(g, x - 12, y + 1, 24, enemy.role.stats[0], enemy.role.stats[1], 0xe03030);
            String label = enemy.role.name;
            // With the identify talent, the label adds the enemy's stats[7] and its current HP.
            if (Talent.hasMonsterIdentify()) label += " " + enemy.role.stats[7] + "级 " + enemy.role.stats[0];
            TextUtil.drawText(g, label, x, y + 5, 0xffffff, 0, 17);
        }
        for (int i = 0; this.players != null && i < this.players.length; i++) {
            Role role = this.players[i];
            int x = unitX(i);
            int y = unitY(i);
            g.setColor(role.stats[3] > 0 ? 0x3060c0 : 0x606060);
            g.fillRect(x - 8, y - 26, 16, 26);
            drawBar(g, x - 12, y + 1, 24, role.stats[3], role.getMaxHp(), 0x30e030);
        }

        GameMenu.fillPanelBackground(g, 0, fh, w, h - fh);
        GameMenu.drawBorder(g, 0, fh, w, h - fh);
        for (int i = 0; this.players != null && i < this.players.length; i++) {
            Role role = this.players[i];
            int y = fh + 4 + i * lh;
            // The member choosing a command is highlighted.
            g.setColor(this.phase == 1 && i == this.actorIndex ? 0xb02020 : 0x373737);
            g.drawString(role.name, 6, y, 20);
            g.drawString("HP" + role.stats[3] + "/" + role.getMaxHp(), w / 3, y, 20);
            g.drawString("MP" + role.stats[5], w - 6, y, 24);
        }

        if (this.phase == 0) {
            TextUtil.drawText(g, "遭遇敌人", w / 2, fh / 2, 0xffffff, 0, 17);
        } else if (this.phase == 1) {
            Role role = this.players[this.actorIndex];
            if (this.menuMode == 0 || this.menuMode == 1) {
                int bw = 2 * DrawUtil.charWidth + 16;
                int bh = this.actionNames.length * lh + 8;
                int bx = (w - bw) / 2;
                int by = fh - bh - 2;
                GameMenu.fillPanelBackground(g, bx, by, bw, bh);
                GameMenu.drawBorder(g, bx, by, bw, bh);
                for (int i = 0; i < this.actionNames.length; i++) {
                    if (i == this.cursorOffset) {
                        g.setColor(0x6f5c47);
                        g.fillRect(bx + 4, by + 4 + i * lh, bw - 8, lh);
                        g.setColor(0xfbeceb);
                    } else {
                        g.setColor(0x373737);
                    }
                    g.drawString(this.actionNames[i], w / 2, by + 4 + i * lh, 17);
                }
                TextUtil.drawText(g, role.name, w / 2, 2, 0xffffff, 0, 17);
                // In menuMode 1 the marker follows the first queued target; otherwise it marks the
                // acting member.
                if (this.menuMode == 1) drawMarker(g, role.targetQueue[0]);
                else drawMarker(g, this.actorIndex);
            } else if (this.menuMode == 2) {
                GameMenu.fillPanelBackground(g, 2, 2, w - 4, fh - 4);
                GameMenu.drawBorder(g, 2, 2, w - 4, fh - 4);
                if (this.skillMenu != null && this.skillMenu.getCount() > 0) {
                    this.skillMenu.draw(g);
                    // selectedIndex indexes skillBooks directly because the menu lists the books
                    // in that order.
                    Skill skill = role.skillBooks[this.skillMenu.selectedIndex];
                    g.setColor(0x373737);
                    g.drawString("消耗MP" + getSkillCost(role, skill)
                            + (skill.cooldown > 0 ? " 冷却" + skill.cooldown : ""), w / 2, fh - 4 - lh, 17);
                } else {
                    g.setColor(0x373737);
                    g.drawString("没有技能", w / 2, fh / 2, 17);
                }
            } else if (this.menuMode == 3 || this.menuMode == 5) {
                for (int i = 0; role.targetQueue != null && i < role.targetQueue.length; i++)
                    drawMarker(g, role.targetQueue[i]);
            } else if (this.menuMode == 4) {
                GameMenu.fillPanelBackground(g, 2, 2, w - 4, fh - 4);
                GameMenu.drawBorder(g, 2, 2, w - 4, fh - 4);
                if (this.itemIds == null) {
                    g.setColor(0x373737);
                    g.drawString("没有可用的道具", w / 2, fh / 2, 17);
                }
                int rows = (fh - 12) / lh;
                // Once the cursor passes the first page, the list scrolls so the cursor sits on
                // the last visible row: with 10 rows and the cursor on 12, the list starts at item
                // 3.
                int first = this.itemCursor < rows ? 0 : this.itemCursor - rows + 1;
                for (int i = first; this.itemIds != null && i < this.itemIds.length && i < first + rows; i++) {
                    int y = 6 + (i - first) * lh;
                    if (i == this.itemCursor) {
                        g.setColor(0x6f5c47);
                        g.fillRect(6, y, w - 12, lh);
                        g.setColor(0xfbeceb);
                    } else {
                        g.setColor(0x373737);
                    }
                    g.drawString(GameState.itemNames[GameState.indexOfItemId(this.itemIds[i])], 10, y, 20);
                    g.drawString("x" + GameState.countItem(this.itemIds[i]), w - 10, y, 24);
                }
            }
        } else if (this.phase == 2 || this.phase == 3) {
            if (this.autoBattle) TextUtil.drawText(g, "自动战斗 按任意键停止", w / 2, 2, 0xffffff, 0, 17);
        } else if (this.pages != null) {
            int bh = this.linesPerPage * lh + 10;
            int by = (fh - bh) / 2;
            GameMenu.fillPanelBackground(g, 10, by, w - 20, bh);
            GameMenu.drawBorder(g, 10, by, w - 20, bh);
            g.setColor(0x373737);
            // Only lines up to lineIndex are shown.
            for (int i = 0; i <= this.lineIndex && i < this.linesPerPage; i++)
                g.drawString(this.pages[this.pageIndex][i], w / 2, by + 5 + i * lh, 17);
        }

        for (int i = 0; this.floats != null && i < this.floats.size(); i++) {
            FloatingText f = (FloatingText) this.floats.elementAt(i);
            f.paint(g, 0);
            // Decrementing i after a removal keeps the next element from being skipped.
            if (!f.visible) this.floats.removeElementAt(i--);
        }
    }
}
