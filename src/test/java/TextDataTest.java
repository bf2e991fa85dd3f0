/*
 * Checks TextUtil's parsing of the game's text data on a small CRLF sample: key lookups, blocks
 * closed by an end marker, and pixel-width line wrapping. The device is started once first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the game's text data that every loader rests on (TextUtil, as the data files use it). */
public class TextDataTest {
   /**
    * Holds keys, three filled blocks and an empty one, each closed by "end".
    */
   static final String TEXT = "subtitleY=9\r\ntitleY=4\r\nlist:\r\n1=5,6\r\n2=7,8\r\nend\r\n"
         + "rows:\r\n1\tname\t2,3\r\nend\r\nempty:\r\nend\r\ntips:\r\nbare\r\nend\r\n";

   @BeforeClass
   public static void startTheDevice() throws Exception {
      Game.start(); // the font TextUtil measures with comes from the emulated device
   }

   @Test
   public void keysMatchAtLineStartAndAbsentOnesGiveNothing() {
      // subtitleY=9 also contains "titleY=", but only a key at a line start counts, so the result
      // is 4, not 9.
      assertEquals(4, TextUtil.getShort(TEXT, "titleY"));
      assertEquals(0, TextUtil.getInt(TEXT, "missing"));
      assertNull(TextUtil.getString(null, "titleY"));
      assertNull(TextUtil.readText("/bin/none.bin"));
   }

   @Test
   public void blocksEndAtTheirFirstEndMarkerAndEmptyBlocksGiveNull() {
      // Each line after "=" is split on commas into shorts, giving {5,6} and {7,8}.
      assertArrayEquals(new short[][] {{5, 6}, {7, 8}}, TextUtil.parseShortMatrix(TEXT, "list:", "end", "="));
      assertArrayEquals(new String[] {"1", "name", "2,3"}, TextUtil.parseTable(TEXT, "rows:", "end", null, "\t")[0]);
      assertArrayEquals(new String[] {"bare"}, TextUtil.parseStringList(TEXT, "tips:", "end", "="));
      assertNull(TextUtil.parseStringList(TEXT, "empty:", "end", "="));
      assertNull(TextUtil.parseTable(TEXT, "absent:", "end", null, "\t"));
   }

   @Test
   public void textWrapsToThePixelWidthWithoutLosingCharacters() {
      String text = "江湖路远，侠客行天下，一剑霜寒十四州";
      // The width is that of four characters; if the 18 characters are equally wide, they wrap as
      // 4,4,4,4,2, which gives 5 lines.
      String[] lines = TextUtil.wrapText(text, TextUtil.font.stringWidth("江湖路远"));
      assertEquals(5, lines.length);
      StringBuffer joined = new StringBuffer();
      for (int i = 0; i < lines.length; i++) {
         joined.append(lines[i]);
      }
      assertEquals(text, joined.toString());
   }
}
