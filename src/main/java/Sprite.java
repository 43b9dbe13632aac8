import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's sprite and font: frames (small indexed pictures with an offset from the draw point),
 * animations (lists of steps naming a frame, its duration and a movement), palettes (rows of ARGB
 * colours, one picked at a time) and, for a font, a glyph table that turns characters into frames.
 *
 * A Sprite is filled in place by load(), so entities can hold it before its data arrives. Frames
 * are turned into Images only when first drawn, from the palette current at that moment, so a
 * colour change made to frameData after loading still shows. Those images are cached per frame,
 * palette and flip. Images built on demand are charged to the numbered pool given by the sprite's
 * mode; a pool holds at most the number of images set by playSound(), dropping the oldest first,
 * and stopSound() empties it. Images kept by clear() or attach() belong to the sprite alone.
 */
final class Sprite {

    /** Set by measureString: the one-line width in pixels that drawString uses for the text. */
    static int textWidth;

    /** Set by setText: the height in pixels of the text wrapped at the given width. */
    static int status;

    /** Top y of the last line drawn by drawString or drawWrapped, so a glyph can go on it. */
    static int glyphY;

    /**
     * Palettes: row = palette, column = colour index, value = ARGB. Game recolours columns in
     * place after loading, which is why frames are built at draw time.
     */
    int[][] frameData = new int[0][];

    /** Font table, 4 bytes per character code: frame, 0, advance width, 0. Empty if no font. */
    byte[] glyphData = new byte[0];

    /**
     * Number of attach() calls since the last free(). The level loader leaves a sprite that is in
     * use this way alone.
     */
    int users;

    /** Plain attribute bits kept for the entity code (Monster toggles 0x4000); no meaning here. */
    int attrs;

    private static final int FLIP_H = 1;
    private static final int FLIP_V = 2;
    private static final int LINE_GAP = 2;
    /**
     * No line reaches this width, so only '\n' breaks.
     */
    private static final int NO_WRAP = Integer.MAX_VALUE;
    private static final int POOLS = 8;

    /**
     * Per pool, (owner Sprite, Integer cache slot) pairs, oldest first; and each pool's size limit
     * in images, 0 meaning none. Pool 1, the default, is never limited by the game.
     */
    private static final Vector[] pools = new Vector[POOLS];
    /**
     * A limit of 0 means none.
     */
    private static final int[] poolLimit = new int[POOLS];

    /**
     * Line breaks of the last layout as (start, end) character index pairs. Shared by all fonts:
     * each text call lays out and uses them before returning.
     */
    private static int[] lines = new int[32];

    private int frameCount;
    /** Per frame: size, offset of the top-left corner from the draw point. */
    private int[] frameW, frameH, frameX, frameY;
    /** Frame kind << 8 | colour index. */
    private int[] frameKind;
    private byte[][] framePixels;

    /** Per animation, 4 bytes per step: frame, ticks, dx, dy. */
    private byte[][] anims = new byte[0][];

    /** Tallest glyph plus LINE_GAP; 0 when this sprite is no font. */
    private int lineHeight;

    private int palette;
    private int mode = 1;

    /** Cached images, slot = ((palette * frameCount + frame) << 2) | flip. */
    private Image[] images;

    /** An empty sprite: it draws nothing until load() fills it. */
    Sprite() {
    }

