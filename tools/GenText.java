/*
 * Build-time generator that writes the game's localized strings and a bitmap font into resource
 * files. The header holds the language rows plus a table mapping bytes 128..255 to Unicode, each
 * language gets two string banks in a single-byte code page, and the font is a glyph strip image
 * with its metrics. generate writes the header first. For each language it then splits the id
 * table at SPLIT into two banks and gathers every character that language displays. It finally
 * passes the gathered text to font, so the strip holds printable ASCII, the German letters and any
 * other character the texts use. bank throws on any text the code page cannot round-trip, which
 * stops generation.
 */
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import javax.imageio.ImageIO;

/**
 * Writes the text data read by TextRenderer:
 *   /hdr              languages (bank prefix, font dir, name, "Select", "Back") and the 1-byte code pages
 *   /en1 /en2 /de1 /de2  string banks (bank 1 = ids 0..99, bank 2 = ids 100..161), code page 1 = windows-1252
 *   /small_white.png  one row of white glyphs on transparent, /small_white.rff their metrics
 */
public class GenText {
    /**
     * Used both to encode the bank bytes and, decoding one byte at a time, to build the header's
     * byte-to-char table, so the two agree.
     */
    static final String CODE_PAGE = "windows-1252";
    /**
     * Written as the first three bytes of small_white.rff; FONT_HEIGHT also sets the height of
     * every scratch cell and of the strip image.
     */
    static final int FONT_HEIGHT = 11, LINE_HEIGHT = 11, LINE_SPACING = 0;
    /**
     * Every text table has IDS slots indexed by id; SPLIT is both bank 1's end and bank 2's first
     * id.
     */
    static final int IDS = 162, SPLIT = 100;

    /**
     * Row order must match the texts array in generate, which pairs texts[i] with LANGS[i];
     * entries from index 2 on also feed the font's character set.
     */
    static final String[][] LANGS = {
        {"en", "", "English", "Select", "Back"},
        {"de", "", "Deutsch", "Ausw\u00e4hlen", "Zur\u00fcck"},
    };

    /**
     * Index i is level i; english and german put its name at id 75+2i and its goal at 76+2i, so
     * ten levels fill ids 75..94.
     */
    static final String[] LEVELS_EN = {"Valley Village", "Palace Steps", "Training Hall", "Bamboo Forest",
        "Mountain Pass", "Rope Bridge", "Peach Tree Hill", "Prison Fortress", "Noodle Shop", "Dragon Temple"};
    static final String[] LEVELS_DE = {"Taldorf", "Palasttreppe", "Trainingshalle", "Bambuswald",
        "Bergpass", "H\u00e4ngebr\u00fccke", "Pfirsichh\u00fcgel", "Gef\u00e4ngnisfestung", "Nudelladen", "Drachentempel"};
    static final String[] GOALS_EN = {"Reach the village gate.", "Climb to the palace.", "Beat the training dummies.",
        "Find the way through the bamboo.", "Cross the pass before nightfall.", "Do not fall off the bridge.",
        "Collect the peaches.", "Break out of the fortress.", "Protect the noodle shop.", "Face the last master."};
    static final String[] GOALS_DE = {"Erreiche das Dorftor.", "Steig hinauf zum Palast.", "Besiege die Trainingspuppen.",
        "Finde den Weg durch den Bambus.", "\u00dcberquere den Pass vor der Nacht.", "Fall nicht von der Br\u00fccke.",
        "Sammle die Pfirsiche.", "Brich aus der Festung aus.", "Besch\u00fctze den Nudelladen.", "Stell dich dem letzten Meister."};

