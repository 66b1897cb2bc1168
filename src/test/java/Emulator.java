import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.InputMethodImpl;

/**
 * Runs the MIDlet in headless MicroEmulator on a 360 x 640 touch device unless a test names
 * another size, once a JVM (each test class gets its own), and touches its screen the way the
 * host passes touches.
 */
final class Emulator {

	static GoldMinerMidlet midlet;
	static MinerCanvas canvas;

	static MinerCanvas start() throws Exception {
		return start(360, 640);
	}

	/** Starts the MIDlet on a touch device of the given size. */
	static MinerCanvas start(int width, int height) throws Exception {
		if (canvas == null) {
			Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "" + width, "" + height, "GoldMinerMidlet"});
			waitFor("the MIDlet shows its canvas", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof GoldMinerMidlet
					&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MinerCanvas);
			midlet = (GoldMinerMidlet) MIDletBridge.getCurrentMIDlet();
			canvas = (MinerCanvas) midlet.display.getCurrent();
		}
		return canvas;
	}

	/** A touch: pressed and released at one point, then handled by the canvas. */
	static void touch(int x, int y) throws Exception {
		press(x, y);
		release(x, y);
	}

	static void press(int x, int y) throws Exception {
		((InputMethodImpl) DeviceFactory.getDevice().getInputMethod()).pointerPressed(x, y);
		settle();
	}

	static void drag(int x, int y) throws Exception {
		((InputMethodImpl) DeviceFactory.getDevice().getInputMethod()).pointerDragged(x, y);
		settle();
	}

	static void release(int x, int y) throws Exception {
		((InputMethodImpl) DeviceFactory.getDevice().getInputMethod()).pointerReleased(x, y);
		settle();
	}

	/** Touches the centre of a menu button where the canvas draws it. */
	static void touch(MenuItem item) throws Exception {
		touch(item.x + item.width / 2, item.y + item.height / 2);
	}

	/** Touches a board cell at its centre where it is drawn, and waits for the game thread to take the touch. */
	static void touchCell(int row, int col) throws Exception {
		touch(3 + col * 71 + 35, MinerCanvas.offsetY + 78 + row * 71 + 35);
		waitFor("the game thread takes the touch", 2000, () -> canvas.pendingAction == 0);
	}

	/** Waits until the host has handled every event sent before (a MIDlet that has ended handles none). */
	static void settle() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		midlet.display.callSerially(done::countDown);
		done.await(5, TimeUnit.SECONDS);
	}

	/** Checks the condition while holding the canvas, so that no setState or paint is half done. */
	static void waitFor(String what, long millis, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what + " (state " + MinerCanvas.state + ")");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Back to the main menu: from the logo by waiting, from a lost game by No, from the other
	 * screens or play (a won game starts a new level first) by the top-right icon.
	 */
	static void toMenu() throws Exception {
		start();
		waitFor("the logo ends", 6000, () -> MinerCanvas.state != 7);
		if (MinerCanvas.state == 5) {
			waitFor("the won screen takes touches", 3000, () -> MinerCanvas.frameCount > 29);
		}
		if (MinerCanvas.state == 6) {
			waitFor("the play-again prompt", 3000, () -> MinerCanvas.frameCount > 30);
			touch(260, 390);
		} else if (MinerCanvas.state != 8) {
			touch(330, 30);
		}
		waitFor("the main menu shows", 2000, () -> MinerCanvas.state == 8);
	}

	/** The colour that the canvas paints at a point of its 360 x 640 screen. */
	static int colourAt(int x, int y) throws Exception {
		return colourAt(screen(), x, y);
	}

	/** What the canvas paints, at its own size. */
	static Image screen() {
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(screen.getGraphics());
		return screen;
	}

	/** The colour of a resource image's first pixel: a blank placeholder has only that one. */
	static int colourOf(String image) throws Exception {
		return colourAt(Image.createImage(image), 0, 0);
	}

	private static int colourAt(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xffffff;
	}

	private static boolean holds(BooleanSupplier condition) {
		synchronized (canvas != null ? canvas : Emulator.class) {
			return condition.getAsBoolean();
		}
	}

	/** Another screen takes the display, as an incoming call does, and then the canvas has it again. */
	static void leaveAndReturn() throws Exception {
		Displayable game = midlet.display.getCurrent();
		midlet.display.setCurrent(new Form("Incoming call"));
		settle();
		midlet.display.setCurrent(game);
		settle();
	}

	/** From the main menu, New Game: waits for the new board under the touch-to-start overlay. */
	static void newGame() throws Exception {
		touch(canvas.newGameButton);
		waitFor("a new level shows", 10000, () -> MinerCanvas.state == 2 && canvas.showingIntro);
	}
}
