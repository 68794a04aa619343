package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** The level being played: map, actors, zones, status bar, pause and the level's end. */
final class GameScreen extends Scene {
    // per level: player kind, tile-set image id, image mask for preloadTiles/unloadTiles, map resource id
    static final int[][] levelTable = {
        {-1, 56, 0x10004, 32}, {-1, 56, 0x11004, 33}, {-2, 76, 0x14808, 34}, {-2, 76, 0x10508, 35},
        {-5, 66, 0x32220, 36}, {-5, 66, 0x18030, 37}, {-2, 83, 0x14140, 38}, {-1, 83, 0x11440, 39},
        {-2, 61, 0x50080, 40}, {-2, 61, 0xA0080, 41}
    };

    private static final int BAR = 34;          // status bar height, the map's fixed top edge
    private static final int INTRO = 0, PLAY = 1, PAUSED = 2, WON = 3, LOST = 4, OVER = 5;

    private static int camX, camY;               // camera (fx), static like the conversions that use it

    private AnimatedTileMap map;
    private Enemy2 player;
    /**
     * Slot 0 is always the player. Spawning and freeing slots start at 1, so a character spawn
     * never takes the player's slot.
     */
    private final Enemy2[] enemies = new Enemy2[16];
    /**
     * A full pool is not an error. Spawns fail quietly and return -1 or null.
     */
    private final Enemy[] bullets = new Enemy[64];
    private final Vector linked = new Vector();  // hanging objects the character can hold on to
    private Enemy hanging, lastHung;
    private Enemy2 boss;
    private boolean bossFight;
    private Actor holder;
    private int holdMask;
    private int level, step, phase, phaseTime, keys;
    private int viewW, viewH;
    private int found, total, enemyTotal;
    private long elapsed;
    int killCount;                               // non-player characters killed

    GameScreen(MonkeyGameCanvas game, int param) {
        super(game, param);
    }

    // === Level table ===

    static int getLevelCount() { return levelTable.length; }
    static int getLevelPlayerKind(int level) { return levelTable[level][0]; }
    static boolean isSpecialKind(int level) { return levelTable[level][3] == 33; }
    static boolean isKind39(int level) { return levelTable[level][3] == 39; }
    static boolean isKind40(int level) { return levelTable[level][3] == 40; }

    // === Scene ===

    /** param -1: entered from the level map (retries reset); otherwise a restart after losing a life. */
    protected void onStart() {
        level = engine.getSelectedIndex();
        if (index == -1) {
            engine.resetRetries();
        }
        engine.setSoftKeys(0, 0);
    }

    // Loads one step per update so that the loading bar moves.
    private void load() {
        int[] row = levelTable[level];
        // loadProgress is both the step and the bar's percentage. Each step moves it on, so every
        // update does one step: 0, then 40, then 70, then the last step sets 100.
        if (loadProgress == 0) {
            engine.preloadTiles(row[2]);
            loadProgress = 40;
        } else if (loadProgress == 40) {
            map = new AnimatedTileMap(row[3], engine.getResourceLoader().loadImage(row[1]));
            viewW = engine.getWidth();
            // The map view keeps BAR rows above it and 16 px below it. For example, a 320 px high
            // screen leaves 320 - 34 - 16 = 270 px.
            viewH = engine.getHeight() - BAR - 16;
            map.setSize(viewW, viewH);
            loadProgress = 70;
        } else {
            MapData tiles = engine.getTileSet();
            // Every slot is built once per load and reused after that. Slots are reset, never
            // reallocated.
            for (int i = 0; i < enemies.length; i++) {
                enemies[i] = new Enemy2(tiles);
                enemies[i].setStage(this);
            }
            for (int i = 0; i < bullets.length; i++) {
                bullets[i] = new Enemy(tiles);
                bullets[i].setStage(this);
            }
            // sprite 0 is the player's start
            short[] s = map.getSprites();
            player = enemies[0];
            // The origin is written before initState(), in the same way as place() for the other
            // spawns.
            player.originX = s[1] << 16;
            player.originY = s[2] << 16;
            player.initState(getPlayerKind());
            // A sprite record is 6 shorts: kind, x px, y px, value, trigger, path. Record 0 is the
            // player's start, so the loop starts at offset 6.
            for (int o = 6; o < s.length; o += 6) {
                int kind = s[o];
                spawnSprite(kind, s[o + 1] << 16, s[o + 2] << 16, s[o + 3], s[o + 4], s[o + 5]);
                // total is the most that found can reach. Kinds 2 and 33 add their value, and 87
                // adds its debris count.
                if (kind == 2 || kind == 33) {
                    total += s[o + 3];
                } else if (kind == 87) {
                    total += Actor.debrisCount(87);
                }
                // Spawners 18/19 count as enemies, as well as characters.
                if (Actor.isCharacterKind(kind) || kind == 18 || kind == 19) {
                    enemyTotal++;
                }
            }
            short[] l = map.getLinks();
            // Each link is 4 shorts: [0] the sequence that plays, [1] and [2] its x and y px. Link
            // i drives tiles.players[i].
            for (int i = map.getLinkCount() - 1; i >= 0; i--) {
                tiles.players[i].play(l[i << 2], true, true);
            }
            map.setSequence(0);
            // Sequence 0 is the intro's camera path, positioned from the player's start.
            map.setBase(s[1], s[2]);
            map.resetSequence();
            phase = INTRO;
            intro(0);
            loadProgress = 100;
            // This is set last: update, render and onInput treat the level as loaded only once
            // every field above is ready.
            finished = true;
        }
    }

