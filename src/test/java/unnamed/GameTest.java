/*
 * Runs the game's level screen end to end through a GameHarness, which reads and sets fields and
 * calls methods by name. Each test opens a level through play. It waits for the menu, sets the
 * unlocked count and the cursor on the canvas, opens the level map and presses FIRE, then keeps
 * the running GameScreen in g and its player in p. Tests that place actors or change their energy
 * first freeze the level with pause, then make the edits, then call resume. Positions are 16.16
 * fixed point, so x and most checks shift right by 16 to get pixels.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The level screen as it runs in MicroEmulator: the level flow and the services the actors call. */
public class GameTest {
    /**
     * TemporaryFolder makes a new directory before each test and deletes it afterwards, so each
     * harness starts on an empty rms folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Started fresh in setUp and stopped in tearDown, which JUnit runs even when a test fails.
     */
    private GameHarness h;
    private Object g;     // the GameScreen
    private Object p;     // its player

    @Before
    public void setUp() throws Exception {
        h = GameHarness.start(tmp.newFolder("rms"), null);
    }

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    // --- helpers ---

    private int num(Object o, String field) throws Exception {
        // Casting through Number accepts short, byte, int or long fields alike; a long is
        // truncated by intValue.
        return ((Number) h.get(o, field)).intValue();
    }

    private int x(Object a) throws Exception {
        // Drops the 16 fraction bits, e.g. 340 << 16 reads back as 340; the shift is arithmetic,
        // so negative positions round down.
        return num(a, "originX") >> 16;
    }

    private Object call(Object o, String m, Object... args) throws Exception {
        return h.call(o, m, args);
    }

    private void until(String what, Callable<Boolean> c) throws Exception {
        // Polls the condition for up to 20 seconds, labelled by `what`.
        h.waitUntil(what, 20000, c);
    }

    private boolean inGame(int phase) throws Exception {
        Object s = h.scene();
        // The class name is checked first so that phase is read only on a GameScreen, and only
        // after it reports isFinished.
        return s != null && s.getClass().getName().equals("unnamed.GameScreen")
                && Boolean.TRUE.equals(call(s, "isFinished")) && num(s, "phase") == phase;
    }

    private boolean inMenu(int state) throws Exception {
        Object s = h.scene();
        // The tests wait on state 14 as the level map and on 19 after a won level.
        return s != null && s.getClass().getName().equals("unnamed.MenuScreen") && num(s, "state") == state;
    }

