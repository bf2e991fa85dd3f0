/**
 * Represents one skill at a given level, reading its name, level bounds and target scope from
 * static parallel tables that load() fills once from a tab-separated resource. The id-taking
 * constructors call load() before indexOf(), so the tables exist before any row is read. indexOf()
 * turns a skill id into a row number, and spiritCost(), damage() and healAmount() each look that
 * row up again from skillId. They build their values linearly in level from the row's factor
 * columns and the role's stats. describe() uses them to render current and next-level figures, and
 * upgrade() spends the role's skill points and then saves the party.
 */
public final class Skill
{
    /**
     * skillId is a byte, so the (byte) casts in the constructors wrap ids above 127. For example,
     * table id 200 is stored as -56, and indexOf() then returns -1 because it skips ids that are
     * not positive.
     */
    public byte skillId, level, maxLevel, minLevel;
    byte cooldown;
    /**
     * Of these, only extraDamage, extraDamageRate, extraHeal and extraHealRate are read here, and
     * damage() adds all four as flat amounts.
     */
    public short bonusAttack, bonusDefense, bonusHealth, bonusSpeed, bonusCrit, extraDamage, extraDamageRate, bonusDodge, bonusBlock, bonusHit, bonusEvade, bonusResist, extraHeal, extraHealRate;
    public String name;
    public byte targetScope;

	/**
	 * Row i of every static table below belongs to ids[i], because load() appends to all of them
	 * in the same loop iteration.
	 */
	private static short[] ids;
    public static String[] names;
    public static byte[][] icons;
    /**
     * These come from columns 3, 4 and 6 of each row.
     */
    public static byte[] spiritBase, spiritPerLevel, targetSides;
    private static byte[] minLevels, maxLevels;
    public static byte[] targetScopes, groups;
    /**
     * Each entry is that row's comma-separated list, indexed as [0] percent base, [1] percent per
     * level, [2] flat base and [3] flat per level. [4] and [5] are extra values that describe()
     * shows only for some skills.
     */
    public static short[][] damageFactors, costFactors;
	/**
	 * An entry is appended only for rows with at least 13 columns, so titles[i] matches row i only
	 * while every earlier row has that column.
	 */
	public static String[] titles;

    /**
     * With no id, no table lookup happens and skillId stays 0, so indexOf() on this instance
     * returns -1.
     */
    public Skill()
    {
        level = 0;
        maxLevel = 3;
    }

    /**
     * If the id is not in the table, indexOf() returns -1 and the array reads below throw
     * ArrayIndexOutOfBoundsException.
     */
    public Skill(int skillID, byte level)
    {
        skillId = (byte)skillID;
        this.level = level;
		load();

        short skillIndex = indexOf(skillId);
        name = names[skillIndex];
        maxLevel = maxLevels[skillIndex];
        minLevel = minLevels[skillIndex];
        targetScope = targetScopes[skillIndex];
    }

    /**
     * Same lookup as the two-argument constructor, starting at level 0.
     */
    public Skill(int skillID)
    {
        skillId = (byte)skillID;
        level = 0;
		load();

        short skillIndex = indexOf(skillId);
        name = names[skillIndex];
        maxLevel = maxLevels[skillIndex];
        minLevel = minLevels[skillIndex];
        targetScope = targetScopes[skillIndex];
    }