    public void onInput(int keys, int action) {
        // keys is stored even while loading, and intro() reads it.
        this.keys = keys;
        if (!finished) {
            return;
        }
        if (phase == PLAY) {
            if (action == 1 || action == 3) {
                pause();
            } else {
                player.handleInput(keys);
            }
        } else if (phase == PAUSED) {
            if (action == 2 || action == 3) {
                MonkeyGameCanvas.clearActionState();
                phase = PLAY;
                engine.setSoftKeys(0, 1);
            } else if (action == 9) {
                engine.showScreen(1, 14);
            }
        } else if (phase == OVER && (action == 4 || (keys & 0x1020) != 0)) {
            engine.showScreen(1, 14);
        }
    }

    public void update(int dt) {
        if (!finished) {
            load();
            return;
        }
        // Link animations keep ticking in every phase, including the intro, pause and game over.
        engine.getTileSet().tickPlayers(dt);
        if (phase == INTRO) {
            intro(dt);
            return;
        }
        // Pause and game over freeze the actors, the time and the camera.
        if (phase == PAUSED || phase == OVER) {
            return;
        }
        // Slots update from the last object down to the player in slot 0, so the player moves
        // after every other actor.
        for (int i = enemies.length + bullets.length - 1; i >= 0; i--) {
            Actor a = at(i);
            if (a.isActive()) {
                a.update(dt);
            }
        }
        // The loop starts at 1. A dead player is never freed; rules() turns its death into LOST
        // instead.
        for (int i = 1; i < enemies.length; i++) {
            Enemy2 e = enemies[i];
            // the dead free their slots
            if (e.isActive() && e.isDead() && !e.isEnabled()) {
                e.reset();
            }
        }
        if (phase == PLAY) {
            elapsed += dt;
            rules();
        } else if ((phaseTime += dt) > 1500) {
            end();
            // The return skips the camera, because end() may already have left this screen.
            return;
        }
        // The camera aims 16 px above the player's feet.
        camera(player.originX >> 16, (player.originY >> 16) - 16);
    }

    // Intro: the map's sequence 0 moves the camera; FIRE/5 skips a keyframe, stop-flag frames wait for it.
    private void intro(int dt) {
        map.tick(dt);
        // A frame advances when its time is up and it has no stop flag. A FIRE/5 press advances
        // any frame, stop flag or not.
        if (map.isFrameDone() && !map.hasStopFlag() || (keys & 0x1020) != 0) {
            // Clearing the key flags makes one press skip one keyframe.
            MonkeyGameCanvas.clearKeyFlags(0x1020);
            map.advanceFrame();
        }
        if (map.isFinished()) {
            phase = PLAY;
            engine.setSoftKeys(0, 1);
        } else {
            // Actor.scratch is a shared buffer. getPosition() writes x and y px into it.
            int[] p = Actor.scratch;
            map.getPosition(p);
            camera(p[0], p[1]);
        }
    }

