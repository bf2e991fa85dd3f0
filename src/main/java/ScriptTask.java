public final class ScriptTask {

    public short[] phase;
    public String[][] scripts;
    public byte[] data;
    public boolean hidden;
    public byte kind;
    public short count;
    public boolean active;
    public boolean done;
    public String text;
    AnimatedSprite sprite;
    public Role role;
}
