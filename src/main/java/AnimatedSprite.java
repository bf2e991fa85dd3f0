/*
 * Wraps a loaded frame set, where each frame has its own steps, and tracks a current frame, a
 * current step and an optional horizontal mirror. Every load call passes the current flipped flag
 * to ImageLoader, so set flipped before loading. setFrame, setStep and advanceStep keep frame and
 * step within the loaded counts. Drawing and box queries add the sprite's x and y, and when
 * flipped they mirror about x.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends FocusSprite {
    /** Sprite sheet loaded via ImageLoader */
    SpriteFrame frameSet;
    private short frame;
    private short step;
    boolean flipped;

    /**
     * Each load variant replaces frameSet and reports whether the loader returned a set. After a
     * failed load, counts are 0 and draw paints nothing.
     */
    public final boolean loadSet(String path) {
        frameSet = ImageLoader.loadFrameSet(path, null, flipped, 0);
        return frameSet != null;
    }
    public final boolean loadSetWithSub(String path, String sub) {
        frameSet = ImageLoader.loadFrameSet(path, sub, flipped, 0);
        return frameSet != null;
    }
    public final boolean loadSetWithIndex(String path, int index) {
        frameSet = ImageLoader.loadFrameSet(path, null, flipped, index);
        return frameSet != null;
    }

    public final boolean loadSetWithSubAndIndex(String path, String sub, int index) {
        frameSet = ImageLoader.loadFrameSet(path, sub, flipped, index);
        return frameSet != null;
    }
    /**
     * Returns 0 when no set is loaded or the current frame field is negative; otherwise returns
     * the step count of the given frame.
     */
    public final int getStepCount(int frame) {
        return (this.frame >= 0 && this.frameSet != null)
                ? this.frameSet.countSteps(frame) : 0;
    }
    public final int getCurrentStepCount() {
        return (frame >= 0 && frameSet != null)
                ? frameSet.countSteps(frame) : 0;
    }
    public final int getFrameCount() {
        return frameSet != null ? frameSet.frameCount() : 0;
    }
    public final int getFrame() {
        return frame;
    }
    public final int getStep() {
        return step;
    }
    /**
     * Returns null when no set is loaded, the frame has no boxes, or no box matches kind.
     */
    public final short[] getRects(int frameIdx, int kind) {
        if (frameSet == null) {
            return null;
        }
        SpriteFrame set = frameSet;
        short[] rects = null;
        // boxes of the given frame as x, y, w, h quads; kind 0 takes every box
        if (set.boxX != null && frameIdx < set.boxX.length && set.boxX[frameIdx] != null) {
            for (int n = 0; n < set.boxX[frameIdx].length; n++) {
                if (kind == 0 || kind == set.boxKinds[frameIdx][n]) {
                    if (rects == null) {
                        rects = new short[4];
                    } else {
                        // The result grows by one quad per matching box, copying the quads found
                        // so far.
                        short[] grown = new short[rects.length + 4];
                        System.arraycopy(rects, 0, grown, 0, rects.length);
                        rects = grown;
                    }
                    // Mirroring reflects the box about x: box x 5, width 10 and sprite x 100 give
                    // 85 when flipped and 105 when not.
                    if (flipped) {
                        rects[rects.length - 4] = (short) (-(set.boxX[frameIdx][n] + set.boxWidth[frameIdx][n]) + x);
                    } else {
                        rects[rects.length - 4] = (short) (set.boxX[frameIdx][n] + x);
                    }
                    rects[rects.length - 3] = (short) (set.boxY[frameIdx][n] + y);
                    rects[rects.length - 2] = set.boxWidth[frameIdx][n];
                    rects[rects.length - 1] = set.boxHeight[frameIdx][n];
                }
            }
        }
        return rects;
    }
    /**
     * Negative indices are ignored, and indices past the last frame keep the current frame. The
     * step is still clamped: step 5 in a frame of 3 steps becomes 2.
     */
    public final void setFrame(int i) {
        if (i < 0) {
            return;
        }
        if (i <= getFrameCount() - 1) {
            frame = (short) i;
        }

        // A frame with no steps gives a bound of -1, so step is left unchanged.
        if (step > getStepCount(frame) - 1 && getStepCount(frame) - 1 >= 0) {
            step = (short) (getStepCount(frame) - 1);
        }
    }
    /**
     * At the last step, loop wraps to 0; without loop the step stays on the last one.
     */
    public final void advanceStep(boolean loop) {
        if (step < getStepCount(frame) - 1) {
            step++;
        } else if (loop) {
            step = 0;
        }
    }
    public final void setStep(int i) {
        // Values past the last step of the current frame are ignored.
        if (i <= getStepCount(frame) - 1) {
            step = (short) i;
        }
    }
    public final void draw(Graphics g) {
        if (!visible) {
            return;
        }
        if (frameSet != null) {
            frameSet.draw(g, frame, step, x, y, flipped);
        }
    }

    /**
     * When flipped, returns a new array with x mirrored, so box x -10 and width 16 give -6;
     * otherwise returns the set's own array.
     */
    public final short[] getBounds() {
        if (flipped) {
            short[] r = frameSet.getBox();
            short[] copy = new short[4];

            copy[1] = r[1];
            copy[2] = r[2];
            copy[3] = r[3];
            copy[0] = (short) -(r[0] + r[2]);
            return copy;
        } else {
            return frameSet.getBox();
        }
    }
    /**
     * Outlines every box of the current frame, whatever its kind.
     */
    public final void drawDebug(Graphics g) {
        g.setColor(16711680);
        short[] r = getRects(frame, 0);
        for (int j = 0; r != null && j < r.length; j += 4) {
            g.drawRect(r[j], r[j + 1], r[j + 2], r[j + 3]);
        }
    }
    public final short[] getHitBoxes(int stepIdx) {
        return frameSet != null
                ? frameSet.getBoxes(frame, step, x, y, stepIdx, flipped) : null;
    }
}
