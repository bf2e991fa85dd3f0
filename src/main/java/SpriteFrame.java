/*
 * Reads a binary animation set and draws it. parse checks the 'a','v',1 header, then reads image
 * names, a table of clip rectangles into those images, and one overall box. For each action it
 * reads a list of typed boxes and a list of steps, where each piece of a step names a clip, an
 * offset and a drawing transform. The nested arrays are indexed [action][step][piece]. draw and
 * getBoxes take an action index, a position, and a horizontal flip applied around that position.
 * Any read error, including a truncated file, makes parse return null.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* One .av animation set: actions made of steps, each step a list of image pieces; boxes by kind per action. */
public final class SpriteFrame {
    private Image[] images;
    private byte[] clipImage;
    private short[] clipX;
    private short[] clipY;
    private short[] clipW;
    private short[] clipH;
    private short[] box;
    short[][] boxX;
    short[][] boxY;
    short[][] boxWidth;
    short[][] boxHeight;
    byte[][] boxKinds;
    private short[][][] pieceClip;
    private short[][][] pieceDx;
    private short[][][] pieceDy;
    private byte[][][] pieceTrans;

    public static SpriteFrame parse(byte[] data, String avPath, String subDir, boolean flipped) {
        if (data == null) {
            return null;
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            if (dis.readByte() != 'a' || dis.readByte() != 'v' || dis.readByte() != 1) {
                return null;
            }
            // Image names are relative to subDir when it is given, otherwise to the folder of the
            // .av file: "/r/hero.av" gives "/r/".
            String dir;
            if (subDir != null) {
                dir = subDir;
            } else {
                dir = avPath.substring(0, avPath.lastIndexOf('/') + 1);
            }
            if (!dir.endsWith("/")) {
                dir = dir + "/";
            }
            SpriteFrame sf = new SpriteFrame();
            // Counts read as single bytes are masked to 0..255, so a count byte of 0xFF means 255
            // entries rather than -1.
            int imageCount = dis.readByte() & 255;
            sf.images = new Image[imageCount];
            for (int i = 0; i < imageCount; i++) {
                // A missing image leaves a null slot, which draw skips.
                sf.images[i] = ImageLoader.load(dir + dis.readUTF());
            }
            int clipCount = dis.readShort();
            sf.clipImage = new byte[clipCount];
            sf.clipX = new short[clipCount];
            sf.clipY = new short[clipCount];
            sf.clipW = new short[clipCount];
            sf.clipH = new short[clipCount];
            for (int i = 0; i < clipCount; i++) {
                sf.clipImage[i] = dis.readByte();
                sf.clipX[i] = dis.readShort();
                sf.clipY[i] = dis.readShort();
                sf.clipW[i] = dis.readShort();
                sf.clipH[i] = dis.readShort();
            }
            sf.box = new short[]{dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort()};
            int actionCount = dis.readByte() & 255;
            sf.boxX = new short[actionCount][];
            sf.boxY = new short[actionCount][];
            sf.boxWidth = new short[actionCount][];
            sf.boxHeight = new short[actionCount][];
            sf.boxKinds = new byte[actionCount][];
            sf.pieceClip = new short[actionCount][][];
            sf.pieceDx = new short[actionCount][][];
            sf.pieceDy = new short[actionCount][][];
            sf.pieceTrans = new byte[actionCount][][];
            for (int a = 0; a < actionCount; a++) {
                int boxCount = dis.readByte() & 255;
                sf.boxX[a] = new short[boxCount];
                sf.boxY[a] = new short[boxCount];
                sf.boxWidth[a] = new short[boxCount];
                sf.boxHeight[a] = new short[boxCount];
                sf.boxKinds[a] = new byte[boxCount];
                for (int n = 0; n < boxCount; n++) {
                    sf.boxKinds[a][n] = dis.readByte();
                    sf.boxX[a][n] = dis.readShort();
                    sf.boxY[a][n] = dis.readShort();
                    sf.boxWidth[a][n] = dis.readShort();
                    sf.boxHeight[a][n] = dis.readShort();
                }
                int stepCount = dis.readByte() & 255;
                sf.pieceClip[a] = new short[stepCount][];
                sf.pieceDx[a] = new short[stepCount][];
                sf.pieceDy[a] = new short[stepCount][];
                sf.pieceTrans[a] = new byte[stepCount][];
                for (int s = 0; s < stepCount; s++) {
                    int pieceCount = dis.readByte() & 255;
                    sf.pieceClip[a][s] = new short[pieceCount];
                    sf.pieceDx[a][s] = new short[pieceCount];
                    sf.pieceDy[a][s] = new short[pieceCount];
                    sf.pieceTrans[a][s] = new byte[pieceCount];
                    for (int p = 0; p < pieceCount; p++) {
                        sf.pieceClip[a][s][p] = dis.readShort();
                        sf.pieceDx[a][s][p] = dis.readShort();
                        sf.pieceDy[a][s][p] = dis.readShort();
                        sf.pieceTrans[a][s][p] = dis.readByte();
                    }
                }
            }
            return sf;
        } catch (Exception e) {
            return null;
        }
    }