    /**
     * Ids never assigned stay null; bank stores them as zero-length entries and generate skips
     * them when gathering characters.
     */
    static String[] english() {
        String[] t = new String[IDS];
        t[7] = "Loading...";
        t[8] = "Pause"; t[9] = "Resume"; t[10] = "Back"; t[11] = "Continue"; t[12] = "Select"; t[13] = "Exit";
        t[14] = "Yes"; t[15] = "No"; t[16] = "Quit"; t[17] = "Get";
        t[19] = "Main Menu"; t[20] = "Continue"; t[21] = "New Game"; t[22] = "About"; t[23] = "Options";
        t[24] = "Help"; t[25] = "More Games"; t[26] = "New Game";
        t[27] = "Start a new game? Your progress will be lost.";
        t[28] = "Sound"; t[29] = "Enable sound?"; t[30] = "Exit"; t[32] = "Are you sure you want to exit?";
        t[31] = "Paused"; t[33] = "Resume the game or quit to the map?"; t[34] = "Game Over"; t[35] = "No retries left.";
        t[37] = "Congratulations! You have completed all levels!"; t[38] = "Congratulations!";
        t[45] = "Sound"; t[46] = "Vibration"; t[47] = "Hints"; t[48] = "Bonus Mode"; t[49] = "Language";
        t[50] = "You unlocked a bonus! Switch it on in Options."; t[51] = "Bonus Unlocked!";
        t[52] = "Reset Progress"; t[53] = "Erase all progress?"; t[54] = "On"; t[55] = "Off";
        t[56] = "Fight your way through ten levels and become a true kung fu master!|"
            + "Move: Left/Right or 4/6. Jump: Up or 2. Duck: Down or 8. Attack: Fire or 5.|"
            + "Press Jump twice for a double jump. Hold Down and press Attack for a sweep kick.||"
            + "Break pots and crates to find coins and dumplings. Dumplings restore your health.|"
            + "Each level shows how many coins you collected. Collect them all to set your best result.||"
            + "Levels you have finished can be played again from the level map.|"
            + "Finish every level with the best result to unlock a bonus.||"
            + "Press the left soft key to pause the game.";
        t[57] = "Kung Fu Panda|A side-scrolling fighting adventure.||"
            + "Fight your way from the quiet village up to the dragon temple: ten levels full of bandits, "
            + "traps and masters who will test every move you know.||"
            + "Code, art and sound: the development team.|"
            + "Thanks for playing! Visit the website for more games.||"
            + "Version ";
        t[67] = "Level Complete"; t[68] = "Time"; t[69] = "--:--"; t[70] = "Coins"; t[71] = "Total";
        t[72] = "Enemies"; t[73] = "Best"; t[74] = "Level ";
        for (int i = 0; i < 10; i++) {
            t[75 + 2 * i] = LEVELS_EN[i];
            t[76 + 2 * i] = GOALS_EN[i];
        }
        t[112] = "Finish every level with the best result to unlock a bonus!";
        t[153] = "The classic falling-blocks puzzle game.";
        t[154] = "Build a home and guide your Sims through life.";
        t[155] = "Fight the dark forces at the school of magic.";
        t[156] = "Tetris"; t[157] = "The Sims 2"; t[158] = "Harry Potter";
        t[159] = "Buy Now";
        t[160] = "The game will close and open the browser. Continue?";
        t[161] = "Visit your operator's game catalogue to get this game.";
        return t;
    }

