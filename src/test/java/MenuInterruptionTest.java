import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Its own JVM, so the main menu is reached before any game.
 */
public class MenuInterruptionTest {

	@Test
	public void leavingTheScreenInTheMainMenuBeforeAnyGameShowsNoContinue() throws Exception {
		Emulator.toMenu();
		Emulator.leaveAndReturn();
		assertFalse(Emulator.canvas.menuVisible);
		// Where the Continue button, never placed, would stand
		Emulator.touch(70, 27);
		assertEquals(8, MinerCanvas.state);
	}
}
