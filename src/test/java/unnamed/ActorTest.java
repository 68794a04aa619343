package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The actors as they play in MicroEmulator: a level is started from the level map, the other actors are cleared, and the
 * actors under test are placed beside the character with GameScreen.spawnSprite; the game then runs on its own timer.
 */
public class ActorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GameHarness h;
    private Object g, p;       // the GameScreen and its player

    @After
    public void tearDown() throws Exception {
        if (h != null)
            h.stop();
    }

    // --- helpers ---

    private int num(Object o, String field) throws Exception {
        return ((Number) h.get(o, field)).intValue();
    }

    private int x(Object a) throws Exception {
        // originX and originY are 16.16 fixed point, and the shift keeps whole pixels. So 0x180000
        // gives 24, and negative values round down.
        return num(a, "originX") >> 16;
    }

    private int y(Object a) throws Exception {
        return num(a, "originY") >> 16;
    }

    private boolean live(Object a) throws Exception {
        return h.get(a, "active").equals(Boolean.TRUE);
    }

    private void until(String what, long ms, Callable<Boolean> c) throws Exception {
        h.waitUntil(what, ms, c);
    }

    // Stops and restarts the game loop (GameTickTask skips ticks while a resume is pending) to change actors safely.
    private void hold(boolean on) throws Exception {
        // Actor changes made between hold(true) and hold(false) land between two ticks. The 60 ms
        // sleep lets a tick that is already under way finish.
        h.set(h.canvas(), "resumeRequested", Boolean.valueOf(on));
        Thread.sleep(60);
    }

    /** Plays `level` from the level map; with `clear` leaves only the character (made tough) and an idle spawner that keeps the zone open. */
    private void start(final int level, boolean clear) throws Exception {
        h = GameHarness.start(tmp.newFolder("rms"), null);
        // The lambdas may throw while the scene is still null or loading, and waitUntil treats
        // that as not yet.
        until("menu loaded", 20000, () -> h.scene() != null && h.call(h.scene(), "isFinished").equals(Boolean.TRUE));
        h.call(h.canvas(), "setLevelsUnlocked", level);
        h.call(h.canvas(), "setSelectedIndex", level);
        h.call(h.scene(), "queueAction", 14);
        // FIRE is pressed only once the level map shows and its fade is over; it plays the level
        // chosen just above.
        until("level map", 20000, () -> num(h.scene(), "state") == 14 && !h.get(h.canvas(), "fading").equals(Boolean.TRUE));
        h.key(-5);
        until("level playing", 30000, () -> h.scene().getClass().getName().equals("unnamed.GameScreen")
                && h.call(h.scene(), "isFinished").equals(Boolean.TRUE) && num(h.scene(), "phase") == 1);
        g = h.scene();
        p = h.get(g, "player");
        // The character is made tough while the loop is held, so no hit lands between setting
        // maxEnergy and setting energy.
        hold(true);
        h.set(p, "maxEnergy", 99);
        h.set(p, "energy", 99);
        if (clear) {
            removeAll();
            // Each step takes 10 shorts of getEntities. The spawner goes halfway between values 0
            // and 2 of the current step's record, given as an offset from the character.
            short[] z = (short[]) h.call(h.get(g, "map"), "getEntities");
            int o = num(g, "step") * 10;
            int[] t = (int[]) h.get(spawn(18, (z[o] + z[o + 2]) / 2 - x(p), 0, 0), "timers");
            t[2] = 0;   // no spawns left: inactive, but a zone with a spawner in it is not cleared
        }
        hold(false);
    }

    // every actor but the character and the spawner that holds the zone
    private void removeAll() throws Exception {
        // Kind 18 is kept so the zone stays open, and inactive slots are left alone. Callers hold
        // the loop around this.
        for (Object a : all())
            if (a != p && live(a) && num(a, "state") != 18)
                h.call(a, "reset");
    }

    private void remove(Object a) throws Exception {
        hold(true);
        h.call(a, "reset");
        hold(false);
    }

    private Object[] all() throws Exception {
        Object[] e = (Object[]) h.get(g, "enemies"), b = (Object[]) h.get(g, "bullets");
        Object[] a = new Object[e.length + b.length];
        System.arraycopy(e, 0, a, 0, e.length);
        System.arraycopy(b, 0, a, e.length, b.length);
        return a;
    }

    /** Places an actor `dx`, `dy` px from the character's feet through GameScreen.spawnSprite (p3 = value). */
    private Object spawn(int kind, int dx, int dy, int value) throws Exception {
        // Positions go in as 16.16 fixed point, the reverse of x() and y().
        Object a = h.call(g, "spawnSprite", kind, (x(p) + dx) << 16, (y(p) + dy) << 16, value, -1, -1);
        assertNotNull("spawned " + kind, a);
        return a;
    }

    private Object spawnNow(int kind, int dx, int dy, int value) throws Exception {
        hold(true);
        Object a = spawn(kind, dx, dy, value);
        hold(false);
        return a;
    }

    /** The live actors of a kind. */
    private int count(int kind) throws Exception {
        int n = 0;
        for (Object a : all())
            if (live(a) && num(a, "state") == kind)
                n++;
        return n;
    }

    /** Swings (FIRE) until cond holds. */
    private void hitUntil(String what, Callable<Boolean> cond) throws Exception {
        // This makes up to 40 swings, 250 ms apart. The closing wait turns a condition that is
        // still false into a failure naming `what`.
        for (int i = 0; i < 40 && !cond.call().booleanValue(); i++) {
            h.key(-5);
            Thread.sleep(250);
        }
        until(what, 1000, cond);
    }

    // --- jobs ---

    /** The character's swings hurt an enemy until it dies and is knocked away; pots, crates and destructibles break into pickups and debris. */
    @Test
    public void attacksHurtEnemiesAndBreakObjects() throws Exception {
        start(0, true);
        final Object e = spawnNow(7, 24, 0, 0);       // fighter 6 facing left, in front of the character
        assertEquals(3, num(e, "energy"));
        hitUntil("enemy hurt", () -> num(e, "energy") < 3);
        // One plain swing must not take all 3 points, unlike the powered swing in
        // pickupsHealCountAndPowerUp.
        assertTrue(num(e, "energy") > 0);
        hitUntil("enemy dying", () -> num(e, "lastHit") == 8);
        final int x0 = x(e);
        until("dying enemy knocked away", 3000, () -> x(e) > x0 + 8);
        // Either flag going off counts as removed.
        until("dead enemy removed", 5000, () -> !h.get(e, "enabled").equals(Boolean.TRUE) || !live(e));
        assertEquals("kill counted", 1, num(g, "killCount"));

        int[][] drops = {{2, 33, -25}, {27, 30, -26}, {28, 34, -26}};     // object, pickup, debris
        for (final int[] d : drops) {
            final Object o = spawnNow(d[0], 24, 0, 1);
            hitUntil("object " + d[0] + " broken", () -> !live(o) || num(o, "state") != d[0]);
            assertEquals("pickup of " + d[0], 1, count(d[1]));
            assertEquals("debris of " + d[0], 2, count(d[2]));
            // count() sees every live actor of a kind, so leftover pickups and debris would spoil
            // the counts for the next object.
            hold(true);
            removeAll();
            hold(false);
        }
        final Object d = spawnNow(76, 28, 0, 0);      // destructible: two hits, then its remains and debris
        hitUntil("destructible broken", () -> !live(d) || num(d, "state") != 76);
        assertEquals("debris of 76", 2, count(-26));
    }

    /** Enemies walk up and strike, throwers throw, rollers curl and roll. */
    @Test
    public void enemiesChaseAttackThrowAndRoll() throws Exception {
        start(0, true);
        final Object f = spawnNow(7, 100, 0, 0);      // fighter, wakes when the character is near
        until("fighter walks up", 8000, () -> x(f) - x(p) < 40);
        until("fighter strikes", 8000, () -> num(p, "energy") < 99);
        remove(f);

        spawnNow(13, 70, 0, 0);                        // thrower 12 facing left
        until("weapon thrown", 10000, () -> count(-9) + count(-10) > 0);
        hold(true);
        removeAll();
        hold(false);

        final Object r = spawnNow(16, 90, 0, 0);      // roller 15 facing left
        until("roller curls", 8000, () -> num(r, "lastHit") == 11);
        until("roller rolls", 4000, () -> num(r, "lastHit") == 12);
        final int x0 = x(r);
        Thread.sleep(300);
        // The roller moves left, as it starts 90 px to the character's right. 15 to 80 px in 300
        // ms is 50 to about 267 px/s.
        int moved = x0 - x(r);
        assertTrue("rolls towards the character at rollSpeed: " + moved, moved > 15 && moved < 80);

        hold(true);
        final Object bomb = spawn(-20, 24, -16, 0);   // a boss's bomb, hit with no boss 20 on the stage
        // The collision is called directly while ticks are skipped, so it is handled before the
        // bomb moves on its own.
        h.call(bomb, "onCollide", 1, p);
        hold(false);
        assertEquals("batted away", 2, num(bomb, "lastHit"));
        assertTrue(num(bomb, "velX") > 0);
    }

    /** Health refills, a bonus adds its value to found, the reward powers up the character's swings for 10 s. */
    @Test
    public void pickupsHealCountAndPowerUp() throws Exception {
        start(0, true);
        // Energy 2 of 8 makes a full refill show as exactly 8.
        h.set(p, "maxEnergy", 8);
        h.set(p, "energy", 2);
        spawnNow(30, 0, 0, 0);
        until("health refilled", 5000, () -> num(p, "energy") == 8);

        // This is read before the bonus, so a bonus of value 1 shows as a rise of exactly 1.
        final int found = num(g, "found");
        spawnNow(33, 0, 0, 1);
        until("bonus counted", 5000, () -> num(g, "found") == found + 1);

        spawnNow(34, 0, 0, 0);
        until("powered up", 5000, () -> h.get(p, "poweredUp").equals(Boolean.TRUE));
        // t0 is taken once the power-up is seen, so the measured time falls short of the full 10
        // s; the 8000 ms bound leaves room for that.
        final long t0 = System.currentTimeMillis();
        final Object e = spawnNow(7, 24, 0, 0);
        hitUntil("enemy hit", () -> num(e, "energy") < 3);
        assertEquals("a powered swing takes all 3 hit points", 0, num(e, "energy"));
        until("power-up over", 13000, () -> h.get(p, "poweredUp").equals(Boolean.FALSE));
        assertTrue(System.currentTimeMillis() - t0 > 8000);
    }

    /** Spikes, pendulums, rollers and falling blocks hurt the character; a platform carries it until it crumbles. */
    @Test
    public void trapsHurtAndPlatformsCarry() throws Exception {
        start(0, true);
        Object trap = spawnNow(46, 0, 0, 0);            // spikes that rise on their own
        // The thresholds step down by one (99, 98, 97, 96), so each trap must cost at least one
        // more point than all the traps before it.
        until("spikes hurt", 10000, () -> num(p, "energy") < 99);
        remove(trap);
        Thread.sleep(1200);                             // the hurt character cannot be hit for a second
        trap = spawnNow(60, 0, -112, 0);                // pendulum: 96 px chain, the weight swings through the character
        until("pendulum hurts", 6000, () -> num(p, "energy") < 98);
        remove(trap);
        Thread.sleep(1200);
        spawnNow(-7, 80, 0, 0);                         // rolling hazard coming from the right
        until("roller hurts", 6000, () -> num(p, "energy") < 97);
        Thread.sleep(1200);
        spawnNow(75, 0, 0, 0);                          // falling block 96 px above; falls when the character is under it
        until("block falls and hurts", 6000, () -> num(p, "energy") < 96);

        hold(true);
        removeAll();
        // Rows are 16 px. Ground at 160 gives row 7, a platform top at 112 and the character
        // placed at y 111.
        final int ground = y(p), row = (ground >> 4) - 3;
        spawn(74, 0, (row << 4) - ground, 0);          // its three cells become floor
        h.set(p, "originY", ((row << 4) - 1) << 16);   // stand on the platform
        hold(false);
        Thread.sleep(500);
        // The character must still be one pixel above the platform row after 500 ms.
        assertEquals("carried by the platform", (row << 4) - 1, y(p));
        until("platform crumbles and the character falls", 5000, () -> y(p) == ground);
    }

    /** Spawners release enemies: 18 a roller, 70 a rolling hazard, 93 a descending object. */
    @Test
    public void spawnersReleaseEnemies() throws Exception {
        start(0, true);
        int[][] spawners = {{18, 15, 100, 0}, {70, -7, 140, 0}, {93, 91, 100, -40}};    // kind, released, dx, dy
        for (final int[] s : spawners) {
            // This is taken before spawning, so actors of the released kind already on stage don't
            // count.
            final int before = count(s[1]);
            spawnNow(s[0], s[2], s[3], 0);
            until("spawner " + s[0] + " releases " + s[1], 8000, () -> count(s[1]) > before);
            hold(true);
            removeAll();
            hold(false);
        }
    }

    /** Boss 20 beaten in steps 0 and 1 comes back for its next phase; beaten in step 2 it dies and the level is won. */
    @Test
    public void bossFightsInPhasesAndItsDeathWinsTheLevel() throws Exception {
        // Without clear, the level's own actors stay, the boss among them.
        start(4, false);
        Object boss = null;
        for (Object a : all())
            if (a != p && live(a) && num(a, "state") == 20)
                boss = a;
        assertNotNull("boss 20 in level 4", boss);
        final Object b = boss;
        for (int phase = 0; phase < 3; phase++) {
            assertEquals(phase, num(g, "step"));
            assertEquals(phase, num(b, "bossPhase"));
            final int step = phase;
            if (phase == 1)
                until("boss throws bombs in its second phase", 8000, () -> count(-20) + count(-21) > 0);
            // One point is left, so one hit ends the phase.
            h.set(b, "energy", 1);
            // The character is put beside the boss before each swing, as both move between swings.
            // The loop stops once the step moves on or lastHit reaches 8.
            for (int i = 0; i < 60 && num(g, "step") == step && num(b, "lastHit") < 8; i++) {
                h.set(p, "originX", num(b, "originX") - (20 << 16));
                h.set(p, "originY", num(b, "originY"));
                h.set(p, "facing", Byte.valueOf((byte) 2));
                h.key(-5);
                Thread.sleep(200);
            }
            if (phase < 2)
                until("next phase", 3000, () -> num(g, "step") == step + 1 && num(b, "energy") == num(b, "maxEnergy"));
        }
        until("boss dead", 8000, () -> h.call(b, "isDead").equals(Boolean.TRUE));
        until("level won", 5000, () -> num(g, "phase") == 3 || !h.scene().getClass().getName().equals("unnamed.GameScreen"));
    }
}
