/**
 * Holder for one scripted event's script rows, area, flags, sprite and role; KeyHandler fills
 * scripts and role.
 */
public final class ScriptTask {

    public short[] area;
    public String[][] scripts;
    public byte[] focus;
    public boolean auto;
    public byte type;
    public short id;
    public boolean enabled;
    public boolean loop;
    public String name;
    AnimatedSprite sprite;
    public Role role;
}
