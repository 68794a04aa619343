package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer {
    public MapData sprites;
    public int sequence = -1;
    public int frame = 0;
    private int elapsed = 0;
    public boolean playing = false;
    private boolean looping = false;

    public AnimationPlayer(MapData mapData) {
        this.sprites = mapData;
    }

    public final void advance(int delta) {
        if (this.playing && this.sprites != null) {
            this.elapsed += delta;
            if (this.elapsed > this.sprites.getAttribute(this.sequence, this.frame)) {
                this.elapsed -= this.sprites.getAttribute(this.sequence, this.frame);
                if (this.elapsed < 0) {
                    this.elapsed = 0;
                }
                this.frame++;
                if (this.frame >= this.sprites.attributes[this.sequence].length) {
                    if (this.looping) {
                        this.frame = 0;
                        return;
                    }
                    this.frame = this.sprites.attributes[this.sequence].length - 1;
                    this.playing = false;
                }
            }
        }
    }

    public final void play(int sequence, boolean restart, boolean loop) {
        if (restart || this.sequence != sequence) {
            this.sequence = sequence;
            this.frame = 0;
            this.elapsed = 0;
        } else if (this.frame >= this.sprites.attributes[this.sequence].length) {
            this.frame = 0;
        } else if (this.frame < 0) {
            this.frame = this.sprites.attributes[this.sequence].length - 1;
        }
        this.playing = true;
        this.looping = loop;
    }

    public final void draw(Graphics graphics, int x, int y) {
        if (this.sprites == null) {
            return;
        }
        if (this.sequence >= 0) {
            this.sprites.drawLayout(graphics, this.sequence, this.frame, x, y);
        }
    }

    public final int getFrameCount() {
        if (this.sequence == -1) {
            return 0;
        }
        if (this.sprites == null) {
            return 0;
        }
        return this.sprites.attributes[this.sequence].length;
    }

    public final boolean hitTest(int[] coords, int index) {
        return this.sprites.findMarker(coords, this.sequence, this.frame, index);
    }

    public final boolean hitTestCurrent(int[] coords) {
        return this.sprites.findBox(coords, this.sequence, this.frame);
    }
}
