/*
 * Draws black screen-wipe transitions in one of four styles, moving one step per paint() call.
 * start() begins the running phase, in which the black cover recedes to uncover the screen.
 * finish() begins the finishing phase, in which the cover grows; when it is complete, paint()
 * calls world.startLoading(). isRunning() stays true through either phase, so callers keep
 * painting until the phase flag clears.
 */
import javax.microedition.lcdui.Graphics;

public final class TransitionEffect {

    /**
     * Compared with the four style constants; any other value makes paint() only set the colour.
     */
    private byte type;
    private static byte SLIDE = 0;
    private static byte SQUARES = 1;
    private static byte COLUMNS = 2;
    private static byte BLINDS = 3;
    /**
     * Counts the four style values, 0 to 3.
     */
    public static byte TYPE_COUNT = 4;
    /**
     * running is set while the cover recedes and finishing while it grows; finish() clears
     * running.
     */
    private boolean running;
    private boolean finishing;
    /**
     * Step value for each style: the strip position for SLIDE, the square side for SQUARES, and
     * the shrink or growth amount for COLUMNS and BLINDS.
     */
    private int offset;
    /**
     * Square and column size in pixels, and the base strip height for BLINDS. Column and blind
     * phases end once offset reaches cellSize + 6, two extra 3 pixel steps.
     */
    private int cellSize = 30;

    public final void setType(int type) {
        this.type = (byte)type;
    }

    /**
     * Only SLIDE and SQUARES get a starting offset here; the other styles keep whatever offset
     * they already have.
     */
    public final void start() {
        this.running = true;
        this.finishing = false;

        if (this.type == SLIDE) {
            this.offset = 0;
        } else if (this.type == SQUARES) {
            this.offset = this.cellSize;
        }
    }

    public final void finish() {
        this.running = false;
        this.finishing = true;

        if (this.type == SLIDE) {
            // SLIDE finishing starts one screen width to the left, so the cover slides in from the
            // left edge.
            this.offset = -GameCanvas.instance.getWidth();
        } else {
            this.offset = 0;
        }
    }

    public final boolean isRunning() {
        return this.running || this.finishing;
    }

