/*
 * Holds the game's shared static state and moves it between three places: tables parsed once from
 * text resources under /bin, the live party and inventory, and save records in the device record
 * store. Startup parses the scene, role and item tables; then loadAll builds a new game from
 * team.bin, or loadTeam restores a slot and rebuilds each party member from its saved team entry.
 * The inventory, material, skill, flag and task helpers edit the static arrays by copying them
 * into grown or shrunk arrays. syncRoleSaves points each role's teamSaveData entry at the role's
 * own stats, skill and equipment arrays, so buildSaveBytes writes what the live roles hold, and
 * loadSaveSlot must read the fields back in exactly the order they were written.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Every member is static, so all callers share one copy of this state; resetState clears the
 * per-game part.
 */
public final class GameState {
    /**
     * The scene arrays are parallel: loadScenes appends one entry to each per table row, so index
     * i refers to the same scene in all of them, and indexOfSceneId maps a scene id to that index.
     */
    private static short[] sceneIds;
    static String[] sceneNames;
    static int[] sceneFlags;
    static String[] sceneMaps;
    static String[] sceneTitles;
    static byte[] sceneTypes;
    static byte[] sceneLevels;
    static byte[] sceneExtras;
    /**
     * Written as the first byte of the saved game state and restored first by loadSaveSlot; the
     * static block and loadAll both set it to 1.
     */
    public static byte chapter;
    /**
     * Default values read from the "default" key of s.bin by loadScenes.
     */
    public static short[] defaultStats;
    public static byte defaultChapter;
    public static byte defaultAutoEvent;
    /**
     * Role ids of the starting party, from s.bin. loadAll falls back to role 1 alone when
     * loadScenes has not filled this.
     */
    private static byte[] defaultTeamIds;
    public static byte currentSceneId;
    public static byte pendingAutoEvent;
    public static byte animInterval;
    /**
     * Party in walking order. Index 0 is the leader: the followers are placed along its trail, and
     * its name and stats[0] go into the save header. The array is grown and shrunk by copying, so
     * it holds no gaps between members.
     */
    public static Role[] partyRoles;
    /**
     * Role ids of the party in the order they joined. They are saved as a byte count followed by
     * raw bytes, so both the count and each id must fit in a byte.
     */
    public static byte[] partyIds;
    /**
     * Inventory rows of [itemId, count]. addItem merges a new count into an existing row, and
     * removeItem drops every row whose count reaches zero or less.
     */
    public static short[][] itemCounts;
    public static byte status;
    /**
     * Spacing between followers in movement units; computeFollowerGap turns it into a number of
     * trail entries.
     */
    private static byte followSpacing;
    /**
     * Number of leader trail entries between two followers; placeFollowers indexes the trail with
     * multiples of it.
     */
    public static byte followerGap;
    public static int money;
    /**
     * Eight rows, one per equipment slot. addBagEquipment files an item into row
     * Equipment.slots[index] - 1, so slot values run from 1 to 8. The save code always reads and
     * writes exactly eight rows.
     */
    public static Equipment[][] bagEquipment;
    /**
     * Three material groups chosen by key / 10, so keys 0-9, 10-19 and 20-29 land in groups 0, 1
     * and 2. Each row is [key, amount].
     */
    public static short[][][] materials;
    public static short[] removedRoleIds;
    public static short[] openedBoxIds;
    private static short[] roleTitleIds;
    static short[] strongMonsterIds;
    private static short[] roleFlagIds;
    public static short[] taskIds;
    /**
     * Event flags set so far, kept free of duplicates and of values of zero or less by setFlag.
     * They are saved as ints, unlike the other id lists, which are saved as shorts.
     */
    public static int[] eventFlags;
    private static short[] roleIds;
    public static String[] roleNames;
    public static String[] roleModelNames;
    public static String[] rolePortraits;
    public static String flyBody1;
    /**
     * One saved entry per role that has been synced. Its stats, skillBooks and equipment are the
     * same array objects the live Role uses, so changes to a party member show up here without
     * another sync.
     */
    public static EquipmentSet[] teamSaveData;
    /**
     * Pairs of [role id as text, name]. When a save is loaded, each pair renames the matching role
     * in roleNames.
     */
    public static String[][] teamNotes;
    public static String[][] emotionTexts;
    public static boolean loaded;
    private static short[] itemIds;
    public static String[] itemNames;
    public static byte[][] itemIcons;
    public static byte[] itemTypes;
    private static short[][] itemEffects;
    public static byte[] itemUsable;
    public static byte[] itemTargets;
    public static byte[] itemFlags;
    private static byte[] itemConsumable;
    public static short[] itemPrices;
    public static short[] itemSellPrices;
    public static String[] itemDescriptions;
    public static String itemDefaultAni;
    public static String[] stuffNames;
    public static byte[][] stuffIcons;
    public static short[] stuffSellPrices;
    public static String[] stuffNotes;
    private static String[][] sceneRows;
    static String[][] battleMaps;
    public static short liveBackScene;
    public static byte liveBackPos;
    public static String lubiao;
    /**
     * Record store names, one per save slot, built by buildRecordSlots.
     */
    public static String[] recordSlots;
    public static short[] roleSkillLevels;
    static short equipBagCapacity;
    static short itemBagCapacity;
    static Talent[] artifacts;
    static String[] tips;
    /**
     * Cached save headers per slot as [timestamp, leader name, level text]; an entry is null when
     * its slot has no readable record.
     */
    static String[][] recordInfo;
    /**
     * Horizontal scroll offset, in pixels, for the selected row in drawRecordList. It is zero or
     * negative.
     */
    private static short chitOffset;
    /**
     * Frame counter that makes the record list scroll pause for ten frames before moving.
     */
    private static short chitTimer;
    public static String SAVE_NAME;

