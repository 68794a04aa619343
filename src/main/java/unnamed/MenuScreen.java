/*
 * Runs the game's front-end screen as a state machine. It covers a staged loader, logo screens,
 * the main menu, settings, a language list, yes/no prompts, paged text, a level map with animated
 * moves between slots, a store built from application properties, and end-of-level result screens.
 * A state is requested through changeState, which only records queuedState and sets the soft keys;
 * update applies the request on its next call and does the entry work for the new state.
 * queueAction defers a state until a fade to black has finished, and onInput then applies it. The
 * static panel fields written by layoutPanel are read by the drawing code that runs right after it
 * in the same frame. Menus are short arrays with a four-entry header, handled by the static list
 * helpers.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Main menu and navigation screens.
 * Manages: logo screens, main menu with scrolling list, settings panels,
 * loading progress, result statistics, level selection, store and paged text.
 */
final class MenuScreen extends Scene {

    // ===== Menu state machine =====
    private int elapsed = 0;
    /**
     * Current screen number; render, onInput and the per-state part of update all switch on it.
     * Only update assigns it, copying it from queuedState.
     */
    private int state = 0;
    /**
     * Zero means no deferred state. onInput uses this value once the engine reports the fade
     * finished and not fading, and then starts a fade from black.
     */
    private int pendingAction = 0;      // state entered once the fade to black has completed
    /**
     * Scene handed to showScreenDefault when state 2 is entered; the level map's confirm sets it
     * to 2.
     */
    private int nextScene = 0;
    /**
     * Active list. m[0] is the item count, m[1] the title text id, m[2] a bit mask of items that
     * show an on/off value, m[3] the selected position, and item text ids start at m[4]. On the
     * level map, m[3] is the current slot.
     */
    private short[] menuModel;
    
    /**
     * Tags accepted from the MG_PRODUCTS property; the position of a tag in this table picks its
     * text and layout ids during loading.
     */
    private static final String[] productNames = {"TETRIS", "TSIMS2", "HPOOTP"};
    /**
     * Per-product arrays, filled in MG_PRODUCTS order. buyIcons holds the layout drawn at the top
     * of the store panel, itemIcons the description text loaded by updateSelection, and
     * selectedIcons the name text shown on the first button.
     */
    private short[] buyIcons = null;
    private short[] itemIcons = null;
    private short[] selectedIcons = null;
    /**
     * Link for each product, read from MG_BUYURI_ and MG_CATURI_ plus the tag; null where the
     * property is absent.
     */
    private String[] buyUris = null;
    private String[] catUris = null;
    /**
     * Set from MG_Impl: 0 when absent, off or unrecognised, 1 for static, 2 for wap, 3 for
     * wapstatic. It decides which of a product's two links may be offered.
     */
    private byte implMode = 0;
    /**
     * Static flags, one per product index, recording whether catUris and buyUris hold a value.
     */
    private static boolean[] hasCatUri = null;
    private static boolean[] hasBuyUri = null;
    
    /**
     * Set when the quit prompt is answered yes, just before the fade to the exit state.
     */
    public static boolean quitRequested = false;
    /**
     * Product shown in the store; it wraps at both ends of itemIcons.
     */
    private int selectedIndex = 0;
    /**
     * Store button that has focus: 0 is the first button, 1 the second. State 16 also uses it to
     * pick which link to open.
     */
    private int mode;
    /**
     * Product whose text was last loaded; -1 forces updateSelection to reload.
     */
    private int lastIndex = -1;
    private boolean canBuy = false;
    private boolean hasAltAction = false;
    /**
     * Store arrow animations, created at the end of loading. Every finished update advances them,
     * so they must exist before the first such update runs.
     */
    private AnimationPlayer prevArrow = null;
    private AnimationPlayer nextArrow = null;
    /**
     * True once at least one valid product was parsed; it adds the store item to the main menu.
     */
    private boolean hasProducts = false;
    /**
     * Set by onStart when checkCompletion reports true; the result screens then pass through
     * message state 21.
     */
    private boolean justCompleted = false;

    /**
     * Language names, built on first need with one entry per engine language, and drawn by the
     * language states.
     */
    private PackedString[] languageNames;
    /**
     * Maps a level number to a cell index in background layout 276 and to the marker group
     * searched for that level's position. Level 0 uses index 9 and level 9 uses index 2.
     */
    private static final byte[] slotOrder = new byte[]{9, 8, 6, 7, 5, 3, 4, 0, 1, 2};
    /**
     * One row per slot, giving the neighbour reached by each of four key masks in the order 8196,
     * 65600, 16640, 32784; -1 means no move. A move is taken only if the neighbour is no higher
     * than the unlock count.
     */
    private static int[][] transitions = new int[][]{{1, 1, -1, -1}, {2, 2, 0, 0}, {3, -1, 1, -1}, {-1, 2, 2, 4}, {3, 3, -1, 5}, {6, 4, 4, -1}, {-1, -1, 5, 7}, {-1, 6, 8, -1}, {7, -1, 9, 7}, {8, 8, -1, -1}};
    /**
     * Each row is a pair of levels joined by the path whose group index in layout 277 equals the
     * row number. Rows of 999 never match a slot in setSlot, and they are drawn only if the unlock
     * count reaches 999.
     */
    private static int[][] pairRanges = new int[][]{{0, 1}, {1, 2}, {2, 3}, {999, 999}, {6, 7}, {7, 8}, {8, 9}, {999, 999}, {4, 5}, {999, 999}, {3, 4}, {5, 6}};
    /**
     * Slot a level-map move starts from; the icon travels from here to menuModel[3]. -1 when no
     * move is set up.
     */
    private int targetIndex = -1;
    /**
     * Milliseconds into the current move, compared against moveLimit; each 100 covers one segment
     * between path markers.
     */
    private int moveProgress = 0;
    /**
     * Milliseconds since the map was entered or a move began; it drives the bobbing of the current
     * slot's cell.
     */
    private int animFrame = 0;
    /**
     * Static move parameters set by setSlot. slotCount is the number of markers on the path,
     * reverseDir is true when the markers are walked from last to first, pairIndex is the path row
     * or -1, and moveLimit is (slotCount - 1) * 100. moveLimit starts at -1, so map input is
     * accepted before any move has been set up.
     */
    private static int slotCount = 0;
    private static boolean reverseDir = false;
    private static int pairIndex = -1;
    private static int moveLimit = -1;
    /**
     * Set by the result screens so that the next buildSlotList animates a step into the stored
     * level.
     */
    private static boolean pendingReturn = false;
    
    /**
     * Milliseconds until the next loading step: 64 between steps and Integer.MAX_VALUE once
     * loading ends.
     */
    private int cooldown;
    /**
     * Next entry of MonkeyGameCanvas.tileEntries to examine while loading; it advances only once
     * an entry is done.
     */
    private int scanIndex;
    /**
     * State requested by changeState and applied at the start of the next update; -1 when none is
     * waiting.
     */
    private int queuedState = -1;

    // ===== Panel layout state (centered panel with optional header/footer) =====
    private static int menuTop = 0;
    /**
     * Geometry written by layoutPanel and read by the drawing code that runs right after it.
     * Because these fields are static, every layoutPanel call replaces them for all callers. listY
     * and listHeight describe the area below the title band.
     */
    public static int panelX = 0;
    private static int panelHeight = 0;
    public static int panelWidth = 0;
    private static int textX = 0;
    public static int listY = 0;
    public static int listHeight = 0;
    /**
     * Which prompt state 5 is showing, set by openSubmenu. It decides what yes and no do and which
     * menu item stateIcon restores.
     */
    private int subAction = 0;
    /**
     * Title text id used by drawTitle, shared by the prompt, completion and message screens.
     */
    private static int titleId;
    /**
     * keyPending is set once the prompt has an answer; keyDirection is 1 for yes and 0 for no.
     */
    private boolean keyPending = false;
    private byte keyDirection;
    
    /**
     * musicTrack is the sound the current state wants, or -1 for none. playingTrack is the track
     * update last handled, compared with musicTrack so that a stale track can be stopped.
     */
    private int musicTrack = -1;
    private int playingTrack = -1;


    /**
     * Passes game and index to Scene; the menu data is built later, during loading and on state
     * entry.
     */
    public MenuScreen(MonkeyGameCanvas game, int index) {
        super(game, index);
    }

    /** Reset loading progress, save or check completion, and start the fade */
    public final void onStart() {
        // loadProgress drives the staged loading in update and the bar that render draws until
        // loading is done.
        super.loadProgress = 0;
        MonkeyGameCanvas game = super.engine;
        // Only queues state 1, which clears the soft keys and the wanted music when update applies
        // it.
        this.changeState(1);
        // When the engine reports completion, progress is not saved here, and justCompleted routes
        // the result screens through state 21.
        if(game.checkCompletion()) {
            this.justCompleted = true;
        } else {
            game.saveProgress();
            this.justCompleted = false;
        }
        game.setFadeSpeed(263172);
        game.startFadeFromBlack();
    }

    /** Build the list of language names, each in its own language */
    private void ensureLanguageNames() {
        // Built once and kept, so later visits to either language state reuse the same texts.
        if (this.languageNames == null) {
            MonkeyGameCanvas game = super.engine;
            PackedString[] buf = new PackedString[game.languageCount];
            for(int i = 0; i < buf.length; ++i) {
                buf[i] = TextRenderer.createText(i, 0, null);
            }
            this.languageNames = buf;
        }
    }

    /** Create slot-based level list from unlock count */
    private void buildSlotList() {
        // The list holds min(levels unlocked + 1, level count) entries, each a level name id.
        // Example: 3 unlocked out of 10 levels gives 4 entries in an 8-short array. The switch
        // knows ten levels, so an index past 9 adds nothing.
        int maxItems = GameScreen.getLevelCount();
        int unlockCount = super.engine.getLevelsUnlocked() + 1;
        int listSize = unlockCount > maxItems ? maxItems : unlockCount;
        short[] list = new short[listSize + 4];
        initList(list, 12);
        
        for(int i = 0; i < listSize; ++i) {
            switch(i) {
                default: break;
                case 0: addItem(list, 75); break;
                case 1: addItem(list, 77); break;
                case 2: addItem(list, 79); break;
                case 3: addItem(list, 81); break;
                case 4: addItem(list, 83); break;
                case 5: addItem(list, 85); break;
                case 6: addItem(list, 87); break;
                case 7: addItem(list, 89); break;
                case 8: addItem(list, 91); break;
                case 9: addItem(list, 93); break;
            }
        }
        this.menuModel = list;
        // The selection starts on the engine's stored level, which render treats as the current
        // slot.
        list[3] = (short)super.engine.getSelectedIndex();
        // After a result screen, a move is set up that starts at the stored index minus one.
        // setSlot ignores the call when the stored index is 0, because its second argument would
        // be -1.
        if(pendingReturn) {
            this.setSlot(super.engine.getSelectedIndex(), super.engine.getSelectedIndex() - 1);
        }
        // Cleared every time, so a later visit from the main menu shows no move.
        pendingReturn = false;
    }

