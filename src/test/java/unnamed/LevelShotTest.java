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
        String[] script = System.getenv("SCRIPT").split(";");
        for (String sc : script) {
            String[] w = sc.trim().split(" ");
            int level = Integer.parseInt(w[0]);
            h.call(h.canvas(), "setLevelsUnlocked", level);
            h.call(h.canvas(), "setSelectedIndex", level);
            h.set(h.canvas(), "screenActive", false); Thread.sleep(60);
            h.call(h.canvas(), "showScreen", 2, -1);
            h.set(h.canvas(), "screenActive", true);
            h.waitUntil("play", 20000, new Callable<Boolean>() { public Boolean call() throws Exception {
                Object s = h.scene(); return s.getClass().getName().endsWith("GameScreen") && h.get(s, "finished").equals(Boolean.TRUE)
                    && ((Number) h.get(s, "phase")).intValue() == 1; } });
            Object g = h.scene();
            Object pl = h.get(g, "player");
            for (int i = 1; i < w.length; i++) {
                String c = w[i];
                int k = Integer.parseInt(c.substring(1, c.indexOf(':')));
                int ms = Integer.parseInt(c.substring(c.indexOf(':') + 1));
                if (c.charAt(0) == 'h') { h.press(k); Thread.sleep(ms); h.release(k); }
                else if (c.charAt(0) == 'k') { h.key(k); Thread.sleep(ms); }
                else if (c.charAt(0) == 'w') { Thread.sleep(ms); }
                else if (c.charAt(0) == 'f') { for (int r = 0; r < ms / 200; r++) { h.set(pl, "energy", 10); h.key(-5); Thread.sleep(120); } }
                else if (c.charAt(0) == 'g') { for (int r = 0; r < ms / 200; r++) { h.set(pl, "energy", 10);
                    Object b = h.get(g, "boss"); if (b != null) h.set(pl, "originX", ((Number) h.get(b, "originX")).intValue() - (k << 16));
                    h.key(-5); Thread.sleep(120); } }
                else if (c.charAt(0) == 's') { shot(level + "_" + i); }
                StringBuilder sb = new StringBuilder("L" + level + " #" + i + " phase " + h.get(g, "phase") + " step " + h.get(g, "step") + " player " + x(h, pl) + " hp " + h.get(pl, "energy") + " sub " + h.get(pl, "lastHit") + " |");
                for (String pool : new String[]{"enemies", "bullets"}) {
                    Object[] a = (Object[]) h.get(g, pool);
                    for (int j = pool.equals("enemies") ? 1 : 0; j < a.length; j++)
                        if (h.get(a[j], "paused").equals(Boolean.TRUE))
                            sb.append(" " + h.get(a[j], "state") + "@" + x(h, a[j]) + (pool.equals("enemies") ? "s" + h.get(a[j], "lastHit") + "e" + h.get(a[j], "energy") : ""));
                }
                System.out.println(sb + " err " + h.lastError());
            }
        }
        h.stop();
    }

    static String x(GameHarness h, Object a) throws Exception {
        return (((Number) h.get(a, "originX")).intValue() >> 16) + "," + (((Number) h.get(a, "originY")).intValue() >> 16);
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
