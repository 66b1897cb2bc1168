import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * A 360 x 720 touch screen: the game's 360 x 640 area is drawn 40 px down, and a touch takes the
 * button or cell drawn under it.
 */
public class TallScreenTest {

	@Test
	public void touchesHitTheButtonsAndCellsWhereTheyAreDrawn() throws Exception {
		MinerCanvas canvas = Emulator.start(360, 720);
		Emulator.toMenu();
		assertEquals(40, MinerCanvas.offsetY);
		// Near the bottom of New Game as drawn, which is Options 40 px higher.
		MenuItem newGame = canvas.newGameButton;
		Emulator.touch(newGame.x + newGame.width / 2, 40 + newGame.y + newGame.height - 5);
		Emulator.waitFor("a new level shows", 10000, () -> MinerCanvas.state == 2 && canvas.showingIntro);
		canvas.tiles[3] = new byte[] {0, 1, 2, 3, 4};
		Emulator.touch(180, 360);
		Emulator.touchCell(3, 0);
		Emulator.touchCell(3, 2);
		Emulator.waitFor("row 3 slides", 2000, () -> Arrays.equals(new byte[] {1, 2, 0, 3, 4}, canvas.tiles[3]));
	}
}
