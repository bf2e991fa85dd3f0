/*
 * Represents one piece of equipment: static parallel tables, loaded once from /bin/equip.bin,
 * describe every item type, and each instance holds a rolled tier, rolled stats and forge bonuses.
 * loadData fills the tables and findIndex maps an item ID to its table row. The stat, requirement
 * and text methods read their data from that row. The (id, tier) constructor rolls a tier, the
 * base value, one bonus stat and growth stats. enhance and calcEnhanceValue apply or preview
 * forging from material codes, the get* methods combine stats into final values, and describe and
 * buildDescLines render an item as text.
 */
import javax.microedition.lcdui.Image;

/**
 * 装备类 (Equipment)
 * 处理装备属性的计算、强化和描述生成
 */
public final class Equipment {
    // --- 静态数据表 ---
    public static Image[] icons;            // 装备图标
    /**
     * One [frameW, frameH] pair per iconPath row, appended in row order; it is filled even when
     * icons is not created.
     */
    public static byte[][] iconSizes;
    /**
     * Only entries 0 and 1 are read, by the constructor, as cumulative cutoffs on the tier roll; a
     * roll above their sum becomes tier 3.
     */
    public static byte[] tierThresholds;    // 品级概率阈值 [普通, 精致, 天赐]
    
    /**
     * Row IDs searched by findIndex; every table appended in loadData runs parallel to this one
     * and is indexed by the same row.
     */
    private static short[] equipIds;        // 装备ID表
    public static String[] names;         // 名字
    /**
     * Slot type per row, returned by getSlotType.
     */
    public static byte[] slots;
    /**
     * Type 1 marks an attack item and type 2 a defense item for getAttack, getDefense and the text
     * builders; the value is scaled by the tier factor.
     */
    public static short[][] baseStats;      // 基础属性 [攻防, 值]
    /**
     * Each row is [type, value]: type 1 splits the scaled value between life and spirit, types 2
     * to 9 put it on a single stat, and other types add nothing.
     */
    private static short[][] bonusStats;    // 额外属性定义
    /**
     * Per-row growth amounts; the constructor adds a random percent, drawn from randomRange(1,
     * 50), on top when rolling growth stats.
     */
    private static short[] tier2Growth;     // 二阶成长
    private static short[] tier3Growth;     // 三阶成长
    public static byte[][] equipIcons;
    public static String[] descriptions;
    public static short[] prices;
    public static short[] sellPrices;
    
    /**
     * Type 0 means no requirement; types 1 to 4 compare strength, talent, bone or inner power with
     * the value; any other type fails checkRequirement.
     */
    private static short[][] wearRequirements;      // 穿戴要求 [类型, 值]
    private static short[][] secondaryRequirements; // 次要要求 [类型, 值]
    
    // --- 实例属性 ---
    public short itemId;    // 装备ID
    /**
     * Assigned from the shared counter in every constructor.
     */
    public int serialId;  // 流水号
    /**
     * Shared by all instances and starts at 1; this class never resets it.
     */
    private static int nextSerial = 1;
    public byte enhanceLevel;   // 强化等级
    /**
     * Reset to 0 by every constructor and not read elsewhere in this class.
     */
    public byte tempFlag;
    
    public static byte maxEnhanceLevel = 10;
    /**
     * Controls the requirement text in describe and buildDescLines and the requirement check in
     * passesCheck.
     */
    boolean showRequirements = true; // 是否显示需求
    
    // 属性值
    public short baseValue;    // 基础攻防
    /**
     * These forge bonuses start at 0 and grow only through enhance.
     */
    public short attackBonus; // 强化攻击
    public short defenseBonus;// 强化防御
    public short lifeBonus;   // 强化生命
    public short spiritBonus; // 强化灵力
    
    /**
     * Rolled once in the rolling constructor from bonusStats; only one of strength through evasion
     * gets a value, except bonus type 1, which sets both life and spirit.
     */
    public short strength; // 外功加成
    public short talent;   // 资质加成
    public short bone;     // 根骨加成
    public short innerPower;  // 内功加成
    public short life;       // 生命加成
    public short spirit;     // 灵力加成
    public short speed;      // 速度加成
    public short evasion;      // 躲避加成
    
