/*
 * Checks, through the machine's audio lines, when the rolling trolley's sound plays: from past the
 * gate, paused with the game, stopped at the win, and not at all with sound off.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs with ALSA's null device as the audio line (see pom.xml), so the rolling trolley's WAV
 * really plays, silently.
 */
public class SoundTest {

	private MinerCanvas canvas;

	@Before
	public void soundOnInTheMainMenu() throws Exception {
		Emulator.toMenu();
		canvas = Emulator.canvas;
		// Sound is switched back on, since settings live on in this JVM across tests.
		canvas.sounds.settings[0] = 1;
	}

	/** Whether any audio line of the machine is playing. */
	private static boolean playing() {
		for (Mixer.Info mixer : AudioSystem.getMixerInfo()) {
			for (Line line : AudioSystem.getMixer(mixer).getSourceLines()) {
				if (line instanceof DataLine && ((DataLine) line).isRunning()) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void theRollingSoundPlaysFromTheGatePausesWithTheGameAndStopsWhenTheTrolleyHalts() throws Exception {
		Emulator.newGame();
		int col = canvas.cursorCol;
		// A straight column from gate to exit, with the exit on it, lets the trolley roll off and
		// win.
		for (int row = 0; row < 7; row++) {
			canvas.tiles[row][col] = 0;
		}
		canvas.targetCol = col;
		Emulator.touch(180, 320);
		// Right after the touch the trolley is still dropping, so nothing plays yet.
		assertFalse(playing());
		Emulator.waitFor("the rolling sound plays past the gate", 6000, SoundTest::playing);

		Emulator.touch(330, 30);
		assertFalse(playing());
		Emulator.touch(canvas.continueButton);
		Emulator.touch(180, 320);
		Emulator.waitFor("the rolling sound plays again", 2000, SoundTest::playing);

		Emulator.waitFor("the trolley reaches the exit cell", 40000, () -> canvas.trolleyRow == 6);
		// Still playing on the exit cell; only the halt past it stops the sound.
		assertTrue(playing());
		Emulator.waitFor("the trolley halts past the exit and wins", 8000, () -> MinerCanvas.state == 5);
		assertFalse(playing());
	}

	@Test
	public void withSoundOffNothingPlays() throws Exception {
		Emulator.touch(canvas.optionButton);
		// Flips sound off on the Options screen.
		Emulator.touch(180, 380);
		Emulator.touch(330, 30);
		Emulator.newGame();
		Emulator.touch(180, 320);
		Emulator.waitFor("the trolley lands", 8000, () -> canvas.trolleyRow == 0);
		assertFalse(playing());
	}
}
