/*
 * Drives the game's menu through GameHarness, which runs the MIDlet under MicroEmulator, sends key
 * codes and reads, writes and calls members of the canvas and the current scene by name. The
 * helpers share the harness h and the canvas c that start sets. at() polls until the menu shows a
 * state and is ready for keys, choose() moves the cursor through the menuModel short array, and
 * toMainMenu() walks the first pages. Tests after the rules marker call the menu's list, paging
 * and store-parsing members directly. Passing the same store directory to a second start checks
 * what was saved.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu jobs, each run through the game in MicroEmulator, then the rules they rest on. */
public class MenuTest {
    /**
     * Key codes handed to h.key and h.press; as the tests use them, FIRE selects, LSOFT answers
     * Yes and RSOFT goes Back or answers No.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
    /**
     * JAD lines that give the More games store one product with a catalogue address; with them the
     * main menu lists item 25, and without them it does not.
     */
    static final String[] STORE = { "MG_Impl: wap", "MG_PRODUCTS: TETRIS", "MG_CATURI_TETRIS: http://cat/t" };
    private GameHarness h;
    private Object c; // the canvas

    @After
    public void stop() throws Exception {
        // h is null when GameHarness.start threw on the first start; ended() also clears the
        // harness's midlet, so this stop has nothing left to end.
        if (h != null)
            h.stop();
    }

    private void start(File store, String... jad) throws Exception {
        // Each call replaces h and c, so a test can end one run and start again on the same store.
        h = GameHarness.start(store, jad);
        c = h.canvas();
    }

    private static File fresh() throws Exception {
        // A new empty directory gives a start with no saved record store, which is what brings up
        // the language list, state 4.
        return Files.createTempDirectory("menu").toFile();
    }

    private Object menu() throws Exception {
        return h.scene();
    }

    private int i(Object o, String f) throws Exception {
        // Going through Number lets the same helper read int, short or byte fields; moved() passes
        // a Class here to read moveLimit.
        return ((Number) h.get(o, f)).intValue();
    }

    private boolean b(Object o, String f) throws Exception {
        return ((Boolean) h.get(o, f)).booleanValue();
    }

    private Object sound() throws Exception {
        return h.call(c, "getSoundManager");
    }

    private boolean musicPlays() throws Exception {
        return ((Boolean) h.call(sound(), "isPlaying", 0)).booleanValue();
    }

    private boolean takesKeys() throws Exception {
        Object s = menu();
        // The tests wait for all of these before sending keys: the scene is a MenuScreen that has
        // finished loading, with no queued state and no pending action, and the canvas is not
        // fading.
        return s.getClass().getSimpleName().equals("MenuScreen") && b(s, "finished") && i(s, "queuedState") == -1
                && i(s, "pendingAction") == 0 && !b(c, "fading");
    }

    /** Waits until the menu shows state n and takes keys. */
    private void at(int n) throws Exception {
        h.waitUntil("menu state " + n, 15000, () -> takesKeys() && i(menu(), "state") == n);
    }

    private short[] model() throws Exception {
        return (short[]) h.get(menu(), "menuModel");
    }

    /** The item ids of the list shown now. */
    private String items() throws Exception {
        // The menuModel layout, as the list rules test shows: [0] is the item count, [1] the title
        // text id, [2] one bit per flagged item, [3] the cursor index, and the item ids start at
        // index 4.
        short[] m = model();
        StringBuilder s = new StringBuilder();
        for (int k = 4; k < 4 + m[0]; k++)
            s.append(s.length() > 0 ? "," : "").append(m[k]);
        return s.toString();
    }

    /** Moves the cursor down onto item id, then selects it. */
    private void choose(int id) throws Exception {
        // At most 10 DOWN presses; because the cursor wraps past the bottom, any item in a list of
        // up to 10 is reached, and the assert fails if the id is absent.
        for (int n = 0; n < 10 && model()[4 + model()[3]] != id; n++)
            h.key(DOWN);
        assertEquals(id, model()[4 + model()[3]]);
        h.key(FIRE);
    }

