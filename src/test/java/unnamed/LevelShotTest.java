package unnamed;

import java.io.File;
import java.util.concurrent.Callable;
import org.junit.Test;

public class LevelShotTest {
    @Test
    public void shots() throws Exception {
        final GameHarness h = GameHarness.start(new File("/tmp/kfp/levels/rms" + System.nanoTime()), null);
        h.waitUntil("menu", 20000, new Callable<Boolean>() { public Boolean call() throws Exception {
            return h.scene() != null && h.get(h.scene(), "finished").equals(Boolean.TRUE); } });
        String[] lv = {"0","1","2","3","4","5","6","7","8","9"};
        for (String s : lv) {
            int level = Integer.parseInt(s);
            h.call(h.canvas(), "setLevelsUnlocked", level);
            h.call(h.canvas(), "setSelectedIndex", level);
            h.call(h.canvas(), "showScreen", 2, -1);
            Thread.sleep(1500);
            shot(level + "intro");
            h.waitUntil("play", 20000, new Callable<Boolean>() { public Boolean call() throws Exception {
                Object s = h.scene(); return s.getClass().getName().endsWith("GameScreen") && h.get(s, "finished").equals(Boolean.TRUE)
                    && ((Number) h.get(s, "phase")).intValue() == 1; } });
            shot(level + "a");
            Object pl = h.get(h.scene(), "player");
            h.press(-4);
            for (int t = 0; t < 40; t++) { Thread.sleep(100); if (t % 10 == 0) System.out.println("x " + (((Number) h.get(pl, "originX")).intValue() >> 16) + " y " + (((Number) h.get(pl, "originY")).intValue() >> 16) + " sub " + h.get(pl, "lastHit"));
              if (t % 8 == 4) h.key(-1); }
            h.release(-4);
            h.key(-5); Thread.sleep(300); h.key(-5); Thread.sleep(300);
            shot(level + "b");
            h.press(-4); Thread.sleep(3000); h.release(-4);
            shot(level + "c");
            System.out.println("LEVEL " + level + " err " + h.lastError() + " phase " + h.get(h.scene(), "phase") + " step " + h.get(h.scene(), "step"));
        }
        h.stop();
    }

    static void shot(String name) throws Exception {
        Object dev = org.microemu.device.DeviceFactory.getDevice();
        Object disp = dev.getClass().getMethod("getDeviceDisplay").invoke(dev);
        java.lang.reflect.Field f = disp.getClass().getDeclaredField("context");
        f.setAccessible(true);
        org.microemu.EmulatorContext c = (org.microemu.EmulatorContext) f.get(disp);
        org.microemu.app.ui.noui.NoUiDisplayComponent comp = (org.microemu.app.ui.noui.NoUiDisplayComponent) c.getDisplayComponent();
        java.awt.Image img = ((org.microemu.device.j2se.J2SEMutableImage) comp.getDisplayImage()).getImage();
        javax.imageio.ImageIO.write((java.awt.image.BufferedImage) img, "png", new File("/tmp/kfp/levels/shot" + name + ".png"));
    }
}