    private void rules() {
        // A region is flagged on every frame the player's origin is inside it, not only on entry.
        for (int i = map.getItemCount() - 1; i >= 0; i--) {
            if (isInTrigger(player, i)) {
                map.flagItem(i);
            }
        }
        // pickups are collected by overlap; they take it only while resting
        for (int i = 0; i < bullets.length; i++) {
            Enemy b = bullets[i];
            // A player with no energy left picks nothing up.
            if (b.isActive() && b.isEnabled() && b.hasFlag(4) && player.getEnergy() > 0 && player.hitsSprite(b)) {
                b.onCollide(1, player);
            }
        }
        // holding on to a hanging object until the grab animation ends
        if (hanging != null) {
            // While the last hit is 14 or 15, the player is pinned to the hanging object's origin.
            if (player.getLastHit() == 14 || player.getLastHit() == 15) {
                player.originX = hanging.originX;
                player.originY = hanging.originY;
            } else {
                // lastHung keeps the object just let go from being grabbed again at once while the
                // player still overlaps it.
                lastHung = hanging;
                hanging = null;
            }
        } else {
            if (lastHung != null && !player.hitsSprite(lastHung)) {
                lastHung = null;
            }
            // Only an airborne player grabs. The most recently linked object is tried first, and
            // the first overlap wins.
            for (int i = linked.size() - 1; player.isAirborne() && i >= 0; i--) {
                Enemy e = (Enemy) linked.elementAt(i);
                if (e != lastHung && e.isEnabled() && player.hitsSprite(e)) {
                    player.attachTo(e);
                    hanging = e;
                    break;
                }
            }
        }
        // Loss is tested before the zone. A death in the last zone is never counted as a win.
        if (player.isDead() || isBelowLevel(player.originY)) {
            phase = LOST;
            phaseTime = 0;
        } else if (zoneClear()) {
            // Zones are the map's entities. Clearing the last one wins the level; otherwise step
            // moves on one zone per frame.
            if (step == map.getEntityCount() - 1) {
                phase = WON;
                phaseTime = 0;
            } else {
                step++;
            }
        }
    }

    // No live enemy (path walkers 22 aside) and no waiting spawner 18/19 is left in the current zone.
    private boolean zoneClear() {
        // i > 0 leaves out the player. Character slots count while alive and not kind 22. Object
        // slots count only as spawners 18/19. Membership is tested at the origin px.
        for (int i = enemies.length + bullets.length - 1; i > 0; i--) {
            Actor a = at(i);
            int k = a.getState();
            if (a.isActive() && (i < enemies.length ? k != 22 && !enemies[i].isDead() : k == 18 || k == 19)
                    && map.hitsEntity(step, a.originX >> 16, a.originY >> 16)) {
                return false;
            }
        }
        return true;
    }

    // Won: the results screen (and on to the next level); lost: a retry, or game over.
    private void end() {
        if (phase == WON) {
            // Only the level on map 33 records kills against the level's enemy count.
            if (isSpecialKind(level)) {
                engine.setComboCount((short) killCount);
                engine.setComboLimit((short) enemyTotal);
            }
            engine.recordLevelResult(this, found, total);
            // The unlocked count only grows; replaying an earlier level leaves it as it is.
            if (level >= engine.getLevelsUnlocked()) {
                engine.setLevelsUnlocked(level + 1);
            }
            engine.setSelectedIndex(level + 1);
            engine.showScreen(1, 19);
            return;
        }
        // The retry is spent first, so the current try counts. With 1 retry left, a loss ends the
        // game.
        engine.decrementRetries();
        if (engine.getRetries() > 0) {
            engine.showScreen(2, 1);
        } else {
            phase = OVER;
            engine.loadTextBlock(35, viewW - 36);
            engine.setSoftKeys(0, 4);
        }
    }

    private void pause() {
        MonkeyGameCanvas.clearActionState();
        phase = PAUSED;
        engine.loadTextBlock(33, viewW - 36);
        engine.setSoftKeys(9, 2);
    }

    /** hideNotify: leaving the MIDlet pauses the level; Resume (or Clear) goes on, Quit returns to the level map. */
    public void onPause() {
        // Only PLAY pauses. Loading, the intro, WON/LOST and a screen already paused or over are
        // left as they are.
        if (finished && phase == PLAY) {
            pause();
        }
    }

    public void onEnd() {
        // The same mask as preloadTiles() in load(), so the level frees exactly what it loaded.
        engine.unloadTiles(levelTable[level][2]);
    }

