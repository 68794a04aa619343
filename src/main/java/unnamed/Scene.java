/*
 * Abstract base for one game screen, tied to the MonkeyGameCanvas it was built with and to an
 * index. Subclasses supply the start, pause, end, input, update and render hooks. start calls
 * onStart between two MonkeyGameCanvas.collectAndWait calls, and isFinished reports the protected
 * finished flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

abstract class Scene {
    protected final MonkeyGameCanvas engine;
    protected int loadProgress = 0;
    protected boolean finished = false;
    public int index;

    protected Scene(MonkeyGameCanvas game, int idx) {
        this.engine = game;
        this.index = idx;
        this.finished = false;
    }

    protected abstract void onStart();
    public abstract void onPause();
    public abstract void onEnd();
    public abstract void render(Graphics g);
    public abstract void onInput(int keys, int action);
    public abstract void update(int dt);

    public final boolean isFinished() { return this.finished; }

    public final void start() {
        MonkeyGameCanvas.collectAndWait();
        this.onStart();
        MonkeyGameCanvas.collectAndWait();
    }
}
