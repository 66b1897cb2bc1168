import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

import org.junit.Before;
import org.junit.Test;

/**
 * Play, by touches on a 7 x 5 board of 71 px cells from (3, 78). The trolley drops in over the
 * entry column, cursorCol; a test lays its own short track there.
 */
public class PlayTest {

	private MinerCanvas canvas;
	private int col;

	@Before
	public void newLevel() throws Exception {
		Emulator.toMenu();
		canvas = Emulator.canvas;
		Emulator.newGame();
		col = canvas.cursorCol;
	}

	/** Dismisses the touch-to-start overlay: the trolley starts dropping. */
	private static void go() throws Exception {
		Emulator.touch(180, 320);
	}

	private void slide(int fromRow, int fromCol, int toRow, int toCol) throws Exception {
		Emulator.touchCell(fromRow, fromCol);
		Emulator.touchCell(toRow, toCol);
	}

	private void waitForRow(int row, byte... tiles) throws Exception {
		waitForSlide("row " + row + " is " + Arrays.toString(tiles), () -> Arrays.equals(tiles, canvas.tiles[row]));
	}

	/**
	 * A slide ends a frame after its tiles change, and a touch before that is ignored: so this
	 * waits out two frames more.
	 */
	private static void waitForSlide(String tiles, BooleanSupplier slid) throws Exception {
		Emulator.waitFor(tiles, 2000, slid);
		int frame = MinerCanvas.frameCount;
		Emulator.waitFor("the slide ends", 2000, () -> MinerCanvas.frameCount > frame + 1);
	}

	private byte[] column(int col) {
		byte[] column = new byte[7];
		for (int row = 0; row < 7; row++) {
			column[row] = canvas.tiles[row][col];
		}
		return column;
	}

	private static byte[][] copy(byte[][] tiles) {
		byte[][] copy = new byte[tiles.length][];
		for (int row = 0; row < tiles.length; row++) {
			copy[row] = tiles[row].clone();
		}
		return copy;
	}

	@Test
	public void aNewLevelKeepsAPathOf10To28CellsNewInLengthShufflesTheBoardAndWaitsForATouch() throws Exception {
		int previous = -1;
		for (int level = 0; level < 6; level++) {
			assertTrue("path length " + canvas.pathLength, canvas.pathLength >= 10 && canvas.pathLength <= 28);
			assertNotEquals(previous, canvas.pathLength);
			previous = canvas.pathLength;
			assertEquals(0, canvas.cursorRow);
			assertEquals(6, canvas.targetRow);
			byte start = canvas.tiles[0][canvas.cursorCol];
			assertTrue("the start cell keeps a piece open to the gate: " + start, start == 0 || start == 3 || start == 4);
			for (byte[] row : canvas.tiles) {
				for (byte tile : row) {
					assertTrue(tile >= 0 && tile <= 5);
				}
			}
			assertArrayEquals(canvas.savedTiles, canvas.tiles);
			assertTrue(canvas.showingIntro);
			Emulator.touch(330, 30);
			Emulator.newGame();
		}
		go();
		assertFalse(canvas.showingIntro);
	}

	@Test
	public void theTrolleyDropsThroughTheGateOntoTheStartCellAndFollowsConnectedRails() throws Exception {
		try {
			AudioSystem.getLine(new DataLine.Info(Clip.class, new AudioFormat(8000f, 16, 1, true, false)));
			fail("these tests run with no audio line, so the gate's sound cannot load");
		} catch (IllegalArgumentException expected) {
		}
		// Down into row 1, then a curve to the side and a straight piece there.
		int side = col < 4 ? 1 : -1;
		canvas.tiles[0][col] = 0;
		canvas.tiles[1][col] = (byte) (side == 1 ? 4 : 3);
		canvas.tiles[1][col + side] = 1;
		go();
		Emulator.waitFor("the trolley lands on the start cell", 8000, () -> canvas.trolleyRow == 0);
		assertEquals(col, canvas.trolleyCol);
		Emulator.waitFor("the trolley rolls down", 5000, () -> canvas.trolleyRow == 1);
		assertEquals(col, canvas.trolleyCol);
		Emulator.waitFor("the trolley takes the curve", 4000, () -> canvas.trolleyCol == col + side);
		assertEquals(1, canvas.trolleyRow);
		assertEquals(2, MinerCanvas.state);
	}

