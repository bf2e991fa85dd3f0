/*
 * Models an owned artifact that levels up by spending spirit points and grants stat bonuses,
 * backed by static tables loaded once from /bin/artifacts.bin. The static arrays artifactIds,
 * artifactNames, artifactDescriptions, effectTable and artifactDrops are parallel, indexed by
 * table row, and findArtifactIndex maps an artifact id to that row. applyEffects and levelUp turn
 * the row's effect pairs and the current level into bonus fields, describe renders them as colored
 * text, and the static sum methods total bonuses of the equipped entries in GameState.artifacts.
 * save and load write and read that same array in one fixed field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Talent {
	public static byte VERSION;
    public static short[] artifactIds;
    public static String[] artifactNames;
    private static String[] artifactDescriptions;
    /**
     * One entry per table row, each a list of {type, base} pairs; a row stays null when its
     * effects column is -1.
     */
    public static short[][][] effectTable;
    /**
     * Drop list per table row, parsed from the sixth column as comma-separated shorts.
     */
    public static short[][] artifactDrops;
    /**
     * Incremented by each constructor and by nextSerial.
     */
    private static int idCounter;
    short artifactId;
    static byte maxLevel;
    byte level;
    /**
     * Spirit points banked toward the next level; levelUp spends getUpgradeCost of them.
     */
    short spirit;
    boolean equipped;
    /**
     * Slot number that getEquippedIds and the per-slot sum methods match against their argument.
     */
    byte slot;
    public short attackBonus;
    public short hpBonus;
    public short magicBonus;
    private short mpRegen;
    public short defenseBonus;
    public short dodgeRate;
    private short reviveRate;
    private short goldExpBonus;
    public short attackSpeed;
    private short critRate;
    private short hpRegen;
    private short dropRate;
    private short potionBonus;
    private short mpCostReduction;
    private boolean identifiesMonsters;
    /**
     * Text colors for describe: index 0 the name, 1 the level lines, 2 and 3 spirit and cost, 15
     * the description, the others one per effect type.
     */
    static int[] descColors;
    static int insightPerLevel = 5;
    static int skillPointGain = 1;
    static {
        // idCounter starts at 1 and maxLevel caps levelUp at 10.
        VERSION = 1;
        idCounter = 1;
        maxLevel = 10;
        Talent.descColors = new int[] { 15734808, 15751704, 16711935, 4984990, 1229607, 1150847, 1138319, 6337769, 1386311, 3813231, 11030466, 882214, 16083884, 10696262, 5382947, 1065021, 16711680, 0, 255 };
    }
    
    /**
     * Used by load, which sets the id and level afterwards; no bonuses are computed here, so
     * applyEffects must run once those are set.
     */
    public Talent() {
        Talent.loadArtifacts();
        this.level = 0;
        ++Talent.idCounter;
    }
    
    /**
     * A new artifact starts at level 0, so each bonus equals the base value of its effect pair.
     */
    public Talent(final int artifactId) {
        Talent.loadArtifacts();
        this.level = 0;
        this.artifactId = (short)artifactId;
        ++Talent.idCounter;
        this.applyEffects();
    }
    
    //按当前等级重算各项属性加成
    private void applyEffects() {
        short[][] effects = null;
        short index;
        if (Talent.effectTable != null && (index = Talent.findArtifactIndex(this.artifactId)) >= 0) {
            effects = Talent.effectTable[index];
        }
        // Each pair is {type, base}; the bonus is base plus a per-level step: types 1, 7, 8, 12
        // and 13 add 2 per level, 2 and 3 add 10, 5 and 9 add 5, and 4, 6, 10, 11 and 14 add 1.
        // E.g. type 2 with base 50 at level 3 gives hpBonus 80. Fields whose type is absent keep
        // their previous value.
        for (int i = 0; effects != null && i < effects.length; ++i) {
            final byte type = (byte)effects[i][0];
            if (type == 1) {
                this.attackBonus = (short)(effects[i][1] + (this.level << 1));
            }
            else if (type == 2) {
                this.hpBonus = (short)(effects[i][1] + this.level * 10);
            }
            else if (type == 3) {
                this.magicBonus = (short)(effects[i][1] + this.level * 10);
            }
            else if (type == 4) {
                this.mpRegen = (short)(effects[i][1] + this.level);
            }
            else if (type == 5) {
                this.defenseBonus = (short)(effects[i][1] + this.level * 5);
            }
            else if (type == 6) {
                this.dodgeRate = (short)(effects[i][1] + this.level);
            }
            else if (type == 7) {
                this.reviveRate = (short)(effects[i][1] + (this.level << 1));
            }
            else if (type == 8) {
                this.goldExpBonus = (short)(effects[i][1] + (this.level << 1));
            }
            else if (type == 9) {
                this.attackSpeed = (short)(effects[i][1] + this.level * 5);
            }
            else if (type == 10) {
                this.critRate = (short)(effects[i][1] + this.level);
            }
            else if (type == 11) {
                this.hpRegen = (short)(effects[i][1] + this.level);
            }
            else if (type == 12) {
                this.dropRate = (short)(effects[i][1] + (this.level << 1));
            }
            else if (type == 13) {
                this.potionBonus = (short)(effects[i][1] + (this.level << 1));
            }
            else if (type == 14) {
                this.mpCostReduction = (short)(effects[i][1] + this.level);
            }
            else if (type == 15) {
                // Type 15 ignores base and level and only sets the flag.
                this.identifiesMonsters = true;
            }
        }
    }
    
    /*
        灵力点足够时消耗灵力点将神器升一级，并按新等级重算属性加成
        返回 true 表示升级成功
    */
    public final boolean levelUp() {
        boolean up = false;
        // At maxLevel, or with too few spirit points, nothing changes and false is returned.
        if (this.level < Talent.maxLevel) {
            final short required = this.getUpgradeCost();
            // Example: level 2 with 35 spirit costs 30, leaving level 3 and 5 spirit.
            if (this.spirit >= required) {
                up = true;
                ++this.level;
                this.spirit -= required;
                // Repeats the applyEffects formulas with the new level; type 15 is not handled
                // here, so identifiesMonsters keeps what applyEffects set, which does not depend
                // on level.
                short[][] effects = null;
                short index;
                if (Talent.effectTable != null && (index = Talent.findArtifactIndex(this.artifactId)) >= 0) {
                    effects = Talent.effectTable[index];
                }
                for (int i = 0; effects != null && i < effects.length; ++i) {
                    final byte type = (byte)effects[i][0];
                    if (type == 1) {
                        this.attackBonus = (short)(effects[i][1] + (this.level << 1));
                    }
                    else if (type == 2) {
                        this.hpBonus = (short)(effects[i][1] + this.level * 10);
                    }
                    else if (type == 3) {
                        this.magicBonus = (short)(effects[i][1] + this.level * 10);
                    }
                    else if (type == 4) {
                        this.mpRegen = (short)(effects[i][1] + this.level);
                    }
                    else if (type == 5) {
                        this.defenseBonus = (short)(effects[i][1] + this.level * 5);
                    }
                    else if (type == 6) {
                        this.dodgeRate = (short)(effects[i][1] + this.level);
                    }
                    else if (type == 7) {
                        this.reviveRate = (short)(effects[i][1] + (this.level << 1));
                    }
                    else if (type == 8) {
                        this.goldExpBonus = (short)(effects[i][1] + (this.level << 1));
                    }
                    else if (type == 9) {
                        this.attackSpeed = (short)(effects[i][1] + this.level * 5);
                    }
                    else if (type == 10) {
                        this.critRate = (short)(effects[i][1] + this.level);
                    }
                    else if (type == 11) {
                        this.hpRegen = (short)(effects[i][1] + this.level);
                    }
                    else if (type == 12) {
                        this.dropRate = (short)(effects[i][1] + (this.level << 1));
                    }
                    else if (type == 13) {
                        this.potionBonus = (short)(effects[i][1] + (this.level << 1));
                    }
                    else {
                        if (type != 14) {
                            continue;
                        }
                        this.mpCostReduction = (short)(effects[i][1] + this.level);
                    }
                }
            }
        }
        return up;
    }
    
    /**
     * Cost of the next level: 10 at level 0, 20 at level 1, up to 100 at level 9.
     */
    private short getUpgradeCost() {
        return (short)(10 * (this.level + 1));
    }
    
    public static void loadArtifacts() {
        try {
            // Only the first successful call parses the file; later calls return at once because
            // artifactNames is then set.
            if (Talent.artifactNames == null) {
                final String src = TextUtil.readText("/bin/artifacts.bin");
                // Rows between the artifacts: and end markers, tab-separated: column 0 id, 1 name,
                // 3 description, 4 effects, 5 drops; column 2 is not read here.
                final String[][] ents = TextUtil.parseTable(src, "artifacts:", "end", null, "\t");
                if (ents != null) {
                    // Allocated up front so effect rows can be filled by row index, while the
                    // other arrays grow by one append per row.
                    Talent.effectTable = new short[ents.length][][];
                }
                for (int i = 0; ents != null && i < ents.length; ++i) {
                    Talent.artifactIds = TextUtil.append(Talent.artifactIds, TextUtil.parseShort(ents[i][0]));
                    Talent.artifactNames = TextUtil.append(Talent.artifactNames, ents[i][1]);
                    Talent.artifactDescriptions = TextUtil.append(Talent.artifactDescriptions, ents[i][3]);
                    if (!ents[i][4].equals("-1")) {
                        //神器属性
                        final String[] items = TextUtil.split(ents[i][4], "|");
                        for (int j = 0; items != null && j < items.length; ++j) {
                            final short[] arr = TextUtil.splitShorts(items[j], ",");
                            Talent.effectTable[i] = TextUtil.append(Talent.effectTable[i], arr);
                        }
                    }
                    //神器掉落
                    Talent.artifactDrops = TextUtil.append(Talent.artifactDrops, TextUtil.splitShorts(ents[i][5], ","));
                }
            }
        }
        catch (Exception e) {
            // A failure is only printed; rows appended before it stay, and a later call parses
            // again only if artifactNames is still null.
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the counter value from before the increment.
     */
    private static short nextSerial() {
        return (short)Talent.idCounter++;
    }
    
    /**
     * Builds the text for this artifact: name, level lines, one line per effect pair, then the
     * description, each in its descColors color; an unknown id yields an empty list.
     */
    public final ScrollText describe(final int width) {
        final ScrollText list = new ScrollText();
        short index;
        if ((index = Talent.findArtifactIndex(this.artifactId)) >= 0) {
            list.add(Talent.artifactNames[index], width, null, Talent.descColors[0]);
        }
        short[][] info = null;
        if (Talent.effectTable != null && index >= 0) {
            info = Talent.effectTable[index];
        }
        //系统文字
        if (info != null) {
            // At maxLevel only the level is shown; below it, current spirit and the upgrade cost
            // follow.
            if (this.level >= Talent.maxLevel) {
                list.add("\u5df2\u8fbe\u9876\u7ea7\uff1a" + this.level + "\u7ea7", width, null, Talent.descColors[1]);
            }
            else {
                list.add("\u7b49\u7ea7\uff1a" + this.level, width, null, Talent.descColors[1]);
                list.add("\u5f53\u524d\u7075\u529b\u70b9\uff1a" + this.spirit, width, null, Talent.descColors[2]);
                list.add("\u5347\u7ea7\u9700\u7075\u529b\u70b9\uff1a" + this.getUpgradeCost(), width, null, Talent.descColors[3]);
            }
            // Lines follow the order of the effect pairs and print the stored bonus fields, so
            // applyEffects or levelUp must have run for them to match the level; unknown types add
            // nothing.
            for (int i = 0; i < info.length; ++i) {
                final byte type = (byte)info[i][0];
                if (type == 1) {
                    list.add("+ " + this.attackBonus + "% \u653b\u51fb", width, null, Talent.descColors[4]);
                } else if (type == 2) {
                    list.add("+\u751f\u547d " + this.hpBonus, width, null, Talent.descColors[5]);
                } else if (type == 3) {
                    list.add("+\u9b54\u6cd5 " + this.magicBonus, width, null, Talent.descColors[6]);
                } else if (type == 4) {
                    list.add("\u6bcf\u56de\u5408\u56de\u9b54 " + this.mpRegen + " %", width, null, Talent.descColors[7]);
                } else if (type == 5) {
                    list.add("+\u9632\u5fa1 " + this.defenseBonus, width, null, Talent.descColors[8]);
                } else if (type == 6) {
                    list.add("+ " + this.dodgeRate + "% \u8eb2\u907f\u7387", width, null, Talent.descColors[9]);
                } else if (type == 7) {
                    list.add("+ " + this.reviveRate + "% \u590d\u6d3b\u7387", width, null, Talent.descColors[10]);
                } else if (type == 8) {
                    list.add("+\u6389\u94b1\u548c\u7ecf\u9a8c " + this.goldExpBonus + "%", width, null, Talent.descColors[11]);
                } else if (type == 9) {
                    list.add("+\u6218\u6597\u51fa\u624b\u901f\u5ea6 " + this.attackSpeed, width, null, Talent.descColors[12]);
                } else if (type == 10) {
                    list.add("+ " + this.critRate + "% \u66b4\u51fb\u7387", width, null, Talent.descColors[13]);
                } else if (type == 11) {
                    list.add("\u6bcf\u56de\u5408\u56de\u751f\u547d " + this.hpRegen + " %", width, null, Talent.descColors[14]);
                } else if (type == 12) {
                    list.add("+ " + this.dropRate + "% \u6389\u88c5\u5907\u3001\u9053\u5177\u3001\u6750\u6599\u7684\u51e0\u7387", width, null, Talent.descColors[2]);
                } else if (type == 13) {
                    list.add("\u4f7f\u7528\u6062\u590d\u6216\u590d\u6d3b\u836f\u6548\u679c + " + this.potionBonus + " %", width, null, Talent.descColors[16]);
                } else if (type == 14) {
                    list.add("\u51cf\u5c11\u4f7f\u7528\u6280\u80fd\u6d88\u8017\u7684MP" + this.mpCostReduction + " %", width, null, Talent.descColors[17]);
                } else {
                    if (type != 15) {
                        continue;
                    }
                    list.add("\u53ef\u8bc6\u7834\u602a\u7269\u7684\u7b49\u7ea7\u548c\u8840\u503c", width, null, Talent.descColors[18]);
                }
            }
        }
        if (index >= 0) {
            list.add(Talent.artifactDescriptions[index], width, null, Talent.descColors[15]);
        }
        return list;
    }
    
    /**
     * Writes a count byte, then for each non-null artifact its id, level, spirit, equipped flag
     * and slot, 7 bytes each; load reads the same order.
     */
    public static void save(final DataOutputStream out) {
        try {
            final byte count = (byte)((GameState.artifacts != null) ? GameState.artifacts.length : 0);
            out.writeByte(count);
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    if (GameState.artifacts[i] != null) {
                        out.writeShort(GameState.artifacts[i].artifactId);
                        out.writeByte(GameState.artifacts[i].level);
                        out.writeShort(GameState.artifacts[i].spirit);
                        out.writeBoolean(GameState.artifacts[i].equipped);
                        out.writeByte(GameState.artifacts[i].slot);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void load(final DataInputStream in) {
        try {
            // A count of zero or less leaves GameState.artifacts as it was.
            final byte count = in.readByte();
            if (count > 0) {
            	//我持有的神器
                GameState.artifacts = new Talent[count];
                for (int i = 0; i < count; ++i) {
                    (GameState.artifacts[i] = new Talent()).artifactId = in.readShort();
                    GameState.artifacts[i].level = in.readByte();
                    GameState.artifacts[i].spirit = in.readShort();
                    GameState.artifacts[i].equipped = in.readBoolean();
                    GameState.artifacts[i].slot = in.readByte();
                    // Bonuses are not stored in the save; they are rebuilt here from the loaded id
                    // and level.
                    GameState.artifacts[i].applyEffects();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the ids of artifacts equipped to the given slot, or null when none match.
     */
    public static byte[] getEquippedIds(final int slot) {
        byte[] results = null;
        final byte count = (byte)((GameState.artifacts != null) ? GameState.artifacts.length : 0);
        if (count > 0) {
            for (int i = 0; i < count; ++i) {
                if (GameState.artifacts[i] != null && GameState.artifacts[i].equipped && GameState.artifacts[i].slot == slot) {
                    results = TextUtil.append(results, GameState.artifacts[i].artifactId);
                }
            }
        }
        return results;
    }
    
    /**
     * Counts only equipped artifacts whose slot equals the argument; this and the per-slot sums
     * below return 0 when nothing matches.
     */
    public static short sumReviveRate(final int slot) {
        short total = 0;
        if (GameState.artifacts != null) {
            for (byte count = (byte)GameState.artifacts.length, i = 0; i < count; ++i) {
                if (GameState.artifacts[i] != null && GameState.artifacts[i].equipped && GameState.artifacts[i].slot == slot) {
                    total += GameState.artifacts[i].reviveRate;
                }
            }
        }
        return total;
    }
    
    public static short sumHpRegen(final int slot) {
        short total = 0;
        if (GameState.artifacts != null) {
            for (byte count = (byte)GameState.artifacts.length, i = 0; i < count; ++i) {
                if (GameState.artifacts[i] != null && GameState.artifacts[i].equipped && GameState.artifacts[i].slot == slot) {
                    total += GameState.artifacts[i].hpRegen;
                }
            }
        }
        return total;
    }
    
    public static short sumMpRegen(final int slot) {
        short total = 0;
        if (GameState.artifacts != null) {
            for (byte count = (byte)GameState.artifacts.length, i = 0; i < count; ++i) {
                if (GameState.artifacts[i] != null && GameState.artifacts[i].equipped && GameState.artifacts[i].slot == slot) {
                    total += GameState.artifacts[i].mpRegen;
                }
            }
        }
        return total;
    }
    
    public static short sumMpCostReduction(final int slot) {
        short total = 0;
        if (GameState.artifacts != null) {
            for (byte count = (byte)GameState.artifacts.length, i = 0; i < count; ++i) {
                if (GameState.artifacts[i] != null && GameState.artifacts[i].equipped && GameState.artifacts[i].slot == slot) {
                    total += GameState.artifacts[i].mpCostReduction;
                }
            }
        }
        return total;
    }
    
    public static short sumCritRate(final int slot) {
        short total = 0;
        if (GameState.artifacts != null) {
            for (byte count = (byte)GameState.artifacts.length, i = 0; i < count; ++i) {
                if (GameState.artifacts[i] != null && GameState.artifacts[i].equipped && GameState.artifacts[i].slot == slot) {
                    total += GameState.artifacts[i].critRate;
                }
            }
        }
        return total;
    }
    
    public static short sumPotionBonus(final int slot) {
        short total = 0;
        if (GameState.artifacts != null) {
            for (byte count = (byte)GameState.artifacts.length, i = 0; i < count; ++i) {
                if (GameState.artifacts[i] != null && GameState.artifacts[i].equipped && GameState.artifacts[i].slot == slot) {
                    total += GameState.artifacts[i].potionBonus;
                }
            }
        }
        return total;
    }
    
    /**
     * Unlike the per-slot sums, this and sumDropRate total every equipped artifact regardless of
     * slot.
     */
    public static short sumGoldExp() {
        short total = 0;
        if (GameState.artifacts != null) {
            for (byte count = (byte)GameState.artifacts.length, i = 0; i < count; ++i) {
                if (GameState.artifacts[i] != null && GameState.artifacts[i].equipped) {
                    total += GameState.artifacts[i].goldExpBonus;
                }
            }
        }
        return total;
    }
    
    public static short sumDropRate() {
        short total = 0;
        if (GameState.artifacts != null) {
            for (byte count = (byte)GameState.artifacts.length, i = 0; i < count; ++i) {
                if (GameState.artifacts[i] != null && GameState.artifacts[i].equipped) {
                    total += GameState.artifacts[i].dropRate;
                }
            }
        }
        return total;
    }
    
    /**
     * True when any equipped artifact, in any slot, has a type-15 effect.
     */
    public static boolean hasMonsterIdentify() {
        if (GameState.artifacts != null) {
            for (byte count = (byte)GameState.artifacts.length, i = 0; i < count; ++i) {
                if (GameState.artifacts[i] != null && GameState.artifacts[i].equipped && GameState.artifacts[i].identifiesMonsters) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Loads the tables if needed, then scans linearly; ids of 0 or below give -1, and with
     * duplicate ids the last matching row wins.
     */
    public static short findArtifactIndex(final int artifactId) {
        if (Talent.artifactIds == null) {
            loadArtifacts();
        }
        short index = -1;
        for (int i = 0; artifactId > 0 && Talent.artifactIds != null && i < Talent.artifactIds.length; ++i) {
            if (Talent.artifactIds[i] == artifactId) {
                index = (short)i;
            }
        }
        return index;
    }
    
    // exp needed to pass the given level (stats[2]); level-up rules shared by ShopScreen and battle victory
    static int expForLevel(final int level) {
        return (level < 1 ? 1 : level) * 100;
    }
}
