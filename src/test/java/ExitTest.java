/*
 * Touches Exit in the main menu and checks that the game thread was cleared and has ended, and
 * that the host no longer runs the MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void theExitButtonEndsTheMidlet() throws Exception {
		Emulator.toMenu();
		// Kept before the touch, since destroyApp sets this field to null.
		Thread gameThread = Emulator.canvas.gameThread;
		Emulator.touch(Emulator.canvas.exitButton);
		assertNull(Emulator.canvas.gameThread);
		gameThread.join(1000);
		assertFalse(gameThread.isAlive());
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GoldMinerMidlet);
	}
}
