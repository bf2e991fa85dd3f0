import javax.microedition.lcdui.*;
public class BtTmp {
  static void shot(String name) throws Exception {
    int w = GameCanvas.instance.width, h = GameCanvas.instance.height;
    Image img = Image.createImage(w, h);
    Graphics g = img.getGraphics();
    GameCanvas.instance.world.paint(g);
    int[] px = new int[w*h]; img.getRGB(px, 0, w, 0, 0, w, h);
    java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
    bi.setRGB(0,0,w,h,px,0,w);
    javax.imageio.ImageIO.write(bi, "png", new java.io.File("/tmp/bt/"+name+".png"));
  }
  @org.junit.Test public void v() throws Exception {
    java.lang.reflect.Method m = BattleTest.class.getDeclaredMethod("chiefFight"); m.setAccessible(true);
    BattleScreen b = (BattleScreen) m.invoke(null);
    shot("a_cmd");
    Game.press(Game.FIRE); shot("b_target");
    Game.press(Game.FIRE);
    Game.press(Game.DOWN); Game.press(Game.FIRE); shot("c_skill");
    Game.press(Game.FIRE); Game.press(Game.FIRE);
    Game.pause(150); shot("d_round");
    Game.pause(200); shot("e_round");
    Game.waitFor(() -> b.phase == 1 && !GameCanvas.instance.dialogShown, 30000);
    Game.press(Game.DOWN); Game.press(Game.FIRE); shot("f_items");
    Game.press(Game.RIGHT_SOFT); Game.press(Game.DOWN); Game.press(Game.FIRE); shot("g_shop");
    Game.press(Game.RIGHT_SOFT);
    b.fighters[0].role.stats[0] = 1;
    Game.press(Game.UP, 3); Game.press(Game.FIRE); Game.press(Game.FIRE); Game.press(Game.FIRE); Game.press(Game.FIRE);
    Game.waitFor(() -> b.phase == 4, 30000);
    Game.press(Game.FIRE, 4); shot("h_win");
  }
}
