import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * The project's data generator: writes the placeholder art and sounds (palette /i, tile info /aa, layouts /a,
 * the imageIds images, sounds /ct and /cs) and calls the text and level generators.
 * Run: javac -d /tmp/gen tools/*.java && java -cp /tmp/gen DataGen src/main/resources
 */
public class DataGen {
    /**
     * Output folder, set once by main before any writer runs; out() resolves every path against
     * it.
     */
    static File res;

    public static void main(String[] a) throws Exception {
        res = new File(a.length > 0 ? a[0] : "src/main/resources");
        // FileOutputStream cannot create folders, so the folder must exist before the first file
        // is opened.
        res.mkdirs();
        palette();
        tileInfo();
        layouts();
        // images() skips the level tile sets because GenLevels.generate writes those PNGs under
        // the same ids.
        images();
        // menu music (sound 0): a pan-flute tune the menu restarts; effect (sound 1): three woodblock notes
        sound("/ct", new int[]{72, 74, 76, 79, 76, 74, 72, 69, 72, 74, 76, 79, 81, 79, 76, 74}, 75, 240);
        // At 480 ticks per beat, 48 ticks per note makes the whole three-note effect 144 ticks
        // long.
        sound("/cs", new int[]{79, 84, 91}, 115, 48);
        GenText.generate(res);
        GenLevels.generate(res);
    }

