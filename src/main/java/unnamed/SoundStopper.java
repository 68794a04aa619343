/*
 * A thread that calls stop on one SoundPlayer slot's player and ignores any exception, so
 * stopSound need not wait.
 */
package unnamed;

final class SoundStopper extends Thread {
    private final int index;
    private final SoundPlayer owner;

    SoundStopper(SoundPlayer owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    public final void run() {
        try {
            this.owner.players[this.index].stop();
        } catch (Exception e) {
        }
    }
}