    /** Lookup product index by name, returns -1 if not found */
    private static byte productIndex(String name) {
        // Scans from the end of the table; matching is exact and case-sensitive.
        for(byte i = (byte)(productNames.length - 1); i >= 0; --i) {
            if(name.equals(productNames[i])) return i;
        }
        return -1;
    }

    /** Draw a highlighted button box */
    private void drawPanelHeader(Graphics g, int x, int y, int w) {
        // Draws a 16-pixel-tall button. It is filled with palette 7, outlined with palette 12 and
        // then palette 0 just inside, and gets palette 8 lines along the inner top and left edges.
        MonkeyGameCanvas game = super.engine;
        MapData tiles = game.getTileSet();
        tiles.setPaletteColor(g, 7);
        g.fillRect(x, y, w, 16);
        tiles.setPaletteColor(g, 12);
        g.drawRect(x, y, w-1, 15);
        tiles.setPaletteColor(g, 0);
        g.drawRect(x+1, y+1, w-2-1, 14-1);
        tiles.setPaletteColor(g, 8);
        g.drawLine(x+1+1, y+1+1, x+w-1-2, y+1+1);
        g.drawLine(x+1+1, y+1+1, x+1+1, y+16-1-2);
    }

    private void updateSelection() {
        // Work is done only when the product changes, because it reloads the description text.
        if(this.lastIndex != this.selectedIndex) {
            MonkeyGameCanvas game = super.engine;
            // The description wraps at the screen width minus 54.
            game.loadTextBlock(this.itemIcons[this.selectedIndex], game.getWidth() - 36 - 18);
            this.lastIndex = this.selectedIndex;
            this.canBuy = true;
            // The first button needs a catalogue link only in mode 2. In other modes it is offered
            // even without one, and confirming it then shows message state 17 instead of a prompt.
            if(this.implMode == 2 && !hasCatUri[this.selectedIndex]) {
                this.canBuy = false;
            }
            this.hasAltAction = false;
            // The second button needs a buy link and is never offered in mode 1.
            if(this.implMode != 1 && hasBuyUri[this.selectedIndex]) {
                this.hasAltAction = true;
            }
            // Focus starts on the first button when it is offered, otherwise on the second, even
            // if the second is not offered either.
            this.mode = 0;
            if(!this.canBuy) {
                this.mode = 1;
            }
            // The right soft key gets code 5 only when at least one button can act.
            int btnCode = 0;
            if(this.canBuy || this.hasAltAction) {
                btnCode = 5;
            }
            game.setSoftKeys(3, btnCode);
        }
    }

    public final void onPause() {}

    public final void onEnd() {
        // Releases tile group 2 when the screen ends.
        super.engine.unloadTiles(2);
    }

    /** Draw solid background using palette color 0 */
    private void drawBackground(Graphics g) {
        MonkeyGameCanvas game = super.engine;
        game.getTileSet().setPaletteColor(g, 0);
        g.fillRect(0, 0, game.getWidth(), game.getHeight());
    }


