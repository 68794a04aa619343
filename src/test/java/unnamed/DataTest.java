package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Callable;

import javax.sound.midi.MidiSystem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The art data made by tools/DataGen.java (/a layouts, /aa tile info, /i palette, the imageIds images, /ct and /cs)
 * as the running game loads it through MapData and ResourceLoader, and what the code relies on in it.
 */
public class DataTest {
    private static GameHarness h;
    private static Object tiles; // the game's MapData

    @BeforeClass
    public static void start() throws Exception {
        // A new folder each run means the game starts with no saved data.
        h = GameHarness.start(new File(System.getProperty("java.io.tmpdir"), "datatest" + System.nanoTime()), null);
        h.waitUntil("the menu scene", 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(h.scene() != null);
            }
        });
        tiles = h.call(h.canvas(), "getTileSet");
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    private static short[][][][] layouts() throws Exception {
        return (short[][][][]) h.get(tiles, "layouts");
    }

    /**
     * This fills p with the marker's two coordinates; the marker must be found.
     */
    private static int[] marker(int id, int frame, int n) throws Exception {
        int[] p = new int[2];
        assertTrue("marker " + n + " of layout " + id + " frame " + frame,
                ((Boolean) h.call(tiles, "findMarker", p, id, frame, n)).booleanValue());
        return p;
    }

    private static boolean hasBox(int id, int frame) throws Exception {
        return ((Boolean) h.call(tiles, "findBox", new int[4], id, frame)).booleanValue();
    }

    private static int call(String method, int id) throws Exception {
        return ((Integer) h.call(tiles, method, id, 0)).intValue();
    }

    /** The job: the game loads all of it at its start and its menu loading gets through every image it needs. */
    @Test
    public void gameLoadsTheDataAndFinishesTheMenuLoading() throws Exception {
        h.waitUntil("the menu loading (logo and menu images) to finish", 20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Boolean) h.call(h.scene(), "isFinished");
            }
        });
        // 162 bytes are 54 colours of 3 bytes each, the bound checked for palette indices below.
        assertEquals(162, ((byte[]) h.get(tiles, "palette")).length);
        assertEquals(395, ((short[][]) h.get(tiles, "tileInfo")).length);
        short[][] attributes = (short[][]) h.get(tiles, "frameDurations");
        assertEquals(278, attributes.length);
        short[][][][] layouts = layouts();
        // There are 278 layouts, each with at least one frame and a positive duration per frame.
        for (int id = 0; id < 278; id++) {
            assertTrue("layout " + id + " has a frame", attributes[id].length > 0);
            for (int f = 0; f < attributes[id].length; f++) {
                assertTrue("duration of " + id + "/" + f, attributes[id][f] > 0);
                for (short[] c : layouts[id][f]) {
                    // Command 10 gives a palette index in c[1]; commands 0 and 11 give a tile
                    // index in c[3].
                    if (c[0] == 10)
                        assertTrue("palette index in " + id, c[1] >= 0 && c[1] < 54);
                    if (c[0] == 0 || c[0] == 11)
                        assertTrue("tile index in " + id, c[3] >= 0 && c[3] < 395);
                }
            }
        }
    }

    /** Menu text is white: the colours under it must be dark, and shadows too. */
    @Test
    public void paletteKeepsMenuColoursDark() throws Exception {
        byte[] p = (byte[]) h.get(tiles, "palette");
        int[] dark = {0, 7, 9, 13, 19, 27, 28};
        for (int i = 0; i < dark.length; i++) {
            // Each colour takes three bytes, starting at index * 3.
            int k = dark[i] * 3;
            // The weighted sum r*3 + g*6 + b reaches 2550 for white. A grey of 128 gives 1280 and
            // passes; a grey of 140 gives exactly 1400 and fails.
            int light = (p[k] & 255) * 3 + (p[k + 1] & 255) * 6 + (p[k + 2] & 255);
            assertTrue("colour " + dark[i] + " is dark", light < 1400);
        }
    }

    /** Every imageIds id decodes as an image (a bad one hangs preloadTiles) and holds the tile rectangles of its slot. */
    @Test
    public void imagesDecodeAndHoldTheirTiles() throws Exception {
        Object loader = h.call(h.canvas(), "getResourceLoader");
        short[] ids = (short[]) h.getStatic("IdTable", "imageIds");
        // There are 77 image slots, indexed by the first value of each tileInfo entry.
        int[] w = new int[77], hh = new int[77];
        for (int s = 0; s < 77; s++) {
            Object image = h.call(loader, "loadImage", (int) ids[s]);
            assertNotNull("image " + ids[s], image);
            w[s] = ((Integer) h.call(image, "getWidth")).intValue();
            hh[s] = ((Integer) h.call(image, "getHeight")).intValue();
        }
        // Each entry is slot, x, y, width, height. A 16 px tile at x 48 just fits an image 64 px
        // wide.
        for (short[] t : (short[][]) h.get(tiles, "tileInfo"))
            assertTrue("tile inside image slot " + t[0], t[0] < 77 && t[1] >= 0 && t[2] >= 0
                    && t[3] > 0 && t[4] > 0 && t[1] + t[3] <= w[t[0]] && t[2] + t[4] <= hh[t[0]]);
    }

    /** Footer, page arrows and the level map: the extents, frames and markers MenuScreen and the canvas use. */
    @Test
    public void menuLayoutsHoldWhatTheMenusMeasure() throws Exception {
        assertTrue("footer width (else the footer loops forever)", call("getExtentWidth", 41) > 0);
        // For example, heights 4 and 8 give 2*4 + 8 = 16.
        assertEquals("footer 16 px high", 16, 2 * call("getExtentHeight", 41) + call("getExtentHeight", 40));
        assertTrue("page arrow width", call("getExtentWidth", 256) > 0);
        byte[] slotOrder = (byte[]) h.getStatic("MenuScreen", "slotOrder");
        int[][] pairs = (int[][]) h.getStatic("MenuScreen", "pairRanges");
        assertEquals(10, layouts()[276].length);
        assertEquals(12, layouts()[277].length);
        for (int p = 0; p < pairs.length; p++) {
            // 999 marks a pair with no path to check.
            if (pairs[p][0] == 999)
                continue;
            int n = ((Integer) h.call(tiles, "countMarkers", 277, p)).intValue();
            assertTrue("path " + p + " has a way", n >= 2);
            // slotOrder gives each level's frame in layout 276, and marker 0 of that frame is the
            // level's position.
            int[] from = marker(276, slotOrder[pairs[p][0]], 0), to = marker(276, slotOrder[pairs[p][1]], 0);
            int[] first = marker(277, p, 0), last = marker(277, p, n - 1);
            assertTrue("path " + p + " starts at the lower level", first[0] == from[0] && first[1] == from[1]);
            assertTrue("path " + p + " ends at the higher level", last[0] == to[0] && last[1] == to[1]);
        }
    }

    /** Actor layouts: attack boxes, projectile markers, overlay frames and the boxes the Enemy kinds read. */
    @Test
    public void actorLayoutsHoldBoxesMarkersAndFrames() throws Exception {
        short[][][][] layouts = layouts();
        String[] sets = {"player1Anims", "player2Anims", "walkerAnims", "player5Anims", "fighterAnims", "throwerAnims", "rollerAnims"};
        int mostFrames = 0;
        for (int s = 0; s < sets.length; s++) {
            short[] ids = (short[]) h.getStatic("TileTable", sets[s]);
            for (int i = 0; i < ids.length; i++) {
                // A negative id has no layout.
                if (ids[i] < 0)
                    continue;
                // Only the last three sets, indices 4 to 6, bound the frames their overlays need.
                if (s >= 4)
                    mostFrames = Math.max(mostFrames, layouts[ids[i]].length);
                boolean box = false;
                for (int f = 0; f < layouts[ids[i]].length; f++)
                    box |= hasBox(ids[i], f);
                // Only attacks 18 to 27 of each set need a hit box in some frame.
                assertTrue("attack " + ids[i] + " of " + sets[s] + " has a hit box", box || i < 18 || i > 27);
            }
        }
        for (int t = 0; t < 2; t++)
            for (short id : (short[]) h.getStatic("TileTable", t == 0 ? "fighterOverlays" : "throwerOverlays"))
                if (id >= 0)
                    assertTrue("overlay " + id + " has the frames of the body under it", layouts[id].length >= mostFrames);
        int[] shooting = {143, 144, 178, 179, 222, 223};
        for (int i = 0; i < shooting.length; i++)
            for (int f = 0; f < layouts[shooting[i]].length; f++)
                marker(shooting[i], f, 0);
        int[] boxed = {43, 45, 53, 60, 65, 66, 67, 68, 71, 72, 78, 82, 83, 88, 89, 91, 92, 93, 94, 155, 156, 184, 185,
            224, 225};
        for (int i = 0; i < boxed.length; i++)
            assertTrue("box of " + boxed[i], hasBox(boxed[i], 0));
    }

    /** Both sounds are Standard MIDI files with notes in them. */
    @Test
    public void soundsAreMidiTunes() throws Exception {
        Object loader = h.call(h.canvas(), "getResourceLoader");
        for (int id = 96; id <= 97; id++) {
            // getSequence may need mark and reset to probe the format, which the buffered stream
            // provides.
            InputStream in = new BufferedInputStream((InputStream) h.call(loader, "openStream", id));
            assertTrue("sound " + id, MidiSystem.getSequence(in).getTickLength() > 0);
        }
    }
}
