/*
 * Starts the MIDlet with Game.start, which leaves it on the cover menu (canvas state 3), and
 * checks that one RIGHT press raises the menu's selectedIndex by one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CoverTest {
   @Test
   public void midletStartsOnTheCoverAndRightMovesTheSelection() throws Exception {
      Game.start();
      assertEquals(3, GameCanvas.state);
      int before = Game.intField(GameCanvas.instance.menu, "selectedIndex");
      Game.press(Game.RIGHT);
      assertEquals(before + 1, Game.intField(GameCanvas.instance.menu, "selectedIndex"));
   }
}
