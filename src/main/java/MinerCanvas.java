/*
 * Runs a sliding-tile rail puzzle on a fixed 360x640 layout. startLevel builds a random path down
 * a 7x5 grid, turns it into rail piece codes 0-5 and scrambles rows and columns. The player then
 * slides tiles along rows or columns so that a dropped trolley reaches the exit below the target
 * cell. The thread in run ticks at most about 20 times a second, advancing timers, updateAnimation
 * and queued touches, then repaints. Pointer callbacks translate coordinates and either queue a
 * board touch in pendingAction or change screens through setState, and paint draws by state.
 * Images must be loaded in state 0 before a level starts.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MinerCanvas extends Canvas implements Runnable {

	private GoldMinerMidlet midlet;
	/**
	 * run loops only while this field refers to the thread executing it, so assigning another
	 * thread or null ends the game loop after the current frame.
	 */
	public Thread gameThread;
	/**
	 * 0 means nothing is queued. pointerPressed sets 5 when a touch lands inside a board cell, and
	 * handleTouch on the game thread consumes it and resets it to 0, so board touches are applied
	 * between animation steps.
	 */
	public byte pendingAction = 0;
	public static int screenWidth;

	public static int screenHeight;

	public static int gameWidth;

	public static int gameHeight;

	/**
	 * Offsets that centre the game area on the screen; for example a 360x700 screen gives offsetX
	 * 0 and offsetY (700 - 640) >> 1 = 30. paint and the pointer handlers return early unless the
	 * canvas is exactly 360 wide.
	 */
	public static int offsetX;

	public static int offsetY;

	/**
	 * Current screen code as listed at setState. startLevel, restartLevel and updateTrolley also
	 * assign it directly, which skips setState's per-state setup.
	 */
	public static byte state;

	/**
	 * Game-coordinate top-left of cell (0,0), fixed at 3 and 78 by startLevel and restartLevel.
	 * Cell (r,c) starts at boardLeft + c*tileWidth, boardTop + r*tileHeight, so cell (6,4) starts
	 * at 287, 504.
	 */
	private static int boardLeft;

	private static int boardTop;

	/**
	 * run adds 1 every loop, and in states 5 and 6 updateAnimation adds another and caps it at 30
	 * and 31. The logo screen shows the splash after 25 and moves to the menu after 60, and the
	 * end screens use it to delay their prompts.
	 */
	public static int frameCount;
	/**
	 * During generatePath this is the walking position. startLevel then puts it back on the start
	 * cell in row 0, and its column places the start rails, the gate stands and the trolley's
	 * starting x.
	 */
	public int cursorRow;
	public int cursorCol;
	/**
	 * Exit cell, always in the bottom row. drawBoard draws the exit rails just below it, and only
	 * leaving this cell downward counts as a win.
	 */
	public int targetRow;
	public int targetCol;
	public int rowCount;
	public int colCount;
	/**
	 * startCol is random per level and seeds the walk. While the trolley runs on the rails,
	 * updateTrolley overwrites startRow and startCol with the cell under a point 20 px right of
	 * and below the trolley centre.
	 */
	public int startRow;
	public int startCol;
	public int endRow;
	public int endCol;
	/**
	 * 71-pixel cell size. The 5 columns span 355 px from x = 3, and moveTrolley's arc radius of 36
	 * is about half a cell.
	 */
	public int tileWidth;
	public int tileHeight;
	/**
	 * Set by moveTrolley or setTrolleyCell when the trolley cannot continue. updateTrolley then
	 * ends the level as a win if trolleyAtEnd is set, otherwise as a fall.
	 */
	public boolean trolleyHalted;
	/**
	 * Cell the trolley is travelling through and the piece code it follows there. All of these are
	 * -1 until the trolley lands, so during the drop isTrolleyOnSwap matches no cell and
	 * handleTouch accepts any cell.
	 */
	public int trolleyRow;
	public int trolleyCol;
	public int trolleyPiece;
	/**
	 * Which way the trolley runs along trolleyPiece: 0 and 1 are the piece's two opposite
	 * directions, e.g. on straight piece 0 value 0 moves up and 1 moves down. Any other value
	 * makes moveTrolley halt the trolley.
	 */
	public int trolleyDir;
	/**
	 * Number of cells numbered by generatePath's walk, not counting the target, which gets
	 * pathLength + 1.
	 */
	public int pathLength = 0;
	public int randomValue;
	/**
	 * Drop tick counter. updateTrolley adds 3 per frame and sets it back to 120 whenever it passes
	 * 120, so it peaks at 123, inside the byte range.
	 */
	public byte dropCounter = 0;
	/**
	 * Frame index into the fall strip drawn in state 6, advanced once per frame by updateAnimation
	 * and capped at 4.
	 */
	public byte fallFrame = 0;
	/**
	 * Side by which the trolley leaves its current cell, as set by moveTrolley: 0 down, 1 left, 2
	 * right, 3 up. It selects the fall strip and its clip box in drawBoard.
	 */
	public byte trolleyDirection = 0;
	/**
	 * When true, state 1 and a tap on the win screen build a fresh level. The loss screen's Yes
	 * area clears it, and restartLevel then replays the saved layout.
	 */
	public boolean newLevelRequested = true;
	/**
	 * Has two uses. During play it freezes the game under the touch overlay until the next tap,
	 * and on the menu screen it adds the Continue button and moves the other buttons up.
	 */
	public boolean menuVisible = false;
	/**
	 * When set, straight pieces move 7 px per tick and curves 6 degrees per tick, instead of 1 px
	 * and 2 degrees. updateTrolley clears it when the trolley halts.
	 */
	public boolean fastMove = false;
	/**
	 * True after a level starts, until the first tap. Like menuVisible, it stops run from calling
	 * updateAnimation.
	 */
	public boolean showingIntro = false;
	private static Image logoImage;
	private static Image aboutImage;
	private static Image splashImage;
	private static Image frameImage;
	private static Image[] railImages;
	private static Image startRailImage;
	private static Image bandImage;
	private static Image topBandImage;
	private static Image bottomBandImage;
	private static Image gateStandImage;
	private static Image gateImage;
	private static Image tileImage;
	private static Image trolleyImage;
	private static Image optionIconImage;
	private static Image[] fallImages;
	private static Image playAgainImage;
	private static Image youWonImage;
	private static Image youLostImage;
	private static Image yesImage;
	private static Image noImage;

	/**
	 * Graphics from the most recent paint call. drawBoard draws through it and moveTrolley sets
	 * its colour from the game thread, so paint must have run once before play begins.
	 */
	public static Graphics currentGraphics;

	public static long frameStartTime;
	public static long frameDuration;
	public SoundPlayer sounds;

	/**
	 * Cell hit by the last board press, written on the event thread and read by handleTouch.
	 */
	private int touchRow;
	private int touchCol;
	/**
	 * Source and destination of the selected move, each -1 when there is none. The pair is cleared
	 * once the slide finishes or the move is rejected.
	 */
	private static int swapFromRow;
	private static int swapFromCol;
	private static int swapToRow;
	private static int swapToCol;
	/**
	 * Piece code taken from the source cell when a move is accepted. drawBoard draws this code
	 * sliding, because the source cell itself is left undrawn during the shift phase.
	 */
	private static byte swappedTile;

	/**
	 * Height of the side strip image, measured once it is loaded. drawBoard uses it to repeat the
	 * strip down both edges.
	 */
	private static int bandHeight;

	/**
	 * Leftward gate offset in pixels. It grows by 5 per frame, up to tileWidth - 16 = 55, while
	 * the trolley creeps in, then shrinks by 10 per frame back to 0 once the trolley runs on the
	 * rails.
	 */
	private static int slideOffset;

	/**
	 * Y of the gate stands and the gate, fixed at 50.
	 */
	private static int topRowY;

	/**
	 * Path length of the previous level; startLevel rejects a new path of equal length. The
	 * initial -1 matches no real length.
	 */
	public int lastPathLength;

	/**
	 * True between the first and the second board touch of a move.
	 */
	private static boolean hasFirstTouch = false;
	/**
	 * Set while a move animates. updateAnimation clears both flags when the slide ends.
	 */
	private static boolean horizontalSwap = false;
	private static boolean verticalSwap = false;
	/**
	 * swapAnimDone turns true when the neighbouring tiles have finished shifting and applySwap has
	 * rewritten tiles. swapMoveDone turns true when the picked tile's slide ends.
	 */
	private static boolean swapAnimDone = false;
	private static boolean swapMoveDone = false;
	/**
	 * shiftPixels grows by 10 per frame for tiles that shift one cell. slidePixels grows by one
	 * eighth of the full move distance for the picked tile.
	 */
	private static int shiftPixels = 0;
	private static int slidePixels = 0;
	/**
	 * Centre of the trolley image in game coordinates.
	 */
	private static int trolleyX;
	private static int trolleyY;
	/**
	 * True while the trolley drops from above the board towards row 0, and false once it runs on
	 * the rails.
	 */
	private static boolean trolleyMoving;
	/**
	 * Set only when the trolley leaves the target cell downward out of the bottom row. When the
	 * trolley halts, this chooses the win roll-off over the fall.
	 */
	private static boolean trolleyAtEnd;
	/**
	 * Menu buttons, created on the first visit to state 8 and repositioned on every visit.
	 */
	public MenuItem continueButton;
	public MenuItem newGameButton;
	public MenuItem optionButton;
	public MenuItem helpButton;
	public MenuItem aboutButton;
	public MenuItem exitButton;
	/**
	 * Each on/off pair shares one position. paint and the pointer handlers use only the button
	 * that matches the current setting.
	 */
	public MenuItem soundOnButton;
	public MenuItem soundOffButton;

	public MenuItem vibrateOnButton;

	public MenuItem vibrateOffButton;
	/**
	 * Holds the help screen's box, text position and text, created on the first entry to state 10.
	 */
	public MenuItem helpText;
	/**
	 * Ticks spent on the current piece. updateTrolley adds 1 before each moveTrolley call, and
	 * moveTrolley resets it to 0 when handing over to the next cell.
	 */
	private static int moveTick;

	/**
	 * Sine of 0 to 90 degrees, scaled by 16384.
	 */
	public static final short[] sineTable = {
			0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964,
			4240, 4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692,
			7943, 8192, 8438, 8682, 8923, 9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174,
			11381, 11585, 11786, 11982, 12176, 12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894,
			14044, 14189, 14330, 14466, 14598, 14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491,
			15582, 15668, 15749, 15826, 15897, 15964, 16026, 16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344,
			16362, 16374, 16382, 16384
	};

	/**
	 * Overlays loaded with the game images. touchImage shows while paused and on the win screen,
	 * and touch2StartImage shows before the first tap of a level.
	 */
	public Image touchImage;

	public Image touch2StartImage;

	/**
	 * Bitmap font sheets, one per font index, from which drawText cuts glyphs.
	 */
	public Image[] fontImages;

	/**
	 * Advance width in pixels of each printable ASCII glyph, per font, indexed by character code -
	 * 33. For example 'A' (65) is entry 32, with width 15.
	 */
	public static final byte[][] charWidths = {{4, 8, 15, 13, 19, 15, 4, 8, 8, 8, 14, 4, 8, 4, 9, 12, 8, 12, 12, 13, 12, 12,
			12, 12, 12, 4, 4, 12, 13, 13, 12, 23, 15, 14, 15, 15, 14, 13, 17, 15, 5, 10, 15, 12, 18, 15, 17, 14, 17,
			17, 14, 14, 15, 15, 23, 15, 17, 14, 6, 9, 6, 10, 14, 5, 12, 12, 10, 12,
			12, 9, 12, 12, 4, 6, 11, 4, 17, 12, 12, 12, 12, 8, 10, 6, 12, 13, 18,
			11, 13, 12, 9, 4, 9, 14, 0, 0}};

	/**
	 * Glyph cell width and height in the font image, for each font.
	 */
	public final byte[] fontCellSize = {23, 25};

	/**
	 * Row-major walk numbers from generatePath, at index row*colCount + col. The start cell holds
	 * 1, numbers rise along the path with the target last, and off-path cells hold -1.
	 */
	public int[] pathCells;
	/**
	 * tiles holds each cell's rail piece code 0-5, and briefly walk numbers during startLevel.
	 * savedTiles keeps the scrambled layout for restartLevel, and shiftV and shiftH hold -1, 0 or
	 * 1 per cell to offset tiles during a move animation.
	 */
	public byte[][] tiles, savedTiles, shiftV, shiftH;

	public Random random;

	/**
	 * Sets the fixed layout and centring offsets, loads the splash, logo, sounds and font sheet,
	 * then starts the game thread on the logo screen. An exception is printed and skips the
	 * remaining steps, including starting the thread.
	 */
	public MinerCanvas(GoldMinerMidlet midlet) {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		this.setFullScreenMode(true);
		try {
			this.midlet = midlet;

			gameWidth = 360;
			gameHeight = 640;
			screenWidth = this.getWidth();
			screenHeight = this.getHeight();
			offsetX = (screenWidth - gameWidth) >> 1;
			offsetY = (screenHeight - gameHeight) >> 1;
			random = new Random();
			lastPathLength = -1;

			splashImage = Image.createImage("/res/splash.png");
			logoImage = Image.createImage("/res/goldminer/logo.png");
			sounds = new SoundPlayer(this);
			sounds.load("/res/sound/trollyMove.amr", 4);
			sounds.play();
			sounds.load("/res/sound/trollyFall.amr", 5);
			this.fontImages = new Image[1];
			this.fontImages[0] = Image.createImage("/res/font0.png");
			// Logo screen; run switches to the menu after 60 frames.
			state = 7;
			this.startThread();
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Draws text with the bitmap font, wrapping at spaces to fit boxWidth. Each line steps down by
	 * the cell height plus 2: fontCellSize[font*2] is the cell width and fontCellSize[font*2+1]
	 * the height, so font 0 uses 23x25 cells and 27-px lines. Alignment 0 starts lines at x, 1
	 * centres them in the box from x, and any other value ends them at x.
	 */
	private void drawText(String text, Graphics graphics, int x, int y, int font, int boxWidth, int alignment) {
		char[] chars = text.toCharArray();
		int lineStart = 0, lineEnd = 0;
		int lineWidth = 0, tokenWidth = 0;
		int clipX, clipY, clipWidth, clipHeight;
		int glyphIndex;

		int drawX;
		boolean continuingLine = false;

		// Store current clipping region
		clipX = graphics.getClipX();
		// The clip is saved so it can be restored after every glyph, because each glyph narrows it
		// with clipRect.
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();

		for (int i = 0; i < chars.length; i++) {
			lineWidth = 0;
			tokenWidth = 0;
			lineStart = i;

			// Measures one line. tokenWidth collects the current word, and lineWidth and lineEnd
			// advance only at a separator. Example with boxWidth 30 and "AB CD": A and B make 29,
			// the space commits them and starts a 5-px token, 34 exceeds 30, and the line ends at
			// the space as "AB".
			for (int j = i; lineWidth + tokenWidth <= boxWidth; j++) {
				// End of text or a newline closes the line, including its last word.
				if (j == chars.length || chars[j] == '\n') {
					lineWidth += tokenWidth;
					lineEnd = j;
					break;
				} else if (chars[j] == ' ' || chars[j] == '\u00a0') {
					lineWidth += tokenWidth;
					lineEnd = j;
					// A space counts 5 px and is charged together with the following word, so a
					// word wraps if the space plus the word would overflow.
					tokenWidth = 5;
				} else if (chars[j] > ' ' && chars[j] <= 127) {
					tokenWidth += charWidths[font][chars[j] - 33];

					// A single word wider than the box is cut at the overflowing character.
					// continuingLine makes the next line resume at that character instead of
					// skipping it.
					if (lineWidth == 0 && tokenWidth > boxWidth) {
						lineWidth += tokenWidth;
						lineEnd = j;
						continuingLine = true;
						break;
					}
				} else {
					// Control characters other than newline, and characters above 127, end the
					// word and count 3 px.
					lineWidth += tokenWidth;
					lineEnd = j;
					tokenWidth = 3;
				}
			}

			// Centring example: a 100-px line in a 360-px box from x 0 starts at (360 - 100) >> 1
			// = 130.
			drawX = alignment == 0 ? x : alignment == 1 ? x + ((boxWidth - lineWidth) >> 1) : x - lineWidth;

			if (y >= clipY - fontCellSize[1]) {
				for (int j = lineStart; j < lineEnd; j++) {
					// Glyphs sit column-major in the sheet, 16 per column: index >> 4 picks the
					// column and index & 15 the row. The sheet is drawn shifted so that this cell
					// lands at drawX, y inside the one-glyph clip; for 'A', index 32 is column 2,
					// row 0, drawn at drawX - 46.
					glyphIndex = chars[j] - 33;

					if (chars[j] > ' ' && chars[j] != '\u00a0') {
						if (chars[j] <= 127) {
							graphics.clipRect(drawX, y, charWidths[font][glyphIndex] + 1, fontCellSize[font * 2 + 1]);
							graphics.drawImage(this.fontImages[font], drawX - (glyphIndex >> 4) * fontCellSize[font * 2],
									y - (glyphIndex & 0xf) * fontCellSize[font * 2 + 1], Graphics.TOP | Graphics.LEFT);

							drawX += charWidths[font][glyphIndex];
						} else if (chars[j] == '\u2019' || chars[j] == '\u2018' || chars[j] == '\u201b') {

							// Replace fancy quotes with simple
							chars[j] = '\'';
							glyphIndex = chars[j] - 33;
							graphics.clipRect(drawX, y, charWidths[font][glyphIndex] + 1, fontCellSize[font * 2 + 1]);
							graphics.drawImage(this.fontImages[font], drawX - (glyphIndex >> 4) * fontCellSize[font * 2],
									y - (glyphIndex & 0xf) * fontCellSize[font * 2 + 1], Graphics.TOP | Graphics.LEFT);

							drawX += charWidths[font][glyphIndex];
						} else {
							// Other characters above 127 draw nothing and advance 3 px.
							drawX += 3;
						}
					} else {
						// Spaces, non-breaking spaces and control characters advance 5 px.
						drawX += 5;
					}

					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				}
			}

			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			y += fontCellSize[font * 2 + 1] + 2;
			// Resume after the separator that ended the line. For a cut word, step back one so
			// that the loop's i++ lands on the cut character.
			i = lineEnd - (continuingLine ? 1 : 0);
			continuingLine = false;

			// Stop once the next line would start below the clip, so text past the visible box is
			// not even measured.
			if (y > clipY + clipHeight) {
				return;
			}
		}
	}

	/**
	 * State codes: 0 load images, 1 load level, 2 playing, 5 won, 6 lost, 7 logo, 8 main menu, 9
	 * options, 10 help, 11 about. Entering 8, 9 or 10 creates its MenuItems once and reuses them
	 * afterwards. It holds the canvas, as paint does, so a state set on the game thread is never
	 * painted half made.
	 */
	private synchronized void setState(byte st) {
		// Setting state before the switch means a nested setState from the setup below, such as
		// startLevel's setState(2), overrides this value.
		state = st;

		switch (state) {
		case 0:
			// loadImages either starts a loader thread or, if the images already exist, moves
			// straight on to state 1.
			loadImages();
			break;
		case 1:
			// startLevel clears menuVisible again, so it stays set only when newLevelRequested is
			// false.
			dropCounter = 0;
			menuVisible = true;
			if (newLevelRequested) {
				startLevel();
			}
			break;
		case 8:
			// Buttons and the menu images are created only on the first visit.
			if (this.continueButton == null) {
				this.continueButton = new MenuItem(0, 0, "/res/continue0.png", "/res/continue1.png");
				this.newGameButton = new MenuItem(0, 0, "/res/new0.png", "/res/new1.png");
				this.optionButton = new MenuItem(0, 0, "/res/option0.png", "/res/option1.png");
				this.helpButton = new MenuItem(0, 0, "/res/help0.png", "/res/help1.png");
				this.aboutButton = new MenuItem(0, 0, "/res/about0.png", "/res/about1.png");
				this.exitButton = new MenuItem(gameWidth - 70, gameHeight - 40, "/res/exit0.png", "/res/exit1.png");

				try {
					optionIconImage = Image.createImage("/res/goldminer/optionIcon.png");
					frameImage = Image.createImage("/res/goldminer/screen.png");
					aboutImage = Image.createImage("/res/aboutLogo.png");
				} catch (Exception e) {
				}
			}

			// Continue appears only for a paused game. The buttons step 65 px apart, at 276, 341,
			// 406, 471 and 536; without Continue the four remaining buttons start at 310.
			if (menuVisible) {
				this.continueButton.setPosition(110, 276);
				this.newGameButton.setPosition(this.continueButton.x, this.continueButton.y + 65);
				this.optionButton.setPosition(this.continueButton.x, this.newGameButton.y + 65);
				this.helpButton.setPosition(this.continueButton.x, this.optionButton.y + 65);
				this.aboutButton.setPosition(this.continueButton.x, this.helpButton.y + 65);
			} else {
				this.newGameButton.setPosition(110, 310);
				this.optionButton.setPosition(this.newGameButton.x, this.newGameButton.y + 65);
				this.helpButton.setPosition(this.newGameButton.x, this.optionButton.y + 65);
				this.aboutButton.setPosition(this.newGameButton.x, this.helpButton.y + 65);
			}
			break;

		case 9:
			if (this.soundOnButton == null) {
				// Buttons 183 px wide are centred at (360 - 183) >> 1 = 88. The sound pair sits at
				// y 360 and the vibrate pair at y 412.
				this.soundOnButton = new MenuItem((gameWidth - 183) >> 1, 360, "/res/soundon0.png", "/res/soundon1.png");

				this.soundOffButton = new MenuItem((gameWidth - 183) >> 1, 360, "/res/soundoff1.png", "/res/soundoff0.png");

				this.vibrateOnButton = new MenuItem((gameWidth - 183) >> 1, 412, "/res/vibrateon0.png", "/res/vibrateon1.png");

				this.vibrateOffButton = new MenuItem((gameWidth - 183) >> 1, 412, "/res/vibrateoff1.png", "/res/vibrateoff0.png");
			}
			break;

		case 10:
			try {
				Image.createImage("/res/scrollBar.png");
			} catch (Exception scrollBarException) {}
			if (this.helpText == null) {
				// Text box 25 px in from each side of the screen, starting at y 267 and 250 px
				// tall. paint clips drawText to it.
				this.helpText = new MenuItem(25, 267, screenWidth - 50, 250, -1, -1);
				this.helpText.textX = 25;
				this.helpText.textY = 267;
				this.helpText.text = "INSTRUCTION"
									+ "\n"
									+ "\n"
									+ "HELP THE 'MINECART' CARRYING GOLD TO REACH ITS DESTINATION BY SWAPPING THE JUMBLED SQUARES TO FORM A TRACK. "
				;
			}
			break;

		// States 11 and 12 need no setup.
		case 11:
		case 12:
			break;
		}
	}

	/**
	 * Drops the game images and board arrays. loadImages and startLevel rebuild them because they
	 * test railImages and tiles for null. The splash, logo, menu frame, about image, font sheet
	 * and overlay images are left in place.
	 */
	public final void releaseImages() {
		railImages = null;
		fallImages = null;
		tileImage = null;
		optionIconImage = null;
		bandImage = null;
		topBandImage = null;
		bottomBandImage = null;
		startRailImage = null;
		gateStandImage = null;
		gateImage = null;
		trolleyImage = null;
		playAgainImage = null;
		youLostImage = null;
		youWonImage = null;
		yesImage = null;
		noImage = null;
		this.pathCells = null;
		this.tiles = null;
		this.savedTiles = null;
		this.shiftV = null;
		this.shiftH = null;
	}

	/**
	 * Builds a new level. It resets per-level state, picks random start and end columns, generates
	 * and traces a path, scrambles the board, snapshots it into savedTiles and places the trolley
	 * above the start column, then enters state 2.
	 */
	private void startLevel() {
		try {
			// Shows the "Loading Level..." screen while the level is built, without going through
			// setState.
			state = 1;
			touchRow = 0;
			touchCol = 0;
			trolleyDirection = 0;
			swapFromRow = -1;
			swapFromCol = -1;
			swapToRow = -1;
			swapToCol = -1;
			dropCounter = 0;
			this.pathLength = 0;
			hasFirstTouch = false;
			horizontalSwap = false;
			verticalSwap = false;
			this.showingIntro = true;
			this.menuVisible = false;
			topRowY = 50;
			slideOffset = 0;
			trolleyRow = -1;
			trolleyCol = -1;
			trolleyPiece = -1;
			trolleyDir = -1;
			tileWidth = 71;
			tileHeight = 71;
			rowCount = 7;
			colCount = 5;
			boardLeft = 3;
			boardTop = 78;
			this.startRow = 0;
			this.endRow = rowCount - 1;
			// nextInt % 5 can be negative, so the absolute value gives a column from 0 to 4.
			this.startCol = Math.abs(this.random.nextInt() % colCount);
			this.endCol = Math.abs(this.random.nextInt() % colCount);
			this.cursorRow = this.startRow;
			this.cursorCol = this.startCol;
			this.targetRow = this.endRow;
			this.targetCol = this.endCol;
			trolleyHalted = false;
			this.randomValue = 0;

			// The arrays are made once and reused; releaseImages nulls them to force reallocation.
			if (this.tiles == null) {
				this.tiles = new byte[rowCount][colCount];
				this.savedTiles = new byte[rowCount][colCount];
				this.shiftV = new byte[rowCount][colCount];
				this.shiftH = new byte[rowCount][colCount];
			}

			// Every cell is marked -1 (empty) before the path is copied in.
			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < colCount; j++) {
					this.tiles[i][j] = -1;
					this.shiftV[i][j] = 0;
					this.shiftH[i][j] = 0;
				}
			}
			if (this.pathCells == null) {
				this.pathCells = new int[rowCount * colCount];
			}
			// With 7x5 cells the tests below reject a path shorter than 10 cells, one equal in
			// length to the previous level, or one longer than 35 - 7 = 28.
			this.generatePath();
			// Retry until the path is long enough, differs from the last one and leaves room to shuffle
			if (this.pathLength < colCount << 1 ||
				this.pathLength == this.lastPathLength ||
				this.pathLength > rowCount * colCount - rowCount) {
				// Each rejected path adds one recursive call before a usable one is found.
				this.startLevel();
				return;
			}
			// Copies the walk numbers into tiles so tracePath can follow consecutive numbers in
			// place.
			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < colCount; j++) {
					this.tiles[i][j] = (byte) this.pathCells[i * colCount + j];
				}
			}
			// generatePath left the cursor on the target, so the start cell is restored before
			// tracing and shuffling.
			this.cursorRow = this.startRow;
			this.cursorCol = this.startCol;
			this.targetRow = this.endRow;
			this.targetCol = this.endCol;
			// Tracing starts at the start cell with step 1, entering from the top (direction 0),
			// because the trolley drops in from above.
			tracePath(this.cursorRow, this.cursorCol, 0, 1);
			this.shuffleTiles();
			this.lastPathLength = this.pathLength;

			// The trolley starts centred on the start column, two tiles above the board. For start
			// column 2: x = 3 + 142 + 35 = 180, and y = 78 - 142 = -64.
			trolleyX = boardLeft + this.cursorCol * tileWidth + (tileWidth >> 1);
			trolleyY = boardTop - tileWidth - tileWidth;
			trolleyMoving = true;
			trolleyAtEnd = false;
			// Snapshot of the scrambled board for restartLevel.
			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < colCount; j++) {
					this.savedTiles[i][j] = this.tiles[i][j];
				}
			}
		} catch (Exception error) {
			error.printStackTrace();
		}
		// Even after an exception, the level enters state 2 with whatever was built.
		this.setState((byte) 2);
	}

	/**
	 * Replays the current level. It resets the same per-level state as startLevel but keeps the
	 * start and target cells, restores the board from savedTiles, drops the trolley again, then
	 * enters state 2.
	 */
	private void restartLevel() {
		try {
			state = 1;
			touchRow = 0;
			touchCol = 0;
			trolleyDirection = 0;
			swapFromRow = -1;
			swapFromCol = -1;
			swapToRow = -1;
			swapToCol = -1;
			dropCounter = 0;
			if (this.newLevelRequested) {
				this.pathLength = 0;// a new level is being started
			}

			hasFirstTouch = false;
			horizontalSwap = false;
			verticalSwap = false;
			this.showingIntro = true;
			this.menuVisible = false;
			topRowY = 50;
			slideOffset = 0;
			trolleyRow = -1;
			trolleyCol = -1;
			trolleyPiece = -1;
			trolleyDir = -1;
			tileWidth = 71;
			tileHeight = 71;
			rowCount = 7;
			colCount = 5;
			boardLeft = 3;
			boardTop = 78;
			this.startRow = 0;
			this.endRow = rowCount - 1;

			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < colCount; j++) {
					this.tiles[i][j] = this.savedTiles[i][j];
				}
			}
			trolleyHalted = false;

			this.lastPathLength = this.pathLength;

			trolleyX = boardLeft + this.cursorCol * tileWidth + (tileWidth >> 1);
			trolleyY = boardTop - tileWidth - tileWidth;
			trolleyMoving = true;
			trolleyAtEnd = false;
			// One drop step runs at once: dropCounter becomes 3 and the trolley moves 3 px down.
			this.updateTrolley();
		} catch (Exception error) {
			error.printStackTrace();
		}
		this.setState((byte) 2);
	}

	/**
	 * Random walk over pathCells from the cursor cell to the target cell, numbering cells in visit
	 * order. At each cell it collects the unvisited neighbours in buffer and steps to one at
	 * random; a dead end wipes the walk and restarts it from the start cell. The walk never
	 * revisits a cell, so the numbers along the path are unique. Requires the cursor and target
	 * fields set and pathLength at 0.
	 */
	private void generatePath() {
		try {
			int buffer[] = new int[4];
			int choice = 0;
			boolean canMoveUp = false;
			boolean canMoveDown = false;
			boolean canMoveLeft = false;
			boolean canMoveRight = false;

			for (int i = 0; i < rowCount * colCount; i++) {
				this.pathCells[i] = -1;
			}
			// Random walk from the cursor to the target; restart when the walk runs into itself
			while (this.cursorRow != this.targetRow
				   || this.cursorCol != this.targetCol) {
				// The cursor cell is unvisited whenever the walk can continue; a visited cursor
				// cell only occurs after a dead end.
				if (this.pathCells[this.cursorRow * colCount + this.cursorCol] == -1) {

					canMoveUp = this.cursorRow != 0 && this.pathCells[(this.cursorRow - 1) * colCount + this.cursorCol] == -1;
					canMoveDown = this.cursorRow != rowCount - 1 && this.pathCells[(this.cursorRow + 1) * colCount + this.cursorCol] == -1;
					canMoveLeft = this.cursorCol != 0 && this.pathCells[this.cursorRow * colCount + this.cursorCol - 1] == -1;
					canMoveRight = this.cursorCol != colCount - 1 && this.pathCells[this.cursorRow * colCount + this.cursorCol + 1] == -1;

					// buffer is filled in the fixed order right, up, left, down, with codes 1-4,
					// and choice counts the entries.
					if (canMoveRight) {
						buffer[choice] = 1;
						choice++;
					}

					if (canMoveUp) {
						buffer[choice] = 2;
						choice++;
					}

					if (canMoveLeft) {
						buffer[choice] = 3;
						choice++;
					}

					if (canMoveDown) {
						buffer[choice] = 4;
						choice++;
					}
					Random rand = new Random();
					// With no free neighbour, choice is 0 and buffer[0] stays 0. No case below
					// matches, so the cursor stays on the cell just numbered, and the next pass
					// takes the reset branch.
					int index = choice > 0 ? Math.abs(rand.nextInt() % choice) : choice;
					int selectedDirection = buffer[index];
					// The cell being left is numbered before stepping, so the first cell gets 1.
					this.pathCells[this.cursorRow * colCount + this.cursorCol] = ++this.pathLength;
					switch (selectedDirection) {
					case 1:
						this.cursorCol++;
						break;
					case 2:
						this.cursorRow--;
						break;
					case 3:
						this.cursorCol--;
						break;
					case 4:
						this.cursorRow++;
						break;
					}
				} else {
					// Dead end: the grid and the count are cleared and the walk starts over from
					// the start cell.
					this.pathLength = 0;
					for (int i = 0; i < rowCount * colCount; i++) {
						if (i < 4) {
							buffer[i] = 0;
						}
						this.pathCells[i] = -1;
					}
					this.cursorRow = this.startRow;
					this.cursorCol = this.startCol;
				}
				choice = 0;
				for (int i = 0; i < 4; i++) {
					buffer[i] = 0;
				}
			}
			// The target is numbered last, one after the final walked cell, so tracePath can reach
			// it.
			this.pathCells[this.targetRow * colCount + this.targetCol] = this.pathLength + 1;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Recursively replaces walk numbers with rail piece codes, following each cell to the
	 * neighbour numbered step + 1. direction is how the trolley entered the cell: 0 moving down, 1
	 * moving left, 2 moving up, 3 moving right. The chosen piece joins the entry side to the side
	 * facing the next cell: 0 top-bottom, 1 left-right, 2 left-bottom, 3 top-left, 4 top-right, 5
	 * right-bottom.
	 */
	private void tracePath(int row, int col, int direction, int step) {
		try {
			// At the target the piece must lead down to the exit rails: entering while moving left
			// gives 5, moving down gives 0, moving right gives 2. The target is in the bottom row,
			// so it cannot be entered moving up.
			if (row == targetRow
				&& col == targetCol) {
				if (direction == 1) {
					tiles[row][col] = 5;
				} else if (direction == 0) {
					tiles[row][col] = 0;
				} else if (direction == 3) {
					tiles[row][col] = 2;
				}
				return;
			}
			switch (direction) {
			// Entered from the top: a step down keeps straight piece 0, a step left needs 3
			// (top-left), and a step right needs 4 (top-right), after which the walk continues
			// sideways.
			case 0:
				if (row + 1 <= rowCount - 1
					&& tiles[row + 1][col] == step + 1) {
					tiles[row][col] = 0;
					tracePath(row + 1, col, 0, ++step);
				} else if (col - 1 >= 0
						   && tiles[row][col - 1] == step + 1) {
					tiles[row][col] = 3;
					tracePath(row, col - 1, 1, ++step);
				} else if (col + 1 <= colCount - 1
						   && tiles[row][col + 1] == step + 1) {
					tiles[row][col] = 4;
					tracePath(row, col + 1, 3, ++step);
				}
				break;
			case 1:
				if (col - 1 >= 0
					&& tiles[row][col - 1] == step + 1) {
					tiles[row][col] = 1;
					tracePath(row, col - 1, 1, ++step);
				} else if (row - 1 >= 0
						   && tiles[row - 1][col] == step + 1) {
					tiles[row][col] = 4;
					tracePath(row - 1, col, 2, ++step);
				} else if (row + 1 <= rowCount - 1
						   && tiles[row + 1][col] == step + 1) {
					tiles[row][col] = 5;
					tracePath(row + 1, col, 0, ++step);
				}
				break;
			// Entered from below: a step up keeps piece 0, a step left needs 2 (left-bottom), and
			// a step right needs 5 (right-bottom).
			case 2:
				if (row - 1 >= 0
					&& tiles[row - 1][col] == step + 1) {
					tiles[row][col] = 0;
					tracePath(row - 1, col, 2, ++step);
				} else if (col - 1 >= 0
						   && tiles[row][col - 1] == step + 1) {
					tiles[row][col] = 2;
					tracePath(row, col - 1, 1, ++step);
				} else if (col + 1 <= colCount - 1
						   && tiles[row][col + 1] == step + 1) {
					tiles[row][col] = 5;
					tracePath(row, col + 1, 3, ++step);
				}
				break;
			case 3:
				if (col + 1 <= colCount - 1
					&& tiles[row][col + 1] == step + 1) {
					tiles[row][col] = 1;
					tracePath(row, col + 1, 3, ++step);
				} else if (row - 1 >= 0
						   && tiles[row - 1][col] == step + 1) {
					tiles[row][col] = 3;
					tracePath(row - 1, col, 2, ++step);
				} else if (row + 1 <= rowCount - 1 && tiles[row + 1][col] == step + 1) {
					tiles[row][col] = 2;
					tracePath(row + 1, col, 0, ++step);
				}
				break;
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Fills off-path cells with random pieces, then rotates rows 1-6 and every column except the
	 * start column. Row 0 and the start column are never rotated, so the start cell keeps its
	 * traced piece and position, while every other cell, the target included, can move.
	 */
	private void shuffleTiles() {
		// Fill empty positions (except the cursor cell) with random tile IDs
		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < colCount; col++) {
				if (row != cursorRow || col != cursorCol) {
					byte currentTile = tiles[row][col];
					if (currentTile < 0) {
						// Random piece code from 0 to 5.
						randomValue = Math.abs(random.nextInt() % 6);
						tiles[row][col] = (byte) randomValue;
					}
				}
			}
		}

		// Shuffle all rows after the first except the one holding the cursor
		for (int row = 1; row < rowCount; row++) {
			if (row == cursorRow) {
				continue;
			}

			// Shift of 1-6 positions. rotateRow takes it modulo the 5 columns, so 5 leaves the row
			// unchanged and 6 acts like 1.
			randomValue = Math.abs(random.nextInt() % (rowCount - 1));
			rotateRow(row, randomValue + 1);
		}

		// Shuffle all columns except the one holding the cursor
		for (int col = 0; col < colCount; col++) {
			if (col == cursorCol) {
				continue;
			}

			// Shift of 1-4 positions over the 7 rows.
			randomValue = Math.abs(random.nextInt() % (colCount - 1));
			rotateColumn(col, randomValue + 1);
		}
	}

	/**
	 * Rotates a row horizontally by the specified number of steps.
	 *
	 * @param row       index of the row to rotate
	 * @param direction number of positions to rotate by
	 */
	private void rotateRow(int row, int direction) {
		// Store the original row in a temporary buffer
		byte[] rowBuffer = new byte[colCount];

		// Copy all elements from the specified row to the buffer
		for (int col = 0; col < colCount; col++) {
			rowBuffer[col] = tiles[row][col];
		}

		// Move each element forward by the given direction (wrap-around shifting)
		for (int col = 0; col < colCount; col++) {
			// Each cell takes the value from direction places to its right, so contents move left.
			// With 5 columns and direction 2, [a b c d e] becomes [c d e a b]. direction must be 0
			// or more, since a negative remainder would index out of range.
			int newIndex = (col + direction) % colCount;
			tiles[row][col] = rowBuffer[newIndex];
		}
	}

	/**
	 * Rotates a column vertically by the specified number of steps.
	 *
	 * @param col       index of the column to rotate
	 * @param direction number of positions to rotate by
	 */
	private void rotateColumn(int col, int direction) {
		// Store the original column in a temporary buffer
		byte[] columnBuffer = new byte[rowCount];

		// Copy all elements from the specified column to the buffer
		for (int row = 0; row < rowCount; row++) {
			columnBuffer[row] = tiles[row][col];
		}

		// Move each element forward by the given direction (wrap-around shifting)
		for (int row = 0; row < rowCount; row++) {
			// Each cell takes the value from direction rows below it, so contents move up. With 7
			// rows and direction 1, row 0 gets row 1's tile and row 6 gets row 0's.
			int newIndex = (row + direction) % rowCount;
			tiles[row][col] = columnBuffer[newIndex];
		}
	}

	/**
	 * Loads the game images on a background thread, then starts loading the level.
	 */
	private void loadImages() {
		// A non-null railImages means the images are present, so loading runs again only after
		// releaseImages. The loader thread calls setState(1) even when a load fails, and paint
		// shows the loading screen meanwhile.
		if (railImages == null) {
			Thread loaderThread = new Thread(new Runnable() {
				public final void run() {
					try {
						// Load all track images
						railImages = new Image[6];
						fallImages = new Image[4];

						for (int i = 0; i < railImages.length; i++) {
							railImages[i] = Image.createImage("/res/goldminer/rail" + i + ".png");

							if (i < 4) {
								fallImages[i] = Image.createImage("/res/goldminer/fall" + i + ".png");
							}
						}

						// Load tile background
						tileImage = Image.createImage("/res/goldminer/tile.png");

						// Load the strip drawn along the board edges
						bandImage = Image.createImage("/res/goldminer/strip.png");

						topBandImage = Image.createImage("/res/goldminer/topBand.png");

						bottomBandImage = Image.createImage("/res/goldminer/bottomBand.png");

						startRailImage = Image.createImage("/res/goldminer/startRail.png");

						gateStandImage = Image.createImage("/res/goldminer/gateStand.png");
						// Load gate and trolley
						gateImage = Image.createImage("/res/goldminer/gate.png");
						trolleyImage = Image.createImage("/res/goldminer/trolley.png");
						// Load other UI elements
						playAgainImage = Image.createImage("/res/goldminer/playAgain.png");
						youLostImage = Image.createImage("/res/goldminer/youlose.png");
						youWonImage = Image.createImage("/res/goldminer/you_won.png");
						yesImage = Image.createImage("/res/goldminer/yes.png");
						noImage = Image.createImage("/res/goldminer/no.png");
						// Load touch-related UI elements
						touchImage = Image.createImage("/res/goldminer/touch.png");
						touch2StartImage = Image.createImage("/res/goldminer/touch2Strart.png");

						// Store band height for layout logic
						bandHeight = bandImage.getHeight();

					} catch (Exception exception) {
						exception.printStackTrace();
					}

					// After loading, switch to the level loading state
					setState((byte) 1);
				}
			});

			// Start background loading thread
			loaderThread.start();
		} else {
			this.setState((byte) 1);
		}
	}

	private void startThread() {
		// This thread runs run() on this canvas, and gameThread is what run's loop test compares
		// against.
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}

	/**
	 * Draws the current screen. A width other than 360 is treated as landscape, and only a message
	 * is drawn. Otherwise the whole screen is cleared, the origin is moved by the centring
	 * offsets, and the state's screen is drawn in game coordinates.
	 */
	public final synchronized void paint(Graphics g) {
		if (this.getWidth() != gameWidth) {
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(0xffffff);
			g.drawString("Landscape view is not supported.", (this.getWidth() - g.getFont().stringWidth("Landscape view is not supported."))
																  >> 1,
						 this.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			g.drawString("Please switch back to Portrait view", (this.getWidth() - g.getFont().stringWidth("Please switch back to Portrait view"))
																		>> 1,
						 (this.getHeight() >> 1) + 30, Graphics.TOP | Graphics.LEFT);
			return;
		}
		// Saved for drawBoard and moveTrolley, which have no Graphics parameter.
		currentGraphics = g;
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// From here on all coordinates are game coordinates; the pointer handlers subtract the
		// same offsets.
		g.translate(offsetX, offsetY);

		switch (state) {
		case 0://loading
			g.drawImage(splashImage,
						gameWidth >> 1,
						gameHeight >> 1,
						Graphics.VCENTER | Graphics.HCENTER);
			g.setColor(0xFF0000);
			g.drawString("Loading...", gameWidth >> 1, gameHeight - 30,
						 Graphics.TOP | Graphics.HCENTER);
			break;
		case 1:
			g.drawImage(splashImage,
						gameWidth >> 1, gameHeight >> 1,
						Graphics.VCENTER | Graphics.HCENTER);
			g.setColor(0xff0000);
			g.drawString("Loading Level...", gameWidth >> 1, gameHeight - 30,
						 Graphics.TOP | Graphics.HCENTER);
			break;
		case 2://playing
			this.drawBoard();
			// The paused overlay takes priority over the start prompt when both flags are set.
			if (this.menuVisible) {
				g.drawImage(this.touchImage,
							gameWidth >> 1, gameHeight >> 1,
							Graphics.VCENTER | Graphics.HCENTER);
			} else if (this.showingIntro) {
				g.drawImage(this.touch2StartImage,
							gameWidth >> 1, gameHeight >> 1,
							Graphics.VCENTER | Graphics.HCENTER);
			}
			// Option icon at x 315. pointerReleased treats taps right of x 305 between y 10 and 55
			// as the pause button.
			g.drawImage(optionIconImage,
						gameWidth - 45, 10,
						Graphics.TOP | Graphics.LEFT);
			break;
		case 3:
			break;
		case 5://you win
			this.drawBoard();
			g.setClip(0, 0, gameWidth, gameHeight);
			g.drawImage(
					   youWonImage,
					   gameWidth >> 1, (gameHeight >> 1) - 40,
					   Graphics.VCENTER | Graphics.HCENTER);

			g.setClip(0, 0, gameWidth, gameHeight);

			g.drawImage(this.touchImage,
						gameWidth >> 1, (gameHeight >> 1) + 40,
						Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 6://you lost
			this.drawBoard();
			g.setClip(0, 0, gameWidth, gameHeight);
			// The lost banner shows first. Once frameCount passes 30, which takes about 16 frames
			// because it rises by two per frame here, the Yes/No prompt appears, and
			// pointerReleased tests its areas.
			if (frameCount > 30) {
				g.drawImage(playAgainImage, gameWidth >> 1, (gameHeight >> 1) - 40, Graphics.VCENTER | Graphics.HCENTER);

				g.drawImage(yesImage, 50, (gameHeight >> 1) + 40,
							Graphics.TOP | Graphics.LEFT);

				g.drawImage(noImage, gameWidth - 128, (gameHeight >> 1) + 40,
							Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(youLostImage, gameWidth >> 1, gameHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			}
			break;

		case 7://logo
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(logoImage,
						30, 225,
						Graphics.TOP | Graphics.LEFT);
			// The splash covers the logo after 25 frames, and the menu follows at 60.
			if (frameCount > 25) {
				g.drawImage(splashImage,
							0, 0,
							Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 8://main menu
			g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(frameImage, 7, gameHeight - 430, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x0000ff);
			// Continue is drawn only for a paused game, matching the positions setState chose.
			if (this.menuVisible) {
				this.continueButton.draw(g);
			}
			this.newGameButton.draw(g);
			this.optionButton.draw(g);
			this.helpButton.draw(g);
			this.aboutButton.draw(g);
			this.exitButton.draw(g);
			break;

		case 9://options
			g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			// Only the button for the current setting is drawn below: settings[0] is sound and
			// settings[1] is vibration, with 1 meaning on.
			g.drawImage(frameImage, 7, gameHeight - 430, Graphics.TOP | Graphics.LEFT);

			(sounds.settings[0] == 1 ?
			 this.soundOnButton :
			 this.soundOffButton).draw(g);
			(sounds.settings[1] == 1 ?
			 this.vibrateOnButton :
			 this.vibrateOffButton).draw(g);
			g.drawImage(optionIconImage,
						gameWidth - 45, 10,
						Graphics.TOP | Graphics.LEFT);
			break;

		case 10://help
			g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(frameImage, 7, gameHeight - 430, Graphics.TOP | Graphics.LEFT);
			g.drawImage(optionIconImage, gameWidth - 45, 10, Graphics.TOP | Graphics.LEFT);

			// Clipping to the help box lets drawText skip lines outside it.
			g.setClip(this.helpText.x, this.helpText.y, this.helpText.width, this.helpText.height);
			this.drawText(this.helpText.text, g, this.helpText.textX, this.helpText.textY, 0, screenWidth - 50, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			break;

		case 11://about
			g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(frameImage, 7, gameHeight - 430, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffffff);
			this.drawText("Version 1.0" + "\n" + "Developed by", g, 0, 280, 0, gameWidth, 1);
			if (aboutImage != null) {
				// Subtraction binds tighter than the shift, so x = (360 - 300) >> 1 = 30.
				g.drawImage(aboutImage, gameWidth - 300 >> 1, gameHeight - 260, Graphics.TOP | Graphics.LEFT);
			}

			g.drawImage(optionIconImage, gameWidth - 45, 10, Graphics.TOP | Graphics.LEFT);
			break;

		case 12:
			break;
		}
	}

	/**
	 * Draws the play field through currentGraphics: edge strips, start rails, gate stands and
	 * gate, exit rails, tile backgrounds and rail pieces, animating any move in progress. It ends
	 * with the trolley or, in state 6, the current frame of its fall. The game images and tiles
	 * must already be loaded.
	 */
	private void drawBoard() {
		currentGraphics.setColor(0xffffff);
		currentGraphics.fillRect(0, 0, gameWidth, gameHeight);

		// Repeats the side strip down both edges while a full copy fits above gameHeight; a 100-px
		// strip is drawn 6 times.
		for (int j = 0; (j + 1) * bandHeight < gameHeight; j++) {
			currentGraphics.drawImage(bandImage, 0, j * bandHeight, Graphics.TOP | Graphics.LEFT);
			currentGraphics.drawImage(bandImage, gameWidth, j * bandHeight, Graphics.TOP | Graphics.RIGHT);
		}

		// The top strip is drawn twice, stacked, and a third time ending where the bottom strip
		// begins.
		currentGraphics.drawImage(topBandImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		currentGraphics.drawImage(topBandImage, 0, topBandImage.getHeight(), Graphics.TOP | Graphics.LEFT);

		currentGraphics.drawImage(topBandImage, 0, gameHeight - bottomBandImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);

		currentGraphics.drawImage(bottomBandImage, 0, gameHeight, Graphics.BOTTOM | Graphics.LEFT);

		// Two stacked start-rail images sit above the start column, with gate stands on both sides
		// of it at topRowY.
		currentGraphics.drawImage(startRailImage, (boardLeft + this.cursorCol * tileWidth), 2, Graphics.TOP | Graphics.LEFT);

		currentGraphics.drawImage(startRailImage, boardLeft + this.cursorCol * tileWidth, 2 + startRailImage.getHeight(), Graphics.TOP | Graphics.LEFT);

		currentGraphics.drawImage(gateStandImage, boardLeft + this.cursorCol * tileWidth, topRowY, Graphics.TOP | Graphics.LEFT);

		currentGraphics.drawImage(gateStandImage, boardLeft + (this.cursorCol + 1) * tileWidth, topRowY, Graphics.TOP | Graphics.RIGHT);

		// Exit rails, two images tall, just below the target cell: y = 78 - 1 + 7*71 = 574 for row
		// 6.
		currentGraphics.drawImage(startRailImage, boardLeft + targetCol * tileWidth, boardTop - 1 + (targetRow + 1) * tileHeight, Graphics.TOP | Graphics.LEFT);

		currentGraphics.drawImage(startRailImage, boardLeft + targetCol * tileWidth,
								  boardTop - 1 + (targetRow + 1) * tileHeight + startRailImage.getHeight(),
								  Graphics.TOP | Graphics.LEFT);

		// The gate moves left by slideOffset to open and is centred vertically within the stand.
		currentGraphics.drawImage(gateImage, boardLeft + 1 + this.cursorCol * tileWidth - slideOffset, topRowY + (gateStandImage.getHeight() - gateImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < colCount; col++) {
				currentGraphics.drawImage(
										 tileImage,
										 boardLeft + col * tileWidth,
										 boardTop + row * tileHeight,
										 Graphics.LEFT | Graphics.TOP);
			}
		}

		for (int row = 0; row < rowCount; row++) {
			for (int j = 0; j < colCount; j++) {
				// With no move in progress, every cell is drawn in place and the selected source
				// cell is outlined in red.
				if (!horizontalSwap && !verticalSwap) {
					if (swapFromRow == row && swapFromCol == j) {
						currentGraphics.setColor(0xff0000);
						currentGraphics.drawRect(boardLeft + j * tileWidth - 1, boardTop + row * tileHeight - 1, tileWidth, tileHeight);
					}
					if (swapToRow == row && swapToCol == j) {
						currentGraphics.setColor(0x00ff00);
						currentGraphics.drawRect(boardLeft + j * tileWidth - 1, boardTop + row * tileHeight - 1, tileWidth + 2, tileHeight + 2);
					}
					// An empty cell (-1) is drawn as piece 0.
					if (this.tiles[row][j] != -1) {
						currentGraphics.drawImage(railImages[this.tiles[row][j]], boardLeft + j * tileWidth, boardTop + row * tileHeight, Graphics.LEFT | Graphics.TOP);
					} else {
						currentGraphics.drawImage(railImages[0], boardLeft + j * tileWidth, boardTop + row * tileHeight, Graphics.LEFT | Graphics.TOP);
					}
					continue;
				}
				if (tiles[row][j] == -1) {
					currentGraphics.drawImage(railImages[0], boardLeft + j * tileWidth, boardTop + row * tileHeight, Graphics.LEFT | Graphics.TOP);
					continue;
				}
				// During the shift phase the source cell is left undrawn, because its tile is
				// drawn sliding from the destination branch. Once applySwap has run, the cell
				// draws normally.
				if (swapFromRow == row && swapFromCol == j) {
					if (swapAnimDone) {
						currentGraphics.drawImage(railImages[tiles[row][j]], boardLeft + j * tileWidth, boardTop + row * tileHeight, Graphics.LEFT | Graphics.TOP);
						continue;
					}
				} else if (swapToRow == row && swapToCol == j) {
					// The destination cell draws its own tile shifting toward the source, plus the
					// picked tile offset from the source cell by slidePixels toward the
					// destination. After swapAnimDone only the sliding tile is drawn here, until
					// swapMoveDone.
					if (swapMoveDone) {
						currentGraphics.drawImage(railImages[tiles[row][j]], boardLeft + j * tileWidth, boardTop + row * tileHeight, Graphics.LEFT | Graphics.TOP);
					} else {
						if (!swapAnimDone) {
							if (shiftV[row][j] == 1) {
								currentGraphics.drawImage(railImages[tiles[row][j]], boardLeft + j * tileWidth, boardTop + row * tileHeight + shiftPixels, Graphics.TOP | Graphics.LEFT);
							} else if (shiftV[row][j] == -1) {
								currentGraphics.drawImage(railImages[tiles[row][j]], boardLeft + j * tileWidth, boardTop + row * tileHeight - shiftPixels, Graphics.TOP | Graphics.LEFT);
							}
							if (shiftH[row][j] == 1) {
								currentGraphics.drawImage(railImages[tiles[row][j]], boardLeft + j * tileWidth + shiftPixels, boardTop + row * tileHeight, Graphics.TOP | Graphics.LEFT);
							} else if (shiftH[row][j] == -1) {
								currentGraphics.drawImage(railImages[tiles[row][j]], boardLeft + j * tileWidth - shiftPixels, boardTop + row * tileHeight, Graphics.TOP | Graphics.LEFT);
							}
						}
						// The picked tile slides towards its destination
						if (swapFromRow != swapToRow) {
							if (swapToRow > swapFromRow) {
								currentGraphics.drawImage(railImages[swappedTile], boardLeft + swapFromCol * tileWidth, boardTop + swapFromRow * tileHeight + slidePixels, Graphics.TOP | Graphics.LEFT);
							} else {
								currentGraphics.drawImage(railImages[swappedTile], boardLeft + swapFromCol * tileWidth, boardTop + swapFromRow * tileHeight - slidePixels, Graphics.TOP | Graphics.LEFT);
							}
						} else if (swapToCol > swapFromCol) {
							currentGraphics.drawImage(railImages[swappedTile], boardLeft + swapFromCol * tileWidth + slidePixels, boardTop + swapFromRow * tileHeight, Graphics.TOP | Graphics.LEFT);
						} else {
							currentGraphics.drawImage(railImages[swappedTile], boardLeft + swapFromCol * tileWidth - slidePixels, boardTop + swapFromRow * tileHeight, Graphics.TOP | Graphics.LEFT);
						}
					}
				} else if (swapAnimDone) {
					// Cells not being moved are drawn in place once applySwap has run or when
					// unmarked; otherwise they are offset by shiftPixels toward the source.
					currentGraphics.drawImage(railImages[tiles[row][j]], boardLeft + j * tileWidth, boardTop + row * tileHeight, Graphics.LEFT | Graphics.TOP);
				} else if (shiftV[row][j] == 0 && shiftH[row][j] == 0) {
					currentGraphics.drawImage(railImages[tiles[row][j]], boardLeft + j * tileWidth, boardTop + row * tileHeight, Graphics.LEFT | Graphics.TOP);
				} else {
					if (shiftV[row][j] == 1) {
						currentGraphics.drawImage(railImages[tiles[row][j]], boardLeft + j * tileWidth, boardTop + row * tileHeight + shiftPixels, Graphics.TOP | Graphics.LEFT);
					} else if (shiftV[row][j] == -1) {
						currentGraphics.drawImage(railImages[tiles[row][j]], boardLeft + j * tileWidth, boardTop + row * tileHeight - shiftPixels, Graphics.TOP | Graphics.LEFT);
					}
					if (shiftH[row][j] == 1) {
						currentGraphics.drawImage(railImages[tiles[row][j]], boardLeft + j * tileWidth + shiftPixels, boardTop + row * tileHeight, Graphics.TOP | Graphics.LEFT);
					} else if (shiftH[row][j] == -1) {
						currentGraphics.drawImage(railImages[tiles[row][j]], boardLeft + j * tileWidth - shiftPixels, boardTop + row * tileHeight, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}

		// Outside state 6 the trolley image is drawn centred on trolleyX, trolleyY.
		if (state != 6) {
			currentGraphics.drawImage(trolleyImage, trolleyX, trolleyY, Graphics.VCENTER | Graphics.HCENTER);
		}

		// Fall animation: the clip shows one frame, 72x49 for sideways falls and 49x72 for
		// vertical ones, and the strip is shifted left by fallFrame frame widths. A fall to the
		// left at fallFrame 2 draws the strip at trolleyX - 52 - 144.
		if (state == 6) {
			currentGraphics.setClip(0, 0, gameWidth, gameHeight);
			if (trolleyDirection == 1) {
				currentGraphics.setClip(trolleyX - 52, trolleyY - 25, 72, 49);
				currentGraphics.drawImage(fallImages[trolleyDirection], trolleyX - 52 - fallFrame * 72, trolleyY - 25, Graphics.TOP | Graphics.LEFT);
			} else if (trolleyDirection == 2) {
				currentGraphics.setClip(trolleyX - 20, trolleyY - 25, 72, 49);
				currentGraphics.drawImage(fallImages[trolleyDirection], trolleyX - 20 - fallFrame * 72, trolleyY - 25, Graphics.TOP | Graphics.LEFT);
			} else if (trolleyDirection == 0) {
				currentGraphics.setClip(trolleyX - 24, trolleyY - 20, 49, 72);
				currentGraphics.drawImage(fallImages[trolleyDirection], trolleyX - 24 - fallFrame * 49, trolleyY - 20, Graphics.TOP | Graphics.LEFT);
			} else {
				currentGraphics.setClip(trolleyX - 24, trolleyY - 52, 49, 72);
				currentGraphics.drawImage(fallImages[trolleyDirection], trolleyX - 24 - fallFrame * 49, trolleyY - 52, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * While dragging on the main menu, passes the point to the buttons in order until one returns
	 * true from press. Other screens ignore drags.
	 */
	public final void pointerDragged(int x, int y) {
		if (this.getWidth() != gameWidth) {
			return;
		}
		x -= offsetX;
		y -= offsetY;
		// States below 7 are game screens, and drags there are ignored.
		if (state < 7) {
			return;
		}
		boolean selected = false;
		switch (state) {
		case 8:
			if (this.menuVisible) {
				selected = this.continueButton.press(x, y);
			}
			if (!selected &&
				!this.newGameButton.press(x, y) &&
				!this.optionButton.press(x, y) &&
				!this.helpButton.press(x, y) &&
				!this.aboutButton.press(x, y)) {
				this.exitButton.press(x, y);
			}
			break;
		}
	}

	/**
	 * On game screens a press picks a board cell for the game thread, starts a new level from the
	 * win screen, or dismisses the pause or start overlay. On menu screens it forwards the point
	 * to the visible buttons.
	 */
	public final void pointerPressed(int x, int y) {
		if (this.getWidth() != gameWidth) {
			return;
		}
		x -= offsetX;
		y -= offsetY;
		if (state < 7) {
			if (!this.menuVisible && !this.showingIntro) {
				// Board taps are accepted during play, and on the win and loss screens only while
				// frameCount is 29 or less. Later taps start a new level on the win screen and are
				// left to pointerReleased on the loss screen.
				if (state != 5 && state != 6
					|| frameCount <= 29) {
					// Coarse bounds are checked first, then an exact per-cell test. The strict
					// comparisons exclude the shared edge between cells, so a tap exactly on it
					// queues nothing.
					if (x > boardLeft &&
						x < boardLeft + (colCount + 1) * tileWidth &&
						y > boardTop &&
						y < boardTop + (rowCount + 1) * tileHeight) {
						// Convert screen touch into cell coordinates
						for (int row = 0; row < rowCount; row++) {
							for (int col = 0; col < colCount; col++) {
								int leftX = boardLeft + col * tileWidth;
								int topY = boardTop + row * tileHeight;
								int rightX = leftX + tileWidth;
								int bottomY = topY + tileHeight;

								if (x > leftX && x < rightX && y > topY && y < bottomY) {
									this.touchCol = col;
									this.touchRow = row;
									// Queue the touch; handleTouch applies it on the next game
									// frame.
									pendingAction = 5;
								}
							}
						}
					}
				} else {
					if (state == 5) {
						this.newLevelRequested = true;
						this.startLevel();
					}
				}
			} else {
				// Any tap dismisses the overlay, which lets run resume updateAnimation.
				this.menuVisible = false;
				this.showingIntro = false;
				// The rolling sound restarts only once the trolley is on the board or dropCounter
				// has reached 99; before that, updateTrolley starts it itself at 99.
				if (state != 5
					&& state != 6
					&& (trolleyY > boardTop || dropCounter >= 99)) {
					try {
						sounds.load("/res/sound/trollyMove.wav", 4);
						sounds.play();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			boolean selected = false;
			switch (state) {
			case 8:
				if (this.menuVisible) {
					selected = this.continueButton.press(x, y);
				}
				if (!selected &&
					!this.newGameButton.press(x, y) &&
					!this.optionButton.press(x, y) &&
					!this.helpButton.press(x, y) &&
					!this.aboutButton.press(x, y)) {
					this.exitButton.press(x, y);
				}
				break;

			// Only the button for the current setting receives the press.
			case 9:
				if (sounds.settings[0] == 1) {
					this.soundOnButton.press(x, y);
				} else {
					this.soundOffButton.press(x, y);
				}

				if (sounds.settings[1] == 1) {
					this.vibrateOnButton.press(x, y);
				} else {
					this.vibrateOffButton.press(x, y);
				}
				break;

			case 10:
				this.helpText.press(x, y);
				break;
			}
		}
	}

	/**
	 * Releases act on buttons and tap areas: the pause icon during play, the Yes/No prompt after a
	 * loss, and the menu, options, help and about screens with their top-right back area.
	 */
	public final void pointerReleased(int x, int y) {
		if (this.getWidth() != gameWidth) {
			return;
		}
		x -= offsetX;
		y -= offsetY;
		if (state < 7) {
			switch (state) {
			case 2:
				// Pause area right of x 305 and between y 10 and 55. Setting menuVisible makes the
				// menu show Continue.
				if (x > gameWidth - 55 && y > 10 && y < 55) {
					sounds.pause();
					this.menuVisible = true;
					this.setState((byte) 8);
				}
				break;

			case 6:
				if (frameCount > 30) {

					// No area, x 226-289 and y 361-419, around noImage at x 232: returns to the
					// menu without Continue and requests a new level.
					if (y > (gameHeight >> 1) + 40 &&
						y < (gameHeight >> 1) + 100 &&
						x > gameWidth - 135 &&
						x < gameWidth - 70) {
						sounds.pause();
						this.menuVisible = false;
						this.newLevelRequested = true;
						this.setState((byte) 8);
					} else if (y > (gameHeight >> 1) + 40 &&
							   y < (gameHeight >> 1) + 100 &&
							   x > 45 &&
							   x < 130) {

						// Yes area, x 46-129 around yesImage at x 50: replays the same saved
						// layout.
						frameCount = 0;
						this.newLevelRequested = false;
						this.restartLevel();
					}
				}
				break;
			}

		} else {
			boolean selected = false;
			switch (state) {
			case 8:
				// Exit is checked first, and the assignment records whether it was hit.
				if (selected = this.exitButton.release(x, y)) {
					this.midlet.exit();
				} else {
					// Continue resumes play with menuVisible still set, so the game stays frozen
					// under the touch overlay until the next tap.
					if (this.menuVisible &&
						(selected = this.continueButton.release(x, y))) {
						this.setState((byte) 2);
					}
					if (!selected) {
						if (this.newGameButton.release(x, y)) {
							// New Game goes through state 0, which loads images if needed and then
							// builds a fresh level.
							this.newLevelRequested = true;
							this.setState((byte) 0);
						} else if (this.optionButton.release(x, y)) {
							this.setState((byte) 9);
						} else if (this.helpButton.release(x, y)) {
							this.setState((byte) 10);
						} else if (this.aboutButton.release(x, y)) {
							this.setState((byte) 11);
						}
					}
				}
				break;

			case 9:

				// Releasing on the visible toggle flips its setting, so the next paint draws the
				// other button of the pair.
				if (sounds.settings[0] == 1) {
					if (selected = this.soundOnButton.release(x, y)) {
						sounds.settings[0] = 0;
					}
				} else if (selected = this.soundOffButton.release(x, y)) {
					sounds.settings[0] = 1;
				}

				if (sounds.settings[1] == 1) {
					if (selected = this.vibrateOnButton.release(x, y)) {
						sounds.settings[1] = 0;
					}
				} else if (selected = this.vibrateOffButton.release(x, y)) {
					sounds.settings[1] = 1;
				}

				// Back icon in the top right corner
				if (315 < x
					&& y > 10 && y < 55) {
					this.setState((byte) 8);
				}
				break;

			case 10:
				// Same back area as on the options screen: x above 315, y 11-54.
				if (315 < x
					&& y > 10 && y < 55) {
					this.setState((byte) 8);
				}
				break;

			case 11:
				if (315 < x
					&& y > 10 && y < 55) {
					this.setState((byte) 8);
				}
				break;
			}
		}
	}

	/**
	 * Applies a queued board touch on the game thread. The first touch selects a source cell, and
	 * a second touch in the same row or column starts a move toward it, unless the trolley's cell
	 * lies on that span. Any other second touch clears the selection, and touches on the trolley's
	 * cell or during a running move are dropped.
	 */
	private void handleTouch() {
		switch (this.pendingAction) {
		case 5:
			if (this.touchRow == trolleyRow
				&& this.touchCol == trolleyCol
				|| horizontalSwap
				|| verticalSwap) {
				break;
			}
			if (!hasFirstTouch) {
				hasFirstTouch = true;
				swapFromRow = this.touchRow;
				swapFromCol = this.touchCol;
				break;
			}
			// The move is valid only when exactly one of row or column differs, so touching the
			// source again clears the selection.
			if (this.touchRow == swapFromRow
				&& this.touchCol != swapFromCol ||
				this.touchCol == swapFromCol
				&& this.touchRow != swapFromRow) {
				swapToRow = this.touchRow;
				swapToCol = this.touchCol;
				swappedTile = this.tiles[swapFromRow][swapFromCol];
				// A move within a row sets horizontalSwap and a move within a column sets
				// verticalSwap. drawBoard and updateAnimation only test whether either flag is
				// set.
				if (swapFromRow == swapToRow
					&& swapFromCol != swapToCol) {
					horizontalSwap = true;
					for (int i = 0; i < rowCount; i++) {
						for (int j = 0; j < colCount; j++) {
							this.shiftV[i][j] = 0;
							this.shiftH[i][j] = 0;
						}
					}
				} else if (swapFromCol == swapToCol
						   && swapFromRow != swapToRow) {
					verticalSwap = true;
					for (int i = 0; i < rowCount; i++) {
						for (int j = 0; j < colCount; j++) {
							this.shiftV[i][j] = 0;
							this.shiftH[i][j] = 0;
						}
					}
				}
				shiftPixels = slidePixels = 0;
				// A move whose span includes the trolley's cell is cancelled and the selection
				// cleared.
				if (this.isTrolleyOnSwap(swapFromRow, swapFromCol, swapToRow, swapToCol)) {
					horizontalSwap = verticalSwap = false;
					hasFirstTouch = false;
					swapFromRow = -1;
					swapFromCol = -1;
					swapToRow = -1;
					swapToCol = -1;
					break;
				}
				// Marks the cells that shift one step toward the source and restarts both
				// animation phases. updateAnimation picks up the move on the next frame because a
				// move flag is set.
				this.markShift(swapFromRow, swapFromCol, swapToRow, swapToCol);
				swapMoveDone = (swapAnimDone = false);

				hasFirstTouch = false;
				break;
			}
			horizontalSwap = verticalSwap = false;
			hasFirstTouch = false;
			swapFromRow = -1;
			swapFromCol = -1;
			swapToRow = -1;
			swapToCol = -1;
		}

		this.pendingAction = 0;
	}

	/**
	 * Returns true when the trolley's cell lies between the two cells, inclusive, along their
	 * shared row or column; the ends may come in either order. Before the trolley lands its row
	 * and column are -1, so nothing matches.
	 */
	private boolean isTrolleyOnSwap(int rowA, int colA, int rowB, int colB) {
		int i;
		if (rowA == rowB) {
			if (colB > colA) {
				for (i = colA; i <= colB; i++) {
					if (rowA == trolleyRow && trolleyCol == i) {
						return true;
					}
				}
			} else {
				for (i = colB; i <= colA; i++) {
					if (rowA == trolleyRow && trolleyCol == i) {
						return true;
					}
				}
			}
		} else if (rowB > rowA) {
			for (i = rowA; i <= rowB; i++) {
				if (trolleyRow == i && trolleyCol == colA) {
					return true;
				}
			}
		} else {
			for (i = rowB; i <= rowA; i++) {
				if (trolleyRow == i && trolleyCol == colA) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Marks the cells from the one after the source through the destination to be drawn sliding
	 * one cell toward the source: -1 means left or up, 1 right or down. Example: in a row from
	 * column 1 to column 3, columns 2 and 3 get shiftH -1.
	 */
	private void markShift(int rowA, int colA, int rowB, int colB) {
		int i;
		if (rowA == rowB) {
			if (colB > colA) {
				for (i = colA + 1; i <= colB; i++) {
					this.shiftH[rowA][i] = -1;
				}
			} else {
				for (i = colB; i < colA; i++) {
					this.shiftH[rowA][i] = 1;
				}
			}

		} else if (colA == colB) {
			if (rowB > rowA) {
				for (i = rowA + 1; i <= rowB; i++) {
					this.shiftV[i][colA] = -1;
				}
			} else {
				for (i = rowB; i < rowA; i++) {
					this.shiftV[i][colA] = 1;
				}
			}
		}
	}

	/**
	 * Per-frame update. In states 5 and 6 it only advances the screen timers and the fall frame;
	 * in state 2 with no overlay it moves the trolley. A running move then advances its shift
	 * phase, which applies the move to tiles on the 8th frame, and its slide phase, which ends
	 * after 9 frames for moves of 1 to 6 cells.
	 */
	private void updateAnimation() {
		if (state == 5) {
			if (++frameCount > 30) {
				frameCount = 30;
			}
			return;
		}
		if (state == 6) {
			if (++fallFrame > 3) {
				fallFrame = 4;
			}
			if (++frameCount > 30) {
				frameCount = 31;
			}
			return;
		}
		if (state == 2 &&
			!this.menuVisible &&
			!this.showingIntro) {
			this.updateTrolley();
		}
		if (!horizontalSwap &&
			!verticalSwap) {
			return;
		}
		if (!swapAnimDone) {
			// 10, 20, ..., 80: on reaching 80 the shift ends, applySwap rewrites tiles, and all
			// shift marks are cleared.
			if ((shiftPixels += 10) > 70) {
				shiftPixels = 0;
				swapAnimDone = true;
				applySwap(swapFromRow, swapFromCol, swapToRow, swapToCol);

				for (int i = 0; i < rowCount; i++) {
					for (int j = 0; j < colCount; j++) {
						this.shiftV[i][j] = 0;
						this.shiftH[i][j] = 0;
					}
				}
			}
		}
		if (!swapMoveDone) {
			int steps = 0;
			if (swapFromRow == swapToRow) {
				steps = Math.abs(swapFromCol - swapToCol);
			} else {
				steps = Math.abs(swapFromRow - swapToRow);
			}
			// Example: a 2-cell move is 142 px, so 142 / 8 = 17 px per frame, and the slide ends
			// at 153 on the 9th frame.
			int dist = tileWidth * steps;
			slidePixels += dist / 8;
			if (slidePixels > dist) {
				swapMoveDone = true;
				slidePixels = 0;
				swapFromRow = -1;
				swapFromCol = -1;
				swapToRow = -1;
				swapToCol = -1;
				horizontalSwap = false;
				verticalSwap = false;
			}
		}
	}

	/**
	 * Moves the tile at A to B and shifts every tile between them one cell toward A, reading from
	 * a copy so that earlier writes don't affect later reads. A = column 1, B = column 3 turns [a
	 * b c d e] into [a c d b e]. Cells sharing neither row nor column are left unchanged.
	 */
	private void applySwap(int rowA, int colA, int rowB, int colB) {
		byte[][] temp = new byte[rowCount][colCount];
		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < colCount; j++) {
				temp[i][j] = this.tiles[i][j];
			}
		}
		if (rowA == rowB) {
			if (colB > colA) {
				for (int i = colA; i < colB; i++) {
					this.tiles[rowA][i] = temp[rowA][i + 1];
				}
			} else {
				for (int i = colB + 1; i <= colA; i++) {
					this.tiles[rowA][i] = temp[rowA][i - 1];
				}
			}

		} else {
			if (colA != colB) {
				return;
			}
			if (rowB > rowA) {
				for (int i = rowA; i < rowB; i++) {
					this.tiles[i][colA] = temp[i + 1][colA];
				}
			} else {
				for (int i = rowB + 1; i <= rowA; i++) {
					this.tiles[i][colA] = temp[i - 1][colA];
				}
			}
		}
		this.tiles[rowB][colB] = temp[rowA][colA];
	}

	/**
	 * Advances the trolley along the rail piece in the given cell; straight pieces move it
	 * pixel by pixel, curved pieces move it along a quarter circle.
	 */
	private void moveTrolley(int row, int col, int piece, int direction) {
		// centerX, centerY hold the cell corner that a curved piece's quarter circle turns around.
		int centerX;
		int centerY;
		currentGraphics.setColor(0x479eff);
		// For direction 0 the pieces run: 0 bottom to top, 1 left to right, 2 left to bottom, 3
		// top to left, 4 right to top, 5 bottom to right. Direction 1 runs each piece in reverse.
		// At the end of a piece, setTrolleyCell hands the trolley to the neighbour on the exit
		// side, or the trolley halts at the board edge.
		switch (direction) {
		case 0:
			switch (piece) {
			case 0:
				this.trolleyDirection = 3;
				if (this.fastMove) {
					// Straight pieces: in slow mode each tick up to 72 moves 1 px, and the next
					// tick moves one more pixel and hands over. In fast mode each tick moves 7 px
					// and tick 10 hands over after 70 px.
					if (moveTick <= 9) {
						trolleyY -= 7;
					} else if (moveTick > 9) {
						trolleyY -= 7;
						moveTick = 0;
						if (row - 1 >= 0) {
							// Leaving through the top enters the cell above from its bottom, which
							// is entry code 2.
							this.setTrolleyCell(row - 1, col, 2);
						} else {
							// There is no exit through the top row, so the trolley halts and falls
							// with trolleyAtEnd false.
							if (row == this.targetRow && col == this.targetCol) {
								trolleyAtEnd = false;
							}
							this.trolleyHalted = true;
						}
					}
				} else if (moveTick <= 72) {
					trolleyY -= 1;
				} else if (moveTick > 72) {
					trolleyY -= 1;
					moveTick = 0;
					if (row - 1 >= 0) {
						this.setTrolleyCell(row - 1, col, 2);
					} else {
						if (row == this.targetRow && col == this.targetCol) {
							trolleyAtEnd = false;
						}
						this.trolleyHalted = true;
					}
				}
				break;

			case 1:
				this.trolleyDirection = 2;
				if (this.fastMove) {
					if (moveTick <= 9) {
						trolleyX += 7;
					} else if (moveTick > 9) {
						trolleyX += 7;
						moveTick = 0;
						if (col + 1 <= colCount - 1) {
							this.setTrolleyCell(row, col + 1, 3);
						} else {
							if (row == this.targetRow && col == this.targetCol) {
								trolleyAtEnd = false;
							}
							this.trolleyHalted = true;
						}
					}
				} else if (moveTick <= 72) {
					trolleyX += 1;
				} else if (moveTick > 72) {
					trolleyX += 1;
					moveTick = 0;
					if (col + 1 <= colCount - 1) {
						this.setTrolleyCell(row, col + 1, 3);
					} else {
						if (row == this.targetRow && col == this.targetCol) {
							trolleyAtEnd = false;
						}
						this.trolleyHalted = true;
					}
				}
				break;

			case 2:
				this.trolleyDirection = 0;
				if (this.fastMove) {
					// Curves follow a quarter circle of radius 36, with y growing downward. Slow
					// mode steps 2 degrees per tick up to tick 45, which is 90 degrees, and hands
					// over on tick 46; fast mode steps 6 degrees per tick up to tick 15.
					if (moveTick <= 15) {
						// Piece 2 turns around the bottom-left corner from 270 to 360 degrees. At
						// 270 the cosine is 0 and the sine -1, which puts the trolley at (left,
						// bottom - 36), the middle of the left edge; it ends at (left + 36,
						// bottom), the middle of the bottom edge.
						centerX = boardLeft + col * tileWidth;
						centerY = boardTop + row * tileHeight + tileHeight;
						// Fixed-point arc point: the radius times the scaled cosine, shifted right
						// by 14. For example, cosine(270) = 0 and sine(270) = -16384 give offsets
						// 0 and -36.
						trolleyX = centerX + (36 * cosine(270 + moveTick * 6) >> 14);
						trolleyY = centerY + (36 * sine(270 + moveTick * 6) >> 14);
					} else if (moveTick > 15) {
						moveTick = 0;
						if (row + 1 <= rowCount - 1) {
							this.setTrolleyCell(row + 1, col, 0);
						} else {
							// Only leaving the target downward out of the bottom row sets
							// trolleyAtEnd, which updateTrolley turns into a win.
							if (row == this.targetRow && col == this.targetCol) {
								trolleyAtEnd = true;
							}
							this.trolleyHalted = true;
						}
					}
				} else if (moveTick <= 45) {
					centerX = boardLeft + col * tileWidth;
					centerY = boardTop + row * tileHeight + tileHeight;
					trolleyX = centerX + (36 * cosine(270 + moveTick * 2) >> 14);
					trolleyY = centerY + (36 * sine(270 + moveTick * 2) >> 14);
				} else if (moveTick > 45) {
					moveTick = 0;
					if (row + 1 <= rowCount - 1) {
						this.setTrolleyCell(row + 1, col, 0);
					} else {
						if (row == this.targetRow && col == this.targetCol) {
							trolleyAtEnd = true;
						}
						this.trolleyHalted = true;
					}
				}
				break;

			case 3:
				this.trolleyDirection = 1;
				if (this.fastMove) {
					if (moveTick <= 15) {
						// Piece 3 turns around the top-left corner from 0 to 90 degrees, from the
						// middle of the top edge to the middle of the left edge.
						centerX = boardLeft + col * tileWidth;
						centerY = boardTop + row * tileHeight;
						trolleyX = centerX + (36 * cosine(moveTick * 6) >> 14);
						trolleyY = centerY + (36 * sine(moveTick * 6) >> 14);
					} else if (moveTick > 15) {
						moveTick = 0;
						if (col - 1 >= 0) {
							this.setTrolleyCell(row, col - 1, 1);
						} else {
							if (row == this.targetRow && col == this.targetCol) {
								trolleyAtEnd = false;
							}
							this.trolleyHalted = true;
						}
					}
				} else if (moveTick <= 45) {
					centerX = boardLeft + col * tileWidth;
					centerY = boardTop + row * tileHeight;
					trolleyX = centerX + (36 * cosine(moveTick * 2) >> 14);
					trolleyY = centerY + (36 * sine(moveTick * 2) >> 14);
				} else if (moveTick > 45) {
					moveTick = 0;
					if (col - 1 >= 0) {
						this.setTrolleyCell(row, col - 1, 1);
					} else {
						if (row == this.targetRow && col == this.targetCol) {
							trolleyAtEnd = false;
						}
						this.trolleyHalted = true;
					}
				}
				break;

			case 4:
				this.trolleyDirection = 3;
				if (this.fastMove) {
					if (moveTick <= 15) {
						centerX = boardLeft + col * tileWidth + tileWidth;
						centerY = boardTop + row * tileHeight;
						trolleyX = centerX + (36 * cosine(90 + moveTick * 6) >> 14);
						trolleyY = centerY + (36 * sine(90 + moveTick * 6) >> 14);
					} else if (moveTick > 15) {
						moveTick = 0;
						if (row - 1 >= 0) {
							this.setTrolleyCell(row - 1, col, 2);
						} else {
							if (row == this.targetRow && col == this.targetCol) {
								trolleyAtEnd = false;
							}
							this.trolleyHalted = true;
						}
					}
				} else if (moveTick <= 45) {
					centerX = boardLeft + col * tileWidth + tileWidth;
					centerY = boardTop + row * tileHeight;
					trolleyX = centerX + (36 * cosine(90 + moveTick * 2) >> 14);
					trolleyY = centerY + (36 * sine(90 + moveTick * 2) >> 14);
				} else if (moveTick > 45) {
					moveTick = 0;
					if (row - 1 >= 0) {
						this.setTrolleyCell(row - 1, col, 2);
					} else {
						if (row == this.targetRow && col == this.targetCol) {
							trolleyAtEnd = false;
						}
						this.trolleyHalted = true;
					}
				}
				break;

			case 5:
				this.trolleyDirection = 2;
				if (this.fastMove) {
					if (moveTick <= 15) {
						centerX = boardLeft + col * tileWidth + tileWidth;
						centerY = boardTop + row * tileHeight + tileHeight;
						trolleyX = centerX + (36 * cosine(180 + moveTick * 6) >> 14);
						trolleyY = centerY + (36 * sine(180 + moveTick * 6) >> 14);
					} else if (moveTick > 15) {
						moveTick = 0;
						if (col + 1 <= colCount - 1) {
							this.setTrolleyCell(row, col + 1, 3);
						} else {
							if (row == this.targetRow && col == this.targetCol) {
								trolleyAtEnd = false;
							}
							this.trolleyHalted = true;
						}
					}
				} else if (moveTick <= 45) {
					centerX = boardLeft + col * tileWidth + tileWidth;
					centerY = boardTop + row * tileHeight + tileHeight;
					trolleyX = centerX + (36 * cosine(180 + moveTick * 2) >> 14);
					trolleyY = centerY + (36 * sine(180 + moveTick * 2) >> 14);
				} else if (moveTick > 45) {
					moveTick = 0;
					if (col + 1 <= colCount - 1) {
						this.setTrolleyCell(row, col + 1, 3);
					} else {
						if (row == this.targetRow && col == this.targetCol) {
							trolleyAtEnd = false;
						}
						this.trolleyHalted = true;
					}
				}
				break;
			}
			break;

		case 1:
			switch (piece) {
			case 0:
				this.trolleyDirection = 0;
				if (this.fastMove) {
					if (moveTick <= 9) {
						trolleyY += 7;
					} else if (moveTick > 9) {
						trolleyY += 7;
						moveTick = 0;
						if (row + 1 <= rowCount - 1) {
							this.setTrolleyCell(row + 1, col, 0);
						} else {
							if (row == this.targetRow && col == this.targetCol) {
								trolleyAtEnd = true;
							}
							this.trolleyHalted = true;
						}
					}
				} else if (moveTick <= 72) {
					trolleyY += 1;
				} else if (moveTick > 72) {
					trolleyY += 1;
					moveTick = 0;
					if (row + 1 <= rowCount - 1) {
						this.setTrolleyCell(row + 1, col, 0);
					} else {
						if (row == this.targetRow && col == this.targetCol) {
							trolleyAtEnd = true;
						}
						this.trolleyHalted = true;
					}
				}
				break;

			case 1:
				this.trolleyDirection = 1;
				if (this.fastMove) {
					if (moveTick <= 9) {
						trolleyX -= 7;
					} else if (moveTick > 9) {
						trolleyX -= 7;
						moveTick = 0;
						if (col - 1 >= 0) {
							this.setTrolleyCell(row, col - 1, 1);
						} else {
							if (row == this.targetRow && col == this.targetCol) {
								trolleyAtEnd = false;
							}
							this.trolleyHalted = true;
						}
					}
				} else if (moveTick <= 72) {
					trolleyX -= 1;
				} else if (moveTick > 72) {
					trolleyX -= 1;
					moveTick = 0;
					if (col - 1 >= 0) {
						this.setTrolleyCell(row, col - 1, 1);
					} else {
						if (row == this.targetRow && col == this.targetCol) {
							trolleyAtEnd = false;
						}
						this.trolleyHalted = true;
					}
				}
				break;

			case 2:
				this.trolleyDirection = 1;
				if (this.fastMove) {
					if (moveTick <= 15) {
						centerX = boardLeft + col * tileWidth;
						centerY = boardTop + row * tileHeight + tileHeight;
						trolleyX = centerX + (36 * cosine(360 - moveTick * 6) >> 14);
						trolleyY = centerY + (36 * sine(360 - moveTick * 6) >> 14);
					} else if (moveTick > 15) {
						moveTick = 0;
						if (col - 1 >= 0) {
							this.setTrolleyCell(row, col - 1, 1);
						} else {
							if (row == this.targetRow && col == this.targetCol) {
								trolleyAtEnd = false;
							}
							this.trolleyHalted = true;
						}
					}
				} else if (moveTick <= 45) {
					centerX = boardLeft + col * tileWidth;
					centerY = boardTop + row * tileHeight + tileHeight;
					trolleyX = centerX + (36 * cosine(360 - moveTick * 2) >> 14);
					trolleyY = centerY + (36 * sine(360 - moveTick * 2) >> 14);
				} else if (moveTick > 45) {
					moveTick = 0;
					if (col - 1 >= 0) {
						this.setTrolleyCell(row, col - 1, 1);
					} else {
						if (row == this.targetRow && col == this.targetCol) {
							trolleyAtEnd = false;
						}
						this.trolleyHalted = true;
					}
				}
				break;

			case 3:
				this.trolleyDirection = 3;
				if (this.fastMove) {
					if (moveTick <= 15) {
						centerX = boardLeft + col * tileWidth;
						centerY = boardTop + row * tileHeight;
						trolleyX = centerX + (36 * cosine(90 - moveTick * 6) >> 14);
						trolleyY = centerY + (36 * sine(90 - moveTick * 6) >> 14);
					} else if (moveTick > 15) {
						moveTick = 0;
						if (row - 1 >= 0) {
							this.setTrolleyCell(row - 1, col, 2);
						} else {
							if (row == this.targetRow && col == this.targetCol) {
								trolleyAtEnd = false;
							}
							this.trolleyHalted = true;
						}
					}
				} else if (moveTick <= 45) {
					centerX = boardLeft + col * tileWidth;
					centerY = boardTop + row * tileHeight;
					trolleyX = centerX + (36 * cosine(90 - moveTick * 2) >> 14);
					trolleyY = centerY + (36 * sine(90 - moveTick * 2) >> 14);
				} else if (moveTick > 45) {
					moveTick = 0;
					if (row - 1 >= 0) {
						this.setTrolleyCell(row - 1, col, 2);
					} else {
						if (row == this.targetRow && col == this.targetCol) {
							trolleyAtEnd = false;
						}
						this.trolleyHalted = true;
					}
				}
				break;

			case 4:
				this.trolleyDirection = 2;
				if (this.fastMove) {
					if (moveTick <= 15) {
						centerX = boardLeft + col * tileWidth + tileWidth;
						centerY = boardTop + row * tileHeight;
						trolleyX = centerX + (36 * cosine(180 - moveTick * 6) >> 14);
						trolleyY = centerY + (36 * sine(180 - moveTick * 6) >> 14);
					} else if (moveTick > 15) {
						moveTick = 0;
						if (col + 1 <= colCount - 1) {
							this.setTrolleyCell(row, col + 1, 3);
						} else {
							if (row == this.targetRow && col == this.targetCol) {
								trolleyAtEnd = false;
							}
							this.trolleyHalted = true;
						}
					}
				} else if (moveTick <= 45) {
					centerX = boardLeft + col * tileWidth + tileWidth;
					centerY = boardTop + row * tileHeight;
					trolleyX = centerX + (36 * cosine(180 - moveTick * 2) >> 14);
					trolleyY = centerY + (36 * sine(180 - moveTick * 2) >> 14);
				} else if (moveTick > 45) {
					moveTick = 0;
					if (col + 1 <= colCount - 1) {
						this.setTrolleyCell(row, col + 1, 3);
					} else {
						if (row == this.targetRow && col == this.targetCol) {
							trolleyAtEnd = false;
						}
						this.trolleyHalted = true;
					}
				}
				break;

			case 5:
				this.trolleyDirection = 0;
				if (this.fastMove) {
					if (moveTick <= 15) {
						centerX = boardLeft + col * tileWidth + tileWidth;
						centerY = boardTop + row * tileHeight + tileHeight;
						trolleyX = centerX + (36 * cosine(270 - moveTick * 3) >> 14);
						trolleyY = centerY + (36 * sine(270 - moveTick * 3) >> 14);
					} else if (moveTick > 15) {
						moveTick = 0;
						if (row + 1 <= rowCount - 1) {
							this.setTrolleyCell(row + 1, col, 0);
						} else {
							if (row == this.targetRow && col == this.targetCol) {
								trolleyAtEnd = true;
							}
							this.trolleyHalted = true;
						}
					}
				} else if (moveTick <= 45) {
					centerX = boardLeft + col * tileWidth + tileWidth;
					centerY = boardTop + row * tileHeight + tileHeight;
					trolleyX = centerX + (36 * cosine(270 - moveTick * 2) >> 14);
					trolleyY = centerY + (36 * sine(270 - moveTick * 2) >> 14);
				} else if (moveTick > 45) {
					moveTick = 0;
					if (row + 1 <= rowCount - 1) {
						this.setTrolleyCell(row + 1, col, 0);
					} else {
						if (row == this.targetRow && col == this.targetCol) {
							trolleyAtEnd = true;
						}
						this.trolleyHalted = true;
					}
				}
				break;
			}
			break;

		// Any direction other than 0 or 1, such as the -1 left when the start piece has no top
		// entry, halts the trolley.
		default:
			this.trolleyHalted = true;
		}
	}

	/**
	 * Puts the trolley on the given cell if its rail piece connects to the side it enters from,
	 * otherwise halts the trolley.
	 */
	private void setTrolleyCell(int row, int col, int direction) {
		// direction is how the trolley is moving as it enters: 0 down (entering at the top), 1
		// left (at the right), 2 up (at the bottom), 3 right (at the left). Only the three pieces
		// with an opening on that side are accepted, and trolleyDir is set so the piece runs from
		// that side. moveTick is left to the caller, which has already reset it.
		switch (direction) {
		case 0:
			if (this.tiles[row][col] == 0) {
				trolleyRow = row;
				trolleyCol = col;
				trolleyPiece = 0;
				trolleyDir = 1;
			} else if (this.tiles[row][col] == 3) {
				trolleyRow = row;
				trolleyCol = col;
				trolleyPiece = 3;
				trolleyDir = 0;
			} else if (this.tiles[row][col] == 4) {
				trolleyRow = row;
				trolleyCol = col;
				trolleyPiece = 4;
				trolleyDir = 1;
			} else {
				this.trolleyHalted = true;
			}
			break;

		case 1:
			if (this.tiles[row][col] == 1) {
				trolleyRow = row;
				trolleyCol = col;
				trolleyPiece = 1;
				trolleyDir = 1;
			} else if (this.tiles[row][col] == 4) {
				trolleyRow = row;
				trolleyCol = col;
				trolleyPiece = 4;
				trolleyDir = 0;
			} else if (this.tiles[row][col] == 5) {
				trolleyRow = row;
				trolleyCol = col;
				trolleyPiece = 5;
				trolleyDir = 1;
			} else {
				this.trolleyHalted = true;
			}
			break;

		case 2:
			if (this.tiles[row][col] == 0) {
				trolleyRow = row;
				trolleyCol = col;
				trolleyPiece = 0;
				trolleyDir = 0;
			} else if (this.tiles[row][col] == 2) {
				trolleyRow = row;
				trolleyCol = col;
				trolleyPiece = 2;
				trolleyDir = 1;
			} else if (this.tiles[row][col] == 5) {
				trolleyRow = row;
				trolleyCol = col;
				trolleyPiece = 5;
				trolleyDir = 0;
			} else {
				this.trolleyHalted = true;
			}
			break;

		case 3:
			if (this.tiles[row][col] == 1) {
				trolleyRow = row;
				trolleyCol = col;
				trolleyPiece = 1;
				trolleyDir = 0;
			} else if (this.tiles[row][col] == 3) {
				trolleyRow = row;
				trolleyCol = col;
				trolleyPiece = 3;
				trolleyDir = 1;
			} else if (this.tiles[row][col] == 2) {
				trolleyRow = row;
				trolleyCol = col;
				trolleyPiece = 2;
				trolleyDir = 0;
			} else {
				this.trolleyHalted = true;
			}
			break;
		}
	}

	/**
	 * Moves the trolley one frame. While dropping, it falls toward row 0 and then lands on the
	 * start piece. On the rails it closes the gate and advances along the current piece, and once
	 * halted it either rolls off the exit and wins (state 5) or falls (state 6).
	 */
	private void updateTrolley() {
		if (trolleyMoving) {
			// Drop timeline from y -64: dropCounter values 3-87 move 3 px per frame, 29 frames
			// reaching y 23, and 90-120 pause for 11 frames. After that the counter is set back to
			// 120 each frame while the trolley creeps 1 px per frame and the gate opens, reaching
			// boardTop 78 after 55 more frames.
			dropCounter += 3;

			if (dropCounter < 90) {
				trolleyY += 3;
			} else if (dropCounter > 120) {
				trolleyY += 1;
				dropCounter = 120;
				slideOffset += 5;
				if (slideOffset > tileWidth - 16) {
					slideOffset = tileWidth - 16;
				}
			}
			// On landing, the start piece must accept a trolley from the top: pieces 0 and 4 run
			// with dir 1 and piece 3 with dir 0. Any other piece leaves trolleyDir at -1 from
			// startLevel or restartLevel, so moveTrolley halts the trolley at once and it falls.
			if (trolleyY >= boardTop) {
				if (tiles[this.cursorRow][this.cursorCol] != 0) {
					if (tiles[this.cursorRow][this.cursorCol] == 3) {
						this.trolleyDir = 0;
					} else if (tiles[this.cursorRow][this.cursorCol] == 4) {
						this.trolleyDir = 1;
					}
				} else {
					this.trolleyDir = 1;
				}
				this.trolleyRow = this.cursorRow;
				this.trolleyCol = this.cursorCol;
				trolleyPiece = tiles[this.cursorRow][this.cursorCol];
				moveTick = 0;
				trolleyHalted = false;
				// Snap to the top edge of row 0 and run the first tick immediately.
				trolleyY = boardTop;
				trolleyMoving = false;
				this.dropCounter = 0;
				this.moveTrolley(this.trolleyRow, this.trolleyCol, trolleyPiece, this.trolleyDir);
				return;
			} else if (this.dropCounter == 99) {
				try {
					this.sounds.load("/res/sound/trollyMove.wav", 4);
					this.sounds.play();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// The gate closes 10 px per frame.
			slideOffset -= 10;
			if (slideOffset < 0) {
				slideOffset = 0;
			}
			++moveTick;
			if (!trolleyHalted) {
				moveTrolley(this.trolleyRow, this.trolleyCol, trolleyPiece, this.trolleyDir);
			} else {
				// Win: the trolley rolls down 10 px per frame until y 700, below the 640-px game
				// area, and then the win screen shows.
				if (trolleyAtEnd) {
					trolleyY += 10;
					if (trolleyY > 700) {
						trolleyY = 700;
						state = 5;
						frameCount = 0;
					}
					this.fastMove = false;
					this.sounds.stop();
				} else {
					// Loss: play the fall sound, vibrate if enabled, and start the fall animation
					// from frame 0.
					try {
						this.sounds.stop();
						this.sounds.load("/res/sound/trollyFall.amr", 5);
						this.sounds.playEffect();
					} catch (Exception e) {
						e.printStackTrace();
					}
					this.fastMove = false;
					state = 6;
					this.vibrate();
					frameCount = 0;
					fallFrame = 0;
				}
			}
			// Cell under a point 20 px right of and below the trolley centre; x 180 gives column
			// (180 + 20 - 3) / 71 = 2.
			startCol = (trolleyX + 20 - boardLeft) / tileWidth;
			startRow = (trolleyY + 20 - boardTop) / tileHeight;
		}
	}

	/**
	 * Vibrates for 500 ms, only when the vibration setting settings[1] is 1.
	 */
	private void vibrate() {
		if (sounds.settings[1] == 1) {
			midlet.display.vibrate(500);
		}
	}

	public final void showNotify() {
	}

	/**
	 * When the canvas is hidden during states 0-4, the game pauses under the touch overlay and the
	 * sound is paused. The win, loss and menu screens are left as they are.
	 */
	public final void hideNotify() {
		if (state != 5 &&
			state != 6 && state < 7) {
			this.menuVisible = true;
			sounds.pause();
		}
	}

	/**
	 * Game loop. Each pass advances the logo timer, then updateAnimation (skipped while an overlay
	 * is up, except on the win and loss screens), then any queued touch. It then sleeps so the
	 * frame lasts at least 50 ms and requests a repaint.
	 */
	public final void run() {
		Thread currentThread = Thread.currentThread();

		while (this.gameThread == currentThread) {
			++frameCount;

			frameStartTime = System.currentTimeMillis();
			try {
				switch (state) {
				case 7: {
					if (frameCount > 60) {
						this.setState((byte) 8);
					}
					break;
				}
				}
			} catch (Exception gameStateException) {
				gameStateException.printStackTrace();
			}

			if (!this.menuVisible && !this.showingIntro ||
				state == 5 ||
				state == 6) {
				this.updateAnimation();
			}

			if (this.pendingAction != 0) {
				this.handleTouch();
			}

			// Keep each frame at least 50 ms long
			frameDuration = System.currentTimeMillis() - frameStartTime;
			// Example: 12 ms of work leaves a 38 ms sleep, and a frame over 50 ms sleeps not at
			// all.
			int deficit = (int) (50 - frameDuration);
			if (deficit > 0) {
				try {
					Thread.sleep(deficit);
				} catch (InterruptedException loopException) {
				}
			}

			this.repaint();
		}
	}

	/**
	 * Looks up sineTable (index in whole degrees, 0-90) by quadrant symmetry; callers multiply by
	 * a radius and shift right by 14, e.g. sineTable[30] = 8192 gives 36*8192 >> 14 = 18. Inputs
	 * are first brought into 0-360: a negative angle becomes its remainder plus 360, so -90
	 * becomes 270, and angles above 360 become their remainder. Example: sine(300) =
	 * -sineTable[60].
	 */
	private static int sine(int input) {
		if (input < 0) {
			input %= 360;
			input += 360;
		} else if (input > 360) {
			input %= 360;
		}

		if (input < 91) {
			return sineTable[input];
		}
		if (input < 181) {
			return sineTable[180 - input];
		}
		if (input < 271) {
			return -sineTable[input - 180];
		}
		return -sineTable[360 - input];
	}

	/**
	 * Uses cos t = sin(90 - t); for example cosine(360) = sine(-270) = sine(90) = 16384.
	 */
	private int cosine(int theta) {
		return sine(90 - theta);
	}
}
