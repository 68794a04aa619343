import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the ten level maps in the format of AnimatedTileMap.loadLayer and the five level tile sets (128 px wide PNGs
 * of 16x16 tiles); GameScreen.levelTable names each level's character, tile set, image mask and map.
 * Sprites: kind (IdTables.spriteIds index), x, y px (origin), value (setValue), trigger (item) or -1, path group or -1;
 * sprite 0 is the player's start. Zones (entities) span the map's height. Items: trigger regions x, y, w, h px.
 * Pairs: path nodes (x, y px) of the kind-22 walkers. Sequence 0: the intro (camera path, banner cel, fade, sound).
 */
public class GenLevels {
    /**
     * A sprite's y of row * 16 + 15 puts its feet on the last pixel row of row 15, just above the
     * ground.
     */
    static final int ROWS = 18, STAND = 15; // ground = rows 16-17, characters stand in row 15
    // tiles of every tile set
    static final int SKY = 0, TOP = 1, FILL = 2, PLANK = 3, LEDGE = 4, BLOCK = 5, EXTRA = 6, GRASS = 7, DECOR = 8;
    // must equal unnamed.IdTables.spriteIds (the map stores the index)
    static final int[] SPRITE_IDS = {-5, -2, -1, 2, 6, 7, 8, 12, 13, 14, 15, 16, 17, 18, 19, 20, 23, 24, 25, 26, 27, 28, 29, 30,
        33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 46, 47, 48, 49, 50, 51, 52, 53, 54, 57, 58, 59, 60, 61, 62, 68, 69, 70, 71,
        72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 89, 90, 91, 92, 93, 94, 95, 96, 97, 102, 103};
    /**
     * Level l's map goes to resource id MAP_IDS[l]; one entry per LEVELS string.
     */
    static final int[] MAP_IDS = {32, 33, 34, 35, 36, 37, 38, 39, 40, 41};
    /**
     * World w is drawn in COLOURS[w], so both arrays need one entry per world.
     */
    static final int[] TILESET_IDS = {56, 76, 66, 83, 61}; // levels 0-1, 2-3, 4-5, 6-7, 8-9
    // per world: sky, ground, plank, accent
    static final int[][] COLOURS = {
        {0x141830, 0x96643a, 0xc8965a, 0xf0d040}, {0x10281c, 0x7a7a6e, 0xa08c64, 0xe0e070},
        {0x281028, 0xa04632, 0xc87850, 0xf0a040}, {0x0c242c, 0xbeaa64, 0xd2b478, 0x60e0e0},
        {0x280808, 0x5a5050, 0x8c7864, 0xf06040}};