    /**
     * Truncates an existing file; the caller must close the stream so it is flushed.
     */
    static DataOutputStream out(String path) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(res, path)));
    }

    // === /i: 54 RGB colours; menu colours (0, 7, 9, 13, 27, 28) stay dark behind the white font, 19 (shadows) too;
    // 20-24 the actor sets, 25-34 objects and effects, 35-40 the level map, 43 outlines, 44/45 chains ===
    static final int[] COLOURS = {
        0, 0x100C1C, 1, 0x000000, 2, 0xFFFFFF, 3, 0xC8C8C8, 4, 0x808080, 5, 0x404040,
        6, 0xE8B030, 7, 0x601810, 8, 0xE07828, 9, 0x8C2418, 12, 0xC8963C, 13, 0x301C14, 14, 0xDCAA50,
        19, 0x181818, 20, 0xF8F8F0, 21, 0x50C850, 22, 0x508CFF, 23, 0xE02828, 24, 0xAA3CDC, 25, 0xFFFF00,
        26, 0xFFC800, 27, 0x281828, 28, 0x382018, 29, 0x00E6E6, 30, 0x966432, 31, 0xFF50A0, 32, 0xDCD2BE,
        33, 0xFF7800, 34, 0xC8C8DC, 35, 0xFFD23C, 36, 0x8C8C8C, 37, 0xFFFFFF, 38, 0xFF3C3C, 39, 0x3CFF78,
        40, 0x3C6E32, 43, 0x141414, 44, 0xA0A0A0, 45, 0x606060};

    static void palette() throws IOException {
        int[] p = new int[54];
        // Indices missing from COLOURS get a ramp, e.g. 10 gives 0x404040 + 0x1E140A = 0x5E544A;
        // at 53 the sum is 0xDFAA75, so no channel carries into the next.
        for (int i = 0; i < 54; i++) p[i] = 0x404040 + i * 0x030201;
        // COLOURS holds index, value pairs; an index of 54 or more would throw here.
        for (int i = 0; i < COLOURS.length; i += 2) p[COLOURS[i]] = COLOURS[i + 1];
        DataOutputStream o = out("/i");
        for (int i = 0; i < 54; i++) {
            // writeByte keeps only the low 8 bits, so the shifts give red, green and blue in that
            // order.
            o.writeByte(p[i] >> 16);
            o.writeByte(p[i] >> 8);
            o.writeByte(p[i]);
        }
        o.close();
    }

    // === /aa: 395 x (image slot, x, y, w, h); tile t lies in slot t % 77 (slot 0 instead of a level tile set's) at
    // (0, 0, 16, 16), every image being at least 16 x 16; tiles 11 and 12 are the whole logo images 10 and 11
    // (slots 11 and 12, layouts 38, 39) ===
    static final int LOGO_W = 120, LOGO_H = 64;

    static void tileInfo() throws IOException {
        DataOutputStream o = out("/aa");
        for (int t = 0; t < 395; t++) {
            boolean logo = t == 11 || t == 12;
            // Tile 34 lands in slot 34, whose id 56 is a tile set, so slot 0 is written instead;
            // tile 111 wraps to slot 34 too.
            o.writeByte(TILE_SETS.indexOf("," + IMAGE_IDS[t % 77] + ",") < 0 ? t % 77 : 0);
            o.writeShort(0);
            o.writeShort(0);
            o.writeShort(logo ? LOGO_W : 16);
            o.writeShort(logo ? LOGO_H : 16);
        }
        o.close();
    }

    // === Images: every imageIds id (IdTable.java) but the level tile sets, 16 x 16 and blank; 10 and 11 are the logos ===
    static final int[] IMAGE_IDS = {1, 44, 16, 27, 17, 58, 2, 20, 22, 23, 24, 10, 11, 28, 3, 60, 31, 18, 59, 42, 50,
        46, 47, 49, 48, 13, 14, 15, 51, 52, 45, 54, 53, 12, 56, 55, 57, 91, 61, 65, 90, 62, 63, 64, 93, 92, 89, 66, 67,
        68, 82, 69, 77, 79, 76, 70, 71, 80, 78, 74, 72, 73, 75, 81, 84, 87, 83, 85, 86, 4, 5, 6, 7, 21, 25, 95, 94};
    static final String PATHS = "abcdefghijklmnopqrstuvwxyz", TILE_SETS = ",56,61,66,76,83,"; // GenLevels makes these

    static void images() throws IOException {
        for (int id : IMAGE_IDS) {
            if (TILE_SETS.indexOf("," + id + ",") >= 0) continue;
            boolean logo = id == 10 || id == 11;
            BufferedImage im = new BufferedImage(logo ? LOGO_W : 16, logo ? LOGO_H : 16, BufferedImage.TYPE_INT_ARGB);
            if (logo) {
                Graphics2D g = im.createGraphics();
                g.setColor(new Color(id == 10 ? 0x8C2418 : 0x301C14));
                g.fillRoundRect(0, 0, LOGO_W, LOGO_H, 24, 24);
                g.setColor(new Color(0xF8F8F0));
                g.fillOval(LOGO_W / 2 - 24, 8, 48, 48);
                g.setColor(Color.BLACK);
                g.fillOval(LOGO_W / 2 - (id == 10 ? 12 : 20), 20, 24, 24);
                g.dispose();
            }
            // One letter below 26, else two: id 44 gives "/as". Same names as GenLevels.path; ids
            // of 702 and above would throw.
            String p = "/" + (id < 26 ? "" : PATHS.substring(id / 26 - 1, id / 26)) + PATHS.charAt(id % 26);
            ImageIO.write(im, "png", new File(res, p));
        }
    }

    // === /a: 278 layouts (frame count; per frame duration, command count, commands) ===
    static ByteArrayOutputStream lay = new ByteArrayOutputStream(), cmds = new ByteArrayOutputStream();
    /**
     * State of the layout being built; layouts() resets frames, endFrame resets count.
     */
    static int frames, count;

    /** One command: code, then its values (code 10: one byte, else shorts, in file order). */
    static void cmd(int code, int... v) {
        // ByteArrayOutputStream.write keeps the low byte, so negative values go out as
        // two's-complement shorts, e.g. -6 as FF FA.
        cmds.write(code);
        for (int x : v) {
            if (code != 10) cmds.write(x >> 8);
            cmds.write(x);
        }
        count++;
    }

    static void endFrame(int duration) {
        lay.write(duration >> 8);
        lay.write(duration);
        // The command count is one byte, so a frame holds at most 255 commands.
        lay.write(count);
        lay.write(cmds.toByteArray(), 0, cmds.size());
        cmds.reset();
        count = 0;
        frames++;
    }

    static void rect(int c, int x, int y, int w, int h) {
        cmd(10, c);
        cmd(4, x, y, w, h);
    }

    /**
     * Kind of each layout id (from TileTable and the actors' code): n still object (265: level intro
     * banner), s one-shot effect (260-264: level scenery, played looping),
     * x object with a hit box, w idle/walk loop, j jump/one-shot move, h hurt, d dying, a attack (hit box on the
     * strike frame), p attack that also shoots (marker), m shot only, o overlay drawn at the body's frame; upper case faces left.
     */
    static final String KINDS = "nnnnsnnnssnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnxnxnsnsnnnxnnsnnnxsnsnxxxxssxxnnsnnxsssxxnsnn"
        + "xxnxxxxhhddddwwAaAaAaAawwwwjjjjAawwOoOoOoAaAaAaddddhhwwPpwwOoOoOoOoxxnhhddddwwnnwwjjjjnnwwPpwwwwxxnAajjjjAahhw"
        + "wjjhhddddnwwAaAaAawwjjwwMmxxjjAaAaAaAajjhhddddwwAawwjjjjwwnnnnsssssnnnnnnnnnnnnn";

    /** Shape per id range: last id, palette colour, x, y, w, h (origin at the feet for actors). */
    static final int[] SHAPES = {
        3, 4, -6, -12, 12, 12, 6, 30, -24, 0, 48, 8, 7, 4, -6, -12, 12, 12, 8, 32, -3, -6, 6, 6, 9, 32, -10, -6, 20, 6,
        11, 4, -6, -12, 12, 12, 19, 32, -2, -2, 4, 4, 42, 4, -6, -12, 12, 12, 45, 31, -8, -16, 16, 16,
        46, 26, -6, -12, 12, 12, 48, 30, -16, -32, 32, 32, 50, 26, -5, -10, 10, 10, 52, 29, -6, -12, 12, 12,
        53, 31, -8, -16, 16, 16, 54, 26, -6, -12, 12, 12, 55, 31, -8, -16, 16, 16, 56, 25, -6, -12, 12, 12,
        59, 29, -16, 0, 32, 24, 61, 30, -16, -16, 32, 16, 64, 30, -32, 0, 64, 8, 66, 23, -20, -35, 40, 30,
        70, 34, -8, -24, 16, 8, 73, 23, -12, -24, 24, 24, 74, 4, -6, -12, 12, 12, 75, 33, -12, -24, 24, 24,
        76, 4, -6, -12, 12, 12, 81, 31, -8, -32, 16, 32, 86, 31, -8, -16, 16, 16, 88, 25, -6, -6, 12, 12,
        89, 44, -10, -10, 20, 20, 92, 23, -12, -24, 24, 24, 94, 31, -8, -16, 16, 16, 122, 20, -8, -32, 16, 32,
        128, 32, -8, -30, 16, 30, 146, 23, -8, -30, 16, 30, 154, 34, -8, -30, 16, 30, 156, 25, -55, -5, 110, 10, 157, 4, -6, -12, 12, 12,
        183, 24, -12, -44, 24, 44, 185, 25, -4, -4, 8, 8, 186, 25, -7, -7, 15, 15, 227, 21, -8, -32, 16, 32,
        255, 22, -8, -32, 16, 32, 264, 33, -8, -24, 16, 24, 265, 6, -40, -10, 80, 20, 277, 4, -6, -12, 12, 12};

    /** Level-map positions (screen-centre relative) of levels 0..9; MenuScreen.slotOrder and pairRanges. */
    static final int[] LEVEL_POS = {30, 78, 56, 50, 66, 14, 58, -22, 22, -16, -12, -6, -20, -38, -58, -34, -50, 4, -64, 44};
    static final int[] SLOT_ORDER = {9, 8, 6, 7, 5, 3, 4, 0, 1, 2};
    static final int[] PATH_PAIRS = {0, 1, 1, 2, 2, 3, -1, -1, 6, 7, 7, 8, 8, 9, -1, -1, 4, 5, -1, -1, 3, 4, 5, 6};

    static void layouts() throws IOException {
        DataOutputStream o = out("/a");
        for (int id = 0; id < 278; id++) {
            layout(id);
            // The count byte must precede the frames, so each layout is built in lay first; more
            // than 255 frames would wrap.
            o.writeByte(frames);
            lay.writeTo(o);
            lay.reset();
            frames = 0;
        }
        o.close();
    }

    static void layout(int id) {
        int s = 0;
        while (SHAPES[s] < id) s += 6;
        int c = SHAPES[s + 1], x = SHAPES[s + 2], y = SHAPES[s + 3], w = SHAPES[s + 4], h = SHAPES[s + 5];
        char k = KINDS.charAt(id);
        int dir = Character.isUpperCase(k) ? -1 : 1;
        // the hand: in front of the body, a third down from the head
        int hx = dir > 0 ? x + w : x - 12, hy = y + h / 3;
        switch (id) {
            case 35: rect(26, 0, 0, 8, 8); endFrame(100); return;                       // level-map progress icon
            // id - 27 gives tiles 11 and 12, which /aa maps to the whole logos; the offsets centre
            // the 120 x 64 image.
            case 38: case 39: cmd(0, id - 27, -LOGO_W / 2, -LOGO_H / 2); endFrame(100); return; // logo images 10, 11
            case 40: rect(7, 0, 0, 8, 12); endFrame(100); return;                        // footer bar
            case 41: rect(8, 0, 0, 8, 2); endFrame(100); return;                         // footer edges
            case 42:                                                                     // title
                rect(9, -72, -28, 144, 56);
                cmd(10, 6);
                cmd(3, -72, -28, 144, 56);
                cmd(10, 2);
                cmd(6, -20, -20, 40, 40);
                cmd(10, 1);
                cmd(6, -10, -20, 20, 20);
                endFrame(100);
                return;
            case 256: case 257: case 258: case 259: {                                    // page arrows
                // 256 and 257 point left, 258 and 259 right; odd ids get three frames in colour 2
                // stepping 2 px each, even ids one frame in colour 8.
                int d = id < 258 ? -1 : 1;
                for (int f = 0; f < (id & 1) * 2 + 1; f++) {
                    cmd(10, (id & 1) == 0 ? 8 : 2);
                    // Bars 11, 7 and 3 px high, each 2 px further out, form the arrowhead.
                    for (int i = 0; i < 3; i++) cmd(4, (d < 0 ? -2 - 2 * i : 2 * i) + d * 2 * f, 2 * i, 2, 11 - 4 * i);
                    endFrame(80);
                }
                return;
            }
            case 271: rect(35, -6, -6, 12, 12); cmd(10, 43); cmd(5, -6, -6, 12, 12); endFrame(100); return;
            case 272: cmd(10, 36); cmd(6, -3, -3, 6, 6); endFrame(100); return;
            case 273: case 274: case 275:                                                // level-map cursors
                // Colours 37, 38 and 39 for the three cursors.
                cmd(10, id - 236);
                cmd(5, -9, -9, 18, 18);
                cmd(4, -2, -18, 4, 7);
                endFrame(100);
                return;
            case 276:                                                                    // level islands + markers
                for (int f = 0; f < 10; f++) {
                    int l = 0;
                    while (SLOT_ORDER[l] != f) l++;
                    cmd(10, 40);
                    cmd(6, LEVEL_POS[2 * l] - 14, LEVEL_POS[2 * l + 1] - 4, 28, 14);
                    cmd(7, LEVEL_POS[2 * l], LEVEL_POS[2 * l + 1]);
                    endFrame(100);
                }
                return;
            case 277:                                                                    // paths: lower level -> higher
                for (int p = 0; p < 12; p++) {
                    int a = PATH_PAIRS[2 * p], b = PATH_PAIRS[2 * p + 1];
                    // A -1 pair still ends an empty frame, so frame p stays path p. Otherwise five
                    // markers from a to b at quarter steps, both ends included.
                    for (int i = 0; a >= 0 && i <= 4; i++)
                        cmd(7, LEVEL_POS[2 * a] + (LEVEL_POS[2 * b] - LEVEL_POS[2 * a]) * i / 4,
                            LEVEL_POS[2 * a + 1] + (LEVEL_POS[2 * b + 1] - LEVEL_POS[2 * a + 1]) * i / 4);
                    endFrame(100);
                }
                return;
        }
        switch (Character.toLowerCase(k)) {
            case 'n': rect(c, x, y, w, h); endFrame(100); return;
            case 'x': rect(c, x, y, w, h); cmd(2, x, y, w, h); endFrame(100); return;
            case 's':
                // Widths w, 2w/3 and w/3 centred on the box: w = 16 gives 16, 10 and 5.
                for (int f = 3; f > 0; f--) {                           // shrinking: frame 0 gives the bounds
                    cmd(10, c);
                    cmd(6, x + w / 2 - w * f / 6, y + h / 2 - h * f / 6, w * f / 3, h * f / 3);
                    endFrame(100);
                }
                return;
            case 'o':                                                // shield (123-128) or weapon with a hit box
                for (int f = 0; f < 3; f++) {
                    rect(c, hx + dir * f * 2, hy + f, 12, 4);
                    // Ids 123-128 are shields with no hit box; later overlays get one.
                    if (id > 128) cmd(2, hx + dir * f * 2, hy + f, 12, 4);
                    endFrame(100);
                }
                return;
        }
        // w 0, j 1, h 2, d 3, a 4, p 5, m 6; the first three get two frames, the rest three.
        int n = "wjhdapm".indexOf(Character.toLowerCase(k)), nf = n < 3 ? 2 : 3;
        for (int f = 0; f < nf; f++) {
            // A jump crouches 4 px then stands; dying sinks a third per frame, e.g. h = 32 gives
            // 0, 10, 21.
            int dy = n == 0 ? f : n == 1 ? 4 - 4 * f : n == 3 ? f * h / 3 : 0;           // bob, crouch, collapse
            // The first hurt frame flashes colour 25.
            rect(n == 2 && f == 0 ? 25 : c, x, y + dy, w, h - dy);
            cmd(10, 43);
            cmd(3, x, y + dy, w, h - dy);
            cmd(4, dir > 0 ? x + w - 5 : x + 3, y + dy + 4, 2, 2);                     // eye on the facing side
            if (n >= 4 && f == 1) {                                                      // strike: fist and hit box
                rect(c, hx, hy, 12, 6);
                // Only a and p get the hit box; m only shoots.
                if (n < 6) cmd(2, hx, y, 14, h / 2);
            }
            if (n >= 5) cmd(7, dir > 0 ? hx + 12 : hx, hy + 3);                         // where the shot starts
            // Frame lengths in ms: dying 300, attacks 80, walk 150, jump and hurt 120.
            endFrame(n == 3 ? 300 : n >= 4 ? 80 : n == 0 ? 150 : 120);
        }
    }

    // === /ct (menu music) and /cs (effect): format-0 Standard MIDI files, one note per beat ===
    static void sound(String path, int[] notes, int program, int ticks) throws Exception {
        // 480 ticks per quarter note, so /ct's 240 ticks per note is half a beat.
        Sequence seq = new Sequence(Sequence.PPQ, 480);
        Track t = seq.createTrack();
        t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, program, 0), 0));
        for (int i = 0; i < notes.length; i++) {
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 96), i * ticks));
            // Each note ends one tick before the next starts, so a repeated pitch is struck again
            // rather than overlapping.
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * ticks + ticks - 1));
        }
        // Type 0 allows a single track, which is all this sequence has.
        MidiSystem.write(seq, 0, new File(res, path));
    }
}