    /** Opens the level map with `unlocked` levels open and selects `level` there with FIRE; returns once it plays. */
    private void play(final int level, int unlocked) throws Exception {
        // The canvas values are set only after the first scene has finished loading.
        until("menu loaded", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return h.scene() != null && Boolean.TRUE.equals(GameTest.this.call(h.scene(), "isFinished"));
            }
        });
        call(h.canvas(), "setLevelsUnlocked", unlocked);
        // The cursor placed at `level` is what the FIRE press below selects.
        call(h.canvas(), "setSelectedIndex", level);
        call(h.scene(), "queueAction", 14);
        until("level map", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both the map state and the end of the canvas fade are awaited before the key is
                // sent.
                return inMenu(14) && !Boolean.TRUE.equals(h.get(h.canvas(), "fading"));
            }
        });
        // FIRE starts the level under the cursor; phase 1 is the level running with the character
        // under control.
        h.key(-5);
        waitPhase(1);
        // g and p are taken only once phase 1 is reached, so they belong to the scene that
        // actually plays.
        g = h.scene();
        p = h.get(g, "player");
    }

    private void waitPhase(final int phase) throws Exception {
        until("game phase " + phase, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return inGame(phase);
            }
        });
    }

    /** Freezes the level (the pause hook) so that the test can work on it without the update running. */
    private void pause() throws Exception {
        call(g, "onPause");
        // Two frames give an update already in progress time to finish before the test edits actor
        // fields.
        h.waitFrames(2);
    }

    /** The pause screen's left soft key: resume. */
    private void resume() throws Exception {
        h.key(-6);
        // Phase 2 is the pause phase that the -6 key enters from play, as the first test shows;
        // leaving it means the level runs again.
        assertTrue(num(g, "phase") != 2);
    }

    private Object[] pool(String name) throws Exception {
        // Inactive actors stay in their slots, so callers filter on the active field.
        return (Object[]) h.get(g, name);
    }

    private Object live(String pool, int kind) throws Exception {
        // Scans in slot order and returns the first active actor in state `kind`; callers that
        // pass the result straight on rely on the level holding one.
        for (Object a : pool(pool))
            if (Boolean.TRUE.equals(h.get(a, "active")) && num(a, "state") == kind)
                return a;
        return null;
    }

    private int count(int kind) throws Exception {
        return (Integer) call(g, "countOfKind", kind);
    }

    /** Hits every live character but the player with more than it can take. */
    private void killEnemies() throws Exception {
        Object[] en = pool("enemies");
        // Slot 0 holds the player, which is why the loop starts at 1. Actors with lastHit of 8 or
        // more, and path walkers of state 22, are left alone.
        for (int i = 1; i < en.length; i++)
            if (Boolean.TRUE.equals(h.get(en[i], "active")) && num(en[i], "lastHit") < 8 && num(en[i], "state") != 22)
                call(en[i], "onCollide", 99, p);
    }

    private void winByKilling() throws Exception {
        until("level won", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Each poll that finds the level running pauses it, kills and resumes. Enemies
                // that appear after one poll are caught by a later one, until the menu shows the
                // results in state 19.
                if (inGame(1)) {
                    pause();
                    killEnemies();
                    resume();
                }
                return inMenu(19);
            }
        });
    }

    // --- the level flow: one test a job ---

    @Test
    public void startsLevelFromMapAndReleasesItsImagesOnLeaving() throws Exception {
        play(0, 0);
        // The first attempt reports index -1 with 3 retries on the canvas; after a lost life the
        // index reads 1 and retries 2, as losingALifeRestartsTheLevel checks.
        assertEquals(-1, num(g, "index"));
        assertEquals(3, num(h.canvas(), "retries"));
        Object map = h.get(g, "map");
        assertEquals(Boolean.TRUE, call(map, "isFinished"));            // the intro sequence ran to its end
        short[] s = (short[]) call(map, "getSprites");
        int alive = 0;
        for (Object a : pool("enemies"))
            alive += Boolean.TRUE.equals(h.get(a, "active")) ? 1 : 0;
        for (Object a : pool("bullets"))
            alive += Boolean.TRUE.equals(h.get(a, "active")) ? 1 : 0;
        // Each sprite record is six shorts, so 36 shorts would mean 6 live actors. Both pools are
        // counted, enemy slot 0 included.
        assertEquals(s.length / 6, alive);                                 // the sprite table, player included
        // s[1] is sprite 0's x, the player's start; dividing by 16 only checks that both lie in
        // the same 16 px column.
        assertEquals(s[1] / 16, x(p) / 16);
        Object tiles = call(h.canvas(), "getTileSet");
        Object[] cells = (Object[]) h.get(tiles, "players");
        assertEquals(Boolean.TRUE, h.get(cells[0], "playing"));           // animated scenery from the links
        short[] ids = (short[]) h.getStatic("IdTable", "imageIds");
        int slot = 0;
        // refCounts is indexed by this same slot; the loop has no bound, so id 56 must be in the
        // table.
        while (ids[slot] != 56)
            slot++;
        final short[] refs = (short[]) h.get(tiles, "refCounts");
        assertTrue(refs[slot] > 0);                                        // the level's mask was preloaded
        h.key(-6);                                                         // pause key
        assertEquals(2, num(g, "phase"));
        h.key(-7);                                                         // quit
        until("level map after quitting", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return inMenu(14);
            }
        });
        // The anonymous class captures only final locals, hence the copy.
        final int s56 = slot;
        // The count is polled, since it drops to 0 only some time after the map is shown.
        until("images released", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return refs[s56] == 0;
            }
        });
        // The harness must have recorded no error over the whole flow.
        assertNull(h.lastError());
    }

    @Test
    public void movesAndAttacksOneHitPerSwing() throws Exception {
        play(0, 0);
        // x0 is in pixels; the walk must pass it by more than 8 px.
        final int x0 = x(p);
        h.press(-4);
        until("walks right", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return x(p) > x0 + 8;
            }
        });
        h.release(-4);
        // Facing reads 2 after walking right with the -4 key.
        assertEquals(2, ((Number) call(p, "getFacing")).intValue());
        pause();
        final Object e = live("enemies", 6);
        // While paused, the enemy is put 20 px to the player's right on the same line; the offset
        // is shifted into 16.16 like the field.
        h.set(e, "originX", num(p, "originX") + (20 << 16));
        h.set(e, "originY", num(p, "originY"));
        final int e0 = num(e, "energy");
        resume();
        until("the enemy is hit", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                h.key(-5);                                                 // a swing, if the enemy let it land
                // Each poll sends one FIRE, then allows 300 ms for the swing to land.
                Thread.sleep(300);
                return num(e, "energy") < e0;
            }
        });
        Thread.sleep(600);                                                 // the rest of the swing
        // After the swing ends, energy is down by exactly one, so a single swing hits once.
        assertEquals(e0 - 1, num(e, "energy"));
    }

    @Test
    public void holdsTheCharacterInItsZoneUntilItIsClearThenTheCameraFollows() throws Exception {
        play(0, 0);
        pause();
        // 340 px puts the player just short of zone 0's right end at px 352.
        h.set(p, "originX", 340 << 16);
        resume();
        h.press(-4);
        until("the camera stops at zone 0's right end", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The camera's resting place is 352 - 176 = 176, its right edge on the end of the
                // zone.
                return (num(g, "camX") >> 16) == 352 - 176;
            }
        });
        Thread.sleep(300);
        // Zone 0 still holds an enemy, so the player's x + 8 stays within 352 and step stays 0.
        assertTrue(x(p) + 8 <= 352);                                       // zone 0 ends at px 352
        assertEquals(0, num(g, "step"));
        pause();
        // With the walker of state 6 killed, the zone clears, step becomes 1 and the camera may
        // pass 352.
        call(live("enemies", 6), "onCollide", 99, p);
        resume();
        until("zone 1 opens and the camera follows", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return num(g, "step") == 1 && (num(g, "camX") >> 16) >= 352 && x(p) > 360;
            }
        });
        h.release(-4);
    }

    @Test
    public void winningRecordsUnlocksAndShowsTheResults() throws Exception {
        play(0, 0);
        winByKilling();
        // Winning level 0 with none unlocked raises the count to 1; replaying a lower level leaves
        // it unchanged, as the later test shows.
        assertEquals(1, ((Number) call(h.canvas(), "getLevelsUnlocked")).intValue());
        assertEquals(1, num(h.canvas(), "selectedIndex"));                 // the map's cursor walks on
        assertEquals(1, ((short[]) h.get(h.canvas(), "bestMoves"))[0]);    // total: the pot's value
        assertEquals(Boolean.FALSE, call(h.canvas(), "isLastLevel"));
    }

    @Test
    public void losingALifeRestartsTheLevel() throws Exception {
        play(0, 0);
        pause();
        // A hit of 99 from an enemy costs the player a life.
        call(p, "onCollide", 99, live("enemies", 6));
        resume();
        until("restarted", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A restart builds a new GameScreen, so the scene must differ from g and be
                // running.
                return h.scene() != g && inGame(1);
            }
        });
        assertEquals(1, num(h.scene(), "index"));
        assertEquals(2, num(h.canvas(), "retries"));
    }

    @Test
    public void gameOverReturnsToTheMap() throws Exception {
        play(0, 0);
        // With one retry left, the lost life ends the game: phase 5 and retries 0. FIRE then
        // returns to the map.
        h.set(h.canvas(), "retries", 1);
        pause();
        call(p, "onCollide", 99, live("enemies", 6));
        resume();
        waitPhase(5);
        assertEquals(0, num(h.canvas(), "retries"));
        h.key(-5);
        until("level map", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return inMenu(14);
            }
        });
    }

    @Test
    public void pausesOnHideNotifyAndResumesWithoutCountingThePause() throws Exception {
        play(0, 0);
        // hideNotify pauses at once, so phase is 2 straight after the call.
        call(h.canvas(), "hideNotify");
        assertEquals(2, num(g, "phase"));
        long t = ((Long) h.get(g, "elapsed")).longValue();
        // showNotify alone does not resume; elapsed stays frozen over 500 ms until the pause
        // screen's key.
        call(h.canvas(), "showNotify");
        Thread.sleep(500);
        assertEquals(t, ((Long) h.get(g, "elapsed")).longValue());
        resume();
        Thread.sleep(300);
        // Once resumed, elapsed grows again, so the paused time is left out of it.
        assertTrue(((Long) h.get(g, "elapsed")).longValue() > t);
    }

    // --- the level flow: rules ---

    @Test
    public void zonesCountEnemiesAndWaitingSpawnersButNotPathWalkers() throws Exception {
        // All actors but the player, and bullets of states 18 and 19, are cleared so that zone 0
        // starts empty.
        play(1, 1);
        pause();
        Object[] en = pool("enemies");
        for (int i = 1; i < en.length; i++)
            call(en[i], "reset");
        Object[] bu = pool("bullets");
        for (Object b : bu)
            if (num(b, "state") == 18 || num(b, "state") == 19)
                call(b, "reset");
        assertEquals(Boolean.TRUE, call(g, "zoneClear"));
        // A walker of kind 22 does not hold the zone, a spawner of kind 18 does, and a kind 7
        // actor at px 400, in zone 1, does not hold zone 0.
        Object walker = call(g, "spawnSprite", 22, 100 << 16, 255 << 16, 0, -1, 0);
        assertEquals(Boolean.TRUE, call(g, "zoneClear"));
        call(walker, "reset");
        Object spawner = call(g, "spawnSprite", 18, 100 << 16, 255 << 16, 0, -1, -1);
        assertEquals(Boolean.FALSE, call(g, "zoneClear"));
        call(spawner, "reset");
        call(g, "spawnSprite", 7, 400 << 16, 255 << 16, 0, -1, -1);       // zone 1 does not hold zone 0
        assertEquals(Boolean.TRUE, call(g, "zoneClear"));
        // the camera stays inside the zone and the map
        for (int i = 0; i < 100; i++)
            call(g, "camera", 0, 0);
        // The 100 repeats let the camera reach its resting place before it is read.
        assertEquals(0, num(g, "camX") >> 16);
        assertEquals(0, num(g, "camY") >> 16);
        for (int i = 0; i < 100; i++)
            call(g, "camera", 5000, 5000);
        // Clamped at zone 0's right end: 320 - 176 = 144.
        assertEquals(320 - 176, num(g, "camX") >> 16);                    // zone 0 = px 0..320
        assertEquals(288 - 170, num(g, "camY") >> 16);                    // the map's 18 rows below the bar
        h.set(g, "step", 1);
        for (int i = 0; i < 100; i++)
            call(g, "camera", 100, 0);                                     // still in zone 0: it may look back
        // 12 is 100 - 176 / 2, the target centred in the 176 px view.
        assertEquals(12, num(g, "camX") >> 16);
        for (int i = 0; i < 100; i++)
            call(g, "camera", 330, 0);                                     // inside zone 1 (px 320..640)
        // Centring on 330 would give 242, but the target lies in zone 1, whose left edge at 320
        // bounds the camera.
        assertEquals(320, num(g, "camX") >> 16);
    }

    @Test
    public void replayingUnlocksNothingAndTheResultsCountFoundTimeAndKills() throws Exception {
        play(1, 3);
        winByKilling();
        // Replaying level 1 with 3 unlocked leaves the count at 3, while the cursor still moves on
        // to 2.
        assertEquals(3, ((Number) call(h.canvas(), "getLevelsUnlocked")).intValue());
        assertEquals(2, num(h.canvas(), "selectedIndex"));
        assertEquals(33, num(h.canvas(), "mapId"));                   // the two extra lines of the results
        String ratio = h.get(h.canvas(), "ratioText").toString();
        int kills = num(g, "killCount");
        assertTrue(kills > 0);
        // ratioText is kills over the level's enemy total, e.g. "5/7".
        assertEquals(kills + "/" + num(g, "enemyTotal"), ratio);
        long ms = ((Long) h.get(g, "elapsed")).longValue();
        // timeText must equal the canvas's own formatting of the level's elapsed milliseconds.
        assertEquals(call(h.cls("MonkeyGameCanvas"), "formatTime", ms).toString(), h.get(h.canvas(), "timeText").toString());
        // bestMoves is indexed by level, so slot 1 holds this level's total.
        assertEquals(num(g, "total"), ((short[]) h.get(h.canvas(), "bestMoves"))[1]);
    }

    // --- the services the actors call ---

    @Test
    public void hitMasksDecideWhoCanHitWhomAndTheSourceHearsOnce() throws Exception {
        play(0, 0);
        pause();
        Object e = pool("enemies")[1];                                    // the walkers of zone 0 and zone 1
        Object pot = live("bullets", 2);
        int px = x(p);
        int py = num(p, "originY") >> 16;
        h.set(e, "originX", (px + 10) << 16);
        h.set(e, "originY", py << 16);
        h.set(pot, "originX", (px - 10) << 16);
        h.set(pot, "originY", py << 16);
        // The box starts 40 px left of and above the player, with 80 and 60 as its size, so it
        // covers the enemy at +10, the pot at -10 and e7 at +20.
        int[] box = {px - 40, py - 40, 80, 60};
        int pe = num(p, "energy");
        int ee = num(e, "energy");
        // Mask 1 with damage 1 from the player: the enemy and the pot are hit, the player itself
        // is not.
        call(g, "notifyHit", box, 1, 1, p);                                // the player's strike
        assertEquals(ee - 1, num(e, "energy"));
        assertEquals(Boolean.FALSE, h.get(pot, "active"));                 // broken: its bonus pops up
        assertEquals(1, count(33));
        assertEquals(2, count(-25));                                       // and its debris
        assertEquals(pe, num(p, "energy"));
        assertEquals(Boolean.TRUE, h.get(p, "actedThisTick"));             // one hit for this swing
        Object e7 = pool("enemies")[2];
        h.set(e7, "originX", (px + 20) << 16);
        h.set(e7, "originY", py << 16);
        int e7e = num(e7, "energy");
        call(g, "notifyHit", box, 2, 1, e);                                // an enemy's strike hits players only
        assertEquals(pe - 1, num(p, "energy"));
        assertEquals(e7e, num(e7, "energy"));
        // a falling block (mask 3) hits characters of both sides; it hears it once, breaking into 2 debris
        int slot = (Integer) call(g, "spawnEffect", 75, (px + 10) << 16, py << 16);
        call(g, "notifyHit", box, 3, 1, pool("bullets")[slot]);
        assertEquals(e7e - 1, num(e7, "energy"));
        assertEquals(2, count(-23));
    }

    @Test
    public void pickupsAreCollectedByOverlapOnlyWhenResting() throws Exception {
        play(0, 0);
        pause();
        // Energy 1 makes a heal visible.
        h.set(p, "energy", 1);
        // Kind 30 is spawned on the player's own origin, so the pickup overlaps it and only its
        // state decides.
        int slot = (Integer) call(g, "spawnEffect", 30, num(p, "originX"), num(p, "originY"));
        Object pick = pool("bullets")[slot];
        call(pick, "changeState", 2);                                      // popping up out of a crate
        // rules runs the pickup checks directly while the level is frozen.
        call(g, "rules");
        assertEquals(1, num(p, "energy"));
        call(pick, "changeState", 0);                                      // resting
        call(g, "rules");
        // Once resting, the pickup restores maxEnergy and its lastHit becomes 4.
        assertEquals(num(p, "maxEnergy"), num(p, "energy"));
        assertEquals(4, num(pick, "lastHit"));
    }

    @Test
    public void spawningPicksThePoolReusesSlotsAndOrdersTheSetUp() throws Exception {
        play(0, 0);
        pause();
        // Kind 16 lands in enemies as state 15, facing 1, the same mapping that stateOf in
        // LevelTest uses.
        Object roller = call(g, "spawnSprite", 16, 100 << 16, 255 << 16, 7, -1, -1);
        assertSame(roller, live("enemies", 15));
        assertEquals(1, ((Number) call(roller, "getFacing")).intValue());
        assertEquals(7, num(roller, "value"));                              // the spawn parameter passes on
        // Kind -7 goes to the bullets pool.
        Object hazard = call(g, "spawnSprite", -7, 100 << 16, 255 << 16, 0, -1, -1);
        assertSame(hazard, live("bullets", -7));
        int a = (Integer) call(g, "spawnEffect", -6, 0, 0);
        call(pool("bullets")[a], "reset");
        // Resetting frees the slot, and the next spawn takes the same index.
        assertEquals(a, call(g, "spawnEffect", -6, 0, 0));             // the freed slot is taken again
        int free = 0;
        // Fills the pool, counting one per successful spawn.
        while ((Integer) call(g, "spawnEffect", -6, 0, 0) >= 0)
            free++;
        // Once the pool is full, spawnEffect returns -1 and spawnSprite of kind 30 returns null.
        assertEquals(-1, call(g, "spawnEffect", -6, 0, 0));                // a full pool refuses
        assertNull(call(g, "spawnSprite", 30, 0, 0, 0, -1, -1));
        assertTrue(free > 40);
        // The filler effects are cleared so that the spawns below have room.
        for (Object b : pool("bullets"))
            if (num(b, "state") == -6)
                call(b, "reset");
        // untriggered traps start their cycle, triggered ones wait; 87 breaks into 8 coins
        Object free35 = call(g, "spawnSprite", 35, 100 << 16, 255 << 16, 0, -1, -1);
        Object wait35 = call(g, "spawnSprite", 35, 140 << 16, 255 << 16, 0, 0, -1);
        // timers[5] is 1 for a trap spawned without a trigger and 0 for one tied to trigger 0.
        assertEquals(1, ((int[]) h.get(free35, "timers"))[5]);
        assertEquals(0, ((int[]) h.get(wait35, "timers"))[5]);
        Object box = call(g, "spawnSprite", 87, 100 << 16, 255 << 16, 0, -1, -1);
        // Removing kind 87 leaves 8 actors of kind -19.
        call(g, "removeSprite", box);
        assertEquals(8, count(-19));
    }

    @Test
    public void triggerRegionsLatchWhileHoldingIsLive() throws Exception {
        play(2, 2);
        pause();
        Object map = h.get(g, "map");
        // With the player at its start, rules latches nothing.
        call(g, "rules");
        assertEquals(Boolean.FALSE, call(map, "isTriggered", 0));
        h.set(p, "originX", 300 << 16);                                    // region 0: px 288..320, 192..256
        assertEquals(Boolean.TRUE, call(g, "isInTrigger", p, 0));
        call(g, "rules");
        assertEquals(Boolean.TRUE, call(map, "isTriggered", 0));
        assertEquals(Boolean.FALSE, call(map, "isTriggered", 1));
        h.set(p, "originX", 40 << 16);
        assertEquals(Boolean.FALSE, call(g, "isInTrigger", p, 0));
        // Leaving the region does not clear the latch.
        call(g, "rules");
        assertEquals(Boolean.TRUE, call(map, "isTriggered", 0));
        // The kind 35 trap starts its cycle after resume, its timers[5] rising above 0.
        Object trap = live("bullets", 35);
        resume();
        Thread.sleep(300);
        assertTrue(((int[]) h.get(trap, "timers"))[5] > 0);                // the trap on layer 0 has started
    }
}