    // ========== MAIN RENDER METHOD - Draws all menu states ==========
    public final void render(Graphics g) {
        // Until loading finishes, only the loading view is drawn: the background, text 7 when a
        // language is set, and the progress bar.
        if (!this.isFinished()) {
            MonkeyGameCanvas game = super.engine;
            MapData tiles = game.getTileSet();
            tiles.setPaletteColor(g, 0);
            g.fillRect(0, 0, game.getWidth(), game.getHeight());
            if(super.engine.languageIndex != -1) {
                MonkeyGameCanvas.drawTextAt(7, game.getHalfWidth(), game.getHalfHeight(), 1);
            }
            game.drawProgressBar(g, super.loadProgress);
            return;
        }

        MonkeyGameCanvas game = super.engine;
        
        // States without a case here, such as 1, 2, 3 and 16, draw nothing.
        switch(this.state) {
            case 4:
            case 11: {
                this.drawBackground(g);
                PackedString[] items = this.languageNames;
                int itemCount = items.length;
                int maxWidth = 0;
                
                // Find longest item text for auto-width calculation
                for(int i = itemCount-1; i >= 0; --i) {
                    int w = TextRenderer.getStringWidth(items[i]);
                    if(w > maxWidth) maxWidth = w;
                }
                // Panel width is the widest name plus 60, with a minimum of 130. Example: a widest
                // name of 90 gives 150; a widest of 40 gives 100, raised to 130.
                if((maxWidth += 60) < 130) maxWidth = 130;
                
                // Calculate panel height: 10px padding + 13px per item
                int panelH = 10 + itemCount * 13;
                // Height is 10 plus 13 per language. Example: 5 languages give 75, and centerPanel
                // adds 26 for the bands.
                centerPanel(g, 49, panelH, maxWidth, false);
                
                int x = panelX + 11;
                int w = panelWidth - 22;
                int y = listY + 5;
                int textX = MenuScreen.textX;
                // The highlight follows the language currently loaded, which the up and down keys
                // change immediately.
                int sel = TextRenderer.getLanguage();
                
                // Draw each item, highlighting the current one
                for(int i = 0; i < itemCount; ++i) {
                    if(sel == i) {
                        drawHighlight(g, x, y, w, 500);
                    }
                    MonkeyGameCanvas.drawTextAligned(items[i], textX, y + 6, 3);
                    y += 13;
                }
                
                // Footer labels: state 11 also shows a left label
                int leftButton = -1;
                if(this.state == 11) {
                    leftButton = 2;
                }
                game.drawFooterLabels(g, leftButton, 1);
                break;
            }
            
            case 5: {  // PROMPT DIALOG
                this.drawBackground(g);
                drawTitle(g);
                this.drawFooter(g);
                break;
            }
            
            case 6: {  // LOGO SCREEN
                // Logo states fill the screen with palette 6 and draw their layout at the centre.
                // Images 11 and 10, loaded by the loader when introPending is set, are released as
                // states 6 and 7 are left.
                MapData tiles = game.getTileSet();
                tiles.setPaletteColor(g, 6);
                g.fillRect(0, 0, game.getWidth(), game.getHeight());
                tiles.drawLayout(g, 39, 0, game.getHalfWidth(), game.getHalfHeight());
                break;
            }
            
            case 7: {  // LOGO SCREEN
                MapData tiles = game.getTileSet();
                tiles.setPaletteColor(g, 6);
                g.fillRect(0, 0, game.getWidth(), game.getHeight());
                tiles.drawLayout(g, 38, 0, game.getHalfWidth(), game.getHalfHeight());
                break;
            }
            
            case 8: {  // LOGO SCREEN
                // Unlike states 6 and 7, this screen is first filled by drawBackground with
                // palette 0.
                this.drawBackground(g);
                MapData tiles = game.getTileSet();
                tiles.setPaletteColor(g, 6);
                tiles.drawLayout(g, 42, 0, game.getHalfWidth(), game.getHalfHeight());
                break;
            }
            
            case 9: {  // MAIN MENU
                this.drawBackground(g);
                // drawList sizes and centres the panel from the menu model, and the footer is then
                // drawn across the bottom.
                drawList(g, this.menuModel, false);
                this.drawFooter(g);
                break;
            }
            
            case 10: {  // SETTINGS MENU
                this.drawBackground(g);
                // drawListWithToggles also draws the current on/off text beside each flagged
                // setting.
                drawListWithToggles(g, this.menuModel, false);
                this.drawFooter(g);
                break;
            }
            
            case 12: {  // PAGED TEXT (first)
                this.drawBackground(g);
                // The engine draws the paged text; 24 and 22 are the same ids as the main menu
                // items that open these states.
                game.drawPagedList(g, 24);
                this.drawFooter(g);
                break;
            }
            
            case 13: {  // PAGED TEXT (second)
                this.drawBackground(g);
                game.drawPagedList(g, 22);
                this.drawFooter(g);
                break;
            }
            
            case 14: {  // LEVEL SELECTION MAP
                this.drawBackground(g);
                MapData tiles = super.engine.getTileSet();
                int width = super.engine.getWidth();
                int height = super.engine.getHeight();
                int halfWidth = width >> 1;
                int halfHeight = height >> 1;
                
                g.setColor(0);
                g.fillRect(0, 0, super.engine.getWidth(), super.engine.getHeight());
                
                // Current slot, clamped to the last entry of slotOrder so that it can index the
                // table.
                int level = this.menuModel[3];
                if(level >= slotOrder.length) {
                    level = slotOrder.length - 1;
                }
                
                int bgLayout = 276;
                int bgCells = tiles.frameDurations[bgLayout].length;
                // Every cell of layout 276 is drawn. The cell of the current level moves up and
                // down by a sine of animFrame, scaled through FixedMath and shifted right by 16.
                for(int i = 0; i < bgCells; ++i) {
                    int yOff = halfHeight;
                    if(i == slotOrder[level]) {
                        yOff = halfHeight + (FixedMath.mul(131072, FixedMath.sin(this.animFrame << 9)) >> 16);
                    }
                    tiles.drawLayout(g, bgLayout, i, halfWidth, yOff);
                }
                
                int mapLayout;
                // Bonus mode forces layout 275. Otherwise the level's player kind picks 274 for
                // -2, 273 for -1 and 275 for any other value.
                switch(super.engine.isBonusMode() ? -5 : GameScreen.getLevelPlayerKind(level)) {
                    case -2:
                        mapLayout = 274;
                        break;
                    case -1:
                        mapLayout = 273;
                        break;
                    default:
                        mapLayout = 275;
                }
                
                byte slot = slotOrder[level];
                int[] pos = new int[2];
                // Marker 0 of group slotOrder[level] in layout 276 gives the current slot's offset
                // from the screen centre.
                tiles.findMarker(pos, bgLayout, slot, 0);
                int sx = halfWidth + pos[0];
                int sy = halfHeight + pos[1];
                
                int unlockedSlots = super.engine.getLevelsUnlocked();
                int i;
                // Levels 0 up to the unlock count get an icon; level 7 in bonus mode uses 272
                // instead of 271. Example: an unlock count of 2 draws levels 0, 1 and 2.
                for(i = 0; i < slotOrder.length; ++i) {
                    if(unlockedSlots >= i) {
                        tiles.findMarker(pos, bgLayout, slotOrder[i], 0);
                        int iconLayout = this.isLocked(i) ? 272 : 271;
                        tiles.drawLayout(g, iconLayout, 0, halfWidth + pos[0], halfHeight + pos[1]);
                    }
                }
                
                // A path is drawn once both of its end levels are within the unlock count.
                for(i = 0; i < pairRanges.length; ++i) {
                    if(unlockedSlots >= pairRanges[i][0] && unlockedSlots >= pairRanges[i][1]) {
                        this.drawPath(g, i);
                    }
                }
                
                // While a move is running, the icon is interpolated along the path. Once
                // moveProgress reaches moveLimit, or when no move started from another slot, the
                // icon sits on the current slot.
                if(this.targetIndex >= 0 && this.targetIndex != level && this.moveProgress < moveLimit) {
                    this.drawAnimatingTransition(g, mapLayout);
                } else {
                    tiles.drawLayout(g, mapLayout, 0, sx, sy);
                }
                
                // The header box is 30 pixels narrower than the screen: a 12-pixel title row at y
                // 8 and a 14-pixel name row from y 21, outlined in palette 14.
                int boxWidth = width - 30;
                int boxX = halfWidth - (boxWidth >> 1);
                
                // Draw header and stats panel with background colors
                tiles.setPaletteColor(g, 9);
                g.fillRect(boxX, 8, boxWidth, 12);
                tiles.setPaletteColor(g, 14);
                g.drawRect(boxX, 8, boxWidth-1, 11);
                tiles.setPaletteColor(g, 27);
                g.fillRect(boxX, 21, boxWidth, 14);
                tiles.setPaletteColor(g, 28);
                g.drawLine(boxX, 21, boxX + boxWidth-1, 21);
                tiles.setPaletteColor(g, 14);
                g.drawRect(boxX, 19, boxWidth-1, 15);
                
                // The level name comes from the list built by buildSlotList, indexed by
                // menuModel[3].
                short stringId = this.menuModel[4 + this.menuModel[3]];
                // The title row shows string 74 followed by the one-based level number, built in
                // the shared scratch text.
                PackedString levelNum = TextRenderer.getString(74, MonkeyGameCanvas.scratchText).appendText(String.valueOf(level + 1));
                MonkeyGameCanvas.drawTextAligned(levelNum, boxX + 5, 14, 6);
                MonkeyGameCanvas.drawTextAt(stringId, boxX + (boxWidth >> 1), 27, 3);
                  
                // The progress line appears only when the engine returns a text for this level:
                // layout 35 at the left of the box, with the text 10 pixels to its right.
                PackedString progressText = super.engine.updateProgressText(level);
                if(progressText != null) {
                    int labelX = boxX + (tiles.getExtentWidth(35, 0) >> 1);
                    int labelY = 39;
                    int textX = labelX + 10;
                    int textY = labelY;
                    tiles.drawLayout(g, 35, 0, labelX, labelY);
                    TextRenderer.drawString(progressText, textX, textY, 20);
                }
                
                this.drawFooter(g);
                break;
            }
            
            case 15: {  // STORE SCREEN
                this.drawBackground(g);
                MonkeyGameCanvas g2 = super.engine;
                int screenCenterX = g2.getWidth() >> 1;
                MapData tiles = g2.getTileSet();
                // Panel for title 25 with margins of 26 left and right, 19 above and 24 below.
                // Example on a 176 by 208 screen: 124 wide and 149 tall, with the list area
                // starting at y 31 and 123 high.
                layoutPanel(g, 25, 19, 26, 24, 26, true);
                
                short productIcon = this.buyIcons[this.selectedIndex];
                int iconY = listY + 5;
                int iconHeight = tiles.getExtentHeight(productIcon, 0);
                tiles.drawLayout(g, productIcon, 0, screenCenterX, iconY);
                
                // The description sits one pixel below the icon and gets at least three 11-pixel
                // lines, and the buttons follow it. Example: listY 31 and an icon 30 high put the
                // icon at 36, the text from 67 with height 33, the first button at 102 and the
                // second at 120.
                int descTopY = listY + 5 + iconHeight + 1;
                int lineCount = g2.getLineCount();
                if(lineCount < 3) lineCount = 3;
                int descHeight = lineCount * 11;
                g2.drawTextBlock(screenCenterX, descTopY + (descHeight >> 1), 3);
                
                int panelHeaderHeight = 16;
                int headerW = panelWidth - 28;
                int buyBtnY = descTopY + descHeight + 2;
                int openBtnY = buyBtnY + panelHeaderHeight + 2;
                int headerX = screenCenterX - (headerW >> 1);
                short productName = this.selectedIcons[this.selectedIndex];
                
                // mode sets which button is focused: 0 highlights the first and 1 the second. An
                // unfocused button gets a plain palette 7 fill.
                if(this.canBuy) {
                    if(this.mode == 0) {
                        // Focused: highlighted button box
                        this.drawPanelHeader(g, headerX, buyBtnY, headerW);
                    } else {
                        // Not focused: plain fill
                        tiles.setPaletteColor(g, 7);
                        g.fillRect(headerX, buyBtnY, headerW, 16);
                    }
                }
                
                if(this.hasAltAction) {
                    if(this.mode == 0) {
                        // Not focused: plain fill
                        tiles.setPaletteColor(g, 7);
                        g.fillRect(headerX, openBtnY, headerW, 16);
                    } else {
                        // Focused: highlighted button box
                        this.drawPanelHeader(g, headerX, openBtnY, headerW);
                    }
                }
                
                // Text 17 and the product name are drawn side by side, 5 pixels apart, and centred
                // together in the first button.
                int iconWidth = MonkeyGameCanvas.getTextWidth(17);
                int nameWidth = MonkeyGameCanvas.getTextWidth(productName);
                int totalWidth = iconWidth + 5 + nameWidth;
                int textStartX = screenCenterX - (totalWidth >> 1);
                int headerTextY = buyBtnY + 8;
                
                if(this.canBuy) {
                    MonkeyGameCanvas.drawTextAt(17, textStartX, headerTextY, 6);
                    MonkeyGameCanvas.drawTextAt(productName, textStartX + 5 + iconWidth, headerTextY, 6);
                }
                
                if(this.hasAltAction) {
                    // Moves to the vertical middle of the 16-pixel second button before drawing
                    // text 159.
                    openBtnY += 8;
                    MonkeyGameCanvas.drawTextAt(159, screenCenterX, openBtnY, 3);
                }
                
                int navY = listY + listHeight + 1;
                // Arrows appear only when there is more than one product. Each arrow shows its
                // animation while it plays, otherwise the still layout 256 or 258, just below the
                // list area.
                if(this.buyIcons.length > 1) {
                    int arrowWidth = tiles.getExtentWidth(256, 0);
                    int leftArrowX = panelX + arrowWidth;
                    int rightArrowX = panelX + panelWidth - arrowWidth;
                    
                    if(this.prevArrow.playing) {
                        this.prevArrow.draw(g, leftArrowX, navY);
                    } else {
                        tiles.drawLayout(g, 256, 0, leftArrowX, navY);
                    }
                    
                    if(this.nextArrow.playing) {
                        this.nextArrow.draw(g, rightArrowX, navY);
                    } else {
                        tiles.drawLayout(g, 258, 0, rightArrowX, navY);
                    }
                }
                this.drawFooter(g);
                break;
            }
            
            case 17: {  // STORE MESSAGE
                drawBackground(g);
                MonkeyGameCanvas g2 = game;
                layoutPanel(g, 25, 19, 26, 24, 26, false);
                
                // The message text is centred in the list area of a panel drawn without a
                // background fill.
                int textY = listY + (listHeight >> 1);
                int textX = MenuScreen.textX;
                g2.drawTextBlock(textX, textY, 3);
                this.drawFooter(g);
                break;
            }
            
            case 19: {  // RESULT STATISTICS
                drawBackground(g);
                MonkeyGameCanvas g2 = game;
                // Map id 33 adds two lines, texts 72 and 73, and the bottom margin shrinks by two
                // line steps so the panel grows to fit them. Example: a line height of 10 gives
                // steps of 15 and a bottom margin of 32 instead of 62.
                boolean isComplete = g2.getMapId() == 33;
                int statLineHeight = TextRenderer.getLineHeight() + 5;
                int panelTotalHeight = 62;
                if(isComplete) {
                    panelTotalHeight = 62 - (statLineHeight << 1);
                }
                
                layoutPanel(g, 67, 50, 20, panelTotalHeight, 20, true);
                // Labels are left-aligned 5 pixels inside the panel, and values are right-aligned
                // 5 pixels from its right edge.
                int labelX = panelX + 5;
                int valueX = panelX + panelWidth - 5;
                int lineY = listY + 5;
                
                MonkeyGameCanvas.drawTextAt(68, labelX, lineY, 20);
                TextRenderer.drawString(g2.getTimeText(), valueX, lineY, 24);
                lineY += statLineHeight;
                
                MonkeyGameCanvas.drawTextAt(70, labelX, lineY, 20);
                TextRenderer.drawString(g2.getProgressText(), valueX, lineY, 24);
                lineY += statLineHeight;
                
                MonkeyGameCanvas.drawTextAt(71, labelX, lineY, 20);
                TextRenderer.drawString(g2.getTotalText(), valueX, lineY, 24);
                lineY += statLineHeight;
                
                if(isComplete) {
                    MonkeyGameCanvas.drawTextAt(72, labelX, lineY, 20);
                    TextRenderer.drawString(g2.getRatioText(), valueX, lineY, 24);
                    lineY += statLineHeight;
                    MonkeyGameCanvas.drawTextAt(73, labelX, lineY, 20);
                    TextRenderer.drawString(g2.getBestText(), valueX, lineY, 24);
                }
                
                drawFooter(g);
                break;
            }
            
            case 20: {  // COMPLETION MESSAGE
                drawBackground(g);
                // The completion and message screens draw like the prompt; only titleId and the
                // text block loaded on state entry differ.
                drawTitle(g);
                drawFooter(g);
                break;
            }
            
            case 21: {  // MESSAGE SCREEN
                drawBackground(g);
                drawTitle(g);
                drawFooter(g);
                break;
            }
        }
    }

    private boolean isLocked(int levelIndex) {
        // Only level 7, and only in bonus mode, is locked; it cannot be chosen, and moves pass
        // through it.
        return levelIndex == 7 && super.engine.isBonusMode();
    }