    /**
     * Uses the same ids as english; the low and high quotes at id 56 are outside ASCII and the
     * seeded umlauts, so font adds glyphs for them, and windows-1252 holds both, so bank accepts
     * them.
     */
    static String[] german() {
        String[] t = new String[IDS];
        t[7] = "Wird geladen...";
        t[8] = "Pause"; t[9] = "Weiter"; t[10] = "Zur\u00fcck"; t[11] = "Weiter"; t[12] = "Ausw\u00e4hlen";
        t[13] = "Beenden"; t[14] = "Ja"; t[15] = "Nein"; t[16] = "Aufh\u00f6ren"; t[17] = "Hole";
        t[19] = "Hauptmen\u00fc"; t[20] = "Weiterspielen"; t[21] = "Neues Spiel"; t[22] = "\u00dcber";
        t[23] = "Optionen"; t[24] = "Hilfe"; t[25] = "Mehr Spiele"; t[26] = "Neues Spiel";
        t[27] = "Neues Spiel starten? Dein Fortschritt geht verloren.";
        t[28] = "Ton"; t[29] = "Ton einschalten?"; t[30] = "Beenden"; t[32] = "Willst du das Spiel wirklich beenden?";
        t[31] = "Pause"; t[33] = "Weiterspielen oder zur\u00fcck zur Karte?"; t[34] = "Spiel vorbei"; t[35] = "Keine Versuche mehr.";
        t[37] = "Gl\u00fcckwunsch! Du hast alle Level geschafft!"; t[38] = "Gl\u00fcckwunsch!";
        t[45] = "Ton"; t[46] = "Vibration"; t[47] = "Tipps"; t[48] = "Bonusmodus"; t[49] = "Sprache";
        t[50] = "Du hast einen Bonus freigeschaltet! Schalte ihn in den Optionen ein."; t[51] = "Bonus freigeschaltet!";
        t[52] = "Fortschritt l\u00f6schen"; t[53] = "Gesamten Fortschritt l\u00f6schen?"; t[54] = "An"; t[55] = "Aus";
        t[56] = "K\u00e4mpfe dich durch zehn Level und werde ein wahrer Kung-Fu-Meister!|"
            + "Laufen: Links/Rechts oder 4/6. Springen: Hoch oder 2. Ducken: Runter oder 8. Angriff: Feuer oder 5.|"
            + "Zweimal Springen f\u00fcr einen Doppelsprung. Runter halten und Angriff dr\u00fccken f\u00fcr einen Fegetritt.||"
            + "Zerbrich T\u00f6pfe und Kisten, um M\u00fcnzen und Teigtaschen zu finden. Teigtaschen heilen dich.|"
            + "Jedes Level zeigt, wie viele M\u00fcnzen du gesammelt hast. Sammle alle f\u00fcr dein bestes Ergebnis.||"
            + "Geschaffte Level kannst du \u00fcber \u201eWeiterspielen\u201c auf der Levelkarte erneut spielen.|"
            + "Schaffe jedes Level mit dem besten Ergebnis, um einen Bonus freizuschalten.||"
            + "Mit dem linken Softkey h\u00e4ltst du das Spiel an.";
        t[57] = "Kung Fu Panda|Ein seitlich scrollendes Kampfabenteuer.||"
            + "K\u00e4mpfe dich vom stillen Dorf bis hinauf zum Drachentempel: zehn Level voller Banditen, "
            + "Fallen und Meister, die jede deiner Bewegungen pr\u00fcfen.||"
            + "Programm, Grafik und Ton: das Entwicklerteam.|"
            + "Danke f\u00fcrs Spielen! Weitere Spiele gibt es auf der Website.||"
            + "Version ";
        t[67] = "Level geschafft"; t[68] = "Zeit"; t[69] = "--:--"; t[70] = "M\u00fcnzen"; t[71] = "Gesamt";
        t[72] = "Gegner"; t[73] = "Bestwert"; t[74] = "Level ";
        for (int i = 0; i < 10; i++) {
            t[75 + 2 * i] = LEVELS_DE[i];
            t[76 + 2 * i] = GOALS_DE[i];
        }
        t[112] = "Schaffe jedes Level mit dem besten Ergebnis, um einen Bonus freizuschalten!";
        t[153] = "Das klassische Puzzle mit fallenden Bl\u00f6cken.";
        t[154] = "Bau ein Zuhause und f\u00fchre deine Sims durchs Leben.";
        t[155] = "K\u00e4mpfe gegen die dunklen M\u00e4chte in der Zauberschule.";
        t[156] = "Tetris"; t[157] = "Die Sims 2"; t[158] = "Harry Potter";
        t[159] = "Jetzt kaufen";
        t[160] = "Das Spiel wird beendet und der Browser ge\u00f6ffnet. Weiter?";
        t[161] = "Im Spielekatalog deines Netzbetreibers findest du dieses Spiel.";
        return t;
    }

    /**
     * The first argument is the output directory; without one, files go to src/main/resources
     * relative to the working directory.
     */
    public static void main(String[] a) throws Exception {
        generate(new File(a.length > 0 ? a[0] : "src/main/resources"));
    }

    public static void generate(File resDir) throws Exception {
        resDir.mkdirs();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream hdr = new DataOutputStream(bytes);
        // Language count as one byte, then each row's five strings via writeUTF, each with a
        // 2-byte length prefix.
        hdr.writeByte(LANGS.length);
        for (int i = 0; i < LANGS.length; i++) {
            for (int k = 0; k < LANGS[i].length; k++) {
                hdr.writeUTF(LANGS[i][k]);
            }
        }
        // Table 1 then holds 128 chars, one per byte value 128..255, so a high byte b maps to
        // entry b-128.
        hdr.writeByte(1); // code page 1: byte 128..255 -> Unicode
        for (int b = 128; b < 256; b++) {
            hdr.writeChar(new String(new byte[] {(byte) b}, CODE_PAGE).charAt(0));
        }
        write(resDir, "hdr", bytes.toByteArray());

        String[][] texts = {english(), german()};
        // Characters of both languages go into one string, so a single font serves every language.
        StringBuffer used = new StringBuffer();
        for (int i = 0; i < LANGS.length; i++) {
            // Bank files are named prefix plus bank number, for example en1 and en2.
            write(resDir, LANGS[i][0] + "1", bank(texts[i], 0, SPLIT));
            write(resDir, LANGS[i][0] + "2", bank(texts[i], SPLIT, IDS));
            // Starts at 2, so the bank prefix and font dir are left out of the glyph set.
            for (int k = 2; k < LANGS[i].length; k++) {
                used.append(LANGS[i][k]);
            }
            for (int id = 0; id < IDS; id++) {
                if (texts[i][id] != null) {
                    used.append(texts[i][id]);
                }
            }
        }
        font(resDir, used.toString());
    }