    /** From the start through the language list, the sound prompt and the (shortened) logos to the main menu. */
    private void toMainMenu(boolean soundOn) throws Exception {
        // state % 4 < 2 accepts state 4 (4 % 4 = 0) and state 5 (5 % 4 = 1), so this works whether
        // or not a language is already stored.
        h.waitUntil("language list or sound prompt", 15000, () -> takesKeys() && i(menu(), "state") % 4 < 2);
        // On the list, FIRE takes the highlighted language, which is the first one on a fresh
        // store.
        if (i(menu(), "state") == 4)
            h.key(FIRE);
        at(5);
        // LSOFT answers Yes and turns sound on; RSOFT answers No and leaves it off.
        h.key(soundOn ? LSOFT : RSOFT);
        h.waitUntil("the main menu", 15000, () -> {
            int st = i(menu(), "state");
            // States 6 to 8 are the three logos; pushing elapsed past 3000 ms ends each one on its
            // next update.
            if (st >= 6 && st <= 8)
                h.set(menu(), "elapsed", Integer.valueOf(3001)); // skip the 3 s of each logo
            return st == 9 && takesKeys();
        });
    }

    /** Waits until the MIDlet has ended itself (notifyDestroyed); the harness then has nothing left to stop. */
    private void ended() throws Exception {
        // The MIDlet's context becomes null once the MIDlet has ended.
        h.waitUntil("the MIDlet ended", 10000, () -> MIDletBridge.getMIDletContext(h.midlet()) == null);
        // Clearing the harness's private midlet field by reflection keeps the @After stop from
        // stopping the MIDlet a second time.
        Field f = GameHarness.class.getDeclaredField("midlet");
        f.setAccessible(true);
        f.set(h, null);
    }

    private void moved() throws Exception {
        h.waitUntil("the map cursor at rest", 5000, () -> i(menu(), "moveProgress") >= i(menu().getClass(), "moveLimit"));
    }

    private void openPrompt(int k) throws Exception {
        // Opens prompt k without going through keys; each prompt these tests open shows as state
        // 5.
        h.call(menu(), "openSubmenu", k);
        at(5);
    }

    @Test
    public void soundPromptThenLogosThenMainMenuWithMusic() throws Exception {
        start(fresh());
        at(4);
        h.key(FIRE);
        at(5);
        // subAction 1 marks the sound prompt; the quit prompt is 3 and the More games prompt is 4.
        assertEquals(1, i(menu(), "subAction"));
        h.key(LSOFT); // Yes
        assertTrue((Boolean) h.call(sound(), "isEnabled"));
        at(6);
        at(7);
        at(8);
        at(9);
        h.waitUntil("the menu music", 10000, this::musicPlays);
        h.set(c, "resumeRequested", Boolean.TRUE); // the game loop holds: the menu would release its music itself
        // The pause gives the loop time to reach the hold before setEnabled is called from the
        // test thread.
        Thread.sleep(60);
        h.call(sound(), "setEnabled", false);
        h.waitUntil("the music stopped with the sound", 3000, () -> !musicPlays());
    }

    @Test
    public void mainMenuItemsOpenTheirScreensAndQuitEndsTheMidlet() throws Exception {
        start(fresh(), STORE);
        toMainMenu(false);
        assertEquals("21,23,24,22,25,13", items()); // no Continue without progress
        choose(21);
        at(14); // New game without progress: straight to the map
        h.key(RSOFT);
        at(9);
        // Two unlocked levels count as progress, which adds Continue (20) at the top of the list.
        h.call(c, "setLevelsUnlocked", 2);
        // Each pair is an item id and the state it opens: 24 opens 12 (help), 22 opens 13 (about),
        // 23 opens 10 (settings), 25 opens 15 (More games) and 20 (Continue) opens 14, the level
        // map.
        int[][] screens = { { 24, 12 }, { 22, 13 }, { 23, 10 }, { 25, 15 }, { 20, 14 } };
        for (int[] s : screens) {
            choose(s[0]);
            at(s[1]);
            h.key(RSOFT); // Back
            at(9);
            assertEquals(s[0], model()[4 + model()[3]]); // the cursor stays on the item left
        }
        assertEquals("20,21,23,24,22,25,13", items());
        choose(21);
        at(5); // New game asks when progress exists
        h.key(LSOFT);
        at(14);
        // Yes on that prompt wipes the progress before the map opens.
        assertEquals(0, ((Number) h.call(c, "getLevelsUnlocked")).intValue());
        h.key(RSOFT);
        at(9);
        h.key(RSOFT); // Back on the main menu asks to quit
        at(5);
        assertEquals(3, i(menu(), "subAction"));
        h.key(RSOFT);
        at(9);
        choose(13);
        at(5);
        h.key(LSOFT);
        ended();
        assertFalse(b(c, "screenActive"));
    }

