/*
 * Builds a battle enemy from the table row whose id matches, loading the tab-separated table once
 * into four parallel static arrays on first use. The model column decides how the Role looks: a
 * .av path becomes an animated set, and any other path except "-1" becomes a single image. A
 * failed or absent model leaves a 1x1 blank image, so role is never null. The eight numbers of the
 * row are then reordered into the stat layout.
 */
import javax.microedition.lcdui.Image;

/* One enemy in a battle (a Role with the enemy stat layout) and the enemy table of /bin/enemy.bin. */
public final class EnemyTable {
    // enemy stats: 0 hp, 1 max hp, 2 attack, 3 defense, 4 exp, 5 money, 6 speed, 7 level, 8 dodge %
    static short[] ids;
    static String[] names;
    static String[] models;
    static int[][] values;

    Role role;
    boolean hasModel;

    public EnemyTable(int id) {
        load();
        int index = -1;
        for (int i = 0; ids != null && i < ids.length; i++) {
            if (ids[i] == id) {
                index = i;
                break;
            }
        }
        // "-1" and an unknown id both mean no model, and hasModel then stays false.
        String model = index >= 0 ? models[index] : "-1";
        if (model != null && !model.equals("-1") && model.toLowerCase().endsWith(".av")) {
            AnimatedSprite anim = new AnimatedSprite();
            // Pictures come from a folder next to the .av file: "/e/boss.av" gives "/e/pictures".
            // A role is made only when the set loads.
            if (anim.loadSetWithSubAndIndex(model, model.substring(0, model.lastIndexOf('/') + 1) + "pictures", 1)) {
                role = new Role(anim);
                role.setDirection(7);
                hasModel = true;
            }
        } else if (model != null && !model.equals("-1")) {
            Image image = ImageLoader.load(model);
            if (image != null) {
                role = new Role(image);
                hasModel = true;
            }
        }
        if (role == null) {
            role = new Role(Image.createImage(1, 1));
        }
        role.roleId = (short) id;
        // An id missing from the table gets a name built from a fixed prefix plus the id.
        role.name = index >= 0 ? names[index] : "敌人" + id;
        // an id missing from the table gives a plain level-1 enemy
        int[] v = index >= 0 ? values[index] : new int[] { 50, 10, 3, 5, 10, 10, 1, 5 };
        // File columns are hp, attack, defense, speed, exp, money, level, dodge. hp fills both hp
        // and max hp, so the default row becomes {50, 50, 10, 3, 10, 10, 5, 1, 5}.
        role.stats = new int[] { v[0], v[0], v[1], v[2], v[4], v[5], v[3], v[6], v[7] };
    }

    static void load() {
        // ids doubles as the loaded flag. When the file is missing or no row qualifies, it stays
        // null and the next enemy parses the table again.
        if (ids != null) {
            return;
        }
        String[][] rows = TextUtil.parseTable(TextUtil.readText("/bin/enemy.bin"), "enemy:", "end", null, "\t");
        for (int i = 0; rows != null && i < rows.length; i++) {
            // A row needs an id, a name, a model and eight numbers. Shorter rows are skipped,
            // leaving no gap in the four arrays.
            if (rows[i].length < 11) {
                continue;
            }
            ids = TextUtil.append(ids, TextUtil.parseShort(rows[i][0]));
            names = TextUtil.append(names, rows[i][1]);
            models = TextUtil.append(models, rows[i][2]);
            int[] v = new int[8];
            for (int k = 0; k < 8; k++) {
                v[k] = TextUtil.parseInt(rows[i][3 + k]);
            }
            int[][] grown = new int[values == null ? 1 : values.length + 1][];
            for (int k = 0; values != null && k < values.length; k++) {
                grown[k] = values[k];
            }
            grown[grown.length - 1] = v;
            values = grown;
        }
    }
}
