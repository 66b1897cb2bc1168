import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LandscapeTest {

	@Test
	public void aCanvasNot360WideShowsOnlyTwoWhiteLinesOnBlackEachCentredByItsOwnWidth() throws Exception {
		Emulator.start(640, 360);
		Image screen = Emulator.screen();
		assertEquals(640, screen.getWidth());
		int[] pixels = new int[640 * 360];
		screen.getRGB(pixels, 0, 640, 0, 0, 640, 360);
		// A line is a run of rows that are not all black; its white pixels are centred on x 320
		// within 2 px (the glyphs' own margins), where measuring it by the other string is 10 px off.
		int lines = 0;
		boolean inLine = false;
		int left = 640, right = -1;
		for (int y = 0; y <= 360; y++) {
			boolean black = true;
			for (int x = 0; y < 360 && x < 640; x++) {
				int colour = pixels[y * 640 + x] & 0xffffff;
				black &= colour == 0;
				if (colour == 0xffffff) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
			if (!black) {
				inLine = true;
			} else if (inLine) {
				lines++;
				assertTrue("line " + lines + " spans " + left + " to " + right, right >= 0 && Math.abs(left + right - 639) <= 4);
				inLine = false;
				left = 640;
				right = -1;
			}
		}
		assertEquals(2, lines);
	}
}
