import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer implements Runnable {
    /** The volume (0-100). */
    public int volume = 99;

    /** The current track (-1 if none is playing). */
    public int currentTrack;

    /** Midi players. */
    public Player[] players;

    /** Volume controls. */
    public VolumeControl[] volumeControls;

    /** Paused track (-1 if none). */
    public int pausedTrack;

    /** Init the players and controls. */
    public MusicPlayer(String[] paths) {
        currentTrack = -1;
        pausedTrack = -1;
        int length = paths.length;
        players = new Player[length];
        volumeControls = new VolumeControl[players.length];
        for (int i = 0; i < players.length; i++) {
            try {
                // A failure leaves this slot's player and control null.
                players[i] = Manager.createPlayer(getClass().getResourceAsStream(paths[i]), "audio/midi");
                players[i].prefetch();
                players[i].realize();
                volumeControls[i] = (VolumeControl) ((Controllable) players[i]).getControl("VolumeControl");
            } catch (Exception e) {}
        }
    }

    /** Set the music volume and apply it. */
    public void setVolume(int v) {
        if (volume != v) {
            volume = v;
        }
        // Only the current track is changed; run applies the volume when a track starts.
        if (currentTrack != -1 && volumeControls[currentTrack] != null)
            volumeControls[currentTrack].setLevel(v);
    }

    /** Start playing a track, spawns a new thread. */
    public void play(int track, int volume) {
        // With volume 0 nothing starts, and currentTrack keeps its old value.
        if (this.volume == 0)
            return;
        // Clearing pausedTrack makes run restart the track from the beginning.
        pausedTrack = -1;
        currentTrack = track;
        (new Thread(this)).start();
    }

    /** Stops all players and starts the current track in a loop. */
    public void run() {
        try {
            // Every player is stopped first so only one track sounds; this runs on its own thread,
            // off the caller's.
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null)
                    players[i].stop();
            }
            players[currentTrack].realize();
            if (pausedTrack == -1) { // playing from the beginning
                players[currentTrack].setMediaTime(0);
            } else { // resuming playing a paused track
                pausedTrack = 0;
            }
            // A loop count of -1 repeats the track until stopped.
            players[currentTrack].setLoopCount(-1);
            if (volumeControls[currentTrack] != null)
                volumeControls[currentTrack].setLevel(volume);
            players[currentTrack].start();
        } catch (Exception e) {}
    }

    /** Stops the current track. */
    public void stop() {
        // Only a started track is recorded as paused; musicPlaying is cleared either way.
        if (currentTrack != -1 && players[currentTrack] != null && players[currentTrack].getState() == Player.STARTED)
            try {
                players[currentTrack].stop();
                pausedTrack = currentTrack;
            } catch (Exception e) {}
        Game.musicPlaying = false;
    }
}
