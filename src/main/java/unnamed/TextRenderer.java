package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Languages, strings and the bitmap font, all static. "/hdr" lists the languages: bank file prefix, font directory and
 * a small table (0 = name, 1 = "Select", 2 = "Back") each, then the 1-byte code pages.
 * The strings of the selected language come from two banks "/" + prefix + bank number.
 * An instance is one loaded font: a row of white glyphs and their metrics (.rff).
 */
public class TextRenderer {
    private static String[] bankPrefixes;
    private static String[] fontDirs;
    private static PackedString[][] tables;
    private static short[][] codePages; // Unicode of bytes 128..255, for encodings 1..
    private static int language;

    // the loaded banks, slot = bank number - 1
    private static final byte[][] bankText = new byte[2][];
    private static final short[][] bankOffsets = new short[2][];
    private static final int[] bankFirst = new int[2];
    private static final byte[] bankEncoding = new byte[2];

    private static TextRenderer font;
    private static Graphics graphics;

    private Image glyphs;
    private int height;
    private int lineHeight;
    private int lineSpacing;
    private char[] chars; // sorted
    private short[] glyphX;
    private byte[] glyphWidth;

    public static int loadLanguages(byte[] hdr) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(hdr));
        try {
            // The count is a signed byte, so the file holds at most 127 languages.
            int count = in.readByte();
            bankPrefixes = new String[count];
            fontDirs = new String[count];
            tables = new PackedString[count][3];
            for (int i = 0; i < count; i++) {
                bankPrefixes[i] = in.readUTF();
                fontDirs[i] = in.readUTF();
                for (int k = 0; k < 3; k++) {
                    tables[i][k] = PackedString.fromString(in.readUTF(), 0);
                }
            }
            // Each page has 128 entries, for bytes 128..255. Page p serves encoding p + 1.
            codePages = new short[in.readByte()][128];
            for (int p = 0; p < codePages.length; p++) {
                for (int c = 0; c < 128; c++) {
                    codePages[p][c] = in.readShort();
                }
            }
            return count;
        } catch (IOException e) {
            // On a read error the arrays may be only partly filled.
            return 0;
        }
    }

    /** The stored language if it is one of the list, else -1 (none stored). */
    public static int resolveLanguage(int stored) {
        // This needs loadLanguages() to have run, because it reads tables.
        return stored >= 0 && stored < tables.length ? stored : -1;
    }

    public static String getFontDir(int index) {
        return fontDirs[index];
    }

    /** -1 (nothing stored) means the first language, the one loaded at start-up. */
    public static void selectLanguage(int index) {
        language = index < 0 ? 0 : index;
    }

    public static void loadTextBank(int bank) {
        try {
            // The resource name is "/" + prefix + bank number: prefix p with bank 2 reads "/p2".
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(
                new StringBuffer("/").append(bankPrefixes[language]).append(bank).toString()));
            // Only banks 1 and 2 fit, in slots 0 and 1.
            int slot = bank - 1;
            byte encoding = in.readByte();
            int first = in.readShort();
            // n strings need n + 1 offsets. String i spans offsets[i]..offsets[i+1], and the last
            // offset is the text's byte length.
            short[] offsets = new short[in.readShort() + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = in.readShort();
            }
            byte[] text = new byte[offsets[offsets.length - 1]];
            in.readFully(text);
            in.close();
            // new arrays: strings handed out earlier still point into the old ones
            bankEncoding[slot] = encoding;
            bankFirst[slot] = first;
            bankOffsets[slot] = offsets;
            bankText[slot] = text;
        } catch (IOException e) {
        }
    }

    public static int getLanguage() {
        return language;
    }

    /** Points dest (or a new string) at text id of the loaded banks, empty if no bank has it. */
    public static PackedString getString(int id, PackedString dest) {
        if (dest == null) {
            dest = new PackedString();
        }
        // The default is an empty string in bank 1's encoding.
        dest.bytes = bankText[0];
        dest.offset = 0;
        dest.length = 0;
        dest.flags = bankEncoding[0];
        // Bank 1 is searched first, so an id present in both banks resolves to bank 1.
        for (int b = 0; b < 2; b++) {
            short[] offsets = bankOffsets[b];
            int i = id - bankFirst[b];
            if (offsets != null && i >= 0 && i < offsets.length - 1) {
                dest.bytes = bankText[b];
                dest.offset = offsets[i];
                dest.flags = bankEncoding[b];
                // Encoding 0 stores 2 bytes per character, so a 10 byte span is 5 characters.
                // Other encodings use one byte each.
                dest.length = (short) ((offsets[i + 1] - offsets[i]) >> (dest.flags == 0 ? 1 : 0));
                break;
            }
        }
        return dest;
    }

    /** The table of the highlighted language. */
    public static PackedString[] getTextTable() {
        return tables[language];
    }

    public static PackedString getTableString(PackedString[] table, int id, PackedString dest) {
        PackedString s = table[id];
        // Only the view is copied. dest shares the table string's bytes.
        dest.bytes = s.bytes;
        dest.offset = s.offset;
        dest.length = s.length;
        dest.flags = s.flags;
        return dest;
    }

    /** Entry k of language index's own table; 0 is its name. */
    public static PackedString createText(int index, int k, PackedString dest) {
        return getTableString(tables[index], k, dest == null ? new PackedString() : dest);
    }

    /** Unicode of byte ch (128..255) in 1-byte encoding. */
    public static short mapChar(int ch, int encoding) {
        // Encoding 1 reads codePages[0]. Encoding 0 must not reach here.
        return codePages[encoding - 1][ch - 128];
    }

    public static Object createFont(Image glyphs, byte[] metrics) {
        TextRenderer f = new TextRenderer();
        f.glyphs = glyphs;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(metrics));
        try {
            f.height = in.readByte();
            f.lineHeight = in.readByte();
            f.lineSpacing = in.readByte();
            int count = in.readShort();
            f.chars = new char[count];
            f.glyphX = new short[count];
            f.glyphWidth = new byte[count];
            for (int i = 0; i < count; i++) {
                f.chars[i] = in.readChar();
                f.glyphX[i] = in.readShort();
                f.glyphWidth[i] = in.readByte();
            }
        } catch (IOException e) {
        }
        return f;
    }

    public static void setFont(Object f) {
        font = (TextRenderer) f;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public static int getFontHeight() {
        return font.height;
    }

    public static int getLineHeight() {
        return font.lineHeight;
    }

    public static int getLineSpacing() {
        return font.lineSpacing;
    }

    // glyph index of character i of s, -1 if the font lacks it
    private static int glyphAt(PackedString s, int i) {
        int ch = s.charAt(i) & 0xffff;
        int encoding = s.flags & 127;
        // Only bytes above 127 in a 1-byte encoding are mapped. Encoding 0 is already Unicode.
        if (encoding != 0 && ch > 127) {
            ch = mapChar(ch, encoding) & 0xffff;
        }
        // The binary search relies on chars being sorted ascending.
        char[] chars = font.chars;
        int lo = 0;
        int hi = chars.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            if (chars[mid] < ch) {
                lo = mid + 1;
            } else if (chars[mid] > ch) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    private static int width(PackedString s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            int g = glyphAt(s, i);
            if (g >= 0) {
                w += font.glyphWidth[g];
            }
        }
        return w;
    }

    public static int getStringWidth(PackedString s) {
        return width(s, 0, s.length);
    }

    // one line of s[from..to) at the anchor's x; y is always the top (VCENTER is applied by the callers)
    private static void drawChars(PackedString s, int from, int to, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // HCENTER shifts left by half the width: a 41 px line starts 20 px left of x.
            x -= width(s, from, to) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(s, from, to);
        }
        TextRenderer f = font;
        for (int i = from; i < to; i++) {
            int g = glyphAt(s, i);
            // Characters the font lacks are skipped and take no width.
            if (g >= 0) {
                graphics.drawRegion(f.glyphs, f.glyphX[g], 0, f.glyphWidth[g], f.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
                x += f.glyphWidth[g];
            }
        }
    }

    public static void drawString(PackedString s, int x, int y, int anchor) {
        if (s != null) {
            drawChars(s, 0, s.length, x, y, anchor);
        }
    }

    /**
     * Breaks s into lines of at most maxWidth pixels, at spaces, and always at breakChar
     * (not drawn; two in a row give an empty line). result[0] = number of lines,
     * line k (from 1) runs from result[2k-1] to result[2k].
     */
    public static void wrapText(PackedString s, short[] result, int maxWidth, int breakChar) {
        int lines = 0;
        int start = 0;
        int len = s.length;
        // lines == 0 keeps the loop going once, so an empty string still gives one empty line.
        while (start < len || lines == 0) {
            int i = start;
            int w = 0;
            int space = -1;
            int next;
            while (true) {
                if (i >= len) {
                    next = len;
                    break;
                }
                int ch = s.charAt(i);
                // The line ends before breakChar; next skips past it.
                if (ch == breakChar) {
                    next = i + 1;
                    break;
                }
                if (ch == ' ') {
                    space = i;
                }
                int g = glyphAt(s, i);
                if (g >= 0) {
                    w += font.glyphWidth[g];
                }
                // i > start lets a line keep one character even when that character alone exceeds
                // maxWidth.
                if (w > maxWidth && i > start) {
                    // A space at the line's start does not count. The break space itself is
                    // dropped from both lines.
                    if (space > start) {
                        i = space;
                        next = space + 1;
                    } else {
                        // With no space, the character that overflowed starts the next line.
                        next = i;
                    }
                    break;
                }
                i++;
            }
            lines++;
            // result must hold 1 + 2 × lines entries.
            result[2 * lines - 1] = (short) start;
            result[2 * lines] = (short) i;
            start = next;
        }
        result[0] = (short) lines;
    }

    /** Draws lines first..first+count-1 of a wrapText result; VCENTER centres the block on y. */
    public static void drawLines(PackedString s, short[] result, int first, int count, int x, int y, int align) {
        int pitch = getLineHeight() + getLineSpacing();
        if ((align & Graphics.VCENTER) != 0) {
            // This is (pitch × count) >> 1: 3 lines at pitch 12 start 18 px above y.
            y -= pitch * count >> 1;
        }
        for (int k = first; k < first + count; k++) {
            // Lines are numbered from 1, matching wrapText's layout.
            drawChars(s, result[2 * k - 1], result[2 * k], x, y, align);
            y += pitch;
        }
    }
}