    /*
     * One string per level, commands "<letter><int>,<int>,...", in tiles (x = col*16+8, y = row*16+15 for sprites):
     * W cols | G c0,c1 ground | B c,r,w raised block down to the ground | E c,r,w the same with ledges (its top's
     * end cells) | P c,r,w platform (flag 4) | X c,r,w extra floor (flag 8) | D c0,c1 grass (flag 16, row 15) |
     * Z c0,c1 zone | S kind,c,r[,value,trigger,path] sprite | L anim,c,r link | T c,r,w,h trigger region |
     * A c,r,c,r... path group | I c,r where the intro camera starts.
     */
    static final String[] LEVELS = {
        // 0: short and easy
        "W44 G0,43 Z0,21 Z22,43 P16,14,4 S-1,2,15 S2,9,15,1 S6,14,15 S30,18,13 S7,30,15 L0,5,15 L1,26,15 L2,38,15"
            + " D24,27 I34,9",
        // 1: special (kill ratio): many enemies and spawners
        "W60 G0,59 Z0,19 Z20,39 Z40,59 P26,14,5 S-1,2,15 S27,5,15 S6,10,15 S7,15,15 S18,17,15 S28,22,15 S12,24,15"
            + " S33,28,13,1 S13,28,15 S14,33,15 S19,36,15 S18,42,15 S15,44,15 S29,46,15 S16,48,15 S19,50,15 S17,53,15"
            + " S8,56,15 S30,57,15 L3,8,15 L4,30,15 L0,50,15 D20,23 I50,9",
        // 2: ledges, spike traps, patrollers
        "W90 G0,89 Z0,29 Z30,59 Z60,89 E12,13,4 E50,13,3 P74,14,4 T18,12,2,4 T62,12,2,4 S-2,2,15 S33,14,12,1"
            + " S35,21,15,0,0 S36,23,15,0,0 S37,25,15,0,0 S6,27,15 S46,33,15 S47,35,15 S48,37,15 S80,42,15 S81,46,15"
            + " S34,51,12 S12,56,15 S38,65,15,0,1 S39,67,15,0,1 S49,70,15 S50,72,15 S33,75,13,1 S82,76,15 S83,80,15"
            + " S6,85,15 S30,87,15 L1,6,15 L2,32,15 L3,58,15 L4,82,15 D40,44 I80,9",
        // 3: launchers and path walkers, pendulums, snap traps, rollers
        "W100 G0,99 Z0,32 Z33,65 Z66,99 X23,13,7 E88,13,2 T8,12,2,4 T80,12,2,4 S-2,2,15 S68,14,15,0,0,0"
            + " S59,20,6 S60,27,8 S7,30,15 S69,36,15,0,-1,1 S57,40,15 S58,44,15 S61,52,6 S62,57,8 S13,62,15"
            + " S71,67,15 S73,68,15,0,1 S30,75,15 S14,85,15 S6,93,15 S72,97,15,0,1 S70,99,15"
            + " A14,15,20,15,23,12,29,12,32,15 A36,15,42,15,45,15,54,15,60,15 L0,4,15 L2,40,15 L1,74,15 D76,79 I90,9",
        // 4: boss 20 (bombs) arena, phases = zones 0/1/2
        "W26 G0,25 Z0,25 Z0,25 Z0,25 X8,11,10 E2,13,2 S-5,6,15 S30,2,12 S20,18,15 S30,23,15 L3,12,15 D10,14 I20,9",
        // 5: platforms, falling blocks, destructibles, hanging objects (91s descend into pits), holders
        "W110 G0,29 G33,84 G87,91 G94,109 Z0,35 Z36,71 Z72,109 E106,13,2 T34,12,2,4 T94,10,4,6 T99,10,3,6 T102,10,3,6"
            + " S-5,2,15 S6,12,15 S74,31,16 S74,38,14,0,0 S75,40,15 S75,44,15 S30,45,15 S103,47,15 S76,50,15"
            + " S77,52,15 S86,56,15 S87,58,15 S102,62,14 S78,66,15 S79,68,15 S6,70,15 S89,72,12 S90,76,12 S91,86,5"
            + " S92,84,12 S93,85,2 S12,88,15 S94,93,2 S95,96,15,0,1 S96,100,15,0,2 S15,102,15 S97,104,15,0,3"
            + " L0,8,15 L4,48,15 L2,90,15 D14,18 I100,9",
        // 6: long mixed level
        "W130 G0,37 G40,129 Z0,32 Z33,65 Z66,98 Z99,129 E22,13,3 P44,14,4 E118,13,2 T8,12,2,4 T67,12,2,4 S-2,2,15"
            + " S40,12,15,0,0 S41,14,15,0,0 S6,18,15 S33,23,12,1 S51,28,15 S2,30,15,1 S7,44,15 S34,45,13 S84,48,15"
            + " S52,52,15 S12,56,15 S27,58,15 S13,62,15 S42,70,15,0,1 S43,72,15,0,1 S8,76,15 S85,80,15 S53,84,15"
            + " S14,88,15 S28,90,15 S68,92,15,0,-1,0 S15,96,15 S54,102,15 S16,106,15 S17,110,15 S29,114,15 S30,122,15"
            + " S2,125,15,1 S6,127,15 A92,15,86,15,80,15,74,15 L1,10,15 L3,50,15 L0,82,15 L4,112,15 D26,30 I120,9",
        // 7: mixed, no ledges (player -1)
        "W110 G0,109 Z0,36 Z37,73 Z74,109 T84,12,2,4 S-1,2,15 S2,8,15,1 S6,14,15 S59,20,6 S86,26,15 S12,31,15"
            + " S33,34,15,1 S57,40,15 S13,45,15 S60,50,8 S87,55,15 S15,60,15 S103,64,15 S34,67,15 S70,72,15 S71,76,15"
            + " S58,78,15 S8,82,15 S69,88,15,0,0,0 S14,95,15 S2,100,15,1 S30,104,15 S7,107,15 A88,15,94,15,100,15"
            + " L2,6,15 L3,42,15 L1,80,15 D56,60 I98,9",
        // 8: boss 25 arena: it jumps between waypoint markers 23/24 where it can stand (ground, block, perches)
        "W28 G0,27 Z0,27 E12,13,3 X2,12,3 X22,12,3 S-2,4,15 S30,2,15 S23,6,15 S24,3,11 S23,12,12 S24,14,12 S25,20,15"
            + " S23,20,15 S24,24,11 S30,26,15 L0,8,15 L4,20,15 D17,20 I20,9",
        // 9: boss 26 arena with kind-74 platforms (trigger 0 = a region nobody reaches, so only the boss drops them)
        "W30 G0,29 Z0,29 Z0,29 Z0,29 P8,14,3 T0,0,1,1 S-2,3,15 S30,3,12 S74,5,10,0,0 S74,11,10,0,0 S74,17,10,0,0"
            + " S74,23,10,0,0 S26,22,15 S30,27,15 L1,14,15 D24,27 I22,9"};

