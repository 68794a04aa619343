package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The ten level maps (tools/GenLevels.java) as the game loads and plays them in MicroEmulator. */
public class LevelTest {
    /**
     * Static and created by hand, because one harness serves every test of the class; state such
     * as the unlocked levels therefore carries from one test to the next.
     */
    private static final TemporaryFolder tmp = new TemporaryFolder();
    private static GameHarness h;

    @BeforeClass
    public static void start() throws Exception {
        tmp.create();
        h = GameHarness.start(tmp.newFolder("rms"), null);
        // The menu has to finish loading once before any level is started.
        h.waitUntil("menu loaded", 20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return h.scene() != null && h.call(h.scene(), "isFinished").equals(Boolean.TRUE);
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
        tmp.delete();
    }

    private static int num(Object o, String field) throws Exception {
        return ((Number) h.get(o, field)).intValue();
    }

    /**
     * Reads any numeric array, such as short[] or byte[], as int[].
     */
    private static int[] ints(Object array) {
        int[] v = new int[Array.getLength(array)];
        for (int i = 0; i < v.length; i++) {
            v[i] = ((Number) Array.get(array, i)).intValue();
        }
        return v;
    }

    /**
     * A row of levelTable: [0] the player's kind, [1] the tile image id, [3] the map id.
     */
    private static int[] row(int level) throws Exception {
        return ints(Array.get(h.getStatic("unnamed.GameScreen", "levelTable"), level));
    }

    /** Starts level `level` as the level map does and waits until it is loaded (its intro about to play). */
    private static Object load(int level) throws Exception {
        final Object before = h.scene();
        h.call(h.canvas(), "setLevelsUnlocked", level);
        h.call(h.canvas(), "setSelectedIndex", level);
        // the level map calls showScreen(2, -1) inside the game loop: hold the loop while the test calls it
        h.set(h.canvas(), "screenActive", false);
        Thread.sleep(60);
        h.call(h.canvas(), "showScreen", 2, -1);
        h.set(h.canvas(), "screenActive", true);
        h.waitUntil("level " + level + " loaded", 20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object s = h.scene();
                // Requiring a new screen keeps the previous level's screen from passing the check.
                return s != before && s.getClass().getName().equals("unnamed.GameScreen")
                        && h.get(s, "finished").equals(Boolean.TRUE);
            }
        });
        return h.scene();
    }

    /** Waits until the level's intro has been played and the character is under control. */
    private static Object play(final Object g) throws Exception {
        h.waitUntil("intro played", 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return num(g, "phase") == 1;
            }
        });
        return g;
    }

    private static String sorted(List<Integer> v) {
        java.util.Collections.sort(v);
        return v.toString();
    }

    /** The state an actor of map kind k has once spawned (7/8, 13/14, 16/17 are facing variants). */
    private static int stateOf(int k) {
        // For example, 8 becomes 6, 14 becomes 12 and 20 stays 20.
        return k == 7 || k == 8 ? 6 : k == 13 || k == 14 ? 12 : k == 16 || k == 17 ? 15 : k;
    }

    // Every level starts from the level table, spawns every sprite of its map as a live actor of that kind
    // (so the kind is one setKind / initState accepts and the pools are large enough), plays its intro and
    // then lets its character walk and attack without an error.
    @Test
    public void everyLevelLoadsSpawnsAndPlays() throws Exception {
        for (int level = 0; level < 10; level++) {
            Object g = load(level);
            int[] spr = ints(h.call(h.get(g, "map"), "getSprites"));
            assertEquals("level " + level + ": sprite 0 is the start of the level's character", row(level)[0], spr[0]);
            List<Integer> want = new ArrayList<Integer>(), live = new ArrayList<Integer>();
            // From entry 6 on: each sprite has 6 entries, and sprite 0 is the player.
            for (int o = 6; o < spr.length; o += 6) {
                want.add(stateOf(spr[o]));
            }
            for (String pool : new String[]{"enemies", "bullets"}) {
                Object[] a = (Object[]) h.get(g, pool);
                // Slot 0 of enemies is the player, which is not one of the map's other sprites.
                for (int i = pool.equals("enemies") ? 1 : 0; i < a.length; i++) {
                    if (h.get(a[i], "active").equals(Boolean.TRUE)) {
                        live.add(num(a[i], "state"));
                    }
                }
            }
            // Sorting compares the two lists as multisets, whatever order the pools hold the
            // actors in.
            assertEquals("level " + level + ": the map's sprites as live actors", sorted(want), sorted(live));
            play(g);
            Object player = h.get(g, "player");
            int x0 = num(player, "originX");
            h.press(-4);
            h.waitFrames(15);
            h.release(-4);
            h.key(-5);
            h.waitFrames(10);
            assertNull("level " + level, h.lastError());
            assertTrue("level " + level + ": the character walks", num(player, "originX") > x0);
        }
    }

    // A ledge (the end cell of a raised block's top, flag 2) is grabbed by a character jumping against the block:
    // level 2's character -2 walks right to the block, jumps and climbs (sub-state 13) onto it.
    @Test
    public void ledgeIsGrabbedAndClimbed() throws Exception {
        final Object player = h.get(play(load(2)), "player");
        h.press(-4);
        h.waitUntil("against the block", 5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Beyond px 170, where the character walks against the block.
                return num(player, "originX") >> 16 > 170;
            }
        });
        h.key(-1);
        h.waitUntil("ledge climbed", 5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return num(player, "lastHit") == 13;
            }
        });
        h.release(-4);
        h.waitUntil("standing on the block", 5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // 13 * 16 - 1 = 207: one pixel above the top of row 13.
                return num(player, "lastHit") != 13 && num(player, "originY") >> 16 == 13 * 16 - 1;
            }
        });
    }

    // What the actors' code needs from the maps: valid tiles and ids, zones, prerequisites of bosses, walkers and
    // ledges, and every kind the game can take from a map placed in some level.
    @Test
    public void mapsHoldWhatTheCodeNeeds() throws Exception {
        Class<?> mapClass = h.cls("unnamed.AnimatedTileMap");
        Class<?> loader = h.cls("unnamed.ResourceLoader"), imageClass = h.cls("javax.microedition.lcdui.Image");
        Object res = h.call(h.canvas(), "getResourceLoader");
        TreeSet<Integer> placed = new TreeSet<Integer>();
        for (int level = 0; level < 10; level++) {
            int[] r = row(level);
            Object image = loader.getMethod("loadImage", int.class).invoke(res, r[1]);
            Object map = mapClass.getConstructor(int.class, imageClass).newInstance(r[3], image);
            String at = "level " + level + ": ";
            int cols = (Integer) h.call(map, "getCols"), rows = (Integer) h.call(map, "getRows");
            // The image is 128 px wide, so 8 tiles a row: a 64 px high image holds 4 * 8 = 32
            // tiles.
            int tilesInImage = (Integer) h.call(image, "getHeight") / 16 * 8;
            assertEquals(at + "tile set width", 128, h.call(image, "getWidth"));
            byte[] cells = (byte[]) h.get(map, "cells"), flags = (byte[]) h.get(map, "flags");
            for (int i = 0; i < cells.length; i++) {
                // The & 255 reads the byte as unsigned, so tiles 128..255 are checked too.
                assertTrue(at + "tile in the image", (cells[i] & 255) < tilesInImage);
                if ((flags[i] & 2) != 0) {
                    assertTrue(at + "ledges only for characters -2/-5", r[0] == -2 || r[0] == -5);
                    int c = i % cols;
                    // A neighbour to the left or right must carry flag bit 1 or 4.
                    assertTrue(at + "a ledge is beside a block", (((Integer) h.call(map, "getCellFlags", c - 1, i / cols)
                            | (Integer) h.call(map, "getCellFlags", c + 1, i / cols)) & 5) != 0);
                }
            }
            int zones = (Integer) h.call(map, "getEntityCount");
            assertTrue(at + "zones", zones >= 1);
            int[] spr = ints(h.call(map, "getSprites"));
            int groups = Array.getLength(h.get(map, "pairs"));
            List<Integer> kinds = new ArrayList<Integer>();
            int far24 = 0;
            for (int o = 6; o < spr.length; o += 6) {
                int k = spr[o];
                kinds.add(k);
                // Coordinates are in pixels, 16 a cell.
                assertTrue(at + "kind " + k + " inside the map", spr[o + 1] >= 0 && spr[o + 1] < cols * 16
                        && spr[o + 2] >= 0 && spr[o + 2] < rows * 16);
                if (spr[o + 4] != -1) {
                    assertTrue(at + "trigger of " + k, spr[o + 4] < (Integer) h.call(map, "getItemCount"));
                }
                if (k == 68 || k == 69) {
                    assertTrue(at + "path of launcher", spr[o + 5] >= 0 && spr[o + 5] < groups
                            && (Integer) h.call(map, "getPairCount", spr[o + 5]) > 1);
                    // A launcher counts as placing kind 22 for the check of kinds below.
                    placed.add(22);
                }
                if (k == 24) {
                    for (int p = 6; p < o; p += 6) {
                        // Counts each earlier 24 that lies at least 90 px apart across from this
                        // one.
                        far24 += spr[p] == 24 && Math.abs(spr[p + 1] - spr[o + 1]) >= 90 ? 1 : 0;
                    }
                }
            }
            placed.addAll(kinds);
            assertTrue(at + "boss 25 needs waypoints 23 and 24 far apart",
                    !kinds.contains(25) || kinds.contains(23) && far24 > 0);
            assertTrue(at + "boss 26 needs platforms 74", !kinds.contains(26) || kinds.contains(74));
            assertTrue(at + "bosses 20/26 have three phases", !kinds.contains(20) && !kinds.contains(26) || zones >= 3);
            assertEquals(at + "the player only at sprite 0", -1, kinds.indexOf(r[0]));
        }
        // every kind initState or setKind accepts, except the empty ones that remove themselves at once
        Object g = h.scene().getClass().getName().equals("unnamed.GameScreen") ? h.scene() : load(0);
        Object enemy = h.cls("unnamed.Enemy").getConstructor(h.cls("unnamed.MapData"))
                .newInstance(h.call(h.canvas(), "getTileSet"));
        h.call(enemy, "setStage", g);
        TreeSet<Integer> missing = new TreeSet<Integer>();
        for (int k = 0; k < 128; k++) {
            boolean solid = (Boolean) h.cls("unnamed.Actor").getMethod("isCharacterKind", int.class).invoke(null, k);
            h.call(enemy, "reset");
            h.call(enemy, "setKind", k);
            // Kinds 0, 31, 32 and 88 are left out of the check.
            if ((solid || h.call(enemy, "isActive").equals(Boolean.TRUE)) && k != 0 && k != 31 && k != 32 && k != 88
                    && !placed.contains(k)) {
                missing.add(k);
            }
        }
        assertEquals("kinds placed in no level", "[]", missing.toString());
    }
}
