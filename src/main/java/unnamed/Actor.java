/*
 * Base for game objects on a GameScreen: each actor keeps an origin, velocity, hit box, energy,
 * flags and facing, and owns an AnimationPlayer built from the shared MapData. Subclasses supply
 * per-frame update, drawing and hit handling through the abstract methods. setStage must be called
 * before reset, getDeltaX, getDeltaY or drawShadow, since all of them read the stage. reset puts
 * the actor back out of play and releases the stage's holder slot if this actor held it. Static
 * helpers sort numeric type codes into groups.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
    // === State ===
    protected GameScreen stage;
    protected AnimationPlayer cell;
    /**
     * One four-element buffer shared by every Actor instance and subclass, so its contents are
     * only valid until another actor writes it.
     */
    protected static final int[] scratch = new int[4];
    protected boolean active = false;
    /**
     * -128 marks no state; reset restores it.
     */
    protected short state = -128;
    protected int flags = 0;
    protected byte facing = 2;
    protected int originX;
    protected int originY;
    protected int velX;
    protected int velY;
    /**
     * Each of these three starts at -1 until set through setFrame, setPath or setTrigger.
     */
    protected int right = -1;
    protected int path = -1;
    protected int trigger = -1;
    private int group = -1;
    protected int boxX;
    protected int boxY;
    protected int boxWidth;
    protected int boxHeight;
    protected int energy = 0;
    protected int maxEnergy = 0;
    protected int lastHit = -1;
    protected int spare;
    protected int value = 0;
    protected boolean enabled;
    protected byte hurtMask;
    protected byte attackMask;

    /**
     * Computed once for the class; drawShadow multiplies half the ground distance by it to shrink
     * the shadow.
     */
    private static int fixedScale = FixedMath.div(65536, 5898240);

    /**
     * Starts enabled but not active and with no stage. The AnimationPlayer is created here, so
     * each actor has its own player tied to the given MapData.
     */
    protected Actor(MapData mapData) {
        this.stage = null;
        this.enabled = true;
        this.originX = this.originY = this.velX = this.velY = this.boxX = this.boxY = this.boxWidth = this.boxHeight = this.hurtMask = this.attackMask = 0;
        this.cell = new AnimationPlayer(mapData);
    }

    // === Core ===

    public final void reset() {
        // Clears activity, state, hit record and box, but leaves position, velocity, energy and
        // flags as they were. enabled ends false here, while the constructor leaves it true.
        this.active = false;
        this.state = -128;
        this.lastHit = -1;
        this.enabled = false;
        this.boxX = this.boxY = this.boxWidth = this.boxHeight = this.hurtMask = this.attackMask = 0;
        // Needs the stage to be set. The holder is dropped only when it is this actor, so another
        // actor's hold survives.
        if (this.stage.getHolder() == this) {
            this.stage.setHolder(null, 0);
        }
    }

    // === Accessors ===

    public final int getOriginX() { return this.originX; }
    public final int getOriginY() { return this.originY; }
    public final int getBoxX() { return this.boxX; }
    public final int getBoxY() { return this.boxY; }
    public final int getBoxWidth() { return this.boxWidth; }
    public final int getBoxHeight() { return this.boxHeight; }
    public final int getGroup() { return this.group; }
    public final int getEnergy() { return this.energy; }
    public final int getMaxEnergy() { return this.maxEnergy; }
    public final int getState() { return this.state; }
    /**
     * True only when every bit of mask is set, so a mask of 0 returns true.
     */
    public final boolean hasFlag(int mask) { return (this.flags & mask) == mask; }
    public final int getLastHit() { return this.lastHit; }
    public final byte getFacing() { return this.facing; }
    public final int getValue() { return this.value; }

    public final boolean isActive() { return this.active; }
    public final boolean isEnabled() { return this.enabled; }
    public final AnimationPlayer getCell() { return this.cell; }

    // === Setters ===

    public final void setStage(GameScreen s) { this.stage = s; }
    public final void setGroup(int g) { this.group = g; }
    public void setTrigger(int i) { this.trigger = i; }
    public final void setVelocityX(int v) { this.velX = v; }
    public final void setVelocityY(int v) { this.velY = v; }
    public final void setFrame(int i) { this.right = i; }
    public final void setPath(int i) { this.path = i; }
    public final void setValue(int i) { this.value = i; }
    public final void setEnabled(boolean v) { this.enabled = v; }
    public final void setFacing(byte v) { this.facing = v; }
    public final void setOriginX(int v) { this.originX = v; }
    public void setOriginY(int v) { this.originY = v; }

    public final void setBounds(int x, int y, int w, int h) {
        this.boxX = x;
        this.boxY = y;
        this.boxWidth = w;
        this.boxHeight = h;
    }

    // === Relative position ===

    protected final int getDeltaX() { return this.stage.getPlayer().originX - this.originX; }
    /**
     * Like getDeltaX above, the result is the player's origin minus this actor's, so a positive
     * value means the player lies at the greater coordinate.
     */
    protected final int getDeltaY() { return this.stage.getPlayer().originY - this.originY; }

    // === Shadow rendering ===

    // Coordinates are 16.16 fixed point; the shadow shrinks with the distance to the ground below.
    protected final void drawShadow(Graphics g, int x, int w, int y) {
        int cx = x + (w >> 1);
        GameScreen gs = this.stage;
        MonkeyGameCanvas canvas = MonkeyGameCanvas.getInstance();
        MapData mapData = canvas.getTileSet();
        AnimatedTileMap tileMap = gs.getMap();
        // Casts at column cx between y + 8519680 and y. A negative result means no cell was hit
        // and nothing is drawn. Otherwise hit is a cell whose row, turned back into fixed point,
        // gives the ground height hitY.
        int hit = tileMap.castRay(cx, y + 8519680, cx, y, 4);
        if (hit >= 0) {
            int hitY = AnimatedTileMap.tileToFixed(tileMap.cellRow(hit));
            int dist = hitY - y;
            int scaledW;
            int scaledH;
            // Near the ground the scale is 65536 (1.0) minus half of dist times fixedScale. At
            // dist 0 the shadow is w wide and 393216 (6 pixels) high. From 5898240 on it stays at
            // half width and 196608 (3 pixels) high.
            if (dist < 5898240) {
                int scale = 65536 - FixedMath.mul(dist >> 1, fixedScale);
                scaledW = FixedMath.mul(w, scale);
                scaledH = FixedMath.mul(393216, scale);
            } else {
                scaledW = w >> 1;
                scaledH = 196608;
            }
            // Shifting right by 16 drops the fraction, leaving whole pixels.
            int sw = scaledW >> 16;
            int sh = scaledH >> 16;
            // The shadow is drawn only when the ground lies less than 8192000 below y. Beyond that
            // nothing is drawn, even though the size was computed.
            if (dist < 8192000) {
                // The ellipse is centred on the screen position of (cx, hitY) and filled in
                // palette colour 19.
                int sx = gs.getScreenOffsetX() + GameScreen.toScreenX(cx);
                int sy = gs.getScreenOffsetY() + GameScreen.toScreenY(hitY);
                mapData.setPaletteColor(g, 19);
                g.fillArc(sx - (sw >> 1), sy - (sh >> 1), sw, sh, 0, 360);
            }
        }
    }

    // === Actor type classification (static) ===

    public static boolean isCharacterKind(int type) {
        // The codes listed here include all four that isBlocking excludes: 20, 22, 25 and 26.
        return type == 20 || type == 22 || type == 25 || type == 26
            || type == -1 || type == -2 || type == -5
            || type == 6 || type == 7 || type == 8
            || type == 12 || type == 13 || type == 14
            || type == 15 || type == 16 || type == 17;
    }

    public static boolean isBlocking(int type) {
        // False only for 20, 22, 25 and 26. Every other code, including ones listed nowhere else,
        // counts as blocking.
        return type != 22 && type != 25 && type != 26 && type != 20;
    }

    public static boolean isPhasedBoss(int type) {
        // Both codes are also in isCharacterKind and are non-blocking.
        return type == 26 || type == 20;
    }

    public static boolean isThrowAnim(int type) {
        return type == 143 || type == 144 || type == 178 || type == 179 || type == 222 || type == 223;
    }

    public static byte debrisKind(int type) {
        // Maps a type to another type code. Any type not listed gives -128.
        switch (type) {
            case -21: case -20: return -27;
            case 2: return -25;
            case -8: case -7:
            case 27: case 28: case 29:
            case 76: case 77: case 78: case 79: case 80:
            case 81: case 82: case 83: case 84: case 85: return -26;
            case 75: case 89: case 90: case 91: return -23;
            case 87: return -19;
            default: return -128;
        }
    }

    public static byte debrisCount(int type) {
        // Gives 8 for type 87 and 2 for every other type, including those for which debrisKind
        // gives -128.
        return type == 87 ? (byte)8 : (byte)2;
    }

    // === Abstract methods (implemented by subclasses) ===

    public abstract void update(int dt);

    public abstract void draw(Graphics g);

    public abstract void drawOverlay(Graphics g);

    public abstract boolean isDone();

    public abstract boolean isDying();

    public abstract boolean acceptsHit(int mask);

    public abstract void onCollide(int damage, Actor source);

    public abstract int onHitLanded();

}
