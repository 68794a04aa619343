/*
 * Holds text as bytes in one of two layouts, big-endian two bytes per character (encoding 0) or
 * one byte per character, starting at a byte offset and with the length counted in characters.
 * fromString and allocate build instances. concat, appendText, duplicate and format return new
 * instances built through copyConverted. append and truncate change a growable buffer in place.
 * charAt decodes one character for its encoding, and toString builds a String by calling charAt
 * for each character.
 */
package unnamed;

/**
 * Character buffer stored as raw bytes. The low seven bits of {@code flags} hold the
 * encoding (0 means two bytes per character, anything else one byte per character);
 * the high bit marks a buffer that may be appended to and truncated in place.
 */
public final class PackedString {
    /**
     * Strips the growable bit 128, leaving only the encoding.
     */
    private static final int ENCODING_MASK = 127;

    public byte[] bytes;
    public int offset;
    /**
     * Counted in characters, not bytes, and stored as a short.
     */
    public short length;
    public byte flags;

    public PackedString() {
    }

    /**
     * Capacity is in characters, so encoding 0 with capacity 10 gets 20 bytes. append writes past
     * the current length without growing the array, so capacity must cover every character
     * appended.
     */
    public static PackedString allocate(int capacity, int encoding) {
        PackedString packedString = new PackedString();
        packedString.flags = (byte) (encoding | 128);
        packedString.bytes = new byte[encoding == 0 ? capacity << 1 : capacity];
        packedString.offset = 0;
        packedString.length = (short) 0;
        return packedString;
    }

    /**
     * The result lacks the growable bit. Encoding 0 stores the high byte first, so 'A' becomes
     * 0x00, 0x41; other encodings keep only the low 8 bits of each char.
     */
    public static PackedString fromString(String str, int encoding) {
        PackedString packedString = new PackedString();
        packedString.flags = (byte) encoding;
        packedString.offset = 0;
        packedString.length = (short) str.length();
        packedString.bytes = new byte[encoding == 0 ? packedString.length << 1 : packedString.length];
        for (int i = 0; i < str.length(); i++) {
            if (encoding == 0) {
                char charAt = str.charAt(i);
                packedString.bytes[i << 1] = (byte) (charAt >> 8);
                packedString.bytes[(i << 1) + 1] = (byte) charAt;
            } else {
                packedString.bytes[i] = (byte) str.charAt(i);
            }
        }
        return packedString;
    }

    // Copies count characters, converting between encodings; returns the number of bytes written.
    private static int copyConverted(byte[] src, int srcPos, byte[] dest, int destPos, short count, int srcEncoding, int destEncoding) {
        // The returned byte count follows the destination encoding, and callers add it to their
        // write position.
        int byteCount = destEncoding == 0 ? count << 1 : count;
        if (srcEncoding == destEncoding) {
            System.arraycopy(src, srcPos, dest, destPos, byteCount);
        } else {
            // Conversion reads one source byte per character. Bytes above 127 are remapped through
            // TextRenderer.mapChar, and ASCII passes through unchanged.
            for (int pos = srcPos; pos < srcPos + count; pos++) {
                short ch = (short) (src[pos] & 255);
                if (ch > 127) {
                    ch = TextRenderer.mapChar(ch, srcEncoding);
                }
                if (destEncoding == 0) {
                    dest[destPos] = (byte) (ch >> 8);
                    destPos++;
                }
                dest[destPos] = (byte) ch;
                destPos++;
            }
        }
        return byteCount;
    }

    public final PackedString append(PackedString other) {
        byte encoding = (byte) (this.flags & ENCODING_MASK);
        byte otherEncoding = (byte) (other.flags & ENCODING_MASK);
        // Appending two-byte text to a one-byte buffer, or appending to a buffer without the
        // growable bit, returns this unchanged.
        if ((otherEncoding == 0 && encoding != 0) || (this.flags & 128) == 0) {
            return this;
        }
        // Byte position just past the current content, where the appended text begins.
        int destPos = this.offset + (encoding == 0 ? this.length << 1 : this.length);
        copyConverted(other.bytes, other.offset, this.bytes, destPos, other.length, otherEncoding, encoding);
        this.length = (short) (this.length + other.length);
        return this;
    }

    public final short charAt(int index) {
        short ch;
        byte encoding = (byte) (this.flags & ENCODING_MASK);
        // The offset is in bytes, so a character index is first scaled by the byte width: index 3
        // in encoding 0 with offset 4 reads bytes 10 and 11.
        int pos = (index * (encoding == 0 ? 2 : 1)) + this.offset;
        if (encoding == 0) {
            ch = (short) (((this.bytes[pos] & 255) << 8) | (this.bytes[pos + 1] & 255));
        } else {
            ch = (short) (this.bytes[pos] & 255);
        }
        return ch;
    }