    // 二阶/三阶成长属性
    public short tier2Strength, tier2Talent, tier2Bone, tier2Inner;
    /**
     * tier2 fields are set only for tier 2 and tier 3 items, and tier3 fields only for tier 3;
     * after construction at most one field in each group is nonzero.
     */
    public short tier3Strength, tier3Talent, tier3Bone, tier3Inner;
    
    /**
     * Title colors indexed by tier - 1 in buildDescLines, so tier must be 1, 2 or 3 there.
     */
    public static final int[] tierColors = {3618615, 529136, 16124097};
    public byte tier;   // 品级 (1=普通, 2=精致, 3=天赐)

    /**
     * Assigns only the serial: itemId, tier and every stat stay 0, and the tables are not loaded.
     */
    public Equipment() {
        this.enhanceLevel = 0;
        this.tempFlag = 0;
        this.serialId = nextSerial();
    }
    
    /**
     * Sets the item ID but rolls nothing, so tier and all stats stay 0; loadData runs first so
     * that later lookups find the tables.
     */
    public Equipment(int equipId) {
        loadData(); // 确保数据已加载
        this.enhanceLevel = 0;
        this.tempFlag = 0;
        this.itemId = (short) equipId;
        this.serialId = nextSerial();
    }
    
    /**
     * A tier of 0 or less requests a random tier; any positive value is used as given after a cast
     * to byte. The chosen tier's random factor then scales the base value and the bonus stat and
     * decides which growth stats are drawn.
     */
    public Equipment(int equipId, int tier) {
        // 初始化装备 (随机品级和数值)
        loadData();
        
        this.itemId = (short) equipId;
        this.serialId = nextSerial();
        
        // 随机决定品级
        if (tier <= 0) {
            int roll = DrawUtil.randomRange(1, 100);
            // Each point of heavenChance lifts the roll by 20 and pushes it past the cutoffs.
            // Example: with cutoffs 70 and 20, a roll of 75 gives tier 2; with heavenChance 1 it
            // becomes 95, which is above 90, so tier 3.
            if (ShopScreen.heavenChance > 0) {
                roll += ShopScreen.heavenChance * 20; // 增加天赐品级概率
            }
            
            if (roll <= tierThresholds[0]) {
                this.tier = 1; // 普通
            } else if (roll <= tierThresholds[0] + tierThresholds[1]) {
                this.tier = 2; // 精致
            } else {
                this.tier = 3; // 天赐
            }
        } else {
            this.tier = (byte) tier;
        }
        
        // 品级加成
        short factor = 100;
        // Precondition: itemId must be a row in equipIds, because the index is used below without
        // a check.
        short staticIndex = findIndex(this.itemId);
        
        // factor is a percent that the bonus stat below reuses; if tier is not 1 to 3, no case
        // matches, baseValue stays 0 and factor stays 100.
        switch (this.tier) {
            case 1: // 普通 (1.0 ~ 1.2)
                factor = (short)DrawUtil.randomRange(100, 120);
                // Integer math truncates: base 50 with factor 115 gives 50 * 115 / 100 = 57.
                this.baseValue = (short)(baseStats[staticIndex][1] * factor / 100);
                break;
            case 2: // 精致 (1.4 ~ 1.6)
                factor = (short)DrawUtil.randomRange(140, 160);
                this.baseValue = (short)(baseStats[staticIndex][1] * factor / 100);
                break;
            case 3: // 天赐 (1.8 ~ 2.0)
                factor = (short)DrawUtil.randomRange(180, 200);
                this.baseValue = (short)(baseStats[staticIndex][1] * factor / 100);
                break;
        }
        
        // 随机其他属性
        switch (bonusStats[staticIndex][0]) {
            // Life takes a random part of the scaled total and spirit takes the rest, so the two
            // always sum to total; for example, value 40 with factor 150 gives total 60, which
            // could split as life 25 and spirit 35.
            case 1: // 生命/灵力
                short total = (short)(bonusStats[staticIndex][1] * factor / 100);
                short l = (short)DrawUtil.randomRange(0, total);
                short s = (short)(total - l);
                this.life = l;
                this.spirit = s;
                break;
            case 2: // 灵力
                this.spirit = (short)(bonusStats[staticIndex][1] * factor / 100);
                break;
            case 3: // 生命
                this.life = (short)(bonusStats[staticIndex][1] * factor / 100);
                break;
            case 4: // 速度
                this.speed = (short)(bonusStats[staticIndex][1] * factor / 100);
                break;
            case 5: // 躲避
                this.evasion = (short)(bonusStats[staticIndex][1] * factor / 100);
                break;
            case 6: // 外功
                this.strength = (short)(bonusStats[staticIndex][1] * factor / 100);
                break;
            case 7: // 资质
                this.talent = (short)(bonusStats[staticIndex][1] * factor / 100);
                break;
            case 8: // 根骨
                this.bone = (short)(bonusStats[staticIndex][1] * factor / 100);
                break;
            case 9: // 内功
                this.innerPower = (short)(bonusStats[staticIndex][1] * factor / 100);
                break;
        }
        
        // 随机二阶/三阶属性
        switch (this.tier) {
            case 2: // 精致: +1个二阶属性
                // Picks one of the four growth stats; its value is the growth plus a random
                // percent of it, for example growth 10 at 37% gives 10 + 3 = 13.
                switch ((byte)DrawUtil.randomRange(1, 4)) {
                    case 1: this.tier2Strength = (short)(tier2Growth[staticIndex] + multiplyPercent(tier2Growth[staticIndex], DrawUtil.randomRange(1, 50), 100)); break;
                    case 2: this.tier2Talent   = (short)(tier2Growth[staticIndex] + multiplyPercent(tier2Growth[staticIndex], DrawUtil.randomRange(1, 50), 100)); break;
                    case 3: this.tier2Bone     = (short)(tier2Growth[staticIndex] + multiplyPercent(tier2Growth[staticIndex], DrawUtil.randomRange(1, 50), 100)); break;
                    case 4: this.tier2Inner    = (short)(tier2Growth[staticIndex] + multiplyPercent(tier2Growth[staticIndex], DrawUtil.randomRange(1, 50), 100)); break;
                }
                break;
            case 3: // 天赐: +1个二阶 +1个三阶
                // Using += on fields that are still 0 gives the same result as plain assignment;
                // tier 3 draws one tier-2 stat and then, independently, one tier-3 stat, which may
                // be the same attribute.
                switch ((byte)DrawUtil.randomRange(1, 4)) {
                    case 1: this.tier2Strength += (short)(tier2Growth[staticIndex] + multiplyPercent(tier2Growth[staticIndex], DrawUtil.randomRange(1, 50), 100)); break;
                    case 2: this.tier2Talent   += (short)(tier2Growth[staticIndex] + multiplyPercent(tier2Growth[staticIndex], DrawUtil.randomRange(1, 50), 100)); break;
                    case 3: this.tier2Bone     += (short)(tier2Growth[staticIndex] + multiplyPercent(tier2Growth[staticIndex], DrawUtil.randomRange(1, 50), 100)); break;
                    case 4: this.tier2Inner    += (short)(tier2Growth[staticIndex] + multiplyPercent(tier2Growth[staticIndex], DrawUtil.randomRange(1, 50), 100)); break;
                }
                switch ((byte)DrawUtil.randomRange(1, 4)) {
                    case 1: this.tier3Strength += (short)(tier3Growth[staticIndex] + multiplyPercent(tier3Growth[staticIndex], DrawUtil.randomRange(1, 50), 100)); break;
                    case 2: this.tier3Talent   += (short)(tier3Growth[staticIndex] + multiplyPercent(tier3Growth[staticIndex], DrawUtil.randomRange(1, 50), 100)); break;
                    case 3: this.tier3Bone     += (short)(tier3Growth[staticIndex] + multiplyPercent(tier3Growth[staticIndex], DrawUtil.randomRange(1, 50), 100)); break;
                    case 4: this.tier3Inner    += (short)(tier3Growth[staticIndex] + multiplyPercent(tier3Growth[staticIndex], DrawUtil.randomRange(1, 50), 100)); break;
                }
                break;
        }
        // The rolling above never touches the forge fields, so a newly rolled item starts unforged
        // at level 0.
        this.enhanceLevel = 0;
        this.tempFlag = 0;
    }

