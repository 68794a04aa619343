/*
 * Keeps one MMAPI Player per sound slot listed in FixedTables. Each is loaded through
 * ResourceLoader with a MIME type chosen by soundTypes. loadSound creates and prefetches a player.
 * playSound starts it only when sound is enabled and no other sound is marked as playing.
 * stopSound stops a player on a SoundStopper thread. playingIndex is shared between the
 * synchronized methods and the playerUpdate listener, which clears it when playback ends or stops.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    /**
     * Indexed by the values in FixedTables.soundTypes.
     */
    private static final String[] MIME_TYPES = {"audio/amr", "audio/mpeg", "audio/vnd.qcelp", "audio/midi"};

    Player[] players;
    private int[] volumes;
    private boolean enabled = false;
    /**
     * -1 when nothing is playing; while set, playSound starts nothing else, so at most one sound
     * is started at a time.
     */
    private int playingIndex = -1;
    private ResourceLoader loader;

    public SoundPlayer(ResourceLoader resourceLoader) {
        this.loader = resourceLoader;
        this.volumes = new int[FixedTables.soundResourceIds.length];
        this.players = new Player[FixedTables.soundResourceIds.length];
    }

    public final synchronized void playerUpdate(Player player, String event, Object eventData) {
        new StringBuffer().append("sound event: ").append(event).toString();
        // Clearing the mark here lets the next playSound go ahead after a sound ends by itself.
        if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("stoppedAtTime")) {
            this.playingIndex = -1;
        }
    }

    /**
     * Returns true both on success and when there is nothing to do (index out of range or already
     * loaded), and false only when loading throws. The volume is kept for playSound.
     */
    public final boolean loadSound(int index, int volume) {
        new StringBuffer().append("loadSound(").append(index).append(")").toString();
        int status = 0;
        if (index < 0 || index >= this.players.length) {
            status = 1;
        } else if (this.players[index] != null) {
            status = 2;
        }
        if (status != 0) {
            new StringBuffer().append("loadSound(").append(index).append(") returned early: ").append(status).toString();
            return true;
        }
        new StringBuffer().append("loading... ").append(index).toString();
        InputStream stream = null;
        try {
            int resourceId = FixedTables.soundResourceIds[index];
            String mimeType = MIME_TYPES[FixedTables.soundTypes[index]];
            (new byte[7168])[7167] = 1;
            stream = this.loader.openStream(resourceId);
            System.gc();
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
            }
            this.players[index] = Manager.createPlayer(stream, mimeType);
            this.players[index].addPlayerListener(this);
            // Prefetching acquires the player's resources now, so start has less to do later.
            this.players[index].prefetch();
            this.volumes[index] = volume;
            MonkeyGameCanvas.collectAndWait();
            return true;
        } catch (Exception e) {
            // The slot is reset to null so a later loadSound can retry.
            this.players[index] = null;
            try { if (stream != null) stream.close(); } catch (Exception ignored) { }
            new StringBuffer().append("loadSound(").append(index).append(") failed").toString();
            e.toString();
            return false;
        }
    }

    public final void unloadSound(int index) {
        if (this.players == null) {
            return;
        }
        if (index < 0 || index >= this.players.length || this.players[index] == null) {
            return;
        }
        stopSound(index);
        if (this.players[index] == null) {
            return;
        }
        // Releases the player's resources, detaches this listener and closes it before the slot is
        // emptied.
        this.players[index].deallocate();
        this.players[index].removePlayerListener(this);
        this.players[index].close();
        this.players[index] = null;
        MonkeyGameCanvas.collectAndWait();
    }

    public final void unloadAll() {
        for (int i = 0; i < this.players.length; i++) {
            unloadSound(i);
        }
    }

    /**
     * Returns silently when sound is disabled or another sound is marked as playing; the busy
     * check comes before an invalid index is reported.
     */
    public final synchronized void playSound(int index) {
        new StringBuffer().append("playSound(").append(index).append(")").toString();
        int status = 0;
        if (!this.enabled) {
            return;
        }
        if (index < 0 || index >= this.players.length) {
            status = 4;
        } else if (this.players[index] == null) {
            status = 8;
        }
        if (this.playingIndex != -1) {
            return;
        }
        if (status != 0) {
            new StringBuffer().append("playSound(").append(index).append(") returned early: ").append(status).toString();
            return;
        }
        new StringBuffer().append("playing... ").append(index).toString();
        try {
            this.playingIndex = index;
            // The playing mark is set before start. A player already started is not restarted, and
            // otherwise its stored volume is applied just before starting.
            if (this.players[index].getState() != Player.STARTED) {
                VolumeControl volumeControl = (VolumeControl) this.players[index].getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(this.volumes[index]);
                }
                this.players[index].start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure, the slot is unloaded and reloaded with volume 99 instead of its stored
            // volume.
            this.playingIndex = -1;
            unloadSound(index);
            loadSound(index, 99);
        }
    }

    public final synchronized void stopSound(int index) {
        new StringBuffer().append("stopSound: ").append(index).toString();
        if (index < 0 || index >= this.players.length) {
            return;
        }
        if (this.players[index] == null) {
            return;
        }
        try {
            // Player.stop runs on a new thread, so this method returns without waiting for it
            // while the playing mark is cleared at once.
            new SoundStopper(this, index).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (index == this.playingIndex) {
            this.playingIndex = -1;
        }
    }

    public final synchronized void stopAll() {
        for (int i = 0; i < this.players.length; i++) {
            stopSound(i);
        }
        this.playingIndex = -1;
    }

    public final boolean isPlaying(int index) {
        if (index < 0 || index >= this.players.length || this.players[index] == null) {
            return false;
        }
        // Reads the player's real state, unlike playingIndex, which only tracks what was last
        // started.
        return this.players[index].getState() == Player.STARTED;
    }

    public final void setEnabled(boolean enabled) {
        // All sounds are stopped only when turning from enabled to disabled.
        if (this.enabled && !enabled) {
            stopAll();
        }
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }
}