    /** Start level slot transition animation */
    private void setSlot(int from, int to) {
        // A negative second argument returns at once, so a request made from stored level 0 starts
        // no move.
        if(to < 0) return;
        
        MapData tiles = super.engine.getTileSet();
        this.targetIndex = to;
        
        // Set initial position
        this.menuModel[3] = (short)from;
        // menuModel[3] switches to the new slot immediately. The travel from targetIndex is only
        // drawn, and map input waits until moveProgress reaches moveLimit.
        this.moveProgress = 0;
        pairIndex = -1;
        // Path markers run from the first level of a pairRanges row to the second, so a move that
        // ends on the lower level walks them backwards.
        reverseDir = from < this.targetIndex;
        
        // Find bidirectional path between levels
        for(int i = 0; i < pairRanges.length; ++i) {
            if(pairRanges[i][0] == from && pairRanges[i][1] == this.targetIndex ||
               pairRanges[i][1] == from && pairRanges[i][0] == this.targetIndex) {
                pairIndex = i;
                break;
            }
        }
        
        // Each segment between markers takes 100 ms. Example: 5 markers give a moveLimit of 400.
        slotCount = tiles.countMarkers(277, pairIndex);
        moveLimit = (slotCount - 1) * 100;
        this.animFrame = 0;
    }

    /** Draw the dots of an unlocked path between two levels */
    private void drawPath(Graphics g, int path) {
        MapData tiles = super.engine.getTileSet();
        int width = super.engine.getWidth();
        int height = super.engine.getHeight();
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        // Marker positions in layout 277 are offsets from the screen centre, which is why the half
        // sizes are added.
        int markerCount = tiles.countMarkers(277, path);
        int[] pos = new int[2];
        // End markers are skipped, they sit under the level icons
        for(int i = 1; i < markerCount - 1; ++i) {
            tiles.findMarker(pos, 277, path, i);
            tiles.drawLayout(g, 272, 0, pos[0] + halfWidth, pos[1] + halfHeight);
        }
    }

    /** Draw animated path during level transition */
    private void drawAnimatingTransition(Graphics g, int layout) {
        MapData tiles = super.engine.getTileSet();
        int width = super.engine.getWidth();
        int height = super.engine.getHeight();
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        
        int[] startPos = new int[2];
        int[] endPos = new int[2];
        
        // Calculate segment progress
        int segTime = this.moveProgress % 100;
        // Example with slotCount 5 and moveProgress 250: segTime is 50. Forward, the icon runs
        // from marker 2 to 3; reversed, from marker 2 (5 - 2 - 1) to 1. In both cases it is
        // halfway along.
        int fromIdx, toIdx;
        
        if(!reverseDir) {
            fromIdx = this.moveProgress / 100;
            toIdx = fromIdx + 1;
        } else {
            fromIdx = slotCount - this.moveProgress / 100 - 1;
            toIdx = fromIdx - 1;
        }
        
        // Interpolate between positions
        int fixedSegTime = FixedMath.div(segTime, 100);
        // segTime / 100 becomes a FixedMath fraction. The drawn point is the start minus that
        // fraction of (start - end), so a fraction of 0 gives the start marker.
        int pathLayout = 277;
        tiles.findMarker(startPos, pathLayout, pairIndex, fromIdx);
        int startX = startPos[0];
        int startY = startPos[1];
        tiles.findMarker(endPos, pathLayout, pairIndex, toIdx);
        int endX = endPos[0];
        int endY = endPos[1];
        
        // Draw interpolated position
        tiles.drawLayout(g, layout, 0, 
            startX - FixedMath.mul(fixedSegTime, startX - endX) + halfWidth,
            startY - FixedMath.mul(fixedSegTime, startY - endY) + halfHeight);
    }

    // ========== INPUT HANDLING METHOD - Processes all user input ==========
    public final void onInput(int keys, int action) {
        // Input is ignored while loading.
        if (!this.isFinished()) return;
        
        MonkeyGameCanvas game = super.engine;
        // A deferred state from queueAction is applied only once the fade to black has finished.
        // The new state's fade from black starts here, and the keys of this call are dropped.
        if(!game.isFading() && game.isFadeComplete()) {
            if(this.pendingAction != 0) {
                this.changeState(this.pendingAction);
                game.startFadeFromBlack();
                this.pendingAction = 0;
                return;
            }
        }
        
        // No input is handled during any fade.
        if(game.isFading()) return;
        
        switch(this.state) {
            case 4:  // Language list
            case 11: {  // Language list opened from settings
                MenuScreen menuScene = this;
                MonkeyGameCanvas gameRef = super.engine;
                
                // Back reloads the saved language, undoing the preview, and leaves through goBack,
                // which does nothing in state 4.
                if(action == 3) {
                    MonkeyGameCanvas.clearActionState();
                    MonkeyGameCanvas.loadLanguage(gameRef.getLanguageIndex());
                    menuScene.goBack();
                } else if(action != 5 && (keys & 4128) == 0) {
                    // Up and down load the neighbouring language at once and wrap: going up from 0
                    // loads languageCount - 1.
                    if((keys & 8196) != 0) {  // Up navigation
                        MonkeyGameCanvas.clearKeyFlags(8196);
                        int idx = TextRenderer.getLanguage() - 1;
                        if(idx < 0) idx = gameRef.languageCount - 1;
                        MonkeyGameCanvas.loadLanguage(idx);
                    } else if((keys & 16640) != 0) {  // Down navigation
                        MonkeyGameCanvas.clearKeyFlags(16640);
                        int idx = TextRenderer.getLanguage() + 1;
                        if(idx >= gameRef.languageCount) idx = 0;
                        MonkeyGameCanvas.loadLanguage(idx);
                    }
                } else {
                    // Confirm (action 5 or mask 4128) saves the language shown and calls confirm.
                    // From state 11 that returns to settings; from state 4 it opens the sound
                    // prompt.
                    MonkeyGameCanvas.clearKeyFlags(4128);
                    gameRef.setLanguageIndex((byte)TextRenderer.getLanguage());
                    menuScene.confirm();
                }
                break;
            }
            
            case 5: {  // Confirmation dialog state
                MenuScreen m = this;
                // Action 7 or mask 4128 answers yes (direction 1), and action 8 answers no
                // (direction 0); other input leaves the prompt waiting. These match the soft keys
                // changeState gives state 5.
                if(action != 7 && (keys & 4128) == 0) {
                    if(action == 8) {
                        m.keyDirection = 0;
                        m.keyPending = true;
                    }
                } else {
                    m.keyDirection = 1;
                    m.keyPending = true;
                }
                
                MenuScreen m2 = this;
                MonkeyGameCanvas engine = super.engine;
                if(m2.keyPending) {
                    switch(m2.subAction) {
                        case 1:  // Toggle sound
                            // Either answer sets the sound manager's enabled flag and then goes to
                            // the first logo state, 6.
                            int soundBack = 6;
                            if(m2.keyDirection == 1) {
                                engine.getSoundManager().setEnabled(true);
                            } else if(m2.keyDirection == 0) {
                                engine.getSoundManager().setEnabled(false);
                            }
                            m2.changeState(soundBack);
                            break;
                        case 2:  // Confirm reset progress
                            // Yes resets and saves progress; both answers return to settings.
                            int resetBack = 10;
                            if(m2.keyDirection == 1) {
                                engine.resetProgress();
                                engine.saveProgress();
                            }
                            m2.changeState(resetBack);
                            break;
                        case 3:  // Confirm quit game
                            if(m2.keyDirection == 1) {
                                // Yes raises quitRequested and fades to state 3, whose entry calls
                                // exitApp; no returns to the main menu.
                                MenuScreen.quitRequested = true;
                                m2.queueAction(3);
                            } else if(m2.keyDirection == 0) {
                                m2.changeState(9);
                            }
                            break;
                        case 4:  // Open store link
                            // Yes stops, unloads and disables all sound before fading to state 16,
                            // which opens the link; no returns to the store.
                            if(m2.keyDirection == 1) {
                                m2.engine.getSoundManager().stopAll();
                                m2.engine.getSoundManager().unloadAll();
                                m2.engine.getSoundManager().setEnabled(false);
                                m2.queueAction(16);
                            } else if(m2.keyDirection == 0) {
                                m2.changeState(15);
                            }
                            break;
                        case 5:  // Start new game action
                            // Yes clears and saves progress and fades to the level map; no returns
                            // to the main menu.
                            if(m2.keyDirection == 1) {
                                engine.resetProgress();
                                engine.saveProgress();
                                m2.queueAction(14);
                            } else if(m2.keyDirection == 0) {
                                m2.changeState(9);
                            }
                            break;
                    }
                }
                break;
            }
            
            case 9: {  // Main menu state
                this.handleSoftKey(keys, action);
                break;
            }
            
            case 10: {  // Settings menu state
                this.handleSoftKey(keys, action);
                break;
            }
            
            case 12:  // Paged text
            case 13: {
                MenuScreen menu = this;
                if(action == 3) {
                    menu.changeState(9);
                } else {
                    menu.engine.handlePageKey(keys);
                }
                break;
            }
            
            case 14: {  // Level map
                MenuScreen level = this;
                // Back stores the current slot as the engine's selected level and returns to the
                // main menu; clearing targetIndex drops any move still running.
                if(action == 3) {
                    MonkeyGameCanvas.clearActionState();
                    level.changeState(9);
                    level.targetIndex = -1;
                    level.engine.setSelectedIndex((int)level.menuModel[3]);
                }
                
                // Further map input waits until the current move has finished.
                if(level.moveProgress >= moveLimit) {
                    int maxLevel = level.engine.getLevelsUnlocked();
                    short curSlot = level.menuModel[3];
                    
                    // Confirm on an unlocked slot stores it and queues state 2, which hands the
                    // engine nextScene 2.
                    if((action == 5 || (keys & 4128) != 0) && !level.isLocked(curSlot)) {
                        level.engine.setSelectedIndex((int)level.menuModel[3]);
                        level.nextScene = 2;
                        level.changeState(2);
                    }
                    
                    // Arrow key navigation between levels
                    if((keys & 8196) != 0 && transitions[curSlot][0] >= 0 && transitions[curSlot][0] <= maxLevel) {
                        MonkeyGameCanvas.clearKeyFlags(8196);
                        level.setSlot(transitions[curSlot][0], curSlot);
                    }
                    
                    if((keys & 65600) != 0 && transitions[curSlot][1] >= 0 && transitions[curSlot][1] <= maxLevel) {
                        MonkeyGameCanvas.clearKeyFlags(65600);
                        level.setSlot(transitions[curSlot][1], curSlot);
                    }
                    
                    if((keys & 16640) != 0 && transitions[curSlot][2] >= 0 && transitions[curSlot][2] <= maxLevel) {
                        MonkeyGameCanvas.clearKeyFlags(16640);
                        level.setSlot(transitions[curSlot][2], curSlot);
                    }
                    
                    if((keys & 32784) != 0 && transitions[curSlot][3] >= 0 && transitions[curSlot][3] <= maxLevel) {
                        MonkeyGameCanvas.clearKeyFlags(32784);
                        level.setSlot(transitions[curSlot][3], curSlot);
                    }
                }
                break;
            }
            
            case 15: {  // Store
                MenuScreen menu = this;
                // Actions 6 and 3 leave the store for the main menu.
                if(action != 6 && action != 3) {
                    if(action != 5 && (keys & 4128) == 0) {
                        // The sideways masks step through products with wrap-around and play the
                        // matching arrow animation; updateSelection reloads the text on the next
                        // update.
                        if((keys & 32784) != 0) {
                            MonkeyGameCanvas.clearKeyFlags(32784);
                            menu.selectedIndex--;
                            if(menu.selectedIndex < 0) {
                                menu.selectedIndex = menu.itemIcons.length - 1;
                            }
                            menu.prevArrow.play(257, true, false);
                        } else if((keys & 65600) != 0) {
                            MonkeyGameCanvas.clearKeyFlags(65600);
                            menu.selectedIndex++;
                            if(menu.selectedIndex == menu.itemIcons.length) {
                                menu.selectedIndex = 0;
                            }
                            menu.nextArrow.play(259, true, false);
                        } else if((keys & 8196) != 0) {
                            // The vertical masks move focus to a button only if that button is
                            // offered.
                            MonkeyGameCanvas.clearKeyFlags(8196);
                            if(menu.canBuy) {
                                menu.mode = 0;
                            }
                        } else if((keys & 16640) != 0) {
                            MonkeyGameCanvas.clearKeyFlags(16640);
                            if(menu.hasAltAction) {
                                menu.mode = 1;
                            }
                        }
                    } else {
                        MonkeyGameCanvas.clearKeyFlags(4128);
                        // On the first button, confirm opens a prompt when a catalogue link exists
                        // and mode is not 1, otherwise message state 17. On the second button, it
                        // opens a prompt only when a buy link exists; otherwise confirm does
                        // nothing.
                        if(menu.mode == 0) {
                            if(menu.implMode != 1 && hasCatUri[menu.selectedIndex]) {
                                menu.openSubmenu(4);
                                break;
                            }
                            menu.changeState(17);
                            break;
                        }
                        if(menu.mode == 1 && hasBuyUri[menu.selectedIndex]) {
                            menu.openSubmenu(4);
                            break;
                        }
                    }
                } else {
                    MonkeyGameCanvas.clearActionState();
                    menu.changeState(9);
                }
                break;
            }
            
            case 17: {  // Store message
                // Actions 6 and 3 close the message and return to the store.
                if(action == 6 || action == 3) {
                    MonkeyGameCanvas.clearActionState();
                    this.changeState(15);
                }
                break;
            }
            
            case 19: {  // Result statistics
                MenuScreen menu = this;
                // Action 4 or mask 4128 continues. The checks run in order: with every level
                // unlocked and the engine dirty, completion text 20 is shown once; then
                // justCompleted leads to message 21; then the last level returns to the menu;
                // otherwise the level map opens with a move into the stored level.
                if(action == 4 || (keys & 4128) != 0) {
                    MonkeyGameCanvas.clearActionState();
                    MonkeyGameCanvas.resetKeyFlags();
                    if(menu.engine.isDirty() && menu.engine.getLevelsUnlocked() == GameScreen.getLevelCount()) {
                        menu.engine.clearDirty();
                        int completionState = 20;
                        menu.changeState(completionState);
                    } else if(menu.justCompleted) {
                        int soundState = 21;
                        menu.changeState(soundState);
                    } else if(menu.engine.isLastLevel()) {
                        menu.changeState(9);
                    } else {
                        int nextState = 14;
                        menu.changeState(nextState);
                        pendingReturn = true;
                    }
                }
                break;
            }
            
            case 20: {  // Completion message
                MenuScreen completion = this;
                if(action == 4 || (keys & 4128) != 0) {
                    MonkeyGameCanvas.clearActionState();
                    MonkeyGameCanvas.resetKeyFlags();
                    // Completion continues to the message screen when justCompleted is set,
                    // otherwise to the main menu.
                    if(completion.justCompleted) {
                        int soundState = 21;
                        completion.changeState(soundState);
                    } else {
                        completion.changeState(9);
                    }
                }
                break;
            }
            
            case 21: {  // Message screen
                MenuScreen levelCheck = this;
                if(action == 4 || (keys & 4128) != 0) {
                    MonkeyGameCanvas.clearActionState();
                    MonkeyGameCanvas.resetKeyFlags();
                    // After the message, the last level returns to the menu, and any other level
                    // opens the map with the move animation.
                    if(levelCheck.engine.isLastLevel()) {
                        levelCheck.changeState(9);
                    } else {
                        int nextState = 14;
                        levelCheck.changeState(nextState);
                        pendingReturn = true;
                    }
                }
                break;
            }
        }
    }