    public void render(Graphics g) {
        MapData tiles = engine.getTileSet();
        int w = engine.getWidth();
        int h = engine.getHeight();
        g.setClip(0, 0, w, h);
        if (!finished) {
            tiles.setPaletteColor(g, 0);
            g.fillRect(0, 0, w, h);
            MonkeyGameCanvas.drawTextAt(7, w >> 1, h >> 1, 1);
            engine.drawProgressBar(g, loadProgress);
            return;
        }
        // the world below the status bar: tiles, scenery, all shadows, then objects and characters
        g.setClip(0, BAR, w, viewH);
        map.drawVisible(g);
        short[] l = map.getLinks();
        for (int i = map.getLinkCount() - 1; i >= 0; i--) {
            // Link positions are map px. They are shifted by the camera and moved below the bar.
            tiles.players[i].draw(g, toScreenX(l[(i << 2) + 1] << 16), BAR + toScreenY(l[(i << 2) + 2] << 16));
        }
        // Every actor's draw() comes before any actor's drawOverlay(), so no overlay is covered by
        // another actor.
        for (int pass = 0; pass < 2; pass++) {
            // Reverse slot order draws the player, slot 0, last and on top.
            for (int i = enemies.length + bullets.length - 1; i >= 0; i--) {
                Actor a = at(i);
                if (a.isActive() && a.isEnabled()) {
                    if (pass == 0) {
                        a.draw(g);
                    } else {
                        a.drawOverlay(g);
                    }
                }
            }
        }
        if (phase == INTRO) {
            map.paintCels(g, w >> 1, h >> 1);
        }
        g.setClip(0, 0, w, h);
        // status bar: energy, time, retries, found/total (the boss's energy during a boss fight)
        tiles.setPaletteColor(g, 7);
        g.fillRect(0, 0, w, BAR);
        tiles.setPaletteColor(g, 14);
        g.drawLine(0, BAR - 1, w, BAR - 1);
        // Two bars of half the width less 8 fit side by side: the player's at the left, the boss's
        // at the right.
        int bw = (w >> 1) - 8;
        bar(g, tiles, 4, 4, player.getEnergy(), player.getMaxEnergy(), bw);
        MonkeyGameCanvas.drawTextAligned(MonkeyGameCanvas.formatTime(elapsed), w - 4, 3, 24);
        g.fillArc(4, 20, 8, 8, 0, 360);
        MonkeyGameCanvas.drawTextAligned(PackedString.fromString(String.valueOf(engine.getRetries()), 0), 16, 18, 20);
        Enemy2 b = boss;
        if (bossFight && b != null) {
            bar(g, tiles, w - 8 - bw, 20, b.getEnergy(), b.getMaxEnergy(), bw);
        } else {
            MonkeyGameCanvas.drawTextAligned(PackedString.fromString(
                new StringBuffer().append(found).append('/').append(total).toString(), 0), w - 4, 18, 24);
        }
        engine.drawFooter(g);
        if (phase == PAUSED || phase == OVER) {
            engine.drawScanlines(g);
            MenuScreen.setTitle(g, phase == PAUSED ? 31 : 34);
        }
    }

    private static void bar(Graphics g, MapData tiles, int x, int y, int value, int max, int width) {
        tiles.setPaletteColor(g, 14);
        g.drawRect(x, y, width + 1, 7);
        tiles.setPaletteColor(g, 6);
        // The fill is proportional to value. For example, 5 of 8 energy on a 112 px bar fills 70
        // px.
        g.fillRect(x + 1, y + 1, width * value / max, 6);
    }

    // === Camera and coordinates ===

