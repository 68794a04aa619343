/*
 * Checks the fixed-point sine and cosine against Math at six angles, and that a player without
 * sprites keeps frame 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules under the actors' motion: FixedMath's sine and cosine (16.16), and AnimationPlayer.advance. */
public class MotionTest {
    private static void near(String what, double expected, int actual) {
        // Values are 16.16; the tolerance is 1% of the expected value plus 32 units of 1/65536.
        assertEquals(what, expected * 65536, actual, Math.abs(expected) * 655.36 + 32);
    }

    @Test
    public void sineAndCosineKeepSignAndQuadrant() {
        double[] angles = { 0, Math.PI / 2, -Math.PI / 2, Math.PI, -Math.PI / 4, 3 };
        for (double a : angles) {
            // Radians to 16.16: pi/2 gives round(102943.7) = 102944.
            int fixed = (int) Math.round(a * 65536);
            near("sin " + a, Math.sin(a), FixedMath.sin(fixed));
            near("cos " + a, Math.cos(a), FixedMath.cos(fixed));
        }
    }

    @Test
    public void playerWithoutSpritesDoesNotAdvance() {
        AnimationPlayer player = new AnimationPlayer(null);
        player.play(0, true, true);
        player.advance(100);
        assertEquals(0, player.frame);
    }
}
