package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
    // === State ===
    protected GameScreen stage;
    protected AnimationPlayer cell;
    protected static final int[] scratch = new int[4];
    protected boolean paused = false;
    protected short state = -128;
    protected int flags = 0;
    protected byte kind = 2;
    protected int originX;
    protected int originY;
    protected int left;
    protected int width;
    protected int right = -1;
    protected int height = -1;
    protected int layer = -1;
    private int group = -1;
    protected int top;
    protected int bottom;
    protected int frame;
    protected int index;
    protected int energy = 0;
    protected int damage = 0;
    protected int lastHit = -1;
    protected int spare;
    protected int hits = 0;
    protected boolean enabled;
    protected byte mode;
    protected byte delay;

    private static int fixedScale = FixedMath.div(65536, 5898240);

    protected Actor(MapData mapData) {
        this.stage = null;
        this.enabled = true;
        this.originX = this.originY = this.left = this.width = this.top = this.bottom = this.frame = this.index = this.mode = this.delay = 0;
        this.cell = new AnimationPlayer(mapData);
    }

    // === Core ===

    public final void reset() {
        this.paused = false;
        this.state = -128;
        this.lastHit = -1;
        this.enabled = false;
        this.top = this.bottom = this.frame = this.index = this.mode = this.delay = 0;
        if (this.stage.getActiveActor() == this) {
            this.stage.setActiveActor((Actor) null, 0);
        }
    }

    // === Accessors ===

    public final int getOriginX() { return this.originX; }
    public final int getOriginY() { return this.originY; }
    public final int getLeft() { return this.top; }
    public final int getTop() { return this.bottom; }
    public final int getRight() { return this.frame; }
    public final int getBottom() { return this.index; }
    public final int getGroup() { return this.group; }
    public final int getHits() { return this.energy; }
    public final int getDamage() { return this.damage; }
    public final int getState() { return this.state; }
    public final boolean hasFlag(int mask) { return (this.flags & mask) == mask; }
    public final int getLastHit() { return this.lastHit; }
    public final byte getKind() { return this.kind; }
    public final int getEnergy() { return this.hits; }

    public final boolean isPaused() { return this.paused; }
    public final boolean isEnabled() { return this.enabled; }
    public final AnimationPlayer getCell() { return this.cell; }

    // === Setters ===

    public final void setStage(GameScreen s) { this.stage = s; }
    public final void setGroup(int g) { this.group = g; }
    public void setLayer(int i) { this.layer = i; }
    public final void setWidth(int i) { this.left = i; }
    public final void setHeight(int i) { this.width = i; }
    public final void setVelocityX(int v) { setWidth(v); }
    public final void setVelocityY(int v) { setHeight(v); }
    public final void setFrame(int i) { this.right = i; }
    public final void setIndex(int i) { this.height = i; }
    public final void setMode(int i) { this.hits = i; }
    public final void setEnabled(boolean v) { this.enabled = v; }
    public final void setKind(byte v) { this.kind = v; }
    public final void setOriginX(int v) { this.originX = v; }
    public void setOriginY(int v) { this.originY = v; }

    public final void setBounds(int a, int c2, int d2, int d3) {
        this.top = a;
        this.bottom = c2;
        this.frame = d2;
        this.index = d3;
    }

    // === Relative position ===

    protected final int getDeltaX() { return this.stage.getPlayer().originX - this.originX; }
    protected final int getDeltaY() { return this.stage.getPlayer().originY - this.originY; }

    // === Shadow rendering ===

    // Coordinates are 16.16 fixed point; the shadow shrinks with the distance to the ground below.
    protected final void drawShadow(Graphics g, int x, int w, int y) {
        int cx = x + (w >> 1);
        GameScreen gs = this.stage;
        MonkeyGameCanvas canvas = MonkeyGameCanvas.getInstance();
        MapData mapData = canvas.getTileSet();
        AnimatedTileMap tileMap = gs.getMap();
        int hit = tileMap.castRay(cx, y + 8519680, cx, y, 4);
        if (hit >= 0) {
            int hitY = AnimatedTileMap.toTileUnits(tileMap.cellRow(hit));
            int dist = hitY - y;
            int scaledW;
            int scaledH;
            if (dist < 5898240) {
                int scale = 65536 - FixedMath.mul(dist >> 1, fixedScale);
                scaledW = FixedMath.mul(w, scale);
                scaledH = FixedMath.mul(393216, scale);
            } else {
                scaledW = w >> 1;
                scaledH = 196608;
            }
            int sw = scaledW >> 16;
            int sh = scaledH >> 16;
            if (dist < 8192000) {
                int sx = gs.getScreenOffsetX() + GameScreen.toScreenX(cx);
                int sy = gs.getScreenOffsetY() + GameScreen.toScreenY(hitY);
                mapData.setPaletteColor(g, 19);
                g.fillArc(sx - (sw >> 1), sy - (sh >> 1), sw, sh, 0, 360);
            }
        }
    }

    // === Actor type classification (static) ===

    public static boolean isSolidId(int type) {
        return type == 20 || type == 22 || type == 25 || type == 26
            || type == -1 || type == -2 || type == -5
            || type == 6 || type == 7 || type == 8
            || type == 12 || type == 13 || type == 14
            || type == 15 || type == 16 || type == 17;
    }

    public static boolean isPassable(int type) {
        return type != 22 && type != 25 && type != 26 && type != 20;
    }

    public static boolean isHazard(int type) {
        return type == 26 || type == 20;
    }

    public static boolean isSpecial(int type) {
        return type == 143 || type == 144 || type == 178 || type == 179 || type == 222 || type == 223;
    }

    public static boolean isNotFlying(int type) {
        return type != 20 && type != 26;
    }

    public static byte kindOf(int type) {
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

    public static byte depthFor(int type) {
        return type == 87 ? (byte)8 : (byte)2;
    }

    // === Abstract methods (implemented by subclasses) ===

    public abstract void update(int dt);

    public abstract void draw(Graphics g);

    public abstract void drawOverlay(Graphics g);

    public abstract boolean isDone();

    public abstract boolean isAlive();

    public abstract boolean onKey(int key);

    public abstract void onCollide(int type, Actor other);

    public abstract int getPriority();

}
