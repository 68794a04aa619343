package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/** The start job: MonkeyApp loads, shows the loading bar, opens the right first menu page, pauses and resumes. */
public class StartTest {
    private GameHarness h;

    @After
    public void stop() throws Exception {
        if (h != null)
            h.stop();
    }

    private boolean is(String name, Object... args) throws Exception {
        // isFading is a canvas method; the other checks are asked of the current scene.
        return ((Boolean) h.call(name.equals("isFading") ? h.canvas() : h.scene(), name, args)).booleanValue();
    }

    /** The menu has loaded, shows page `state` and takes keys (no fade running). */
    private Callable<Boolean> inState(int state) {
        return () -> h.scene().getClass().getSimpleName().equals("MenuScreen") && is("isFinished")
                && (Integer) h.get(h.scene(), "state") == state && !is("isFading");
    }

    @Test
    public void firstStartShowsLanguagesThenSavedStartAsksForSound() throws Exception {
        File store = Files.createTempDirectory("start").toFile();
        // No JAD lines are added.
        h = GameHarness.start(store, null);
        h.waitUntil("the loading bar", 20000, () -> {
            int progress = (Integer) h.get(h.scene(), "loadProgress");
            // Between 1 and 99 the bar is still filling. Frames above 0 show it is being drawn.
            return !is("isFinished") && progress > 0 && progress < 100 && h.frames() > 0;
        });
        h.waitUntil("the language list (state 4) on a first start", 20000, inState(4));
        h.key(-5); // take the first language
        h.waitUntil("the sound prompt after the language", 10000, inState(5));
        h.stop(); // destroyApp saves the language

        h = GameHarness.start(store, null);
        h.waitUntil("the sound prompt (state 5) on a start with saved settings", 20000, inState(5));
        // Right soft answers No to the sound prompt.
        h.key(-7);
        h.waitUntil("the main menu (state 9)", 20000, inState(9));
        assertEquals(0, ((Number) h.get(h.canvas(), "languageIndex")).intValue());
    }

    @Test
    public void pauseAppStopsTheGameLoopAndStartAppResumesIt() throws Exception {
        h = GameHarness.start(Files.createTempDirectory("pause").toFile(), null);
        h.waitUntil("the language list", 20000, inState(4));
        h.call(h.midlet(), "pauseApp");
        h.waitFrames(2); // a frame asked for before the pause
        int frames = h.frames();
        Thread.sleep(300);
        // Not a single frame is drawn in 300 ms while paused.
        assertEquals("frames while paused", frames, h.frames());
        h.call(h.midlet(), "startApp");
        h.waitUntil("frames again after startApp", 2000, () -> h.frames() > frames + 3);
        h.key(-2); // the list takes keys again
        h.waitUntil("the second language selected", 2000, () -> (Integer) h.call(h.cls("TextRenderer"), "getLanguage") == 1);
    }

    /** The loading bar counts each flagged tile entry once and waits, a step at a time, for an image not ready. */
    @Test
    public void loadingStepsThroughTheTileEntriesAndRetriesAnImageNotReady() throws Exception {
        h = GameHarness.start(Files.createTempDirectory("load").toFile(), null);
        h.waitUntil("the language list", 20000, inState(4));
        h.set(h.canvas(), "resumeRequested", Boolean.TRUE); // the game loop holds; the steps run here
        Thread.sleep(60);
        final Object menu = h.scene();
        // Entries come in pairs, so n = length / 2, and flag 2 marks an entry the menu loads.
        int[] entries = (int[]) h.getStatic("MonkeyGameCanvas", "tileEntries");
        int n = entries.length / 2;
        entries[2 * n - 4] = 94; // the last two entries flagged for the menu: an image that loads,
        entries[2 * n - 3] = 2;
        entries[2 * n - 2] = 99; // and one that never does
        entries[2 * n - 1] = 2;
        h.set(menu, "finished", Boolean.FALSE);
        h.set(menu, "loadProgress", 15);
        h.set(menu, "scanIndex", n - 2);
        // A zero cooldown lets the next update take a step at once.
        h.set(menu, "cooldown", 0); // a step every 64 ms
        h.call(menu, "update", 15);
        assertEquals(n - 1, h.get(menu, "scanIndex"));
        // Progress is 15 + 80 * scanIndex / n in integer maths. For example, n = 10 gives 15 + 72
        // = 87.
        assertEquals(15 + 80 * (n - 1) / n, h.get(menu, "loadProgress"));
        h.set(menu, "cooldown", 0);
        // The step runs on its own daemon thread, so a wait that never ends fails the assert below
        // instead of hanging the test.
        Thread step = new Thread(() -> {
            try {
                h.call(menu, "update", 15);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        step.setDaemon(true);
        step.start();
        step.join(3000);
        assertFalse("the step returns", step.isAlive());
        // The image that is not ready leaves the index and the bar where they were, so the entry
        // is tried again.
        assertEquals(n - 1, h.get(menu, "scanIndex"));
        assertEquals(15 + 80 * (n - 1) / n, h.get(menu, "loadProgress"));
    }
}
