/**
 * 装备套装类 (EquipmentSet)
 */
public final class EquipmentSet {
    public short points;
    public int[] skillRanks;
    public short mana;
    public short hp;
    public byte mode;
    public Skill[] buffs;
    public Equipment[] equipped;
}