    /** Handle softkey button input */
    private void handleSoftKey(int keys, int action) {
        // Actions 6 and 3 go back; processing then continues with the same keys.
        if(action == 6 || action == 3) {
            MonkeyGameCanvas.clearActionState();
            this.goBack();
        }
        
        // Without a confirm, only the up and down masks act, moving the selection with
        // wrap-around.
        if(action != 5 && (keys & 4128) == 0) {
            if((keys & 8196) != 0) {
                MonkeyGameCanvas.clearKeyFlags(8196);
                prevItem(this.menuModel);
                return;
            }
            if((keys & 16640) != 0) {
                MonkeyGameCanvas.clearKeyFlags(16640);
                nextItem(this.menuModel);
            }
            return;
        }
        
        MonkeyGameCanvas.clearActionState();
        MonkeyGameCanvas.clearKeyFlags(4128);
        // The language states use confirm instead of the item switch below.
        if(this.state == 4 || this.state == 11) {
            this.confirm();
            return;
        }
        
        // The selected item's text id picks the action, so these ids must match the ones used when
        // the lists are built in update.
        short itemId = this.menuModel[4 + this.menuModel[3]];
        MenuScreen menu = this;
        
        switch(this.state) {
            case 9: {
                switch(itemId) {
                    case 13:  // Quit prompt
                        menu.openSubmenu(3);
                        break;
                    case 20:  // Level map
                        menu.changeState(14);
                        break;
                    case 21:  // New game, asks first when progress exists
                        // Item 21 asks first only when some level is unlocked, because confirming
                        // it resets progress; otherwise it opens the map at once.
                        if(menu.engine.getLevelsUnlocked() > 0) {
                            menu.openSubmenu(5);
                        } else {
                            menu.changeState(14);
                        }
                        break;
                    case 22:  // Second paged text
                        menu.changeState(13);
                        break;
                    case 23:  // Settings
                        menu.changeState(10);
                        break;
                    case 24:  // First paged text
                        menu.changeState(12);
                        break;
                    case 25:  // Store
                        menu.changeState(15);
                        break;
                }
                break;
            }
            
            case 10: {
                switch(itemId) {
                    case 45:  // Sound toggle
                        // Toggles flip their setting and return. The new value appears on the next
                        // render because drawListWithToggles reads it from the engine.
                        menu.engine.getSoundManager().setEnabled(!menu.engine.getSoundManager().isEnabled());
                        return;
                    case 46:  // Vibration toggle
                        menu.engine.setVibrationEnabled(!menu.engine.isVibrationEnabled());
                        // vibrate(250) is called after the flip, whichever way it went.
                        menu.engine.vibrate(250);
                        return;
                    case 47:
                        menu.engine.setSoundEnabled(!menu.engine.isSoundEnabled());
                        return;
                    case 48:
                        menu.engine.setBonusMode(!menu.engine.isBonusMode());
                        return;
                    case 49:  // Select language
                        menu.changeState(11);
                        break;
                    case 52:  // Reset progress
                        menu.openSubmenu(2);
                        break;
                }
                break;
            }
            
            default:
                break;
        }
    }

    /** Navigate back to previous screen */
    private void goBack() {
        // Back from the main menu opens the quit prompt, back from settings returns to the main
        // menu, and back from the language list reached from settings returns to settings. Other
        // states ignore back.
        switch(this.state) {
            case 9:
                this.openSubmenu(3);
                break;
            case 10:
                this.changeState(9);
                break;
            case 11:
                this.changeState(10);
                return;
            default:
                return;
        }
    }

    /** Confirm selection (language or pending action) */
    private void confirm() {
        // From settings, the chosen language is loaded again and settings reopen. From any other
        // state, such as the first language list, the sound prompt opens.
        if(this.state == 11) {
            MonkeyGameCanvas.loadLanguage(TextRenderer.getLanguage());
            this.changeState(10);
            return;
        }
        
        this.openSubmenu(1);
    }