    /**
     * 生成流水号
     */
    private static short nextSerial() {
        // Post-increment returns the current counter and then advances it; the cast to short makes
        // serials past 32767 come back negative once widened to int.
        return (short)(nextSerial++);
    }
    
    /**
     * 读取装备数据 (equip.bin)
     */
    public static void loadData() {
        // Load-once guard on names: the tables are built only while names is null, so later calls
        // from the constructors and from findIndex do nothing after one successful load.
        try {
            if (names == null) {
                String data = TextUtil.readText("/bin/equip.bin");
                // Takes the tab-separated rows between the equip: and end markers, with 13 columns
                // per row; if there are no rows, no item table is filled and names stays null, so
                // the next call tries again.
                String[][] rows = TextUtil.parseTable(data, "equip:", "end", null, "\t");
                
                // 加载图标
                String[][] iconRows;
                if ((iconRows = TextUtil.parseRows(data, "iconPath:", "end", "=")) != null) {
                    // Images load only when Settings.viewLevel is above 1, otherwise icons stays
                    // null; frame sizes are read either way.
                    if (Settings.viewLevel > 1) {
                        icons = new Image[iconRows.length];
                    }
                    
                    for (int i = 0; i < iconRows.length; ++i) {
                        if (Settings.viewLevel > 1) {
                            icons[i] = ImageLoader.load(iconRows[i][0], 1);
                        }
                        byte frameW = TextUtil.parseByte(iconRows[i][1]);
                        byte frameH = TextUtil.parseByte(iconRows[i][2]);
                        iconSizes = TextUtil.append(iconSizes, new byte[]{frameW, frameH});
                    }
                }
                
                // 加载品级阈值
                tierThresholds = TextUtil.parseByteList(data, "equippro:", "end", "=");

                // 加载各项属性
                for (int i = 0; rows != null && i < rows.length; ++i) {
                    // Every column is appended in the same pass, so all tables grow together and
                    // row i of each table describes the same item.
                    equipIds = TextUtil.append(equipIds, TextUtil.parseShort(rows[i][0]));
                    names = TextUtil.append(names, rows[i][1]);
                    slots = TextUtil.append(slots, TextUtil.parseByte(rows[i][2]));
                    baseStats = TextUtil.append(baseStats, TextUtil.splitShorts(rows[i][3], ","));
                    bonusStats = TextUtil.append(bonusStats, TextUtil.splitShorts(rows[i][4], ","));
                    tier2Growth = TextUtil.append(tier2Growth, TextUtil.parseShort(rows[i][5]));
                    tier3Growth = TextUtil.append(tier3Growth, TextUtil.parseShort(rows[i][6]));
                    equipIcons = TextUtil.append(equipIcons, TextUtil.splitBytes(rows[i][7], ","));
                    descriptions = TextUtil.append(descriptions, rows[i][8]);
                    prices = TextUtil.append(prices, TextUtil.parseShort(rows[i][9]));
                    sellPrices = TextUtil.append(sellPrices, TextUtil.parseShort(rows[i][10]));
                    wearRequirements = TextUtil.append(wearRequirements, TextUtil.splitShorts(rows[i][11], ","));
                    secondaryRequirements = TextUtil.append(secondaryRequirements, TextUtil.splitShorts(rows[i][12], ","));
                }
            }
        } catch (Exception e) {
            // Any parse or I/O exception is printed and swallowed; table entries appended before
            // the failure remain.
            e.printStackTrace();
        }
    }