    /**
     * Any level at or above maxLevel counts as maximum, which includes a level pushed past
     * maxLevel by upgrade().
     */
    public final boolean isMaxLevel()
    {
        if (level < maxLevel)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * The level always rises by at least one, whether or not points were taken.
     */
    public final void upgrade(Role role)
    {
        short skillIndex = indexOf(skillId);

        // stat 28 holds the role's skill points
        if (!isMaxLevel()||!ShopScreen.serviceBought) {
            // Cost is level + 1 points, so going from level 2 costs 3. A role with fewer points
            // loses nothing, and the increment below still happens.
            if (role.stats[28] >= level + 1) {
                role.stats[28] -= level + 1;
            }
        }
        level++;
        // Gives one extra level when the new level is exactly 5, it counts as maximum, and the
        // service is bought. With maxLevel 5, level 4 becomes 5 and then 6.
        if(isMaxLevel()&&level==5&&ShopScreen.serviceBought){
            level++;
        }

        // At maximum this skill switches to target scope 2, which matches describe() showing "全体"
        // for it only at top level.
        if (names[skillIndex].equals("金钟罩")&&isMaxLevel())
        {
            targetScope = 2;
        }

        // Saves right after every upgrade, so the changed level is persisted with the party.
        GameState.syncRoleSaves(GameState.partyRoles);
    }

    /**
     * The null check on names makes the parse run once. If no rows are parsed, names stays null
     * and the next call parses again.
     */
    public static void load()
    {
        if (names == null)
        {
			String data = TextUtil.readText("/bin/sk.bin");
			// Rows lie between the "skill:" and "end" markers and are split on tabs. The column
			// order is fixed by the appends below.
			String[][] rows = TextUtil.parseTable(data, "skill:", "end", null, "\t");
			int i;

            for (i = 0; rows != null && i < rows.length; ++i)
            {
                // Every table is extended once per row in the same order, which keeps index i
                // aligned across all of them.
                ids = TextUtil.append(ids, TextUtil.parseShort(rows[i][0]));
				names = TextUtil.append(names, rows[i][1]);
				icons = TextUtil.append(icons, TextUtil.splitBytes(rows[i][2], ","));
				spiritBase = TextUtil.append(spiritBase, TextUtil.parseByte(rows[i][3]));
				spiritPerLevel = TextUtil.append(spiritPerLevel, TextUtil.parseByte(rows[i][4]));
				maxLevels = TextUtil.append(maxLevels, TextUtil.parseByte(rows[i][5]));
				targetSides = TextUtil.append(targetSides, TextUtil.parseByte(rows[i][6]));
				minLevels = TextUtil.append(minLevels, TextUtil.parseByte(rows[i][7]));
				targetScopes = TextUtil.append(targetScopes, TextUtil.parseByte(rows[i][8]));
				groups = TextUtil.append(groups, TextUtil.parseByte(rows[i][9]));
				damageFactors = TextUtil.append(damageFactors, TextUtil.splitShorts(rows[i][10], ","));
				costFactors = TextUtil.append(costFactors, TextUtil.splitShorts(rows[i][11], ","));
                if (rows[i].length >= 13)
                {
					titles = TextUtil.append(titles, rows[i][12]);
                }
            }
        }
    }

    /**
     * Linear scan with no early exit, so a duplicated id resolves to its last row. The result is
     * -1 for ids of 0 or below, before load(), or when nothing matches.
     */
    public static short indexOf(int skillID)
    {
        short index = -1;
        
        int i;

        for (i = 0; skillID > 0 && ids != null && i < ids.length; ++i)
        {
            if (ids[i] == skillID)
            {
                index = (short)i;
            }
        }

        return index;
    }

    /**
     * Output order is title, name with level, a block chosen by skill name, and then the upgrade
     * cost unless the skill is at maximum. Names with no branch get no effect lines.
     */
    public final ScrollText describe(Role role, int lineWidth)
    {
        ScrollText scrollText = new ScrollText();

        short skillIndex = indexOf(skillId);

		// Needs a title for this row, which relies on the 13-column alignment noted at the titles
		// field.
		scrollText.add(titles[skillIndex], lineWidth, null, Talent.descColors[0]);

        if (!isMaxLevel())
        {
            scrollText.add(name + level + "级", lineWidth, null, Talent.descColors[1]);
        }
        else
        {
            scrollText.add(name + level + "级", lineWidth, null, Talent.descColors[1]);
            scrollText.add("已达顶级", lineWidth, null, Talent.descColors[2]);
        }

        // Each branch shows figures for the current level and, below maximum, for level + 1 under
        // a "下一级：" header.
        if (name.equals("霹雳神拳") || name.equals("两仪化形") || name.equals("如来神掌"))
        {
            scrollText.add("单体", lineWidth, null, Talent.descColors[3]);
            scrollText.add("攻击 " + damage(role, level), lineWidth, null, Talent.descColors[4]);
            scrollText.add("消耗灵力 " + spiritCost(role, level), lineWidth, null, Talent.descColors[5]);

            if (!isMaxLevel())
            {
                scrollText.add("下一级：", lineWidth, null, Talent.descColors[6]);

                scrollText.add("攻击 " + damage(role, (byte)(level + 1)), lineWidth, null, Talent.descColors[7]);
                scrollText.add("消耗灵力 " + spiritCost(role, (byte)(level + 1)), lineWidth, null, Talent.descColors[8]);
            }
        }
        else if (name.equals("万剑归宗") || name.equals("剑冲阴阳") || name.equals("雷霆刀法") || name.equals("九阴真经"))
        {
            scrollText.add("全体", lineWidth, null, Talent.descColors[3]);
            scrollText.add("攻击 " + damage(role, level), lineWidth, null, Talent.descColors[4]);

            if (name.equals("剑冲阴阳"))
            {
                // The chance is factor[4] + factor[5] × level, so factors 10 and 5 at level 2 give
                // 20.
                scrollText.add("并有" + ( damageFactors[skillIndex][4] + damageFactors[skillIndex][5] *
						level) + "%几率伤害加倍", lineWidth, null, Talent.descColors[9]);
            }

            scrollText.add("消耗灵力 " + spiritCost(role, level), lineWidth, null, Talent.descColors[5]);

            if (!isMaxLevel())
            {
                scrollText.add("下一级：", lineWidth, null, Talent.descColors[6]);
                scrollText.add("攻击 " + damage(role, (byte)(level + 1)), lineWidth, null, Talent.descColors[7]);

                if (name.equals("剑冲阴阳"))
                {
                    scrollText.add("并有" + ( damageFactors[skillIndex][4] + damageFactors[skillIndex][5] *
							(level + 1)) + "%几率伤害加倍", lineWidth, null, Talent.descColors[10]);
                }

                scrollText.add("消耗灵力 " + spiritCost(role, (byte)(level + 1)), lineWidth, null, Talent.descColors[8]);
            }
        }
        else if (name.equals("独孤九剑"))
        {
            scrollText.add("单体", lineWidth, null, Talent.descColors[3]);
            // This branch prints fixed formula text instead of calling damage().
            scrollText.add("对敌人造成的伤害为（人物生命最大值-当前生命）*(技能等级+1)", lineWidth, null, Talent.descColors[4]);
            scrollText.add("消耗灵力 " + spiritCost(role, level), lineWidth, null, Talent.descColors[5]);

            if (!isMaxLevel())
            {
                scrollText.add("下一级：", lineWidth, null, Talent.descColors[6]);
                scrollText.add("对敌人造成的伤害为（人物生命最大值-当前生命）*(技能等级+1)", lineWidth, null, Talent.descColors[7]);
                scrollText.add("消耗灵力 " + spiritCost(role, (byte)(level + 1)), lineWidth, null, Talent.descColors[8]);
            }
        }
        else if (name.equals("玉女心经"))
        {
            scrollText.add("单体", lineWidth, null, Talent.descColors[3]);
            scrollText.add("攻击 " + damage(role, level), lineWidth, null, Talent.descColors[4]);
            // Uses the same factor[4] + factor[5] × level chance as the branch above.
            scrollText.add("并有" + (damageFactors[skillIndex][4] + damageFactors[skillIndex][5] * level) + "%几率使敌人该回合无法攻击", lineWidth, null, Talent.descColors[9]);
            scrollText.add("消耗灵力 " + spiritCost(role, level), lineWidth, null, Talent.descColors[5]);

            if (!isMaxLevel())
            {
                scrollText.add("下一级：", lineWidth, null, Talent.descColors[6]);
                scrollText.add("攻击 " + damage(role, (byte)(level + 1)), lineWidth, null, Talent.descColors[7]);
                scrollText.add("并有" + (damageFactors[skillIndex][4] + damageFactors[skillIndex][5] * (level + 1)) + "%几率使敌人该回合无法攻击", lineWidth, null, Talent.descColors[10]);
                scrollText.add("消耗灵力 " + spiritCost(role, (byte)(level + 1)), lineWidth, null, Talent.descColors[8]);
            }
        }
        else if (name.equals("九阳神功"))
        {
            scrollText.add("全体", lineWidth, null, Talent.descColors[3]);
            scrollText.add("攻击 " + damage(role, level), lineWidth, null, Talent.descColors[4]);
            scrollText.add("消耗灵力 " + spiritCost(role, level), lineWidth, null, Talent.descColors[5]);

            if (!isMaxLevel())
            {
                scrollText.add("下一级：", lineWidth, null, Talent.descColors[6]);

                scrollText.add("攻击 " + damage(role, (byte)(level + 1)), lineWidth, null, Talent.descColors[7]);
                scrollText.add("消耗灵力 " + spiritCost(role, (byte)(level + 1)), lineWidth, null, Talent.descColors[8]);
                scrollText.add("顶级可攻击全体", lineWidth, null, Talent.descColors[11]);
            }
        }
        else if (name.equals("清心普善咒"))
        {
            scrollText.add("全体", lineWidth, null, Talent.descColors[3]);
            // A percent part from factors 0 and 1 and a flat part from factors 2 and 3, both
            // computed from the field level.
            scrollText.add("回血 " + (damageFactors[skillIndex][0] + damageFactors[skillIndex][1] * level) + "%，" + "另外+" + (damageFactors[skillIndex][2] + damageFactors[skillIndex][3] * level), lineWidth, null, Talent.descColors[4]);
            scrollText.add("消耗灵力 " + spiritCost(role, level), lineWidth, null, Talent.descColors[5]);

            if (!isMaxLevel())
            {
                scrollText.add("下一级：", lineWidth, null, Talent.descColors[6]);
                scrollText.add("回血 " + (damageFactors[skillIndex][0] + damageFactors[skillIndex][1] * (level + 1)) + "%，" + "另外+" + (damageFactors[skillIndex][2] + damageFactors[skillIndex][3] * (level + 1)), lineWidth, null, Talent.descColors[7]);
                scrollText.add("消耗灵力 " + spiritCost(role, (byte)(level + 1)), lineWidth, null, Talent.descColors[8]);
            }
        }
        else if (name.equals("龙象般若功"))
        {
            scrollText.add("全体", lineWidth, null, Talent.descColors[3]);
            // Duration is 2 + level / 3 with integer division, so levels 0 to 2 last 2 rounds and
            // level 4 lasts 3.
            scrollText.add("+" + (damageFactors[skillIndex][0] + damageFactors[skillIndex][1] * level) + "%攻击，持续" + (2 + (level / 3)) + "回合", lineWidth, null, Talent.descColors[4]);
            scrollText.add("消耗灵力 " + spiritCost(role, level), lineWidth, null, Talent.descColors[5]);

            if (!isMaxLevel())
            {
                scrollText.add("下一级：", lineWidth, null, Talent.descColors[6]);
                scrollText.add("+" + (damageFactors[skillIndex][0] + damageFactors[skillIndex][1] * (level + 1)) + "%攻击，持续" + (2 + ((level + 1) / 3)) + "回合", lineWidth, null, Talent.descColors[7]);
                scrollText.add("消耗灵力 " + spiritCost(role, (byte)(level + 1)), lineWidth, null, Talent.descColors[8]);
            }
        }
        else if (name.equals("金钟罩"))
        {
            // Mirrors upgrade(), which sets target scope 2 for this skill at maximum.
            if (!isMaxLevel())
            {
                scrollText.add("单体", lineWidth, null, Talent.descColors[3]);
            }
            else
            {
                scrollText.add("全体", lineWidth, null, Talent.descColors[3]);
            }

            scrollText.add("+" + (damageFactors[skillIndex][0] + damageFactors[skillIndex][1] * level) + "%防御，持续" + (2 + (level / 3)) + "回合", lineWidth, null, Talent.descColors[4]);
            scrollText.add("消耗灵力 " + spiritCost(role, level), lineWidth, null, Talent.descColors[5]);

            // 显示下一级
            if (!isMaxLevel())
            {
                scrollText.add("下一级：", lineWidth, null, Talent.descColors[6]);
                scrollText.add("+" + (damageFactors[skillIndex][0] + damageFactors[skillIndex][1] * (level + 1)) + "%防御，持续" + (2 + ((level + 1) / 3)) + "回合", lineWidth, null, Talent.descColors[7]);
                scrollText.add("消耗灵力 " + spiritCost(role, (byte)(level + 1)), lineWidth, null, Talent.descColors[8]);
                scrollText.add("顶级可提升全体防御", lineWidth, null, Talent.descColors[11]);
            }
        }
        else if (name.equals("小无相功"))
        {
            scrollText.add("单体", lineWidth, null, Talent.descColors[3]);
            scrollText.add("回血 " + (damageFactors[skillIndex][0] + damageFactors[skillIndex][1] * level) + "%", lineWidth, null, Talent.descColors[4]);
            scrollText.add("消耗灵力 " + spiritCost(role, level), lineWidth, null, Talent.descColors[5]);

            if (!isMaxLevel())
            {
                scrollText.add("下一级：", lineWidth, null, Talent.descColors[6]);
                scrollText.add("回血 " + (damageFactors[skillIndex][0] + damageFactors[skillIndex][1] * (level + 1)) + "%", lineWidth, null, Talent.descColors[7]);
                scrollText.add("消耗灵力 " + spiritCost(role, (byte)(level + 1)), lineWidth, null, Talent.descColors[8]);
            }
        }
        
        // Shows the same level + 1 price that upgrade() deducts.
        if (!isMaxLevel())
        {
            scrollText.add("升级需消耗" + (level + 1) + "个技能点", lineWidth, null, Talent.descColors[12]);
        }

        return scrollText;
    }

    /**
     * The level argument lets describe() price the next level without changing the field.
     */
    public final short spiritCost(Role role, byte level)
    {
        short result = 0;
        short skillIndex = indexOf(skillId);

        // Percent of max MP plus flat terms. With factors {5,1,10,2}, level 3 and max MP 200, this
        // gives (5+3)×200/100 = 16, then +10 and +6 for a total of 32. Compound += on a short
        // narrows each step, so large sums wrap.
        result += ((costFactors[skillIndex][0] + costFactors[skillIndex][1] * level) * role.getMaxMp() / 100);
        result += costFactors[skillIndex][2];
        result += costFactors[skillIndex][3] * level;

        return result;
    }

    /**
     * Same linear scheme as spiritCost(), scaled by attack instead of max MP.
     */
    public final int damage(Role role, byte level)
    {
        int result = 0;
		int skillIndex = indexOf(skillId);

		// With factors {100,10,0,5}, level 2 and attack 50, this line adds 120×50/100 = 60 and the
		// next two lines add 0 and 10, giving 70 before the extra fields.
		result += (damageFactors[skillIndex][0] + damageFactors[skillIndex][1] * level) * role.getAttack() / 100;
        result += damageFactors[skillIndex][2];
        result += damageFactors[skillIndex][3] * level;
        result += extraDamageRate;
        result += extraHealRate;
        result += extraDamage;
        result += extraHeal;

        return result;
    }

    /**
     * Scales by defense and always uses the field level, since it takes no level argument. The
     * result is a short, so the same narrowing as spiritCost() applies.
     */
    public final short healAmount(Role role)
    {
        short result = 0;
        short skillIndex = indexOf(skillId);

        result += (damageFactors[skillIndex][0] + damageFactors[skillIndex][1] * level) * role.getDefense() / 100;
        result += damageFactors[skillIndex][2];
        result += damageFactors[skillIndex][3] * (level);

        return result;
    }
}