    /**
     * Builds a new game. Equipment, skills, item tables and artifacts are loaded first, then the
     * default team is read from team.bin and the starting items, bag and money are set.
     * loadResourceTables must already have run so createRole can find the roles. Any exception is
     * printed and swallowed, so a broken resource leaves the state only partly set.
     */
    public static void loadAll() {
        try {
            Equipment.loadData();
            Skill.load();
            loadItemTables();
            Talent.loadArtifacts();
            // artifacts gets one Talent per artifact id, in the same index order as
            // Talent.artifactNames.
            if (Talent.artifactNames != null) {
                artifacts = new Talent[Talent.artifactNames.length];
                for (int index = 0; index < artifacts.length; index++) {
                    artifacts[index] = new Talent(Talent.artifactIds[index]);
                }
            }
            if (defaultTeamIds == null) {
                defaultTeamIds = new byte[]{1};
            }
            status = 0;
            String teamText = TextUtil.readText("/bin/team.bin");
            // partyRoles[index] matches defaultTeamIds[index] only if partyRoles starts empty, as
            // it does after resetState, and the ids hold no duplicates.
            for (int index = 0; defaultTeamIds != null && index < defaultTeamIds.length; index++) {
                addRoleToParty(defaultTeamIds[index], teamText);
                // Only a role with its own section in team.bin is marked present; only such a role
                // starts at full HP (stats[3]) and MP (stats[5]) and gets its face and animation
                // assets.
                if (partyRoles[index].present) {
                    partyRoles[index].stats[3] = partyRoles[index].getMaxHp();
                    partyRoles[index].stats[5] = partyRoles[index].getMaxMp();
                    String roleText = TextUtil.extractSection(teamText, "role" + defaultTeamIds[index] + ":", "role" + defaultTeamIds[index] + "end");
                    loadRoleAssets(partyRoles[index], roleText);
                }
            }
            // The leader is flagged active; the other members keep their default.
            partyRoles[0].active = true;
            chapter = 1;
            // The starting inventory comes from the "item:" section of team.bin as rows of
            // [itemId, count].
            itemCounts = TextUtil.parseShortMatrix(teamText, "item:", "end", "=");
            // Three empty material groups, matching the three cases in addMaterial.
            materials = new short[3][][];
            short[][] bagRows;
            // The bag is built from the "bag:" rows when team.bin has them; otherwise it gets
            // eight empty slot rows, so later code can index any slot.
            if ((bagRows = TextUtil.parseShortMatrix(teamText, "bag:", "end", "=")) != null) {
                bagEquipment = buildBag(bagRows);
            } else {
                bagEquipment = new Equipment[8][];
            }
            money = TextUtil.getInt(teamText, "money");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the game in slot. loadSaveSlot runs before the party is rebuilt, so partyIds and
     * teamSaveData are filled first, and loadRole then takes each member's stats, skills and
     * equipment from findTeamMember instead of the team.bin defaults. Fields the save leaves empty
     * keep their previous values, so callers normally call resetState first.
     */
    public static void loadTeam(byte slot) {
        Equipment.loadData();
        Skill.load();
        loadItemTables();
        status = 0;
        loadSaveSlot(slot);
        String teamText = TextUtil.readText("/bin/team.bin");
        // Each saved party id is re-added in saved order, so partyRoles[index] lines up with
        // partyIds[index] only when the party starts empty.
        for (int index = 0; partyIds != null && index < partyIds.length; index++) {
            addRoleToParty(partyIds[index], teamText);
            String roleText = TextUtil.extractSection(teamText, "role" + partyIds[index] + ":", "role" + partyIds[index] + "end");
            loadRoleAssets(partyRoles[index], roleText);
        }
        partyRoles[0].active = true;
    }

    /**
     * Copies a role's face and animation names from its team.bin section; a null section leaves
     * the role unchanged.
     */
    public static void loadRoleAssets(Role role, String text) {
        if (text == null) {
            return;
        }
        role.sysFace = TextUtil.getString(text, "sysFace");
        TextUtil.getString(text, "battleFace");
        role.battleAni = TextUtil.getString(text, "battleAni");
        // The role's own "attack:" section is used when present; otherwise it falls back to its
        // "attackDefault:" section, and the result stays null when neither exists.
        role.attackAnim = TextUtil.extractSection(text, "attack:", "attackEnd");
        if (role.attackAnim == null) {
            role.attackAnim = TextUtil.extractSection(text, "attackDefault:", "attackDefaultEnd");
        }
    }

    /**
     * Parses the role table from r.bin into four parallel arrays (id, name, model file, portrait),
     * then reads the fly body name, emotion texts and tips. createRole and indexOfRoleId depend on
     * these arrays.
     */
    public static void loadResourceTables() {
        String text;
        String[][] roleRows;
        if ((roleRows = TextUtil.parseTable(text = TextUtil.readText("/bin/r.bin"), "role:", "end", null, "\t")) != null) {
            roleIds = new short[roleRows.length];
            roleNames = new String[roleRows.length];
            roleModelNames = new String[roleRows.length];
            rolePortraits = new String[roleRows.length];
            for (int index = 0; index < roleRows.length; index++) {
                // Columns missing from a short row leave null in that array. A null row leaves id
                // 0, and indexOfRoleId never matches 0 because it skips ids of zero or less.
                if (roleRows[index] != null) {
                    roleIds[index] = TextUtil.parseShort(roleRows[index][0]);
                    if (roleRows[index].length > 1) {
                        roleNames[index] = roleRows[index][1];
                    }
                    if (roleRows[index].length > 2) {
                        roleModelNames[index] = roleRows[index][2];
                    }
                    if (roleRows[index].length > 3) {
                        rolePortraits[index] = roleRows[index][3];
                    }
                }
            }
        }
        // flyBody1 is read from the same r.bin text even when the role table is missing.
        flyBody1 = TextUtil.getString(text, "flyBody1");
        TextUtil.getString(text, "flyBody2");
        // emotionTexts holds one row of strings per line between "em:" and "emEnd"; tips is a flat
        // list taken from "tip:" through "end".
        emotionTexts = TextUtil.parseRows(TextUtil.readText("/bin/emotion.bin"), "em:", "emEnd", null);
        tips = TextUtil.parseStringList(TextUtil.readText("/bin/tips.bin"), "tip:", "end", "=");
    }

    /**
     * Runs only while sceneNames is null, so the tables are parsed once; resetState clears them
     * and the next call parses them again. It also reads the new-game defaults, the battle maps
     * and the revive point from s.bin.
     */
    public static void loadScenes() {
        if (sceneNames == null) {
            String text;
            defaultStats = TextUtil.getShortArray(text = TextUtil.readText("/bin/s.bin"), "default");
            defaultChapter = TextUtil.getByte(text, "defaultChapter");
            defaultAutoEvent = TextUtil.getByte(text, "defaultAutoEvent");
            defaultTeamIds = TextUtil.getByteArray(text, "defaultTeamIds");
            battleMaps = TextUtil.parseTable(text, "battleMap:", "end", null, "\t");
            // liveBackScene and liveBackPos are also saved and restored with each game, so a
            // loaded save replaces these s.bin values.
            liveBackScene = TextUtil.getShort(text, "liveBackScene");
            liveBackPos = TextUtil.getByte(text, "liveBackPos");
            lubiao = TextUtil.getString(text, "lubiao");
            // Scene rows are tab separated, with columns id, name, flags, map, title, type, level
            // and extra; every row must have all eight columns.
            if ((sceneRows = TextUtil.parseTable(text, "scene:", "end", null, "\t")) != null) {
                sceneTitles = new String[sceneRows.length];
                for (int index = 0; index < sceneRows.length; index++) {
                    // The other scene arrays grow one element per row through TextUtil.append,
                    // while sceneTitles is sized up front. Both stay aligned because every row
                    // appends exactly once to each array.
                    sceneIds = TextUtil.append(sceneIds, TextUtil.parseInt(sceneRows[index][0]));
                    sceneNames = TextUtil.append(sceneNames, sceneRows[index][1]);
                    sceneFlags = TextUtil.append(sceneFlags, TextUtil.parseInt(sceneRows[index][2]));
                    sceneMaps = TextUtil.append(sceneMaps, sceneRows[index][3]);
                    // The title text "-1" means the scene has no title, and its entry stays null.
                    if (!sceneRows[index][4].equals("-1")) {
                        sceneTitles[index] = sceneRows[index][4];
                    }
                    sceneTypes = TextUtil.append(sceneTypes, TextUtil.parseByte(sceneRows[index][5]));
                    sceneLevels = TextUtil.append(sceneLevels, TextUtil.parseByte(sceneRows[index][6]));
                    sceneExtras = TextUtil.append(sceneExtras, TextUtil.parseByte(sceneRows[index][7]));
                }
            }
        }
    }

    /**
     * Adds count of itemId to the inventory: the first call creates a one-row table, a known id
     * has count added to its row, and an unknown id gets a new row at the end. Counts are shorts,
     * so a total past 32767 wraps negative.
     */
    public static void addItem(int itemId, int count) {
        if (itemCounts == null) {
            (itemCounts = new short[1][2])[0][0] = (short) itemId;
            itemCounts[0][1] = (short) count;
            return;
        }
        int found = 0;
        for (int index = 0; itemCounts != null && index < itemCounts.length; index++) {
            if (itemCounts[index][0] == itemId) {
                itemCounts[index][1] += count;
                found = 1;
                break;
            }
        }
        if (found == 0) {
            short[][] grown = new short[itemCounts.length + 1][2];
            System.arraycopy(itemCounts, 0, grown, 0, itemCounts.length);
            grown[grown.length - 1][0] = (short) itemId;
            grown[grown.length - 1][1] = (short) count;
            itemCounts = grown;
        }
    }

    /**
     * Same merge-or-append rule as addItem, but on a row table passed in and returned. The caller
     * must store the returned array, because appending makes a new one. Keys are stored through a
     * byte cast.
     */
    private static short[][] addStackCount(short[][] rows, int key, int amount) {
        if (rows != null) {
            int found = 0;
            for (int index = 0; rows != null && index < rows.length; index++) {
                if (rows[index][0] == key) {
                    rows[index][1] += amount;
                    found = 1;
                    break;
                }
            }
            if (found == 0) {
                short[][] grown = new short[rows.length + 1][2];
                System.arraycopy(rows, 0, grown, 0, rows.length);
                grown[grown.length - 1][0] = (byte) key;
                grown[grown.length - 1][1] = (short) amount;
                rows = grown;
            }
            return rows;
        }
        (rows = new short[1][2])[0][0] = (byte) key;
        rows[0][1] = (short) amount;
        return rows;
    }

    /**
     * Chooses the group by key / 10: key 7 goes to group 0, key 15 to group 1 and key 23 to group
     * 2. Key 30 or above matches no case and is ignored. materials must already hold three groups,
     * as loadAll sets up.
     */
    public static void addMaterial(int key, int amount) {
        switch ((byte) (key / 10)) {
            case 0: {
                materials[0] = addStackCount(materials[0], key, amount);
                break;
            }
            case 1: {
                materials[1] = addStackCount(materials[1], key, amount);
                break;
            }
            case 2: {
                materials[2] = addStackCount(materials[2], key, amount);
                break;
            }
        }
    }

    /**
     * Appends a new Skill for skillId unless the role already has it, copying into a larger array.
     * A role with no skills gets a one-element array.
     */
    public static void addSkillToRole(Role role, int skillId) {
        if (indexOfSkill(role.skillBooks, skillId) < 0) {
            Skill added = new Skill(skillId);
            Skill[] skills = role.skillBooks;
            Skill[] result;
            if (skills == null) {
                (result = new Skill[1])[0] = added;
            } else {
                Skill[] grown = new Skill[skills.length + 1];
                System.arraycopy(skills, 0, grown, 0, skills.length);
                grown[grown.length - 1] = added;
                result = grown;
            }
            role.skillBooks = result;
        }
    }

    /**
     * Removes the first skill with skillId. A role whose only skill is removed is left with
     * skillBooks set to null, not an empty array.
     */
    public static void removeSkillFromRole(Role role, int skillId) {
        short index;
        if ((index = indexOfSkill(role.skillBooks, skillId)) >= 0) {
            Skill[] skills = role.skillBooks;
            Skill[] result;
            if (skills == null || skills.length == 1) {
                result = null;
            } else {
                // Shifts the later skills left inside the old array, then copies all but the last
                // slot into a new array one shorter.
                for (int shift = index; shift < skills.length - 1; shift++) {
                    skills[shift] = skills[shift + 1];
                }
                Skill[] shrunk = new Skill[skills.length - 1];
                System.arraycopy(skills, 0, shrunk, 0, skills.length - 1);
                result = shrunk;
            }
            role.skillBooks = result;
        }
    }

    /**
     * Takes count units of itemId from every matching row until count is used up, then sweeps all
     * rows at zero or less away. For example, rows [5,2] and [5,3] minus 4 become [5,0] and [5,1],
     * and the first row is dropped.
     */
    public static void removeItem(int itemId, int count) {
        if (itemCounts == null) {
            return;
        }
        for (int index = 0; count > 0 && index < itemCounts.length; index++) {
            if (itemCounts[index][0] == itemId) {
                if (itemCounts[index][1] >= count) {
                    itemCounts[index][1] -= count;
                    count = 0;
                } else {
                    count -= itemCounts[index][1];
                    itemCounts[index][1] = 0;
                }
            }
        }
        // The sweep runs from the end so that removing a row does not shift a row not yet checked
        // into the current index. It also removes rows of other items whose count is zero or less.
        for (int index = itemCounts.length - 1; index >= 0; index--) {
            if (itemCounts[index][1] <= 0) {
                itemCounts = TextUtil.removeAt(itemCounts, index);
            }
        }
    }

    /**
     * Drops only the first row for itemId, whatever its count; itemCounts must be non-null here.
     */
    public static void removeItemById(int itemId) {
        for (int index = 0; index < itemCounts.length; index++) {
            if (itemCounts[index][0] == itemId) {
                itemCounts = TextUtil.removeAt(itemCounts, index);
                return;
            }
        }
    }

    /**
     * Same deduct-then-sweep rule as removeItem, applied within the group key / 10. It returns
     * quietly when that group has no rows.
     */
    public static void removeMaterial(int key, int amount) {
        byte group = (byte) (key / 10);
        if (materials == null || materials[group] == null) {
            return;
        }
        for (int index = 0; amount > 0 && index < materials[group].length; index++) {
            if (materials[group][index][0] == key) {
                if (materials[group][index][1] >= amount) {
                    materials[group][index][1] -= amount;
                    amount = 0;
                } else {
                    amount -= materials[group][index][1];
                    materials[group][index][1] = 0;
                }
            }
        }
        for (int index = materials[group].length - 1; index >= 0; index--) {
            if (materials[group][index][1] <= 0) {
                materials[group] = TextUtil.removeAt(materials[group], index);
            }
        }
    }

    /**
     * Drops the first row with key from its group. materials and that group must be non-null here.
     */
    public static void removeMaterialById(int key) {
        byte group = (byte) (key / 10);
        for (int index = 0; index < materials[group].length; index++) {
            if (materials[group][index][0] == key) {
                materials[group] = TextUtil.removeAt(materials[group], index);
                return;
            }
        }
    }

    /**
     * Adds a new Equipment at the given level to the bag row for its slot. An id that Equipment
     * does not know is ignored. The bag is created with eight rows if it is missing.
     */
    public static void addBagEquipment(int equipId, int level) {
        Equipment.loadData();
        short index;
        if ((index = Equipment.findIndex(equipId)) >= 0) {
            if (bagEquipment == null) {
                bagEquipment = new Equipment[8][];
            }
            Equipment entry = new Equipment(equipId, level);
            bagEquipment[Equipment.slots[index] - 1] = appendEquipment(bagEquipment[Equipment.slots[index] - 1], entry);
        }
    }

    /**
     * Adds taskId only if task.bin has a row with that id; task.bin is read and parsed again on
     * each call. An id already listed is not added twice.
     */
    public static void addTask(short taskId) {
        String[][] taskRows = TextUtil.parseTable(TextUtil.readText("/bin/task.bin"), "task:", "end", null, "\t");
        short found = -1;
        for (int index = 0; taskRows != null && index < taskRows.length; index++) {
            if (taskId == TextUtil.parseShort(taskRows[index][0])) {
                found = (short) index;
                break;
            }
        }
        if (found < 0) {
            return;
        }
        if (!TextUtil.contains(taskIds, taskId)) {
            taskIds = TextUtil.append(taskIds, taskId);
        }
    }

    /**
     * TextUtil.removeValue decides what happens when taskId is absent or taskIds is null.
     */
    public static void removeTask(short taskId) {
        taskIds = TextUtil.removeValue(taskIds, taskId);
    }

    /**
     * Heals stats[3] by amount plus the role's potion bonus percent, rounded down, then caps the
     * result at max HP. For example, amount 100 with a bonus of 20 gives 100 + 100 * 20 / 100 =
     * 120. The text shown is the gain, not the amount actually restored after the cap.
     */
    private static void addHp(Role role, int amount) {
        int gain = amount + amount * Talent.sumPotionBonus(role.roleId) / 100;
        role.stats[3] += gain;
        int hpMax = role.getMaxHp();
        if (role.stats[3] > hpMax) {
            role.stats[3] = hpMax;
        }
        GameCanvas.instance.showText(new StringBuffer().append("Hp+").append(gain).toString(), true);
    }

    /**
     * MP version of addHp: stats[5] grows by amount plus the potion bonus percent, is capped at
     * max MP, and the gain is shown on screen.
     */
    private static void addMp(Role role, int amount) {
        int gain = amount + amount * Talent.sumPotionBonus(role.roleId) / 100;
        role.stats[5] += gain;
        int mpMax = role.getMaxMp();
        if (role.stats[5] > mpMax) {
            role.stats[5] = mpMax;
        }
        GameCanvas.instance.showText(new StringBuffer().append("Mp+").append(gain).toString(), true);
    }

    /**
     * Parses item.bin once, guarded by itemNames being null, into parallel arrays. Item rows are
     * tab separated, in the column order id, name, icons, type, effects, usable, targets, flags,
     * consumable, price, sell price and description. The material ("stuff") names, icons, prices
     * and notes are separate lists in the same file.
     */
    public static void loadItemTables() {
        if (itemNames == null) {
            String itemText;
            String[][] itemRows = TextUtil.parseTable(itemText = TextUtil.readText("/bin/item.bin"), "item:", "end", null, "\t");
            itemDefaultAni = TextUtil.extractSection(itemText, "itemDefaultAni:", "itemDefaultAniEnd");
            stuffNames = TextUtil.parseStringList(itemText, "stuffName:", "end", "=");
            stuffIcons = TextUtil.parseByteMatrix(itemText, "stuffIcon:", "end", "=");
            stuffSellPrices = TextUtil.parseShortList(itemText, "stuffSellPrice:", "end", "=");
            stuffNotes = TextUtil.parseStringList(itemText, "stuffNote:", "end", "=");
            for (int index = 0; itemRows != null && index < itemRows.length; index++) {
                itemIds = TextUtil.append(itemIds, TextUtil.parseShort(itemRows[index][0]));
                itemNames = TextUtil.append(itemNames, itemRows[index][1]);
                itemIcons = TextUtil.append(itemIcons, TextUtil.splitBytes(itemRows[index][2], ","));
                itemTypes = TextUtil.append(itemTypes, TextUtil.parseByte(itemRows[index][3]));
                // The effects column is a comma-separated list of shorts. Element 0 picks the
                // effect type that useItem switches on, and elements 1 and 2 are its amounts or
                // ids.
                itemEffects = TextUtil.append(itemEffects, TextUtil.splitShorts(itemRows[index][4], ","));
                itemUsable = TextUtil.append(itemUsable, TextUtil.parseByte(itemRows[index][5]));
                itemTargets = TextUtil.append(itemTargets, TextUtil.parseByte(itemRows[index][6]));
                itemFlags = TextUtil.append(itemFlags, TextUtil.parseByte(itemRows[index][7]));
                itemConsumable = TextUtil.append(itemConsumable, TextUtil.parseByte(itemRows[index][8]));
                itemPrices = TextUtil.append(itemPrices, TextUtil.parseShort(itemRows[index][9]));
                itemSellPrices = TextUtil.append(itemSellPrices, TextUtil.parseShort(itemRows[index][10]));
                itemDescriptions = TextUtil.append(itemDescriptions, itemRows[index][11]);
            }
        }
    }

    /**
     * Linear scan that keeps the last match, so with duplicate ids the later row wins. An itemId
     * of zero or less returns -1 without scanning.
     */
    public static short indexOfItemId(int itemId) {
        short index = -1;
        for (int i = 0; itemId > 0 && itemIds != null && i < itemIds.length; i++) {
            if (itemIds[i] == itemId) {
                index = (short) i;
            }
        }
        return index;
    }

    /**
     * Returns null when the item may be used, or a refusal text, judged only on roles[0]. The
     * checks run only for items owned (count above zero) whose flag and usable columns are both 1;
     * any other item returns null here.
     */
    public static String useItemCheck(Role[] roles, int itemId) {
        String message = null;
        loadItemTables();
        int count = countItem(itemId);
        short index;
        if ((index = indexOfItemId(itemId)) >= 0 && count > 0) {
            if (itemFlags[index] == 1 && itemUsable[index] == 1) {
                short effectType;
                // Effect type 5 teaches skill itemEffects[1]. It is refused for a dead target
                // (stats[3] at zero or less) or for one that already knows the skill.
                if ((effectType = itemEffects[index][0]) == 5) {
                    if (roles[0].stats[3] <= 0) {
                        message = "抱歉，死亡者不可用该技能书";
                    } else if (indexOfSkill(roles[0].skillBooks, itemEffects[index][1]) >= 0) {
                        message = "抱歉，此人物已习得该技能";
                    }
                } else if (effectType == 4) {
                    if (roles[0].stats[3] > 0) {
                        message = "抱歉，活人不可用该道具";
                    }
                } else if (roles[0].stats[3] <= 0) {
                    return "抱歉，死亡者不可用该道具";
                }
            }
        }
        return message;
    }

    /**
     * Applies the item's effect to every role in roles and then consumes one unit if the item is
     * consumable. A refusal inside the loop returns at once, which skips both syncRoleSaves and
     * the consumption, so a refused item is not used up.
     */
    public static void useItem(Role[] roles, int itemId) {
        loadItemTables();
        int count = countItem(itemId);
        short index;
        if ((index = indexOfItemId(itemId)) >= 0 && count > 0) {
            for (int i = 0; i < roles.length; i++) {
                // Types 1, 2 and 3 restore HP, MP or both through addHp and addMp. On a dead
                // target each shows a message and stops.
                if (itemEffects[index][0] == 1) {
                    if (roles[i].stats[3] <= 0) {
                        GameCanvas.instance.showText("道具使用无效，死亡者不可用该道具", true, false, 110);
                        return;
                    }
                    addHp(roles[i], itemEffects[index][1]);
                } else if (itemEffects[index][0] == 2) {
                    if (roles[i].stats[3] <= 0) {
                        GameCanvas.instance.showText("道具使用无效，死亡者不可用该道具", true, false, 110);
                        return;
                    }
                    addMp(roles[i], itemEffects[index][1]);
                } else if (itemEffects[index][0] == 3) {
                    if (roles[i].stats[3] <= 0) {
                        GameCanvas.instance.showText("道具使用无效，死亡者不可用该道具", true, false, 110);
                        return;
                    }
                    addHp(roles[i], itemEffects[index][1]);
                    addMp(roles[i], itemEffects[index][2]);
                } else if (itemEffects[index][0] == 4) {
                    if (roles[i].stats[3] > 0) {
                        GameCanvas.instance.showText("道具使用无效，活人不可用该道具", true, false, 110);
                        return;
                    }
                    short potionBonus = Talent.sumPotionBonus(roles[i].roleId);
                    roles[i].stats[3] = roles[i].getMaxHp() * (itemEffects[index][1] + potionBonus) / 100;
                    int hpMax = roles[i].getMaxHp();
                    if (roles[i].stats[3] > hpMax) {
                        roles[i].stats[3] = hpMax;
                    }
                    GameCanvas.instance.showText("人物复活", true);
                } else if (itemEffects[index][0] == 5) {
                    if (roles[i].stats[3] <= 0) {
                        return;
                    }
                    if (indexOfSkill(roles[i].skillBooks, itemEffects[index][1]) >= 0) {
                        return;
                    }
                    short skillIndex;
                    if ((skillIndex = Skill.indexOf(itemEffects[index][1])) >= 0) {
                        addSkillToRole(roles[i], itemEffects[index][1]);
                        GameCanvas.instance.showText(new StringBuffer().append("习得“").append(Skill.names[skillIndex]).append("”").toString(), true);
                    }
                } else if (itemEffects[index][0] == 6) {
                    if (roles[i].stats[3] <= 0) {
                        return;
                    }
                    short amount = itemEffects[index][1];
                    roles[i].stats[27] += amount;
                    GameCanvas.instance.showText(new StringBuffer().append("加领悟点").append(amount).toString(), true);
                } else if (itemEffects[index][0] == 7) {
                    if (roles[i].stats[3] <= 0) {
                        return;
                    }
                    short amount = itemEffects[index][1];
                    roles[i].stats[28] += amount;
                    GameCanvas.instance.showText(new StringBuffer().append("加技能点").append(amount).toString(), true);
                } else if (itemEffects[index][0] == 8) {
                    if (roles[i].stats[3] <= 0) {
                        return;
                    }
                    int total = 0;
                    total += roles[i].stats[23];
                    total += roles[i].stats[24];
                    total += roles[i].stats[25];
                    total += roles[i].stats[26];
                    roles[i].stats[27] += total;
                    roles[i].stats[23] = 0;
                    roles[i].stats[24] = 0;
                    roles[i].stats[25] = 0;
                    roles[i].stats[26] = 0;
                    GameCanvas.instance.showText(new StringBuffer().append("洗髓成功，获得").append(total).append("个领悟点").toString(), true, false, 110);
                } else if (itemEffects[index][0] == 9) {
                    if (roles[i].stats[3] <= 0) {
                        return;
                    }
                    short total = 0;
                    if (roles[i].skillBooks != null) {
                        byte skillCount = (byte) roles[i].skillBooks.length;
                        for (int k = 0; k < skillCount; k++) {
                            if (roles[i].skillBooks[k] != null) {
                                total += sumTo(roles[i].skillBooks[k].level);
                                roles[i].skillBooks[k].level = 0;
                                roles[i].skillBooks[k].bonusDodge = 0;
                                roles[i].skillBooks[k].bonusBlock = 0;
                                roles[i].skillBooks[k].bonusHit = 0;
                                roles[i].skillBooks[k].bonusEvade = 0;
                                roles[i].skillBooks[k].bonusResist = 0;
                                roles[i].skillBooks[k].extraHeal = 0;
                                roles[i].skillBooks[k].extraHealRate = 0;
                            }
                        }
                        roles[i].stats[28] += total;
                        GameCanvas.instance.showText(new StringBuffer().append("洗髓成功，获得").append(total).append("个技能点").toString(), true, false, 110);
                    }
                }
            }
            // The changed roles are synced so their saved entries match and their HP and MP are
            // capped.
            syncRoleSaves(roles);
            // Exactly one unit is removed per use, however many roles the item reached.
            if (itemConsumable[index] == 1) {
                removeItem(itemId, 1);
            }
        }
    }

    /**
     * Triangular number 1 + 2 + ... + n, for example 10 for n = 4; n of zero or less gives 0.
     */
    private static int sumTo(int n) {
        int total = 0;
        for (int i = 1; i <= n; i++) {
            total += i;
        }
        return total;
    }

    /**
     * Sums the count over every row with itemId, so split rows are added together; a null table
     * gives 0.
     */
    public static int countItem(int itemId) {
        int total = 0;
        for (int i = 0; itemCounts != null && i < itemCounts.length; i++) {
            if (itemCounts[i] != null && itemCounts[i][0] == itemId) {
                total += itemCounts[i][1];
            }
        }
        return total;
    }

    /**
     * Counts bag copies of itemId across all eight slot rows; equipment worn by party members is
     * not counted.
     */
    public static int countEquipment(int itemId) {
        int total = 0;
        for (int i = 0; bagEquipment != null && i < bagEquipment.length; i++) {
            for (int j = 0; bagEquipment[i] != null && j < bagEquipment[i].length; j++) {
                if (bagEquipment[i][j] != null && bagEquipment[i][j].itemId == itemId) {
                    total++;
                }
            }
        }
        return total;
    }

    /**
     * Sums the amounts for key within group key / 10; materials must be non-null.
     */
    public static int countMaterial(int key) {
        int total = 0;
        byte group = (byte) (key / 10);
        for (int i = 0; materials[group] != null && i < materials[group].length; i++) {
            if (materials[group][i] != null && materials[group][i][0] == key) {
                total += materials[group][i][1];
            }
        }
        return total;
    }

    /**
     * Collects the present members among the first three party slots, keeping their order. It
     * returns null, not an empty array, when none of them is present.
     */
    public static Role[] activeRoles() {
        Vector roleList = new Vector();
        Role[] active = null;
        for (int index = 0; index < 3 && index < partyRoles.length; index++) {
            if (partyRoles[index].present) {
                roleList.addElement(partyRoles[index]);
            }
        }
        if (roleList.size() > 0) {
            active = new Role[roleList.size()];
            roleList.copyInto(active);
        }
        return active;
    }

    /**
     * Ignores flags of zero or less and flags already set, so eventFlags holds no duplicates.
     */
    public static void setFlag(int flag) {
        if (flag > 0 && !TextUtil.contains(eventFlags, flag)) {
            eventFlags = TextUtil.append(eventFlags, flag);
        }
    }

    /**
     * Only removes a positive flag that is present.
     */
    public static void clearFlag(int flag) {
        if (flag > 0 && TextUtil.contains(eventFlags, flag)) {
            eventFlags = TextUtil.removeValue(eventFlags, flag);
        }
    }

    /**
     * Unlike setFlag, any value is checked here, so zero or a negative value simply reports false
     * unless a loaded save contains it.
     */
    public static boolean hasFlag(int flag) {
        if (TextUtil.contains(eventFlags, flag)) {
            return true;
        }
        return false;
    }

    /**
     * Builds a Role for roleId with its model, name and level 1, then loadRole fills its stats
     * from team.bin or saved data. It returns null when loadResourceTables has not registered the
     * id.
     */
    public static Role createRole(int roleId, String text) {
        Role role = null;
        short index;
        if ((index = indexOfRoleId(roleId)) >= 0) {
            // A model file ending in ".av" is loaded as an animated sprite; any other file is
            // loaded as a plain image.
            if (roleModelNames[index].toLowerCase().endsWith(".av")) {
                AnimatedSprite animation = new AnimatedSprite();
                // Character 47 is '/', so dir keeps the directory with its trailing slash: a model
                // at /r/a.av gives /r/, and the sprite's sub-images come from /r/pictures.
                String dir = roleModelNames[index].substring(0, roleModelNames[index].lastIndexOf(47) + 1);
                animation.loadSetWithSub(roleModelNames[index], new StringBuffer().append(dir).append("pictures").toString());
                role = new Role(animation);
            } else {
                role = new Role(ImageLoader.load(roleModelNames[index]));
            }
            role.setDirection(0);
            role.roleId = (short) roleId;
            role.name = roleNames[index];
            role.baseLevel = 1;
            loadRole(role, text);
        }
        return role;
    }

    /**
     * Keeps the last matching index; ids of zero or less and a missing table both give -1.
     */
    public static short indexOfRoleId(int roleId) {
        short index = -1;
        for (int i = 0; roleId > 0 && roleIds != null && i < roleIds.length; i++) {
            if (roleIds[i] == roleId) {
                index = (short) i;
            }
        }
        return index;
    }

    /**
     * Same scan as indexOfRoleId over sceneIds: the last match wins, and ids of zero or less give
     * -1.
     */
    public static short indexOfSceneId(int sceneId) {
        short index = -1;
        for (int i = 0; sceneId > 0 && sceneIds != null && i < sceneIds.length; i++) {
            if (sceneIds[i] == sceneId) {
                index = (short) i;
            }
        }
        return index;
    }

    /**
     * Fills a role from its "roleN:" section in team.bin, reading the file when text is null.
     * Saved data from findTeamMember takes priority over the file's base stats, skills and
     * equipment. The role then gets eight equipment slots and is registered with syncRoleSaves.
     */
    public static void loadRole(Role role, String text) {
        if (text == null) {
            text = TextUtil.readText("/bin/team.bin");
        }
        String roleText;
        // A role with no team.bin section is marked not present and put on side 2. It gets no
        // stats and is not synced.
        if ((roleText = TextUtil.extractSection(text, "role" + role.roleId + ":", "role" + role.roleId + "end")) == null) {
            role.present = false;
            role.side = 2;
        } else {
            role.present = true;
            EquipmentSet saved;
            // Saved arrays are assigned, not copied, so the role and its save entry share them
            // from here on.
            if ((saved = findTeamMember(role.roleId)) != null) {
                role.stats = saved.stats;
                role.skillBooks = saved.skillBooks;
                role.equipment = saved.equipment;
                // Role 1 is put on side 1 and every other role on side 2, both for saved and for
                // fresh roles.
                if (role.roleId == 1) {
                    role.side = 1;
                } else {
                    role.side = 2;
                }
            } else {
                // Fresh roles copy baseInfo into the front of a statCount-long array, and the
                // remaining stats start at zero.
                int[] baseInfo = TextUtil.parseIntList(roleText, "baseInfo:", "end", "=");
                role.stats = new int[Role.statCount];
                System.arraycopy(baseInfo, 0, role.stats, 0, baseInfo.length);
                setRoleSkills(role, TextUtil.parseIntList(roleText, "skill:", "end"));
                role.equipment = buildEquipment(TextUtil.parseShortList(roleText, "equip:", "end", "="), TextUtil.parseByteList(roleText, "equipRank:", "end", "="));
                if (role.roleId == 1) {
                    role.side = 1;
                } else {
                    role.side = 2;
                }
            }
            // The equipment array is padded to eight slots, so later code can index any slot
            // without a length check.
            if (role.equipment == null) {
                role.equipment = new Equipment[8];
            } else if (role.equipment.length < 8) {
                Equipment[] padded = new Equipment[8];
                System.arraycopy(role.equipment, 0, padded, 0, role.equipment.length);
                role.equipment = null;
                role.equipment = padded;
            }
            syncRoleSaves(new Role[]{role});
        }
    }

    /**
     * createRole can return null for an unknown id, and addPartyMember reads role.roleId without a
     * check, so the id must be registered.
     */
    private static void addRoleToParty(int roleId, String text) {
        addPartyMember(createRole(roleId, text), text);
    }

    /**
     * Adds a role to the end of the party unless a member with the same roleId is already in it.
     * Either way it makes sure the role has stats, recalculates them, rebuilds the leader's trail,
     * repositions the followers, and records the id in partyIds.
     */
    public static void addPartyMember(Role role, String text) {
        int found = 0;
        for (int index = 0; partyRoles != null && index < partyRoles.length; index++) {
            if (partyRoles[index].roleId == role.roleId) {
                found = 1;
                break;
            }
        }
        if (found == 0) {
            if (partyRoles == null) {
                partyRoles = new Role[1];
            } else {
                Role[] grown = new Role[partyRoles.length + 1];
                System.arraycopy(partyRoles, 0, grown, 0, partyRoles.length);
                partyRoles = grown;
            }
            partyRoles[partyRoles.length - 1] = role;
        }
        // Roles from createRole already went through loadRole; this catches roles built elsewhere.
        if (role.stats == null) {
            loadRole(role, text);
        }
        role.recalcStats();
        role.dirtyFlag = false;
        // The leader's trail is built on first use and rebuilt afterwards, so placeFollowers has
        // positions to read.
        if (partyRoles[0].trail == null) {
            partyRoles[0].buildTrail();
        } else {
            partyRoles[0].rebuildTrail();
        }
        placeFollowers();
        if (!TextUtil.contains(partyIds, role.roleId)) {
            partyIds = TextUtil.append(partyIds, role.roleId);
        }
    }

    /**
     * Removes the first member with roleId. The member is synced first so its progress stays in
     * teamSaveData, then the later members shift left, the array shrinks by one, the leader's
     * trail is rebuilt, and the id is dropped from partyIds.
     */
    public static void removePartyMember(int roleId) {
        for (int index = 0; index < partyRoles.length; index++) {
            if (partyRoles[index].roleId == roleId) {
                syncRoleSaves(new Role[]{partyRoles[index]});
                Role removed = partyRoles[index];
                int shifted = 0;
                // Once the removed member is found, each later slot takes its right-hand neighbour
                // and the last slot becomes null. When the removed member is last, its slot is
                // left for the truncation below.
                for (int i = 0; partyRoles != null && i < partyRoles.length; i++) {
                    if (shifted != 0) {
                        if (i < partyRoles.length - 1) {
                            partyRoles[i] = partyRoles[i + 1];
                        } else {
                            partyRoles[i] = null;
                        }
                    } else if (partyRoles[i] == removed) {
                        if (i < partyRoles.length - 1) {
                            partyRoles[i] = partyRoles[i + 1];
                            shifted = 1;
                        } else {
                            continue;
                        }
                    }
                }
                Role[] shrunk = new Role[partyRoles.length - 1];
                System.arraycopy(partyRoles, 0, shrunk, 0, partyRoles.length - 1);
                partyRoles = shrunk;
                shrunk[0].rebuildTrail();
                removed.setDirection(0);
                for (int i = 0; i < partyIds.length; i++) {
                    if (partyIds[i] == removed.roleId) {
                        partyIds = TextUtil.removeAt(partyIds, i);
                        return;
                    }
                }
                return;
            }
        }
    }

    // Places each follower on the leader's trail, followerGap steps apart.
    public static void placeFollowers() {
        int step = 0;
        short[][] followPath = partyRoles[0].trail;
        for (int i = 0; partyRoles != null && i < partyRoles.length; i++) {
            if (i != 0) {
                // The follower at party index i sits at trail entry i * followerGap. With a gap of
                // 4, member 1 is at entry 4 and member 2 at entry 8, so the trail must hold at
                // least that many entries.
                partyRoles[i].x = followPath[(step + 1) * followerGap][0];
                partyRoles[i].y = followPath[(step + 1) * followerGap][1];
                partyRoles[i].setDirection(followPath[(step + 1) * followerGap][2]);
                // Followers move to the next animation frame only on frames that are a multiple of
                // animInterval, every third frame by default.
                if (GameCanvas.instance != null && GameCanvas.instance.frameTick % animInterval == 0) {
                    partyRoles[i].advance(true);
                }
                step++;
            }
        }
    }

    /**
     * Clears the per-game state: party, inventory, bag, flags, tasks, saved team data and the
     * scene tables. Money is set to 0. The role and item tables and the new-game defaults are
     * kept, and because sceneNames becomes null, the next loadScenes parses s.bin again.
     */
    public static void resetState() {
        GameState.removedRoleIds = null;
        GameState.openedBoxIds = null;
        GameState.roleTitleIds = null;
        GameState.eventFlags = null;
        GameState.strongMonsterIds = null;
        GameState.roleFlagIds = null;
        GameState.partyIds = null;
        GameState.partyRoles = null;
        GameState.itemCounts = null;
        GameState.money = 0;
        GameState.teamSaveData = null;
        GameState.materials = null;
        GameState.taskIds = null;
        GameState.roleSkillLevels = null;
        GameState.bagEquipment = null;
        GameState.sceneIds = null;
        GameState.sceneNames = null;
        GameState.sceneFlags = null;
        GameState.sceneMaps = null;
        GameState.sceneTitles = null;
        GameState.sceneTypes = null;
        GameState.sceneLevels = null;
        GameState.sceneExtras = null;
    }

    // Ceiling of followSpacing / moveStep.
    public static void computeFollowerGap(byte moveStep) {
        // With followSpacing 15 and moveStep 4, the quotient is 3 and the remainder 3, so the gap
        // is 4; with moveStep 5 it is exactly 3. moveStep must be nonzero.
        byte quotient = (byte) (followSpacing / moveStep);
        byte rows;
        if ((byte) (followSpacing % moveStep) > 0) {
            rows = (byte) (quotient + 1);
        } else {
            rows = quotient;
        }
        followerGap = rows;
    }

    /**
     * For each role with a positive roleId, caps HP at max HP and MP at max MP, then points its
     * teamSaveData entry at the role's arrays. A new entry is appended if none exists. Existing
     * entries keep their stored position; only a new entry copies x, y and direction.
     */
    public static void syncRoleSaves(Role[] roles) {
        for (int i = 0; roles != null && i < roles.length; i++) {
            int found = 0;
            int j = 0;
            while (teamSaveData != null && j < teamSaveData.length) {
                if (teamSaveData[j].roleId != roles[i].roleId) {
                    j++;
                    continue;
                }
                found = 1;
                if (roles[i].stats[3] > roles[i].getMaxHp()) {
                    roles[i].stats[3] = roles[i].getMaxHp();
                }
                if (roles[i].stats[5] > roles[i].getMaxMp()) {
                    roles[i].stats[5] = roles[i].getMaxMp();
                }
                teamSaveData[j].stats = roles[i].stats;
                teamSaveData[j].skillBooks = roles[i].skillBooks;
                teamSaveData[j].equipment = roles[i].equipment;
                break;
            }
            if (found == 0 && roles[i].roleId > 0) {
                if (teamSaveData == null) {
                    teamSaveData = new EquipmentSet[1];
                } else {
                    EquipmentSet[] grown = new EquipmentSet[teamSaveData.length + 1];
                    System.arraycopy(teamSaveData, 0, grown, 0, teamSaveData.length);
                    teamSaveData = grown;
                }
                teamSaveData[teamSaveData.length - 1] = new EquipmentSet();
                teamSaveData[teamSaveData.length - 1].roleId = roles[i].roleId;
                if (roles[i].stats[3] > roles[i].getMaxHp()) {
                    roles[i].stats[3] = roles[i].getMaxHp();
                }
                if (roles[i].stats[5] > roles[i].getMaxMp()) {
                    roles[i].stats[5] = roles[i].getMaxMp();
                }
                teamSaveData[teamSaveData.length - 1].stats = roles[i].stats;
                teamSaveData[teamSaveData.length - 1].skillBooks = roles[i].skillBooks;
                teamSaveData[teamSaveData.length - 1].equipment = roles[i].equipment;
                teamSaveData[teamSaveData.length - 1].x = roles[i].x;
                teamSaveData[teamSaveData.length - 1].y = roles[i].y;
                teamSaveData[teamSaveData.length - 1].direction = roles[i].direction;
            }
        }
    }

    /**
     * Linear lookup by roleId; it returns null when no entry exists, and loadRole then falls back
     * to team.bin.
     */
    public static EquipmentSet findTeamMember(int roleId) {
        for (int i = 0; teamSaveData != null && i < teamSaveData.length; i++) {
            if (teamSaveData[i].roleId == roleId) {
                return teamSaveData[i];
            }
        }
        return null;
    }

    /**
     * mode 2 checks only the bag, mode 1 only what role roleId has equipped, and mode 0 both. The
     * bag check ignores roleId, and any other mode returns false.
     */
    public static boolean hasEquipment(int roleId, int itemId, byte mode) {
        if (mode == 2 || mode == 0) {
            for (int i = 0; bagEquipment != null && i < bagEquipment.length; i++) {
                for (int j = 0; bagEquipment[i] != null && j < bagEquipment[i].length; j++) {
                    if (bagEquipment[i][j].itemId == itemId) {
                        return true;
                    }
                }
            }
        }
        if (mode == 1 || mode == 0) {
            for (int i = 0; partyRoles != null && i < partyRoles.length; i++) {
                // Only party members matching roleId are searched, and their empty equipment slots
                // are skipped.
                if (partyRoles[i] != null && partyRoles[i].roleId == roleId && partyRoles[i].equipment != null) {
                    Equipment[] equips = partyRoles[i].equipment;
                    int k = 0;
                    while (true) {
                        boolean found;
                        if (equips != null && k < equips.length) {
                            if (equips[k] == null || equips[k].itemId != itemId) {
                                k++;
                                continue;
                            }
                            found = true;
                        } else {
                            found = false;
                        }
                        if (found) {
                            return true;
                        }
                        break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first index whose skill has skillId, skipping null entries, or -1 when skills is
     * null or has no match.
     */
    public static short indexOfSkill(Skill[] skills, int skillId) {
        for (int i = 0; skills != null && i < skills.length; i++) {
            if (skills[i] != null && skills[i].skillId == skillId) {
                return (short) i;
            }
        }
        return -1;
    }

    /**
     * True when any artifact with artifactId is equipped in slot. The loop does not stop at the
     * first match, but the result is the same.
     */
    public static boolean hasArtifactInSlot(int slot, byte artifactId) {
        boolean result = false;
        if (artifacts != null) {
            byte count = (byte) artifacts.length;
            for (int i = 0; i < count; i++) {
                if (artifacts[i] != null && artifacts[i].artifactId == artifactId && artifacts[i].equipped && artifacts[i].slot == slot) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Finds a bag item by its serialId rather than its item id, returning the object itself, so
     * changes made through it alter the bag.
     */
    public static Equipment findBagEquipment(int serialId) {
        for (int i = 0; bagEquipment != null && i < bagEquipment.length; i++) {
            for (int j = 0; bagEquipment[i] != null && j < bagEquipment[i].length; j++) {
                if (bagEquipment[i][j] != null && bagEquipment[i][j].serialId == serialId) {
                    return bagEquipment[i][j];
                }
            }
        }
        return null;
    }

    /**
     * Adds up array lengths, so empty entries left by buildBag for unknown ids still count as used
     * bag space.
     */
    public static short countBagEquipment() {
        short total = 0;
        for (int i = 0; bagEquipment != null && i < bagEquipment.length; i++) {
            if (bagEquipment[i] != null) {
                total = (short) (total + bagEquipment[i].length);
            }
        }
        return total;
    }

    /**
     * Counts inventory rows, meaning distinct stacks, not the total units.
     */
    public static short countItems() {
        short total = 0;
        if (itemCounts != null) {
            total = (short) (total + itemCounts.length);
        }
        return total;
    }

    /**
     * A null id list leaves the role's skills unchanged; otherwise one Skill is created per id, in
     * order.
     */
    private static void setRoleSkills(Role role, int[] skillIds) {
        if (skillIds != null) {
            role.skillBooks = new Skill[skillIds.length];
            for (int index = 0; index < skillIds.length; index++) {
                role.skillBooks[index] = new Skill(skillIds[index]);
            }
        }
    }

    /**
     * Pairs each equipment id with its level. Ids that are zero, negative or unknown to Equipment
     * leave null at their position, so the indexes still match the slots. It returns null when the
     * two lists differ in length.
     */
    private static Equipment[] buildEquipment(short[] ids, byte[] levels) {
        if (ids == null || ids.length != levels.length) {
            return null;
        }
        if (ids != null) {
            Equipment[] list = new Equipment[ids.length];
            for (int i = 0; i < ids.length; i++) {
                short index = Equipment.findIndex(ids[i]);
                if (ids[i] > 0 && index >= 0) {
                    list[i] = new Equipment(ids[i], levels[i]);
                }
            }
            return list;
        }
        return null;
    }

    /**
     * Builds one bag row per input row. Every known id becomes a level 1 item, unknown ids leave
     * nulls, and null input rows stay null.
     */
    private static Equipment[][] buildBag(short[][] rows) {
        if (rows == null) {
            return null;
        }
        byte count;
        Equipment[][] bag = new Equipment[count = (byte) rows.length][];
        for (int i = 0; i < count; i++) {
            if (rows[i] != null) {
                byte length = (byte) rows[i].length;
                bag[i] = new Equipment[length];
                for (int j = 0; j < length; j++) {
                    if (Equipment.findIndex(rows[i][j]) >= 0) {
                        bag[i][j] = new Equipment(rows[i][j], 1);
                    }
                }
            }
        }
        return bag;
    }

    /**
     * Returns a new array one longer with the new entry last; a null list gives a one-element
     * array.
     */
    public static Equipment[] appendEquipment(Equipment[] list, Equipment skill) {
        if (list == null) {
            Equipment[] created;
            (created = new Equipment[1])[0] = skill;
            return created;
        }
        Equipment[] grown = new Equipment[list.length + 1];
        System.arraycopy(list, 0, grown, 0, list.length);
        grown[grown.length - 1] = skill;
        return grown;
    }

    /**
     * Shifts the entries after index left inside the caller's array, then returns a copy one
     * shorter, so the old array is changed too. A one-element list returns null, whatever the
     * index.
     */
    public static Equipment[] removeEquipmentAt(Equipment[] list, int index) {
        if (list == null || list.length == 1) {
            return null;
        }
        for (int shift = index; shift < list.length - 1; shift++) {
            list[shift] = list[shift + 1];
        }
        Equipment[] shrunk = new Equipment[list.length - 1];
        System.arraycopy(list, 0, shrunk, 0, list.length - 1);
        return shrunk;
    }

    /**
     * Names each slot's record store from a fixed prefix and its 1-based number, so slot 0 uses
     * number 1. A count of zero or less keeps the previous names.
     */
    public static void buildRecordSlots(int count) {
        if (count > 0) {
            recordSlots = new String[count];
            for (int i = 0; i < recordSlots.length; i++) {
                recordSlots[i] = new StringBuffer().append("AoJian_Chit").append(i + 1).toString();
            }
        }
    }

    /**
     * Reads every slot's header once for drawRecordList; slots that cannot be read are left null.
     */
    public static void buildRecordInfo() {
        GameState.recordInfo = new String[recordSlots.length][];
        for (int i = 0; i < recordSlots.length; i++) {
            GameState.recordInfo[i] = readRecord(i);
        }
    }

    /**
     * Draws one panel per save slot, spread vertically across the screen, with the selected row
     * framed and scrolled. Each row is two text lines plus 12 pixels: with a line height of 16
     * that is 44.
     */
    public static void drawRecordList(Graphics graphics, int selected, int x, int y, int width) {
        int rowY = y;
        int rowHeight = (TextUtil.lineHeight << 1) + 12;
        int gap;
        // The leftover height is shared between the rows. For example, a screen height of 320, a y
        // of 20 and 3 rows give (320 - 40 - 132) / 2 = 74. When the rows do not fit, the gap falls
        // back to 4.
        if ((gap = (GameCanvas.instance.height - y * 2 - recordSlots.length * rowHeight) / (recordSlots.length - 1)) <= 0) {
            gap = 4;
        }
        for (int index = 0; index < recordSlots.length; index++) {
            if (selected == index) {
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                if (recordInfo != null && recordInfo[index] != null) {
                    int titleWidth = TextUtil.font.stringWidth(new StringBuffer().append("记录").append(index + 1).append(" :").append(recordInfo[index][1]).append(" ").append(recordInfo[index][2]).toString());
                    int firstWidth = TextUtil.font.stringWidth(recordInfo[index][0]);
                    int maxWidth;
                    // Text that fits inside the panel's inner width never scrolls.
                    if ((maxWidth = titleWidth > firstWidth ? titleWidth : firstWidth) <= width - 10) {
                        chitOffset = 0;
                    }
                    // After a pause of ten frames, wide text moves left one pixel per frame until
                    // its end comes within eight pixels of the inner edge. From there it moves one
                    // pixel per eleven frames until the end fits, then pauses again and jumps back
                    // to the start.
                    if (chitOffset + maxWidth > width - 10) {
                        if (chitTimer < 10) {
                            chitTimer++;
                        } else if (--chitOffset + maxWidth <= width - 2) {
                            chitTimer = 0;
                        }
                    } else if (chitTimer < 10) {
                        chitTimer++;
                    } else if (chitOffset < 0) {
                        chitOffset = 0;
                        chitTimer = 0;
                    }
                } else {
                    chitOffset = 0;
                }
                GameMenu.drawFrame(graphics, x, rowY, width, rowHeight);
                GameMenu.fillPanelBackground(graphics, x, rowY, width, rowHeight);
                GameMenu.drawBorder(graphics, x, rowY, width, rowHeight);
                // Drawing is clipped to the panel's inner area so scrolled text is cut at its
                // edges, and the caller's clip is restored afterwards.
                graphics.setClip(x + 5, rowY, width - 10, rowHeight);
                graphics.setColor(3618615);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT. The leader name and level follow the
                // slot label on the first line, and the timestamp goes on the second half of the
                // row.
                graphics.drawString(new StringBuffer().append("记录").append(index + 1).append(" :").toString(), chitOffset + x + 5, rowY + 4, 20);
                if (recordInfo != null && recordInfo[index] != null) {
                    graphics.drawString(new StringBuffer().append(recordInfo[index][1]).append(" ").append(recordInfo[index][2]).toString(), chitOffset + x + 5 + TextUtil.font.stringWidth(new StringBuffer().append("记录").append(index + 1).append(" :").toString()), rowY + 4, 20);
                    graphics.drawString(recordInfo[index][0], chitOffset + x + 5, rowY + 4 + rowHeight / 2, 20);
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            } else {
                // Rows that are not selected are drawn on the dark fill without the scroll offset.
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                GameMenu.fillPanelDark(graphics, x, rowY, width, rowHeight);
                GameMenu.drawBorder(graphics, x, rowY, width, rowHeight);
                graphics.setClip(x + 5, rowY, width - 10, rowHeight);
                graphics.setColor(3618615);
                graphics.drawString(new StringBuffer().append("记录").append(index + 1).append(" :").toString(), x + 5, rowY + 4, 20);
                if (recordInfo != null && recordInfo[index] != null) {
                    graphics.drawString(new StringBuffer().append(recordInfo[index][1]).append(" ").append(recordInfo[index][2]).toString(), x + 5 + TextUtil.font.stringWidth(new StringBuffer().append("记录").append(index + 1).append(" :").toString()), rowY + 4, 20);
                    graphics.drawString(recordInfo[index][0], x + 5, rowY + 4 + rowHeight / 2, 20);
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            // Each row's top is the previous top plus the row height and the gap.
            rowY += rowHeight + gap;
        }
    }

    /**
     * Reads only the three header strings of a slot's first record. A missing store ends in the
     * not-found catch and returns null. An empty store leaves data null, which ends in the generic
     * catch and also returns null.
     */
    private static String[] readRecord(int slot) {
        RecordStore store = null;
        try {
            byte[] data = null;
            RecordEnumeration enumeration;
            if ((enumeration = (store = RecordStore.openRecordStore(recordSlots[slot], false)).enumerateRecords(null, null, false)).hasNextElement()) {
                data = store.getRecord(enumeration.nextRecordId());
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream input;
            String stamp = (input = new DataInputStream(stream)).readUTF();
            String leaderName = input.readUTF();
            String levelText = input.readUTF();
            return new String[]{stamp, leaderName, levelText};
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Saves the current game into slot: a header of timestamp, leader name and "LV " plus the
     * leader's stats[0], followed by buildSaveBytes. The header cache is updated only after the
     * store write succeeds, so a failed write leaves the old header on the list.
     */
    public static boolean writeRecord(int slot) {
        try {
            Calendar calendar;
            int year = (calendar = Calendar.getInstance()).get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so one is added to get the usual month number.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            // Fields are not zero-padded, so a time of 09:05:03 is stored as "9:5:3".
            String stamp = new StringBuffer().append(year).append("-").append(month).append("-").append(day).append(" ").append(hour).append(":").append(minute).append(":").append(second).toString();
            byte[] saveBytes = buildSaveBytes();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(bytes)).writeUTF(stamp);
            String leaderName = partyRoles[0].name;
            output.writeUTF(leaderName);
            String levelText = new StringBuffer().append("LV ").append(partyRoles[0].stats[0]).toString();
            output.writeUTF(levelText);
            // The body directly follows the three header strings, which loadSaveSlot skips by
            // reading them and discarding them.
            output.write(saveBytes);
            byte[] record = bytes.toByteArray();
            if (!writeRecordStore(recordSlots[slot], record)) {
                return false;
            }
            if (GameState.recordInfo == null) {
                (GameState.recordInfo = new String[recordSlots.length][])[slot] = new String[]{stamp, leaderName, levelText};
            } else {
                GameState.recordInfo[slot] = new String[]{stamp, leaderName, levelText};
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Record layout: three header strings (time, leader name, level) followed by the game state.
    private static boolean loadSaveSlot(int slot) {
        try {
            byte[] data;
            // A slot with no store or no record returns false and changes nothing.
            if ((data = readRecordStore(recordSlots[slot])) == null) {
                return false;
            }
            // A failure partway through the body is printed, and the fields read so far are kept.
            // The slot still counts as loaded and true is returned.
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                DataInputStream input;
                (input = new DataInputStream(stream)).readUTF();
                input.readUTF();
                input.readUTF();
                GameState.chapter = input.readByte();
                GameState.currentSceneId = input.readByte();
                // Sound is stored as 1 for on; the volume byte follows it.
                Settings.soundEnabled = input.readByte() == 1;
                Settings.volume = input.readByte();
                short skillIdCount;
                // Each id list is a short count followed by that many shorts (ints for
                // eventFlags). A count of zero leaves the previous array in place, which is why
                // callers reset state first.
                if ((skillIdCount = input.readShort()) > 0) {
                    removedRoleIds = new short[skillIdCount];
                    for (int i = 0; i < skillIdCount; i++) {
                        removedRoleIds[i] = input.readShort();
                    }
                }
                short levelCount;
                if ((levelCount = input.readShort()) > 0) {
                    roleSkillLevels = new short[levelCount];
                    for (int i = 0; i < levelCount; i++) {
                        roleSkillLevels[i] = input.readShort();
                    }
                }
                short equipCount;
                if ((equipCount = input.readShort()) > 0) {
                    openedBoxIds = new short[equipCount];
                    for (int i = 0; i < equipCount; i++) {
                        openedBoxIds[i] = input.readShort();
                    }
                }
                short titleCount;
                if ((titleCount = input.readShort()) > 0) {
                    roleTitleIds = new short[titleCount];
                    for (int i = 0; i < titleCount; i++) {
                        roleTitleIds[i] = input.readShort();
                    }
                }
                short learnedCount;
                if ((learnedCount = input.readShort()) > 0) {
                    eventFlags = new int[learnedCount];
                    for (int i = 0; i < learnedCount; i++) {
                        eventFlags[i] = input.readInt();
                    }
                }
                short specialCount;
                if ((specialCount = input.readShort()) > 0) {
                    strongMonsterIds = new short[specialCount];
                    for (int i = 0; i < specialCount; i++) {
                        strongMonsterIds[i] = input.readShort();
                    }
                }
                short flagCount;
                if ((flagCount = input.readShort()) > 0) {
                    roleFlagIds = new short[flagCount];
                    for (int i = 0; i < flagCount; i++) {
                        roleFlagIds[i] = input.readShort();
                    }
                }
                short taskCount;
                if ((taskCount = input.readShort()) > 0) {
                    taskIds = new short[taskCount];
                    for (int i = 0; i < taskCount; i++) {
                        taskIds[i] = input.readShort();
                    }
                }
                byte partyCount;
                // The party is a byte count followed by one byte per role id, matching what
                // buildSaveBytes writes.
                if ((partyCount = input.readByte()) > 0) {
                    partyIds = new byte[partyCount];
                    for (int i = 0; i < GameState.partyIds.length; i++) {
                        GameState.partyIds[i] = input.readByte();
                    }
                }
                short itemCount;
                if ((itemCount = input.readShort()) > 0) {
                    itemCounts = new short[itemCount][2];
                    for (int i = 0; i < GameState.itemCounts.length; i++) {
                        GameState.itemCounts[i][0] = input.readShort();
                        GameState.itemCounts[i][1] = input.readShort();
                    }
                }
                byte bookCount;
                if ((bookCount = input.readByte()) > 0) {
                    // Material groups hold a byte row count per group, then rows of a byte key and
                    // a short amount.
                    materials = new short[bookCount][][];
                    for (int i = 0; i < bookCount; i++) {
                        byte rowCount;
                        if ((rowCount = input.readByte()) > 0) {
                            GameState.materials[i] = new short[rowCount][2];
                            for (int j = 0; j < rowCount; j++) {
                                GameState.materials[i][j][0] = input.readByte();
                                GameState.materials[i][j][1] = input.readShort();
                            }
                        }
                    }
                }
                // The bag always gets eight new rows. Extra fields are read for an entry only when
                // its id is positive and known to Equipment, and in the same order buildSaveBytes
                // writes them.
                GameState.bagEquipment = new Equipment[8][];
                for (int i = 0; i < 8; i++) {
                    short bagCount;
                    if ((bagCount = input.readShort()) > 0) {
                        GameState.bagEquipment[i] = new Equipment[bagCount];
                        for (int j = 0; j < bagCount; j++) {
                            short itemKey;
                            short equipIndex = Equipment.findIndex(itemKey = input.readShort());
                            if (itemKey > 0 && equipIndex >= 0) {
                                GameState.bagEquipment[i][j] = new Equipment(itemKey);
                                GameState.bagEquipment[i][j].tier = input.readByte();
                                GameState.bagEquipment[i][j].enhanceLevel = input.readByte();
                                GameState.bagEquipment[i][j].tempFlag = input.readByte();
                                GameState.bagEquipment[i][j].baseValue = input.readShort();
                                GameState.bagEquipment[i][j].attackBonus = input.readShort();
                                GameState.bagEquipment[i][j].defenseBonus = input.readShort();
                                GameState.bagEquipment[i][j].lifeBonus = input.readShort();
                                GameState.bagEquipment[i][j].spiritBonus = input.readShort();
                                GameState.bagEquipment[i][j].strength = input.readShort();
                                GameState.bagEquipment[i][j].talent = input.readShort();
                                GameState.bagEquipment[i][j].bone = input.readShort();
                                GameState.bagEquipment[i][j].innerPower = input.readShort();
                                GameState.bagEquipment[i][j].life = input.readShort();
                                GameState.bagEquipment[i][j].spirit = input.readShort();
                                GameState.bagEquipment[i][j].speed = input.readShort();
                                GameState.bagEquipment[i][j].evasion = input.readShort();
                                GameState.bagEquipment[i][j].tier2Strength = input.readShort();
                                GameState.bagEquipment[i][j].tier2Talent = input.readShort();
                                GameState.bagEquipment[i][j].tier2Bone = input.readShort();
                                GameState.bagEquipment[i][j].tier2Inner = input.readShort();
                                GameState.bagEquipment[i][j].tier3Strength = input.readShort();
                                GameState.bagEquipment[i][j].tier3Talent = input.readShort();
                                GameState.bagEquipment[i][j].tier3Bone = input.readShort();
                                GameState.bagEquipment[i][j].tier3Inner = input.readShort();
                                GameState.bagEquipment[i][j].showRequirements = input.readBoolean();
                            }
                        }
                    }
                }
                // A negative stored amount is replaced by 99999, the same rule buildSaveBytes
                // applies before writing.
                if ((money = input.readInt()) < 0) {
                    money = 99999;
                }
                byte teamCount;
                // Each team entry holds a byte role id, a byte stat count with int stats, skills,
                // equipment, and then its position.
                if ((teamCount = input.readByte()) > 0) {
                    teamSaveData = new EquipmentSet[teamCount];
                    for (int i = 0; GameState.teamSaveData != null && i < GameState.teamSaveData.length; i++) {
                        GameState.teamSaveData[i] = new EquipmentSet();
                        GameState.teamSaveData[i].roleId = input.readByte();
                        byte rankCount;
                        if ((rankCount = input.readByte()) > 0) {
                            GameState.teamSaveData[i].stats = new int[rankCount];
                            for (int j = 0; j < rankCount; j++) {
                                GameState.teamSaveData[i].stats[j] = input.readInt();
                            }
                        }
                        byte buffCount;
                        if ((buffCount = input.readByte()) > 0) {
                            GameState.teamSaveData[i].skillBooks = new Skill[buffCount];
                            for (int j = 0; j < GameState.teamSaveData[i].skillBooks.length; j++) {
                                byte skillId = input.readByte();
                                // Each skill is created from its id and then overwritten field by
                                // field with the saved values.
                                GameState.teamSaveData[i].skillBooks[j] = new Skill(skillId, (byte) 0);
                                GameState.teamSaveData[i].skillBooks[j].level = input.readByte();
                                GameState.teamSaveData[i].skillBooks[j].maxLevel = input.readByte();
                                GameState.teamSaveData[i].skillBooks[j].minLevel = input.readByte();
                                GameState.teamSaveData[i].skillBooks[j].bonusAttack = input.readShort();
                                GameState.teamSaveData[i].skillBooks[j].bonusDefense = input.readShort();
                                GameState.teamSaveData[i].skillBooks[j].bonusHealth = input.readShort();
                                GameState.teamSaveData[i].skillBooks[j].bonusSpeed = input.readShort();
                                GameState.teamSaveData[i].skillBooks[j].bonusCrit = input.readShort();
                                GameState.teamSaveData[i].skillBooks[j].extraDamage = input.readShort();
                                GameState.teamSaveData[i].skillBooks[j].extraDamageRate = input.readShort();
                                GameState.teamSaveData[i].skillBooks[j].bonusDodge = input.readShort();
                                GameState.teamSaveData[i].skillBooks[j].bonusBlock = input.readShort();
                                GameState.teamSaveData[i].skillBooks[j].bonusHit = input.readShort();
                                GameState.teamSaveData[i].skillBooks[j].bonusEvade = input.readShort();
                                GameState.teamSaveData[i].skillBooks[j].bonusResist = input.readShort();
                                GameState.teamSaveData[i].skillBooks[j].extraHeal = input.readShort();
                                GameState.teamSaveData[i].skillBooks[j].extraHealRate = input.readShort();
                                GameState.teamSaveData[i].skillBooks[j].targetScope = input.readByte();
                            }
                        }
                        short equippedCount;
                        if ((equippedCount = input.readShort()) > 0) {
                            GameState.teamSaveData[i].equipment = new Equipment[equippedCount];
                            for (int j = 0; j < GameState.teamSaveData[i].equipment.length; j++) {
                                short equipKey;
                                short equipIndex = Equipment.findIndex(equipKey = input.readShort());
                                if (equipKey > 0 && equipIndex >= 0) {
                                    GameState.teamSaveData[i].equipment[j] = new Equipment(equipKey);
                                    GameState.teamSaveData[i].equipment[j].tier = input.readByte();
                                    GameState.teamSaveData[i].equipment[j].enhanceLevel = input.readByte();
                                    GameState.teamSaveData[i].equipment[j].tempFlag = input.readByte();
                                    GameState.teamSaveData[i].equipment[j].baseValue = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].attackBonus = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].defenseBonus = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].lifeBonus = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].spiritBonus = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].strength = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].talent = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].bone = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].innerPower = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].life = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].spirit = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].speed = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].evasion = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].tier2Strength = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].tier2Talent = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].tier2Bone = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].tier2Inner = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].tier3Strength = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].tier3Talent = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].tier3Bone = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].tier3Inner = input.readShort();
                                    GameState.teamSaveData[i].equipment[j].showRequirements = input.readBoolean();
                                }
                            }
                        }
                        // The saved position and direction close each entry; buildSaveBytes
                        // refreshes them from the leader before writing.
                        GameState.teamSaveData[i].x = input.readShort();
                        GameState.teamSaveData[i].y = input.readShort();
                        GameState.teamSaveData[i].direction = input.readByte();
                    }
                }
                liveBackScene = input.readShort();
                liveBackPos = input.readByte();
                short noteCount;
                if ((noteCount = input.readShort()) > 0) {
                    teamNotes = new String[noteCount][];
                    for (int i = 0; i < noteCount; i++) {
                        GameState.teamNotes[i] = new String[2];
                        GameState.teamNotes[i][0] = input.readUTF();
                        GameState.teamNotes[i][1] = input.readUTF();
                        short noteIndex;
                        // A note whose first field is a known role id renames that role for this
                        // session.
                        if ((noteIndex = indexOfRoleId(TextUtil.parseShort(GameState.teamNotes[i][0]))) >= 0) {
                            roleNames[noteIndex] = GameState.teamNotes[i][1];
                        }
                    }
                }
                // The talent data is the last part of the body and must be read in the order
                // Talent.save writes it.
                Talent.load(input);
            } catch (Exception e) {
                e.printStackTrace();
            }
            loaded = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Serialises the game-state body in the exact order loadSaveSlot reads it. partyIds,
     * partyRoles, all eight bag rows and every teamSaveData stats array must be non-null, and bag
     * entries must not be null, because their lengths and fields are read without checks.
     */
    private static byte[] buildSaveBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output;
        (output = new DataOutputStream(bytes)).writeByte(GameState.chapter);
        output.writeByte(GameState.currentSceneId);
        output.writeByte(Settings.soundEnabled ? 1 : 0);
        // The volume is written as 0 while sound is off, so loading a save with sound off restores
        // a volume of 0.
        output.writeByte(Settings.soundEnabled ? Settings.volume : 0);
        // Empty or null id lists are written as a count of 0 with no entries.
        int skillIdCount = removedRoleIds != null ? removedRoleIds.length : 0;
        output.writeShort(skillIdCount);
        if (skillIdCount > 0) {
            for (int i = 0; i < removedRoleIds.length; i++) {
                output.writeShort(removedRoleIds[i]);
            }
        }
        int levelCount = roleSkillLevels != null ? roleSkillLevels.length : 0;
        output.writeShort(levelCount);
        if (levelCount > 0) {
            for (int i = 0; i < roleSkillLevels.length; i++) {
                output.writeShort(roleSkillLevels[i]);
            }
        }
        int equipCount = openedBoxIds != null ? openedBoxIds.length : 0;
        output.writeShort(equipCount);
        if (equipCount > 0) {
            for (int i = 0; i < equipCount; i++) {
                output.writeShort(openedBoxIds[i]);
            }
        }
        int titleCount = roleTitleIds != null ? roleTitleIds.length : 0;
        output.writeShort(titleCount);
        if (titleCount > 0) {
            for (int i = 0; i < titleCount; i++) {
                output.writeShort(roleTitleIds[i]);
            }
        }
        int learnedCount = eventFlags != null ? eventFlags.length : 0;
        output.writeShort(learnedCount);
        if (learnedCount > 0) {
            for (int i = 0; i < learnedCount; i++) {
                output.writeInt(eventFlags[i]);
            }
        }
        int specialCount = strongMonsterIds != null ? strongMonsterIds.length : 0;
        output.writeShort(specialCount);
        if (specialCount > 0) {
            for (int i = 0; i < specialCount; i++) {
                output.writeShort(strongMonsterIds[i]);
            }
        }
        int flagCount = roleFlagIds != null ? roleFlagIds.length : 0;
        output.writeShort(flagCount);
        if (flagCount > 0) {
            for (int i = 0; i < flagCount; i++) {
                output.writeShort(roleFlagIds[i]);
            }
        }
        int taskCount = taskIds != null ? taskIds.length : 0;
        output.writeShort(taskCount);
        if (taskCount > 0) {
            for (int i = 0; i < taskCount; i++) {
                output.writeShort(taskIds[i]);
            }
        }
        output.writeByte(GameState.partyIds.length);
        output.write(partyIds);
        int itemCount = itemCounts != null ? itemCounts.length : 0;
        output.writeShort(itemCount);
        if (itemCount > 0) {
            for (int i = 0; i < itemCounts.length; i++) {
                output.writeShort(itemCounts[i][0]);
                output.writeShort(itemCounts[i][1]);
            }
        }
        int bookCount = materials != null ? materials.length : 0;
        output.writeByte(bookCount);
        if (bookCount > 0) {
            for (int i = 0; i < materials.length; i++) {
                int rowCount = materials[i] != null ? materials[i].length : 0;
                output.writeByte(rowCount);
                if (rowCount > 0) {
                    for (int j = 0; j < materials[i].length; j++) {
                        // Material keys are written as single bytes, matching the byte reads on
                        // load.
                        output.writeByte(materials[i][j][0]);
                        output.writeShort(materials[i][j][1]);
                    }
                }
            }
        }
        for (int i = 0; i < 8; i++) {
            int bagCount = bagEquipment[i] != null ? bagEquipment[i].length : 0;
            output.writeShort(bagCount);
            if (bagCount > 0) {
                for (int j = 0; j < bagCount; j++) {
                    // The id is always written; the item's fields follow only for a positive id.
                    short itemKey = bagEquipment[i][j].itemId;
                    output.writeShort(itemKey);
                    if (itemKey > 0) {
                        output.writeByte(bagEquipment[i][j].tier);
                        output.writeByte(bagEquipment[i][j].enhanceLevel);
                        output.writeByte(bagEquipment[i][j].tempFlag);
                        output.writeShort(bagEquipment[i][j].baseValue);
                        output.writeShort(bagEquipment[i][j].attackBonus);
                        output.writeShort(bagEquipment[i][j].defenseBonus);
                        output.writeShort(bagEquipment[i][j].lifeBonus);
                        output.writeShort(bagEquipment[i][j].spiritBonus);
                        output.writeShort(bagEquipment[i][j].strength);
                        output.writeShort(bagEquipment[i][j].talent);
                        output.writeShort(bagEquipment[i][j].bone);
                        output.writeShort(bagEquipment[i][j].innerPower);
                        output.writeShort(bagEquipment[i][j].life);
                        output.writeShort(bagEquipment[i][j].spirit);
                        output.writeShort(bagEquipment[i][j].speed);
                        output.writeShort(bagEquipment[i][j].evasion);
                        output.writeShort(bagEquipment[i][j].tier2Strength);
                        output.writeShort(bagEquipment[i][j].tier2Talent);
                        output.writeShort(bagEquipment[i][j].tier2Bone);
                        output.writeShort(bagEquipment[i][j].tier2Inner);
                        output.writeShort(bagEquipment[i][j].tier3Strength);
                        output.writeShort(bagEquipment[i][j].tier3Talent);
                        output.writeShort(bagEquipment[i][j].tier3Bone);
                        output.writeShort(bagEquipment[i][j].tier3Inner);
                        output.writeBoolean(bagEquipment[i][j].showRequirements);
                    }
                }
            }
        }
        // A negative balance is reset to 99999 both in the save and in the live field.
        if (money < 0) {
            money = 99999;
        }
        output.writeInt(money);
        output.writeByte(teamSaveData != null ? teamSaveData.length : 0);
        for (int i = 0; teamSaveData != null && i < teamSaveData.length; i++) {
            output.writeByte(teamSaveData[i].roleId);
            output.writeByte(teamSaveData[i].stats.length);
            for (int j = 0; j < teamSaveData[i].stats.length; j++) {
                output.writeInt(teamSaveData[i].stats[j]);
            }
            int buffCount = teamSaveData[i].skillBooks != null ? teamSaveData[i].skillBooks.length : 0;
            output.writeByte(buffCount);
            if (buffCount > 0) {
                for (int j = 0; j < teamSaveData[i].skillBooks.length; j++) {
                    output.writeByte(teamSaveData[i].skillBooks[j].skillId);
                    output.writeByte(teamSaveData[i].skillBooks[j].level);
                    output.writeByte(teamSaveData[i].skillBooks[j].maxLevel);
                    output.writeByte(teamSaveData[i].skillBooks[j].minLevel);
                    output.writeShort(teamSaveData[i].skillBooks[j].bonusAttack);
                    output.writeShort(teamSaveData[i].skillBooks[j].bonusDefense);
                    output.writeShort(teamSaveData[i].skillBooks[j].bonusHealth);
                    output.writeShort(teamSaveData[i].skillBooks[j].bonusSpeed);
                    output.writeShort(teamSaveData[i].skillBooks[j].bonusCrit);
                    output.writeShort(teamSaveData[i].skillBooks[j].extraDamage);
                    output.writeShort(teamSaveData[i].skillBooks[j].extraDamageRate);
                    output.writeShort(teamSaveData[i].skillBooks[j].bonusDodge);
                    output.writeShort(teamSaveData[i].skillBooks[j].bonusBlock);
                    output.writeShort(teamSaveData[i].skillBooks[j].bonusHit);
                    output.writeShort(teamSaveData[i].skillBooks[j].bonusEvade);
                    output.writeShort(teamSaveData[i].skillBooks[j].bonusResist);
                    output.writeShort(teamSaveData[i].skillBooks[j].extraHeal);
                    output.writeShort(teamSaveData[i].skillBooks[j].extraHealRate);
                    output.writeByte(teamSaveData[i].skillBooks[j].targetScope);
                }
            }
            int equippedCount = teamSaveData[i].equipment != null ? teamSaveData[i].equipment.length : 0;
            output.writeShort(equippedCount);
            if (equippedCount > 0) {
                for (int j = 0; j < teamSaveData[i].equipment.length; j++) {
                    // An empty equipment slot is written as id 0 with no fields, which the reader
                    // skips in the same way.
                    short equipKey = teamSaveData[i].equipment[j] != null ? teamSaveData[i].equipment[j].itemId : 0;
                    output.writeShort(equipKey);
                    if (equipKey > 0) {
                        output.writeByte(teamSaveData[i].equipment[j].tier);
                        output.writeByte(teamSaveData[i].equipment[j].enhanceLevel);
                        output.writeByte(teamSaveData[i].equipment[j].tempFlag);
                        output.writeShort(teamSaveData[i].equipment[j].baseValue);
                        output.writeShort(teamSaveData[i].equipment[j].attackBonus);
                        output.writeShort(teamSaveData[i].equipment[j].defenseBonus);
                        output.writeShort(teamSaveData[i].equipment[j].lifeBonus);
                        output.writeShort(teamSaveData[i].equipment[j].spiritBonus);
                        output.writeShort(teamSaveData[i].equipment[j].strength);
                        output.writeShort(teamSaveData[i].equipment[j].talent);
                        output.writeShort(teamSaveData[i].equipment[j].bone);
                        output.writeShort(teamSaveData[i].equipment[j].innerPower);
                        output.writeShort(teamSaveData[i].equipment[j].life);
                        output.writeShort(teamSaveData[i].equipment[j].spirit);
                        output.writeShort(teamSaveData[i].equipment[j].speed);
                        output.writeShort(teamSaveData[i].equipment[j].evasion);
                        output.writeShort(teamSaveData[i].equipment[j].tier2Strength);
                        output.writeShort(teamSaveData[i].equipment[j].tier2Talent);
                        output.writeShort(teamSaveData[i].equipment[j].tier2Bone);
                        output.writeShort(teamSaveData[i].equipment[j].tier2Inner);
                        output.writeShort(teamSaveData[i].equipment[j].tier3Strength);
                        output.writeShort(teamSaveData[i].equipment[j].tier3Talent);
                        output.writeShort(teamSaveData[i].equipment[j].tier3Bone);
                        output.writeShort(teamSaveData[i].equipment[j].tier3Inner);
                        output.writeBoolean(teamSaveData[i].equipment[j].showRequirements);
                    }
                }
            }
            // Only the leader's entry takes the current map position; other members keep the
            // position last stored.
            if (teamSaveData[i].roleId == partyRoles[0].roleId) {
                teamSaveData[i].x = partyRoles[0].x;
                teamSaveData[i].y = partyRoles[0].y;
                teamSaveData[i].direction = partyRoles[0].direction;
            }
            output.writeShort(teamSaveData[i].x);
            output.writeShort(teamSaveData[i].y);
            output.writeByte(teamSaveData[i].direction);
        }
        output.writeShort(liveBackScene);
        output.writeByte(liveBackPos);
        int noteCount = teamNotes != null ? teamNotes.length : 0;
        output.writeShort(noteCount);
        if (noteCount > 0) {
            for (int i = 0; i < noteCount; i++) {
                output.writeUTF(teamNotes[i][0]);
                output.writeUTF(teamNotes[i][1]);
            }
        }
        Talent.save(output);
        return bytes.toByteArray();
    }

    // Replaces the store's record, or adds the first one; the old record stays when the new one can't be stored.
    public static boolean writeRecordStore(String name, byte[] data) {
        RecordStore store = null;
        try {
            // The store is created if it is missing; each store holds a single save record.
            store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        try {
            // The first record is overwritten if one exists; otherwise the data becomes the first
            // record.
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                store.setRecord(records.nextRecordId(), data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException ex) {
                } catch (RecordStoreException e2) {
                    e2.printStackTrace();
                }
            }
            throw e;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException ex) {
            } catch (RecordStoreException e2) {
                e2.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the bytes of the store's first record, or null when the store is missing, is empty
     * or cannot be read; the store is always closed in the finally block.
     */
    public static byte[] readRecordStore(String name) {
        RecordStore store = null;
        try {
            byte[] data = null;
            RecordEnumeration enumeration;
            if ((store = RecordStore.openRecordStore(name, false)) != null && (enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
                data = store.getRecord(enumeration.nextRecordId());
            }
            if (data != null) {
                return data;
            }
            return null;
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    static {
        // Defaults: animation advances every third frame and followers are spaced 15 units apart.
        // chitTimer starts at 10, so the first scroll in the record list begins without a pause.
        GameState.chapter = 1;
        GameState.animInterval = 3;
        GameState.followSpacing = 15;
        GameState.followerGap = 0;
        equipBagCapacity = 80;
        itemBagCapacity = 100;
        chitTimer = 10;
        SAVE_NAME = "AoJian_Movie";
    }
}
