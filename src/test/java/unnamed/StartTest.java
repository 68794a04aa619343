package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/** The start job: MonkeyApp loads, shows the loading bar and opens the right first menu page. */
public class StartTest {
    private GameHarness h;

    @After
    public void stop() throws Exception {
        if (h != null)
            h.stop();
    }

    private Callable<Boolean> inState(final int state) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object s = h.scene();
                return Boolean.valueOf(s != null && s.getClass().getSimpleName().equals("MenuScreen")
                        && ((Boolean) h.call(s, "isFinished")).booleanValue()
                        && ((Integer) h.get(s, "state")).intValue() == state
                        && !((Boolean) h.call(h.canvas(), "isFading")).booleanValue()); // takes keys
            }
        };
    }

    @Test
    public void firstStartShowsLanguagesThenSavedStartAsksForSound() throws Exception {
        File store = Files.createTempDirectory("start").toFile();
        h = GameHarness.start(store, null);
        // the menu scene starts by loading, drawing its progress bar
        h.waitUntil("the loading bar", 5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object s = h.scene();
                int progress = ((Integer) h.get(s, "timer")).intValue();
                return Boolean.valueOf(!((Boolean) h.call(s, "isFinished")).booleanValue()
                        && progress > 0 && progress < 100 && h.frames() > 0);
            }
        });
        h.waitUntil("the language list (state 4) on a first start", 20000, inState(4));
        h.key(-5); // take the first language
        h.waitUntil("the sound prompt after the language", 10000, inState(5));
        h.stop();

        // the language was saved on exit: the next start asks for sound, then opens the main menu
        h = GameHarness.start(store, null);
        h.waitUntil("the sound prompt (state 5) on a start with saved settings", 20000, inState(5));
        h.key(-7);
        h.waitUntil("the main menu (state 9)", 20000, inState(9));
        assertEquals(0, ((Number) h.get(h.canvas(), "themeIndex")).intValue());
    }
}
