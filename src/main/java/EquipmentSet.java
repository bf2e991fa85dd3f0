/**
 * 装备套装类 (EquipmentSet)
 */
public final class EquipmentSet {
    public short roleId;
    public int[] stats;
    public short x;
    public short y;
    public byte direction;
    public Skill[] skillBooks;
    /**
     * Equipment instances of this set; this class sets no length or order.
     */
    public Equipment[] equipment;
}