    /**
     * 根据ID查找索引
     */
    public static short findIndex(int id) {
        // Lazy load, so lookups also work before any constructor has run.
        if (equipIds == null) loadData();
        short idx = -1;
        // There is no early exit, so with duplicate IDs the last matching row wins; non-positive
        // or unknown IDs return -1.
        for (int i = 0; id > 0 && equipIds != null && i < equipIds.length; ++i) {
            if (equipIds[i] == id) {
                idx = (short) i;
            }
        }
        return idx;
    }
    
    // 检查是否可装备
    public final boolean canEquip(Role role) {
        // Equipping requires both the wear requirement and the secondary requirement to pass.
        boolean ok = false;
        short staticIndex = findIndex(itemId);
        
        boolean ok1 = checkRequirement(role, wearRequirements[staticIndex]);
        boolean ok2 = checkRequirement(role, secondaryRequirements[staticIndex]);
        
        if (ok1 && ok2) {
            ok = true;
        }
        return ok;
    }
    
    /**
     * req needs at least two entries. Type 0 passes; types 1 to 4 pass when the role's stat is at
     * least the value, with equality counting as a pass; negative or unknown types fail.
     */
    private static boolean checkRequirement(Role role, short[] req) {
        boolean ok = false;
        // [类型, 值]
        short type = req[0];
        short val = req[1];
        
        if (type == 0) {
            ok = true;
        } else if (type > 0) {
            switch (type) {
                case 1: // 外功
                    if (role.getStrength() >= val) ok = true;
                    break;
                case 2: // 资质
                    if (role.getTalent() >= val) ok = true;
                    break;
                case 3: // 根骨
                    if (role.getBone() >= val) ok = true;
                    break;
                case 4: // 内功
                    if (role.getInner() >= val) ok = true;
                    break;
            }
        }
        return ok;
    }
    
