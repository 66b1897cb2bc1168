/*
 * Drives the menu screens by touch, each test starting from the main menu (state 8). Tests open
 * Options (9), Help (10), About (11) or a game (2), then check the state and the colours drawn at
 * set points against the first pixel of the expected resource image. The top-right icon at (330,
 * 30) leads back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

	private MinerCanvas canvas;

	@Before
	public void toMainMenu() throws Exception {
		Emulator.toMenu();
		canvas = Emulator.canvas;
	}

	@Test
	public void optionsFlipSoundAndVibrateAndShowEach() throws Exception {
		Emulator.touch(canvas.optionButton);
		assertEquals(9, MinerCanvas.state);
		// Kept to compare after two flips bring sound back on, since the on image is not named
		// here.
		int soundOn = Emulator.colourAt(180, 380);
		Emulator.touch(180, 380);
		assertEquals(0, canvas.sounds.settings[0]);
		assertEquals(Emulator.colourOf("/res/soundoff1.png"), Emulator.colourAt(180, 380));
		Emulator.touch(180, 432);
		assertEquals(0, canvas.sounds.settings[1]);
		assertEquals(Emulator.colourOf("/res/vibrateoff1.png"), Emulator.colourAt(180, 432));
		Emulator.touch(180, 380);
		Emulator.touch(180, 432);
		assertEquals(1, canvas.sounds.settings[0]);
		assertEquals(1, canvas.sounds.settings[1]);
		assertEquals(soundOn, Emulator.colourAt(180, 380));
		Emulator.touch(330, 30);
		assertEquals(8, MinerCanvas.state);
	}

	@Test
	public void helpWrapsItsTextInItsBoxAboutShowsTheVersionAndTheLogoAndEachGoesBack() throws Exception {
		int font = Emulator.colourOf("/res/font0.png");
		Emulator.touch(canvas.helpButton);
		assertEquals(10, MinerCanvas.state);
		// "INSTRUCTION", a blank line, then the instruction wrapped over the lines below, 27 px apart
		assertEquals(font, Emulator.colourAt(30, 267 + 10));
		assertNotEquals(font, Emulator.colourAt(30, 267 + 27 + 10));
		for (int line = 2; line < 6; line++) {
			assertEquals("line " + line, font, Emulator.colourAt(30, 267 + 27 * line + 10));
		}
		Emulator.touch(330, 30);
		assertEquals(8, MinerCanvas.state);

		Emulator.touch(canvas.aboutButton);
		assertEquals(11, MinerCanvas.state);
		assertEquals(font, Emulator.colourAt(180, 280 + 10));
		assertEquals(font, Emulator.colourAt(180, 280 + 27 + 10));
		assertEquals(Emulator.colourOf("/res/aboutLogo.png"), Emulator.colourAt(180, 640 - 260 + 50));
		Emulator.touch(330, 30);
		assertEquals(8, MinerCanvas.state);
	}

	@Test
	public void thePauseIconOpensTheMenuWithContinueThatResumes() throws Exception {
		Emulator.newGame();
		// Dismisses the touch-to-start overlay, so the icon below pauses a running game.
		Emulator.touch(180, 320);
		assertFalse(canvas.showingIntro);
		Emulator.touch(330, 30);
		assertEquals(8, MinerCanvas.state);
		// Continue stands above New Game once a game is under way.
		assertTrue(canvas.continueButton.y < canvas.newGameButton.y);
		assertEquals(Emulator.colourOf("/res/continue0.png"), Emulator.colourAt(180, canvas.continueButton.y + 20));
		Emulator.touch(canvas.continueButton);
		assertEquals(2, MinerCanvas.state);
		// Continue returns to play with the touch overlay shown, and the next touch hides it.
		assertTrue(canvas.menuVisible);
		Emulator.touch(180, 320);
		assertFalse(canvas.menuVisible);
	}

	@Test
	public void theMarkFollowsTheFingerAndOnlyATouchBothStartingAndEndingOnAButtonSelectsIt() throws Exception {
		Emulator.press(180, canvas.newGameButton.y + 20);
		assertEquals(Emulator.colourOf("/res/new1.png"), Emulator.colourAt(180, canvas.newGameButton.y + 20));
		// Released off the button, so the mark is cleared and nothing is selected.
		Emulator.release(20, 20);
		assertEquals(8, MinerCanvas.state);
		assertEquals(Emulator.colourOf("/res/new0.png"), Emulator.colourAt(180, canvas.newGameButton.y + 20));

		// A touch that only ends on a button selects nothing either.
		Emulator.press(20, 20);
		Emulator.release(180, canvas.optionButton.y + 20);
		assertEquals(8, MinerCanvas.state);

		Emulator.press(180, canvas.newGameButton.y + 20);
		// The drag moves the mark from New Game to Options, so the release there selects Options.
		Emulator.drag(180, canvas.optionButton.y + 20);
		Emulator.release(180, canvas.optionButton.y + 20);
		assertEquals(9, MinerCanvas.state);
	}
}