    /**
     * Reads exactly one sprite block (see the sprite format) from the stream into this object.
     * The callers' streams go on after the block, so not a byte more is read. Nothing is changed
     * if reading fails.
     */
    public void load(DataInputStream in) throws IOException {
        int colors = Game.readUnsignedShort(in);
        // Row count; each row holds `colors` entries.
        int[][] pals = new int[Game.readUnsignedShort(in)][colors];
        for (int p = 0; p < pals.length; p++) {
            for (int c = 0; c < colors; c++) {
                pals[p][c] = Game.readInt2(in);
            }
        }
        int n = Game.readUnsignedShort(in);
        int[] w = new int[n];
        int[] h = new int[n];
        int[] x = new int[n];
        int[] y = new int[n];
        int[] kind = new int[n];
        byte[][] pixels = new byte[n][];
        for (int f = 0; f < n; f++) {
            w[f] = Game.readUnsignedShort(in);
            h[f] = Game.readUnsignedShort(in);
            x[f] = Game.readShort(in);
            y[f] = Game.readShort(in);
            int k = in.readUnsignedByte();
            int size;
            if (k == 0) {
                size = 0;
            } else if (k == 1) {
                // One bit per pixel, with rows padded to whole bytes: w 10 and h 3 give 2 bytes a
                // row, 6 in all.
                size = ((w[f] + 7) >> 3) * h[f];
            } else if (k == 2) {
                size = w[f] * h[f];
            } else {
                // Thrown before any field of this sprite is touched.
                throw new IOException("bad frame kind");
            }
            // Kinds 0 and 1 carry one colour index byte, and kind 2 has none because its pixels
            // are indices. Kind 0 with colour 255 gives 255, the blank box that image() skips.
            kind[f] = (k << 8) | (k == 2 ? 0 : in.readUnsignedByte());
            pixels[f] = new byte[size];
            in.readFully(pixels[f]);
        }
        byte[][] steps = new byte[Game.readUnsignedShort(in)][];
        for (int a = 0; a < steps.length; a++) {
            steps[a] = new byte[in.readUnsignedByte() * 4];
            in.readFully(steps[a]);
        }
        byte[] glyphs = new byte[Game.readUnsignedShort(in)];
        in.readFully(glyphs);

        // Every field is set only after the whole block has been read, so a throw anywhere above
        // leaves the old data. free() goes first because cached slots are indexed by the old frame
        // and palette counts.
        free();
        frameData = pals;
        frameCount = n;
        frameW = w;
        frameH = h;
        frameX = x;
        frameY = y;
        frameKind = kind;
        framePixels = pixels;
        anims = steps;
        glyphData = glyphs;
        int tallest = 0;
        // A glyph counts only if its advance byte, index i + 2, exists. Frame bytes past the frame
        // count are skipped.
        for (int i = 0; i + 2 < glyphs.length; i += 4) {
            int f = glyphs[i] & 0xff;
            if (f < n && h[f] > tallest) {
                tallest = h[f];
            }
        }
        // lineHeight stays 0 when no glyph names a frame with height, and text then has no height.
        lineHeight = tallest > 0 ? tallest + LINE_GAP : 0;
    }

    /**
     * Pre-renders frames first..last (-1 = to the end) in the given palette, unflipped. The last
     * argument has no meaning here: every caller passes -1.
     */
    public void setBounds(int pal, int first, int last, int unused) {
        // A last below 0 or past the end means the last frame, and a first below 0 means 0.
        if (last < 0 || last >= frameCount) {
            last = frameCount - 1;
        }
        for (int f = first < 0 ? 0 : first; f <= last; f++) {
            image(f, pal, 0);
        }
    }

    /**
     * Keeps the images built so far with this sprite for its lifetime: they leave their pool, so
     * no pool limit or stopSound() drops them, and they go away with the sprite. Used once a
     * sprite is pre-rendered.
     */
    public void clear() {
        unpool();
    }

    /** Drops this sprite's cached images; they are rebuilt when next drawn. */
    public void free() {
        // Pool entries are removed, not left behind. A stale (this, slot) pair would later null a
        // rebuilt image in that slot.
        unpool();
        images = null;
        users = 0;
    }

    /** Drops the loaded data too, leaving an empty sprite that draws nothing. */
    public void release() {
        free();
        frameData = new int[0][];
        glyphData = new byte[0];
        anims = new byte[0][];
        frameCount = 0;
        frameW = frameH = frameX = frameY = frameKind = null;
        framePixels = null;
        lineHeight = 0;
    }

    /**
     * Chooses the pool that images built from now on are charged to (1 until set). A mode outside
     * 0..7 keeps them with the sprite, unlimited. Images already built stay where they are.
     */
    public void setMode(int m) {
        mode = m;
    }

    public int getMode() {
        return mode;
    }

    /** Limits pool `pool` to `size` cached images, dropping the oldest ones beyond it. */
    public static void playSound(int pool, int size) {
        // A size of 0 or less is ignored, so this cannot lift a limit once set.
        if (pool >= 0 && pool < POOLS && size > 0) {
            poolLimit[pool] = size;
            trim(pool, size);
        }
    }

    /** Empties pool `pool`: its images are dropped from their sprites and rebuilt when drawn. */
    public static void stopSound(int pool) {
        if (pool >= 0 && pool < POOLS) {
            // Only the images go; the pool's limit stays.
            trim(pool, 0);
        }
    }

    /**
     * Pre-renders every frame of `s` in its current palette now, so the first draws do not stall,
     * and keeps those images with it (as clear() does). Counts a user.
     */
    public static void attach(Sprite s) {
        s.setBounds(s.palette, 0, -1, -1);
        // Order matters: frames must be built before clear(), which only lets go of images that
        // exist. Built after it, they would be charged to a pool.
        s.clear();
        s.users++;
    }

