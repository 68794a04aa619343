package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class TextShotScratch {
    GameHarness h;
    Callable<Boolean> inState(final int state) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object s = h.scene();
                return Boolean.valueOf(s != null && s.getClass().getSimpleName().equals("MenuScreen")
                        && ((Boolean) h.call(s, "isFinished")).booleanValue()
                        && ((Integer) h.get(s, "state")).intValue() == state
                        && !((Boolean) h.call(h.canvas(), "isFading")).booleanValue());
            }
        };
    }
    void shot(String name) throws Exception {
        h.waitFrames(5);
        Image img = Image.createImage(176, 220);
        Object c = h.canvas();
        synchronized (c) { h.call(c, "paint", img.getGraphics()); }
        int[] px = new int[176 * 220];
        img.getRGB(px, 0, 176, 0, 0, 176, 220);
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(176 * 3, 220 * 3, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 220 * 3; y++) for (int x = 0; x < 176 * 3; x++) b.setRGB(x, y, px[(y / 3) * 176 + x / 3]);
        javax.imageio.ImageIO.write(b, "png", new File("/tmp/kfp/text/shots/" + name + ".png"));
    }
    void choose(int item) throws Exception {
        for (int i = 0; i < 10; i++) {
            short[] m = (short[]) h.get(h.scene(), "menuModel");
            if (m[4 + m[3]] == item) break;
            h.key(-2);
        }
        h.key(-5);
    }
    @Test
    public void shots() throws Exception {
        h = GameHarness.start(Files.createTempDirectory("shot").toFile(), null);
        h.waitUntil("4", 40000, inState(4));
        shot("lang");
        h.key(-2);
        shot("lang-de");
        h.key(-5);
        h.waitUntil("5", 10000, inState(5));
        shot("sound-de");
        h.key(-7);
        h.waitUntil("9", 25000, inState(9));
        shot("main-de");
        choose(23);
        h.waitUntil("10", 10000, inState(10));
        shot("settings-de");
        choose(49);
        h.waitUntil("11", 10000, inState(11));
        h.key(-2);
        shot("lang11-en");
        h.key(-6);
        h.waitUntil("10", 10000, inState(10));
        shot("settings-en");
        h.key(-7);
        h.waitUntil("9", 25000, inState(9));
        choose(24);
        h.waitUntil("12", 10000, inState(12));
        shot("help");
        h.key(-4);
        shot("help2");
        h.key(-7);
        h.waitUntil("9", 25000, inState(9));
        choose(22);
        h.waitUntil("13", 10000, inState(13));
        shot("about");
        h.key(-4);
        shot("about2");
        h.key(-7);
        h.waitUntil("9", 25000, inState(9));
        choose(21);
        h.waitUntil("14", 10000, inState(14));
        shot("map");
        h.stop();
    }
}
