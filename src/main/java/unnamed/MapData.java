/*
 * Holds the animation data shared by the actors: an RGB palette, a table of tile rectangles cut
 * from images, and 278 layout groups whose frames are lists of draw commands, each frame with a
 * duration. The load methods read these from ResourceLoader streams and must succeed before
 * drawLayout or the extent and marker queries run, since those index the arrays directly. Images
 * live in 77 slots keyed by IdTable.imageIds and are reference-counted through acquireImage and
 * releaseImage, so a tile is drawn only while its image is held. It also keeps 48 AnimationPlayers
 * that tickPlayers advances together.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapData {
    // === State ===
    public AnimationPlayer[] players;

    private byte[] palette;                // RGB triplets
    /**
     * Indexed [group][frame] and filled from the same stream, in step with layouts.
     */
    public short[][] frameDurations;
    /**
     * Indexed [group][frame][command]. Each command array starts with its type code and holds its
     * operands from index 1.
     */
    public short[][][][] layouts;          // draw commands per layout and frame
    /**
     * 395 records of image slot, source x, source y, width and height, in the order drawLayout
     * reads them.
     */
    private short[][] tileInfo;
    private Image[] images;
    /**
     * Parallel to images: for each slot, how many acquireImage calls have not yet been matched by
     * a release.
     */
    private short[] refCounts;
    /**
     * Fetched again from the Graphics on every drawLayout call.
     */
    private DirectGraphics directGraphics;

    public MapData() {
        // Preallocates 48 players and empties all 77 image slots. No resources are read until the
        // load methods run.
        this.players = new AnimationPlayer[48];
        this.images = new Image[77];
        this.refCounts = new short[77];
        for (int i = 0; i < 48; i++) {
            this.players[i] = new AnimationPlayer(this);
        }
        for (int i = 0; i < 77; i++) {
            this.images[i] = null;
            this.refCounts[i] = 0;
        }
    }

    // === Palette ===

    public final boolean loadPalette(ResourceLoader loader) {
        // Reads exactly the byte count ResourceTable lists for resource 8. Any failure, including
        // a short stream, returns false.
        DataInputStream in = new DataInputStream(loader.openStream(8));
        this.palette = new byte[ResourceTable.resourceSizes[8]];
        try {
            in.readFully(this.palette);
            in.close();
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    public final void setPaletteColor(Graphics g, int index) {
        // Each entry is three bytes, and & 0xFF turns the signed bytes back into 0-255. For
        // example, index 19 reads bytes 57, 58 and 59.
        int o = index * 3;
        g.setColor(this.palette[o] & 0xFF, this.palette[o + 1] & 0xFF, this.palette[o + 2] & 0xFF);
    }

    // === Tile info ===

    public final boolean loadTileInfo(ResourceLoader loader) {
        DataInputStream in = null;
        try {
            // Fills a local table and stores it only once all 395 records are read, so a failed
            // load leaves tileInfo null rather than half filled.
            short[][] tiles = new short[395][5];
            in = new DataInputStream(loader.openStream(26));
            for (int i = 0; i < 395; i++) {
                short[] t = tiles[i];
                // The image slot is one unsigned byte; the other four values are signed shorts.
                t[0] = (short)in.readUnsignedByte();
                t[1] = in.readShort();
                t[2] = in.readShort();
                t[3] = in.readShort();
                t[4] = in.readShort();
            }
            this.tileInfo = tiles;
            return true;
        } catch (IOException e) {
            this.tileInfo = null;
            return false;
        } finally {
            try { if (in != null) in.close(); } catch (IOException e) { }
        }
    }

    // === Layouts ===

    public final boolean loadLayouts(ResourceLoader loader) {
        DataInputStream in = null;
        try {
            // As in loadTileInfo, the results reach the fields only after every group has parsed.
            // On failure the previous arrays stay.
            short[][] attrs = new short[278][];
            short[][][][] layouts = new short[278][][][];
            in = new DataInputStream(loader.openStream(0));
            for (int i = 0; i != 278; i++) {
                // Each group holds a frame count, then for each frame a duration short, a command
                // count and that many commands.
                int numAttrs = in.readByte();
                short[] a = new short[numAttrs];
                attrs[i] = a;
                short[][][] layout = new short[numAttrs][][];
                layouts[i] = layout;
                for (int j = 0; j != numAttrs; j++) {
                    a[j] = in.readShort();
                    int numGroups = in.readByte();
                    short[][] groups = new short[numGroups][];
                    layout[j] = groups;
                    for (int k = 0; k != numGroups; k++) {
                        // Each command is a type byte followed by operands that depend on the
                        // type. A type not listed here leaves entry null, so the assignment below
                        // throws and the load returns false.
                        int cmd = in.readByte();
                        short[] entry = null;
                        switch (cmd) {
                            case 0: case 11:
                                entry = new short[4];
                                // Tile commands read the tile index first from the stream but
                                // store it at index 3, so x and y sit at 1 and 2 as in the other
                                // commands.
                                entry[3] = in.readShort();
                                entry[1] = in.readShort();
                                entry[2] = in.readShort();
                                break;
                            case 1: case 2: case 3: case 4: case 5: case 6:
                                entry = new short[5];
                                entry[1] = in.readShort();
                                entry[2] = in.readShort();
                                entry[3] = in.readShort();
                                entry[4] = in.readShort();
                                break;
                            // A type 7 command carries only a point, which findMarker reads.
                            case 7:
                                entry = new short[3];
                                entry[1] = in.readShort();
                                entry[2] = in.readShort();
                                break;
                            case 8:
                                entry = new short[5];
                                entry[1] = in.readShort();
                                entry[2] = in.readShort();
                                entry[3] = in.readShort();
                                entry[4] = in.readShort();
                                break;
                            // A type 10 command carries one palette index byte.
                            case 10:
                                entry = new short[2];
                                entry[1] = (short)in.readByte();
                                break;
                        }
                        // Every command gets its type code in slot 0 once its operands are read.
                        entry[0] = (short)cmd;
                        groups[k] = entry;
                    }
                }
            }
            this.frameDurations = attrs;
            this.layouts = layouts;
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            try { if (in != null) in.close(); } catch (IOException e) { }
        }
    }

    // === Image management ===

    public final boolean acquireImage(ResourceLoader loader, int resourceId) {
        // Searches the slots one by one for resourceId. An id not in the table fails without
        // loading anything.
        int slot = 0;
        while (slot < 77 && resourceId != IdTable.imageIds[slot]) slot++;
        if (77 == slot) return false;
        short[] refs = this.refCounts;
        // Only the first acquire loads the image. If the load fails it returns false without
        // counting, so the slot stays empty.
        if (refs[slot] == 0) {
            this.images[slot] = loader.loadImage(resourceId);
            if (this.images[slot] == null) return false;
        }
        refs[slot]++;
        return true;
    }

    public final boolean releaseImage(int resourceId) {
        int slot = 0;
        while (slot < 77 && resourceId != IdTable.imageIds[slot]) slot++;
        if (77 == slot) return false;

        // Releasing an id whose count is already 0 changes nothing but still returns true; false
        // only means the id is not in the table. For example, two acquires and one release keep
        // the image, and the second release drops it.
        short rc = this.refCounts[slot];
        if (rc > 0) {
            rc = (short)(rc - 1);
            if (0 == rc) {
                this.images[slot] = null;
            }
            this.refCounts[slot] = rc;
        }
        return true;
    }

    // === Players ===

    public final AnimationPlayer newPlayer() {
        // The new player is not added to players, so tickPlayers does not advance it.
        return new AnimationPlayer(this);
    }

    // === Render layout ===

    public final void drawLayout(Graphics g, int group, int offset, int baseX, int baseY) {
        // A negative group draws nothing; offset picks the frame within the group.
        if (group < 0) return;
        this.directGraphics = DirectUtils.getDirectGraphics(g);
        // The clip is saved once so each tile can narrow it and then restore it.
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        short[][] tiles = this.tileInfo;
        Image[] imgs = this.images;
        short[][] layout = this.layouts[group][offset];
        int numItems = layout.length;
        for (int i = 0; i != numItems; i++) {
            short[] item = layout[i];
            int type = item[0];
            if (type == 0 || type == 11) {
                // The image is shifted so the tile's source rectangle lands at (drawX, drawY), and
                // the clip cuts away the rest of the sheet.
                int drawX = baseX + item[1];
                int drawY = baseY + item[2];
                int tileIdx = item[3];
                short[] tile = tiles[tileIdx];
                int imgIdx = tile[0] & 0xFFFF;
                Image image = imgs[imgIdx];
                // A tile whose image is not currently acquired is skipped without notice.
                if (image != null) {
                    int flipMode;
                    int drawPos;
                    if (type == 0) {
                        flipMode = 0;
                        drawPos = drawX - tile[1];
                    } else {
                        // type 11 draws the tile mirrored horizontally
                        flipMode = DirectGraphics.FLIP_HORIZONTAL;
                        // When flipped, the source rectangle's left edge is counted from the
                        // image's right side. For example, with a 100-wide image and a tile at x
                        // 10 of width 20, the image is drawn at drawX - 70.
                        drawPos = drawX - (image.getWidth() - tile[1] - tile[3]);
                    }
                    g.clipRect(drawX, drawY, tile[3], tile[4]);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    this.directGraphics.drawImage(image, drawPos, drawY - tile[2], 20, flipMode);
                    // Restoring the saved clip after each tile also discards any clip narrowed by
                    // an earlier type 1 command.
                    g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                }
            } else if (type != 2 && type != 7) {
                switch (type) {
                    case 1:
                        // Narrows the clip for the commands that follow, until a tile or the end
                        // of the layout restores it.
                        g.clipRect(baseX + item[1], baseY + item[2], item[3], item[4]);
                        break;
                    case 8:
                        g.drawLine(baseX + item[1], baseY + item[2], baseX + item[3], baseY + item[4]);
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        int sx = baseX + item[1];
                        int sy = baseY + item[2];
                        short sw = item[3];
                        short sh = item[4];
                        switch (type) {
                            case 3:
                                // MIDP's drawRect and drawArc cover width+1 by height+1 pixels, so
                                // subtracting 1 makes the outlines the same size as the filled
                                // shapes.
                                g.drawRect(sx, sy, sw - 1, sh - 1);
                                break;
                            case 4:
                                g.fillRect(sx, sy, sw, sh);
                                break;
                            case 5:
                                g.drawArc(sx, sy, sw - 1, sh - 1, 0, 360);
                                break;
                            case 6:
                                g.fillArc(sx, sy, sw, sh, 0, 360);
                                break;
                        }
                        break;
                    }
                    case 10:
                        // Sets the colour used by the lines, rectangles and arcs that follow in
                        // this layout.
                        setPaletteColor(g, item[1]);
                        break;
                }
            }
        }
        // Leaves the caller's clip as it was on entry.
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    // === Frame durations ===

    public final short getFrameDuration(int layout, int frame) {
        return this.frameDurations[layout][frame];
    }

    /**
     * Gives a command's x origin. For a line it is the smaller endpoint x, and it is 0 for types
     * without a position, such as colour 10.
     */
    public static int minX(short[] cmd) {
        switch (cmd[0]) {
            case 0: case 1: case 2: case 3: case 4: case 5: case 6:
            case 7: case 9: case 11:
                return cmd[1];
            case 8:
                return cmd[1] < cmd[3] ? cmd[1] : cmd[3];
            default:
                return 0;
        }
    }

    public static int minY(short[] cmd) {
        switch (cmd[0]) {
            case 0: case 1: case 2: case 3: case 4: case 5: case 6:
            case 7: case 9: case 11:
                return cmd[2];
            case 8:
                return cmd[2] < cmd[4] ? cmd[2] : cmd[4];
            default:
                return 0;
        }
    }

    /**
     * Width of the union of all positioned commands. Each command spans from its minX to minX plus
     * its width: the tile width, the rectangle width or the line's horizontal length. Colour
     * commands are ignored. For example, a tile at x -5 of width 10 and a rectangle at x 2 of
     * width 20 give 22 - (-5) = 27.
     */
    public final int getExtentWidth(int group, int offset) {
        short[][] layout = this.layouts[group][offset];
        int numItems = layout.length;
        if (numItems == 0) return 0;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        for (int i = 0; i != numItems; i++) {
            if (layout[i][0] != 10) {
                int left  = minX(layout[i]);
                int right;
                switch (layout[i][0]) {
                    case 0: case 11:
                        right = this.tileInfo[layout[i][3] & 0xFFFF][3];
                        break;
                    case 1: case 2: case 3: case 4: case 5: case 6:
                        right = layout[i][3];
                        break;
                    case 8: {
                        int dx = layout[i][1] - layout[i][3];
                        right = dx < 0 ? -dx : dx;
                        break;
                    }
                    case 9:
                        right = 0;
                        break;
                    default:
                        right = 0;
                        break;
                }
                right += left;
                if (left < minX)  minX = left;
                if (right > maxX) maxX = right;
            }
        }
        return maxX - minX;
    }

    /**
     * Same scheme as getExtentWidth on the y axis, using tile height, rectangle height and the
     * line's vertical length.
     */
    public final int getExtentHeight(int group, int offset) {
        short[][] layout = this.layouts[group][offset];
        int numItems = layout.length;
        if (numItems == 0) return 0;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i != numItems; i++) {
            if (layout[i][0] != 10) {
                int top = minY(layout[i]);
                int bottom;
                switch (layout[i][0]) {
                    case 0: case 11:
                        bottom = this.tileInfo[layout[i][3] & 0xFFFF][4];
                        break;
                    case 1: case 2: case 3: case 4: case 5: case 6:
                        bottom = layout[i][4];
                        break;
                    case 8: {
                        int dy = layout[i][2] - layout[i][4];
                        bottom = dy < 0 ? -dy : dy;
                        break;
                    }
                    case 9:
                        bottom = 0;
                        break;
                    default:
                        bottom = 0;
                        break;
                }
                bottom += top;
                if (top < minY)  minY = top;
                if (bottom > maxY) maxY = bottom;
            }
        }
        return maxY - minY;
    }

    // === Markers ===

    public final int countMarkers(int group, int offset) {
        // Counts the type 7 commands in the frame; findMarker's target runs from 0 to this count
        // minus 1.
        short[][] layout = this.layouts[group][offset];
        int count = 0;
        for (int i = layout.length - 1; i != -1; i--) {
            if (layout[i][0] == 7) count++;
        }
        return count;
    }

    /**
     * target is the zero-based position among markers in command order. out receives x and y, or
     * zeros with false when the frame has fewer markers.
     */
    public final boolean findMarker(int[] out, int group, int offset, int target) {
        short[][] layout = this.layouts[group][offset];
        int count = 0;
        int numItems = layout.length;
        for (int i = 0; i != numItems; i++) {
            if (layout[i][0] == 7) {
                if (count == target) {
                    out[0] = layout[i][1];
                    out[1] = layout[i][2];
                    return true;
                }
                count++;
            }
        }
        out[0] = out[1] = 0;
        return false;
    }

    /**
     * Scans from the last command, so when a frame has several type 2 commands the last one wins.
     * out needs four slots, for x, y, width and height.
     */
    public final boolean findBox(int[] out, int group, int offset) {
        short[][] layout = this.layouts[group][offset];
        for (int i = layout.length - 1; i != -1; i--) {
            if (layout[i][0] == 2) {
                out[0] = layout[i][1];
                out[1] = layout[i][2];
                out[2] = layout[i][3];
                out[3] = layout[i][4];
                return true;
            }
        }
        out[0] = out[1] = out[2] = out[3] = 0;
        return false;
    }

    // === Animation tick ===

    public final void tickPlayers(int dt) {
        // Advances all 48 pooled players by dt, from the last index down to the first.
        AnimationPlayer[] players = this.players;
        int i = 48;
        do {
            players[--i].advance(dt);
        } while (i != 0);
    }
}
