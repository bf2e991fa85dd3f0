// Build-time handset switches of this port, and the sound answer saved with each record.
public final class Settings {
    public static short[] canvasSize = null;
    public static String[] logoData = null;
    public static short[] defaultDurations = null;
    public static int[] defaultColors = null;
    /**
     * When true, GameCanvas goes from the last logo to the sound prompt instead of the cover.
     */
    public static boolean skipCover = true;
    /**
     * Set by the sound prompt in GameCanvas: true for FIRE or the left soft key, false for the
     * right soft key.
     */
    public static boolean soundEnabled = false;
    public static byte volume = 0;
    public static byte viewLevel = 1;
    public static boolean showSettings = false;
    public static boolean instantLoad = false;
    public static boolean gcOnSwitch = false;
    public static boolean keepMusic = false;
    public static boolean keepSfx = false;
    public static boolean keepVoice = false;
    public static boolean keepImages = false;
    public static boolean debugView = false;
    public static short scrollStepSize = 8;
    public static boolean debugDraw = false;
    public static boolean inBattle = false;
    public static boolean menuOpen = false;
    public static boolean unlockedAll = false;
    public static String phoneModel = "";
    public static boolean cacheTileImages = false;
    public static boolean usePackedResources = false;
    public static int resourcePack = 0;
    public static boolean useImages = true;
    public static boolean useShadow = true;
    public static boolean useWordImages = false;
    public static boolean skipRecordCheck = false;
    public static String channelSuffix = "";
    public static String[] probeClassNames = null;

    /**
     * phoneModel keeps its empty default when the platform does not report microedition.platform;
     * GameState then builds 3 record slots.
     */
    public static void load() {
        String platform = System.getProperty("microedition.platform");
        if (platform != null) {
            phoneModel = platform;
        }
        GameState.buildRecordSlots(3);
    }
}
