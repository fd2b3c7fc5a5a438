package Main;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** The background music: a looping MIDI tune from the jar, played at the volume it is set to. */
final class Music {

	private Player player;
	/** the volume in percent the music was last given; 0 while it is stopped */
	int level;

	final void setVolume(int percent) {
		level = percent;
		try {
			// The player is created only on the first nonzero volume, so a silent game never opens
			// the MIDI resource.
			if (player == null) {
				if (percent == 0) {
					return;
				}
				player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
				// A loop count of -1 plays the tune endlessly.
				player.setLoopCount(-1);
				player.realize();
			}
			// Zero stops the player and keeps it, so a later nonzero volume only restarts it.
			if (percent == 0) {
				player.stop();
			} else {
				((VolumeControl) player.getControl("VolumeControl")).setLevel(percent);
				player.start();
			}
		} catch (Exception e) {
			// no sound device: the game goes on without music
		}
	}
}
