/*
 * Holds the logo data for one display pass: names, per-logo durations and background colors, plus
 * an image, a sprite, a shown-at time and one visited flag per logo.
 */
import javax.microedition.lcdui.Image;

public final class DataSet {
    Image image;
    AnimatedSprite sprite;
    boolean[] visited;
    byte logoIndex;
    String[] names;
    short[] durations;
    int[] backgroundColors;
    long shownAt;
    boolean dirty;
    
    public DataSet() {
        //优先使用配置中的数据，否则使用默认数据
        if (Config.logo != null) {
            this.names = Config.logo;
            this.durations = Config.logoTime;
            this.backgroundColors = Config.logoBgColor;
        }
        else {
            this.names = Settings.logoData;
            this.durations = Settings.defaultDurations;
            this.backgroundColors = Settings.defaultColors;
        }
        // visited gets exactly one flag per name and stays null when no names are available.
        if (this.names != null) {
            this.visited = new boolean[this.names.length];
        }
    }
}