    // 获取总属性
    public final int getTotalStrength() { return strength + tier2Strength + tier3Strength; }
    /**
     * Like the strength total, each total adds the rolled stat and both growth stats as int, so
     * summing the short fields cannot overflow here.
     */
    public final int getTotalTalent() { return talent + tier2Talent + tier3Talent; }
    public final int getTotalBone() { return bone + tier2Bone + tier3Bone; }
    public final int getTotalInner() { return innerPower + tier2Inner + tier3Inner; }
    
    /**
     * Only attack items (base type 1) add the base value and attack bonus; every item adds twice
     * its total strength, for example strength 3 plus tier-2 strength 4 gives 14.
     */
    public final int getAttack() {
        short staticIndex = findIndex(itemId);
        if (baseStats[staticIndex][0] == 1) {
            return baseValue + attackBonus + ((getTotalStrength() << 1));
        }
        return (getTotalStrength() << 1);
    }
    
    /**
     * Same pattern for defense: only base type 2 adds the base value and defense bonus, and talent
     * is doubled for every item.
     */
    public final int getDefense() {
        short staticIndex = findIndex(itemId);
        if (baseStats[staticIndex][0] == 2) {
            return baseValue + defenseBonus + ((getTotalTalent() << 1));
        }
        return (getTotalTalent() << 1);
    }
    
    /**
     * Bone counts tenfold: a total bone of 4 adds 40 life.
     */
    public final int getLife() {
        return life + lifeBonus + (getTotalBone() * 10);
    }
    
    /**
     * Shifting left by 3 multiplies inner power by 8, so a total of 5 adds 40 spirit.
     */
    public final int getSpirit() {
        return spirit + spiritBonus + (getTotalInner() << 3);
    }

