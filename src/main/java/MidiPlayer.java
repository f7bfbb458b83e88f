import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/** Wraps a player used to play Midi files. */
final public class MidiPlayer implements PlayerListener {

    /** The player that triggers the playback */
    private Player player;
    /** Indicates whether this object listens to the player to loop the track */
    private boolean listening = false;
    /** Indicates the MIDI file that was most recently played */
    private int currentTrack = -1;
    /** Whether or not MIDI sounds should be suppressed. By default, sound is
     * not muted */
    private static boolean effectsMuted = false;
    /** Whether or not MIDI music should be suppressed. By default, music is
     * not muted */
    public static boolean musicMuted = false;	

    /** Default constructor. */
    public MidiPlayer() {
    }
    /** Turns MIDI music on and off
     * @param mute  If true, mutes MIDI playback
     */
    final void setMusicMuted(final boolean mute) {
        // The flag is static, so muting here applies to every MidiPlayer instance.
        musicMuted = mute;
        if (mute) {
            stopPlayback();
        }
    }
    final void setEffectsMuted(final boolean mute) {
		effectsMuted = mute;
        if (mute) {
            stopPlayback();
        }
    }
    /** Attempts to play the most recently played MIDI file. If playback is
     * muted or no MIDI file has been selected, nothing happens. */
    private void startPlayback() {
        // A currentTrack of -1 means stopPlayback ran and player is null. Exceptions from start
        // are only printed, so a track that failed to load stays silent.
        if (effectsMuted || musicMuted || currentTrack == -1) {
            return;
        }
        try{
			player.start();
		} catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Stops any current playback and plays the MIDI file indicated by
     * <code>index</code>.
     * @param   index   An integer indicating which MIDI file to play.
	 * @param   loop	Not used; the track is played once
     */
    final void playTrack(final int index,final boolean loop) {
		// While muted, the requested index is not recorded, so unmuting plays nothing until the
		// next playTrack call.
		if (effectsMuted || musicMuted){
			return;
		}

        // A new player is built only when the index changes; asking for the same track again
        // reuses the existing player.
        if (currentTrack != index) 
        {
            InputStream midiStream = null;
            // stopPlayback resets currentTrack to -1, so the new index must be stored after it.
            stopPlayback();
            currentTrack = index;
            // For example, index 3 loads "/audio/3.mid".
            String filename = "/audio/" + String.valueOf(currentTrack) + ".mid";

            try {

                midiStream = getClass().getResourceAsStream(filename);
                player = Manager.createPlayer(midiStream, "audio/midi");
                listening = false;

                if (listening) {
                    player.addPlayerListener(this);
                }
                player.realize();
                player.prefetch();
                // The stream is closed only after realize and prefetch have run on it.
                midiStream.close();
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (midiStream != null) {
                        midiStream.close();
                    }
                } catch (Exception closeError) {
                }
            }
        }
        currentTrack = index;
		listening = false;
        startPlayback();
    }
    /**
     * Called when a change occurs in the music player. If looping is "on,"
     * the playback is restarted each time it ends.
     * @param player    The Player that was involved with the PlayerEvent
     * @param event     The name of the event that was fired
     * @param eventData Additional data (unused)
     */
    final public void playerUpdate(final Player player, final String event,
            final Object eventData) {
        if (listening && event == PlayerListener.END_OF_MEDIA) {
            startPlayback();
        }
    }
    /** Stops all MIDI playback. Implicitly called by playTrack(),
     * setMusicMuted() and setEffectsMuted() */
    private void stopPlayback() {
        if (player != null) {
            try {
                if (listening) {
                    player.removePlayerListener(this);
                }
                // Each check reads the state again, so a started player steps down through stop,
                // deallocate and close in a single call.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
                if (player.getState() == Player.REALIZED
                        || player.getState() == Player.UNREALIZED) {
                    player.close();
                }
                // Reached only when no call above threw; after an exception the old player and
                // track index are kept.
                player = null;
                currentTrack = -1;
                listening = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