    @Test
    public void settingsToggleAndSurviveARestart() throws Exception {
        File store = fresh();
        start(store);
        toMainMenu(true);
        choose(23);
        at(10);
        assertEquals("45,46,47,49,52", items());
        choose(45);
        assertFalse((Boolean) h.call(sound(), "isEnabled"));
        choose(46);
        choose(47);
        assertFalse(b(c, "vibrationEnabled"));
        assertFalse(b(c, "soundEnabled"));
        // 1 % languages is the index that one DOWN press reaches from 0: 1 with two languages, 0
        // with one.
        int languages = i(c, "languageCount");
        choose(49);
        at(11);
        h.key(DOWN);
        h.key(FIRE);
        at(10);
        assertEquals(1 % languages, i(c, "languageIndex"));
        h.call(c, "setLevelsUnlocked", 3);
        // Item 52 asks before resetting; Yes drops the unlocked levels to 0 and returns to
        // settings.
        choose(52);
        at(5);
        h.key(LSOFT);
        at(10);
        assertEquals(0, ((Number) h.call(c, "getLevelsUnlocked")).intValue());
        h.set(c, "completed", Boolean.TRUE); // the game completed: item 48 is offered
        h.key(RSOFT);
        at(9);
        choose(23);
        at(10);
        assertEquals("45,46,47,48,49,52", items());
        choose(48);
        assertTrue(b(c, "bonusMode"));
        h.key(RSOFT);
        at(9);
        choose(13);
        at(5);
        h.key(LSOFT);
        ended();

        start(store);
        h.waitUntil("the saved settings read", 15000, () -> takesKeys());
        assertFalse(b(c, "vibrationEnabled"));
        assertFalse(b(c, "soundEnabled"));
        assertTrue(b(c, "bonusMode"));
        assertEquals(1 % languages, i(c, "languageIndex"));
        assertEquals(5, i(menu(), "state")); // a stored language: no list
    }

    @Test
    public void helpAndAboutArePagedTexts() throws Exception {
        start(fresh());
        toMainMenu(false);
        assertEquals("21,23,24,22,13", items()); // no Continue, no More games
        choose(24);
        at(12);
        int pages = i(c, "pageCount"), lines = i(c, "lineCount"), perPage = i(c, "linesPerPage");
        assertTrue("help text wraps into lines", lines > 1);
        // Pages round up: for example, 27 lines at 13 per page give (27 + 12) / 13 = 3.
        assertEquals((lines + perPage - 1) / perPage, pages);
        assertEquals(1, i(c, "currentPage"));
        assertTrue("help needs more than one page", pages > 1);
        h.key(RIGHT);
        assertEquals(2, i(c, "currentPage"));
        assertTrue(b(h.get(c, "nextArrow"), "playing"));
        h.key(LEFT);
        assertEquals(1, i(c, "currentPage"));
        assertTrue(b(h.get(c, "prevArrow"), "playing"));
        h.key(RSOFT);
        at(9);
        choose(22);
        at(13);
        assertTrue(h.get(c, "textBuffer").toString().endsWith("1.0.0")); // MIDlet-Version
        assertEquals(1, i(c, "currentPage"));
        h.key(RSOFT);
        at(9);
    }

