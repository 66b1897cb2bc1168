import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds, one player at a time, and the sound and vibrate settings. The host may not
 * play a sound at all (a format it lacks, or no audio line): then there is no player and play,
 * playEffect, pause and stop do nothing. The game thread and the host's event thread both call
 * it, one at a time.
 */
public final class SoundPlayer {

	/**
	 * settings[0] 1 is sound on, settings[1] 1 is vibrate on.
	 */
	public byte[] settings = {1, 1};
	private MinerCanvas canvas;
	private Player player;

	public SoundPlayer(MinerCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Makes the sound at path the one to play next, closing the one before. id names the sound
	 * for the caller (4 the rolling trolley, 5 the fall); the content type comes from the file's
	 * ending.
	 */
	public synchronized void load(String path, int id) {
		try {
			this.stop();
			this.player = Manager.createPlayer(this.canvas.getClass().getResourceAsStream(path),
											   path.endsWith(".wav") ? "audio/x-wav" : "audio/amr");
			if (this.player != null) {
				this.player.realize();
				this.player.prefetch();
			}
		} catch (Exception error) {
			this.player = null;
			error.printStackTrace();
		}
	}

	/**
	 * Starts the loaded sound looping, while sound is on.
	 */
	public synchronized void play() {
		if (this.player != null && this.settings[0] == 1) {
			try {
				this.player.setLoopCount(-1);
				this.player.start();
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
	}

	/**
	 * Plays the loaded sound once, while sound is on.
	 */
	public synchronized void playEffect() {
		if (this.player != null && this.settings[0] == 1) {
			try {
				this.player.start();
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
	}

	/**
	 * Stops the sound where it is.
	 */
	public synchronized void pause() {
		if (this.player != null) {
			try {
				this.player.stop();
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
	}

	/**
	 * Stops the sound for good: its player is closed, and the next sound is loaded anew.
	 */
	public synchronized void stop() {
		if (this.player != null) {
			this.player.close();
			this.player = null;
		}
	}
}