    /** Update loading, animation, timers and menu transitions */
    public final void update(int deltaTime) {
        // Until loading is finished, each call either waits out the cooldown or runs one loading
        // step. loadProgress moves through 5, 10 and 15, climbs to 95, then reaches 100.
        if(!this.isFinished()) {
            MenuScreen menu = this;
            MonkeyGameCanvas game = menu.engine;
            if(menu.cooldown <= 0 && menu.loadProgress < 100) {
                // Loading sequence, progress kept in loadProgress (0-100)
                if(menu.loadProgress < 5) {
                    menu.loadProgress = 5;
                }
                else if(menu.loadProgress < 10) {
                    // Images 11 and 10 are needed only when introPending is set. A false result
                    // from acquireImage keeps the stage, so it is retried after the next cooldown.
                    if(game.introPending) {
                        if(game.getTileSet().acquireImage(game.getResourceLoader(), 11)) {
                            menu.loadProgress = 10;
                        }
                    } else {
                        menu.loadProgress = 10;
                    }
                }
                else if(menu.loadProgress < 15) {
                    if(game.introPending) {
                        if(game.getTileSet().acquireImage(game.getResourceLoader(), 10)) {
                            menu.loadProgress = 15;
                        }
                    } else {
                        menu.loadProgress = 15;
                    }
                }
                else if(menu.loadProgress < 95) {
                    // Load at most one flagged tile entry per step
                    int loaded = 0;
                    // tileEntries holds id and flags in pairs, so entry n starts at index 2n. Only
                    // entries with flag bit 2 are acquired; all others are passed at once.
                    while(loaded < 1 && menu.scanIndex < MonkeyGameCanvas.tileEntryCount) {
                        int entrySlot = menu.scanIndex << 1;
                        int entryId = MonkeyGameCanvas.tileEntries[entrySlot];
                        int entryFlags = MonkeyGameCanvas.tileEntries[entrySlot + 1];
                        
                        int pending = 0;
                        if((entryFlags & 2) != 0) {
                            if(game.getTileSet().acquireImage(game.getResourceLoader(), entryId)) {
                                pending = 0;
                                loaded++;
                            } else {
                                pending = 1;
                            }
                        }
                        
                        if(pending == 0) {
                            menu.scanIndex++;
                        } else {
                            break; // not ready: try again on the next step
                        }
                        
                        // Progress maps the scanned entries onto the range 15 to 95. Example: with
                        // 20 entries and 5 scanned, 15 + 400 / 20 = 35; with all 20 scanned it is
                        // 95, and the next step finalises.
                        menu.loadProgress = 15 + 80 * menu.scanIndex / MonkeyGameCanvas.tileEntryCount;
                    }
                }
                else {
                    // Finalize and hand over to the first screen
                    if(menu.index == -1) {
                        // Index -1 opens the sound prompt when introPending is set, otherwise
                        // fades to the main menu; any other index fades to that state.
                        if(game.introPending) {
                            menu.openSubmenu(1);
                        } else {
                            menu.queueAction(9);
                        }
                    } else {
                        menu.queueAction(menu.index);
                    }
                    
                    productSetup: {
                        // MG_Impl picks the mode, compared ignoring case for its three known
                        // values, while "off" is matched exactly. An unknown value leaves the
                        // whole product block, so the store stays off.
                        String implStr = menu.engine.readAppProperty("MG_Impl");
                        if(implStr != null && !implStr.equals("off")) {
                            if(implStr.toLowerCase().equals("static")) {
                                menu.implMode = 1;
                            } else if(implStr.toLowerCase().equals("wap")) {
                                menu.implMode = 2;
                            } else {
                                if(!implStr.toLowerCase().equals("wapstatic")) break productSetup;
                                menu.implMode = 3;
                            }
                            
                            String productsStr = menu.engine.readAppProperty("MG_PRODUCTS");
                            String[] parsedProducts = null;
                            // Splits MG_PRODUCTS on character 44, trims each piece and keeps only
                            // known tags, in order. Repeated tags are kept and unknown ones
                            // dropped.
                            if(productsStr != null && !productsStr.equals("")) {
                                Vector productVec = new Vector();
                                do {
                                    String product;
                                    if(productsStr.indexOf(44) != -1) {
                                        product = productsStr.substring(0, productsStr.indexOf(44));
                                        productsStr = productsStr.substring(productsStr.indexOf(44) + 1);
                                    } else {
                                        product = productsStr;
                                        productsStr = null;
                                    }
                                    
                                    product = product.trim();
                                    for(int i = productNames.length - 1; i != -1; --i) {
                                        if(productNames[i].equals(product)) {
                                            productVec.addElement(product);
                                            break;
                                        }
                                    }
                                } while(productsStr != null);
                                
                                parsedProducts = new String[productVec.size()];
                                for(int i = 0; i < parsedProducts.length; ++i) {
                                    parsedProducts[i] = (String)productVec.elementAt(i);
                                }
                            }
                            
                            // The arrays are sized by the kept tags and filled by position, so
                            // index i in every product array refers to the same tag.
                            if(parsedProducts != null && parsedProducts.length > 0) {
                                int count = parsedProducts.length;
                                menu.hasProducts = true;
                                menu.itemIcons = new short[count];
                                menu.buyIcons = new short[count];
                                menu.selectedIcons = new short[count];
                                menu.buyUris = new String[count];
                                menu.catUris = new String[count];
                                hasCatUri = new boolean[count];
                                hasBuyUri = new boolean[count];
                                
                                for(int i = 0; i < parsedProducts.length; ++i) {
                                    int idx = productIndex(parsedProducts[i]);
                                    short itemId, buyId, selId;
                                    
                                    // Ids per tag position. The default branch is not reached,
                                    // because the tags were already filtered against the same
                                    // table.
                                    switch(idx) {
                                        case 0:  // TETRIS
                                            itemId = 153;
                                            buyId = 58;
                                            selId = 156;
                                            break;
                                        case 1:  // TSIMS2
                                            itemId = 154;
                                            buyId = 59;
                                            selId = 157;
                                            break;
                                        case 2:  // HPOOTP
                                            itemId = 155;
                                            buyId = 57;
                                            selId = 158;
                                            break;
                                        default:
                                            itemId = -1;
                                            buyId = -1;
                                            selId = -1;
                                            break;
                                    }
                                    
                                    menu.itemIcons[i] = itemId;
                                    menu.buyIcons[i] = buyId;
                                    menu.selectedIcons[i] = selId;
                                    menu.buyUris[i] = menu.engine.readAppProperty("MG_BUYURI_" + parsedProducts[i]);
                                    menu.catUris[i] = menu.engine.readAppProperty("MG_CATURI_" + parsedProducts[i]);
                                    hasBuyUri[i] = menu.buyUris[i] != null;
                                    hasCatUri[i] = menu.catUris[i] != null;
                                }
                            }
                        }
                    }
                    // Both arrow players must exist before the first finished update, which
                    // advances them.
                    menu.prevArrow = new AnimationPlayer(menu.engine.getTileSet());
                    menu.nextArrow = new AnimationPlayer(menu.engine.getTileSet());
                    // Setting finished switches render, onInput and update to the state machine;
                    // the fade from black then reveals the first screen.
                    menu.loadProgress = 100;
                    menu.finished = true;
                    game.startFadeFromBlack();
                }
                
                // Another step runs after 64 ms. Once loading is done, the cooldown is set so high
                // that it does not run out.
                if(menu.loadProgress < 100) {
                    menu.cooldown = 64;
                    return;
                }
                menu.cooldown = Integer.MAX_VALUE;
                return;
            }
            menu.cooldown -= deltaTime;
            return;
        }
        
        // Enter the queued state
        if(this.queuedState != -1) {
            MenuScreen menu = this;
            // A request for the state already current is dropped. Keys and actions are cleared so
            // that input meant for the old screen does not reach the new one.
            if(this.state != menu.queuedState) {
                MonkeyGameCanvas game = menu.engine;
                int previousState = menu.state;
                menu.state = menu.queuedState;
                menu.queuedState = -1;
                MonkeyGameCanvas.resetKeyFlags();
                MonkeyGameCanvas.clearActionState();
                // Logo images are released as soon as their state is left.
                if(previousState == 6) {
                    game.getTileSet().releaseImage(11);
                } else if(previousState == 7) {
                    game.getTileSet().releaseImage(10);
                }
                
                // Entry work runs once here rather than in changeState, so lists built here
                // reflect the engine at the moment of the switch.
                switch(menu.state) {
                    case 1:
                        game.setSoftKeys(0, 0);
                        menu.musicTrack = -1;
                        break;
                    case 2:
                        game.showScreenDefault(menu.nextScene);
                        break;
                    case 3:
                        game.exitApp();
                        break;
                    case 4:
                        menu.ensureLanguageNames();
                        break;
                    case 6:
                        menu.elapsed = 0;
                        menu.musicTrack = 0;
                        break;
                    case 7:
                        menu.elapsed = 0;
                        break;
                    case 8:
                        menu.elapsed = 0;
                        break;
                    case 9: {
                        game.setSoftKeys(6, 5);
                        // The main menu has 5 fixed items, plus one when progress exists and one
                        // when products exist. Example: progress but no products gives 6 items in
                        // a 10-short array.
                        int itemCount = 5;
                        boolean hasProgress = menu.engine.getLevelsUnlocked() > 0;
                        if(hasProgress) {
                            itemCount++;
                        }
                        if(menu.hasProducts) {
                            itemCount++;
                        }
                        short[] list = new short[itemCount + 4];
                        initList(list, 19);
                        if(hasProgress) {
                            addItem(list, 20);
                        }
                        addItem(list, 21);
                        addItem(list, 23);
                        addItem(list, 24);
                        addItem(list, 22);
                        if(menu.hasProducts) {
                            addItem(list, 25);
                        }
                        addItem(list, 13);
                        menu.menuModel = list;
                        // The item that led to the state just left is selected again; an id not in
                        // the list falls back to the first item.
                        selectItem(menu.menuModel, menu.stateIcon(previousState));
                        menu.musicTrack = 0;
                        break;
                    }
                    case 10: {
                        // Ten shorts hold the header and up to six settings. Items 45 to 48 are
                        // flagged to show an on/off value, and 49 and 52 are not.
                        short[] list = new short[10];
                        initList(list, 23);
                        addItemFlag(list, 45, true);
                        addItemFlag(list, 46, true);
                        addItemFlag(list, 47, true);
                        if(menu.engine.isCompleted()) {  // the bonus toggle is the reward for completing the game
                            addItemFlag(list, 48, true);
                        }
                        addItemFlag(list, 49, false);
                        addItemFlag(list, 52, false);
                        menu.menuModel = list;
                        selectItem(menu.menuModel, menu.stateIcon(previousState));
                        break;
                    }
                    case 11:
                        menu.ensureLanguageNames();
                        break;
                    case 12:
                        game.openHelpPages();
                        break;
                    case 13:
                        game.openAboutPages();
                        break;
                    case 14:
                        // Entering the map rebuilds the slot list, which may set up a move at
                        // once, and then resets the move timers.
                        menu.buildSlotList();
                        menu.moveProgress = 0;
                        menu.animFrame = 0;
                        menu.musicTrack = 0;
                        break;
                    case 15:
                        // Setting lastIndex to -1 forces updateSelection to load the product text
                        // and set the soft keys.
                        menu.lastIndex = -1;
                        menu.updateSelection();
                        break;
                    case 16: {
                        String uri;
                        // Focus 0 opens the catalogue link and 1 the buy link. If requestPlatform
                        // returns true the app exits; text 161 is loaded in either case.
                        if(menu.mode == 0) {
                            uri = menu.catUris[menu.selectedIndex];
                        } else {
                            uri = menu.buyUris[menu.selectedIndex];
                        }
                        // the prompt told the user that the game closes for the link
                        if(menu.engine.requestPlatform(uri)) game.exitApp();
                        game.loadTextBlock(161, menu.engine.getWidth() - 54);
                        break;
                    }
                    case 17:
                        game.loadTextBlock(161, menu.engine.getWidth() - 54);
                        break;
                    case 20: {
                        menu.musicTrack = 0;
                        // Completion text 37 under title 38, wrapped at the screen width minus 60.
                        int maxWidth = menuWidth();
                        titleId = 38;
                        game.loadTextBlock(37, maxWidth);
                        if(!game.isCompleted()) {  // the hint about earning the bonus is left out once it is earned
                            game.appendRawText("||", maxWidth);
                            game.appendLocalizedText(112, maxWidth);
                        }
                        break;
                    }
                    case 21: {
                        // Message text 50 under title 51, with the same wrap width.
                        int maxWidth = menuWidth();
                        titleId = 51;
                        game.loadTextBlock(50, maxWidth);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        
        // Keep the state's sound running while sound is enabled
        MonkeyGameCanvas game = super.engine;
        SoundPlayer sound = super.engine.getSoundManager();
        // With sound off, the track is stopped. With sound on, a change of wanted track stops the
        // old one, and a wanted track that is not playing is loaded and started, so a track that
        // has ended restarts on the next update. Nothing is started in state 2.
        if(!sound.isEnabled()) {
            this.stopMusic();
        } else {
            if(this.playingTrack != this.musicTrack) {
                this.stopMusic();
            }
            if(this.musicTrack != -1 && !sound.isPlaying(this.musicTrack) && this.state != 2) {
                sound.loadSound(this.musicTrack, 99);
                sound.playSound(this.musicTrack);
            }
            this.playingTrack = this.musicTrack;
        }
        
        // Tile animations and both arrow players advance every frame in all finished states.
        game.getTileSet().tickPlayers(deltaTime);
        this.prevArrow.advance(deltaTime);
        this.nextArrow.advance(deltaTime);
        
        switch(this.state) {
            // Each logo state lasts just over 3000 ms. State 6 switches directly to 7, while 7 to
            // 8 and 8 to the menu pass through a fade.
            case 6:
                this.elapsed += deltaTime;
                if(this.elapsed > 3000) {
                    this.changeState(7);
                    return;
                }
                break;
            case 7:
                this.elapsed += deltaTime;
                if(this.elapsed > 3000) {
                    this.queueAction(8);
                    return;
                }
                break;
            case 8:
                this.elapsed += deltaTime;
                if(this.elapsed > 3000) {
                    this.queueAction(9);
                    return;
                }
                break;
            case 9:
                return;
            case 12:
            case 13:
                super.engine.updatePagedText(deltaTime);
                return;
            case 14:
                // A running move advances by the frame time. Once it is done, landing on a locked
                // slot starts another move onward in the same direction. Example: a move from 6
                // onto 7 continues to 8.
                if(this.moveProgress < moveLimit) {
                    this.moveProgress += deltaTime;
                } else {
                    short curSlot = this.menuModel[3];
                    // A locked slot is passed through in the direction of travel
                    if(this.isLocked(curSlot)) {
                        this.setSlot(curSlot + (this.targetIndex < curSlot ? 1 : -1), curSlot);
                    }
                }
                this.animFrame += deltaTime;
                return;
            case 15:
                this.updateSelection();
                break;
            default:
                break;
        }
    }

    private void changeState(int newState) {
        // Only records the request, which update applies on its next call. The soft keys change
        // now, chosen per target state; states not listed get 0 on both keys.
        if(this.state == newState) return;
        
        this.queuedState = newState;
        MenuScreen menu = this;
        MonkeyGameCanvas game = menu.engine;
        int leftBtn = 0;
        int rightBtn = 0;
        
        // Determine new state button layout
        switch(menu.queuedState) {
            case 4:
                rightBtn = 5;
                leftBtn = 0;
                break;
            case 5:
                rightBtn = 7;
                leftBtn = 8;
                break;
            case 9:
                rightBtn = 5;
                leftBtn = 6;
                break;
            case 10:
                rightBtn = 5;
                leftBtn = 3;
                break;
            case 11:
                rightBtn = 5;
                leftBtn = 3;
                break;
            case 12:
            case 13:
                rightBtn = 0;
                leftBtn = 3;
                break;
            case 14:
                rightBtn = 5;
                leftBtn = 3;
                break;
            case 15:
                // The store soft key uses canBuy and hasAltAction as they stand; updateSelection
                // sets the keys again on entry.
                if(menu.canBuy || menu.hasAltAction) {
                    rightBtn = 5;
                } else {
                    rightBtn = 0;
                }
                leftBtn = 3;
                break;
            case 17:
                rightBtn = 0;
                leftBtn = 3;
                break;
            case 19:
            case 20:
            case 21:
                rightBtn = 4;
                leftBtn = 0;
                break;
        }
        
        game.setSoftKeys(leftBtn, rightBtn);
    }

    /** Get the menu item to select when returning from a state */
    private short stateIcon(int state) {
        // Returns the text id of the menu item that leads to the given state, so returning selects
        // that item. From the prompt it depends on subAction. The sound and store prompts and
        // other states give 0, which selectItem treats as not found.
        switch(state) {
            case 5:  // Prompt dialog
                switch(this.subAction) {
                    case 5:
                        return 21;  // New game
                    case 3:
                        return 13;  // Quit
                    case 2:
                        return 52;  // Reset progress
                }
                break;
            case 10:
                return 23;  // Settings
            case 11:
                return 49;  // Select language
            case 12:
                return 24;  // First paged text
            case 13:
                return 22;  // Second paged text
            case 14:
                // The map is opened by item 20 when progress exists and by item 21 otherwise,
                // matching what the main menu contains.
                if(super.engine.getLevelsUnlocked() > 0) {
                    return 20;
                }
                return 21;
            case 15:
                return 25;  // Store
        }
        
        return 0;
    }

    /** Queue delayed menu action with smooth transition */
    private void queueAction(int action) {
        // Only the latest request is kept, and a fade to black that is already running is reused.
        MenuScreen menu = this;
        menu.pendingAction = action;
        if(!menu.engine.isFadingToBlack()) {
            menu.engine.startFadeToBlack();
        }
    }

    /**
     * Outlines with palette 12 using Graphics.drawRect, which covers width + 1 by height + 1
     * pixels.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height) {
        MonkeyGameCanvas game = MonkeyGameCanvas.getInstance();
        game.getTileSet().setPaletteColor(g, 12);
        g.drawRect(x, y, width, height);
    }

    /** Layout a multi-panel screen with title, divider, body, and optional footer */
    public static void layoutPanel(Graphics g, int titleStringId, int topSpacing, int rightMargin, int bottomSpacing, int horizontalPadding, boolean drawBackground) {
        // The panel fills the screen minus the margins and a 16-pixel strip at the bottom. With a
        // title it gets an 11-pixel band in palette 9, a divider, a body in palette 13, a 14-pixel
        // lower band in palette 7 topped by a palette 8 line, and a palette 14 outline one pixel
        // outside.
        MonkeyGameCanvas game = MonkeyGameCanvas.getInstance();
        MapData tiles = game.getTileSet();
        
        // Calculate panel area
        menuTop = topSpacing;
        panelX = horizontalPadding;
        // Example: a screen 208 high with margins of 39 and 39 gives 208 - 16 - 78 = 114.
        panelHeight = game.getHeight() - 16 - topSpacing - bottomSpacing;
        panelWidth = game.getWidth() - rightMargin - horizontalPadding;
        textX = (panelWidth >> 1) + panelX;
        
        // Optional: fill the panel background (palette color 28)
        if(drawBackground) {
            tiles.setPaletteColor(g, 28);
            g.fillRect(panelX, menuTop, panelWidth, panelHeight);
        }
        
        // Draw header band with title
        if(titleStringId != 0) {
            tiles.setPaletteColor(g, 9);
            g.fillRect(panelX, menuTop, panelWidth, 11);
            
            tiles.setPaletteColor(g, 13);
            g.fillRect(panelX, menuTop + 11 + 1, panelWidth, panelHeight - 11 - 15);
            
            tiles.setPaletteColor(g, 7);
            g.fillRect(panelX, menuTop + panelHeight - 15 + 1, panelWidth, 14);
            
            tiles.setPaletteColor(g, 8);
            g.fillRect(panelX, menuTop + panelHeight - 15 + 1, panelWidth, 1);
            
            MonkeyGameCanvas.drawTextAt(titleStringId, textX, menuTop + 5, 3);
            tiles.setPaletteColor(g, 14);
            g.drawLine(panelX, menuTop + 11, panelX + panelWidth - 1, menuTop + 11);
            
            tiles.setPaletteColor(g, 14);
            g.drawRect(panelX - 1, menuTop - 1, panelWidth + 1, panelHeight + 1);
            
            // The list area starts below the title band and divider and stops above the 15-pixel
            // lower band.
            listY = menuTop + 11 + 1;
            listHeight = panelHeight - 11 - 15;
        } else {
            listY = menuTop;
            listHeight = panelHeight;
        }
    }

    /** Center and layout a panel */
    private static void centerPanel(Graphics g, int titleId, int desiredHeight, int desiredWidth, boolean fromTop) {
        // Adds 26 for the title and lower bands and splits the spare space evenly. Subtraction
        // binds before >>, so the difference is halved. Example: height 208 and desired 88 leave
        // 192 - 114 = 78 spare, margins of 39 each and a panel 114 tall. An odd spare leaves the
        // panel one pixel taller.
        MonkeyGameCanvas game = MonkeyGameCanvas.getInstance();
        int screenHeight = game.getHeight() - 16;
        int boxHeight = desiredHeight + 11 + 15;
        int topOffset = 0 + (screenHeight - boxHeight >> 1);
        int verticalSpace = screenHeight - boxHeight >> 1;
        int horizontalSpace = game.getWidth() - desiredWidth >> 1;
        layoutPanel(g, titleId, topOffset, horizontalSpace, verticalSpace, horizontalSpace, false);
    }

    /* Menu slot list helpers (model stored as short[]) */
    
    public static short[] newList(int capacity) {
        // Four header shorts come before the items.
        return new short[capacity + 4];
    }

    public static void initList(short[] m, int styleId) {
        // Puts the title id in m[1] and resets count, flags and selection. The add helpers do not
        // check capacity, so the array must be sized for every item.
        m[1] = (short)styleId;
        m[0] = 0;
        m[3] = 0;
        m[2] = 0;
    }

    public static void addItem(short[] m, int itemId) {
        short count = m[0];
        // Appends at m[4 + count] and clears that item's flag bit.
        m[count + 4] = (short)itemId;
        m[0]++;
        m[2] &= ~(1 << count);
    }

    public static void addItemFlag(short[] m, int itemId, boolean flag) {
        short count = m[0];
        m[count + 4] = (short)itemId;
        // Flag bit i marks item i for on/off display. The bits live in a short, so at most 16
        // items can carry one.
        if(flag) {
            m[2] |= (1 << count);
        } else {
            m[2] &= ~(1 << count);
        }
        m[0]++;
    }

    public static short currentItem(short[] m) {
        // Text id of the selected item.
        return m[4 + m[3]];
    }

    public static void resetSelection(short[] m) {
        m[3] = 0;
    }

    public static void selectItem(short[] m, short itemId) {
        // Searches from the end, so with repeated ids the last match wins; no match selects the
        // first item.
        for(int i = m[0] - 1; i >= 0; --i) {
            if(m[i + 4] == itemId) {
                m[3] = (short)i;
                return;
            }
        }
        m[3] = 0;
    }

    public static void nextItem(short[] m) {
        // Wraps forward: with 6 items, position 5 goes to 0. Needs at least one item, because a
        // zero count makes % throw ArithmeticException.
        m[3] = (short)((m[3] + 1) % m[0]);
    }

    public static void prevItem(short[] m) {
        // Adds count - 1 instead of subtracting 1 so the result stays non-negative: with 6 items,
        // position 0 goes to 5.
        m[3] = (short)((m[3] + m[0] - 1) % m[0]);
    }

    private static boolean isFlagged(short[] m, int index) {
        return (m[2] & (1 << index)) != 0;
    }

    /** Draw menu item highlight */
    private static void drawHighlight(Graphics g, int x, int y, int width, int height) {
        // Fills a bar 11 pixels high in palette 9 and outlines it in palette 14.
        MonkeyGameCanvas game = MonkeyGameCanvas.getInstance();
        MapData tiles = game.getTileSet();
        tiles.setPaletteColor(g, 9);
        g.fillRect(x, y, width - 1, 11);
        tiles.setPaletteColor(g, 14);
        g.drawRect(x, y, width - 1, 11);
    }

    /** Render standard menu list with highlight */
    public static void drawList(Graphics g, short[] m, boolean isBold) {
        short[] model = m;
        Graphics pen = g;
        short count = model[0];
        
        // Auto-width: find longest text
        int maxWidth = 0;
        // Width is the widest item text plus 60, with a minimum of 130; height is 10 plus 13 per
        // item. Example: 6 items give 88, which centerPanel turns into a panel 114 tall.
        for(int i = model[0] - 1; i >= 0; --i) {
            int w = MonkeyGameCanvas.getTextWidth(model[i + 4]);
            if(w > maxWidth) maxWidth = w;
        }
        int panelW = maxWidth + 60;
        if(panelW < 130) panelW = 130;
        
        // Auto-height: 10px padding + 13px per item
        int panelH = 10 + count * 13;
        centerPanel(pen, model[1], panelH, panelW, false);
        
        // Highlight bars are inset 11 pixels on each side. Each row is 13 pixels, and its text is
        // centred 6 pixels below the row top.
        int x = panelX + 11;
        int w = panelWidth - 22;
        int y = listY + 5;
        int textX = MenuScreen.textX;
        short sel = model[3];
        
        for(int i = 0; i < count; ++i) {
            if(sel == i) {
                drawHighlight(pen, x, y, w, 500);
            }
            MonkeyGameCanvas.drawTextAt(model[i + 4], textX, y + 6, 3);
            y += 13;
        }
    }

    /** Render menu with toggle values (sound on/off, etc) */
    public static void drawListWithToggles(Graphics g, short[] m, boolean dummy) {
        MonkeyGameCanvas game = MonkeyGameCanvas.getInstance();
        short count = m[0];
        
        // Calculate panel width accounting for toggle text
        int maxWidth = 0;
        for(int i = m[0] - 1; i >= 0; --i) {
            int w = MonkeyGameCanvas.getTextWidth(m[i + 4]);
            // Flagged rows reserve room for the wider of the value texts 54 and 55, so the panel
            // keeps its size when a value flips.
            if(isFlagged(m, i)) {
                w += Math.max(MonkeyGameCanvas.getTextWidth(54), MonkeyGameCanvas.getTextWidth(55));
            }
            if(w > maxWidth) maxWidth = w;
        }
        maxWidth += 60;
        if(maxWidth < 130) maxWidth = 130;
        
        // Calculate positioning
        int panelH = 10 + count * 13;
        // The panel is placed directly, with margins chosen so that layoutPanel reproduces width
        // maxWidth and height panelH + 26. The right margin is width - (left + maxWidth), and the
        // bottom margin is height - 16 - top - (panelH + 26).
        int panelLeft = (game.getWidth() - maxWidth) >> 1;
        int panelTop = (game.getHeight() - panelH) >> 1;
        
        short colorIndex = m[1];
        int bottomSpacing = game.getHeight() - 16 - panelTop - (panelH + 11 + 15);
        layoutPanel(g, colorIndex, panelTop, game.getWidth() - (panelLeft + maxWidth), bottomSpacing, panelLeft, false);
        int x = panelX + 11;
        int w = panelWidth - 22;
        int y = listY + 5;
        short sel = m[3];
        
        // Draw items, with the current on/off value beside flagged ones
        for(int i = 0; i < count; ++i) {
            if(sel == i) {
                drawHighlight(g, x, y, w, 500);
            }
            
            short itemId = m[i + 4];
            boolean hasToggle = isFlagged(m, i);
            
            // Label and toggle text are centered together
            int centerX = game.getHalfWidth();
            
            // Rows are centred on the screen's half width rather than on textX.
            if(!hasToggle) {
                MonkeyGameCanvas.drawTextAt(itemId, centerX, y + 6, 3);
            } else {
                // Value text 54 or 55 follows each engine setting; an unknown flagged id keeps -1.
                int settingState = -1;
                
                // Determine ON/OFF state for this setting
                switch(itemId) {
                    case 45:
                        settingState = game.getSoundManager().isEnabled() ? 54 : 55;
                        break;
                    case 46:
                        settingState = game.isVibrationEnabled() ? 54 : 55;
                        break;
                    case 47:
                        settingState = game.isSoundEnabled() ? 54 : 55;
                        break;
                    case 48:
                        settingState = game.isBonusMode() ? 54 : 55;
                        break;
                }
                
                int labelWidth = MonkeyGameCanvas.getTextWidth(itemId);
                int toggleWidth = MonkeyGameCanvas.getTextWidth(settingState);
                // Label and value are placed 8 pixels apart and centred as one unit. Example:
                // widths of 40 and 20 give 68, so the label starts 34 left of centre and the value
                // starts 48 to the right of the label.
                int totalWidth = labelWidth + 8 + toggleWidth;
                int textStartX = centerX - (totalWidth >> 1);
                int toggleStartX = textStartX + labelWidth + 8;
                MonkeyGameCanvas.drawTextAt(itemId, textStartX, y + 6, 6);
                MonkeyGameCanvas.drawTextAt(settingState, toggleStartX, y + 6, 6);
            }
            y += 13;
        }
    }

    /** Stop and unload the previously playing sound */
    private void stopMusic() {
        SoundPlayer sound = super.engine.getSoundManager();
        // Does nothing when no track was handled yet or the track is no longer playing.
        if(this.playingTrack == -1 || !sound.isPlaying(this.playingTrack)) return;
        
        sound.stopSound(this.playingTrack);
        sound.unloadSound(this.playingTrack);
    }

    /** Render bottom navigation bar */
    private void drawFooter(Graphics g) {
        MapData tiles = super.engine.getTileSet();
        MonkeyGameCanvas game = super.engine;
        
        int screenW = game.getWidth();
        int screenH = game.getHeight();
        
        // The strip is a bar of layout 40 between two rows of layout 41, repeated across the
        // screen every layout-41 width.
        int footerW = tiles.getExtentWidth(41, 0);
        int footerH = tiles.getExtentHeight(41, 0);
        int barH = tiles.getExtentHeight(40, 0);
        
        int y1 = screenH - footerH - barH;
        int y0 = screenH - footerH - barH - footerH;
        int y2 = screenH - footerH;
        
        // Draw the footer strip
        int x = 0;
        while(x < screenW) {
            tiles.drawLayout(g, 40, 0, x, y1);
            tiles.drawLayout(g, 41, 0, x, y0);
            tiles.drawLayout(g, 41, 0, x, y2);
            x += footerW;
        }
        
        // Draw button text
        game = super.engine;
        MapData footerTiles = game.getTileSet();
        footerH = footerTiles.getExtentHeight(41, 0);
        barH = footerTiles.getExtentHeight(40, 0);
        screenW = game.getWidth();
        // The label line is the middle of the bar, which sits one layout-41 height above the
        // bottom edge.
        int labelY = game.getHeight() - (barH >> 1) - footerH;
        
        // Key codes go through softKeyCode, and -1 means no label. The right key's text is drawn
        // at x 9 and the left key's at the screen width minus 9.
        int rightButton = MonkeyGameCanvas.softKeyCode(game.getRightKeyCode());
        int leftButton = MonkeyGameCanvas.softKeyCode(game.getLeftKeyCode());
        
        if(rightButton != -1) {
            MonkeyGameCanvas.drawTextAt(rightButton, 9, labelY, 6);
        }
        if(leftButton != -1) {
            MonkeyGameCanvas.drawTextAt(leftButton, screenW - 9, labelY, 10);
        }
    }

    public static int menuWidth() {
        // Text width for prompts and messages: the screen width minus 60.
        return MonkeyGameCanvas.getInstance().getWidth() - 36 - 24;
    }

    /** Open a prompt dialog */
    private void openSubmenu(int menuId) {
        // Each prompt sets the title and loads its body text at menuWidth; an unknown id returns
        // before touching any state. The sound and reset prompts also clear introPending.
        MonkeyGameCanvas game = MonkeyGameCanvas.getInstance();
        int maxWidth = menuWidth();
        
        switch(menuId) {
            case 1:  // Sound prompt
                game.introPending = false;
                titleId = 28;
                game.loadTextBlock(29, maxWidth);
                break;
            case 2:  // Reset progress prompt
                game.introPending = false;
                titleId = 52;
                game.loadTextBlock(53, maxWidth);
                break;
            case 3:  // Quit prompt
                titleId = 30;
                game.loadTextBlock(32, maxWidth);
                break;
            case 4:  // Store link prompt
                titleId = 30;
                game.loadTextBlock(160, maxWidth);
                break;
            case 5:  // New game prompt
                titleId = 26;
                game.loadTextBlock(27, maxWidth);
                break;
            default:
                return;
        }
        
        // keyPending is cleared after the state request, so an answer from before the prompt does
        // not carry over.
        this.subAction = menuId;
        this.changeState(5);
        this.keyPending = false;
    }

    /** Render centered title panel with the current text block */
    private static void drawTitle(Graphics g) {
        MonkeyGameCanvas game = MonkeyGameCanvas.getInstance();
        // The panel is 36 pixels narrower than the screen and 10 plus 11 per text line high, and
        // the text block is centred in its list area.
        int width = MonkeyGameCanvas.getInstance().getWidth() - 36;
        int height = 10 + 11 * game.getLineCount();
        centerPanel(g, titleId, height, width, false);
        int centerY = listY + (listHeight >> 1);
        game.drawTextBlock(textX, centerY, 3);
    }

    public static void setTitle(Graphics g, int id) {
        // Lets other code draw a titled text panel with its own title id; the id stays set for
        // later drawTitle calls.
        titleId = id;
        drawTitle(g);
    }
}