    /**
     * Sets the palette later draws use. It persists until changed; a palette the sprite lacks
     * draws with palette 0.
     */
    public void setPalette(int p) {
        palette = p;
    }

    public int getStyle() {
        return palette;
    }

    public int getAnimCount() {
        return anims.length;
    }

    /** Number of steps in the animation, never 0 (callers divide by it): 1 for a missing one. */
    public int getFrameCount(int anim) {
        int n = anim >= 0 && anim < anims.length ? anims[anim].length >> 2 : 0;
        return n > 0 ? n : 1;
    }

    /** Frame index of the step, -1 if there is no such step. */
    public int getStepFrame(int anim, int step) {
        int i = stepIndex(anim, step);
        return i < 0 ? -1 : anims[anim][i] & 0xff;
    }

    /** Game frames the step lasts, at least 1. */
    public int getStepTicks(int anim, int step) {
        int i = stepIndex(anim, step);
        // A step of 0 ticks lasts 1.
        int t = i < 0 ? 1 : anims[anim][i + 1] & 0xff;
        return t > 0 ? t : 1;
    }

    /** Horizontal movement in pixels that the step carries, 0 if there is no such step. */
    public int getStepDX(int anim, int step) {
        int i = stepIndex(anim, step);
        // A signed byte, -128..127, unlike the frame and ticks bytes.
        return i < 0 ? 0 : anims[anim][i + 2];
    }

    /** Vertical movement in pixels that the step carries, 0 if there is no such step. */
    public int getStepDY(int anim, int step) {
        int i = stepIndex(anim, step);
        return i < 0 ? 0 : anims[anim][i + 3];
    }

    public int getFrameWidth(int frame) {
        return frame >= 0 && frame < frameCount ? frameW[frame] : 0;
    }

