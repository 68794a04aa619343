/*
 * Checks languages, strings and the bitmap font in a running game: GameHarness starts the MIDlet,
 * and the tests call TextRenderer, PackedString and MonkeyGameCanvas members by name, mostly after
 * waiting for a menu state. assertShows checks drawing by painting the canvas into an off-screen
 * image, rendering each text alone on black and searching the screen for that pattern. wrap and
 * wrappedLine read the line bounds that wrapping writes into a short array. Three tests follow
 * whole menu jobs by key; the rest check widths, wrapping, the language tables and character
 * mapping directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Languages, strings and the bitmap font (TextRenderer) in the running game. */
public class TextTest {
    /** Every text id the menus and the game screen draw. */
    private static final int[] USED = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
        29, 30, 31, 32, 33, 34, 35, 37, 38, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 67, 68, 69, 70, 71, 72,
        73, 74, 75, 77, 79, 81, 83, 85, 87, 89, 91, 93, 112, 153, 154, 155, 156, 157, 158, 159, 160, 161};

    private GameHarness h;
    /**
     * tr holds the TextRenderer class and is looked up again on each start.
     */
    private Class tr;

    @After
    public void stop() throws Exception {
        if (h != null)
            h.stop();
    }

    private void start(File store) throws Exception {
        h = GameHarness.start(store, null);
        tr = h.cls("TextRenderer");
    }

    private void waitState(final int state) throws Exception {
        h.waitUntil("menu state " + state, 40000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object s = h.scene();
                return Boolean.valueOf(s != null && s.getClass().getSimpleName().equals("MenuScreen")
                        && ((Boolean) h.call(s, "isFinished")).booleanValue()
                        && ((Integer) h.get(s, "state")).intValue() == state
                        && !((Boolean) h.call(h.canvas(), "isFading")).booleanValue());
            }
        });
        // The extra frames pass before a test paints or compares the screen.
        h.waitFrames(3);
    }

    private Object text(int id) throws Exception {
        // A null destination is passed, and the tests use the object that comes back.
        return h.call(tr, "getString", id, null);
    }

    private Object packed(String s, int encoding) throws Exception {
        return h.call(h.cls("PackedString"), "fromString", s, encoding);
    }

    private int width(Object s) throws Exception {
        return ((Integer) h.call(tr, "getStringWidth", s)).intValue();
    }

    private int current() throws Exception {
        return ((Integer) h.call(tr, "getLanguage")).intValue();
    }

    /** Moves the menu highlight down to item and selects it. */
    private void choose(int item) throws Exception {
        // At most 10 DOWN presses, then FIRE on whatever is highlighted.
        for (int i = 0; i < 10; i++) {
            short[] m = (short[]) h.get(h.scene(), "menuModel");
            if (m[4 + m[3]] == item)
                break;
            h.key(-2);
        }
        h.key(-5);
    }

    private static boolean white(int argb) {
        // Compares the colour only and ignores alpha; any other colour counts as not white.
        return (argb & 0xffffff) == 0xffffff;
    }

    /** Fails unless each text appears on the screen glyph for glyph: its white pixels and no others in its box. */
    private void assertShows(Object... texts) throws Exception {
        Object canvas = h.canvas();
        int w = ((Integer) h.call(canvas, "getWidth")).intValue();
        int hgt = ((Integer) h.call(canvas, "getHeight")).intValue();
        int[] screen = new int[w * hgt];
        synchronized (canvas) { // paint() holds this lock; the templates use the game's Graphics slot too
            Image img = Image.createImage(w, hgt);
            h.call(canvas, "paint", img.getGraphics());
            img.getRGB(screen, 0, w, 0, 0, w, hgt);
            for (Object t : texts) {
                int tw = width(t);
                int th = ((Integer) h.call(tr, "getFontHeight")).intValue();
                Image ti = Image.createImage(tw, th);
                Graphics g = ti.getGraphics();
                // A black background leaves only the glyph pixels white, which is the pattern
                // find() looks for.
                g.setColor(0);
                g.fillRect(0, 0, tw, th);
                h.call(tr, "setGraphics", g);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4), so the text sits at the
                // image's top-left corner.
                h.call(tr, "drawString", t, 0, 0, 20);
                int[] tp = new int[tw * th];
                ti.getRGB(tp, 0, tw, 0, 0, tw, th);
                // tw > 0 keeps an empty text from matching anywhere.
                assertTrue("\"" + t + "\" on screen", tw > 0 && find(screen, w, hgt, tp, tw, th));
            }
        }
    }

    private static boolean find(int[] s, int w, int hgt, int[] t, int tw, int th) {
        // Tries every position where the template fits; the first pixel whose whiteness differs
        // jumps to the next x through the labelled continue, so a match needs every template pixel
        // to agree.
        for (int y = 0; y + th <= hgt; y++)
            next: for (int x = 0; x + tw <= w; x++) {
                for (int ty = 0; ty < th; ty++)
                    for (int tx = 0; tx < tw; tx++)
                        if (white(t[ty * tw + tx]) != white(s[(y + ty) * w + x + tx]))
                            continue next;
                return true;
            }
        return false;
    }

    // job 1
    @Test
    public void firstStartListsBothLanguagesAppliesTheHighlightedOneAndSavesIt() throws Exception {
        File store = Files.createTempDirectory("text").toFile();
        start(store);
        waitState(4);
        assertShows(h.call(tr, "createText", 0, 0, null), h.call(tr, "createText", 1, 0, null), text(49));
        assertEquals("Language", text(49).toString());
        // DOWN highlights the second language and applies it at once, before any FIRE.
        h.key(-2);
        assertEquals(1, current());
        assertShows(text(49)); // the title is German at once
        assertEquals("Sprache", text(49).toString());
        h.key(-5);
        waitState(5);
        assertShows(text(28), text(29), text(14), text(15));
        assertEquals("Ton einschalten?", text(29).toString());
        h.stop();

        start(store); // saved: no language list, German from the start
        waitState(5);
        assertEquals(1, ((Number) h.get(h.canvas(), "languageIndex")).intValue());
        assertShows(text(29));
        assertEquals("Ton einschalten?", text(29).toString());
    }

    private void toMainMenu() throws Exception {
        start(Files.createTempDirectory("text").toFile());
        waitState(4);
        h.key(-5);
        waitState(5);
        h.key(-7);
        waitState(9);
    }

    // job 2
    @Test
    public void settingsLanguageSwitchesLaterScreensAndBackRestoresTheFormer() throws Exception {
        toMainMenu();
        choose(23);
        waitState(10);
        choose(49);
        waitState(11);
        assertEquals(0, current());
        // From language 0, DOWN highlights 1; LSOFT selects it and returns to settings in German.
        h.key(-2);
        h.key(-6); // Select
        waitState(10);
        assertEquals("Optionen", text(23).toString());
        assertShows(text(23), text(49), text(10));
        assertEquals(1, ((Number) h.get(h.canvas(), "languageIndex")).intValue());

        choose(49);
        waitState(11);
        assertEquals(1, current());
        // DOWN from 1 wraps to English and previews it; Back (-7) then returns to language 1, so
        // the preview is not kept.
        h.key(-2);
        assertEquals("Language", text(49).toString());
        h.key(-7); // Back
        waitState(10);
        assertEquals(1, current());
        assertEquals("Optionen", text(23).toString());
        assertShows(text(23));
    }

    /** Line k (from 1) of the text the canvas wrapped last. */
    private Object wrappedLine(int k) throws Exception {
        Object buf = h.get(h.canvas(), "textBuffer");
        short[] r = (short[]) h.getStatic("MonkeyGameCanvas", "resultBuffer");
        // Re-packs the slice with the buffer's own flags.
        return packed(buf.toString().substring(r[2 * k - 1], r[2 * k]), ((Integer) h.call(buf, "getFlags")).intValue());
    }

    // job 3
    @Test
    public void menusDrawReadableTitlesItemsValuesLabelsPagesAndLevelNames() throws Exception {
        toMainMenu();
        assertShows(text(19), text(21), text(23), text(24), text(22), text(13), text(12));
        choose(23);
        waitState(10);
        assertShows(text(23), text(45), text(46), text(49), text(52), text(54), text(55), text(10));
        h.key(-7);
        waitState(9);

        choose(24);
        waitState(12);
        int perPage = ((Integer) h.get(h.canvas(), "linesPerPage")).intValue();
        assertTrue((Integer) h.get(h.canvas(), "pageCount") >= 2);
        // These are the first and last lines of page 1; RIGHT (-4) then brings up line perPage +
        // 1.
        assertShows(text(24), wrappedLine(1), wrappedLine(perPage));
        h.key(-4);
        h.waitFrames(10);
        assertShows(wrappedLine(perPage + 1));
        h.key(-7);
        waitState(9);

        choose(22);
        waitState(13);
        int lines = ((Integer) h.call(h.canvas(), "getLineCount")).intValue();
        assertTrue(lines > perPage);
        Object last = wrappedLine(lines);
        // The About text ends with a version line built from the MIDlet-Version property.
        assertEquals("Version " + h.midlet().getAppProperty("MIDlet-Version"), last.toString());
        // pageCount - 1 RIGHT presses reach the last page, where that line must be drawn.
        for (int p = 1; p < (Integer) h.get(h.canvas(), "pageCount"); p++)
            h.key(-4);
        h.waitFrames(10);
        assertShows(last);
        h.key(-7);
        waitState(9);

        choose(21);
        waitState(14);
        // The level map shows the first level's name, and text 74 with 1 appended as its label.
        assertShows(text(75), h.call(text(74), "appendText", "1"));
    }

    private List<String> wrap(String s, int maxWidth) throws Exception {
        // 255 shorts hold the count and the line bounds; 124 is the code of '|', the forced-break
        // character.
        short[] r = new short[255];
        h.call(tr, "wrapText", packed(s, 1), r, maxWidth, (short) 124);
        List<String> lines = new ArrayList<String>();
        for (int k = 1; k <= r[0]; k++) {
            String line = s.substring(r[2 * k - 1], r[2 * k]);
            assertTrue(line + " fits", width(packed(line, 1)) <= maxWidth);
            lines.add(line);
        }
        return lines;
    }

    @Test
    public void wrapBreaksAtSpacesWithinTheWidthAndAlwaysAtBars() throws Exception {
        start(Files.createTempDirectory("text").toFile());
        waitState(4);
        // A bar always breaks: two bars in a row leave an empty line, and a final bar adds no
        // line.
        assertEquals("[a, , b]", wrap("a||b", 100).toString());
        assertEquals("[a]", wrap("a|", 100).toString());
        String s = "Fight your way through ten levels and become a true kung fu master";
        List<String> lines = wrap(s, 60);
        assertTrue(lines.size() >= 4);
        for (String line : lines)
            assertFalse(line, line.startsWith(" ") || line.endsWith(" "));
        // Joining the lines with single spaces rebuilds the sentence, so each break drops exactly
        // one space.
        assertEquals(s, String.join(" ", lines));
        String word = "Supercalifragilisticexpialidocious";
        assertTrue(wrap(word, 40).size() >= 2);
        // A word wider than 40 is split inside itself with no character lost.
        assertEquals(word, String.join("", wrap(word, 40)));
    }

    @Test
    public void widthsAddUpGlyphByGlyphInBothEncodings() throws Exception {
        start(Files.createTempDirectory("text").toFile());
        waitState(4);
        assertEquals(0, width(packed("", 0)));
        assertTrue(width(packed("A", 0)) > 0);
        // Width adds up glyph by glyph with nothing between them, and it is the same in either
        // encoding.
        assertEquals(width(packed("A", 0)) + width(packed("b", 0)), width(packed("Ab", 1)));
        assertEquals(width(packed("A", 0)), width(packed("A\u4e00", 0))); // no glyph, no width
        h.call(h.cls("MonkeyGameCanvas"), "loadLanguage", 1);
        // In German, text 10 measures the same as Zurück packed directly.
        assertEquals(width(packed("Zur\u00fcck", 0)), width(text(10))); // 1-byte 0xFC through mapChar
        assertTrue(width(packed("\u00fc", 0)) > 0);
        // Line height plus spacing comes to 11 pixels.
        assertEquals(11, ((Integer) h.call(tr, "getLineHeight")).intValue() + ((Integer) h.call(tr, "getLineSpacing")).intValue());
    }

    @Test
    public void headerAndBanksDescribeBothLanguagesWithEveryTextInTheFont() throws Exception {
        start(Files.createTempDirectory("text").toFile());
        waitState(4);
        assertEquals(2, h.get(h.canvas(), "languageCount"));
        // The out-of-range language 2 resolves to -1, like -1 itself, while a valid 1 passes
        // through.
        assertEquals(-1, h.call(tr, "resolveLanguage", -1));
        assertEquals(1, h.call(tr, "resolveLanguage", 1));
        assertEquals(-1, h.call(tr, "resolveLanguage", 2));
        assertEquals("", h.call(tr, "getFontDir", 1));
        // The first three table entries for each language are its own name, Select and Back; text
        // 12 is the Select entry.
        String[][] table = {{"English", "Select", "Back"}, {"Deutsch", "Ausw\u00e4hlen", "Zur\u00fcck"}};
        for (int lang = 0; lang < 2; lang++) {
            h.call(h.cls("MonkeyGameCanvas"), "loadLanguage", lang);
            assertEquals(lang, current());
            for (int k = 0; k < 3; k++) {
                Object dest = h.cls("PackedString").newInstance();
                h.call(tr, "getTableString", h.call(tr, "getTextTable"), k, dest);
                assertEquals(table[lang][k], dest.toString());
            }
            assertEquals(table[lang][1], text(12).toString());
            for (int id : USED)
                assertTrue(lang + "/" + id, text(id).toString().length() > 0);
            // Every character of ids 0 to 161 must have a glyph in the font.
            for (int id = 0; id < 162; id++) {
                Object t = text(id);
                for (int i = 0; i < t.toString().length(); i++)
                    assertTrue(lang + "/" + id + " char " + i, (Integer) h.call(tr, "glyphAt", t, i) >= 0);
            }
        }
        // An id past the table gives an empty text.
        assertEquals("", text(999).toString());
        h.call(tr, "selectLanguage", -1); // Clear on the first language page: nothing stored
        assertEquals(0, current());
    }

    @Test
    public void packedStringsConvertOneByteTextThroughMapChar() throws Exception {
        start(Files.createTempDirectory("text").toFile());
        waitState(4);
        // In encoding 1, byte 0x84 maps to U+201E, the low double quote, while 0xE4 (ä) maps to
        // itself.
        assertEquals((short) 0x201e, h.call(tr, "mapChar", (short) 0x84, 1));
        assertEquals((short) 0xe4, h.call(tr, "mapChar", (short) 0xe4, 1));
        h.call(h.cls("MonkeyGameCanvas"), "loadLanguage", 1);
        Object joined = h.call(text(10), "concat", packed("5", 0));
        // Joining with an encoding-0 text leaves the flags at 0.
        assertEquals(0, h.call(joined, "getFlags"));
        assertEquals("Zur\u00fcck5", joined.toString());
        Object help = h.call(text(56), "concat", packed("", 0));
        assertTrue(help.toString().contains("\u201eWeiterspielen\u201c"));
        Object dest = h.cls("PackedString").newInstance();
        // getString can fill a given PackedString, and appendText adds the level number.
        assertEquals("Level 3", h.call(h.call(tr, "getString", 74, dest), "appendText", "3").toString());
    }
}
