package unnamed;

/** The text facility under the name MenuScreen and PackedString use: see TextRenderer. */
class CharsetMapper extends TextRenderer {
}
