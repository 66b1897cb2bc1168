import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A touch button of the menu screens, drawn with its normal image, or its pressed image while a
 * finger is on it. The second constructor makes a plain box that holds a text, as on the help
 * screen.
 */
public final class MenuItem {

	public int x;
	public int y;
	public int width;
	public int height;
	public int textX;
	public int textY;
	public String text;
	private Image normalImage;
	private Image pressedImage;
	private boolean pressed = false;

	/**
	 * The item takes the size of its normal image.
	 */
	public MenuItem(int x, int y, String normalImage, String pressedImage) {
		this.x = x;
		this.y = y;
		try {
			this.normalImage = Image.createImage(normalImage);
			this.pressedImage = Image.createImage(pressedImage);
			this.width = this.normalImage.getWidth();
			this.height = this.normalImage.getHeight();
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * A box without images. The last two arguments are -1 at the only call and nothing reads
	 * them.
	 */
	public MenuItem(int x, int y, int width, int height, int unusedFirst, int unusedSecond) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void draw(Graphics g) {
		g.drawImage(this.pressed ? this.pressedImage : this.normalImage, this.x, this.y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Marks the item pressed when the point lies inside it, and clears the mark otherwise, so the
	 * mark follows a dragged finger.
	 */
	public boolean press(int x, int y) {
		this.pressed = this.contains(x, y);
		return this.pressed;
	}

	/**
	 * True only when the item was pressed and the finger leaves it inside. The mark is cleared
	 * either way.
	 */
	public boolean release(int x, int y) {
		boolean selected = this.pressed && this.contains(x, y);
		this.pressed = false;
		return selected;
	}

	private boolean contains(int x, int y) {
		return x > this.x && x < this.x + this.width && y > this.y && y < this.y + this.height;
	}
}