    @Test
    public void moreGamesOpensTheProductAddress() throws Exception {
        // BOGUS is no known product and is dropped, so the store holds TETRIS at index 0 and
        // TSIMS2 at index 1.
        start(fresh(), "MG_Impl: wapstatic", "MG_PRODUCTS: TETRIS, BOGUS, TSIMS2", "MG_CATURI_TETRIS: http://cat/t",
                "MG_BUYURI_TETRIS: http://buy/t");
        toMainMenu(false);
        choose(25);
        at(15);
        Object m = menu();
        // TETRIS has both a buy address and a catalogue address, so both actions are offered; DOWN
        // and UP switch the mode between them.
        assertTrue(b(m, "canBuy") && b(m, "hasAltAction"));
        h.key(DOWN);
        assertEquals(1, i(m, "mode"));
        h.key(UP);
        assertEquals(0, i(m, "mode"));
        h.key(RIGHT);
        assertEquals(1, i(m, "selectedIndex")); // TSIMS2, no address
        assertTrue(b(h.get(m, "nextArrow"), "playing"));
        h.key(FIRE);
        at(17); // the store message
        assertTrue(i(c, "lineCount") > 0);
        h.key(RSOFT);
        at(15);
        h.key(LEFT);
        assertEquals(0, i(m, "selectedIndex"));
        h.key(FIRE);
        at(5);
        // Selecting TETRIS in mode 0 opens the More games prompt, subAction 4; Yes hands its
        // catalogue address to the platform and ends the MIDlet.
        assertEquals(4, i(m, "subAction"));
        h.key(LSOFT);
        h.waitUntil("the platform request", 5000, () -> "http://cat/t".equals(h.lastPlatformRequest()));
        ended();
    }

    @Test
    public void levelMapMovesAlongUnlockedPathsAndStartsTheLevel() throws Exception {
        start(fresh());
        h.waitUntil("loaded", 15000, () -> b(menu(), "finished"));
        // This is set before the main menu is reached, so the map lists three levels.
        h.call(c, "setLevelsUnlocked", 2);
        toMainMenu(false);
        choose(20);
        at(14);
        assertEquals("75,77,79", items()); // the unlocked levels' names
        assertEquals(0, model()[3]);
        // Each pair is a key and the cursor index expected after it; a second UP at index 2 stays
        // there.
        int[][] moves = { { UP, 1 }, { UP, 2 }, { UP, 2 }, { DOWN, 1 } }; // 3 is still locked
        for (int[] mv : moves) {
            h.key(mv[0]);
            moved();
            assertEquals(mv[1], model()[3]);
        }
        h.key(RSOFT);
        at(9);
        assertEquals(1, ((Number) h.call(c, "getSelectedIndex")).intValue());
        choose(20);
        at(14);
        assertEquals(1, model()[3]);
        moved(); // on re-entry the map waits out the last move's time
        h.key(FIRE);
        h.waitUntil("the game screen", 10000, () -> menu().getClass().getSimpleName().equals("GameScreen"));
        assertEquals(1, ((Number) h.call(c, "getSelectedIndex")).intValue());
    }

    @Test
    public void hideAndShowPauseAndResumeAndEndAConfirmedQuit() throws Exception {
        start(fresh());
        toMainMenu(true);
        h.waitUntil("the menu music", 10000, this::musicPlays);
        h.call(c, "hideNotify");
        h.waitUntil("the music stopped", 3000, () -> !musicPlays());
        int frames = h.frames();
        Thread.sleep(300);
        // At most one frame already under way may still complete after hideNotify.
        assertTrue("no frames while hidden", h.frames() <= frames + 1);
        h.call(c, "showNotify");
        h.waitFrames(5);
        assertTrue(h.frames() > frames + 1);
        h.waitUntil("the music again", 3000, this::musicPlays);
        h.key(RSOFT);
        at(5);
        h.press(LSOFT); // Yes, quit: the fade to the end begins
        // The hide comes while the fade runs; the MIDlet is still there right after it and ends
        // once it is shown again.
        h.call(c, "hideNotify");
        assertNotNull(MIDletBridge.getMIDletContext(h.midlet()));
        h.call(c, "showNotify");
        ended();
    }

    @Test
    public void progressSurvivesARestart() throws Exception {
        File store = fresh();
        start(store);
        h.waitUntil("loaded", 15000, () -> b(menu(), "finished"));
        h.call(c, "setLevelsUnlocked", 3);
        ((short[]) h.get(c, "bestScores"))[1] = 4;
        ((short[]) h.get(c, "bestMoves"))[1] = 6;
        h.stop(); // destroyApp saves
        start(store);
        toMainMenu(false);
        assertEquals(3, ((Number) h.call(c, "getLevelsUnlocked")).intValue());
        // The progress text for level 1 joins its best score and best moves, 4 and 6, as 4/6;
        // level 2 has neither and gives null.
        assertEquals("4/6", h.call(c, "updateProgressText", 1).toString());
        assertNull(h.call(c, "updateProgressText", 2)); // not played
        assertEquals(20, model()[4]); // Continue
    }

