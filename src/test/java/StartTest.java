/*
 * Starts the MIDlet in a fresh JVM and checks it opens on the logo (state 7), 360 wide, then
 * reaches the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

	@Test
	public void theMidletShowsTheLogoAndThenTheMainMenu() throws Exception {
		MinerCanvas canvas = Emulator.start();
		assertEquals(7, MinerCanvas.state);
		assertEquals(360, canvas.getWidth());
		Emulator.waitFor("the main menu shows", 6000, () -> MinerCanvas.state == 8);
		assertNotNull(canvas.newGameButton);
	}
}
