package unnamed;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.BufferedReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs the real MIDlet com.ea.kungfupanda.MonkeyApp in MicroEmulator without a window (176x220 default device),
 * its classes and resources loaded by MicroEmulator's MIDlet class loader, with the record stores in a folder the
 * test chooses and the JAD properties of KungFuPanda.jad plus the test's own. One game runs at a time.
 * Game objects are reached by reflection; methods run on the calling thread.
 */
public final class GameHarness {
    static {
        // This is set before any AWT class loads, so no window system is needed.
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * This is the game started last. A new start stops it first, as one game runs at a time.
     */
    private static GameHarness running;
    // one of each for all starts: each J2SEInputMethod keeps two threads of its own
    private static final InputMethod inputMethod = new J2SEInputMethod();
    private static final FontManager fontManager = new J2SEFontManager();

    private MIDlet midlet;
    /**
     * The repaint callback raises this on MicroEmulator's thread while waiting threads read it,
     * hence volatile.
     */
    private volatile int frames;
    private volatile Throwable lastError;
    private volatile String lastRequest;

    private GameHarness() {
    }

    /** Starts the game; a fresh storeDir means no saved data; jadProps are JAD lines ("MG_Impl: wap") added or replacing. */
    public static synchronized GameHarness start(final File storeDir, String[] jadProps) throws Exception {
        if (running != null)
            running.stop();
        final GameHarness h = new GameHarness();
        storeDir.mkdirs();
        // Each start puts in its own appender, so the game's errors reach this harness's lastError
        // and not an older harness's.
        Logger.removeAllAppenders();
        Logger.setLocationEnabled(false);
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent e) {
                String m = e.getMessage();
                if (e.getThrowable() != null)
                    h.lastError = e.getThrowable();
                // not the warning for each class of version > 1.4, nor the one for the game's Timer that stop() ends
                if (e.getLevel() >= LoggingEvent.WARN && !(m != null && (m.startsWith("Loading MIDlet class") || m.startsWith("MIDlet timer")))
                        || e.getThrowable() != null) {
                    System.err.println("[microemu] " + m);
                    if (e.getThrowable() != null)
                        e.getThrowable().printStackTrace();
                }
            }
        });
        final NoUiDisplayComponent screen = new NoUiDisplayComponent();
        screen.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                // Every repaint counts as a frame, and waitFrames relies on this to know the game
                // has ticked.
                h.frames++;
            }
        });
        EmulatorContext context = new EmulatorContext() {
            // Each context gets its own display, so each start draws on its own.
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources come through the current MIDlet's class, so through MicroEmulator's
                // MIDlet class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // The URL is only recorded; nothing is opened.
                h.lastRequest = url;
                return false;
            }
        };
        Common common = new Common(context);
        // Record stores live in storeDir, so a fresh folder means no saved data.
        common.setRecordStoreManager(new FileRecordStoreManager() {
            protected File getSuiteFolder() {
                return storeDir;
            }
        });
        common.initParams(new ArrayList<String>(Arrays.asList(new String[] {
                "--device", "org/microemu/device/default/device.xml", // a new device on this start's display
                "--propertiesjad", h.writeJad(jadProps).getPath(), "com.ea.kungfupanda.MonkeyApp" })),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        h.midlet = MIDletBridge.getCurrentMIDlet();
        // lastError usually holds the reason the MIDlet failed to start.
        if (h.midlet == null || !h.midlet.getClass().getName().equals("com.ea.kungfupanda.MonkeyApp"))
            Assert.fail("MonkeyApp did not start: " + h.lastError);
        // This is set only once the MIDlet runs, so a failed start leaves no harness to stop.
        running = h;
        // Tests read the canvas from the display, so this waits until one is current.
        h.waitUntil("the canvas on the display", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(h.display().getCurrent() != null);
            }
        });
        return h;
    }

    private File writeJad(String[] jadProps) throws Exception {
        // The map keeps file order, and a later line with the same key replaces the value in
        // place, so jadProps override the file.
        Map<String, String> props = new LinkedHashMap<String, String>();
        // The JAD file is read from the basedir property, or else from the current folder.
        BufferedReader in = new BufferedReader(new FileReader(new File(System.getProperty("basedir", "."), "KungFuPanda.jad")));
        ArrayList<String> lines = new ArrayList<String>();
        for (String line; (line = in.readLine()) != null;)
            lines.add(line);
        in.close();
        if (jadProps != null)
            lines.addAll(Arrays.asList(jadProps));
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Lines are split at the first colon, so values that hold colons stay whole; "MG_Impl:
            // wap" gives key MG_Impl and value wap. Lines without a key are dropped.
            int colon = line.indexOf(':');
            if (colon > 0)
                props.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        for (String key : props.keySet())
            out.write(key + ": " + props.get(key) + "\n");
        out.close();
        return jad;
    }

    /** Ends the MIDlet as the phone would (destroyApp: the game saves), with its display, timers and threads; nothing if it has ended itself. */
    public synchronized void stop() throws Exception {
        MIDletContext context = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        if (context != null) {
            MIDletAccess access = context.getMIDletAccess();
            access.destroyApp(true);
            // This gives timer tasks that were running during destroyApp time to finish.
            sleep(50);
            // a timer task that was running during destroyApp may have asked for a new Display: end it too
            if (access.getDisplayAccess() != null) {
                access.getDisplayAccess().clean();
                access.setDisplayAccess(null);
            }
        }
        // wait for the MIDlet's threads (its Timer's) to end: when the game ended itself, one of them is still in
        // MicroEmulator's notifyDestroyed, which would make its launcher current over the next start
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
            boolean alive = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
                alive |= t.getName().startsWith("MIDletThread-") && t.isAlive();
            if (!alive)
                break;
            sleep(10);
        }
        midlet = null;
        if (running == this)
            running = null;
    }

    /** The MIDlet (MonkeyApp). */
    public MIDlet midlet() {
        return midlet;
    }

    /** The game's canvas, the MonkeyGameCanvas on the display. */
    public Object canvas() {
        return display().getCurrent();
    }

    /** The current Scene (MenuScreen or GameScreen), or null. */
    public Object scene() throws Exception {
        return get(canvas(), "currentScreen");
    }

    /** A game class by name, loaded by the MIDlet's class loader ("MenuScreen" means unnamed.MenuScreen). */
    public Class<?> cls(String name) throws Exception {
        // A name without a dot is taken as a class in package unnamed, and the class is
        // initialised.
        return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, midlet.getClass().getClassLoader());
    }

    /** A field's value (any access, declared in the object's class or above); obj may be a Class for statics. */
    public Object get(Object obj, String field) throws Exception {
        // A Class stands for its statics, which are read with no receiver.
        return field(obj, field).get(obj instanceof Class ? null : obj);
    }

    /** Sets a field (any access); obj may be a Class for statics. */
    public void set(Object obj, String field, Object value) throws Exception {
        field(obj, field).set(obj instanceof Class ? null : obj, value);
    }

    /** A static field of a game class. */
    public Object getStatic(String className, String field) throws Exception {
        return get(cls(className), field);
    }

    /** Calls a method (any access) by name and argument count, boxed arguments; obj may be a Class for statics. */
    public Object call(Object obj, String method, Object... args) throws Exception {
        Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        // The search walks up through superclasses, so inherited private methods are found too.
        for (; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : obj, args);
                    } catch (IllegalArgumentException e) {
                        continue; // another overload
                    } catch (InvocationTargetException e) {
                        // The game's own exception reaches the test, not the reflection wrapper.
                        if (e.getCause() instanceof Exception)
                            throw (Exception) e.getCause();
                        throw (Error) e.getCause();
                    }
                }
        throw new NoSuchMethodException(method + " with " + args.length + " arguments");
    }

    /** Presses a key (MIDP code: -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft, -8 clear, '0'..'9'), then waits until the game has ticked on it. */
    public void press(int keyCode) {
        display().keyPressed(keyCode);
        // Three frames give the game's tick time to read the key; after 2 s without frames it goes
        // on regardless.
        waitFrames(3);
    }

    /** Releases a key, then waits until the game has ticked on it. */
    public void release(int keyCode) {
        display().keyReleased(keyCode);
        waitFrames(3);
    }

    /** Presses and releases a key. */
    public void key(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    /** Waits for n more frames painted (returns after 2 s without frames, e.g. while paused). */
    public void waitFrames(int n) {
        // Frames are counted from those seen now, and the 2 s deadline keeps a paused game from
        // hanging the caller.
        int end = frames + n;
        long deadline = System.currentTimeMillis() + 2000;
        while (frames < end && System.currentTimeMillis() < deadline)
            pause(5);
    }

    /** Polls cond every 10 ms until it is true; fails the test with `what` (and the game's last exception) after ms. */
    public void waitUntil(String what, long ms, Callable<Boolean> cond) throws Exception {
        long deadline = System.currentTimeMillis() + ms;
        Exception last = null;
        while (System.currentTimeMillis() < deadline) {
            try {
                // An exception from cond counts as not yet, so conditions may touch objects that
                // don't exist yet.
                if (cond.call().booleanValue())
                    return;
                // A later false result clears an earlier exception, so only an exception from the
                // last poll is kept.
                last = null;
            } catch (Exception e) {
                last = e;
            }
            pause(10);
        }
        // The last poll's exception is thrown in place of the timeout message.
        if (last != null)
            throw last;
        Assert.fail("timed out waiting for: " + what + (lastError != null ? " (last error in the game: " + lastError + ")" : ""));
    }

    /** Frames painted so far. */
    public int frames() {
        return frames;
    }

    /** The last exception MicroEmulator caught from the game (timer task, event thread), or null. */
    public Throwable lastError() {
        return lastError;
    }

    /** The last URL the game passed to platformRequest, or null. */
    public String lastPlatformRequest() {
        return lastRequest;
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private static Field field(Object obj, String name) throws NoSuchFieldException {
        for (Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        throw new NoSuchFieldException(name);
    }

    // Sleeps, then wakes the game's Timer: MicroEmulator's MIDletTimer, which stands for it, can miss the schedule()
    // that follows its creation (its thread finds no task, then waits with no timeout without looking again), and
    // the game would never tick.
    private void pause(long ms) {
        sleep(ms);
        try {
            Object tasks = get(get(canvas(), "timer"), "tasks");
            // notifyAll needs the monitor of tasks, or it throws IllegalMonitorStateException.
            synchronized (tasks) {
                tasks.notifyAll();
            }
        } catch (Exception e) {
            // no game on the display, or no timer yet
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // This keeps the interrupt visible to the caller.
            Thread.currentThread().interrupt();
        }
    }
}