    // ---- rules ----

    @Test
    public void menuListHelpers() throws Exception {
        start(fresh());
        Class m = h.cls("MenuScreen");
        // newList(3) reserves the four header slots plus three items, which makes 7 shorts.
        short[] l = (short[]) h.call(m, "newList", 3);
        assertEquals(7, l.length);
        h.call(m, "initList", l, 19);
        h.call(m, "addItem", l, 20);
        h.call(m, "addItemFlag", l, 45, true);
        h.call(m, "addItemFlag", l, 13, false);
        // The header now reads count 3 and title 19, and the flag word holds one bit per item
        // index, so flagging item 1 gives 1 << 1 = 2.
        assertEquals(3, l[0]);
        assertEquals(19, l[1]);
        assertEquals(2, l[2]); // only item 1 flagged
        assertTrue((Boolean) h.call(m, "isFlagged", l, 1));
        assertFalse((Boolean) h.call(m, "isFlagged", l, 2));
        h.call(m, "selectItem", l, (short) 13);
        assertEquals(13, ((Number) h.call(m, "currentItem", l)).intValue());
        // From index 2, the last of three, nextItem wraps to 0; prevItem from 0 wraps back to 2.
        h.call(m, "nextItem", l);
        assertEquals(0, l[3]); // wraps to the top
        h.call(m, "prevItem", l);
        assertEquals(2, l[3]); // and to the bottom
        // An id that is not in the list puts the cursor on index 0.
        h.call(m, "selectItem", l, (short) 99);
        assertEquals(0, l[3]);
    }

    @Test
    public void promptAnswersAndReset() throws Exception {
        start(fresh(), STORE);
        toMainMenu(false);
        assertFalse((Boolean) h.call(sound(), "isEnabled")); // No: sound off
        h.call(c, "setLevelsUnlocked", 3);
        h.set(c, "completed", Boolean.TRUE);
        h.set(c, "bonusMode", Boolean.TRUE);
        ((short[]) h.get(c, "bestScores"))[1] = 4;
        ((short[]) h.get(c, "bestMoves"))[1] = 6;
        // Each pair is a prompt and the state that No returns to: 3 and 5 go to the main menu (9),
        // 4 to the store page (15), and 2 to settings (10).
        int[][] noLeadsTo = { { 3, 9 }, { 5, 9 }, { 4, 15 }, { 2, 10 } };
        for (int[] p : noLeadsTo) {
            openPrompt(p[0]);
            h.key(RSOFT);
            at(p[1]);
        }
        assertEquals(3, ((Number) h.call(c, "getLevelsUnlocked")).intValue());
        assertTrue((Boolean) h.call(c, "isBonusMode"));
        openPrompt(2);
        h.key(LSOFT); // reset
        at(10);
        assertEquals(0, ((Number) h.call(c, "getLevelsUnlocked")).intValue());
        assertFalse(b(c, "completed") || b(c, "bonusMode"));
        assertEquals(0, ((short[]) h.get(c, "bestScores"))[1]);
        assertEquals(-1, ((short[]) h.get(c, "bestMoves"))[1]);
        // The store is opened without create, so the reset must have written it; the test checks
        // the first int and the first byte of record 1.
        RecordStore rs = RecordStore.openRecordStore("gamedata", false); // and saved
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals(9, in.readInt());
        assertEquals(0, in.readByte());
    }

    @Test
    public void pagingCountsAndBounds() throws Exception {
        start(fresh());
        h.waitUntil("loaded", 15000, () -> b(menu(), "finished"));
        h.set(c, "linesPerPage", 13);
        // Each pair is a line count and the pages expected at 13 lines per page: 13 lines still
        // fit one page, 14 need two and 27 need three.
        int[][] linesPages = { { 1, 1 }, { 13, 1 }, { 14, 2 }, { 26, 2 }, { 27, 3 } };
        for (int[] lp : linesPages) {
            h.set(c, "lineCount", lp[0]);
            h.call(c, "recalculatePageCount");
            assertEquals("pages for " + lp[0] + " lines", lp[1], i(c, "pageCount"));
        }
        h.set(c, "currentPage", 1);
        h.call(c, "handlePageKey", 32768); // LEFT on the first page
        assertEquals(1, i(c, "currentPage"));
        assertFalse(b(h.get(c, "prevArrow"), "playing"));
        int[][] keyPage = { { 65536, 2 }, { 64, 3 }, { 65536, 3 }, { 16, 2 } }; // RIGHT, '6', RIGHT on the last, '4'
        // With 27 lines there are 3 pages, so RIGHT on page 3 leaves it there.
        for (int[] kp : keyPage) {
            h.call(c, "handlePageKey", kp[0]);
            assertEquals(kp[1], i(c, "currentPage"));
        }
        assertTrue(b(h.get(c, "prevArrow"), "playing"));
    }

