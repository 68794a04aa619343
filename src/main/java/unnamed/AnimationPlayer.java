/*
 * Plays timed frame sequences stored in MapData and draws or queries the current frame through it.
 * play picks a sequence and starts it. advance, fed with elapsed time, moves to the next frame
 * once that frame's duration is exceeded, then either loops or stops on the last frame. draw,
 * findMarker and findBox pass the current sequence and frame on to MapData, so they show whatever
 * state play and advance left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer {
    public MapData mapData;
    /**
     * -1 means no sequence is chosen yet; draw then draws nothing and getFrameCount returns 0.
     */
    public int sequence = -1;
    public int frame = 0;
    private int elapsed = 0;
    public boolean playing = false;
    private boolean looping = false;

    public AnimationPlayer(MapData mapData) {
        this.mapData = mapData;
    }

    public final void advance(int delta) {
        if (this.playing && this.mapData != null) {
            this.elapsed += delta;
            // Strictly greater, so a frame lasts until its duration is passed. With a duration of
            // 100, elapsed 90 and delta 30, elapsed becomes 120, then 20 carries over and the
            // frame advances. Only one frame moves per call, even if delta spans several
            // durations.
            if (this.elapsed > this.mapData.getFrameDuration(this.sequence, this.frame)) {
                this.elapsed -= this.mapData.getFrameDuration(this.sequence, this.frame);
                if (this.elapsed < 0) {
                    this.elapsed = 0;
                }
                this.frame++;
                if (this.frame >= this.mapData.frameDurations[this.sequence].length) {
                    if (this.looping) {
                        this.frame = 0;
                        return;
                    }
                    // A non-looping sequence stays on its last frame with playing cleared.
                    this.frame = this.mapData.frameDurations[this.sequence].length - 1;
                    this.playing = false;
                }
            }
        }
    }

    /**
     * Restart or a new sequence resets frame and elapsed time. Otherwise playback resumes where it
     * was, with elapsed kept, and an out-of-range frame is pulled back: past the end wraps to 0,
     * and a negative frame goes to the last frame.
     */
    public final void play(int sequence, boolean restart, boolean loop) {
        if (restart || this.sequence != sequence) {
            this.sequence = sequence;
            this.frame = 0;
            this.elapsed = 0;
        } else if (this.frame >= this.mapData.frameDurations[this.sequence].length) {
            this.frame = 0;
        } else if (this.frame < 0) {
            this.frame = this.mapData.frameDurations[this.sequence].length - 1;
        }
        this.playing = true;
        this.looping = loop;
    }

    public final void draw(Graphics graphics, int x, int y) {
        if (this.mapData == null) {
            return;
        }
        if (this.sequence >= 0) {
            this.mapData.drawLayout(graphics, this.sequence, this.frame, x, y);
        }
    }

    public final int getFrameCount() {
        if (this.sequence == -1) {
            return 0;
        }
        if (this.mapData == null) {
            return 0;
        }
        return this.mapData.frameDurations[this.sequence].length;
    }

    public final boolean findMarker(int[] coords, int index) {
        return this.mapData.findMarker(coords, this.sequence, this.frame, index);
    }

    public final boolean findBox(int[] coords) {
        return this.mapData.findBox(coords, this.sequence, this.frame);
    }
}
