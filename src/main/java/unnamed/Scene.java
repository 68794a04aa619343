package unnamed;

import javax.microedition.lcdui.Graphics;

abstract class Scene {
    protected final MonkeyGameCanvas engine;
    protected int timer = 0;
    protected boolean finished = false;
    public int index;

    protected Scene(MonkeyGameCanvas game, int idx) {
        this.engine = game;
        this.index = idx;
        this.finished = false;
    }

    protected abstract void onStart();
    public abstract void onUpdate();
    public abstract void onEnd();
    public abstract void render(Graphics g);
    public abstract void onPointer(int x, int y);
    public abstract void onKeyPress(int key);

    public final boolean isFinished() { return this.finished; }

    public final void runStep() {
        MonkeyGameCanvas.collectAndWait();
        this.onStart();
        MonkeyGameCanvas.collectAndWait();
    }
}
