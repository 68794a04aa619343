package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ActorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GameHarness h;
    private Object g;

    @Before
    public void setUp() throws Exception {
        h = GameHarness.start(tmp.newFolder("rms"), null);
    }

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    private int num(Object o, String f) throws Exception {
        return ((Number) h.get(o, f)).intValue();
    }

    private void until(String what, long ms, Callable<Boolean> c) throws Exception {
        h.waitUntil(what, ms, c);
    }

    private Object play(final int level) throws Exception {
        until("menu loaded", 20000, () -> h.scene() != null && h.call(h.scene(), "isFinished").equals(Boolean.TRUE));
        if ("1".equals(System.getenv("PATCH"))) {
            Object ts = h.call(h.canvas(), "getTileSet");
            short[][][][] lay = (short[][][][]) h.get(ts, "layouts");
            short[][] at = (short[][]) h.get(ts, "attributes");
            for (int id = 123; id <= 128; id++) { lay[id] = new short[][][] {lay[id][0], lay[id][0], lay[id][0]}; at[id] = new short[] {100, 100, 100}; }
        }
        h.call(h.canvas(), "setLevelsUnlocked", level);
        h.call(h.canvas(), "setSelectedIndex", level);
        h.call(h.scene(), "queueAction", 14);
        until("level map", 20000, () -> num(h.scene(), "state") == 14 && !h.get(h.canvas(), "fading").equals(Boolean.TRUE));
        h.key(-5);
        until("level playing", 20000, () -> h.scene().getClass().getName().equals("unnamed.GameScreen")
                && h.call(h.scene(), "isFinished").equals(Boolean.TRUE) && num(h.scene(), "phase") == 1);
        return h.scene();
    }

    String dump(Object a) throws Exception {
        return "k" + h.get(a, "state") + " x" + (num(a, "originX") >> 16) + " y" + (num(a, "originY") >> 16) + " s" + h.get(a, "lastHit")
            + " e" + h.get(a, "energy") + " en" + h.get(a, "enabled") + (a.getClass().getName().endsWith("Enemy2") ? " ov" + h.get(a, "targetObjectId") : "") + " seq" + h.get(h.get(a, "cell"), "sequence") + "/" + h.get(h.get(a, "cell"), "frame");
    }

    void dumpAll() throws Exception {
        Object[] en = (Object[]) h.get(g, "enemies");
        for (Object e : en) if (h.get(e, "paused").equals(Boolean.TRUE)) System.out.println("  E " + dump(e));
        Object[] bu = (Object[]) h.get(g, "bullets");
        for (Object e : bu) if (h.get(e, "paused").equals(Boolean.TRUE)) System.out.println("  B " + dump(e));
    }

    @Test
    public void explore() throws Exception {
        for (String lv : (System.getenv("LVLS") == null ? "0" : System.getenv("LVLS")).split(",")) {
            int level = Integer.parseInt(lv);
            h.stop();
            h = GameHarness.start(tmp.newFolder("rms" + level), null);
            g = play(level);
            System.out.println("LEVEL " + level + " err " + h.lastError());
            dumpAll();
            Object p = h.get(g, "player");
            java.util.Random r = new java.util.Random(level);
            int[] keys = {-4, -4, -4, -3, -5, -5, -1, -2};
            for (int t = 0; t < 60 && h.lastError() == null; t++) {
                int k = keys[r.nextInt(keys.length)];
                h.press(k);
                Thread.sleep(k == -4 ? 400 : 100);
                h.release(k);
                if (t % 10 == 9) { System.out.println("t" + t + " P " + dump(p) + " phase " + h.get(g, "phase") + " step " + h.get(g, "step") + " found " + h.get(g, "found")); dumpAll(); }
                if (!h.scene().getClass().getName().equals("unnamed.GameScreen") || num(g, "phase") != 1) break;
            }
            System.out.println("END " + level + " phase " + h.get(g, "phase") + " err " + h.lastError());
            if (h.lastError() != null) h.lastError().printStackTrace(System.out);
        }
    }
}