    public static void main(String[] args) throws Exception {
        generate(new File(args.length > 0 ? args[0] : "src/main/resources"));
    }

    public static void generate(File resDir) throws Exception {
        // FileOutputStream cannot create folders, so the folder is made before any file is
        // written.
        resDir.mkdirs();
        for (int w = 0; w < TILESET_IDS.length; w++) {
            ImageIO.write(tileSet(COLOURS[w]), "png", new File(resDir, path(TILESET_IDS[w])));
        }
        for (int l = 0; l < LEVELS.length; l++) {
            FileOutputStream out = new FileOutputStream(new File(resDir, path(MAP_IDS[l])));
            out.write(level(LEVELS[l]));
            out.close();
        }
    }

    // resource id -> ResourceTable path ("/a".."/z", "/aa"...)
    static String path(int id) {
        // Returns the name without a leading slash: 56 gives "be" (56 / 26 = 2 is b, 56 % 26 = 4
        // is e); ids from 702 on give characters past z.
        return id < 26 ? "" + (char) ('a' + id) : "" + (char) ('a' + id / 26 - 1) + (char) ('a' + id % 26);
    }

    static BufferedImage tileSet(int[] c) {
        // Eight 16-px tiles per row; tiles 0-7 fill the first row and DECOR (8) starts the second,
        // leaving the rest transparent.
        BufferedImage img = new BufferedImage(128, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Color sky = new Color(c[0]), ground = new Color(c[1]), plank = new Color(c[2]), accent = new Color(c[3]);
        for (int t = 0; t <= DECOR; t++) {
            // t = 8 gives (0, 16).
            int x = (t & 7) << 4, y = (t >> 3) << 4;
            // Every tile is painted sky first, so whatever PLANK, EXTRA, GRASS and DECOR leave
            // uncovered shows sky.
            g.setColor(sky);
            g.fillRect(x, y, 16, 16);
            switch (t) {
            case TOP: case BLOCK: case FILL:
                g.setColor(t == FILL ? ground.darker() : ground);
                g.fillRect(x, y, 16, 16);
                g.setColor(t == FILL ? ground.darker().darker() : ground.brighter());
                if (t == FILL) {
                    g.fillRect(x + 3, y + 5, 2, 2);
                    g.fillRect(x + 11, y + 10, 2, 2);
                } else {
                    g.fillRect(x, y, 16, 3);
                }
                if (t == BLOCK) {
                    g.setColor(ground.darker().darker());
                    // drawRect covers width + 1 pixels, so 15 outlines the full 16-px tile.
                    g.drawRect(x, y, 15, 15);
                }
                break;
            case PLANK:
                g.setColor(plank);
                g.fillRect(x, y, 16, 6);
                g.setColor(plank.darker());
                g.drawRect(x, y, 15, 5);
                break;
            case LEDGE: // the edge of a block with a grip bar
                g.setColor(ground);
                g.fillRect(x, y, 16, 16);
                g.setColor(accent);
                g.fillRect(x, y, 16, 3);
                g.fillRect(x + 6, y + 3, 4, 4);
                break;
            case EXTRA: // floor that only some enemies stand on: dashed line
                g.setColor(accent.darker());
                for (int i = 0; i < 16; i += 4) {
                    g.fillRect(x + i, y, 2, 2);
                }
                break;
            case GRASS:
                g.setColor(new Color(0x40a040));
                for (int i = 1; i < 16; i += 3) {
                    // Blades at x 1, 4, 7, 10, 13 start 8 + (i & 3) px down and all reach the
                    // tile's bottom: i = 1 starts at 9 and is 7 tall.
                    g.fillRect(x + i, y + 8 + (i & 3), 1, 8 - (i & 3));
                }
                break;
            case DECOR:
                g.setColor(sky.brighter().brighter());
                g.fillOval(x + 4, y + 5, 8, 6);
                break;
            }
        }
        g.dispose();
        return img;
    }

    /**
     * Shared by fill and level; each W replaces them, so W must come first in a spec.
     */
    static int cols;
    static byte[] tiles, flags;

    static void fill(int c0, int r0, int w, int h, int tile, int flag) {
        for (int r = r0; r < r0 + h; r++) {
            for (int c = c0; c < c0 + w; c++) {
                // Cells outside the map are skipped silently; later commands overwrite earlier
                // ones on the same cell.
                if (c >= 0 && c < cols && r >= 0 && r < ROWS) {
                    tiles[r * cols + c] = (byte) tile;
                    flags[r * cols + c] = (byte) flag;
                }
            }
        }
    }

    static int kindIndex(int kind) {
        for (int i = 0; i < SPRITE_IDS.length; i++) {
            if (SPRITE_IDS[i] == kind) {
                return i;
            }
        }
        // An unlisted kind stops generation rather than writing a wrong index.
        throw new IllegalArgumentException("kind " + kind);
    }

    static byte[] level(String spec) throws IOException {
        List<int[]> sprites = new ArrayList<int[]>(), links = new ArrayList<int[]>(), zones = new ArrayList<int[]>();
        List<int[]> items = new ArrayList<int[]>(), paths = new ArrayList<int[]>();
        int[] intro = null;
        // Commands must be separated by exactly one space; an empty token makes substring(1)
        // throw.
        for (String cmd : spec.split(" ")) {
            String[] f = cmd.substring(1).split(",");
            int[] v = new int[f.length];
            for (int i = 0; i < f.length; i++) {
                v[i] = Integer.parseInt(f[i]);
            }
            switch (cmd.charAt(0)) {
            case 'W':
                cols = v[0];
                tiles = new byte[cols * ROWS];
                flags = new byte[cols * ROWS];
                // Decor every 9 columns from 3, in rows 3-6: column 3 lands in row 6, column 12 in
                // row 3. Their flags stay 0.
                for (int c = 3; c < cols; c += 9) {
                    tiles[(3 + c % 4) * cols + c] = DECOR;
                }
                break;
            case 'G':
                // Top in row 16, fill below it (ROWS - STAND - 2 = 1 row, row 17), both flag 5.
                fill(v[0], STAND + 1, v[1] - v[0] + 1, 1, TOP, 5);
                fill(v[0], STAND + 2, v[1] - v[0] + 1, ROWS - STAND - 2, FILL, 5);
                break;
            case 'B':
            case 'E':
                fill(v[0], v[1], v[2], 1, BLOCK, 5);
                // Fill runs from under the top to row 15 (STAND - r rows): r = 13 fills rows 14
                // and 15.
                fill(v[0], v[1] + 1, v[2], STAND - v[1], FILL, 5);
                if (cmd.charAt(0) == 'E') { // the end cells of the top: grabbed from beside the block (Enemy2 1538)
                    // Ledge cells get flag 7 instead of the block's 5.
                    fill(v[0], v[1], 1, 1, LEDGE, 7);
                    fill(v[0] + v[2] - 1, v[1], 1, 1, LEDGE, 7);
                }
                break;
            case 'P':
                fill(v[0], v[1], v[2], 1, PLANK, 4);
                break;
            case 'X':
                fill(v[0], v[1], v[2], 1, EXTRA, 8);
                break;
            case 'D':
                fill(v[0], STAND, v[1] - v[0] + 1, 1, GRASS, 16);
                break;
            case 'Z':
                // Zones are stored in cells, not pixels: c0, 0, c1, 17, then six zeros.
                zones.add(new int[]{v[0], 0, v[1], ROWS - 1, 0, 0, 0, 0, 0, 0});
                break;
            case 'S':
                // Positions are the cell's centre column and bottom pixel row: S-1,2,15 gives (40,
                // 255). A missing value is 0, a missing trigger or path -1.
                sprites.add(new int[]{kindIndex(v[0]), v[1] * 16 + 8, v[2] * 16 + 15,
                    v.length > 3 ? v[3] : 0, v.length > 4 ? v[4] : -1, v.length > 5 ? v[5] : -1});
                break;
            case 'L':
                links.add(new int[]{v[0], v[1] * 16 + 8, v[2] * 16 + 15, 0});
                break;
            case 'T':
                // Trigger regions are in pixels: T18,12,2,4 gives (288, 192, 32, 64).
                items.add(new int[]{v[0] * 16, v[1] * 16, v[2] * 16, v[3] * 16, 0, 0});
                break;
            case 'A':
                // Nodes are converted in place like sprites; an odd count throws on v[i + 1].
                for (int i = 0; i < v.length; i += 2) {
                    v[i] = v[i] * 16 + 8;
                    v[i + 1] = v[i + 1] * 16 + 15;
                }
                paths.add(v);
                break;
            case 'I':
                // The intro point uses the cell's vertical centre (+8), unlike sprites.
                intro = new int[]{v[0] * 16 + 8, v[1] * 16 + 8};
                break;
            default:
                throw new IllegalArgumentException(cmd);
            }
        }
        if (paths.isEmpty()) { // a map without walkers still has one (unused) group: the player start
            // Needs at least one S command; sprite 0's x and y become the only node.
            int[] start = sprites.get(0);
            paths.add(new int[]{start[1], start[2]});
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeShort(cols);
        out.writeShort(ROWS);
        out.writeShort(0);
        // Tiles, then flags, cols * ROWS bytes each, row by row.
        out.write(tiles);
        out.writeShort(0);
        out.write(flags);
        writeTable(out, sprites);
        writeTable(out, links);
        writeTable(out, zones);
        writeTable(out, items);
        // Row, group and node counts are single bytes, so 255 is the most each can hold.
        out.writeByte(paths.size());
        for (int[] p : paths) {
            out.writeByte(p.length / 2);
            for (int i = 0; i < p.length; i++) {
                out.writeShort(p[i]);
            }
        }
        // the intro: one sequence, one keyframe (objectIds 0, animationIds 0, 2000 ms, no loop, no stop)
        out.writeByte(1);
        out.writeByte(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(2000);
        out.writeShort(0);
        // camera path: hold on the intro point, then move to the base (the player start)
        out.writeByte(2);
        writeShorts(out, new int[]{intro[0], intro[1], 0, 500, -1, -1, 1200, 300});
        // one cel: the banner (animationIds 5), relative to the screen centre, looping
        out.writeByte(1);
        writeShorts(out, new int[]{5, 0, -20, 0, 0, 0, 500, 1500});
        out.writeBoolean(true);
        // one envelope: fade in from black
        out.writeByte(1);
        out.writeByte(255);
        writeShorts(out, new int[]{0, 1, 300, 700});
        out.writeInt(0);
        // one sound: soundIds 0 at 0 ms
        out.writeByte(1);
        writeShorts(out, new int[]{0, 0});
        out.close();
        return bytes.toByteArray();
    }

    static void writeTable(DataOutputStream out, List<int[]> rows) throws IOException {
        out.writeByte(rows.size());
        for (int[] row : rows) {
            writeShorts(out, row);
        }
    }

    /**
     * writeShort keeps the low 16 bits, so -1 goes out as FFFF.
     */
    static void writeShorts(DataOutputStream out, int[] v) throws IOException {
        for (int i = 0; i < v.length; i++) {
            out.writeShort(v[i]);
        }
    }
}