    /**
     * materialSlots needs at least three codes: the tens digit of the first gives the kind, and
     * the ones digit of each of the three gives a quality. Example: {12, 3, 15} at level 2 gives
     * kind 1 and boost 2 + 3 + 5 = 10, so defense rises by 12 / 3 = 4 and the level becomes 3.
     */
    public final void enhance(short[] materialSlots) {
        StringBuffer info = new StringBuffer();
        
        // 成功消息
        info.append("装备锻造成功！|");
        
        // 材料的种类与品质
        byte kind = (byte)(materialSlots[0] / 10);
        byte quality1 = (byte)(materialSlots[0] % 10);
        byte quality2 = (byte)(materialSlots[1] % 10);
        byte quality3 = (byte)(materialSlots[2] % 10);
        
        // 根据类型强化
        byte boost = (byte)(quality1 + quality2 + quality3);
        // Kinds other than 0 to 2 add no bonus, but the level still rises and the dialog is still
        // shown.
        switch (kind) {
            case 0: // 攻击
                int att = boost + enhanceLevel;
                attackBonus += att;
                info.append("攻击+" + att + "|");
                break;
            case 1: // 防御
                // Integer division: if boost plus level is below 3, defense gains 0.
                int def = (boost + enhanceLevel) / 3;
                defenseBonus += def;
                info.append("防御+" + def + "|");
                break;
            case 2: // 生命灵力
                int hp = (boost + enhanceLevel) << 1;
                lifeBonus += hp;
                // Life and spirit get the same doubled amount: boost 6 at level 1 gives +14 each.
                spiritBonus += hp;
                info.append("生命+" + hp + "|");
                info.append("灵力+" + hp + "|");
                break;
        }
        // Raised only after the bonus is computed, so the same materials are worth one more point
        // of boost on each later forge.
        enhanceLevel++;
        info.append("装备锻造到+ " + enhanceLevel);
        
        // 显示对话框
        GameCanvas.instance.showDialog(info.toString(), (byte)0, GameCanvas.instance.height / 2 - (TextUtil.lineHeight << 1), (TextUtil.lineHeight << 2) + 10, 0);
    }

    /**
     * Previews enhance without changing state: the same bonus formula multiplied by 20. Call it
     * before enhance, because enhance raises enhanceLevel. Example: {12, 3, 15} at level 2 gives
     * (12 / 3) * 20 = 80; kind 2 with boost 6 at level 1 gives 14 * 20 = 280; unknown kinds give
     * 0.
     */
    public final int calcEnhanceValue(short[] materialSlots) {
        int val = 0;
        byte kind = (byte)(materialSlots[0] / 10);
        byte quality1 = (byte)(materialSlots[0] % 10);
        byte quality2 = (byte)(materialSlots[1] % 10);
        byte quality3 = (byte)(materialSlots[2] % 10);
        
        byte boost = (byte)(quality1 + quality2 + quality3);
        switch (kind) {
            case 0: val = (boost + enhanceLevel) * 20; break;
            case 1: val = ((boost + enhanceLevel) / 3) * 20; break;
            case 2: val = ((boost + enhanceLevel) << 1) * 20; break;
        }
        return val;
    }