    public final void paint(Graphics g) {

        g.setColor(0);
        if (this.type == SLIDE) {

            if (this.running) {
                // Strips 4, 8, 12 and 16 wide at 20 pixel spacing form a ragged edge, and the
                // solid block from offset + 80 covers the rest. Moving 20 pixels per frame
                // uncovers the screen from the left until offset passes the width.
                g.fillRect(this.offset, 0, 4, GameCanvas.instance.getHeight());
                g.fillRect(this.offset + 20, 0, 8, GameCanvas.instance.getHeight());
                g.fillRect(20 + this.offset + 20, 0, 12, GameCanvas.instance.getHeight());
                g.fillRect(40 + this.offset + 20, 0, 16, GameCanvas.instance.getHeight());
                g.fillRect(60 + this.offset + 20, 0, GameCanvas.instance.getWidth(),
                           GameCanvas.instance.getHeight());
                this.offset += 20;

                if (this.offset > GameCanvas.instance.getWidth()) {
                    this.running = false;
                    return;
                }

            } else if (this.finishing) {

                // Checked before drawing, so the frame that reaches 0 both draws a full cover and
                // starts loading.
                if (this.offset >= 0) {
                    this.finishing = false;
                    GameCanvas.instance.world.startLoading();
                }

                g.fillRect(this.offset, 0, 4, GameCanvas.instance.getHeight());
                g.fillRect(this.offset + 20, 0, 8, GameCanvas.instance.getHeight());
                g.fillRect(this.offset + 20 + 20, 0, 12, GameCanvas.instance.getHeight());
                g.fillRect(this.offset + 40 + 20, 0, 16, GameCanvas.instance.getHeight());
                g.fillRect(this.offset, 0, GameCanvas.instance.getWidth(),
                           GameCanvas.instance.getHeight());
                g.fillRect(this.offset + GameCanvas.instance.getWidth() + 20 -
                           16, 0, 16, GameCanvas.instance.getHeight());
                g.fillRect(this.offset + GameCanvas.instance.getWidth() + 40 -
                           12, 0, 12, GameCanvas.instance.getHeight());
                g.fillRect(this.offset + GameCanvas.instance.getWidth() + 60 -
                           8, 0, 8, GameCanvas.instance.getHeight());
                g.fillRect(this.offset + GameCanvas.instance.getWidth() + 80 -
                           4, 0, 4, GameCanvas.instance.getHeight());

                // Clamps the last step so offset lands on exactly 0. With a 176 pixel width it
                // goes -176, -156, ..., -16; then -16 + 20 = 4 is above 0, so it is set to 0 and
                // the next frame calls startLoading().
                if (this.offset + 20 > 0) {
                    this.offset = 0;
                    return;
                }

                this.offset += 20;
            }

        } else if (this.type == SQUARES) {
            // One extra column and row, so partial cells at the right and bottom edges are covered
            // too.
            byte cols =
                    (byte)(GameCanvas.instance.width /
                               cellSize + 1);

            byte rows =
                    (byte)(GameCanvas.instance.height /
                               cellSize + 1);

            if (this.running) {

                for (int col = 0; col < cols; ++col) {
                    for (int row = 0; row < rows; ++row)
                        g.fillRect(col * cellSize, row * cellSize,
                                   this.offset, this.offset);
                }

                // Squares shrink from 30 by 3 each frame. At 0 nothing is drawn, and the phase
                // ends after the step to -3.
                this.offset -= 3;
                if (this.offset < 0) {
                    this.running = false;
                    return;
                }

            } else if (this.finishing) {

                for (int col = 0; col < cols; ++col) {
                    for (int row = 0; row < rows; ++row)
                        g.fillRect(col * cellSize, row * cellSize,
                                   this.offset, this.offset);
                }

                // Squares grow 0, 3, ..., 30; then 33 passes cellSize, loading starts, and offset
                // is reset to 0.
                this.offset += 3;
                if (this.offset > cellSize) {
                    this.finishing = false;
                    this.offset = 0;
                    GameCanvas.instance.world.startLoading();
                }
            }

        } else if (this.type == COLUMNS) {
            // Rounds up: a 176 pixel width gives 5 full columns plus 1 for the last 26 pixels.
            int count = GameCanvas.instance.width / cellSize;

            if (GameCanvas.instance.width % cellSize != 0) {
                ++count;
            }

            if (this.running) {

                int column = 0;
                while (column < count) {
                    // Each column narrows by 3 per frame. Past cellSize the width is negative and
                    // fillRect draws nothing, so the last frames before cellSize + 6 show the
                    // screen fully uncovered.
                    g.fillRect(column * cellSize, 0, cellSize - this.offset,
                               GameCanvas.instance.height);
                    ++column;
                }

                this.offset += 3;
                if (this.offset >= cellSize + 6) {
                    this.running = false;
                    return;
                }

            } else if (this.finishing) {

                int column = 0;
                while (column < count) {
                    // Column widths grow from 0 by 3. Widths above cellSize only overlap the next
                    // column, and loading starts once offset reaches 36.
                    g.fillRect(column * cellSize, 0, this.offset,
                               GameCanvas.instance.height);
                    ++column;
                }

                this.offset += 3;
                if (this.offset >= cellSize + 6) {
                    this.finishing = false;
                    this.offset = 0;
                    GameCanvas.instance.world.startLoading();
                }
            }

        } else if (this.type == BLINDS) {

            int stripCount;
            if (this.running) {
                // One strip every 8 pixels. The shift binds after the subtraction, so strip i
                // starts at (stripCount - 1 - i) * 8, counting up from the bottom.
                stripCount = GameCanvas.instance.height / 8;

                for (int i = 0; i < stripCount; ++i) {
                    // Strip i is cellSize - offset - i tall, so strips higher up shrink away
                    // first. Heights above 8 reach into the strip below, and heights of zero or
                    // less draw nothing.
                    g.setClip(0, stripCount - 1 - i << 3, GameCanvas.instance.width,
                              cellSize - this.offset - i);
                    g.fillRect(0, stripCount - 1 - i << 3, GameCanvas.instance.width,
                               cellSize - this.offset - i);
                }

                this.offset += 3;
                if (this.offset >= cellSize + 6) {
                    this.running = false;
                    return;
                }

            } else if (this.finishing) {

                stripCount = GameCanvas.instance.height / 8;

                for (int i = 0; i < stripCount; ++i) {
                    // Finishing counts from the top: strip i at i * 8 grows as offset - i, so
                    // upper strips fill in before lower ones.
                    g.setClip(0, i << 3, GameCanvas.instance.width,
                              this.offset - i);
                    g.fillRect(0, i << 3, GameCanvas.instance.width,
                               this.offset - i);
                }

                this.offset += 3;
                // Loading starts once offset reaches cellSize + 6, and offset is reset to 0.
                if (this.offset >= cellSize + 6) {
                    this.finishing = false;
                    this.offset = 0;
                    GameCanvas.instance.world.startLoading();
                }
            }
        }

    }

    public TransitionEffect() {
    }
}
