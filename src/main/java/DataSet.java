import javax.microedition.lcdui.Image;

public final class DataSet {
    Image image;
    AnimatedSprite palette;
    boolean[] visited;
    byte mode;
    String[] names;
    short[] shortValues;
    int[] colors;
    long seed;
    boolean dirty;
    
    public DataSet() {
        //优先使用配置中的数据，否则使用默认数据
        if (Config.logo != null) {
            this.names = Config.logo;
            this.shortValues = Config.logoTime;
            this.colors = Config.logoBgColor;
        }
        else {
            this.names = Settings.logoData;
            this.shortValues = Settings.defaultShortValues;
            this.colors = Settings.defaultColors;
        }
        if (this.names != null) {
            this.visited = new boolean[this.names.length];
        }
    }
}