	@Test
	public void aSlideMovesATileAlongItsRowOrColumnUnlessItWouldMoveTheTrolley() throws Exception {
		canvas.tiles[0][col] = 0;
		canvas.tiles[1][col] = 0;
		canvas.tiles[2][col] = 0;
		go();
		// While the trolley drops: the example of applySwap, and the same up a column.
		byte[] row = canvas.tiles[3].clone();
		slide(3, 0, 3, 2);
		waitForRow(3, row[1], row[2], row[0], row[3], row[4]);
		byte[] column = column(1);
		slide(5, 1, 2, 1);
		waitForSlide("column 1 slides up", () -> Arrays.equals(new byte[] {column[0], column[1], column[5], column[2],
				column[3], column[4], column[6]}, column(1)));

		// A second touch in neither the row nor the column clears the selection, as does the same tile again.
		row = canvas.tiles[4].clone();
		slide(4, 0, 5, 3);
		slide(4, 2, 4, 4);
		waitForRow(4, row[0], row[1], row[3], row[4], row[2]);
		row = canvas.tiles[6].clone();
		slide(6, 1, 6, 1);
		slide(6, 2, 6, 4);
		waitForRow(6, row[0], row[1], row[3], row[4], row[2]);

		// On the board: a slide across the trolley's cell is refused, and a touch on it is ignored.
		Emulator.waitFor("the trolley rolls into row 1", 12000, () -> canvas.trolleyRow == 1);
		byte[] track = column(col);
		slide(0, col, 2, col);
		int other = (col + 2) % 5;
		row = canvas.tiles[3].clone();
		Emulator.touchCell(1, col);
		slide(3, other, 3, (other + 1) % 5);
		byte[] expected = row.clone();
		expected[other] = row[(other + 1) % 5];
		expected[(other + 1) % 5] = row[other];
		waitForRow(3, expected);
		assertArrayEquals(track, column(col));
	}

	@Test
	public void theTrolleyLeavingTheExitRollsOffTheBoardAndWinsAndATouchStartsANewLevel() throws Exception {
		for (int row = 0; row < 7; row++) {
			canvas.tiles[row][col] = 0;
		}
		canvas.targetCol = col;
		go();
		Emulator.waitFor("the trolley reaches the exit cell", 40000, () -> canvas.trolleyRow == 6);
		assertEquals(2, MinerCanvas.state);
		Emulator.waitFor("the won screen shows", 8000, () -> MinerCanvas.state == 5);
		Emulator.waitFor("the won screen takes touches", 3000, () -> MinerCanvas.frameCount > 29);
		int length = canvas.pathLength;
		Emulator.touch(180, 320);
		assertEquals(2, MinerCanvas.state);
		assertTrue(canvas.showingIntro);
		assertNotEquals(length, canvas.pathLength);
	}

	/** A horizontal piece under the gate: no rail meets the trolley, and it falls as it lands. */
	private void fall() throws Exception {
		canvas.tiles[0][col] = 1;
		go();
		Emulator.waitFor("the trolley falls", 8000, () -> MinerCanvas.state == 6);
		Emulator.waitFor("the play-again prompt", 3000, () -> MinerCanvas.frameCount > 30);
	}

	@Test
	public void aTrolleyOnAnUnconnectedRailFallsYesReplaysTheSameBoardAndNoGoesToTheMenu() throws Exception {
		byte[][] shuffled = copy(canvas.tiles);
		fall();
		Emulator.touch(90, 390);
		assertEquals(2, MinerCanvas.state);
		assertTrue(canvas.showingIntro);
		assertArrayEquals(shuffled, canvas.tiles);
		assertEquals(col, canvas.cursorCol);

		fall();
		Emulator.touch(260, 390);
		assertEquals(8, MinerCanvas.state);
		assertFalse(canvas.menuVisible);
		int length = canvas.pathLength;
		Emulator.newGame();
		assertNotEquals(length, canvas.pathLength);
	}

	@Test
	public void leavingTheScreenMidGameShowsTheTouchOverlayAndHaltsPlayUntilATouch() throws Exception {
		go();
		Emulator.waitFor("the trolley drops", 2000, () -> canvas.dropCounter > 10);
		Emulator.leaveAndReturn();
		assertTrue(canvas.menuVisible);
		byte drop = canvas.dropCounter;
		Thread.sleep(300);
		assertEquals(drop, canvas.dropCounter);
		go();
		assertFalse(canvas.menuVisible);
		Emulator.waitFor("the drop goes on", 1000, () -> canvas.dropCounter != drop);
	}
}