    /**
     * 获取装备描述字串 (包含所有属性和需求)
     */
    public final String describe() {
        // Builds one line joined with full-width commas and lists only positive values; the attack
        // or defense figure is the base value plus the forge bonus, without the doubled strength
        // or talent that getAttack and getDefense add.
        StringBuffer buf = new StringBuffer();
        short staticIndex = findIndex(itemId);
        
        // 品级
        switch (tier) {
            case 1: buf.append("[普通]"); break;
            case 2: buf.append("[精致]"); break;
            case 3: buf.append("[天赐]"); break;
        }
        
        // 基本信息
        buf.append(names[staticIndex]);
        // The enhancement level is always printed, including +0.
        buf.append("+" + enhanceLevel);
        
        // 攻防
        switch (baseStats[staticIndex][0]) {
            case 1:
                buf.append("，攻击+" + (baseValue + attackBonus));
                break;
            case 2:
                buf.append("，防御+" + (baseValue + defenseBonus));
                break;
        }
        
        // 属性加成
        if (strength > 0) buf.append("，外功+" + strength);
        if (talent > 0) buf.append("，资质+" + talent);
        if (bone > 0) buf.append("，根骨+" + bone);
        if (innerPower > 0) buf.append("，内功+" + innerPower);
        // Life and spirit include their forge bonuses, while the other stats show only their
        // rolled values.
        if (life + lifeBonus > 0) buf.append("，生命+" + (life + lifeBonus));
        if (spirit + spiritBonus > 0) buf.append("，灵力+" + (spirit + spiritBonus));
        if (speed > 0) buf.append("，速度+" + speed);
        if (evasion > 0) buf.append("，躲避+" + evasion);
        
        // 成长属性
        if (tier == 2 || tier == 3) {
            // Growth stats print after the base stats under the same labels, so one attribute can
            // appear more than once.
            if (tier2Strength > 0) buf.append("，外功+" + tier2Strength);
            if (tier2Talent > 0) buf.append("，资质+" + tier2Talent);
            if (tier2Bone > 0) buf.append("，根骨+" + tier2Bone);
            if (tier2Inner > 0) buf.append("，内功+" + tier2Inner);
        }
        if (tier == 3) {
            if (tier3Strength > 0) buf.append("，外功+" + tier3Strength);
            if (tier3Talent > 0) buf.append("，资质+" + tier3Talent);
            if (tier3Bone > 0) buf.append("，根骨+" + tier3Bone);
            if (tier3Inner > 0) buf.append("，内功+" + tier3Inner);
        }
        
        // 需求
        if (showRequirements) {
            // Only a positive type prints a requirement; the secondary requirement is appended
            // after the first without a heading of its own.
            short t1 = wearRequirements[staticIndex][0];
            short v1 = wearRequirements[staticIndex][1];
            if (t1 > 0) {
                buf.append("，穿上该装备需：");
                switch (t1) {
                    case 1: buf.append("外功" + v1); break;
                    case 2: buf.append("资质" + v1); break;
                    case 3: buf.append("根骨" + v1); break;
                    case 4: buf.append("内功" + v1); break;
                }
            }
            
            short t2 = secondaryRequirements[staticIndex][0];
            short v2 = secondaryRequirements[staticIndex][1];
            if (t2 > 0) {
                switch (t2) {
                    case 1: buf.append("，外功" + v2); break;
                    case 2: buf.append("，资质" + v2); break;
                    case 3: buf.append("，根骨" + v2); break;
                    case 4: buf.append("，内功" + v2); break;
                }
            }
        }
        
        return buf.toString();
    }

