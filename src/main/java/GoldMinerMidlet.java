import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: one MinerCanvas for the life of the MIDlet, shown again when the host resumes
 * it after a pause.
 */
public final class GoldMinerMidlet extends MIDlet {

	public Display display;
	private MinerCanvas canvas;

	protected void startApp() {
		if (this.canvas == null) {
			this.display = Display.getDisplay(this);
			this.canvas = new MinerCanvas(this);
		}
		this.display.setCurrent(this.canvas);
	}

	protected void pauseApp() {
	}

	/**
	 * Ends the game loop in MinerCanvas.run, waits out its last frame and frees the level images.
	 */
	protected void destroyApp(boolean unconditional) {
		if (this.canvas != null && this.canvas.gameThread != null) {
			Thread gameThread = this.canvas.gameThread;
			this.canvas.gameThread = null;
			try {
				gameThread.join();
			} catch (InterruptedException error) {
			}
			this.canvas.releaseImages();
		}
	}

	/**
	 * Called by the main menu's Exit button.
	 */
	public void exit() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
