package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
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
    Object ps(String s) throws Exception { return h.call(h.cls("PackedString"), "fromString", s, 0); }
    @Test
    public void shots() throws Exception {
        h = GameHarness.start(Files.createTempDirectory("shot").toFile(), new String[] {"MG_Impl: wap", "MG_PRODUCTS: TETRIS,TSIMS2,HPOOTP",
            "MG_CATURI_TETRIS: http://cat/t", "MG_BUYURI_TETRIS: http://buy/t", "MG_BUYURI_HPOOTP: http://buy/h"});
        h.waitUntil("4", 40000, inState(4));
        h.key(-2);
        h.key(-5);
        h.waitUntil("5", 10000, inState(5));
        h.key(-7);
        h.waitUntil("9", 40000, inState(9));
        choose(25);
        h.waitUntil("15", 10000, inState(15));
        shot("store1");
        h.key(-4);
        shot("store2");
        h.key(-4);
        shot("store3");
        h.key(-7);
        h.waitUntil("9", 10000, inState(9));
        Object c = h.canvas();
        h.set(c, "timeText", ps("1:23"));
        h.set(c, "progressText", ps("7/9"));
        h.set(c, "totalText", ps("42"));
        h.set(c, "ratioText", ps("3/5"));
        h.set(c, "bestText", ps("4"));
        h.set(c, "targetTime", 33);
        h.call(h.scene(), "changeState", 19);
        h.waitUntil("19", 10000, inState(19));
        shot("results");
        h.call(h.scene(), "changeState", 20);
        h.waitUntil("20", 10000, inState(20));
        shot("congrats");
        h.call(h.scene(), "changeState", 21);
        h.waitUntil("21", 10000, inState(21));
        shot("bonus");
        h.stop();
    }
}