    /**
     * Draws the frame of step `step` of animation `anim` at (x + hx, y + hy). The step's movement
     * is not applied here: the entity applies it to its position.
     */
    public void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int flags, int hx, int hy) {
        drawFrame(g, getStepFrame(anim, step), x + hx, y + hy, flags);
    }

    /**
     * Draws a frame at its offset from (x, y). Flag 1 mirrors it horizontally and flag 2
     * vertically about the draw point, offset included. A missing frame draws nothing.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        // Only the two flip bits go into the slot, so other flag bits cannot reach a neighbouring
        // frame's slot.
        Image img = image(frame, palette, flags & (FLIP_H | FLIP_V));
        if (img != null) {
            g.drawImage(img, left(frame, x, flags), top(frame, y, flags), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fills rect with {left, top, right, bottom} (right and bottom exclusive) of `frame` drawn at
     * (x, y) with `flags`, mirrored as drawFrame does. x and y are 8.8 fixed point (pixels << 8),
     * as Monster passes its position, so the frame's pixel offsets and size are shifted << 8;
     * hx and hy are pixels added like drawAnimFrame's. A missing frame gives an empty rect at
     * the point.
     */
    public void update(int[] rect, int frame, int x, int y, int flags, int hx, int hy) {
        int l = 0;
        int t = 0;
        int r = 0;
        int b = 0;
        if (frame >= 0 && frame < frameCount) {
            l = left(frame, 0, flags);
            t = top(frame, 0, flags);
            r = l + frameW[frame];
            b = t + frameH[frame];
        }
        // Example: x = 2560 (pixel 10), l = -4 and hx = 2 give 2560 + (-2 << 8) = 2048, pixel 8.
        rect[0] = x + ((l + hx) << 8);
        rect[1] = y + ((t + hy) << 8);
        rect[2] = x + ((r + hx) << 8);
        rect[3] = y + ((b + hy) << 8);
    }

    /**
     * Draws one line of text, or one line per '\n', placed by a MIDP anchor (0 = TOP | LEFT).
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawLines(g, s, layout(s, NO_WRAP), x, y, anchor);
    }

    /**
     * Draws text broken into lines no wider than `width` (see layout). The anchor places each
     * line horizontally and the whole block vertically.
     */
    public void drawWrapped(Graphics g, String s, int x, int y, int width, int anchor) {
        drawLines(g, s, layout(s, width), x, y, anchor);
    }

    /** Height in pixels of the block drawWrapped draws for this text and width. */
    public int getWrappedHeight(String s, int width) {
        return blockHeight(layout(s, width));
    }

    /** Sets textWidth to the width drawString gives the text (its widest line). */
    public void measureString(String s) {
        int n = layout(s, NO_WRAP);
        int widest = 0;
        for (int i = 0; i < n; i++) {
            int w = width(s, lines[2 * i], lines[2 * i + 1]);
            if (w > widest) {
                widest = w;
            }
        }
        textWidth = widest;
    }

    /** Sets status to the height of the text wrapped at `width`. */
    public void setText(String s, int width) {
        status = getWrappedHeight(s, width);
    }

    /**
     * Draws the glyph of character code `ch`. Font glyphs have offset 0, so (x, y) is its top-left.
     */
    public void drawGlyph(Graphics g, int ch, int x, int y, int flags) {
        // Same bound as the height scan in load: the advance byte must exist.
        int i = ch << 2;
        if (ch >= 0 && i + 2 < glyphData.length) {
            drawFrame(g, glyphData[i] & 0xff, x, y, flags);
        }
    }

    private int stepIndex(int anim, int step) {
        if (anim < 0 || anim >= anims.length || step < 0 || (step << 2) >= anims[anim].length) {
            return -1;
        }
        return step << 2;
    }

    private int left(int frame, int x, int flags) {
        // Mirrors about the draw point. With frameX 2 and width 5, the frame covers x+2..x+6
        // unflipped and x-7..x-3 flipped.
        return (flags & FLIP_H) != 0 ? x - frameX[frame] - frameW[frame] : x + frameX[frame];
    }

    private int top(int frame, int y, int flags) {
        return (flags & FLIP_V) != 0 ? y - frameY[frame] - frameH[frame] : y + frameY[frame];
    }

    /**
     * The cached image of a frame, built and charged to the pool of the sprite's mode if missing.
     * Null for a missing frame, an empty one or a blank box (kind 0, colour 255).
     */
    private Image image(int frame, int pal, int flip) {
        if (frame < 0 || frame >= frameCount || frameData.length == 0 || frameW[frame] == 0
                || frameH[frame] == 0 || frameKind[frame] == 255) {
            return null;
        }
        if (pal < 0 || pal >= frameData.length) {
            pal = 0;
        }
        if (images == null) {
            // Four slots per frame and palette, one per flip combination; the array is sized from
            // the palette count at first use.
            images = new Image[(frameData.length * frameCount) << 2];
        }
        int slot = ((pal * frameCount + frame) << 2) | flip;
        // Reached when frameData gained rows after the array was sized. The image is then built on
        // every draw, neither cached nor pooled.
        if (slot >= images.length) {
            return render(frame, frameData[pal], flip);
        }
        if (images[slot] == null) {
            images[slot] = render(frame, frameData[pal], flip);
            // Outside 0..7 the image is not pooled, and only free() or a new load drops it.
            if (mode >= 0 && mode < POOLS) {
                if (pools[mode] == null) {
                    pools[mode] = new Vector();
                }
                pools[mode].addElement(this);
                pools[mode].addElement(new Integer(slot));
                // The limit is at least 1 and the image just added is the newest pair. The trim
                // never drops it, so the return below is not null.
                if (poolLimit[mode] > 0) {
                    trim(mode, poolLimit[mode]);
                }
            }
        }
        return images[slot];
    }

    /**
     * Builds the ARGB pixels of a frame from a palette row, mirrored by `flip`. Colour index 255
     * and indices past the row are transparent.
     */
    private Image render(int frame, int[] pal, int flip) {
        int w = frameW[frame];
        int h = frameH[frame];
        int kind = frameKind[frame] >> 8;
        int color = frameKind[frame] & 0xff;
        byte[] pix = framePixels[frame];
        int stride = (w + 7) >> 3;
        int[] rgb = new int[w * h];
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                int c;
                if (kind == 0) {
                    c = color;
                } else if (kind == 1) {
                    // Bit 7 of each byte is the leftmost of its eight pixels; a clear bit maps to
                    // 255, transparent.
                    c = ((pix[py * stride + (px >> 3)] >> (7 - (px & 7))) & 1) != 0 ? color : 255;
                } else {
                    c = pix[py * w + px] & 0xff;
                }
                int dx = (flip & FLIP_H) != 0 ? w - 1 - px : px;
                int dy = (flip & FLIP_V) != 0 ? h - 1 - py : py;
                // Transparent pixels get ARGB 0, which createRGBImage with alpha processing draws
                // as nothing.
                rgb[dy * w + dx] = c != 255 && c < pal.length ? pal[c] : 0;
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** Drops the oldest images of a pool until at most `keep` remain. */
    private static void trim(int pool, int keep) {
        Vector v = pools[pool];
        // Each image takes two elements, owner then slot, hence keep * 2.
        while (v != null && v.size() > keep * 2) {
            Sprite owner = (Sprite) v.elementAt(0);
            int slot = ((Integer) v.elementAt(1)).intValue();
            v.removeElementAt(0);
            v.removeElementAt(0);
            if (owner.images != null && slot < owner.images.length) {
                owner.images[slot] = null;
            }
        }
    }

    /** Removes this sprite's entries from every pool, leaving its images with it. */
    private void unpool() {
        for (int p = 0; p < POOLS; p++) {
            Vector v = pools[p];
            // Walks back from the last pair so removals don't shift pairs still to visit. The -2
            // start skips a pool never created.
            for (int i = v == null ? -2 : v.size() - 2; i >= 0; i -= 2) {
                if (v.elementAt(i) == this) {
                    v.removeElementAt(i);
                    v.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Breaks the text into lines, kept in `lines`, and returns their count (0 for no text).
     * '\n' always ends a line. A line that would get wider than `width` is broken after the last
     * ' ', '/' or '-' on it (a space is dropped there, '/' and '-' stay on the line), or before
     * the character that overflows if there is none; a line always keeps one character. Breaks
     * depend only on the text before them, so a prefix lays out like the start of the whole
     * text, which the typewriter relies on when it measures the text revealed so far.
     */
    private int layout(String s, int width) {
        if (s == null || s.length() == 0) {
            return 0;
        }
        int len = s.length();
        int n = 0;
        int start = 0;
        int w = 0;
        int brk = -1;
        // The pass at i == len acts as a closing '\n', so the last line is always added. A text
        // ending in '\n' thus gets one more, empty line.
        for (int i = 0; i <= len; i++) {
            char c = i < len ? s.charAt(i) : '\n';
            if (c == '\n') {
                n = addLine(n, start, i);
                start = i + 1;
                w = 0;
                brk = -1;
                continue;
            }
            int a = advance(c);
            // i > start keeps at least one character per line, so a glyph wider than the width
            // still advances: "aa" at width 1 gives "a|a".
            if (w + a > width && i > start) {
                int next;
                if (c == ' ') {
                    n = addLine(n, start, i);
                    next = i + 1;
                } else if (brk >= 0) {
                    // A space at the break is left off both lines, while '/' and '-' end the first
                    // line.
                    n = addLine(n, start, s.charAt(brk) == ' ' ? brk : brk + 1);
                    next = brk + 1;
                } else {
                    n = addLine(n, start, i);
                    next = i;
                }
                start = next;
                w = 0;
                brk = -1;
                // The loop's i++ resumes at next, so characters after the break are measured again
                // on the new line.
                i = next - 1;
                continue;
            }
            w += a;
            // A break character at the start of a line is not recorded, so breaking there never
            // yields an empty line.
            if (i > start && (c == ' ' || c == '/' || c == '-')) {
                brk = i;
            }
        }
        return n;
    }

    private static int addLine(int n, int start, int end) {
        // Doubled on need and never shrunk. Callers read it right after the layout call.
        if (2 * n + 2 > lines.length) {
            int[] grown = new int[lines.length * 2];
            System.arraycopy(lines, 0, grown, 0, lines.length);
            lines = grown;
        }
        lines[2 * n] = start;
        lines[2 * n + 1] = end;
        return n + 1;
    }

    /**
     * Draws the n lines of the last layout. Glyphs sit on the line top, lines are lineHeight apart.
     */
    private void drawLines(Graphics g, String s, int n, int x, int y, int anchor) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= blockHeight(n) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top -= blockHeight(n);
        }
        for (int i = 0; i < n; i++) {
            int start = lines[2 * i];
            int end = lines[2 * i + 1];
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx -= width(s, start, end) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx -= width(s, start, end);
            }
            // After the loop this holds the last line's top.
            glyphY = top;
            for (int j = start; j < end; j++) {
                char c = s.charAt(j);
                drawGlyph(g, c, lx, top, 0);
                lx += advance(c);
            }
            top += lineHeight;
        }
    }

    /** Lines times line height, less the gap after the last line. */
    private int blockHeight(int n) {
        // Example: three lines at lineHeight 10 (an 8-pixel glyph plus the gap) give 28.
        return n > 0 && lineHeight > 0 ? n * lineHeight - LINE_GAP : 0;
    }

    private int width(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += advance(s.charAt(i));
        }
        return w;
    }

    /** Advance of a character; 0 for codes the glyph table lacks. */
    private int advance(char c) {
        int i = (c << 2) + 2;
        // Byte 2 of the character's 4-byte entry.
        return i < glyphData.length ? glyphData[i] & 0xff : 0;
    }
}
