/*
 * Loads one map layer from a numbered resource: a byte grid of tile indices drawn from a tile
 * sheet, a parallel byte grid of collision flags, and fixed-stride short tables for sprites,
 * links, entities, items and pair groups. drawVisible paints the tiles with 16-pixel cells under a
 * 16.16 fixed-point scroll position, and the ray, sweep and rectangle tests read the flag grid.
 * The same object plays scripted sequences read with the layer. Each frame has a keyframe record,
 * a motion path, animated cels, level envelopes and timed sounds. resetSequence enters frame 0,
 * tick and advanceFrame move time and frames forward, and getPosition, paintCels and
 * getEnvelopeLevel read the current frame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedTileMap {

  /**
   * Tile sheet laid out eight tiles per row: tile index t is cut from column t & 7 and row t >> 3,
   * each 16 pixels square.
   */
  private Image image;
  /**
   * Tile indices, row-major, cols * rows entries; read as unsigned so up to 256 distinct tiles.
   */
  private byte[] cells;
  /**
   * Collision bits per cell, same layout as cells; the rect tests read bit 1 as a blocking wall
   * and bit 4 as floor.
   */
  private byte[] flags = null;
  /**
   * Six shorts per sprite record; the first is remapped through IdTables.spriteIds when loaded.
   */
  private short[] sprites;
  /**
   * Four shorts per link record; the first is remapped through IdTables.animationIds.
   */
  private short[] links;
  /**
   * Seven shorts per item; slot 4 is a runtime flag that starts at 0, slot 5 is remapped through
   * IdTables.objectIds.
   */
  private short[] items = null;
  /**
   * Ten shorts per entity; slots 0 to 3 hold a pixel box (left, top, right, bottom) built from
   * tile coordinates at load time.
   */
  private short[] entities;
  private boolean loaded;
  /**
   * Screen y at which the map view starts; setSize fixes it to 34, and drawVisible also uses it in
   * its right-edge limit.
   */
  private int viewTop;
  private int width;
  private int height;
  /**
   * Scroll position in 16.16 fixed point; drawVisible uses only the integer pixel part.
   */
  private int scrollX;
  private int scrollY;
  private int cols;
  private int rows;
  /**
   * Shared by every instance; advanceFrame writes the end position of a frame here before copying
   * it into the anchor.
   */
  private static final int[] scratch = new int[4];

  /**
   * One array per group, holding (first, second) short pairs back to back.
   */
  private short[][] pairs = null;
  /**
   * Indexed [sequence][frame]: slot 0 frame id, 1 frame parameter, 2 duration, 4 flags (1 loop, 2
   * stop).
   */
  private short[][][] keyframes;
  /**
   * Indexed [sequence][frame][point]: x, y, move time, wait time; -1 and -2 in x or y are replaced
   * at run time.
   */
  private short[][][][] paths;
  /**
   * Indexed [sequence][frame][cel]: animation id, from x/y, to x/y, start time, move time, hold
   * time, and flags where bit 1 is looping and bit 2 marks a cel already started.
   */
  private short[][][][] frameCels;
  /**
   * Indexed [sequence][frame][envelope]: level, start, attack, sustain, release.
   */
  private short[][][][] envelopes;
  /**
   * Indexed [sequence][frame][sound]: sound id, trigger time, and a played marker that is set to 1
   * once fired.
   */
  private short[][][][] soundEvents;
  private int sequence;
  /**
   * Added to the y of base and anchor points by getPosition only.
   */
  private int offset;
  /**
   * Where the previous frame ended; advanceFrame sets it, and path points of -2 resolve to it.
   */
  private int anchorX;
  private int anchorY;
  private int baseX;
  private int baseY;
  /**
   * Total time added by tick; time within the current frame is elapsed - startTime.
   */
  private int elapsed;
  private int startTime;
  /**
   * -1 before the first frame; equals the frame count once the sequence has finished.
   */
  private int frameIndex;
  /**
   * One player per cel of the current frame, recreated each time advanceFrame enters a frame.
   */
  private AnimationPlayer[] celInstances;

  /**
   * Builds an empty map with no grids; the tile and flag queries need loadLayer to have filled
   * cells and flags first.
   */
  public AnimatedTileMap() {
    this.sprites = null;
    this.image = null;
    this.loaded = false;
    this.viewTop = 0;
    this.width = 0;
    this.height = 0;
    this.scrollX = 0;
    this.scrollY = 0;
  }

  public final int getViewTop() {
    return this.viewTop;
  }

  public final int getWidth() {
    return this.width;
  }

  public final int getHeight() {
    return this.height;
  }

  /**
   * A null tiles image leaves the sheet unset, so drawVisible needs one assigned before use.
   */
  public AnimatedTileMap(int resourceId, Image tiles) {
    this.sprites = null;
    this.image = null;
    this.loaded = false;
    this.viewTop = 0;
    this.width = 0;
    this.height = 0;
    this.scrollX = 0;
    this.scrollY = 0;
    this.loadLayer(resourceId);
    if(tiles != null) {
      this.image = tiles;
    }

  }

  /**
   * Also moves the view top to 34, so width and height are measured from that line.
   */
  public final void setSize(int width, int height) {
    this.viewTop = 34;
    this.width = width;
    this.height = height;
  }

  public final void setScrollX(int scrollX) {
    this.scrollX = scrollX;
  }

  public final void setScrollY(int scrollY) {
    this.scrollY = scrollY;
  }

  public final int getScrollX() {
    return this.scrollX;
  }

  public final int getScrollY() {
    return this.scrollY;
  }

  public final int getCols() {
    return this.cols;
  }

  public final int getRows() {
    return this.rows;
  }

  /**
   * Returns the row-major index, or -1 for any cell outside the grid; with 20 columns, (3, 2)
   * gives 43.
   */
  public final int cellIndex(int col, int row) {
    return col >= 0 && col < this.cols && row >= 0 && row < this.rows?this.cols * row + col:-1;
  }

  /**
   * Passes -1 through so a failed cellIndex stays a failure.
   */
  public final int cellRow(int index) {
    return index == -1?-1:index / this.cols;
  }

  /**
   * Tile number to the pixel at the tile's centre, in 16.16: tile 3 gives pixel 56, which is 56 <<
   * 16.
   */
  public static int toFixedCenter(int tile) {
    return (tile << 4) + 8 << 16;
  }

  /**
   * One tile is 16 pixels, and 16.16 adds 16 bits, so the shift is 20: tile 2 becomes pixel 32 in
   * fixed point.
   */
  public static int tileToFixed(int tile) {
    return tile << 20;
  }

  /**
   * The arithmetic shift floors, so a slightly negative position gives tile -1, not 0.
   */
  public static int fromFixedTile(int value) {
    return value >> 20;
  }

  public static int fixedToTile(int value) {
    return value >> 20;
  }

  /**
   * Entity records are ten shorts each; no table loaded counts as zero.
   */
  public final int getEntityCount() {
    return this.entities != null?this.entities.length / 10:0;
  }

  public final short[] getEntities() {
    return this.entities;
  }

  /**
   * Any cell outside the grid reads as 1, so bounds and walls both show bit 1.
   */
  public final int getCellFlags(int col, int row) {
    return this.flagAt(this.cellIndex(col, row), 1, 1);
  }

  public final int getIndexFlags(int index) {
    return this.flagAt(index, 1, 1);
  }

  /**
   * Rows above the map give the above value, or row 0's flags in the same column when above is 0.
   * Rows below give below. Off-side columns in range rows give above. rectHasFlag passes 0 for
   * both, so sides and the bottom read as empty.
   */
  private int cellOrDefault(int col, int row, int above, int below) {
    return row < 0?(above != 0?above:this.getCellFlags(col, 0)):(row >= this.rows?below:this.flagAt(this.cellIndex(col, row), above, below));
  }

  /**
   * Negative indexes give before and indexes past the grid give after; flags must already be
   * loaded.
   */
  private int flagAt(int index, int before, int after) {
    return index < 0?before:(index < this.flags.length?this.flags[index]:after);
  }

  /**
   * Writes outside the grid are dropped without error.
   */
  public final void setFlagAt(int index, int value) {
    if(index >= 0 && index < this.cols * this.rows) {
      this.flags[index] = (byte)value;
    }

  }

  public final int getSpriteCount() {
    return this.sprites != null?this.sprites.length / 6:0;
  }

  public final short[] getSprites() {
    return this.sprites;
  }

  public final int getLinkCount() {
    return this.links != null?this.links.length / 4:0;
  }

  public final short[] getLinks() {
    return this.links;
  }

  public final int getItemCount() {
    return this.items != null?this.items.length / 7:0;
  }

  public final short[] getItems() {
    return this.items;
  }

  /**
   * Slot 4 of the seven-short item record holds the runtime flag.
   */
  public final boolean isItemFlagged(int item) {
    return this.items[item * 7 + 4] == 1;
  }

  // a trigger region (item) stays flagged once the player has entered it
  public final boolean isTriggered(int item) {
    return this.isItemFlagged(item);
  }

  public final void flagItem(int item) {
    this.items[item * 7 + 4] = 1;
  }

  /**
   * Visits slot 4 of each seven-short record, starting at index 4 and stepping by 7.
   */
  public final void clearItemFlags() {
    if(this.items == null) {
      return;
    }

    for(int index = 4; index < this.items.length; index += 7) {
      this.items[index] = 0;
    }

  }

  /**
   * Each pair is two shorts, so the count is half the group array length.
   */
  public final int getPairCount(int group) {
    return this.pairs[group].length >> 1;
  }

  public final int getPairFirst(int group, int pair) {
    return this.pairs[group][pair << 1];
  }

  public final int getPairSecond(int group, int pair) {
    return this.pairs[group][(pair << 1) + 1];
  }

  // Draws the visible tiles: a partial first row/column, whole 16px tiles, then the partial remainder.
  public final void drawVisible(Graphics graphics) {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    // Integer pixels of the scroll; the low 4 bits are the shift inside a tile.
    int pixelX = this.scrollX >> 16;
    int pixelY = this.scrollY >> 16;
    int left = clipX;
    int top = clipY;
    int visibleWidth = clipWidth;
    int visibleHeight = clipHeight;
    if(left < 0) {
      left = 0;
    }

    if(top < this.viewTop) {
      top = this.viewTop;
    }

    // Trims the drawn area so its right edge stops at viewTop + width and its bottom at viewTop +
    // height.
    if(left + visibleWidth > this.viewTop + this.width) {
      visibleWidth -= left + visibleWidth - (this.viewTop + this.width);
    }

    if(top + visibleHeight > this.viewTop + this.height) {
      visibleHeight -= top + visibleHeight - (this.viewTop + this.height);
    }

    int fullCols = 0;
    int lastColWidth = 0;
    int fullRows = 0;
    int lastRowHeight = 0;
    // Example: pixelX 37 gives offsetX 5, so the first column shows the right 11 pixels of its
    // tile.
    int offsetX = pixelX & 15;
    int offsetY = pixelY & 15;
    int firstColWidth;
    if(offsetX > 0) {
      firstColWidth = 16 - offsetX;
    } else {
      firstColWidth = 0;
    }

    int firstRowHeight;
    if(offsetY > 0) {
      firstRowHeight = 16 - offsetY;
    } else {
      firstRowHeight = 0;
    }

    // Continuing the example with 176 pixels of width: 11 go to the first column, 165 remain,
    // giving 10 whole columns and a last column 5 pixels wide.
    if(firstColWidth > visibleWidth) {
      firstColWidth = visibleWidth;
    } else {
      visibleWidth -= firstColWidth;
      fullCols = visibleWidth >> 4;
      lastColWidth = visibleWidth & 15;
    }

    if(firstRowHeight > visibleHeight) {
      firstRowHeight = visibleHeight;
    } else {
      visibleHeight -= firstRowHeight;
      fullRows = visibleHeight >> 4;
      lastRowHeight = visibleHeight & 15;
    }

    // Index of the cell under the top-left visible pixel; each row then starts cols further on.
    int rowStart = (pixelY >> 4) * this.cols + (pixelX >> 4);
    int index = rowStart;
    int drawX = left;
    int drawY = top;
    int lastIndex = this.cells.length - 1;
    byte[] cells = this.cells;
    Image tiles = this.image;
    int tile;
    if(firstRowHeight > 0) {
      if(firstColWidth > 0) {
        // Negative indexes skip drawing but still advance drawX, so rows above the map leave their
        // area undrawn.
        if(index >= 0) {
          // Running past the last cell ends all drawing at once, with the clip set back to its
          // entry values.
          if(index > lastIndex) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
          }

          tile = cells[index++] & 255;
          // The source rect starts offsetX into the tile so only its visible right part is copied;
          // anchor 20 is TOP | LEFT.
          graphics.drawRegion(tiles, ((tile & 7) << 4) + offsetX, (tile >> 3 << 4) + offsetY, firstColWidth, firstRowHeight, 0, drawX, drawY, 20);
        }

        drawX += firstColWidth;
      }

      for(int col = 0; col < fullCols; ++col) {
        if(index >= 0) {
          if(index > lastIndex) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
          }

          tile = cells[index++] & 255;
          graphics.drawRegion(tiles, (tile & 7) << 4, (tile >> 3 << 4) + offsetY, 16, firstRowHeight, 0, drawX, drawY, 20);
        }

        drawX += 16;
      }

      if(lastColWidth > 0 && index >= 0) {
        if(index > lastIndex) {
          graphics.setClip(clipX, clipY, clipWidth, clipHeight);
          return;
        }

        // The index is not advanced here because the next row restarts from rowStart.
        tile = cells[index] & 255;
        graphics.drawRegion(this.image, (tile & 7) << 4, (tile >> 3 << 4) + offsetY, lastColWidth, firstRowHeight, 0, drawX, drawY, 20);
      }

      drawY += firstRowHeight;
      rowStart += this.cols;
      index = rowStart;
    }

    for(int row = 0; row < fullRows; ++row) {
      drawX = left;
      if(firstColWidth > 0) {
        if(index >= 0) {
          if(index > lastIndex) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
          }

          tile = cells[index++] & 255;
          graphics.drawRegion(tiles, ((tile & 7) << 4) + offsetX, tile >> 3 << 4, firstColWidth, 16, 0, drawX, drawY, 20);
        }

        drawX += firstColWidth;
      }

      for(int col = 0; col < fullCols; ++col) {
        if(index >= 0) {
          if(index > lastIndex) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
          }

          tile = cells[index++] & 255;
          graphics.drawRegion(tiles, (tile & 7) << 4, tile >> 3 << 4, 16, 16, 0, drawX, drawY, 20);
        }

        drawX += 16;
      }

      if(lastColWidth > 0 && index >= 0) {
        if(index > lastIndex) {
          graphics.setClip(clipX, clipY, clipWidth, clipHeight);
          return;
        }

        tile = cells[index] & 255;
        graphics.drawRegion(tiles, (tile & 7) << 4, tile >> 3 << 4, lastColWidth, 16, 0, drawX, drawY, 20);
      }

      drawY += 16;
      rowStart += this.cols;
      index = rowStart;
    }

    if(lastRowHeight > 0) {
      drawX = left;
      if(firstColWidth > 0) {
        if(index >= 0) {
          if(index > lastIndex) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
          }

          tile = cells[index++] & 255;
          graphics.drawRegion(tiles, ((tile & 7) << 4) + offsetX, tile >> 3 << 4, firstColWidth, lastRowHeight, 0, drawX, drawY, 20);
        }

        drawX += firstColWidth;
      }

      for(int col = 0; col < fullCols; ++col) {
        if(index >= 0) {
          if(index > lastIndex) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
          }

          tile = cells[index++] & 255;
          graphics.drawRegion(tiles, (tile & 7) << 4, tile >> 3 << 4, 16, lastRowHeight, 0, drawX, drawY, 20);
        }

        drawX += 16;
      }

      // The final corner tile checks its bounds inline and simply skips when past the grid.
      if(lastColWidth > 0 && index >= 0 && index <= lastIndex) {
        tile = cells[index] & 255;
        graphics.drawRegion(tiles, (tile & 7) << 4, tile >> 3 << 4, lastColWidth, lastRowHeight, 0, drawX, drawY, 20);
      }
    }

    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  // Reads the layer: tile and flag grids, object tables and the animation sequences.
  private final boolean loadLayer(int resourceId) {
    MonkeyGameCanvas.collectAndWait();
    // A second call returns false and leaves all tables as they are.
    if(this.loaded) {
      return false;
    } else {
      MonkeyGameCanvas canvas = MonkeyGameCanvas.getInstance();
      InputStream stream = canvas.getResourceLoader().openStream(resourceId);
      MonkeyGameCanvas.collectAndWait();
      DataInputStream in = new DataInputStream(stream);

      try {
        // Stream layout: a header byte, column and row counts as shorts, two more bytes, the tile
        // grid, two bytes, the flag grid, then the counted tables.
        in.readUnsignedByte();
        short layerCols = in.readShort();
        short layerRows = in.readShort();
        in.readUnsignedByte();
        in.readUnsignedByte();
        this.cols = layerCols;
        this.rows = layerRows;
        MonkeyGameCanvas.collectAndWait();
        byte[] grid = new byte[layerCols * layerRows];

        int index;
        for(index = 0; index < layerCols * layerRows; ++index) {
          grid[index] = in.readByte();
        }

        this.cells = grid;
        in.readUnsignedByte();
        in.readUnsignedByte();
        MonkeyGameCanvas.collectAndWait();
        grid = new byte[layerCols * layerRows];

        for(index = 0; index < layerCols * layerRows; ++index) {
          grid[index] = in.readByte();
        }

        this.flags = grid;
        int count;
        // Sprite count is an unsigned byte; with a zero count sprites stays null and
        // getSpriteCount reports 0.
        if((count = in.readUnsignedByte()) > 0) {
          short[] spriteTable = new short[count * 6];

          for(index = 0; index < spriteTable.length; ++index) {
            if(index % 6 == 0) {
              short id = in.readShort();
              spriteTable[index] = IdTables.spriteIds[id];
            } else {
              spriteTable[index] = in.readShort();
            }
          }

          this.sprites = spriteTable;
        }

        byte byteCount;
        // The link, item and pair counts are read as signed bytes, and only a positive count reads
        // its table.
        if((byteCount = in.readByte()) > 0) {
          short[] linkTable = new short[byteCount << 2];

          for(index = 0; index < linkTable.length; ++index) {
            if(index % 4 == 0) {
              linkTable[index] = IdTables.animationIds[in.readShort()];
            } else {
              linkTable[index] = in.readShort();
            }
          }

          this.links = linkTable;
        }

        if((count = in.readUnsignedByte()) > 0) {
          MonkeyGameCanvas.collectAndWait();
          short[] entityTable = new short[count * 10];

          for(index = 0; index < entityTable.length; ++index) {
            // Slots 0 and 1 are tile coordinates scaled to pixels. Slots 2 and 3 add one tile
            // first, so a box over tile columns 2 to 3 becomes pixels 32 to 64.
            if(index % 10 < 2) {
              entityTable[index] = (short)(in.readShort() << 4);
            } else if(index % 10 < 4) {
              entityTable[index] = (short)(in.readShort() + 1 << 4);
            } else {
              entityTable[index] = in.readShort();
            }
          }

          this.entities = entityTable;
        }

        if((byteCount = in.readByte()) > 0) {
          short[] itemTable = new short[byteCount * 7];

          for(index = 0; index < itemTable.length; ++index) {
            // The flag slot is not in the stream; it starts cleared and only flagItem sets it.
            if(index % 7 == 4) {
              itemTable[index] = 0;
            } else if(index % 7 == 5) {
              itemTable[index] = IdTables.objectIds[in.readShort()];
            } else {
              itemTable[index] = in.readShort();
            }
          }

          this.items = itemTable;
        }

        if((byteCount = in.readByte()) > 0) {
          MonkeyGameCanvas.collectAndWait();
          this.pairs = new short[byteCount][];

          for(index = 0; index < byteCount; ++index) {
            int pairCount = in.readUnsignedByte();
            MonkeyGameCanvas.collectAndWait();
            short[] pairList = new short[pairCount << 1];

            for(int value = 0; value < pairCount << 1; ++value) {
              pairList[value] = in.readShort();
            }

            this.pairs[index] = pairList;
          }
        }

        int sequenceCount;
        if((sequenceCount = in.readUnsignedByte()) > 0) {
          short[][][] allKeyframes = new short[sequenceCount][][];
          this.keyframes = allKeyframes;
          short[][][][] allPaths = new short[sequenceCount][][][];
          this.paths = allPaths;
          short[][][][] allCels = new short[sequenceCount][][][];
          this.frameCels = allCels;
          short[][][][] allEnvelopes = new short[sequenceCount][][][];
          this.envelopes = allEnvelopes;
          short[][][][] allSounds = new short[sequenceCount][][][];
          this.soundEvents = allSounds;

          for(int seq = 0; seq < sequenceCount; ++seq) {
            int frameCount = in.readUnsignedByte();
            short[][] seqKeyframes = new short[frameCount][];
            allKeyframes[seq] = seqKeyframes;
            short[][][] seqPaths = new short[frameCount][][];
            allPaths[seq] = seqPaths;
            short[][][] seqCels = new short[frameCount][][];
            allCels[seq] = seqCels;
            short[][][] seqEnvelopes = new short[frameCount][][];
            allEnvelopes[seq] = seqEnvelopes;
            short[][][] seqSounds = new short[frameCount][][];
            allSounds[seq] = seqSounds;

            for(int frame = 0; frame < frameCount; ++frame) {
              short[] keyframe = new short[5];
              seqKeyframes[frame] = keyframe;
              short frameId = IdTables.objectIds[in.readShort()];
              short frameParam = IdTables.animationIds[in.readShort()];
              short duration = in.readShort();
              boolean loop = in.readByte() > 0;
              boolean stop = in.readByte() > 0;
              keyframe[0] = frameId;
              keyframe[1] = frameParam;
              keyframe[2] = duration;
              // Loop goes in bit 1 and stop in bit 2, which hasLoopFlag and hasStopFlag test.
              keyframe[4] = (short)((loop?1:0) | (stop?2:0));
              int pointCount;
              short[][] path = new short[pointCount = in.readUnsignedByte()][4];
              seqPaths[frame] = path;

              for(int point = 0; point < pointCount; ++point) {
                short x = in.readShort();
                short y = in.readShort();
                short moveTime = in.readShort();
                short waitTime = in.readShort();
                path[point][0] = x;
                path[point][1] = y;
                path[point][2] = moveTime;
                path[point][3] = waitTime;
              }

              int celCount;
              short[][] cels = new short[celCount = in.readUnsignedByte()][9];
              seqCels[frame] = cels;

              for(int cel = 0; cel < celCount; ++cel) {
                short animationId = IdTables.animationIds[in.readShort()];
                short fromX = in.readShort();
                short fromY = in.readShort();
                short toX = in.readShort();
                short toY = in.readShort();
                short start = in.readShort();
                short moveTime = in.readShort();
                short holdTime = in.readShort();
                boolean looping = in.readBoolean();
                cels[cel][0] = animationId;
                cels[cel][1] = fromX;
                cels[cel][2] = fromY;
                cels[cel][3] = toX;
                cels[cel][4] = toY;
                cels[cel][5] = start;
                cels[cel][6] = moveTime;
                cels[cel][7] = holdTime;
                cels[cel][8] = (short)(looping?1:0);
              }

              int envelopeCount;
              short[][] envelopeList = new short[envelopeCount = in.readUnsignedByte()][5];
              seqEnvelopes[frame] = envelopeList;

              for(int envelope = 0; envelope < envelopeCount; ++envelope) {
                short level = (short)in.readUnsignedByte();
                short start = in.readShort();
                short attack = in.readShort();
                short sustain = in.readShort();
                short release = in.readShort();
                // Four bytes per envelope are read and discarded to keep the stream aligned.
                in.readInt();
                envelopeList[envelope][0] = level;
                envelopeList[envelope][1] = start;
                envelopeList[envelope][2] = attack;
                envelopeList[envelope][3] = sustain;
                envelopeList[envelope][4] = release;
              }

              byte soundCount;
              short[][] sounds = new short[soundCount = in.readByte()][3];
              seqSounds[frame] = sounds;

              for(int sound = 0; sound < soundCount; ++sound) {
                short soundId = IdTables.soundIds[in.readShort()];
                short time = in.readShort();
                sounds[sound][0] = soundId;
                sounds[sound][1] = time;
                // Played marker starts at 0; updateCels sets it when the sound fires and
                // resetSequence clears it.
                sounds[sound][2] = 0;
              }
            }
          }
        }

        stream.close();
      } catch (IOException e) {
        ;
      }
      MonkeyGameCanvas.collectAndWait();
      this.loaded = true;
      return true;
    }
  }

  public final boolean isEntityPermanent(int entity) {
    // Slot 6 of the ten-short entity record holds -1 for a permanent entity.
    return this.entities[entity * 10 + 6] == -1;
  }

  public final boolean hitsEntity(int entity, int x, int y) {
    // Indexes past the table give false rather than an array error.
    if(entity >= this.getEntityCount()) {
      return false;
    } else {
      short[] entityTable = this.entities;
      int base = entity * 10;
      short top = entityTable[base + 1];
      short left = entityTable[base];
      short bottom = entityTable[base + 3];
      short right = entityTable[base + 2];
      // Bounds are inclusive on all sides, so the box built at load time also matches the first
      // pixel of the tile past its right and bottom edge.
      return x >= left && x <= right && y >= top && y <= bottom;
    }
  }

  public final boolean isClearPath(int targetX, int targetY, int startX, int startY, int mask) {
    // Leaving the map returns -2, so that counts as blocked as well.
    return this.castRay(targetX, targetY, startX, startY, mask) == -1;
  }

  // Bresenham walk in half-tile steps; returns the first cell that has a mask bit, -2 once the ray leaves the map, else -1.
  public final int castRay(int targetX, int targetY, int startX, int startY, int mask) {
    // Shifting 16.16 by 19 gives 8-pixel half-tile units; the later >> 1 turns them into cells. A
    // start at pixel 20 is half-tile 2, cell column 1.
    int endX = targetX >> 19;
    int endY = targetY >> 19;
    int x = startX >> 19;
    int y = startY >> 19;
    int dy = endY - y;
    int dx = endX - x;
    int stepY;
    if(dy < 0) {
      dy = -dy;
      stepY = -1;
    } else {
      stepY = 1;
    }

    int stepX;
    if(dx < 0) {
      dx = -dx;
      stepX = -1;
    } else {
      stepX = 1;
    }

    int twoDy = dy << 1;
    int twoDx;
    if((twoDx = dx << 1) > twoDy) {
      int error = twoDy - (twoDx >> 1);

      while(x != endX) {
        if(error >= 0) {
          y += stepY;
          error -= twoDx;
        }

        x += stepX;
        error += twoDy;
        int cell;
        // The starting cell is never tested; only cells entered after each step are.
        if((cell = this.cellIndex(x >> 1, y >> 1)) == -1 || (this.flags[cell] & mask) != 0) {
          return cell == -1 ? -2 : cell;
        }
      }
    } else {
      int error = twoDx - (twoDy >> 1);

      while(y != endY) {
        if(error >= 0) {
          x += stepX;
          error -= twoDy;
        }

        y += stepY;
        error += twoDx;
        int cell;
        if((cell = this.cellIndex(x >> 1, y >> 1)) == -1 || (this.flags[cell] & mask) != 0) {
          return cell == -1 ? -2 : cell;
        }
      }
    }

    return -1;
  }

  /**
   * Walks the box outline clockwise in 8-pixel steps, testing bit 4 only. Cells outside the map
   * read as 1, so they never count as floor.
   */
  private boolean rectHitsFloor(int x, int y, int w, int h, int mask) {
    int right = x + w;
    int bottom = y + h;

    for(int px = x; px < right; px += 8) {
      if((this.getCellFlags(px >> 4, y >> 4) & 4) != 0) {
        return true;
      }
    }

    for(int py = y; py < bottom; py += 8) {
      if((this.getCellFlags(right >> 4, py >> 4) & 4) != 0) {
        return true;
      }
    }

    for(int px = right; px > x; px -= 8) {
      if((this.getCellFlags(px >> 4, bottom >> 4) & 4) != 0) {
        return true;
      }
    }

    for(int py = bottom; py > y; py -= 8) {
      if((this.getCellFlags(x >> 4, py >> 4) & 4) != 0) {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks the left and right edges every 8 pixels and then both bottom corners for bit 1. Rows
   * above the map are clamped to row 0, while off-map columns and a bottom below the map read as 1
   * and so block.
   */
  public final boolean rectHitsBlock(int x, int y, int w, int h, int mask) {
    int right = x + w;
    int bottom = y + h;

    for(int py = y; py < bottom; py += 8) {
      int row = Math.max(py >> 4, 0);
      if(((this.getCellFlags(right >> 4, row) | this.getCellFlags(x >> 4, row)) & 1) != 0) {
        return true;
      }
    }

    return ((this.getCellFlags(right >> 4, bottom >> 4) | this.getCellFlags(x >> 4, bottom >> 4)) & 1) != 0;
  }

  public final boolean rectHasFlag(int x, int y, int w, int h, int mask) {
    int right = x + w;
    int bottom = y + h;

    // Samples the bottom edge every 4 pixels from the right corner down to x, then x itself.
    for(int px = right; px > x; px -= 4) {
      if((this.cellOrDefault(px >> 4, bottom >> 4, 0, 0) & mask) != 0) {
        return true;
      }
    }

    return (this.cellOrDefault(x >> 4, bottom >> 4, 0, 0) & mask) != 0;
  }

  public final boolean rectTopHitsBlock(int x, int y, int w, int h, int above) {
    int right = x + w;

    for(int px = x; px < right; px += 8) {
      // Rows below the map give 1, so a top edge below the map always blocks.
      if((this.cellOrDefault(px >> 4, y >> 4, above, 1) & 1) != 0) {
        return true;
      }
    }

    return (this.cellOrDefault(right >> 4, y >> 4, above, 1) & 1) != 0;
  }

  /**
   * Floors to a multiple of 16: 37 gives 32, and -1 gives -16.
   */
  public static int alignDown(int value) {
    return value >> 4 << 4;
  }

  /**
   * Always moves to the next tile boundary: 37 gives 48, and 32 gives 48 too.
   */
  public static int alignNext(int value) {
    return (value >> 4 << 4) + 16;
  }

  // Moves a box from start towards target pixel by pixel; out holds the last free position.
  public final boolean sweepMove(int[] out, int targetX, int targetY, int startX, int startY, int offsetX, int offsetY, int w, int h, int mask) {
    int endX = targetX >> 16;
    int endY = targetY >> 16;
    int x = startX >> 16;
    int y = startY >> 16;
    int dy = endY - y;
    int dx = endX - x;
    int stepY;
    if(dy < 0) {
      dy = -dy;
      stepY = -1;
    } else {
      stepY = 1;
    }

    int stepX;
    if(dx < 0) {
      dx = -dx;
      stepX = -1;
    } else {
      stepX = 1;
    }

    // out starts at the start position, so a hit before any step reports the start.
    out[0] = x << 16;
    out[1] = y << 16;
    // The box is placed at position + offset with size w by h in whole pixels.
    if(this.rectHitsFloor(x + offsetX, y + offsetY, w, h, 4)) {
      return true;
    } else {
      int twoDy = dy << 1;
      int twoDx = dx << 1;
      if(twoDx > twoDy) {
        int error = twoDy - (twoDx >> 1);
        if(x == endX) {
          return false;
        }

        if(error >= 0) {
          y += stepY;
          error -= twoDx;
        }

        int nextX = x + stepX;
        error += twoDy;

        // Positions are tested up to, but not including, the end pixel; each free one is copied
        // into out before the next step.
        while(nextX != endX) {
          if(this.rectHitsFloor(nextX + offsetX, y + offsetY, w, h, 4)) {
            return true;
          }

          out[0] = nextX << 16;
          out[1] = y << 16;
          if(error >= 0) {
            y += stepY;
            error -= twoDx;
          }

          nextX += stepX;
          error += twoDy;
        }
      } else {
        int error = twoDx - (twoDy >> 1);
        if(y == endY) {
          return false;
        }

        if(error >= 0) {
          x += stepX;
          error -= twoDy;
        }

        int nextY = y + stepY;
        error += twoDx;

        while(nextY != endY) {
          if(this.rectHitsFloor(x + offsetX, nextY + offsetY, w, h, 4)) {
            return true;
          }

          out[0] = x << 16;
          out[1] = nextY << 16;
          if(error >= 0) {
            x += stepX;
            error -= twoDy;
          }

          nextY += stepY;
          error += twoDx;
        }
      }

      return false;
    }
  }

  public final void setSequence(int sequence) {
    this.sequence = sequence;
  }

  public final int getSequence() {
    return this.sequence;
  }

  public final void setAnchor(int anchorX, int anchorY) {
    this.anchorX = anchorX;
    this.anchorY = anchorY;
  }

  public final void setBase(int baseX, int baseY) {
    this.baseX = baseX;
    this.baseY = baseY;
  }

  public final void setOffset(int offset) {
    this.offset = offset;
  }

  /**
   * Clears each cel's started bit (& -3 keeps the looping bit) and each sound's played marker
   * across all frames of the sequence, then enters frame 0.
   */
  public final void resetSequence() {
    this.frameIndex = -1;
    this.elapsed = 0;
    int frameCount = this.keyframes[this.sequence].length;

    for(int frame = 0; frame < frameCount; ++frame) {
      short[][] cels = this.frameCels[this.sequence][frame];

      for(int cel = 0; cel < cels.length; ++cel) {
        cels[cel][8] = (short)(cels[cel][8] & -3);
      }

      int soundCount = this.soundEvents[this.sequence][frame].length;
      for(int sound = 0; sound < soundCount; ++sound) {
        this.soundEvents[this.sequence][frame][sound][2] = 0;
      }
    }

    // frameIndex is -1 here, so advanceFrame skips the anchor update and moves straight to frame
    // 0.
    this.advanceFrame();
  }

  private final int resolveFrameIndex() {
    // Once finished, queries keep reading the last frame instead of indexing past the array.
    return this.isFinished()?this.keyframes[this.sequence].length - 1:this.frameIndex;
  }

  public final void advanceFrame() {
    // Before leaving a frame, its path is evaluated at its full duration with no y offset; that
    // end point becomes the anchor that -2 points in the next frame refer to.
    if(this.frameIndex >= 0) {
      int frame = this.resolveFrameIndex();
      short duration = this.keyframes[this.sequence][frame][2];
      int[] position = scratch;
      this.interpolateFrame(frame, duration, position, 0);
      this.setAnchor(position[0], position[1]);
    }

    ++this.frameIndex;
    // Past the last frame no players are created, and isFinished becomes true.
    if(this.frameIndex < this.keyframes[this.sequence].length) {
      this.startTime = this.elapsed;
      int celCount = this.frameCels[this.sequence][this.frameIndex].length;
      MapData tileSet = MonkeyGameCanvas.getInstance().getTileSet();
      this.celInstances = new AnimationPlayer[celCount];

      for(int cel = 0; cel < celCount; ++cel) {
        this.celInstances[cel] = tileSet.newPlayer();
      }

      // A zero delta starts cels whose start time is 0 without advancing them or firing any sound.
      this.updateCels(0);
    }
  }

  private final void updateCels(int delta) {
    int time = this.elapsed - this.startTime;
    int frame = this.resolveFrameIndex();
    short[][] cels = this.frameCels[this.sequence][frame];
    int count = cels.length;

    for(int cel = 0; cel < count; ++cel) {
      // Bit 2 makes each cel start only once per reset, at the first update where its start time
      // has been reached.
      if((cels[cel][8] & 2) == 0 && cels[cel][5] <= time) {
        boolean looping = (cels[cel][8] & 1) != 0;
        this.celInstances[cel].play(cels[cel][0], true, looping);
        cels[cel][8] |= 2;
      }

      if((cels[cel][8] & 2) != 0) {
        this.celInstances[cel].advance(delta);
      }
    }

    SoundPlayer soundPlayer = MonkeyGameCanvas.getInstance().getSoundManager();
    short[][] sounds = this.soundEvents[this.sequence][frame];
    count = sounds.length;

    for(int sound = 0; sound < count; ++sound) {
      short soundTime;
      // A sound fires when its time falls in [time - delta, time). With delta 50 and time 100,
      // times 50 to 99 fire, and the marker stops repeats.
      if(sounds[sound][2] <= 0 && (soundTime = sounds[sound][1]) >= time - delta && soundTime < time) {
        soundPlayer.playSound(sounds[sound][0]);
        sounds[sound][2] = 1;
      }
    }

  }

  public final boolean hasLoopFlag() {
    int frame = this.resolveFrameIndex();
    return (this.keyframes[this.sequence][frame][4] & 1) != 0;
  }

  public final boolean hasStopFlag() {
    int frame = this.resolveFrameIndex();
    return (this.keyframes[this.sequence][frame][4] & 2) != 0;
  }

  public final int getFrameId() {
    int frame = this.resolveFrameIndex();
    return this.keyframes[this.sequence][frame][0];
  }

  public final int getFrameParam() {
    int frame = this.resolveFrameIndex();
    return this.keyframes[this.sequence][frame][1];
  }

  public final boolean isFrameDone() {
    int frame = this.resolveFrameIndex();
    // The frame is done once the time spent in it reaches its duration.
    return this.keyframes[this.sequence][frame][2] <= this.elapsed - this.startTime;
  }

  public final boolean isFinished() {
    return this.frameIndex >= this.keyframes[this.sequence].length;
  }

  public final boolean isOnLastFrame() {
    // Also true before the last frame is finished, unlike isFinished.
    return this.frameIndex >= this.keyframes[this.sequence].length - 1;
  }

  public final void tick(int delta) {
    // Frames never change here; the caller checks isFrameDone and calls advanceFrame.
    if(!this.isFinished()) {
      // Time stops growing once the frame is done, so it passes the duration by less than one
      // delta; cels keep advancing regardless.
      if(!this.isFrameDone()) {
        this.elapsed += delta;
      }

      this.updateCels(delta);
    }
  }

  public final void getPosition(int[] out) {
    int time = this.elapsed - this.startTime;
    // The offset shifts only base and anchor points vertically.
    this.interpolateFrame(this.resolveFrameIndex(), time, out, this.offset);
  }

  // Path points of -1 and -2 stand for the base and the anchor position.
  private final void interpolateFrame(int frame, int time, int[] out, int offsetY) {
    int point = 0;
    int pointEnd = 0;
    int pointStart = 0;
    // The path needs at least one point, since point 0 is read unconditionally.
    short[][] path = this.paths[this.sequence][frame];
    int toX;
    int fromX = toX = path[0][0];
    int toY;
    int fromY = toY = path[0][1];
    int length = path.length;

    // Each point takes move + wait time. The loop stops at the first point whose running end
    // reaches time, with from set to the previous point's resolved target.
    for(; point < length; ++point) {
      short moveTime = path[point][2];
      short waitTime = path[point][3];
      pointStart = pointEnd;
      pointEnd += moveTime + waitTime;
      fromX = toX;
      if((toX = path[point][0]) == -1) {
        toX = this.baseX;
      } else if(toX == -2) {
        toX = this.anchorX;
      }

      fromY = toY;
      if((toY = path[point][1]) == -1) {
        toY = this.baseY + offsetY;
      } else if(toY == -2) {
        toY = this.anchorY + offsetY;
      }

      if(time <= pointEnd) {
        break;
      }
    }

    // A first point that moves starts from the anchor, so a frame can continue from where the last
    // one ended.
    if(point == 0 && path[0][2] > 0) {
      fromX = this.anchorX;
      fromY = this.anchorY + offsetY;
    }

    // Time past the path end leaves point one past the last; it is pulled back so the last segment
    // is used.
    if(point >= length) {
      point = length - 1;
    }

    // The ratio covers only the move part of the segment; during the wait, the target is held.
    // 65536 counts as 1.0 when blending from and to.
    int ratio = FixedMath.linearStep(pointStart << 16, pointStart + path[point][2] << 16, time << 16);
    int x = FixedMath.mul(fromX << 16, 65536 - ratio) + FixedMath.mul(toX << 16, ratio);
    int y = FixedMath.mul(fromY << 16, 65536 - ratio) + FixedMath.mul(toY << 16, ratio);
    out[0] = x >> 16;
    out[1] = y >> 16;
  }

  public final void paintCels(Graphics graphics, int offsetX, int offsetY) {
    int time = this.elapsed - this.startTime;
    int frame = this.resolveFrameIndex();
    short[][] cels = this.frameCels[this.sequence][frame];

    for(int celIndex = 0; celIndex < cels.length; ++celIndex) {
      short[] cel = cels[celIndex];
      boolean visible = false;
      if((cel[8] & 2) != 0) {
        short start = cel[5];
        short moveTime = cel[6];
        short holdTime = cel[7];
        int sinceStart = time - start;
        // A cel whose start + move + hold reaches the frame duration stays visible to the end of
        // the frame; others vanish once move + hold has passed since their start.
        if(start + moveTime + holdTime >= this.keyframes[this.sequence][frame][2]) {
          visible = true;
        } else if(sinceStart < moveTime + holdTime) {
          visible = true;
        }
      }

      if(visible) {
        short start = cel[5];
        int end = start + cel[6];
        short fromX = cel[1];
        short toX = cel[3];
        short fromY = cel[2];
        short toY = cel[4];
        // Moves from the from point to the to point over [start, start + move time]; the player
        // supplies the sequence and frame to draw.
        int ratio = FixedMath.linearStep(start << 16, end << 16, time << 16);
        int x = FixedMath.mul(fromX << 16, 65536 - ratio) + FixedMath.mul(toX << 16, ratio);
        int y = FixedMath.mul(fromY << 16, 65536 - ratio) + FixedMath.mul(toY << 16, ratio);
        MapData tileSet = MonkeyGameCanvas.getInstance().getTileSet();
        AnimationPlayer player = this.celInstances[celIndex];
        tileSet.drawLayout(graphics, player.sequence, player.frame, (x >> 16) + offsetX, (y >> 16) + offsetY);
      }
    }

  }

  // Level ramps up over the attack, holds over the sustain and falls over the release.
  public final int getEnvelopeLevel() {
    int time = this.elapsed - this.startTime;
    int frame = this.resolveFrameIndex();
    short[][] envelopeList;
    int count;
    // The first envelope whose window contains time decides the level; outside all windows the
    // level is 0.
    if((count = (envelopeList = this.envelopes[this.sequence][frame]).length) > 0) {
      for(int index = 0; index < count; ++index) {
        short[] envelope = envelopeList[index];
        short start = envelope[1];
        short attack = envelope[2];
        short sustain = envelope[3];
        short release = envelope[4];
        if(time >= start && time < start + attack + sustain + release) {
          short level = envelope[0];
          // With level 100, attack 10, sustain 20 and release 10: time 5 gives 50, 15 gives 100,
          // and 35 gives 50. A zero attack or release never reaches its division, because that
          // phase's time range is empty.
          return time >= start + attack + sustain?level - (time - start - attack - sustain) * level / release:(time >= start + attack?level:(time - start) * level / attack);
        }
      }
    }

    return 0;
  }

}