    // byte encoding, short first id, short count, count+1 offsets, the bytes of the strings
    static byte[] bank(String[] t, int first, int end) throws Exception {
        // Collects the concatenated string bytes; its running size gives each string's end offset.
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Encoding byte 1 names code page table 1 from hdr.
        out.writeByte(1);
        out.writeShort(first);
        out.writeShort(end - first);
        // The offset table has count+1 entries starting at 0, so string k spans offsets k..k+1.
        // For example, in bank 1, nulls at ids 0..6 write seven more zeros, then id 7 "Loading..."
        // (10 bytes) ends at 10.
        out.writeShort(0);
        for (int id = first; id < end; id++) {
            if (t[id] != null) {
                byte[] b = t[id].getBytes(CODE_PAGE);
                // Decoding the encoded bytes back catches characters the code page lacks, which
                // getBytes would otherwise replace with '?' without any error.
                if (!new String(b, CODE_PAGE).equals(t[id])) {
                    throw new IllegalArgumentException("text " + id + " is not in " + CODE_PAGE);
                }
                text.write(b);
            }
            // Written after every id, null or not, so the offsets stay aligned with ids;
            // writeShort keeps only the low 16 bits of the size.
            out.writeShort(text.size());
        }
        out.write(text.toByteArray());
        return bytes.toByteArray();
    }

    // printable ASCII, the German letters and every other character the texts use, one row, sorted by code
    static void font(File resDir, String used) throws Exception {
        StringBuffer set = new StringBuffer("\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df");
        for (char c = 32; c < 127; c++) {
            set.append(c);
        }
        for (int i = 0; i < used.length(); i++) {
            char c = used.charAt(i);
            // Chars 32..126 are skipped here because the loop above already added all of them, and
            // the indexOf check stops duplicates.
            if ((c < 32 || c > 126) && set.toString().indexOf(c) < 0) {
                set.append(c);
            }
        }
        char[] chars = set.toString().toCharArray();
        // The .rff glyph entries and the strip follow this ascending char order.
        Arrays.sort(chars);

        // A 10-point logical sans-serif, so glyph shapes depend on the font the JDK maps it to on
        // the build machine.
        Font f = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
        // each glyph drawn at x = 4 of a scratch cell; its box is the advance, widened by ink that sticks out (J)
        BufferedImage[] cells = new BufferedImage[chars.length];
        int[] left = new int[chars.length];
        int[] right = new int[chars.length];
        int total = 0;
        for (int i = 0; i < chars.length; i++) {
            // 24 pixels wide, so drawing at x=4 leaves room for ink left of the origin and up to
            // 20 pixels of advance.
            cells[i] = new BufferedImage(24, FONT_HEIGHT, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = cells[i].createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(f);
            g.setColor(java.awt.Color.WHITE);
            g.drawString(String.valueOf(chars[i]), 4, 9); // baseline: 9 rows above, 2 for descenders
            left[i] = 4;
            // The box starts as [4, 4+advance) and the scan below only widens it. For example,
            // advance 5 with ink reaching x=2 gives left=2, right=9, width 7.
            right[i] = 4 + g.getFontMetrics().charWidth(chars[i]);
            for (int x = 0; x < 24; x++) {
                for (int y = 0; y < FONT_HEIGHT; y++) {
                    // Any non-transparent pixel counts as ink.
                    if (cells[i].getRGB(x, y) != 0) {
                        left[i] = Math.min(left[i], x);
                        right[i] = Math.max(right[i], x + 1);
                    }
                }
            }
            // The sum of all box widths becomes the strip image's width.
            total += right[i] - left[i];
        }
        // One row FONT_HEIGHT tall, with boxes packed left to right and no gaps.
        BufferedImage img = new BufferedImage(total, FONT_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream rff = new DataOutputStream(bytes);
        // Header is three metric bytes, then the glyph count as a short.
        rff.writeByte(FONT_HEIGHT);
        rff.writeByte(LINE_HEIGHT);
        rff.writeByte(LINE_SPACING);
        rff.writeShort(chars.length);
        int x = 0;
        for (int i = 0; i < chars.length; i++) {
            int w = right[i] - left[i];
            // Copies only the box columns of the cell, so the glyph starts exactly at strip offset
            // x.
            img.createGraphics().drawImage(cells[i].getSubimage(left[i], 0, w, FONT_HEIGHT), x, 0, null);
            // Per glyph: the char as 2 bytes, its x in the strip as a short and its width as one
            // byte, which fits because a box is at most 24 wide.
            rff.writeChar(chars[i]);
            rff.writeShort(x);
            rff.writeByte(w);
            x += w;
        }
        ImageIO.write(img, "png", new File(resDir, "small_white.png"));
        write(resDir, "small_white.rff", bytes.toByteArray());
    }

    /**
     * Replaces any existing file of that name with data.
     */
    static void write(File dir, String name, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }
}