    /** Starts with the JAD lines, waits for the menu to load and returns its parsed store (null = no store). */
    private Object storeOf(String... jad) throws Exception {
        start(fresh(), jad);
        h.waitUntil("loaded", 15000, () -> b(menu(), "finished"));
        return b(menu(), "hasProducts") ? menu() : null;
    }

    private String arr(Object o, String f) throws Exception {
        Object a = h.get(o, f);
        return a instanceof short[] ? java.util.Arrays.toString((short[]) a) : java.util.Arrays.toString((boolean[]) a);
    }

    @Test
    public void storePropertyParsing() throws Exception {
        // The upper-case WAP still selects mode 2; the product names are trimmed and the unknown
        // nope is dropped, leaving HPOOTP at index 0 and TETRIS at index 1.
        Object m = storeOf("MG_Impl: WAP", "MG_PRODUCTS: HPOOTP , nope,TETRIS", "MG_BUYURI_HPOOTP: b", "MG_CATURI_TETRIS: c");
        assertEquals(2, i(m, "implMode"));
        assertEquals("[155, 153]", arr(m, "itemIcons"));
        assertEquals("[57, 58]", arr(m, "buyIcons"));
        assertEquals("[158, 156]", arr(m, "selectedIcons"));
        assertEquals("[true, false]", arr(m, "hasBuyUri"));
        assertEquals("[false, true]", arr(m, "hasCatUri"));
        // HPOOTP has a buy address but no catalogue address, so there is no buy, only the
        // alternative action, in mode 1.
        h.call(m, "updateSelection");
        assertTrue(!b(m, "canBuy") && b(m, "hasAltAction") && i(m, "mode") == 1); // wap needs the catalogue address
        h.set(m, "selectedIndex", 1);
        // TETRIS has the catalogue address, which gives buy in mode 0 and no alternative action.
        h.call(m, "updateSelection");
        assertTrue(b(m, "canBuy") && !b(m, "hasAltAction") && i(m, "mode") == 0);

        m = storeOf("MG_Impl: static", "MG_PRODUCTS: TSIMS2", "MG_BUYURI_TSIMS2: b");
        assertEquals(1, i(m, "implMode"));
        h.call(m, "updateSelection");
        assertTrue(b(m, "canBuy") && !b(m, "hasAltAction")); // static: no buy link

        // Off, an unknown mode or no known product leaves the menu without a store.
        assertNull(storeOf("MG_Impl: off", "MG_PRODUCTS: TETRIS"));
        assertNull(storeOf("MG_Impl: other", "MG_PRODUCTS: TETRIS"));
        assertNull(storeOf("MG_Impl: wap", "MG_PRODUCTS: nope"));
    }

    @Test
    public void levelMapSkipsTheLockedLevelAndKeepsToUnlockedOnes() throws Exception {
        start(fresh());
        h.waitUntil("loaded", 15000, () -> b(menu(), "finished"));
        h.call(c, "setLevelsUnlocked", 10);
        h.call(c, "setSelectedIndex", 6);
        h.set(c, "bonusMode", Boolean.TRUE); // the bonus mode locks level 7
        toMainMenu(false);
        choose(20);
        at(14);
        assertEquals(10, model()[0]);
        // Each pair is a key and the expected cursor index; LEFT from 6 lands on 8, passing over
        // index 7.
        int[][] moves = { { RIGHT, 6 }, { LEFT, 8 }, { UP, 6 }, { DOWN, 5 } };
        for (int[] mv : moves) {
            h.key(mv[0]);
            h.waitUntil("the cursor on " + mv[1], 5000, () -> model()[3] == mv[1]);
            moved();
        }
    }
}