    public final PackedString concat(PackedString other) {
        PackedString result = new PackedString();
        byte encoding = (byte) (this.flags & ENCODING_MASK);
        byte otherEncoding = (byte) (other.flags & ENCODING_MASK);
        result.length = (short) (this.length + other.length);
        result.offset = 0;
        // Differing encodings give a two-byte result unless the other string is encoding 1. For
        // example, 1 with 0 gives 0, 0 with 1 gives 0, and 2 with 1 gives 2. The result never
        // carries the growable bit.
        if (encoding != otherEncoding && otherEncoding != 1) {
            result.flags = (byte) 0;
        } else {
            result.flags = encoding;
        }
        result.bytes = new byte[result.flags == 0 ? result.length << 1 : result.length];
        short count = this.length;
        byte[] srcBytes = this.bytes;
        int srcPos = this.offset;
        byte[] destBytes = result.bytes;
        int written = copyConverted(srcBytes, srcPos, destBytes, 0, count, encoding, result.flags);
        int otherCount = other.length;
        // The second copy starts right after the bytes the first copy wrote.
        copyConverted(other.bytes, other.offset, result.bytes, written, (short) otherCount, otherEncoding, result.flags);
        return result;
    }

    public final String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < this.length; i++) {
            stringBuffer.append((char) charAt(i));
        }
        return stringBuffer.toString();
    }

    public final PackedString duplicate() {
        // Concatenating an empty string in the same encoding yields a fresh, non-growable copy
        // starting at offset 0.
        return concat(fromString("", this.flags & ENCODING_MASK));
    }

    public final int getLength() {
        return this.length;
    }

    public final int getFlags() {
        return this.flags & ENCODING_MASK;
    }

    public final PackedString appendText(String str) {
        return concat(fromString(str, this.flags & ENCODING_MASK));
    }

    /**
     * Expands backslash escapes: a doubled backslash becomes one backslash, and a backslash
     * followed by '0'..'Z' inserts the argument with that index.
     */
    public final PackedString format(String str) {
        // The only argument is str, reached by the escape "\0".
        PackedString[] args = {fromString(str, this.flags & ENCODING_MASK)};
        PackedString source = this;
        byte encoding = (byte) (source.flags & ENCODING_MASK);
        PackedString result = new PackedString();
        result.flags = encoding;
        result.offset = 0;
        // The first pass sizes the result. A doubled backslash drops one character. "\N" swaps two
        // characters for the argument's length. Other escapes keep both characters. For example,
        // "a\0b" with argument "xy" stays at length 4 and gives "axyb".
        int lengthDelta = 0;
        for (int i = 0; i < source.length; i++) {
            short ch = source.charAt(i);
            if (ch == 92) {
                i++;
                if (i < source.length) {
                    ch = source.charAt(i);
                    if (ch == 92) {
                        lengthDelta--;
                    } else if (ch >= 48 && ch <= 90) {
                        int argIndex = ch - 48;
                        if (args[argIndex].flags != result.flags) {
                            result.flags = (byte) 0;
                        }
                        lengthDelta += args[argIndex].length - 2;
                    }
                }
            }
        }
        result.length = (short) (source.length + lengthDelta);
        result.bytes = new byte[result.flags == 0 ? result.length << 1 : result.length];
        int copyStart = 0;
        int pos = 0;
        int destPos = 0;
        int stride = (source.flags & ENCODING_MASK) == 0 ? 2 : 1;
        // The second pass copies each run before a backslash, then handles the escape. After "\\",
        // the run restarts at the second backslash so only one is kept. After "\N", the argument
        // is inserted and the run restarts after the digit. For any other escape, the run restarts
        // at the backslash so both characters are copied later.
        while (true) {
            if (pos >= source.length) {
                break;
            } else if (source.charAt(pos) == 92) {
                short count = (short) (pos - copyStart);
                byte[] srcBytes = source.bytes;
                int srcPos = source.offset + (copyStart * stride);
                byte[] destBytes = result.bytes;
                destPos += copyConverted(srcBytes, srcPos, destBytes, destPos, count, source.flags & ENCODING_MASK, result.flags);
                copyStart = pos;
                pos++;
                if (pos < source.length) {
                    short next = source.charAt(pos);
                    if (next == 92) {
                        copyStart = pos;
                    } else if (next >= 48 && next <= 90) {
                        int argIndex = next - 48;
                        destPos += copyConverted(args[argIndex].bytes, args[argIndex].offset, result.bytes, destPos, args[argIndex].length, args[argIndex].flags, result.flags);
                        copyStart = pos + 1;
                    }
                }
            }
            // Also steps past the character following a backslash, so it is never treated as a new
            // escape.
            pos++;
        }
        // Copies whatever remains from the last run start to the end.
        int tailPos = source.offset + (copyStart * stride);
        byte[] tailDest = result.bytes;
        copyConverted(source.bytes, tailPos, tailDest, destPos, (short) (source.length - copyStart), source.flags & ENCODING_MASK, result.flags);
        return result;
    }

    public final void truncate() {
        if ((this.flags & 128) != 0) {
            // Only the length is reset and the bytes stay, so the next append overwrites from the
            // offset.
            this.length = (short) 0;
        }
    }
}