    public final int frameCount() {
        // Counts actions, not steps; countSteps gives the number of steps in one action.
        return pieceClip.length;
    }

    public final int countSteps(int action) {
        if (action < 0 || action >= pieceClip.length) {
            return 0;
        }
        return pieceClip[action].length;
    }

    /**
     * Returns the stored array itself, so a caller that changes it changes the set.
     */
    public final short[] getBox() {
        return box;
    }

    public final void draw(Graphics g, int action, int step, int x, int y, boolean flip) {
        // An action or step out of range draws nothing.
        if (action < 0 || action >= pieceClip.length || step < 0 || step >= pieceClip[action].length) {
            return;
        }
        short[] clips = pieceClip[action][step];
        for (int p = 0; p < clips.length; p++) {
            int c = clips[p];
            // A piece is skipped when its clip index or image index is out of range, or when its
            // image did not load.
            if (c < 0 || c >= clipX.length || clipImage[c] < 0 || clipImage[c] >= images.length || images[clipImage[c]] == null) {
                continue;
            }
            int trans = pieceTrans[action][step][p];
            int dx = pieceDx[action][step][p];
            if (flip) {
                // drawn width is the clip height when the transform swaps the axes (values 4..7)
                int w = trans >= 4 ? clipH[c] : clipW[c];
                // Mirrors the piece around x: dx 5 with width 10 becomes -15, so the piece covers
                // x-15..x-5 instead of x+5..x+15. dy is unchanged.
                dx = -(dx + w);
                // Adds a horizontal mirror to the MIDP Sprite transform. xor 2 swaps TRANS_NONE
                // (0) with TRANS_MIRROR (2), and TRANS_MIRROR_ROT180 (1) with TRANS_ROT180 (3).
                // xor 1 swaps TRANS_MIRROR_ROT270 (4) with TRANS_ROT90 (5), and TRANS_ROT270 (6)
                // with TRANS_MIRROR_ROT90 (7).
                trans = trans >= 4 ? trans ^ 1 : trans ^ 2;
            }
            g.drawRegion(images[clipImage[c]], clipX[c], clipY[c], clipW[c], clipH[c], trans,
                    x + dx, y + pieceDy[action][step][p], Graphics.TOP | Graphics.LEFT);
        }
    }

    public final short[] getBoxes(int action, int step, int x, int y, int kind, boolean flip) {
        if (action < 0 || action >= boxX.length) {
            return null;
        }
        short[] rects = null;
        for (int n = 0; n < boxX[action].length; n++) {
            // kind 0 matches every box.
            if (kind != 0 && kind != boxKinds[action][n]) {
                continue;
            }
            // The result grows by four per match and holds x, y, width and height for each box,
            // offset by the given position. It is null when the action is out of range or nothing
            // matches.
            short[] grown = new short[rects == null ? 4 : rects.length + 4];
            if (rects != null) {
                System.arraycopy(rects, 0, grown, 0, rects.length);
            }
            rects = grown;
            if (flip) {
                // Mirrors around x: box x 5 with width 20 at x 100 gives 75, so the box covers
                // 75..95 instead of 105..125.
                rects[rects.length - 4] = (short) (x - (boxX[action][n] + boxWidth[action][n]));
            } else {
                rects[rects.length - 4] = (short) (x + boxX[action][n]);
            }
            rects[rects.length - 3] = (short) (y + boxY[action][n]);
            rects[rects.length - 2] = boxWidth[action][n];
            rects[rects.length - 1] = boxHeight[action][n];
        }
        return rects;
    }
}