    /**
     * 构建带颜色的描述行（用于面板显示）
     */
    public final ScrollText buildDescLines(int maxWidth) {
        // Same content as describe, but as ScrollText lines wrapped to maxWidth: the title is
        // colored by tier, and each stat uses a fixed Talent.descColors entry (1 attack, 2
        // defense, 3 to 6 strength through inner power, 7 to 10 life through evasion, 11 the
        // requirement heading).
        ScrollText text = new ScrollText();
        StringBuffer buf = new StringBuffer();
        short staticIndex = findIndex(itemId);
        
        // 品级
        switch (tier) {
            case 1: buf.append("[普通]"); break;
            case 2: buf.append("[精致]"); break;
            case 3: buf.append("[天赐]"); break;
        }
        buf.append(names[staticIndex]).append("+" + enhanceLevel);
        
        // The title line comes first; tier must be 1 to 3 here to index tierColors.
        text.add(buf.toString(), maxWidth, null, tierColors[tier - 1]);
        
        switch (baseStats[staticIndex][0]) {
            case 1:
                text.add(("攻击+" + (baseValue + attackBonus)), maxWidth, null, Talent.descColors[1]);
                break;
            case 2:
                text.add(("防御+" + (baseValue + defenseBonus)), maxWidth, null, Talent.descColors[2]);
                break;
        }
        
        if (strength > 0) text.add(("外功+" + strength), maxWidth, null, Talent.descColors[3]);
        if (talent > 0) text.add(("资质+" + talent), maxWidth, null, Talent.descColors[4]);
        if (bone > 0) text.add(("根骨+" + bone), maxWidth, null, Talent.descColors[5]);
        if (innerPower > 0) text.add(("内功+" + innerPower), maxWidth, null, Talent.descColors[6]);
        if (life + lifeBonus > 0) text.add(("生命+" + (life + lifeBonus)), maxWidth, null, Talent.descColors[7]);
        if (spirit + spiritBonus > 0) text.add(("灵力+" + (spirit + spiritBonus)), maxWidth, null, Talent.descColors[8]);
        if (speed > 0) text.add(("速度+" + speed), maxWidth, null, Talent.descColors[9]);
        if (evasion > 0) text.add(("躲避+" + evasion), maxWidth, null, Talent.descColors[10]);
        
        if (tier == 2 || tier == 3) {
            if (tier2Strength > 0) text.add(("外功+" + tier2Strength), maxWidth, null, Talent.descColors[3]);
            if (tier2Talent > 0) text.add(("资质+" + tier2Talent), maxWidth, null, Talent.descColors[4]);
            if (tier2Bone > 0) text.add(("根骨+" + tier2Bone), maxWidth, null, Talent.descColors[5]);
            if (tier2Inner > 0) text.add(("内功+" + tier2Inner), maxWidth, null, Talent.descColors[6]);
        }
        if (tier == 3) {
            if (tier3Strength > 0) text.add(("外功+" + tier3Strength), maxWidth, null, Talent.descColors[3]);
            if (tier3Talent > 0) text.add(("资质+" + tier3Talent), maxWidth, null, Talent.descColors[4]);
            if (tier3Bone > 0) text.add(("根骨+" + tier3Bone), maxWidth, null, Talent.descColors[5]);
            if (tier3Inner > 0) text.add(("内功+" + tier3Inner), maxWidth, null, Talent.descColors[6]);
        }
        
        if (showRequirements) {
            short t1 = wearRequirements[staticIndex][0];
            short v1 = wearRequirements[staticIndex][1];
            if (t1 > 0) {
                text.add(("穿上该装备需："), maxWidth, null, Talent.descColors[11]);
                switch (t1) {
                    case 1: text.add(("外功" + v1), maxWidth, null, Talent.descColors[3]); break;
                    case 2: text.add(("资质" + v1), maxWidth, null, Talent.descColors[4]); break;
                    case 3: text.add(("根骨" + v1), maxWidth, null, Talent.descColors[5]); break;
                    case 4: text.add(("内功" + v1), maxWidth, null, Talent.descColors[6]); break;
                }
            }
            
            short t2 = secondaryRequirements[staticIndex][0];
            short v2 = secondaryRequirements[staticIndex][1];
            // The secondary requirement has no heading, so if only it is set, its line appears
            // without the requirement prompt.
            if (t2 > 0) {
                switch (t2) {
                    case 1: text.add(("外功" + v2), maxWidth, null, Talent.descColors[3]); break;
                    case 2: text.add(("资质" + v2), maxWidth, null, Talent.descColors[4]); break;
                    case 3: text.add(("根骨" + v2), maxWidth, null, Talent.descColors[5]); break;
                    case 4: text.add(("内功" + v2), maxWidth, null, Talent.descColors[6]); break;
                }
            }
        }
        
        return text;
    }
    
    // 辅助函数: 按百分比取值 (base 参数未使用, 固定除以 100)
    private static int multiplyPercent(int value, int percent, int base) {
        return value * percent / 100;
    }

    /**
     * Returns 0 when the item ID is not found instead of indexing with -1.
     */
    public final byte getSlotType() {
        byte s = 0;
        short idx = findIndex(itemId);
        if (idx >= 0) {
            s = slots[idx];
        }
        return s;
    }

    /**
     * With showRequirements off this passes without evaluating any requirement; otherwise the
     * result equals canEquip.
     */
    public final boolean passesCheck(Role role) {
        boolean pass = true;
        // 如果设置了显示需求，并且不满足需求，则不通过
        if (showRequirements && !canEquip(role)) {
            pass = false;
        }
        return pass;
    }
}