    // Centres the view on (x, y) px, or on the holder in its mask's axes (1 = x, 2 = y), inside the map. In play it
    // also stays in the current zone, whose left and top give way to a zone behind it that (x, y) has not left yet,
    // and it follows smoothly.
    private void camera(int x, int y) {
        short[] z = map.getEntities();
        // A zone is 10 shorts: [0] left, [1] top, [2] right, [3] bottom px.
        int o = step * 10;
        int c = o;
        // This walks back to the latest zone, from the current one down to zone 0, whose left edge
        // x has reached. That zone gives the left and top limits; the current zone always gives
        // the right and bottom.
        while (c > 0 && x < z[c]) {
            c -= 10;
        }
        if (holder != null) {
            if ((holdMask & 1) != 0) {
                x = holder.originX >> 16;
            }
            if ((holdMask & 2) != 0) {
                y = holder.originY >> 16;
            }
        }
        x -= viewW >> 1;
        y -= viewH >> 1;
        if (phase != INTRO) {
            // Zone limits are applied first and map limits last, so the map edge wins when a zone
            // is smaller than the view.
            x = clamp(x, z[c], z[o + 2] - viewW);
            y = clamp(y, z[c + 1], z[o + 3] - viewH);
        }
        x = clamp(x, 0, (map.getCols() << 4) - viewW);
        y = clamp(y, 0, (map.getRows() << 4) - viewH);
        // In the intro the camera jumps straight to the target; in play it eases toward it.
        if (phase != INTRO) {
            x = follow(camX >> 16, x);
            y = follow(camY >> 16, y);
        }
        // The eased position is stored, so the next frame follows from where the view actually is.
        camX = x << 16;
        camY = y << 16;
        map.setScrollX(camX);
        map.setScrollY(camY);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(v, max));
    }

    // a quarter of the way each frame, at least a pixel
    private static int follow(int from, int to) {
        int d = to - from;
        // Examples: d = 10 gives +3, d = 3 gives +1, d = -1 gives -1. The step never passes the
        // target.
        return from + d / 4 + (d > 0 ? 1 : d < 0 ? -1 : 0);
    }

    /**
     * Both values are cut to whole px before subtracting, so an actor and the map scroll in the
     * same pixel steps.
     */
    static int toScreenX(int fx) { return (fx >> 16) - (camX >> 16); }
    static int toScreenY(int fy) { return (fy >> 16) - (camY >> 16); }
    int getScreenOffsetX() { return 0; }
    int getScreenOffsetY() { return BAR; }

    boolean isOnScreen(Actor a) {
        int x = toScreenX(a.originX) + a.getBoxX();
        int y = toScreenY(a.originY) + a.getBoxY();
        // The view counts as extended by 16 px on every side.
        return x + a.getBoxWidth() >= -16 && x <= viewW + 16 && y + a.getBoxHeight() >= -16 && y <= viewH + 16;
    }

    // === World ===

    AnimatedTileMap getMap() { return map; }
    int getStepIndex() { return step; }
    /**
     * fy >> 20 is the 16 px row. A row at or past the map's last row is below the level.
     */
    boolean isBelowLevel(int fy) { return (fy >> 20) >= map.getRows(); }
    boolean isGravityOff() { return false; }     // no level turns gravity off
    /**
     * Bonus mode always plays kind -5, whatever the level table says.
     */
    int getPlayerKind() { return engine.isBonusMode() ? -5 : getLevelPlayerKind(level); }
    long getElapsedTime() { return elapsed; }

    // === Actor pools ===

    Enemy2 getPlayer() { return player; }
    Enemy2[] getEnemies() { return enemies; }
    Enemy[] getBullets() { return bullets; }

    // both pools as one: characters first, then the rest
    private Actor at(int i) {
        // Index 0..15 is a character slot; 16..79 is object slot i - 16.
        return i < enemies.length ? (Actor) enemies[i] : bullets[i - enemies.length];
    }

    Enemy2 findEnemyKind(int kind) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive() && enemies[i].getState() == kind) {
                return enemies[i];
            }
        }
        return null;
    }

    // the n-th live object of a kind, in pool order
    Enemy findSpriteByKind(int kind, int n) {
        for (int i = 0; i < bullets.length; i++) {
            // n counts down only on matching live objects, so n = 0 returns the first match.
            if (bullets[i].isActive() && bullets[i].getState() == kind && n-- == 0) {
                return bullets[i];
            }
        }
        return null;
    }

    int countOfKind(int kind) {
        int n = 0;
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i].isActive() && bullets[i].getState() == kind) {
                n++;
            }
        }
        return n;
    }

    // === Spawning ===

    // Fields that outlive Actor.reset() are written before setKind/initState reads them.
    private static void place(Actor a, int x, int y, int value, int trigger, int path) {
        a.originX = x;
        a.originY = y;
        a.velX = a.velY = 0;
        a.value = value;
        a.trigger = trigger;
        a.path = path;
    }

    /** A character (Actor.isCharacterKind) goes to a free Enemy2 slot, anything else to a free Enemy slot. */
    Actor spawnSprite(int kind, int x, int y, int value, int trigger, int path) {
        if (Actor.isCharacterKind(kind)) {
            for (int i = 1; i < enemies.length; i++) {
                Enemy2 e = enemies[i];
                if (!e.isActive()) {
                    place(e, x, y, value, trigger, path);
                    e.initState(kind);
                    // initState() may leave the slot inactive for a kind it refuses. The slot then
                    // stays free and null is returned.
                    return e.isActive() ? e : null;
                }
            }
            return null;
        }
        int slot = spawn(kind, x, y, value, trigger, path);
        return slot < 0 ? null : bullets[slot];
    }

    private int spawn(int kind, int x, int y, int value, int trigger, int path) {
        for (int i = 0; i < bullets.length; i++) {
            Enemy b = bullets[i];
            if (!b.isActive()) {
                place(b, x, y, value, trigger, path);
                b.setKind(kind);
                if (!b.isActive()) {
                    // setKind() may refuse the kind. The slot stays free and no index is returned.
                    return -1;
                }
                b.setTrigger(trigger);        // after setKind: untriggered traps start their cycle
                return i;
            }
        }
        return -1;
    }

    /**
     * Effects carry value 0, no trigger (-1) and no path (-1).
     */
    int spawnEffect(int kind, int x, int y) { return spawn(kind, x, y, 0, -1, -1); }

    /** A destroyed object: its animation seq plays once where it stood, and it falls apart. */
    void spawnRemains(Enemy source, int seq, int zero) {
        // With a full pool the remains are skipped, but the source is still removed.
        int slot = spawnEffect(-6, source.originX, source.originY);
        if (slot >= 0) {
            bullets[slot].cell.play(seq, true, false);
        }
        removeSprite(source);
    }

    /** A broken object leaves Actor.debrisCount(kind) debris of Actor.debrisKind(kind); the caller ends the object. */
    void removeSprite(Enemy e) {
        int kind = Actor.debrisKind(e.getState());
        // Debris kind -128 means the object leaves no debris.
        for (int n = kind == -128 ? 0 : Actor.debrisCount(e.getState()); n > 0; n--) {
            spawnEffect(kind, e.originX, e.originY);
        }
        unlinkSprite(e);
    }

    void linkSprite(Enemy e) {
        linked.addElement(e);
    }

    void unlinkSprite(Enemy e) {
        linked.removeElement(e);
        if (e == hanging) {
            hanging = null;
            // Removing the object the player hangs on also releases the player's hold.
            player.releaseHold();
        }
    }

    // === Hits ===

    /** Every live actor but the source that accepts the mask and overlaps the box (px) is hit; the source hears it once. */
    void notifyHit(int[] box, int mask, int damage, Actor source) {
        int x = box[0];
        int y = box[1];
        int w = box[2];
        int h = box[3];
        boolean hit = false;
        // Box edges are inclusive. Boxes that only touch count as a hit: target x 10 w 5 meets a
        // box at x 15.
        for (int i = enemies.length + bullets.length - 1; i >= 0; i--) {
            Actor t = at(i);
            if (t != source && t.isActive() && t.isEnabled() && t.acceptsHit(mask)) {
                int tx = (t.originX >> 16) + t.getBoxX();
                int ty = (t.originY >> 16) + t.getBoxY();
                if (tx <= x + w && x <= tx + t.getBoxWidth() && ty <= y + h && y <= ty + t.getBoxHeight()) {
                    t.onCollide(damage, source);
                    hit = true;
                }
            }
        }
        // onHitLanded() runs once per call, however many actors were hit.
        if (hit) {
            source.onHitLanded();
        }
    }


    // === Trigger regions and the holder ===

    /** Whether the actor's origin is inside trigger region (item) i: x, y, w, h px. */
    boolean isInTrigger(Enemy2 a, int i) {
        short[] it = map.getItems();
        // A trigger item is 7 shorts, of which [0..3] are x, y, w, h px. The right and bottom
        // edges are outside.
        int o = i * 7;
        int x = a.originX >> 16;
        int y = a.originY >> 16;
        return x >= it[o] && x < it[o] + it[o + 2] && y >= it[o + 1] && y < it[o + 1] + it[o + 3];
    }

    /** The holder zone 95/96/97 holds the camera on itself: mask 1 = x, 2 = y. */
    void setHolder(Actor a, int mask) {
        holder = a;
        holdMask = mask;
    }

    Actor getHolder() { return holder; }

    // === Bosses ===

    void setBossFight(boolean on) { bossFight = on; }
    void setBoss(Enemy2 b, int type) { boss = b; }

    /** A boss 20/26 beaten before its last phase: the next zone is its next phase. */
    void nextBossPhase() {
        // step never passes the last zone. The boss restarts at full energy, in place and with the
        // same facing.
        if (step < map.getEntityCount() - 1) {
            step++;
        }
        boss.reset(boss.originX, boss.originY, boss.getMaxEnergy(), boss.getFacing());
    }

    // === Found / total ===

    void awardPickup() { found++; }
    void applyBonus() { }                        // the health pickup counts to nothing
    void addBonus(int value) { found += value; }
}
