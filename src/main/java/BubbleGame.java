import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BubbleGame {
	/**
	 * Shared score table taken from MainCanvas.scoreBoard; initHighScores seeds it, paintNameEntry
	 * formats the current score with it and paintHighScores lists its rows by 1-based rank.
	 */
	private static Menu highScores;
	private static Strings strings;
	/**
	 * One text form shared by the level list title, the round intro, the closing scroll and the
	 * help page; each user calls clearForm and setText before painting, so whichever screen ran
	 * last owns its contents.
	 */
	private static MenuForm form;
	private static Random random = new Random();
	private static int screenWidth;
	private static int screenHeight;
	public static int startY = 70;
	public static int frameDelay = 80;
	/**
	 * Origin of the board inside frameBuffer; buildBoard sets both to 0, and every board, sprite
	 * and popup coordinate is written relative to them.
	 */
	private static short leftX;
	private static short topY;
	/**
	 * Horizontal limits the flying shot is mirrored against; buildBoard makes them equal to the
	 * board edges.
	 */
	private static short wallLeft;
	private static short wallRight;
	/**
	 * Board cell geometry: boardLeft is x 48 and boardRight is 143 pixels further. boardTop starts
	 * at 28 and grows by 16 each time the ceiling comes down in level play, so row r is drawn at
	 * boardTop + 16r - 2.
	 */
	private static short boardLeft;
	private static short boardRight;
	private static short boardTop;
	/**
	 * Board picture for the current levelIndex; its size fixes the off-screen buffer, the touch
	 * zones and the bottom limit for falling sprites. drawMenuBackground drops it on pause and
	 * resumeGame loads it again.
	 */
	private static Image background;
	/**
	 * Index of the /bw and /wall image pair in use; it is -1 until the first board, so that build
	 * always loads both images.
	 */
	private static int levelIndex;
	/**
	 * Number of /bw images found at start; level play spreads the 30 rounds over them and endless
	 * play picks one at random.
	 */
	private static int levelCount;
	private static Image pauseImage;
	private static Image ballSheet;
	private static Image explosionSheet;
	private static Image creatureSheet;
	private static Image bubbleSheet;
	private static Image bobSheet;
	/**
	 * Set when the next paintGame must rebuild the whole board frame instead of only the marked
	 * rectangles.
	 */
	private static boolean redrawAll;
	/**
	 * Paired x and y components of a direction for each aim index, used for the aim arrow, the
	 * shot path and the jumps of creatures; aiming never takes the index past length - 7.
	 */
	private static byte[] gradientX;
	private static byte[] gradientY;
	/**
	 * Aim state: swingOffset indexes the direction tables away from the centre, and swingDirection
	 * picks the side, 1 adding the x component to the pivot and 0 subtracting it.
	 */
	private static byte swingDirection;
	private static short swingOffset;
	// bounding box of the aim line
	private static short collisionX;
	private static short collisionY;
	private static short collisionW;
	private static short collisionH;
	// previous bounding box of the aim line
	private static short lineX;
	private static short lineY;
	private static short lineW;
	private static short lineH;
	/**
	 * Arrow points from computeAimLine: the tip ahead of the pivot, the tail behind it, and the
	 * ends of the two head strokes drawn back from the tip.
	 */
	private static short tipX;
	private static short tipY;
	private static short tailX;
	private static short tailY;
	private static short firstHeadX;
	private static short firstHeadY;
	private static short secondHeadX;
	private static short secondHeadY;
	// dirty area of the aim line
	private static short clipX;
	private static short clipY;
	private static short clipW;
	private static short clipH;
	/**
	 * Pivot of the aim arrow, x 120 and y 218 from the board origin; the shooter sits centred on
	 * it.
	 */
	private static short aimCenterX;
	private static short aimCenterY;
	/**
	 * Bit 1 asks paintGame to draw the arrow inside the clip rectangle; bit 2 asks it to restore
	 * the background over the previous box held in lineX to lineH.
	 */
	private static byte lineDirty;
	/**
	 * Which aim input is held: 1 for the side swung by key bit 8 or touch zone 2, 2 for key bit 4
	 * or zone 1, 0 for none. aimRepeat counts the ticks it has been held, to speed up the swing.
	 */
	private static byte aimKey;
	private static byte aimRepeat;
	/**
	 * Pool of all ball sprites. Indexes 0 and 1 start as the shooter and the next ball. The anchor
	 * of each sprite names its role: 2 free, 4 on the grid, 8 a wobble flag, 16 to explode, 32
	 * exploding, 0x40 waiting to fall, 0x80 falling, 256 and 512 a creature, 1 gone below the
	 * board, 0x400 next ball, 0x800 shooter, 0x1000 greyed.
	 */
	private static Sprite[] bubbles = new Sprite[86];
	/**
	 * Maps each grid cell to a sprite index in bubbles, -1 when empty. Rows alternate between 8
	 * and 7 cells, so each pair of rows takes 15 entries. With rowParity 1, row r begins at 8r -
	 * r/2; with rowParity 0 it begins at 7r + r/2. The 90 entries cover rows 0 to 11.
	 */
	private static short[] gridSlots = new short[90];
	/**
	 * Scratch marks for the flood fills. They are cleared for rows 0 to rowCount before each fill,
	 * and their meaning differs between floodCells, markConnected and markMatching.
	 */
	private static byte[] gridFlags = new byte[90];
	/**
	 * Cells under a sprite's rectangle, written by getOverlapSlots; 16 entries, sized in
	 * loadResources for the largest sprite.
	 */
	private static short[] neighbourSlots;
	/**
	 * 1 when row 0 is a full row of 8 cells, 0 when it has 7; endless play flips it each time a
	 * new row is pushed in.
	 */
	private static byte rowParity;
	/**
	 * Number of rows a ball may rest in: 11 at the start of a board and one less after each
	 * ceiling drop in level play.
	 */
	private static short rowCount;
	/**
	 * Lowest row holding a resting ball; when it reaches rowCount the game is lost.
	 */
	private static short lowestRow;
	private static Sprite shooter;
	/**
	 * shotFlying is 1 from the release frame until the ball snaps. shotAngle and shotDirection
	 * copy the aim at release, and shotDirection flips at each wall bounce.
	 */
	private static byte shotFlying;
	private static short shotAngle;
	private static byte shotDirection;
	private static Sprite nextBubble;
	/**
	 * Two points the next ball passes through while being carried to the pivot after a throw.
	 */
	private static short[] nextBubbleXs = {72, 101};
	private static short[] nextBubbleYs = {220, 206};
	/**
	 * 1 while the newly drawn next ball slides in from the left; only the part right of x 52 is
	 * shown.
	 */
	private static byte nextSliding;
	/**
	 * pendingCount counts cut-off balls still waiting to fall; fallingCount counts falling,
	 * exploding and creature sprites still moving. update walks the pool until it has handled
	 * their sum.
	 */
	private static short pendingCount;
	private static short fallingCount;
	/**
	 * activeCount is the number of wobbling balls, at most six; wobbleSlots holds their sprite
	 * indexes, with -1 for a free place.
	 */
	private static short activeCount;
	private static short[] wobbleSlots = new short[6];
	/**
	 * Sprites that may start a wobble: grid balls plus the shooter and the next ball. It is kept
	 * in step as balls are added, matched or fall away.
	 */
	private static short totalSlots;
	/**
	 * Four-frame flash shown over a ball that landed without making a match; its index is the
	 * landed ball's sprite.
	 */
	private static Sprite landingFlash;
	private static byte flashActive;
	/**
	 * Set by markConnected when the group it floods reaches row 0.
	 */
	private static byte touchesTop;
	/**
	 * Size of the same-colour group that markMatching found for the last landed ball.
	 */
	private static short matchCount;
	/**
	 * rowDropPending makes the next update lower the board; shotsUntilDrop counts the throws left
	 * until then, starting at colorCount + 4.
	 */
	private static byte rowDropPending;
	private static short shotsUntilDrop;
	/**
	 * Shake of the board before a drop. shakeOffset is the current sideways displacement of every
	 * grid ball, between -1 and 1, which snapping and hit tests correct for; shakeStep paces the
	 * shake while two throws remain.
	 */
	private static short shakeOffset;
	private static short shakeStep;
	private static byte shakeDirection;
	/**
	 * colorMask has bit c set for each colour c from 0 to 7 that counts, and colorCount is the
	 * number of set bits. New shooter colours are drawn only from the mask.
	 */
	private static short colorCount;
	private static byte colorMask;
	/**
	 * Balls on the grid, not counting the shooter and next ball; reaching 0 clears a level or, in
	 * endless play, forces a new row.
	 */
	private static short ballCount;
	/**
	 * 1 for level play from levelData, 0 for endless random boards.
	 */
	private static byte isLevelMode;
	private static Sprite bob;
	private static Sprite bobFace;
	private static Sprite bobTarget;
	private static Sprite pointer;
	/**
	 * Six positions, relative to the board origin, that the pointer sprite steps around while the
	 * player aims; bobTarget uses the same index to pick frames 10 to 15.
	 */
	private static short[] pointerXs = {149, 150, 148, 144, 142, 144};
	private static short[] pointerYs = {222, 226, 229, 228, 226, 223};
	/**
	 * Ceiling pieces for level play. Entry 0 is the lowest edge and the others fill the space
	 * above it; pieces are taken in index order with anchor 4, and the first one still at anchor 2
	 * ends the used part.
	 */
	private static Sprite[] wallSprites = new Sprite[11];
	private static Image wallImage;
	private static int score;
	/**
	 * Bit 1 redraws the score; bit 2 first restores the background behind it.
	 */
	private static byte scoreDirty;
	private static Image digitsImage;
	/**
	 * Recoloured copy of the digit strip for the selected entry of the level list; it exists only
	 * while the list is open.
	 */
	private static Image highlightDigits;
	/**
	 * Handed unchanged to Toolkit.recolorImage to produce highlightDigits.
	 */
	private static final short[] DIGIT_PALETTE = {255, 255, 255, 15, 118, 184, 181, 181, 181, 0, 87, 187, 225, 225, 225, 58,
			112, 216, 0, 17, 53, 255, 255, 255};
	/**
	 * gameOver starts a countdown of 28 update calls before finishGame; levelCleared runs the
	 * level-end animation and the bonus.
	 */
	private static byte gameOver;
	private static byte levelCleared;
	private static int gameOverCountdown;
	/**
	 * endScreen shows the closing text after the last round; scrollPhase and scrollY drive its
	 * scrolling.
	 */
	private static byte endScreen;
	private static byte scrollPhase;
	private static int scrollY;
	private static int fontHeight;
	/**
	 * When 1, touches and fire keys do not act on play; set by hint cards, the bonus count and the
	 * end screen.
	 */
	private static byte inputLocked;
	/**
	 * Zero-based round in level play; the intro and the list show it plus one.
	 */
	private static short roundNumber;
	/**
	 * 61 bytes per round: an allowed-colour mask, then 60 cells that each hold a colour 0 to 7, 8
	 * for a random allowed colour, or -1 for empty.
	 */
	private static byte[] levelData;
	/**
	 * highestLevel is the highest round reached and sets the list length; startLevel is the last
	 * round started and places the list cursor. Both change before MainCanvas.saveSettings is
	 * called.
	 */
	private static short highestLevel = 0;
	private static short startLevel = 0;
	/**
	 * Level list state: listFirst and listLast are the 1-based entries shown, listCursor is the
	 * selected one and listVisible is how many fit. listDirty bit 2 clears the number column and
	 * bit 1 redraws the numbers.
	 */
	private static byte levelSelectActive;
	private static byte listDirty;
	private static short listFirst;
	private static short listLast;
	private static short listCursor;
	private static short listVisible;
	private static byte levelIntro;
	/**
	 * Counts painted frames in level play up to 910 and feeds the time bonus; during the intro,
	 * the level-end sequence and the end screen it times those instead.
	 */
	private static int roundTimer;
	/**
	 * bonusLevel is roundTimer / 14 at the moment the level cleared, and levelBonus is the points
	 * still to be counted into the score; bonusRound is 1 when that bonus is above 0.
	 */
	private static short bonusLevel;
	private static int levelBonus;
	private static byte bonusRound;
	/**
	 * Popup states: bit 1 to draw, bit 2 to restore the background behind them.
	 */
	private static byte popupLevelUp;
	private static byte popupBonus;
	private static byte popupHighScore;
	/**
	 * Set at the end of each board frame painted by paintGame and cleared by update, so the game
	 * advances at most one step per painted frame.
	 */
	private static byte tickPending;
	private static int themeSoundId;
	/**
	 * Sound queued to play once the board is painted; soundDelay counts the frames before it
	 * starts.
	 */
	private static int pendingSound = -1;
	private static int soundDelay = -1;
	/**
	 * Off-screen image the size of the board. The incremental drawing happens here, and it is
	 * copied centred onto the screen each frame.
	 */
	private static Image frameBuffer;
	private static Graphics frameGraphics;
	private static Image buttonFrame;
	private static Image buttonCenter;
	private static Image buttonFrameSelected;
	private static Image buttonCenterSelected;
	/**
	 * Touch zone under the finger as returned by hitTestButton, -1 for none; update reads zones 1
	 * and 2 for aiming. pointerZoneShown is the zone drawn highlighted.
	 */
	private static int pointerZone = -1;
	private static int pointerZoneShown = -1;
	/**
	 * Hint card text, its packed line table, its line count (-1 asks for a new wrap) and
	 * hintIndex, which is -1 when no card is up.
	 */
	private static String speechText;
	private static int[] speechLineStarts = new int[16];
	private static int speechLineCount;
	private static int hintIndex = -1;
	private static Image speechBubble;
	/**
	 * Ten names written with score 1 into a fresh score table.
	 */
	private static final String[] DEFAULT_NAMES = {"Ace", "Bix", "Cog", "Dax", "Elf", "Fox", "Gus", "Hex", "Ivo", "Jix"};
	/**
	 * Key code sequences compared with the end of keyHistory after every key in play.
	 */
	private static final byte[][] CHEAT_CODES = {{50, 51, 54, 54, 57}, {57, 51, 55, 50, 51, 55, 55, 56, 51, 55}};
	/**
	 * Last 11 key codes, oldest first.
	 */
	private static byte[] keyHistory = new byte[11];
	/**
	 * Set once a key sequence took effect; finishGame then records a score of 0.
	 */
	private static byte cheatUsed;
	/**
	 * Text for paintMessage and its packed line table.
	 */
	private static String menuText;
	private static int[] menuLineStarts;
	/**
	 * Name entry state. selectedIndex is the letter column and pressedIndex the arrow cell held (0
	 * upper, 1 lower, -1 none); hoverIndex is the one drawn highlighted, lineHeight the font
	 * height from the last full paint and lastTapTime the time base for arrow repeat.
	 */
	private static int selectedIndex;
	private static int pressedIndex;
	private static int hoverIndex;
	private static int lineHeight;
	private static long lastTapTime;
	/**
	 * Time by which the next paintGame call is expected; 0 turns the check off.
	 */
	private static long idleDeadline = 0L;
	/**
	 * Index into FLASH_COLORS, advanced once per board frame.
	 */
	private static int flashIndex;
	/**
	 * Colours cycled around the frame that a hint card points at.
	 */
	private static final int[] FLASH_COLORS = {16777215, 16776960, 16744448, 16711680, 16711680, 16744448, 16776960, 16777215};
	private static String commandsText;
	private static int[] commandLineStarts = new int[8];
	private static boolean topBarVisible = true;
	/**
	 * Number of wrapped lines of commandsText; -1 makes the next drawForm wrap it again.
	 */
	private static int commandCount = -1;
	/**
	 * Button under the finger on the text pages, and the one drawn highlighted.
	 */
	private static int commandPressed;
	private static int commandHover;
	/**
	 * When true, the next paintNameEntry rebuilds the letter columns from MainCanvas.playerName.
	 */
	private static boolean needsNameSetup = true;
	private static boolean needsRepaint;
	private static String nameCharset;
	private static String playerName = "BUB";
	/**
	 * For each letter column, the index into nameCharset, or -1 for a blank.
	 */
	private static int[] nameLetterIndices;
	private static StringBuffer scoreText;
	/**
	 * form.firstLine at the last full help paint; a difference means the text scrolled.
	 */
	private static byte lastHelpLine = -1;
	private static byte helpNeedsLayout = 1;
	/**
	 * Frame number of the last letter change or help scroll, so a key acts at most once per frame.
	 */
	private static int lastKeyTick = -1;
	/**
	 * About page text, built once, with its packed line table, line count and a flag for a full
	 * repaint.
	 */
	private static String aboutText;
	private static int[] aboutLineStarts;
	private static int aboutLineCount;
	private static boolean aboutFullRedraw;
	/**
	 * About page button: commandActive draws it highlighted, and commandPending keeps that while
	 * the finger stays on it.
	 */
	private static boolean commandActive;
	private static boolean commandPending;
	private static boolean tutorialOn = true;
	private static StringBuffer optionText;

	/**
	 * Requests a garbage collection and sleeps 50 ms to give it time, around large image loads or
	 * drops; an interrupted sleep is ignored.
	 */
	private static void collectGarbage() {
		System.gc();
		try {
			Thread.sleep(50L);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Stores the canvas size used to centre the board and the lists and for every full-screen
	 * clip; it must be set before any paint method runs.
	 */
	public static void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * Fills the shared score table with the ten default names at score 1 and saves it;
	 * MainCanvas.scoreBoard must be set first.
	 */
	public static void initHighScores() {
		highScores = MainCanvas.scoreBoard;
		for (int i = 0; i < DEFAULT_NAMES.length; i++) {
			highScores.addScore(DEFAULT_NAMES[i], 1);
		}
		highScores.save();
	}

	/**
	 * Loads everything the game screens need, reporting progress from 70 to 90. It must run before
	 * startRound, since buildBoard reads levelData, the direction tables, the ball sheet and the
	 * pooled sprites made here.
	 */
	public static void loadResources() {
		highScores = MainCanvas.scoreBoard;
		strings = MainCanvas.strMgr;
		form = MainCanvas.dialog;
		MainCanvas.updateProgress(70);
		levelData = Toolkit.readResource("/levels.dat");
		gradientX = Toolkit.readResource("/gradientsX.dat");
		gradientY = Toolkit.readResource("/gradientsY.dat");
		// The largest rectangle tested against the grid is the 45 by 44 explosion. It can cover
		// 45/18 + 1 = 3 columns plus one for the remainder, 4 in all, and 44/16 + 1 + 1 = 4 rows,
		// so getOverlapSlots gets 16 slots.
		int maxWidth = Math.max(Math.max(18, 45), 20);
		int maxHeight = Math.max(Math.max(18, 44), 20);
		int cols = maxWidth / 18 + 1;
		if (maxWidth % 18 != 0) {
			cols++;
		}
		int rows = maxHeight / 16 + 1;
		if (maxHeight % 16 != 0) {
			rows++;
		}
		neighbourSlots = new short[cols * rows];
		// Four frames is the most any ball state uses (four for a ball or creature, three for an
		// explosion), so every pooled sprite can take any of them.
		byte frameCount = (byte) Math.max(Math.max(4, 3), 4);
		for (int i = 0; i < bubbles.length; i++) {
			bubbles[i] = new Sprite(frameCount);
		}
		ballSheet = Toolkit.loadImage("/ballsas");
		MainCanvas.updateProgress(75);
		// Flash frames are cut from the ball sheet at x 90, y 54; flags 0 keeps the flash undrawn
		// until a ball lands.
		landingFlash = new Sprite((byte) 4);
		landingFlash.loadFrames(ballSheet, 90, 54, (short) 18, (short) 18, (byte) 4);
		landingFlash.flags = 0;
		explosionSheet = Toolkit.loadImage("/explosions");
		creatureSheet = Toolkit.loadImage("/creatures");
		MainCanvas.updateProgress(80);
		// Only the lowest ceiling piece differs: buildBoard cuts its frame from the top of the
		// wall image and the others' frames from 16 pixels down.
		wallSprites[0] = new Sprite((byte) 1);
		for (int i = 1; i < wallSprites.length; i++) {
			wallSprites[i] = new Sprite((byte) 1);
		}
		bubbleSheet = Toolkit.loadImage("/bub");
		bob = new Sprite((byte) 15);
		bob.loadFrames(bubbleSheet, 0, 0, (short) 32, (short) 30, (byte) 15);
		bobFace = new Sprite((byte) 2);
		bobFace.loadFrames(bubbleSheet, 96, 60, (short) 17, (short) 13, (byte) 2);
		bobSheet = Toolkit.loadImage("/bob");
		bobTarget = new Sprite((byte) 16);
		bobTarget.loadFrames(bobSheet, 0, 0, (short) 36, (short) 32, (byte) 16);
		pointer = new Sprite((byte) 1);
		pointer.loadFrames(bubbleSheet, 130, 60, (short) 5, (short) 5, (byte) 1);
		MainCanvas.updateProgress(85);
		digitsImage = Toolkit.loadImage("/numbers.png");
		// Counts the numbered /bw images. buildBoard divides by this count and by 30 / levelCount,
		// so it must lie between 1 and 30.
		levelCount = Toolkit.countNumberedImages("/bw", 0, "");
		// -1 never matches a real index, so the first buildBoard loads both images.
		levelIndex = -1;
		MainCanvas.updateProgress(90);
		themeSoundId = MainCanvas.sndMgr.load("/spbThemeSound.mid");
		endScreen = 0;
		// Large system font height, used to lay out the level list and the round intro.
		fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
		collectGarbage();
	}

	/**
	 * Starts a game; mode 1 is level play and any other value endless play. Score and key-sequence
	 * state are reset, the figure sheets are reloaded only if they are null, and then either the
	 * level list opens or a board is built at once. The hint cards follow when tutorialOn is set.
	 */
	public static void startRound(int mode) {
		cheatUsed = 0;
		isLevelMode = (byte) mode;
		roundNumber = 0;
		score = 0;
		pauseImage = null;
		collectGarbage();
		if (bubbleSheet == null) {
			bubbleSheet = Toolkit.loadImage("/bub");
			bob.loadFrames(bubbleSheet, 0, 0, (short) 32, (short) 30, (byte) 15);
			bobFace.loadFrames(bubbleSheet, 96, 60, (short) 17, (short) 13, (byte) 2);
			pointer.loadFrames(bubbleSheet, 130, 60, (short) 5, (short) 5, (byte) 1);
		}
		if (bobSheet == null) {
			bobSheet = Toolkit.loadImage("/bob");
			bobTarget.loadFrames(bobSheet, 0, 0, (short) 36, (short) 32, (byte) 16);
		}
		inputLocked = 0;
		endScreen = 0;
		gameOver = 0;
		// The list appears only once some round beyond the first has been reached; its entries 1
		// to highestLevel + 1 stand for rounds 0 to highestLevel.
		if (isLevelMode == 1 && highestLevel > 0) {
			// populate level select list
			levelSelectActive = 1;
			highlightDigits = Toolkit.recolorImage("/numbers.png", DIGIT_PALETTE);
			// Each entry takes 21 pixels, a 14-pixel number and a 7-pixel gap, below the title.
			// For a 320-pixel screen and a 20-pixel font, (320 - 20 - 28) / 21 gives 12 entries.
			listVisible = (short) ((screenHeight - fontHeight - 28) / 21);
			// The cursor starts on the last round played, written 1-based; the window starts there
			// too, but never before entry 1.
			listCursor = (short) (startLevel + 1);
			listFirst = startLevel;
			if (listFirst <= 0) {
				listFirst = 1;
			}
			listLast = (short) (listFirst + listVisible - 1);
			// If the window runs past the last entry it is moved back to end on it. Example: with
			// highestLevel 5, 12 visible and startLevel 4, first is 4 and last is 15, which is
			// more than 6, so first becomes 5 - 12 + 2 = -5, raised to 1, and last becomes 6.
			if (listLast > highestLevel + 1) {
				listFirst = (short) (highestLevel - listVisible + 2);
				if (listFirst <= 0) {
					listFirst = 1;
				}
				listLast = (short) (highestLevel + 1);
			}
		} else {
			levelSelectActive = 0;
			highlightDigits = null;
			// Without the list the board is built now. Level play queues the theme here, because
			// buildBoard queues it only in endless play.
			buildBoard();
			if (isLevelMode == 1) {
				pendingSound = themeSoundId;
			}
		}
		// Card 0 when the tutorial is on; otherwise -1 just clears the hint state and saves
		// settings.
		showHintCard(tutorialOn ? 0 : -1);
		idleDeadline = 0L;
	}

	/**
	 * Shows hint card 0 to 5. Its text comes from the hc strings, it is wrapped again at the next
	 * paint, and input stays locked, so a touch only moves to the next card. Any other index
	 * closes the cards, unlocks input, turns tutorialOn off and saves settings, so the cards show
	 * only until they have been run through once.
	 */
	private static void showHintCard(int index) {
		if (index >= 0 && index < 6) {
			hintIndex = index;
			speechText = Strings.getString("hc" + hintIndex);
			speechLineCount = -1;
			flashIndex = 0;
			inputLocked = 1;
			return;
		}
		hintIndex = -1;
		inputLocked = 0;
		tutorialOn = false;
		MainCanvas.saveSettings();
	}

	/**
	 * Stops sound and turns off the paint watchdog; returns -1 for the caller's state change.
	 */
	public static int exitReturnState() {
		MainCanvas.stopSound();
		idleDeadline = 0L;
		return -1;
	}

	/**
	 * Restores what drawMenuBackground dropped on pause and marks things for a repaint. The level
	 * list needs its coloured digits back and the end screen only marks the two figures; play
	 * reloads the board image and repeats the full-repaint marking that paintGame does.
	 */
	public static void resumeGame() {
		pauseImage = null;
		collectGarbage();
		if (levelSelectActive == 1) {
			highlightDigits = Toolkit.recolorImage("/numbers.png", DIGIT_PALETTE);
		} else if (endScreen == 1) {
			bob.flags = 1;
			bobTarget.flags = 1;
		} else {
			tickPending = 0;
			background = Toolkit.loadImage("/bw" + levelIndex);
			// The dirty area becomes the whole arrow box, so the arrow is redrawn entirely.
			saveClip();
			lineDirty = 1;
			scoreDirty = 1;
			// redraw everything after restoring from pause
			bob.updateClip();
			bob.flags = 1;
			bobFace.updateClip();
			bobFace.flags = 1;
			bobTarget.updateClip();
			bobTarget.flags = 1;
			pointer.updateClip();
			pointer.flags = 1;
			// updateClip would reset the partial clip the sliding next ball needs, so the clip is
			// saved here and put back after the loop.
			short savedClipX = 0;
			short savedClipW = 0;
			if (nextSliding == 1) {
				savedClipX = nextBubble.clipX;
				savedClipW = nextBubble.clipWidth;
			}
			for (int i = 0; i < bubbles.length; i++) {
				// Free (2) and vanished (1) sprites are skipped; exploding (32) and bouncing (512)
				// ones keep their clip, which may be cut at the board edge.
				if (bubbles[i].anchor != 2 && bubbles[i].anchor != 1) {
					if (bubbles[i].anchor != 512 && bubbles[i].anchor != 32) {
						bubbles[i].updateClip();
					}
					bubbles[i].flags = 1;
				}
			}
			if (nextSliding == 1) {
				nextBubble.clipX = savedClipX;
				nextBubble.clipWidth = savedClipW;
			}
			if (isLevelMode == 1) {
				// Ceiling pieces are taken in index order, so the loop ends at the first piece not
				// in use.
				for (int i = 0; i < wallSprites.length && wallSprites[i].anchor == 4; i++) {
					wallSprites[i].updateClip();
					wallSprites[i].flags = 1;
				}
			}
			// Brings back the popups that were on screen when play paused, using update's
			// timeline: the level-up label before tick 27 and the bonus from tick 9, or the glyph
			// on 7 of every 10 ticks until 37.
			if (levelCleared == 1 && fallingCount <= 0) {
				if (bonusRound == 1) {
					if (roundTimer < 27) {
						popupLevelUp = 1;
						if (roundTimer >= 9) {
							popupBonus = 1;
						}
					}
				} else if (roundTimer < 37 && roundTimer % 10 < 7) {
					popupHighScore = 1;
				}
			}
			// Drops any key held across the pause, so the aim does not jump on return; the theme
			// is queued again.
			KeyMap.keyState = 0;
			pendingSound = themeSoundId;
		}
		idleDeadline = 0L;
	}

	/**
	 * Lays out a new board for roundNumber, or a random one, loading the background and wall
	 * images only when the image set changes. It then places the shooter and next ball, resets the
	 * counters and animations and asks for a full repaint; level play also records progress,
	 * starts the intro and resets roundTimer.
	 */
	private static void buildBoard() {
		int previousIndex = levelIndex;
		if (isLevelMode == 1) {
			// Each image set serves 30 / levelCount rounds: with 5 sets, rounds 0 to 5 use set 0
			// and round 13 uses 13 / 6 = 2.
			levelIndex = roundNumber / (30 / levelCount);
		} else {
			// abs is needed because nextInt may be negative; the result lies in 0 to levelCount -
			// 1.
			levelIndex = Math.abs(random.nextInt() % levelCount);
		}
		if (previousIndex != levelIndex) {
			background = null;
			wallImage = null;
		}
		collectGarbage();
		if (background == null) {
			background = Toolkit.loadImage("/bw" + levelIndex);
		}
		if (wallImage == null) {
			wallImage = Toolkit.loadImage("/wall" + levelIndex);
			// Piece 0 takes the top 16 pixels of the wall image and the others the next 16.
			wallSprites[0].loadFrames(wallImage, 0, 0, (short) 144, (short) 16, (byte) 1);
			for (int i = 1; i < wallSprites.length; i++) {
				wallSprites[i].loadFrames(wallImage, 0, 16, (short) 144, (short) 16, (byte) 1);
			}
		}
		leftX = 0;
		topY = 0;
		aimCenterX = (short) (leftX + 120);
		aimCenterY = (short) (topY + 218);
		boardLeft = (short) (leftX + 48);
		boardRight = (short) (boardLeft + 144 - 1);
		wallLeft = boardLeft;
		wallRight = boardRight;
		// Row 0 is drawn at boardTop - 2, so at y 26.
		boardTop = (short) (topY + 26 + 2);
		for (int i = 0; i < wobbleSlots.length; i++) {
			wobbleSlots[i] = -1;
		}
		activeCount = 0;
		// Every sprite starts free; the loops below claim the ones they use.
		for (int i = 0; i < bubbles.length; i++) {
			bubbles[i].anchor = 2;
			bubbles[i].flags = 0;
		}
		if (isLevelMode == 1) {
			for (int i = 0; i < wallSprites.length; i++) {
				wallSprites[i].anchor = 2;
				wallSprites[i].flags = 0;
			}
		}
		for (int i = 0; i < gridSlots.length; i++) {
			gridSlots[i] = -1;
		}
		// New boards always start with a full row 0.
		rowParity = 1;
		colorMask = 0;
		if (isLevelMode == 1) {
			// Reaching a round unlocks it in the list and makes it the list's starting point the
			// next time.
			if (roundNumber > highestLevel) {
				highestLevel = roundNumber;
			}
			startLevel = roundNumber;
			MainCanvas.saveSettings();
			levelIntro = 1;
			roundTimer = 0;
			// each level is 61 bytes: allowed colour mask followed by 60 cells
			int offset = roundNumber * 61;
			ballCount = 0;
			// Grid cell i - 1 is given sprite i + 1, which leaves sprites 0 and 1 for the shooter
			// and the next ball.
			for (int i = 1; i < 61; i++) {
				if (levelData[offset + i] != -1) {
					ballCount++;
					Sprite bubble = bubbles[i + 1];
					gridSlots[i - 1] = (short) (i + 1);
					bubble.anchor = 4;
					// Value 8 draws colours until one is allowed by the round's first byte; the
					// loop ends only if that mask has a bit from 0 to 7 set.
					if (levelData[offset + i] == 8) {
						// random colour out of the level's allowed colours
						do {
							bubble.state = (byte) (Math.abs(random.nextInt()) % 8);
						} while ((1 << bubble.state & levelData[offset]) == 0);
					} else {
						bubble.state = levelData[offset + i];
					}
					colorMask |= 1 << bubble.state;
					short imageX = 0;
					short imageY = 0;
					if (bubble.state != 0) {
						// Each colour has four 18-pixel frames, 72 pixels of sheet, wrapped row by
						// row. For a 144-pixel-wide sheet, colour 3 gives x = 216 % 144 = 72 and y
						// = 216 / 144 * 18 = 18; colour 0 starts at the corner.
						imageX = (short) (72 * bubble.state % ballSheet.getWidth());
						imageY = (short) (72 * bubble.state / ballSheet.getWidth() * 18);
					}
					bubble.loadFrames(ballSheet, imageX, imageY, (short) 18, (short) 18, (byte) 4);
					// Turns a cell into a row and column: each pair of rows holds 15 cells, the
					// first 8 in the full row. With rowParity 1, cell 20 is row 2 column 5, and
					// cell 25 is row 3 column 2 of a short row.
					short row = (short) ((i - 1) / 15 * 2);
					short col = (short) ((i - 1) % 15);
					int fullRow = 1;
					if (rowParity == 1) {
						if (col >= 8) {
							row++;
							col -= 8;
							fullRow = 0;
						}
					} else if (col >= 7) {
						// Layout for rowParity 0, where the first 7 cells of a pair form the short
						// row.
						row++;
						col -= 7;
					} else {
						fullRow = 0;
					}
					// Short rows sit half a ball, 9 pixels, further right, so cell 25 above lands
					// at x boardLeft + 9 + 36.
					if (fullRow == 1) {
						bubble.setPosition((short) (boardLeft + col * 18), (short) (boardTop + row * 16 - 2));
					} else {
						bubble.setPosition((short) (boardLeft + 9 + col * 18), (short) (boardTop + row * 16 - 2));
					}
					bubble.flags = 1;
				}
			}
		} else {
			pendingSound = themeSoundId;
			levelIntro = 0;
			// 38 random balls fill cells 0 to 37, exactly rows 0 to 4 (8 + 7 + 8 + 7 + 8).
			ballCount = 38;
			for (int i = 0; i < 38; i++) {
				Sprite bubble = bubbles[i + 2];
				gridSlots[i] = (short) (i + 2);
				bubble.anchor = 4;
				bubble.state = (byte) (Math.abs(random.nextInt()) % 8);
				colorMask |= 1 << bubble.state;
				short imageX = 0;
				short imageY = 0;
				if (bubble.state != 0) {
					imageX = (short) (72 * bubble.state % ballSheet.getWidth());
					imageY = (short) (72 * bubble.state / ballSheet.getWidth() * 18);
				}
				bubble.loadFrames(ballSheet, imageX, imageY, (short) 18, (short) 18, (byte) 4);
				short row = (short) (i / 15 * 2);
				short col = (short) (i % 15);
				int fullRow = 1;
				if (rowParity == 1) {
					if (col >= 8) {
						row++;
						col -= 8;
						fullRow = 0;
					}
				} else if (col >= 7) {
					row++;
					col -= 7;
				} else {
					fullRow = 0;
				}
				if (fullRow == 1) {
					bubble.setPosition((short) (boardLeft + col * 18), (short) (boardTop + row * 16 - 2));
				} else {
					bubble.setPosition((short) (boardLeft + 9 + col * 18), (short) (boardTop + row * 16 - 2));
				}
				bubble.flags = 1;
			}
		}
		colorCount = 0;
		for (int i = 0; i < 8; i++) {
			if ((colorMask & 1 << i) != 0) {
				colorCount++;
			}
		}
		totalSlots = (short) (ballCount + 2);
		// A board with 5 colours gets 9 throws before its first drop.
		shotsUntilDrop = (short) (colorCount + 4);
		rowDropPending = 0;
		// Balls may rest in rows 0 to 10; a ball that ends in row 11 loses the game.
		rowCount = 11;
		// Finds the lowest occupied row from the last used cell. In endless play cell 37 is last:
		// 37 / 15 * 2 = 4, and 37 % 15 = 7 is below 8, so the row is 4.
		int last = gridSlots.length - 1;
		while (last >= 0) {
			if (gridSlots[last] == -1) {
				last--;
				continue;
			}
			lowestRow = (short) (last / 15 * 2);
			// 8 - (rowParity ^ 1) is 8 with rowParity 1 and 7 otherwise: the position within a
			// 15-cell pair where its second row begins.
			if (last % 15 >= 8 - (rowParity ^ 1)) {
				lowestRow++;
			}
			break;
		}
		// Cells in rows 0 to rowCount: with 11 rows, 8 * 12 - 6 or 7 * 12 + 6, both 90.
		short cellCount;
		if (rowParity == 1) {
			cellCount = (short) (8 * (rowCount + 1) - (rowCount + 1) / 2);
		} else {
			cellCount = (short) (7 * (rowCount + 1) + (rowCount + 1) / 2);
		}
		for (int i = 0; i < cellCount; i++) {
			gridFlags[i] = 0;
		}
		colorMask = 0;
		short lastCell;
		// The fill starts at the last cell, the right end of row rowCount. rowParity is 1 here, so
		// cell 89 gives column 89 % 15 - 8 = 6 of a short row.
		short column = (short) ((lastCell = (short) (cellCount - 1)) % 15);
		int fullRow = 1;
		if (column >= 8) {
			column -= 8;
			fullRow = 0;
		}
		// floodCells spreads through empty cells from the bottom and adds to colorMask the colour
		// of each ball it meets, so the shooter and next ball only get colours a shot can reach.
		floodCells(lastCell, (byte) fullRow, rowCount, column);
		shooter = bubbles[0];
		shooter.index = 0;
		shooter.anchor = 2048;
		// The loop ends only when colorMask has a bit set.
		do {
			shooter.state = (byte) (Math.abs(random.nextInt()) % 8);
		} while ((1 << shooter.state & colorMask) == 0);
		short imageX = 0;
		short imageY = 0;
		if (shooter.state != 0) {
			imageX = (short) (72 * shooter.state % ballSheet.getWidth());
			imageY = (short) (72 * shooter.state / ballSheet.getWidth() * 18);
		}
		shooter.loadFrames(ballSheet, imageX, imageY, (short) 18, (short) 18, (byte) 4);
		// Centred on the pivot; 9 is half of an 18-pixel ball.
		shooter.setPosition((short) (aimCenterX - 9), (short) (aimCenterY - 9));
		shooter.flags = 1;
		shotFlying = 0;
		nextBubble = bubbles[1];
		nextBubble.index = 1;
		nextBubble.anchor = 1024;
		do {
			nextBubble.state = (byte) (Math.abs(random.nextInt()) % 8);
		} while ((1 << nextBubble.state & colorMask) == 0);
		short nextImageX = 0;
		short nextImageY = 0;
		if (nextBubble.state != 0) {
			nextImageX = (short) (72 * nextBubble.state % ballSheet.getWidth());
			nextImageY = (short) (72 * nextBubble.state / ballSheet.getWidth() * 18);
		}
		nextBubble.loadFrames(ballSheet, nextImageX, nextImageY, (short) 18, (short) 18, (byte) 4);
		// The next ball starts at x 35, left of the 52-pixel edge it is revealed from, with a
		// 1-pixel clip; update slides it to x 62.
		nextBubble.setPosition((short) (leftX + 52 - 18 + 1), (short) (topY + 224));
		nextBubble.prevY = nextBubble.posY;
		nextBubble.clipX = (short) (leftX + 52);
		nextBubble.clipWidth = 1;
		nextSliding = 1;
		nextBubble.flags = 1;
		flashActive = 0;
		shakeOffset = 0;
		shakeStep = 1;
		shakeDirection = 1;
		pendingCount = 0;
		fallingCount = 0;
		swingDirection = 1;
		swingOffset = 0;
		aimKey = 0;
		aimRepeat = 0;
		lineDirty = 1;
		// Sets the arrow box for the centred aim before anything is drawn.
		computeAimLine();
		bob.setPosition((short) (leftX + 79), (short) (topY + 212));
		bob.prevX = bob.posX;
		bob.prevY = bob.posY;
		bob.currentFrame = 0;
		bob.anchor = 1;
		bob.flags = 1;
		bobFace.setPosition((short) (leftX + 109), (short) (topY + 225));
		bobFace.prevX = bobFace.posX;
		bobFace.prevY = bobFace.posY;
		bobFace.flags = 1;
		bobTarget.setPosition((short) (leftX + 147), (short) (topY + 210));
		bobTarget.prevX = bobTarget.posX;
		bobTarget.prevY = bobTarget.posY;
		bobTarget.currentFrame = 0;
		bobTarget.anchor = 1;
		bobTarget.flags = 1;
		pointer.index = 0;
		pointer.setPosition((short) (leftX + pointerXs[0]), (short) (topY + pointerYs[0]));
		pointer.flags = 1;
		levelCleared = 0;
		scoreDirty = 1;
		popupLevelUp = 0;
		popupBonus = 0;
		popupHighScore = 0;
		KeyMap.keyState = 0;
		inputLocked = 0;
		redrawAll = true;
		tickPending = 0;
	}

	/**
	 * Shifts the new key into keyHistory, then compares each sequence with the same number of most
	 * recent keys. The inner loop has no body; it only counts how many keys match from the start
	 * of the sequence.
	 */
	private static void checkCheatCode(int key) {
		int i;
		for (i = 0; i < keyHistory.length - 1; i++) {
			keyHistory[i] = keyHistory[i + 1];
		}
		keyHistory[i] = (byte) key;
		for (int code = 0; code < CHEAT_CODES.length; code++) {
			int matched;
			for (matched = 0; matched < CHEAT_CODES[code].length
					&& CHEAT_CODES[code][matched] == keyHistory[keyHistory.length - CHEAT_CODES[code].length + matched]; matched++) {
			}
			if (matched == CHEAT_CODES[code].length) {
				switch (code) {
				case 0:
					// finish the current level at once
					if (isLevelMode == 1 && levelCleared == 0 && levelIntro == 0 && gameOver == 0) {
						levelCleared = 1;
						// The bonus is capped at 50000. 700 frames give bonusLevel 50 and 50000 -
						// 45 * 840 = 12200 points, and from bonusLevel 65 on the bonus is 0.
						bonusLevel = (short) (roundTimer / 14);
						levelBonus = 50000 - (bonusLevel - 5) * 840;
						if (levelBonus > 50000) {
							levelBonus = 50000;
						}
						if (levelBonus > 0) {
							bonusRound = 1;
							inputLocked = 1;
						} else {
							levelBonus = 0;
							bonusRound = 0;
						}
						roundTimer = 0;
						short order = 1;
						pendingCount = 0;
						if (shotFlying == 1) {
							shooter.anchor |= 0x40;
							shooter.counter = 1;
							order = 2;
							pendingCount++;
							// The falling step empties gridSlots at the ball's index when its wait
							// ends, so the flying shot is given the last cell.
							shooter.index = (short) (gridSlots.length - 1);
						}
						for (short slot = (short) (gridSlots.length - 1); slot >= 0; slot--) {
							if (gridSlots[slot] != -1) {
								bubbles[gridSlots[slot]].anchor |= 0x40;
								bubbles[gridSlots[slot]].counter = order;
								order++;
								pendingCount++;
								bubbles[gridSlots[slot]].index = slot;
							}
						}
						if (flashActive == 1) {
							bubbles[landingFlash.index].updateClip();
							bubbles[landingFlash.index].flags |= 1;
							flashActive = 0;
						}
						bob.currentFrame = 12;
						bob.updateClip();
						bob.flags = 3;
						bobTarget.currentFrame = 4;
						bobTarget.updateClip();
						bobTarget.prevX = bobTarget.posX;
						bobTarget.prevY = bobTarget.posY;
						bobTarget.flags = 3;
						bobTarget.index = 0;
						if (overlapsCollision(bobTarget)) {
							clipTo(bobTarget.posX, bobTarget.posY, (short) 36, (short) 32);
							lineDirty |= 1;
						}
						if (pointer.collidesWith(bobTarget)) {
							pointer.clipTo(bobTarget.posX, bobTarget.posY, (short) 36, (short) 32);
							pointer.flags |= 1;
						}
						cheatUsed = 1;
					}
					break;
				case 1:
					// unlock all levels
					if (levelSelectActive == 0) {
						highestLevel = 29;
						MainCanvas.saveSettings();
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Paints the text page from menuText, or from the qso string on page 16, in a framed box above
	 * a 48-pixel bottom bar. A partial repaint only retiles that bar and returns.
	 */
	public static void paintMessage(Graphics graphics, boolean fullRedraw) {
		if (menuLineStarts == null) {
			menuLineStarts = new int[8];
		}
		if (fullRedraw) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
		} else {
			graphics.setClip(0, screenHeight - 48, screenWidth, 48);
		}
		if (MainCanvas.background == null) {
			MainCanvas.background = Toolkit.loadImage("/tile2");
		}
		if (MainCanvas.background != null) {
			MainCanvas.tileImage(graphics, MainCanvas.background, 0, 0, (byte) 1, (byte) 1);
		}
		if (!fullRedraw) {
			return;
		}
		Toolkit.setColor(graphics, 16777215);
		if (MainCanvas.activePage == 16) {
			menuText = Strings.getString("qso");
		}
		if (menuText == null) {
			return;
		}
		int border = MainCanvas.buttonFrame.getWidth() / 3;
		// Lines are wrapped to the box width minus a border on each side, each border a third of
		// the button frame image width.
		int lineCount = Toolkit.wrapText(menuText, screenWidth - (border << 1), menuLineStarts, Toolkit.getFont(graphics));
		MainCanvas.drawButton(graphics, null, null, MainCanvas.buttonFrame, MainCanvas.buttonCenter, 0, 0, screenWidth, screenHeight - 48, true);
		int lineH = Toolkit.getFontHeight(Toolkit.getFont(graphics));
		for (int i = 0; i < lineCount; i++) {
			// each entry packs the line start and length
			int start = menuLineStarts[i] >> 18 & 0x3fff;
			// Bits 18 to 31 hold the start and bits 10 to 17 the length, so a line starting at 20
			// with 12 characters is stored as (20 << 18) | (12 << 10).
			int length = menuLineStarts[i] >> 10 & 0xff;
			Toolkit.drawText(graphics, menuText.substring(start, start + length), screenWidth >> 1,
					(screenHeight - 48 - lineCount * lineH) / 2 + i * lineH, 5);
		}
	}

	/**
	 * Maps a screen point to a touch zone of the board, which is centred on screen: the top
	 * quarter is 0, and the lower half is split in thirds, left 1, middle 3, right 2. Points
	 * between a quarter and half of the height, or off the board, give -1; on a 240 by 320 board,
	 * y 100 lies in that gap.
	 */
	private static int hitTestButton(int x, int y) {
		int button = -1;
		int width = background != null ? background.getWidth() : screenWidth;
		int height = background != null ? background.getHeight() : screenHeight;
		int px = x - (screenWidth - width) / 2;
		int py = y - (screenHeight - height) / 2;
		if (px >= 0 && px <= width && py >= 0 && py <= height) {
			int third = width / 3;
			if (py < height / 4) {
				button = 0;
			} else if (py > height / 2) {
				if (px < third) {
					button = 1;
				} else if (px < 2 * third) {
					button = 3;
				} else {
					button = 2;
				}
			}
			return button;
		}
		return -1;
	}

	/**
	 * Routes a touch press by page. On the board (page 2) it only records the zone, and type 0
	 * also shows it highlighted; update reads the zone for aiming and the release acts on it.
	 * Pages 46 and 49 track the button under the finger, page 26 works the letter grid and page 51
	 * the about button.
	 */
	public static void pointerPressed(int x, int y, int type) {
		if (MainCanvas.activePage == 2) {
			if (inputLocked == 0) {
				if (gameOver == 1) {
					return;
				}
				if (type == 0) {
					pointerZone = hitTestButton(x, y);
					pointerZoneShown = pointerZone;
					return;
				}
				if (type == 1) {
					if (gameOver == 1) {
						handleKey(1005);
						return;
					}
					pointerZone = hitTestButton(x, y);
					return;
				}
			}
		} else if (MainCanvas.activePage == 46) {
			if (type == 0) {
				// With the alternative content the page has one full-width button; otherwise it
				// has two halves.
				if (MainCanvas.useAlterContent) {
					commandPressed = MainCanvas.hitTestButtons(x, y, null, 1, false);
				} else {
					commandPressed = MainCanvas.hitTestButtons(x, y, null, 2, false);
				}
				commandHover = commandPressed;
				return;
			}
		} else if (MainCanvas.activePage == 49) {
			if (type == 0) {
				commandPressed = MainCanvas.hitTestButtons(x, y, null, 1, false);
				commandHover = commandPressed;
				return;
			}
		} else {
			if (MainCanvas.activePage == 26) {
				pressedIndex = -1;
				if (type == 0) {
					// A press on a letter cell selects that column; anywhere else it may land on
					// an arrow of the selected column.
					int letter;
					if ((letter = hitTestList(x, y)) < 0) {
						pressedIndex = hitTestSlot(x, y);
					} else {
						selectedIndex = letter;
					}
				} else if (type == 1) {
					// Type 1 applies the arrow at once through handleNameKey, 1001 for the upper
					// cell and 1002 for the lower.
					pressedIndex = hitTestSlot(x, y);
					if (pressedIndex > -1) {
						if (pressedIndex == 0) {
							handleNameKey(1001);
						} else if (pressedIndex == 1) {
							handleNameKey(1002);
						}
					}
					// Sets the repeat base 300 ms in the future. paintNameEntry repeats once a
					// further 300 ms have passed, so the first repeat comes about 600 ms after the
					// press and later ones every 300 ms.
					lastTapTime = System.currentTimeMillis() + 300L;
				}
				hoverIndex = pressedIndex;
				needsRepaint = true;
				return;
			}
			if (MainCanvas.activePage == 51 && type == 0) {
				// The button shows pressed while the finger is on it.
				commandActive = commandPending = MainCanvas.hitTestButtons(x, y, null, 1, false) > -1;
			}
		}
	}

	/**
	 * Same routing as a press, so highlights and aiming follow a moving finger; on page 26 a drag
	 * only updates the arrow cell held.
	 */
	public static void pointerDragged(int x, int y, int type) {
		if (MainCanvas.activePage == 2) {
			if (inputLocked == 0) {
				if (type == 0) {
					pointerZone = hitTestButton(x, y);
					pointerZoneShown = pointerZone;
					return;
				}
				if (type == 1) {
					pointerZone = hitTestButton(x, y);
					return;
				}
			}
		} else if (MainCanvas.activePage == 46) {
			if (type == 0) {
				if (MainCanvas.useAlterContent) {
					commandPressed = MainCanvas.hitTestButtons(x, y, null, 1, false);
				} else {
					commandPressed = MainCanvas.hitTestButtons(x, y, null, 2, false);
				}
				commandHover = commandPressed;
				return;
			}
		} else if (MainCanvas.activePage == 49) {
			if (type == 0) {
				commandPressed = MainCanvas.hitTestButtons(x, y, null, 1, false);
				commandHover = commandPressed;
				return;
			}
		} else {
			if (MainCanvas.activePage == 26) {
				if (type == 0) {
					hoverIndex = pressedIndex = hitTestSlot(x, y);
				}
				needsRepaint = true;
				return;
			}
			if (MainCanvas.activePage == 51 && type == 0) {
				commandActive = commandPending = MainCanvas.hitTestButtons(x, y, null, 1, false) > -1;
			}
		}
	}

	/**
	 * Acts on a lifted finger. On the board, a type 1 release pauses the game in zone 0 and, in
	 * zone 3, sends code 1005 to handleKey unless the game is over; zones 1 and 2 only mattered
	 * while held. With a hint card up, a release shows the next card. The zone is cleared in every
	 * case, which stops the aim.
	 */
	public static void pointerReleased(int x, int y, int type) {
		if (MainCanvas.activePage == 2) {
			if (inputLocked == 0) {
				if (type != 0 && type == 1) {
					int button;
					if ((button = hitTestButton(x, y)) == 0) {
						MainCanvas.pauseGame();
					} else if (button != 1 && button != 2 && button == 3 && gameOver == 0) {
						handleKey(1005);
					}
				}
			} else if (hintIndex > -1 && type == 1) {
				showHintCard(hintIndex + 1);
			}
			pointerZone = -1;
			return;
		}
		// Buttons on pages 46 and 49 become key codes sent to MainCanvas.instance: 1005 for a
		// single button, 1006 and 1007 for the two halves.
		if (MainCanvas.activePage == 46) {
			commandPressed = -1;
			if (type == 1) {
				if (MainCanvas.useAlterContent) {
					int zone;
					if ((zone = MainCanvas.hitTestButtons(x, y, null, 1, false)) == 0) {
						MainCanvas.instance.keyPressed(1005);
						return;
					}
				} else {
					int zone;
					if ((zone = MainCanvas.hitTestButtons(x, y, null, 2, false)) == 0) {
						MainCanvas.instance.keyPressed(1006);
						return;
					}
					if (zone == 1) {
						MainCanvas.instance.keyPressed(1007);
						return;
					}
				}
			}
		} else if (MainCanvas.activePage == 49) {
			commandPressed = -1;
			int zone;
			if (type == 1 && (zone = MainCanvas.hitTestButtons(x, y, null, 1, false)) == 0) {
				MainCanvas.instance.keyPressed(1005);
				return;
			}
		} else {
			// Lifting the finger ends the arrow repeat on the name entry.
			if (MainCanvas.activePage == 26) {
				pressedIndex = -1;
				needsRepaint = true;
				return;
			}
			if (MainCanvas.activePage == 51) {
				if (type == 0) {
					return;
				}
				// Only a release still on the button acts, as code 1005.
				if (type == 1) {
					commandPending = MainCanvas.hitTestButtons(x, y, null, 1, false) > -1;
					if (commandPending) {
						MainCanvas.instance.keyPressed(1005);
					}
					commandPending = false;
				}
			}
		}
	}

	/**
	 * Returns the letter column under a point in the middle row of the name grid, or -1. The
	 * layout repeats paintNameEntry's: cells two thirds of the button frame image in size, three
	 * rows centred below a header. It needs lineHeight from the last paint.
	 */
	private static int hitTestList(int px, int py) {
		int count = nameLetterIndices.length;
		int border = MainCanvas.buttonFrame.getWidth() / 3;
		int borderH = MainCanvas.buttonFrame.getHeight() / 3;
		int cellW = 2 * border;
		int cellH = 2 * borderH;
		int header = Math.max(3 * borderH, 3 * lineHeight);
		int area = screenHeight - header - 48;
		int left = (screenWidth - count * cellW) / 2;
		int top = header + (area - 3 * cellH) / 2;
		// Moves the left edge one cell at a time until the point lies left of it, which gives the
		// column.
		if (py > top + cellH && py < top + 2 * cellH && px > left) {
			for (int i = 0; i < count; i++) {
				left += cellW;
				if (px < left) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns 0 for the arrow cell above the selected column, 1 for the one below and -1
	 * elsewhere; it also resets pressedIndex.
	 */
	private static int hitTestSlot(int px, int py) {
		pressedIndex = -1;
		int count = nameLetterIndices.length;
		int border = MainCanvas.buttonFrame.getWidth() / 3;
		int borderH = MainCanvas.buttonFrame.getHeight() / 3;
		int cellW = 2 * border;
		int cellH = 2 * borderH;
		int header = Math.max(3 * borderH, 3 * lineHeight);
		int area = screenHeight - header - 48;
		int left = (screenWidth - count * cellW) / 2;
		int top = header + (area - 3 * cellH) / 2;
		if (px > left + selectedIndex * cellW && px < left + selectedIndex * cellW + cellW) {
			if (py > top && py < top + cellH) {
				return 0;
			}
			if (py > top + 2 * cellH && py < top + 3 * cellH) {
				return 1;
			}
		}
		return -1;
	}

	/**
	 * Handles a key for the level list and for play. Every key first goes to checkCheatCode. In
	 * play, any key skips the round intro, and a fire key leaves the end screen, moves on from a
	 * cleared level or starts a throw.
	 */
	public static void handleKey(int keyCode) {
		checkCheatCode(keyCode);
		if (levelSelectActive == 1) {
			// Entries are 1-based, so entry 1 is round 0; the list closes and the round is built
			// at once.
			if (KeyMap.isFireKey(keyCode)) {
				levelSelectActive = 0;
				highlightDigits = null;
				roundNumber = (short) (listCursor - 1);
				form.clearForm();
				buildBoard();
				pendingSound = themeSoundId;
				return;
			}
			if (KeyMap.isUpKey(keyCode)) {
				// Moving above the window scrolls it up by one; at entry 1 the cursor wraps to the
				// last entry and the window moves to end there. listDirty 3 clears and redraws the
				// numbers.
				listCursor--;
				if (listCursor < listFirst) {
					if (listFirst <= 1) {
						listCursor = (short) (highestLevel + 1);
						listLast = listCursor;
						listFirst = (short) (listLast - listVisible + 1);
						if (listFirst < 1) {
							listFirst = 1;
						}
					} else {
						listFirst--;
						listLast--;
					}
				}
				listDirty = 3;
				return;
			}
			if (KeyMap.isDownKey(keyCode)) {
				// Moving below the window scrolls it down by one; past the last entry the cursor
				// wraps to entry 1 with the window at the top.
				listCursor++;
				if (listCursor > listLast) {
					if (listLast > highestLevel) {
						listCursor = 1;
						listFirst = 1;
						listLast = (short) (listFirst + listVisible - 1);
						if (listLast > highestLevel + 1) {
							listLast = (short) (highestLevel + 1);
						}
					} else {
						listFirst++;
						listLast++;
					}
				}
				listDirty = 3;
				return;
			}
		} else {
			if (levelIntro == 1) {
				endLevelIntro();
				return;
			}
			if (inputLocked == 0 && KeyMap.isFireKey(keyCode)) {
				if (endScreen == 1) {
					endScreen = 0;
					form.clearForm();
					finishGame();
					return;
				}
				if (gameOver == 1) {
					return;
				}
				// Adds whatever bonus has not been counted yet, because update unlocks input
				// before the count ends. It then starts the next round, or the closing text after
				// the 30th round.
				if (levelCleared == 1) {
					score += levelBonus;
					roundNumber++;
					if (roundNumber >= 30) {
						endScreen = 1;
						background = null;
						inputLocked = 1;
						roundTimer = 0;
						levelCleared = 0;
						redrawAll = true;
						scrollPhase = 0;
						// The text starts one screen below, so it scrolls in from the bottom.
						scrollY = screenHeight;
						MainCanvas.stopSound();
						return;
					}
					buildBoard();
					return;
				}
				// A throw can begin only when no shot is flying and no drop is waiting. Anchor 6
				// makes update run the throw frames, and the ball leaves at frame 8.
				if (shotFlying == 0 && rowDropPending == 0) {
					bob.anchor = 6;
				}
			}
		}
	}

	/**
	 * Marks for repaint everything that overlaps a sprite's current rectangle, clipped to it, so
	 * that erasing or redrawing the sprite leaves no hole in its neighbours. That covers grid
	 * balls found by getOverlapSlots, the shooter and next ball when at rest, the aim arrow
	 * through clipTo, the figures, the ceiling pieces when the sprite is above the board, and the
	 * score near the top right.
	 */
	private static void invalidateAround(Sprite sprite) {
		int count = getOverlapSlots(sprite);
		// count is the last filled index, not a length, hence <=.
		for (int i = 0; i <= count; i++) {
			if (gridSlots[neighbourSlots[i]] != -1) {
				bubbles[gridSlots[neighbourSlots[i]]].clipTo(sprite.posX, sprite.posY, sprite.frameWidth, sprite.frameHeight);
				bubbles[gridSlots[neighbourSlots[i]]].flags |= 1;
			}
		}
		if (shotFlying == 0 && shooter.collidesWith(sprite)) {
			shooter.clipTo(sprite.posX, sprite.posY, sprite.frameWidth, sprite.frameHeight);
			shooter.flags |= 1;
		}
		// Skipped while the next ball slides in or is carried, since those paths repaint it
		// themselves.
		if (nextSliding == 0 && bob.anchor != 9 && nextBubble.collidesWith(sprite)) {
			nextBubble.clipTo(sprite.posX, sprite.posY, sprite.frameWidth, sprite.frameHeight);
			nextBubble.flags |= 1;
		}
		if (overlapsCollision(sprite)) {
			clipTo(sprite.posX, sprite.posY, sprite.frameWidth, sprite.frameHeight);
			lineDirty |= 1;
		}
		if (bob.collidesWith(sprite)) {
			bob.clipTo(sprite.posX, sprite.posY, sprite.frameWidth, sprite.frameHeight);
			bob.flags |= 1;
		}
		if (bobFace.collidesWith(sprite)) {
			bobFace.clipTo(sprite.posX, sprite.posY, sprite.frameWidth, sprite.frameHeight);
			bobFace.flags |= 1;
		}
		if (bobTarget.collidesWith(sprite)) {
			bobTarget.clipTo(sprite.posX, sprite.posY, sprite.frameWidth, sprite.frameHeight);
			bobTarget.flags |= 1;
		}
		if (pointer.collidesWith(sprite)) {
			pointer.clipTo(sprite.posX, sprite.posY, sprite.frameWidth, sprite.frameHeight);
			pointer.flags |= 1;
		}
		if (isLevelMode == 1 && sprite.posY < boardTop - 2) {
			for (int i = 0; i < wallSprites.length && wallSprites[i].anchor != 2; i++) {
				if (wallSprites[i].collidesWith(sprite)) {
					wallSprites[i].clipTo(sprite.posX, sprite.posY, sprite.frameWidth, sprite.frameHeight);
					wallSprites[i].flags |= 1;
				}
			}
		}
		// The score is right-aligned at x 233, 7 pixels per digit with at least 2 digits, in the
		// top 15 pixels; 12345 starts at 233 - 35 = 198.
		if (sprite.posY < topY + 1 + 14) {
			int digits = 0;
			for (int unit = 1; score / unit != 0; unit *= 10) {
				digits++;
			}
			// the score shows at least two digits
			if (digits < 2) {
				digits = 2;
			}
			if (sprite.posX + sprite.frameWidth >= leftX + 233 - digits * 7) {
				scoreDirty = 1;
			}
		}
	}

	/**
	 * Frees the wobble place held by sprite index slot and lowers activeCount; callers call it
	 * only for sprites with the wobble flag set.
	 */
	private static void removeFromWobble(short slot) {
		for (int i = 0; i < wobbleSlots.length; i++) {
			if (wobbleSlots[i] == slot) {
				wobbleSlots[i] = -1;
				break;
			}
		}
		activeCount--;
	}

	/**
	 * Ends the round intro: drops the tiled background, clears the form and asks for a full board
	 * repaint.
	 */
	private static void endLevelIntro() {
		MainCanvas.background = null;
		form.clearForm();
		collectGarbage();
		levelIntro = 0;
		redrawAll = true;
	}

	/**
	 * One tick of the lost game. The two figures loop through their sad frames, and balls in the
	 * bottom row are repainted where the figures overlap them. One more row, from lowestRow
	 * upwards, turns grey each tick until row 0 is done.
	 */
	private static void animateGameOver() {
		bob.currentFrame++;
		if (bob.currentFrame > 6) {
			bob.currentFrame = 5;
		}
		bob.updateClip();
		bob.flags = 3;
		if (overlapsCollision(bob)) {
			clipTo(bob.posX, bob.posY, bob.frameWidth, bob.frameHeight);
			lineDirty |= 1;
		}
		if (nextSliding == 0 && nextBubble.collidesWith(bob)) {
			nextBubble.clipTo(bob.posX, bob.posY, bob.frameWidth, bob.frameHeight);
			nextBubble.flags |= 1;
		}
		bobTarget.currentFrame++;
		if (bobTarget.currentFrame > 9) {
			bobTarget.currentFrame = 8;
		}
		bobTarget.updateClip();
		bobTarget.flags = 3;
		if (pointer.collidesWith(bobTarget)) {
			pointer.clipTo(bobTarget.posX, bobTarget.posY, (short) 36, (short) 32);
			pointer.flags |= 1;
		}
		if (overlapsCollision(bobTarget)) {
			clipTo(bobTarget.posX, bobTarget.posY, bobTarget.frameWidth, bobTarget.frameHeight);
			lineDirty |= 1;
		}
		int lastCell;
		// lastCell is the last cell of row rowCount and rowStart the cell just before that row;
		// row rowCount is full when its parity agrees with rowParity. With 11 rows and rowParity 1
		// the loop covers cells 83 to 89.
		if (rowParity == 1) {
			lastCell = 8 * (rowCount + 1) - (rowCount + 1) / 2 - 1;
		} else {
			lastCell = 7 * (rowCount + 1) + (rowCount + 1) / 2 - 1;
		}
		short rowStart;
		if (rowCount % 2 == 0 && rowParity == 1 || rowCount % 2 == 1 && rowParity == 0) {
			rowStart = (short) (lastCell - 8);
		} else {
			rowStart = (short) (lastCell - 7);
		}
		for (int i = lastCell; i > rowStart; i--) {
			if (gridSlots[i] != -1) {
				Sprite bubble = bubbles[gridSlots[i]];
				if (bubble.collidesWith(bob)) {
					bubble.clipTo(bob.posX, bob.posY, bob.frameWidth, bob.frameHeight);
					bubble.flags |= 1;
				} else if (bubble.collidesWith(bobTarget)) {
					bubble.clipTo(bobTarget.posX, bobTarget.posY, bobTarget.frameWidth, bobTarget.frameHeight);
					bubble.flags |= 1;
				}
			}
		}
		// grey out the board one row per tick
		if (lowestRow >= 0) {
			int rowLast;
			if (rowParity == 1) {
				rowLast = 8 * (lowestRow + 1) - (lowestRow + 1) / 2 - 1;
			} else {
				rowLast = 7 * (lowestRow + 1) + (lowestRow + 1) / 2 - 1;
			}
			short rowFirst;
			if (lowestRow % 2 == 0 && rowParity == 1 || lowestRow % 2 == 1 && rowParity == 0) {
				rowFirst = (short) (rowLast - 8);
			} else {
				rowFirst = (short) (rowLast - 7);
			}
			for (int i = rowLast; i > rowFirst; i--) {
				if (gridSlots[i] != -1) {
					Sprite bubble = bubbles[gridSlots[i]];
					bubble.updateClip();
					// Frames 2 and 3 are the grey versions; flag 0x1000 makes later wobbles use
					// them.
					bubble.currentFrame += 2;
					bubble.anchor |= 0x1000;
					bubble.flags = 1;
					if (overlapsCollision(bubble)) {
						clipTo(bubble.posX, bubble.posY, bubble.frameWidth, bubble.frameHeight);
						lineDirty |= 1;
					}
					if (shooter.collidesWith(bubble)) {
						shooter.clipTo(bubble.posX, bubble.posY, bubble.frameWidth, bubble.frameHeight);
						shooter.flags |= 1;
					}
				}
			}
			// One row per tick; the greying stops once lowestRow is below 0.
			lowestRow--;
		}
	}

	/**
	 * Advances an explosion by one frame and, after frame 2, turns the sprite into a creature.
	 * update sets the size back to 18 when the explosion starts, so the first call here sees that,
	 * sets 45 by 44 and records the start position for erasing. Returns false after the change and
	 * true otherwise; update does not use the result.
	 */
	private static boolean stepExplosion(Sprite ball) {
		if (ball.frameWidth != 45 && ball.frameHeight != 44) {
			ball.frameWidth = 45;
			ball.frameHeight = 44;
			ball.prevX = ball.posX;
			ball.prevY = ball.posY;
		}
		ball.flags = 1;
		ball.currentFrame++;
		if (ball.currentFrame >= 3) {
			// explosion finished: the bubble turns into a creature
			ball.anchor = 256;
			short imageX = 0;
			short imageY = 0;
			if (ball.state != 0) {
				// Creature frames are 20 pixels wide, four per colour, so 80 pixels of sheet per
				// colour, wrapped like the ball sheet.
				imageX = (short) (80 * ball.state % creatureSheet.getWidth());
				imageY = (short) (80 * ball.state / creatureSheet.getWidth() * 20);
			}
			ball.loadFrames(creatureSheet, imageX, imageY, (short) 20, (short) 20, (byte) 4);
			// Moves 12 pixels in, to centre the 20-pixel creature within the 45 by 44 area.
			ball.move((short) 12, (short) 12);
			return false;
		}
		invalidateAround(ball);
		// Cuts off the part above the board.
		if (ball.posY < topY) {
			ball.clipY = topY;
			ball.clipHeight = (short) (44 - (topY - ball.posY));
		}
		ball.flags |= 2;
		return true;
	}

	/**
	 * Moves a creature along its arc. counter is the vertical speed and gains 2 each tick; the
	 * sideways step is |counter| * gradientX / gradientY for its direction index, to the left for
	 * negative indexes, which also play the frames backwards. Once below the board bottom it gets
	 * anchor 1 and is freed the next tick; otherwise its clip is cut to the board.
	 */
	private static void updateBounce(Sprite ball) {
		// The first call after launchCreature sees the 45 by 44 erase size and switches to 20 by
		// 20.
		if (ball.frameWidth != 20 && ball.frameHeight != 20) {
			ball.frameWidth = 20;
			ball.frameHeight = 20;
			ball.computeGrid();
		}
		invalidateAround(ball);
		ball.counter += 2;
		ball.flags = 2;
		if (ball.index < 0) {
			ball.previousFrame();
			// Example: counter -5 becomes -3, so the creature rises 3 pixels and moves sideways 3
			// * gradientX / gradientY.
			ball.move((short) (-Math.abs(ball.counter) * gradientX[-ball.index] / gradientY[-ball.index]), ball.counter);
		} else {
			ball.nextFrame();
			ball.move((short) (Math.abs(ball.counter) * gradientX[ball.index] / gradientY[ball.index]), ball.counter);
		}
		int bottom = topY + background.getHeight();
		if (ball.posY >= bottom) {
			ball.anchor = 1;
			return;
		}
		if (ball.posX < leftX) {
			ball.clipX = leftX;
			ball.clipWidth = (short) (20 - (leftX - ball.posX));
		} else if (ball.posX + 20 > leftX + background.getWidth()) {
			ball.clipWidth = (short) (leftX + background.getWidth() - ball.posX);
		}
		if (ball.posY < topY) {
			ball.clipY = topY;
			ball.clipHeight = (short) (20 - (topY - ball.posY));
		} else if (ball.posY + 20 > bottom) {
			ball.clipHeight = (short) (bottom - ball.posY);
		}
		ball.flags |= 1;
	}

	/**
	 * Starts a creature's jump. The position is set back to the explosion's recorded start only
	 * while invalidateAround repaints the whole 45 by 44 area the explosion covered. Then a
	 * direction index from -4 to 4 and an upward speed of -1, -3, -5, -7 or -9 are drawn, the
	 * first step is made from the saved position, the clip is cut to the board, and anchor 512
	 * hands the sprite to updateBounce.
	 */
	private static void launchCreature(Sprite ball) {
		ball.frameWidth = 45;
		ball.frameHeight = 44;
		ball.computeGrid();
		short x = ball.posX;
		short y = ball.posY;
		ball.posX = ball.prevX;
		ball.posY = ball.prevY;
		invalidateAround(ball);
		// random direction and upward speed
		ball.index = (short) (random.nextInt() % 5);
		ball.counter = (short) -(Math.abs(random.nextInt()) % 5 * 2 + 1);
		if (ball.index < 0) {
			ball.previousFrame();
			ball.setPosition((short) (x - -ball.counter * gradientX[-ball.index] / gradientY[-ball.index]), (short) (y + ball.counter));
			if (ball.posX < leftX) {
				ball.clipX = leftX;
				ball.clipWidth = (short) (20 - (leftX - ball.posX));
			} else {
				ball.clipWidth = 20;
			}
		} else {
			ball.nextFrame();
			ball.setPosition((short) (x + -ball.counter * gradientX[ball.index] / gradientY[ball.index]), (short) (y + ball.counter));
			if (ball.posX + 20 > leftX + background.getWidth()) {
				ball.clipWidth = (short) (leftX + background.getWidth() - ball.posX);
			} else {
				ball.clipWidth = 20;
			}
		}
		if (ball.posY < topY) {
			ball.clipY = topY;
			ball.clipHeight = (short) (20 - (topY - ball.posY));
		} else {
			ball.clipHeight = 20;
		}
		ball.flags = 3;
		ball.anchor = 512;
	}

	/**
	 * Advances the game by one tick. The level list, the end screen and the intro have short
	 * checks of their own; otherwise a step runs only when paintGame has set tickPending. The step
	 * slides the next ball and runs the figure and throw animations, the wobbles, the matched and
	 * falling balls, the shake, the level-end sequence, the row drop, the shot flight and, last,
	 * the aim.
	 */
	public static void update() {
		// The lost-game countdown runs on every call, ticked or not, before anything else.
		if (gameOver == 1 && --gameOverCountdown < 0) {
			finishGame();
			return;
		}
		if (levelSelectActive == 1) {
			return;
		}
		if (endScreen == 1) {
			// roundTimer is raised by paintGame here too, so fire is accepted after 70 frames.
			if (roundTimer == 70) {
				inputLocked = 0;
			}
			return;
		}
		if (levelIntro == 1) {
			if (roundTimer >= 40) {
				endLevelIntro();
			}
			return;
		}
		if (tickPending == 0) {
			return;
		}
		tickPending = 0;
		// Slides 2 pixels per tick from x 35 to x 62, and the clip shows only what lies right of x
		// 52. At x 41 the visible width is min(18, 41 + 18 - 52) = 7.
		if (nextSliding == 1) {
			nextBubble.prevX = nextBubble.posX;
			nextBubble.posX += 2;
			if (nextBubble.posX >= leftX + 62) {
				nextBubble.posX = (short) (leftX + 62);
				nextSliding = 0;
			}
			nextBubble.clipX = (short) Math.max(leftX + 52, nextBubble.posX);
			nextBubble.clipWidth = (short) Math.min(18, nextBubble.posX + 18 - (leftX + 52));
			nextBubble.flags = 3;
		}
		if (gameOver == 1) {
			animateGameOver();
		} else {
			if (bob.anchor == 1) {
				// When the balls are fewer than 4 rows from the limit, 1 tick in 10 starts the
				// worried frames 3 and 4; otherwise 1 in 20 starts a blink with a frame from 1 to
				// 3.
				if (rowCount - lowestRow < 4 && random.nextInt() % 10 == 0) {
					bob.currentFrame = (short) (3 + Math.abs(random.nextInt() % 2));
					bob.anchor = 3;
					bob.updateClip();
					bob.flags = 3;
				} else if (random.nextInt() % 20 == 0) {
					bob.currentFrame = (short) (1 + Math.abs(random.nextInt() % 3));
					bob.anchor = 2;
					bob.updateClip();
					bob.flags = 3;
				}
			} else if (bob.anchor == 2 && random.nextInt() % 3 == 0) {
				bob.currentFrame = 0;
				bob.anchor = 1;
				bob.updateClip();
				bob.flags = 3;
			} else if (bob.anchor == 3 && random.nextInt() % 4 == 0) {
				if (random.nextInt() % 2 == 0) {
					bob.currentFrame++;
					if (bob.currentFrame > 4) {
						bob.currentFrame = 3;
					}
				} else {
					bob.currentFrame = 0;
					bob.anchor = 1;
				}
				bob.updateClip();
				bob.flags = 3;
			} else {
				// The other states run the throw: 6 (requested) goes to 7, frames 7 and 8 throw, 8
				// carries the next ball out, and 9 walks it to the pivot.
				bob.updateClip();
				bob.flags = 3;
				if (bob.anchor != 4) {
					if (bob.anchor == 6) {
						bob.currentFrame = 7;
						bob.anchor = 7;
					} else if (bob.anchor == 7) {
						bob.currentFrame++;
						if (bob.currentFrame == 8) {
							// release the shot
							shotFlying = 1;
							// The shot keeps the aim of this moment; later aim changes do not
							// steer it.
							shotAngle = swingOffset;
							shotDirection = swingDirection;
							bobFace.currentFrame = 1;
							bobFace.updateClip();
							bobFace.flags = 3;
							clipTo(bobFace.posX, bobFace.posY, (short) 17, (short) 13);
							lineDirty |= 1;
						} else if (bob.currentFrame > 8) {
							// After the throw frames, a next ball that is still sliding is
							// finished at once so it can be carried.
							bob.currentFrame = 0;
							bob.anchor = 8;
							if (nextSliding == 1) {
								nextBubble.posX = (short) (leftX + 62);
								nextBubble.clipX = nextBubble.posX;
								nextBubble.clipWidth = 18;
								nextSliding = 0;
							}
							bobFace.currentFrame = 0;
							bobFace.updateClip();
							bobFace.flags = 3;
							clipTo(bobFace.posX, bobFace.posY, (short) 17, (short) 13);
							lineDirty |= 1;
						}
					} else if (bob.anchor == 8) {
						nextBubble.prevX = nextBubble.posX;
						nextBubble.prevY = nextBubble.posY;
						nextBubble.setPosition((short) (leftX + nextBubbleXs[0]), (short) (topY + nextBubbleYs[0]));
						nextBubble.flags = 3;
						bob.currentFrame = 9;
						bob.anchor = 9;
					} else if (bob.anchor == 9) {
						bob.currentFrame++;
						nextBubble.prevX = nextBubble.posX;
						nextBubble.prevY = nextBubble.posY;
						nextBubble.flags = 3;
						if (overlapsCollision(nextBubble)) {
							clipTo(nextBubble.posX, nextBubble.posY, nextBubble.frameWidth, nextBubble.frameHeight);
							lineDirty |= 1;
						}
						// After two path points the next ball reaches the pivot and the figure
						// goes back to idle.
						if (bob.currentFrame > 10) {
							nextBubble.setPosition((short) (aimCenterX - 9), (short) (aimCenterY - 9));
							bobFace.clipTo(nextBubble.posX, nextBubble.posY, (short) 18, (short) 18);
							bobFace.flags |= 1;
							bob.currentFrame = 0;
							bob.anchor = 1;
						} else {
							nextBubble.setPosition((short) (leftX + nextBubbleXs[bob.currentFrame - 9]),
									(short) (topY + nextBubbleYs[bob.currentFrame - 9]));
						}
					}
				}
			}
			// The figure changed, so the arrow behind its old place and the next ball under it
			// need repainting.
			if ((bob.flags & 2) != 0) {
				if (overlapsOldClip(bob)) {
					clipTo(bob.prevX, bob.prevY, (short) 32, (short) 30);
					lineDirty |= 1;
				}
				if (nextSliding == 0 && bob.anchor != 9 && nextBubble.collidesWith(bob)) {
					nextBubble.clipTo(bob.posX, bob.posY, bob.frameWidth, bob.frameHeight);
					nextBubble.flags |= 1;
				}
			}
		}
		// start wobbling on random bubbles
		for (short spawned = 0; activeCount < totalSlots && spawned < 6 - activeCount; spawned++) {
			// Each free wobble place gets a 1 in 20 chance per tick. A success does not use up an
			// attempt but lowers the bound, so at most 6 - activeCount attempts fail.
			if (random.nextInt() % 20 == 0) {
				// Picks the pick-th sprite, counting from 1, among those not wobbling whose anchor
				// has any of 4, 0x40, 0x80, 0x400 or 0x800 (0xcc4). totalSlots - activeCount must
				// equal their number for the search to end inside the pool.
				short pick = (short) (Math.abs(random.nextInt()) % (totalSlots - activeCount) + 1);
				int found = 0;
				int index = -1;
				do {
					index++;
					if ((bubbles[index].anchor & 8) == 0 && (bubbles[index].anchor & 0xcc4) != 0) {
						found++;
					}
				} while (found < pick);
				bubbles[index].anchor |= 8;
				if ((bubbles[index].anchor & 0x1000) != 0) {
					bubbles[index].currentFrame = 2;
				} else {
					bubbles[index].currentFrame = 0;
				}
				for (int i = 0; i < wobbleSlots.length; i++) {
					if (wobbleSlots[i] == -1) {
						wobbleSlots[i] = (short) index;
						break;
					}
				}
				activeCount++;
				spawned--;
			}
		}
		if (activeCount > 0) {
			int remaining = activeCount;
			for (int i = 0; i < wobbleSlots.length && remaining > 0; i++) {
				if (wobbleSlots[i] != -1) {
					Sprite bubble = bubbles[wobbleSlots[i]];
					// A wobble takes two frames: one step to frame 1 or 3, then back to 0 or 2,
					// and the place is freed.
					if (bubble.currentFrame != 1 && bubble.currentFrame != 3) {
						bubble.nextFrame();
					} else {
						wobbleSlots[i] = -1;
						bubble.anchor ^= 8;
						bubble.currentFrame--;
						activeCount--;
					}
					if ((bubble.anchor & 4) != 0 && overlapsCollision(bubble)) {
						clipTo(bubble.posX, bubble.posY, (short) 18, (short) 18);
						lineDirty |= 1;
					}
					if ((bubble == shooter || bubble == nextBubble) && bubble.collidesWith(bobFace)) {
						bobFace.clipTo(bubble.posX, bubble.posY, (short) 18, (short) 18);
						bobFace.flags |= 1;
					}
					// The sliding next ball keeps its partial clip.
					if (bubble != nextBubble || nextSliding != 1) {
						bubble.updateClip();
					}
					bubble.flags |= 1;
					remaining--;
				}
			}
		}
		// Handles exactly pendingCount + fallingCount sprites, in pool order, and stops once all
		// are found. Anchor 1 frees a sprite that left the board, 0x40 counts down a wait, 0x80
		// falls, 32 explodes, 512 bounces, 256 starts a jump and 16 starts an explosion; any other
		// sprite is passed over without being counted.
		short active = (short) (pendingCount + fallingCount);
		int handled = 0;
		for (int i = 0; i < bubbles.length && handled < active; i++) {
			Sprite bubble = bubbles[i];
			if (bubble.anchor == 1) {
				bubble.anchor = 2;
				fallingCount--;
			} else {
				if ((bubble.anchor & 0x40) != 0) {
					// detached bubbles start falling one after another
					if (--bubble.counter != 0) {
						handled++;
						continue;
					}
					// The wait is over: the ball becomes falling with speed -1, so it moves 1, 3,
					// 5 pixels on the next ticks, and only now does it leave its grid cell.
					bubble.anchor ^= 0x40;
					bubble.anchor |= 0x80;
					bubble.counter = -1;
					gridSlots[bubble.index] = -1;
					pendingCount--;
					fallingCount++;
				}
				if ((bubble.anchor & 0x80) != 0) {
					invalidateAround(bubble);
					bubble.counter += 2;
					bubble.move((short) 0, bubble.counter);
					bubble.flags = 2;
					int bottom = topY + background.getHeight();
					// Below the board it is gone: it leaves the wobble list and totalSlots, and
					// anchor 1 lets the next tick free the sprite and lower fallingCount.
					if (bubble.posY >= bottom) {
						if ((bubble.anchor & 8) != 0) {
							removeFromWobble((short) i);
						}
						totalSlots--;
						bubble.anchor = 1;
					} else {
						if (bubble.posY + 18 > bottom) {
							bubble.clipHeight = (short) (bottom - bubble.posY);
						}
						bubble.flags |= 1;
					}
					handled++;
					continue;
				}
				if (bubble.anchor == 32) {
					handled++;
					stepExplosion(bubble);
					continue;
				}
				if (bubble.anchor == 512) {
					updateBounce(bubble);
				} else if (bubble.anchor == 256) {
					launchCreature(bubble);
				} else {
					// Anchor 16, set by snapBubble for a matched ball, starts an explosion now.
					if (bubble.anchor != 16) {
						continue;
					}
					invalidateAround(bubble);
					short imageX = 0;
					short imageY = 0;
					if (bubble.state != 0) {
						imageX = (short) (135 * bubble.state % explosionSheet.getWidth());
						imageY = (short) (135 * bubble.state / explosionSheet.getWidth() * 44);
					}
					bubble.loadFrames(explosionSheet, imageX, imageY, (short) 45, (short) 44, (byte) 3);
					// -13 centres the 45 by 44 explosion on the 18-pixel ball; the size is put
					// back to 18 so stepExplosion can tell its first call.
					bubble.move((short) -13, (short) -13);
					bubble.frameWidth = 18;
					bubble.frameHeight = 18;
					bubble.flags = 3;
					bubble.anchor = 32;
					if (bubble.posY < topY) {
						bubble.clipY = topY;
						bubble.clipHeight = (short) (44 - (topY - bubble.posY));
					}
				}
			}
			handled++;
		}
		// The flash plays frames 0 to 3 over a freshly landed ball, repainting that ball each
		// tick.
		if (flashActive == 1) {
			Sprite bubble = bubbles[landingFlash.index];
			bubble.updateClip();
			bubble.flags |= 1;
			landingFlash.currentFrame++;
			if (overlapsCollision(bubble)) {
				clipTo(bubble.posX, bubble.posY, bubble.frameWidth, bubble.frameHeight);
				lineDirty |= 1;
			}
			if (landingFlash.currentFrame > 3) {
				flashActive = 0;
			}
		}
		// shake the board shortly before it drops
		switch (shotsUntilDrop) {
		// With 2 throws left the board shakes every other tick, and with 1 left every tick. Each
		// shake moves every grid ball 1 pixel, and shakeOffset swings through 1, 0, -1, 0 and
		// back, so hit tests and snapping correct for it.
		case 2:
			shakeStep--;
			if (shakeStep > 0) {
				break;
			}
			shakeStep = 2;
			// falls through
		case 1:
			for (int i = 0; i < gridSlots.length; i++) {
				if (gridSlots[i] != -1) {
					Sprite bubble = bubbles[gridSlots[i]];
					bubble.move((short) (-1 + 2 * shakeDirection), (short) 0);
					bubble.flags = 3;
					if (overlapsCollision(bubble)) {
						clipTo(bubble.posX, bubble.posY, (short) 18, (short) 18);
						lineDirty |= 1;
					}
				}
			}
			if (flashActive == 1) {
				landingFlash.move((short) (-1 + 2 * shakeDirection), (short) 0);
				if (overlapsCollision(landingFlash)) {
					clipTo(landingFlash.posX, landingFlash.posY, (short) 18, (short) 18);
					lineDirty |= 1;
				}
			}
			if (shakeDirection == 1) {
				shakeOffset++;
				if (shakeOffset >= 1) {
					shakeDirection = 0;
				}
			} else {
				shakeOffset--;
				if (shakeOffset <= -1) {
					shakeDirection = 1;
				}
			}
			break;
		default:
			break;
		}
		// Level end: the figure alternates frames 11 and 12, and the creature walks 3 pixels a
		// tick between x 132 and x 199. Once every falling sprite is done, the bonus timeline runs
		// on roundTimer.
		if (levelCleared == 1) {
			if (bob.currentFrame == 12) {
				bob.currentFrame = 11;
			} else {
				bob.currentFrame = 12;
			}
			bob.updateClip();
			bob.flags = 3;
			if (overlapsCollision(bob)) {
				clipTo(bob.posX, bob.posY, bob.frameWidth, bob.frameHeight);
				lineDirty |= 1;
			}
			if (nextSliding == 0 && nextBubble.collidesWith(bob)) {
				nextBubble.clipTo(bob.posX, bob.posY, bob.frameWidth, bob.frameHeight);
				nextBubble.flags |= 1;
			}
			if (overlapsCollision(bobTarget)) {
				clipTo(bobTarget.posX, bobTarget.posY, (short) 36, (short) 32);
				lineDirty |= 1;
			}
			if (pointer.collidesWith(bobTarget)) {
				pointer.clipTo(bobTarget.posX, bobTarget.posY, (short) 36, (short) 32);
				pointer.flags |= 1;
			}
			if (nextBubble.collidesWith(bobTarget)) {
				nextBubble.clipTo(bobTarget.posX, bobTarget.posY, (short) 36, (short) 32);
				nextBubble.flags |= 1;
			}
			if (shooter.collidesWith(bobTarget)) {
				shooter.clipTo(bobTarget.posX, bobTarget.posY, (short) 36, (short) 32);
				shooter.flags |= 1;
			}
			// the creature walks back and forth
			if (bobTarget.index == 0) {
				if (bobTarget.posX >= leftX + 199) {
					bobTarget.updateClip();
					bobTarget.currentFrame = 6;
					bobTarget.index = 1;
				} else {
					bobTarget.move((short) 3, (short) 0);
					if (bobTarget.currentFrame == 4) {
						bobTarget.currentFrame = 5;
					} else {
						bobTarget.currentFrame = 4;
					}
				}
			} else if (bobTarget.posX <= leftX + 132) {
				bobTarget.updateClip();
				bobTarget.currentFrame = 4;
				bobTarget.index = 0;
			} else {
				bobTarget.move((short) -3, (short) 0);
				if (bobTarget.currentFrame == 6) {
					bobTarget.currentFrame = 7;
				} else {
					bobTarget.currentFrame = 6;
				}
			}
			bobTarget.flags = 3;
			if (fallingCount <= 0) {
				// With a bonus: tick 0 shows the level-up label, tick 9 the bonus, tick 18 counts
				// it into the score and tick 27 erases both; the timer then stops at 28.
				if (bonusRound == 1) {
					if (roundTimer == 0) {
						popupLevelUp = 1;
					} else if (roundTimer == 9) {
						popupBonus = 1;
					} else if (roundTimer == 18) {
						if (levelBonus > 0) {
							int digits = 0;
							for (int unit = 1; levelBonus / unit != 0; unit *= 10) {
								digits++;
							}
							if (digits < 1) {
								digits = 1;
							}
							// Ceiling pieces behind the bonus number are repainted over its area,
							// because the number is drawn on top of them.
							short x = (short) (boardLeft + (144 - digits * 7) / 2);
							short y = (short) (topY + 78 + 15 + 14);
							short w = (short) (digits * 7);
							for (int i = 0; i < wallSprites.length && wallSprites[i].anchor != 2; i++) {
								if (wallSprites[i].posY + wallSprites[i].frameHeight >= y && wallSprites[i].posY < y + 14
										&& wallSprites[i].posX + wallSprites[i].frameWidth >= x && wallSprites[i].posX < x + w) {
									wallSprites[i].clipTo(x, y, w, (short) 14);
									wallSprites[i].flags |= 1;
								}
							}
							// count the bonus into the score in steps of 1000
							if (levelBonus % 1000 != 0) {
								score += levelBonus % 1000;
								levelBonus -= levelBonus % 1000;
							} else {
								levelBonus -= 1000;
								score += 1000;
							}
							scoreDirty = 3;
							popupBonus = 3;
							roundTimer--;
						}
						// Input is unlocked here even while counting; a fire press then adds what
						// is left through handleKey.
						inputLocked = 0;
					} else if (roundTimer == 27) {
						popupLevelUp = 2;
						popupBonus = 2;
						int digits = 0;
						for (int unit = 1; bonusLevel / unit != 0; unit *= 10) {
							digits++;
						}
						if (digits < 1) {
							digits = 1;
						}
						short x = (short) (boardLeft + (124 - (digits + 1) * 7) / 2);
						short y = (short) (topY + 78);
						short w = (short) (20 + (digits + 1) * 7);
						for (int i = 0; i < wallSprites.length && wallSprites[i].anchor != 2; i++) {
							if (wallSprites[i].posY + wallSprites[i].frameHeight >= y && wallSprites[i].posY < y + 43
									&& wallSprites[i].posX + wallSprites[i].frameWidth >= x && wallSprites[i].posX < x + w) {
								wallSprites[i].clipTo(x, y, w, (short) 43);
								wallSprites[i].flags |= 1;
							}
						}
					}
					if (roundTimer <= 27) {
						roundTimer++;
						return;
					}
				} else {
					// Without a bonus a single glyph blinks: it is drawn on ticks 0, 10, 20 and
					// 30, erased 7 ticks after each, and the timer stops at 38.
					if (roundTimer % 10 == 0) {
						popupHighScore = 1;
					} else if ((roundTimer + 3) % 10 == 0) {
						short x = (short) (boardLeft + 64);
						short y = (short) (topY + 78);
						for (int i = 0; i < wallSprites.length && wallSprites[i].anchor != 2; i++) {
							if (wallSprites[i].posY + wallSprites[i].frameHeight >= y && wallSprites[i].posY < y + 15
									&& wallSprites[i].posX + wallSprites[i].frameWidth >= x && wallSprites[i].posX < x + 15) {
								wallSprites[i].clipTo(x, y, (short) 15, (short) 15);
								wallSprites[i].flags |= 1;
							}
						}
						popupHighScore = 2;
					}
					if (roundTimer <= 37) {
						roundTimer++;
					}
				}
			}
			return;
		}
		// The drop waits until every cut-off ball has started falling, so no waiting ball still
		// refers to grid cells that are about to move.
		if (rowDropPending == 1 && pendingCount == 0) {
			short lastCell;
			// Last cell of row rowCount - 1, the lowest row a ball may rest in; 82 with 11 rows
			// and rowParity 1.
			if (rowParity == 1) {
				lastCell = (short) (8 * rowCount - rowCount / 2 - 1);
			} else {
				lastCell = (short) (7 * rowCount + rowCount / 2 - 1);
			}
			for (int i = 0; i <= lastCell; i++) {
				if (gridSlots[i] != -1) {
					// -shakeOffset also undoes the shake, so the board lands straight.
					bubbles[gridSlots[i]].move((short) -shakeOffset, (short) 16);
					bubbles[gridSlots[i]].flags = 3;
				}
			}
			if (isLevelMode == 1) {
				// the ceiling comes down by one row
				if (wallSprites[0].anchor == 4) {
					for (int i = 0; i < wallSprites.length; i++) {
						if (wallSprites[i].anchor == 2) {
							wallSprites[i].anchor = 4;
							wallSprites[i].setPosition(wallSprites[0].posX, wallSprites[0].posY);
							wallSprites[i].flags = 1;
							break;
						}
					}
				} else {
					wallSprites[0].anchor = 4;
				}
				wallSprites[0].setPosition(boardLeft, (short) (boardTop - 2));
				wallSprites[0].flags = 1;
				boardTop += 16;
				rowCount--;
			} else {
				// push the board down and add a new row on top
				byte colors = 0;
				// The new row has the other length, 7 when row 0 had 8. Entries move up by that
				// many, starting from the end so nothing is overwritten before it is copied; with
				// 11 rows the last target is cell 89.
				short newCount = (short) (8 - rowParity);
				ballCount += newCount;
				for (int i = lastCell; i >= 0; i--) {
					gridSlots[i + newCount] = gridSlots[i];
					if (gridSlots[i] != -1) {
						colors |= 1 << bubbles[gridSlots[i]].state;
					}
				}
				rowParity ^= 1;
				for (int i = 0; i < newCount; i++) {
					int free;
					// Takes the first free sprite of the pool.
					for (free = 0; free < bubbles.length && bubbles[free].anchor != 2; free++) {
					}
					Sprite bubble = bubbles[free];
					gridSlots[i] = (short) free;
					bubble.anchor = 4;
					bubble.state = (byte) (Math.abs(random.nextInt()) % 8);
					colors |= 1 << bubble.state;
					short imageX = 0;
					short imageY = 0;
					if (bubble.state != 0) {
						imageX = (short) (72 * bubble.state % ballSheet.getWidth());
						imageY = (short) (72 * bubble.state / ballSheet.getWidth() * 18);
					}
					bubble.loadFrames(ballSheet, imageX, imageY, (short) 18, (short) 18, (byte) 4);
					// rowParity is already flipped here, so a short new row gets the 9-pixel
					// offset.
					bubble.setPosition((short) (boardLeft + (rowParity ^ 1) * 9 + i * 18), (short) (boardTop - 2));
					bubble.flags = 1;
				}
				totalSlots += newCount;
				// Every ball moved one row down. colorCount is recounted over all balls, including
				// the new row.
				lowestRow++;
				colorCount = 0;
				for (int i = 0; i < 8; i++) {
					if ((colors & 1 << i) != 0) {
						colorCount++;
					}
				}
			}
			if (flashActive == 1) {
				landingFlash.move((short) -shakeOffset, (short) 16);
			}
			shakeOffset = 0;
			rowDropPending = 0;
			// The board reached the limit: the shooter and next ball switch to grey frames, the
			// figures to their sad frames, and finishGame runs 28 update calls later.
			if (lowestRow >= rowCount) {
				gameOver = 1;
				gameOverCountdown = 28;
				shooter.currentFrame += 2;
				shooter.anchor |= 0x1000;
				shooter.updateClip();
				shooter.flags = 1;
				if (bobFace.collidesWith(shooter)) {
					bobFace.clipTo(shooter.posX, shooter.posY, (short) 18, (short) 18);
					bobFace.flags |= 1;
				}
				nextBubble.currentFrame += 2;
				nextBubble.anchor |= 0x1000;
				if (nextSliding == 0) {
					nextBubble.updateClip();
				}
				nextBubble.flags |= 1;
				bob.currentFrame = 5;
				bob.updateClip();
				bob.flags = 3;
				bobTarget.currentFrame = 8;
				bobTarget.updateClip();
				bobTarget.prevX = bobTarget.posX;
				bobTarget.prevY = bobTarget.posY;
				bobTarget.flags = 3;
				if (pointer.collidesWith(bobTarget)) {
					pointer.clipTo(bobTarget.posX, bobTarget.posY, (short) 36, (short) 32);
					pointer.flags |= 1;
				}
				return;
			}
			// The next drop comes colorCount + 4 throws later, and the shake pacing restarts.
			shotsUntilDrop = (short) (colorCount + 4);
			shakeStep = 1;
		}
		// Shot flight: everything under the shot's old rectangle is marked, then the shot moves up
		// to distance pixels along its major axis, testing for contact after every pixel.
		if (shotFlying == 1) {
			if (overlapsCollision(shooter)) {
				clipTo(shooter.posX, shooter.posY, (short) 18, (short) 18);
				lineDirty |= 1;
			}
			int count = getOverlapSlots(shooter);
			for (int i = 0; i <= count; i++) {
				if (gridSlots[neighbourSlots[i]] != -1) {
					bubbles[gridSlots[neighbourSlots[i]]].clipTo(shooter.posX, shooter.posY, (short) 18, (short) 18);
					bubbles[gridSlots[neighbourSlots[i]]].flags |= 1;
				}
			}
			if (bob.collidesWith(shooter)) {
				bob.clipTo(shooter.posX, shooter.posY, (short) 18, (short) 18);
				bob.flags |= 1;
			}
			if (bobFace.collidesWith(shooter)) {
				bobFace.clipTo(shooter.posX, shooter.posY, (short) 18, (short) 18);
				bobFace.flags |= 1;
			}
			if (nextBubble.collidesWith(shooter)) {
				nextBubble.clipTo(shooter.posX, shooter.posY, (short) 18, (short) 18);
				nextBubble.flags |= 1;
			}
			if (bobTarget.collidesWith(shooter)) {
				bobTarget.clipTo(shooter.posX, shooter.posY, (short) 18, (short) 18);
				bobTarget.flags |= 1;
			}
			if (pointer.collidesWith(shooter)) {
				pointer.clipTo(shooter.posX, shooter.posY, (short) 18, (short) 18);
				pointer.flags |= 1;
			}
			shooter.prevX = shooter.posX;
			shooter.prevY = shooter.posY;
			shooter.flags = 3;
			short distance;
			// distance is the larger component scaled by 18 / 32; a component of 32 gives 18
			// pixels per tick.
			if (gradientY[shotAngle] >= gradientX[shotAngle]) {
				distance = (short) (gradientY[shotAngle] * 18 / 32);
			} else {
				distance = (short) (gradientX[shotAngle] * 18 / 32);
			}
			// move the shot pixel by pixel and check for contact
			int bounced = 0;
			int step = 1;
			steps: while (step <= distance) {
				// Positions are computed from the tick's start point as if there were no wall. So
				// after a bounce the direction is restored for the next pixel and the wall test
				// below mirrors the position again; at the end of the tick the flag holds the
				// reflected direction.
				if (bounced == 1) {
					shotDirection ^= 1;
					bounced = 0;
				}
				// Steep shots step y by one pixel and x in proportion; shallow ones the other way
				// round.
				if (gradientY[shotAngle] >= gradientX[shotAngle]) {
					shooter.posX = (short) (shooter.prevX + (2 * shotDirection - 1) * (step * gradientX[shotAngle] * 18 / 32) / distance);
					shooter.posY = (short) (shooter.prevY - step);
				} else {
					shooter.posX = (short) (shooter.prevX + (2 * shotDirection - 1) * step);
					shooter.posY = (short) (shooter.prevY - step * gradientY[shotAngle] * 18 / 32 / distance);
				}
				if (shotDirection == 1) {
					if (shooter.posX + 18 > wallRight) {
						shotDirection = 0;
						// Mirrors the ball's right edge inside the wall. With wallRight 191 and x
						// 180, the edge at 198 is 7 past, so the ball goes to 382 - 180 - 36 =
						// 166, with its right edge at 184.
						shooter.posX = (short) (2 * wallRight - shooter.posX - 36);
						shooter.clipX = shooter.posX;
						bounced = 1;
					}
				} else if (shooter.posX < wallLeft) {
					shotDirection = 1;
					shooter.posX = (short) (2 * wallLeft - shooter.posX);
					shooter.clipX = shooter.posX;
					bounced = 1;
				}
				// Tests the cells under the shot from the last to the first. For each one holding
				// a ball, the geometry picks which neighbours of that ball to try, numbered as in
				// tryMove (1 left, 2 lower left, 3 lower right, 4 right), and the first free one
				// takes the shot. Breaking out of next skips a ball the shot would slip past.
				int slot = getOverlapSlots(shooter);
				while (true) {
					attached: {
						if (slot >= 0) {
							next: {
								if (gridSlots[neighbourSlots[slot]] != -1) {
									Sprite target = bubbles[gridSlots[neighbourSlots[slot]]];
									// A straight shot goes to the lower left or lower right of the
									// ball, depending on which side of it the shot is; when
									// exactly aligned it tries the lower right first.
									if (shotAngle == 0) {
										if (shooter.posX == target.posX - shakeOffset
												? tryMove(neighbourSlots[slot], (byte) 3) == 1 || tryMove(neighbourSlots[slot], (byte) 2) == 1
												: shooter.posX > target.posX - shakeOffset ? tryMove(neighbourSlots[slot], (byte) 3) == 1
												: tryMove(neighbourSlots[slot], (byte) 2) == 1) {
											break attached;
										}
									} else if (shooter.posY + 18 > target.posY + 6) {
										// pick the free neighbour cells to try, in order
										int third = -1;
										// Reached only once the shot's bottom is more than 6
										// pixels past the ball's top. third stays -1 when only two
										// neighbours are worth trying, and tryMove returns 0 for
										// -1.
										int first;
										int second;
										if (shotDirection == 1) {
											if (shooter.posX < target.posX - shakeOffset) {
												if (shooter.posY < target.posY) {
													// Extends the shot's line back or forward to see
													// whether it would have passed this ball; 9 is half
													// a ball's width.
													if (shooter.posX + (shooter.posY - (target.posY - 18)) * gradientX[shotAngle] / gradientY[shotAngle]
															<= target.posX - shakeOffset - 9) {
														break next;
													}
													first = 1;
													second = 2;
												} else if (shooter.posY < target.posY + 9) {
													if (shooter.posY - (target.posX - shakeOffset - shooter.posX) * gradientY[shotAngle] / gradientX[shotAngle] >= target.posY) {
														first = 2;
														second = 1;
													} else {
														first = 1;
														second = 2;
													}
												} else {
													if (shooter.posY - (target.posX - shakeOffset + 18 - shooter.posX) * gradientY[shotAngle] / gradientX[shotAngle]
															>= target.posY + 18 - 6) {
														break next;
													}
													if (shooter.posX < target.posX - shakeOffset + 9) {
														if (shooter.posX + 18 <= target.posX + 5 && shooter.posX
																+ (shooter.posY - target.posY) * gradientX[shotAngle] / gradientY[shotAngle] <= target.posX - shakeOffset - 9) {
															first = 1;
															second = 2;
															third = 3;
														} else {
															first = 2;
															if (shooter.posX + (shooter.posY - target.posY) * gradientX[shotAngle] / gradientY[shotAngle]
																	<= target.posX - shakeOffset) {
																second = 1;
																third = 3;
															} else {
																second = 3;
																third = 1;
															}
														}
													} else if (shooter.posX + (shooter.posY - target.posY) * gradientX[shotAngle] / gradientY[shotAngle]
															<= target.posX - shakeOffset + 9) {
														first = 2;
														second = 3;
													} else {
														first = 3;
														second = 2;
													}
												}
											} else if (shooter.posX < target.posX - shakeOffset + 9) {
												if (shooter.posY - (target.posX - shakeOffset + 18 - shooter.posX) * gradientY[shotAngle] / gradientX[shotAngle] >= target.posY) {
													break next;
												}
												first = 3;
												second = 2;
											} else {
												if (shooter.posX + (shooter.posY - target.posY) * gradientX[shotAngle] / gradientY[shotAngle] > target.posX - shakeOffset + 9 + 5) {
													break next;
												}
												first = 4;
												second = 3;
												third = 2;
											}
										} else if (shooter.posX > target.posX - shakeOffset) {
											if (shooter.posY < target.posY) {
												if (shooter.posX - (shooter.posY - (target.posY - 18)) * gradientX[shotAngle] / gradientY[shotAngle]
														>= target.posX - shakeOffset + 9) {
													break next;
												}
												first = 4;
												second = 3;
											} else if (shooter.posY < target.posY + 9) {
												if (shooter.posY - (shooter.posX - (target.posX - shakeOffset)) * gradientY[shotAngle] / gradientX[shotAngle] >= target.posY) {
													first = 3;
													second = 4;
												} else {
													first = 4;
													second = 3;
												}
											} else {
												if (shooter.posY - (shooter.posX - (target.posX - shakeOffset - 18)) * gradientY[shotAngle] / gradientX[shotAngle]
														>= target.posY + 18 - 6) {
													break next;
												}
												if (shooter.posX >= target.posX - shakeOffset + 9) {
													if (shooter.posX >= target.posX + 18 - 5 && shooter.posX
															- (shooter.posY - target.posY) * gradientX[shotAngle] / gradientY[shotAngle] >= target.posX - shakeOffset + 9) {
														first = 4;
														second = 3;
														third = 2;
													} else {
														first = 3;
														if (shooter.posX - (shooter.posY - target.posY) * gradientX[shotAngle] / gradientY[shotAngle] >= target.posX - shakeOffset) {
															second = 4;
															third = 2;
														} else {
															second = 2;
															third = 4;
														}
													}
												} else if (shooter.posX - (shooter.posY - target.posY) * gradientX[shotAngle] / gradientY[shotAngle]
														>= target.posX - shakeOffset - 9) {
													first = 3;
													second = 2;
												} else {
													first = 2;
													second = 3;
												}
											}
										} else if (shooter.posX > target.posX - shakeOffset - 9) {
											if (shooter.posY - (shooter.posX - (target.posX - shakeOffset - 18)) * gradientY[shotAngle] / gradientX[shotAngle] >= target.posY) {
												break next;
											}
											first = 2;
											second = 3;
										} else {
											if (shooter.posX - (shooter.posY - target.posY) * gradientX[shotAngle] / gradientY[shotAngle] < target.posX - shakeOffset - 9 - 5) {
												break next;
											}
											first = 1;
											second = 2;
											third = 3;
										}
										if (tryMove(neighbourSlots[slot], (byte) first) == 1 || tryMove(neighbourSlots[slot], (byte) second) == 1
												|| tryMove(neighbourSlots[slot], (byte) third) == 1) {
											break attached;
										}
									}
								}
							}
							slot--;
							continue;
						}
					}
					// Landed, so both loops end.
					if (slot >= 0) {
						break;
					}
					if (shooter.posY < boardTop - 2) {
						// the shot reached the ceiling
						short column;
						// Column in the ceiling row, with short rows offset by 9; a shot more than
						// half a cell over is rounded up only within its first few pixels of the
						// tick. An occupied ceiling cell makes the shot try its four neighbours,
						// ordered by which side it is on; a free cell takes the shot directly
						// (direction 5).
						if (rowParity == 1) {
							column = (short) ((shooter.posX - boardLeft) / 18);
							if ((shooter.posX - boardLeft) % 18 > 9 && step < 7) {
								column++;
							}
						} else {
							column = (short) ((shooter.posX - boardLeft - 9) / 18);
							if ((shooter.posX - boardLeft - 9) % 18 > 9 && step < 6) {
								column++;
							}
						}
						if (gridSlots[column] != -1) {
							int first;
							int second;
							int third;
							int fourth;
							if (shooter.posX < bubbles[gridSlots[column]].posX - shakeOffset) {
								first = 1;
								second = 2;
								third = 3;
								fourth = 4;
							} else {
								first = 4;
								second = 3;
								third = 2;
								fourth = 1;
							}
							if (tryMove(column, (byte) first) == 1 || tryMove(column, (byte) second) == 1 || tryMove(column, (byte) third) == 1
									|| tryMove(column, (byte) fourth) != 1) {
							}
							break;
						}
						tryMove(column, (byte) 5);
						break;
					}
					step++;
					continue steps;
				}
				break;
			}
			// No contact this tick, so the shot is repainted at its new place.
			if (step > distance) {
				shooter.updateClip();
			}
		}
		// Aiming while play goes on: key bit 1 recentres, key bit 8 or zone 2 swings one way, and
		// key bit 4 or zone 1 swings the other.
		if (gameOver != 1 && levelCleared != 1) {
			int aimChanged = 0;
			if ((KeyMap.keyState & 1) != 0) {
				if (swingOffset != 0) {
					swingOffset = 0;
					aimChanged = 1;
					aimRepeat = 0;
					aimKey = 0;
				}
			} else if ((KeyMap.keyState & 8) != 0 || pointerZone == 2) {
				if (swingOffset == 0) {
					swingDirection = 1;
				}
				if (swingDirection == 1) {
					// Holding speeds the swing up: the first tick moves 1 index, the second 4,
					// then 9 per tick, never past length - 7. From the centre, four ticks give 1,
					// 5, 14 and 23.
					if (swingOffset < gradientX.length - 7) {
						if (aimKey == 1) {
							if (aimRepeat >= 2) {
								swingOffset += 9;
							} else {
								swingOffset += 4;
								aimRepeat++;
							}
							if (swingOffset > gradientX.length - 7) {
								swingOffset = (short) (gradientX.length - 7);
							}
						} else {
							swingOffset++;
							aimKey = 1;
							aimRepeat = 1;
						}
						aimChanged = 1;
					}
				} else {
					if (aimKey == 1) {
						if (aimRepeat >= 2) {
							swingOffset -= 9;
						} else {
							swingOffset -= 4;
							aimRepeat++;
						}
						// Swinging back past the centre switches side, so -3 becomes 3 on the
						// other side.
						if (swingOffset < 0) {
							swingDirection = 1;
							swingOffset = (short) -swingOffset;
						}
					} else {
						swingOffset--;
						aimKey = 1;
						aimRepeat = 1;
					}
					aimChanged = 1;
				}
			} else if ((KeyMap.keyState & 4) != 0 || pointerZone == 1) {
				if (swingOffset == 0) {
					swingDirection = 0;
				}
				if (swingDirection == 1) {
					if (aimKey == 2) {
						if (aimRepeat >= 2) {
							swingOffset -= 9;
						} else {
							swingOffset -= 4;
							aimRepeat++;
						}
						if (swingOffset < 0) {
							swingDirection = 0;
							swingOffset = (short) -swingOffset;
						}
					} else {
						swingOffset--;
						aimKey = 2;
						aimRepeat = 1;
					}
					aimChanged = 1;
				} else if (swingOffset < gradientX.length - 7) {
					if (aimKey == 2) {
						if (aimRepeat >= 2) {
							swingOffset += 9;
						} else {
							swingOffset += 4;
							aimRepeat++;
						}
						if (swingOffset > gradientX.length - 7) {
							swingOffset = (short) (gradientX.length - 7);
						}
					} else {
						swingOffset++;
						aimKey = 2;
						aimRepeat = 1;
					}
					aimChanged = 1;
				}
			} else {
				aimRepeat = 0;
				aimKey = 0;
			}
			// The aim moved: the old arrow box is erased and everything under it is marked, then
			// the new arrow is computed.
			if (aimChanged == 1) {
				lineDirty = 3;
				bobFace.clipTo(collisionX, collisionY, collisionW, collisionH);
				bobFace.flags |= 1;
				if (shotFlying == 0) {
					shooter.clipTo(collisionX, collisionY, collisionW, collisionH);
					shooter.flags |= 1;
				} else if (overlapsCollision(nextBubble)) {
					nextBubble.clipTo(collisionX, collisionY, collisionW, collisionH);
					nextBubble.flags |= 1;
				}
				// only the lowest rows can reach the aim line
				int cell;
				// Only balls in the two rows above row rowCount are checked. The start cell uses
				// the row-start formula for row rowCount - 2 (68 with 11 rows and rowParity 1),
				// and end is the first cell of row rowCount (83). With fewer than 2 rows left the
				// start is negative, and the ceiling pieces are checked as well.
				if ((cell = (short) ((8 - (rowParity ^ 1)) * (rowCount - 2) + (-2 * rowParity + 1) * ((rowCount - 2) / 2))) < 0) {
					if (isLevelMode == 1 && collisionY < boardTop - 2) {
						for (int i = 0; i < wallSprites.length && wallSprites[i].anchor != 2; i++) {
							if (overlapsCollision(wallSprites[i])) {
								wallSprites[i].clipTo(collisionX, collisionY, collisionW, collisionH);
								wallSprites[i].flags |= 1;
							}
						}
					}
					cell = 0;
				}
				short end = (short) ((8 - (rowParity ^ 1)) * rowCount + (-2 * rowParity + 1) * (rowCount / 2));
				for (; cell < end; cell++) {
					Sprite bubble;
					if (gridSlots[cell] != -1 && overlapsCollision(bubble = bubbles[gridSlots[cell]])) {
						bubble.clipTo(collisionX, collisionY, collisionW, collisionH);
						bubble.flags |= 1;
					}
				}
				if (overlapsCollision(bob)) {
					bob.clipTo(collisionX, collisionY, collisionW, collisionH);
					bob.flags |= 1;
				}
				computeAimLine();
				// The pointer steps forward for one aim side and back for the other, wrapping
				// through its six places.
				if (aimKey == 1) {
					pointer.index++;
				} else if (aimKey == 2) {
					pointer.index--;
				} else {
					pointer.index = 0;
				}
				if (pointer.index >= 6) {
					pointer.index = 0;
				} else if (pointer.index < 0) {
					pointer.index = 5;
				}
				pointer.prevX = pointer.posX;
				pointer.prevY = pointer.posY;
				pointer.setPosition((short) (leftX + pointerXs[pointer.index]), (short) (topY + pointerYs[pointer.index]));
				pointer.flags = 3;
				bobTarget.prevX = bobTarget.posX;
				bobTarget.prevY = bobTarget.posY;
				if (bobTarget.anchor != 4) {
					bobTarget.anchor = 4;
					bobTarget.setPosition((short) (leftX + 143), (short) (topY + 210));
				} else {
					bobTarget.updateClip();
				}
				// The creature's aiming frames 10 to 15 follow the pointer.
				bobTarget.currentFrame = (short) (10 + pointer.index);
				bobTarget.flags = 3;
			} else if (bobTarget.anchor == 4) {
				// With the aim at rest, the creature returns to its idle place, and now and then
				// plays a random idle frame.
				bobTarget.anchor = 1;
				bobTarget.currentFrame = 0;
				bobTarget.prevX = bobTarget.posX;
				bobTarget.prevY = bobTarget.posY;
				bobTarget.setPosition((short) (leftX + 147), (short) (topY + 210));
				bobTarget.flags = 3;
			} else if (bobTarget.anchor == 1) {
				if (random.nextInt() % 17 == 0) {
					if (random.nextInt() % 3 == 0) {
						bobTarget.currentFrame = (short) (2 + Math.abs(random.nextInt() % 2));
						bobTarget.anchor = 3;
					} else {
						bobTarget.currentFrame = 1;
						bobTarget.anchor = 2;
					}
					bobTarget.prevX = bobTarget.posX;
					bobTarget.prevY = bobTarget.posY;
					bobTarget.updateClip();
					bobTarget.flags = 3;
				}
			} else if (bobTarget.anchor == 3) {
				if (random.nextInt() % 18 == 0) {
					bobTarget.currentFrame = 0;
					bobTarget.anchor = 1;
					bobTarget.updateClip();
					bobTarget.flags = 3;
				} else if (random.nextInt() % 5 == 0) {
					bobTarget.currentFrame++;
					if (bobTarget.currentFrame > 3) {
						bobTarget.currentFrame = 2;
					}
					bobTarget.updateClip();
					bobTarget.flags = 3;
				}
			} else if (bobTarget.anchor == 2 && random.nextInt() % 4 == 0) {
				bobTarget.currentFrame = 0;
				bobTarget.anchor = 1;
				bobTarget.updateClip();
				bobTarget.flags = 3;
			}
			// The creature moved, so the arrow and the pointer behind its old place are marked.
			if ((bobTarget.flags & 2) != 0) {
				if (overlapsOldClip(bobTarget)) {
					clipTo(bobTarget.prevX, bobTarget.prevY, (short) 36, (short) 32);
					lineDirty |= 1;
				}
				if (bobTarget.prevY + 32 >= pointer.posY && bobTarget.prevY < pointer.posY + 5 && bobTarget.prevX + 36 >= pointer.posX
						&& bobTarget.prevX < pointer.posX + 5) {
					pointer.clipTo(bobTarget.prevX, bobTarget.prevY, (short) 36, (short) 32);
					pointer.flags |= 1;
				}
			}
		}
	}

	/**
	 * Places the shot into a free cell and settles the board. A group of 3 or more of its colour
	 * explodes and scores, and groups then cut off from row 0 are set to fall and score too. It
	 * then checks for a cleared level or a lost game, counts down to the next drop, picks the
	 * colour of a new next ball from what can still be reached, and promotes the next ball to
	 * shooter.
	 */
	private static void snapBubble(byte fullRow, short row, short column, short cell) {
		shotFlying = 0;
		if (fullRow == 1) {
			// shakeOffset is added so the ball lines up with its shaken neighbours.
			shooter.setPosition((short) (shakeOffset + boardLeft + column * 18), (short) (boardTop + row * 16 - 2));
		} else {
			shooter.setPosition((short) (shakeOffset + boardLeft + 9 + column * 18), (short) (boardTop + row * 16 - 2));
		}
		if (overlapsCollision(shooter)) {
			clipTo(shooter.posX, shooter.posY, shooter.frameWidth, shooter.frameHeight);
			lineDirty |= 1;
		}
		if (bob.collidesWith(shooter)) {
			bob.clipTo(shooter.posX, shooter.posY, shooter.frameWidth, shooter.frameHeight);
			bob.flags |= 1;
		}
		if (bobTarget.collidesWith(shooter)) {
			bobTarget.clipTo(shooter.posX, shooter.posY, shooter.frameWidth, shooter.frameHeight);
			bobTarget.flags |= 1;
		}
		if (row > lowestRow) {
			lowestRow = row;
		}
		// shooter.index holds its own sprite index.
		gridSlots[cell] = shooter.index;
		ballCount++;
		short cellCount;
		if (rowParity == 1) {
			cellCount = (short) (8 * (rowCount + 1) - (rowCount + 1) / 2);
		} else {
			cellCount = (short) (7 * (rowCount + 1) + (rowCount + 1) / 2);
		}
		for (short i = 0; i < cellCount; i++) {
			gridFlags[i] = 0;
		}
		matchCount = 0;
		markMatching(cell, shooter.state, fullRow, row, column);
		// 20 points per ball, so a group of 4 gives 80.
		if (matchCount >= 3) {
			score += 20 * matchCount;
			ballCount -= matchCount;
			for (short i = (short) (cellCount - 1); i >= 0; i--) {
				if ((gridFlags[i] & 2) != 0) {
					// Matched balls leave the grid at once and get anchor 16, which makes update
					// start their explosions; they count in fallingCount until they are gone.
					if ((bubbles[gridSlots[i]].anchor & 8) != 0) {
						removeFromWobble(gridSlots[i]);
					}
					totalSlots--;
					bubbles[gridSlots[i]].anchor = 16;
					fallingCount++;
					gridSlots[i] = -1;
				}
				gridFlags[i] = 0;
			}
			short filled;
			if (rowParity == 1) {
				filled = (short) (8 * rowCount - rowCount / 2);
			} else {
				filled = (short) (7 * rowCount + rowCount / 2);
			}
			// find the groups that no longer hang from the top row
			int detached = 0;
			// Runs from the last cell of row rowCount - 1 down to the first of row 1. Each
			// unvisited ball starts markConnected, and the flood's marks of 1 become 4 if it
			// reached row 0 or 8 if not, so later groups start from clear marks.
			for (short i = (short) (filled - 1); i >= 8 - (rowParity ^ 1); i--) {
				if (gridFlags[i] == 0 && gridSlots[i] != -1) {
					short groupRow = (short) (i / 15 * 2);
					short groupColumn = (short) (i % 15);
					int groupFull = 1;
					if (rowParity == 1) {
						if (groupColumn >= 8) {
							groupRow++;
							groupColumn -= 8;
							groupFull = 0;
						}
					} else if (groupColumn >= 7) {
						groupRow++;
						groupColumn -= 7;
					} else {
						groupFull = 0;
					}
					touchesTop = 0;
					markConnected(i, (byte) groupFull, groupRow, groupColumn);
					int mark;
					if (touchesTop == 1) {
						mark = 4;
					} else {
						mark = 8;
						detached = 1;
					}
					for (short j = (short) (8 - (rowParity ^ 1)); j < filled; j++) {
						if (gridFlags[j] == 1) {
							gridFlags[j] = (byte) mark;
						}
					}
				}
			}
			if (detached == 1) {
				// Cut-off balls get waits 1, 2, 3 and so on from the bottom up, so update lets one
				// start falling per tick; they stay in the grid until then.
				short order = 1;
				for (short i = (short) (filled - 1); i >= (short) (8 - (rowParity ^ 1)); i--) {
					if (gridFlags[i] == 8) {
						bubbles[gridSlots[i]].anchor |= 0x40;
						bubbles[gridSlots[i]].counter = order;
						order++;
						pendingCount++;
						bubbles[gridSlots[i]].index = i;
						ballCount--;
					}
				}
				short dropped;
				// n dropped balls give 10 * 2^n points, with n capped at 17: 3 balls give 80, and
				// 17 or more give 1310720.
				if ((dropped = (short) (order - 1)) > 17) {
					dropped = 17;
				}
				score += 10 * (1 << dropped);
			}
			scoreDirty = 3;
			// Level play ends when no ball is left; the bonus falls by 840 for each 14 frames past
			// the first 70 of the round. The shooter role passes to the next ball, which painting
			// keeps showing.
			if (isLevelMode == 1 && ballCount <= 0) {
				levelCleared = 1;
				bonusLevel = (short) (roundTimer / 14);
				levelBonus = 50000 - (bonusLevel - 5) * 840;
				if (levelBonus > 50000) {
					levelBonus = 50000;
				}
				if (levelBonus > 0) {
					bonusRound = 1;
					inputLocked = 1;
				} else {
					levelBonus = 0;
					bonusRound = 0;
				}
				roundTimer = 0;
				shooter = nextBubble;
				bob.currentFrame = 12;
				bob.updateClip();
				bob.flags = 3;
				bobTarget.currentFrame = 4;
				bobTarget.updateClip();
				bobTarget.prevX = bobTarget.posX;
				bobTarget.prevY = bobTarget.posY;
				bobTarget.flags = 3;
				bobTarget.index = 0;
				if (overlapsCollision(bobTarget)) {
					clipTo(bobTarget.posX, bobTarget.posY, (short) 36, (short) 32);
					lineDirty |= 1;
				}
				if (pointer.collidesWith(bobTarget)) {
					pointer.clipTo(bobTarget.posX, bobTarget.posY, (short) 36, (short) 32);
					pointer.flags |= 1;
				}
				return;
			}
			// Recounts the colours left, leaving out balls about to fall. A change in the number
			// of colours moves the throws left by the same amount, but not below 2; losing two
			// colours with 6 throws left gives 4.
			colorMask = 0;
			short maskCells;
			if (rowParity == 1) {
				maskCells = (short) (8 * (rowCount + 1) - (rowCount + 1) / 2);
			} else {
				maskCells = (short) (7 * (rowCount + 1) + (rowCount + 1) / 2);
			}
			for (short i = 0; i < maskCells; i++) {
				if (gridSlots[i] != -1 && (bubbles[gridSlots[i]].anchor & 0x40) == 0) {
					colorMask |= 1 << bubbles[gridSlots[i]].state;
				}
			}
			short oldColors = colorCount;
			colorCount = 0;
			for (short i = 0; i < 8; i++) {
				if ((1 << i & colorMask) != 0) {
					colorCount++;
				}
			}
			if (shotsUntilDrop > 2 && oldColors != colorCount) {
				shotsUntilDrop -= (short) (oldColors - colorCount);
				if (shotsUntilDrop < 2) {
					shotsUntilDrop = 2;
				}
			}
			// Searches back from the last cell of the old lowest row for the lowest ball still
			// resting.
			short last = (short) ((8 - (rowParity ^ 1)) * (lowestRow + 1) + (-2 * rowParity + 1) * ((lowestRow + 1) / 2) - 1);
			lowestRow = 0;
			for (; last >= 0; last--) {
				if (gridSlots[last] != -1 && (bubbles[gridSlots[last]].anchor & 0x40) == 0) {
					lowestRow = (short) (last / 15 * 2);
					if (last % 15 >= 8 - (rowParity ^ 1)) {
						lowestRow++;
					}
					break;
				}
			}
		} else {
			// No match: the landing flash starts, and the shot becomes an ordinary grid ball
			// (0x800 off, 4 on).
			landingFlash.currentFrame = 0;
			landingFlash.setPosition(shooter.posX, shooter.posY);
			landingFlash.index = shooter.index;
			flashActive = 1;
			shooter.anchor ^= 0x800;
			shooter.anchor |= 4;
		}
		// A ball resting in row rowCount loses the game. The next ball turns grey and, if it was
		// being carried, is put on the pivot at once.
		if (lowestRow >= rowCount) {
			gameOver = 1;
			gameOverCountdown = 28;
			nextBubble.currentFrame += 2;
			nextBubble.anchor |= 0x1000;
			nextBubble.flags |= 1;
			if (bob.anchor == 9) {
				nextBubble.setPosition((short) (aimCenterX - 9), (short) (aimCenterY - 9));
				nextBubble.flags |= 2;
				if (overlapsOldClip(nextBubble)) {
					clipTo(nextBubble.prevX, nextBubble.prevY, (short) 18, (short) 18);
					lineDirty |= 1;
				}
			} else if (nextSliding == 0) {
				nextBubble.updateClip();
			}
			if (bobFace.collidesWith(nextBubble)) {
				bobFace.clipTo(nextBubble.posX, nextBubble.posY, nextBubble.frameWidth, nextBubble.frameHeight);
				bobFace.flags |= 1;
			}
			shooter = nextBubble;
			bob.currentFrame = 5;
			bob.updateClip();
			bob.flags = 3;
			bobTarget.currentFrame = 8;
			bobTarget.updateClip();
			bobTarget.prevX = bobTarget.posX;
			bobTarget.prevY = bobTarget.posY;
			bobTarget.flags = 3;
			if (pointer.collidesWith(bobTarget)) {
				pointer.clipTo(bobTarget.posX, bobTarget.posY, (short) 36, (short) 32);
				pointer.flags |= 1;
			}
			return;
		}
		// In endless play an empty board also drops a row straight away, which brings in a new
		// one.
		if (--shotsUntilDrop <= 0 || isLevelMode == 0 && ballCount <= 0) {
			rowDropPending = 1;
		}
		short cells;
		if (rowParity == 1) {
			cells = (short) (8 * (rowCount + 1) - (rowCount + 1) / 2);
		} else {
			cells = (short) (7 * (rowCount + 1) + (rowCount + 1) / 2);
		}
		for (short i = 0; i < cells; i++) {
			gridFlags[i] = 0;
		}
		colorMask = 0;
		short lastCell;
		short lastColumn = (short) ((lastCell = (short) (cells - 1)) % 15);
		int lastFull = 1;
		if (rowParity == 1) {
			if (lastColumn >= 8) {
				lastColumn -= 8;
				lastFull = 0;
			}
		} else if (lastColumn >= 7) {
			lastColumn -= 7;
		} else {
			lastFull = 0;
		}
		// Recomputes colorMask from the bottom, as buildBoard does, for the next ball's colour.
		floodCells(lastCell, (byte) lastFull, rowCount, lastColumn);
		// If the figure is still carrying the next ball, the carry ends at once with the ball on
		// the pivot.
		if (bob.anchor == 9 || bob.anchor == 8 || bob.anchor == 7) {
			nextBubble.setPosition((short) (aimCenterX - 9), (short) (aimCenterY - 9));
			nextBubble.flags = 3;
			if (overlapsOldClip(nextBubble)) {
				clipTo(nextBubble.prevX, nextBubble.prevY, (short) 18, (short) 18);
				lineDirty |= 1;
			}
			bobFace.currentFrame = 0;
			bobFace.updateClip();
			bobFace.flags = 3;
			clipTo(bobFace.posX, bobFace.posY, (short) 17, (short) 13);
			lineDirty |= 1;
			bob.currentFrame = 0;
			bob.anchor = 1;
			bob.updateClip();
			bob.flags = 3;
		}
		shooter = nextBubble;
		// The next ball becomes the shooter: its 0x400 bit is cleared and 0x800 set, keeping any
		// wobble bit.
		shooter.anchor ^= 0x400;
		shooter.anchor |= 0x800;
		// The new next ball is the first free sprite of the pool.
		for (short i = 0; i < bubbles.length; i++) {
			if (bubbles[i].anchor == 2) {
				nextBubble = bubbles[i];
				nextBubble.index = i;
				break;
			}
		}
		do {
			nextBubble.state = (byte) (Math.abs(random.nextInt()) % 8);
		} while ((1 << nextBubble.state & colorMask) == 0);
		short imageX = 0;
		short imageY = 0;
		if (nextBubble.state != 0) {
			imageX = (short) (72 * nextBubble.state % ballSheet.getWidth());
			imageY = (short) (72 * nextBubble.state / ballSheet.getWidth() * 18);
		}
		nextBubble.loadFrames(ballSheet, imageX, imageY, (short) 18, (short) 18, (byte) 4);
		nextBubble.setPosition((short) (leftX + 52 - 18 + 1), (short) (topY + 224));
		nextBubble.clipX = (short) (leftX + 52);
		nextBubble.clipWidth = 1;
		nextSliding = 1;
		nextBubble.prevY = nextBubble.posY;
		nextBubble.prevX = nextBubble.posX;
		nextBubble.prevY = nextBubble.posY;
		nextBubble.flags = 1;
		nextBubble.anchor = 1024;
		// The new next ball may wobble, so it joins totalSlots.
		totalSlots++;
	}

	/**
	 * Flood fill over empty cells and balls waiting to fall. It marks each visited cell 1 and adds
	 * to colorMask the colour of every resting ball it reaches, without passing through it.
	 * Neighbours are 1 apart within a row and 7 or 8 apart between rows; a full row's end column
	 * has no diagonal on that side, so the fill jumps 15 cells to the same column two rows away.
	 * Recursion can go as deep as the number of cells.
	 */
	private static void floodCells(short cell, byte fullRow, short row, short column) {
		gridFlags[cell] = 1;
		if (gridSlots[cell] != -1 && (bubbles[gridSlots[cell]].anchor & 0x40) == 0) {
			colorMask |= 1 << bubbles[gridSlots[cell]].state;
			return;
		}
		if (row > 0) {
			if (fullRow == 1 && column == 0) {
				if (row > 1 && gridFlags[cell - 15] == 0) {
					floodCells((short) (cell - 15), fullRow, (short) (row - 2), (short) 0);
				}
			} else if (gridFlags[cell - 8] == 0) {
				floodCells((short) (cell - 8), (byte) (fullRow ^ 1), (short) (row - 1), (short) (column - fullRow));
			}
			if (fullRow == 1 && column == 7) {
				if (row > 1 && gridFlags[cell - 15] == 0) {
					floodCells((short) (cell - 15), fullRow, (short) (row - 2), column);
				}
			} else if (gridFlags[cell - 8 + 1] == 0) {
				floodCells((short) (cell - 8 + 1), (byte) (fullRow ^ 1), (short) (row - 1), (short) (column + (fullRow ^ 1)));
			}
		}
		if (column > 0 && gridFlags[cell - 1] == 0) {
			floodCells((short) (cell - 1), fullRow, row, (short) (column - 1));
		}
		if (column < 7 - (fullRow ^ 1) && gridFlags[cell + 1] == 0) {
			floodCells((short) (cell + 1), fullRow, row, (short) (column + 1));
		}
		if (row < rowCount) {
			if (fullRow == 1 && column == 0) {
				if (row < rowCount - 1 && gridFlags[cell + 15] == 0) {
					floodCells((short) (cell + 15), fullRow, (short) (row + 2), (short) 0);
				}
			} else if (gridFlags[cell + 8 - 1] == 0) {
				floodCells((short) (cell + 8 - 1), (byte) (fullRow ^ 1), (short) (row + 1), (short) (column - fullRow));
			}
			if (fullRow == 1 && column == 7) {
				if (row < rowCount - 1 && gridFlags[cell + 15] == 0) {
					floodCells((short) (cell + 15), fullRow, (short) (row + 2), column);
					return;
				}
			} else if (gridFlags[cell + 8] == 0) {
				floodCells((short) (cell + 8), (byte) (fullRow ^ 1), (short) (row + 1), (short) (column + (fullRow ^ 1)));
			}
		}
	}

	/**
	 * Marks with 1 every ball joined to cell through the same neighbour steps, moving only over
	 * occupied cells, and sets touchesTop when it reaches row 0. It never goes below row rowCount
	 * - 1.
	 */
	private static void markConnected(short cell, byte fullRow, short row, short column) {
		gridFlags[cell] = 1;
		if (row == 0) {
			touchesTop = 1;
		}
		if (row > 0) {
			if ((fullRow != 1 || column != 0) && gridSlots[cell - 8] != -1 && gridFlags[cell - 8] == 0) {
				markConnected((short) (cell - 8), (byte) (fullRow ^ 1), (short) (row - 1), (short) (column - fullRow));
			}
			if ((fullRow != 1 || column != 7) && gridSlots[cell - 8 + 1] != -1 && gridFlags[cell - 8 + 1] == 0) {
				markConnected((short) (cell - 8 + 1), (byte) (fullRow ^ 1), (short) (row - 1), (short) (column + (fullRow ^ 1)));
			}
		}
		if (column > 0 && gridSlots[cell - 1] != -1 && gridFlags[cell - 1] == 0) {
			markConnected((short) (cell - 1), fullRow, row, (short) (column - 1));
		}
		if (column < 7 - (fullRow ^ 1) && gridSlots[cell + 1] != -1 && gridFlags[cell + 1] == 0) {
			markConnected((short) (cell + 1), fullRow, row, (short) (column + 1));
		}
		if (row < rowCount - 1) {
			if ((fullRow != 1 || column != 0) && gridSlots[cell + 8 - 1] != -1 && gridFlags[cell + 8 - 1] == 0) {
				markConnected((short) (cell + 8 - 1), (byte) (fullRow ^ 1), (short) (row + 1), (short) (column - fullRow));
			}
			if ((fullRow != 1 || column != 7) && gridSlots[cell + 8] != -1 && gridFlags[cell + 8] == 0) {
				markConnected((short) (cell + 8), (byte) (fullRow ^ 1), (short) (row + 1), (short) (column + (fullRow ^ 1)));
			}
		}
	}

	/**
	 * Sets bit 1 on every cell it visits, and bit 2 plus a count on balls of the given colour. It
	 * spreads only from balls of that colour, so balls of other colours are visited but stop the
	 * spread. The starting cell must hold a ball.
	 */
	private static void markMatching(short cell, byte color, byte fullRow, short row, short column) {
		gridFlags[cell] |= 1;
		if (bubbles[gridSlots[cell]].state == color) {
			gridFlags[cell] |= 2;
			matchCount++;
			if (row > 0) {
				if ((fullRow != 1 || column != 0) && gridSlots[cell - 8] != -1 && (gridFlags[cell - 8] & 1) == 0) {
					markMatching((short) (cell - 8), color, (byte) (fullRow ^ 1), (short) (row - 1), (short) (column - fullRow));
				}
				if ((fullRow != 1 || column != 7) && gridSlots[cell - 8 + 1] != -1 && (gridFlags[cell - 8 + 1] & 1) == 0) {
					markMatching((short) (cell - 8 + 1), color, (byte) (fullRow ^ 1), (short) (row - 1), (short) (column + (fullRow ^ 1)));
				}
			}
			if (column > 0 && gridSlots[cell - 1] != -1 && (gridFlags[cell - 1] & 1) == 0) {
				markMatching((short) (cell - 1), color, fullRow, row, (short) (column - 1));
			}
			if (column < 7 - (fullRow ^ 1) && gridSlots[cell + 1] != -1 && (gridFlags[cell + 1] & 1) == 0) {
				markMatching((short) (cell + 1), color, fullRow, row, (short) (column + 1));
			}
			if (row < rowCount - 1) {
				if ((fullRow != 1 || column != 0) && gridSlots[cell + 8 - 1] != -1 && (gridFlags[cell + 8 - 1] & 1) == 0) {
					markMatching((short) (cell + 8 - 1), color, (byte) (fullRow ^ 1), (short) (row + 1), (short) (column - fullRow));
				}
				if ((fullRow != 1 || column != 7) && gridSlots[cell + 8] != -1 && (gridFlags[cell + 8] & 1) == 0) {
					markMatching((short) (cell + 8), color, (byte) (fullRow ^ 1), (short) (row + 1), (short) (column + (fullRow ^ 1)));
				}
			}
		}
	}

	/**
	 * Tries to put the shot into a neighbour of cell: 1 left, 2 lower left, 3 lower right, 4
	 * right, 5 the cell itself. Returns 0 past the grid edge or when the cell is taken, otherwise
	 * 1 after snapBubble. Example with rowParity 1: cell 10 is row 1 column 2 of a short row, and
	 * direction 3 gives cell 18, row 2 column 3.
	 */
	private static byte tryMove(short cell, byte direction) {
		short row = (short) (cell / 15 * 2);
		short column = (short) (cell % 15);
		int fullRow = 1;
		if (rowParity == 1) {
			if (column >= 8) {
				row++;
				column -= 8;
				fullRow = 0;
			}
		} else if (column >= 7) {
			row++;
			column -= 7;
		} else {
			fullRow = 0;
		}
		switch (direction) {
		case 1: // left
			if (column == 0) {
				return 0;
			}
			cell--;
			column--;
			break;
		case 2: // below left
			if (fullRow == 1) {
				if (column == 0) {
					return 0;
				}
				column--;
				fullRow = 0;
			} else {
				fullRow = 1;
			}
			// Below a full row at column c, the lower left cell is column c - 1 of the short row
			// (cell + 7); below a short row it is column c of the full row.
			cell += 7;
			row++;
			break;
		case 3: // below right
			if (fullRow == 1) {
				if (column == 7) {
					return 0;
				}
				fullRow = 0;
			} else {
				column++;
				fullRow = 1;
			}
			cell += 8;
			row++;
			break;
		case 4: // right
			if (fullRow == 1 && column == 7 || fullRow == 0 && column == 6) {
				return 0;
			}
			cell++;
			column++;
			break;
		case 5: // the cell itself
			break;
		default:
			return 0;
		}
		if (gridSlots[cell] != -1) {
			return 0;
		}
		snapBubble((byte) fullRow, row, column, cell);
		return 1;
	}

	/**
	 * Lists in neighbourSlots the grid cells a sprite's rectangle covers and returns the last
	 * filled index, or -1 for none. Rows are 16 pixels apart starting at boardTop - 2, and columns
	 * are 18 apart, shifted 9 in short rows; the sprite's rows and columns fields also bound how
	 * many are listed.
	 */
	private static int getOverlapSlots(Sprite sprite) {
		int last = -1;
		for (int i = 0; i < neighbourSlots.length; i++) {
			neighbourSlots[i] = -1;
		}
		short firstRow;
		// A sprite above the top row still counts from row 0 as long as it reaches below boardTop
		// - 2.
		if ((firstRow = (short) ((sprite.posY - boardTop) / 16)) < 0) {
			if (sprite.posY + sprite.frameHeight < boardTop - 2) {
				return -1;
			}
			firstRow = 0;
		}
		if (firstRow > rowCount) {
			return -1;
		}
		short fullColumn;
		if ((fullColumn = (short) ((sprite.posX - boardLeft) / 18)) < 0) {
			if (sprite.posX + sprite.frameWidth <= boardLeft) {
				return -1;
			}
			fullColumn = 0;
		}
		if (fullColumn >= 8) {
			return -1;
		}
		short shortColumn;
		if ((shortColumn = (short) ((sprite.posX - boardLeft - 9) / 18)) < 0) {
			shortColumn = 0;
		}
		byte isFull;
		// The first row is full when its parity agrees with rowParity.
		if (firstRow % 2 == 0 && rowParity == 1 || firstRow % 2 == 1 && rowParity == 0) {
			isFull = 1;
		} else {
			isFull = 0;
		}
		for (int row = firstRow; row * 16 - 2 + boardTop < sprite.posY + sprite.frameHeight && row < firstRow + sprite.rows && row <= rowCount; row++) {
			if (isFull == 1) {
				for (int col = fullColumn; sprite.posX + sprite.frameWidth > col * 18 + boardLeft && col < fullColumn + sprite.columns && col < 8; col++) {
					last++;
					if (rowParity == 1) {
						neighbourSlots[last] = (short) (8 * row - row / 2 + col);
					} else {
						neighbourSlots[last] = (short) (7 * row + row / 2 + col);
					}
				}
			} else {
				for (int col = shortColumn; sprite.posX + sprite.frameWidth > col * 18 + boardLeft + 9 && col < shortColumn + sprite.columns && col < 7; col++) {
					last++;
					if (rowParity == 1) {
						neighbourSlots[last] = (short) (8 * row - row / 2 + col);
					} else {
						neighbourSlots[last] = (short) (7 * row + row / 2 + col);
					}
				}
			}
			isFull ^= 1;
		}
		return last;
	}

	/**
	 * Paints one frame. The level list, the end screen and the intro draw straight to the screen
	 * and return false. The board is drawn incrementally into frameBuffer and copied centred, with
	 * the touch buttons or a hint card on top, and true is returned after tickPending is set.
	 */
	public static boolean paintGame(Graphics graphics, boolean fullRedraw) {
		long now = System.currentTimeMillis();
		long deadline = idleDeadline;
		// If more than 2 s have passed since the previous call, hideNotify is called and this
		// frame is skipped.
		idleDeadline = now + 2000L;
		if (deadline > 0L && now > deadline) {
			// no frame for too long: treat it as an interruption
			MainCanvas.instance.hideNotify();
			return false;
		}
		if (frameGraphics == null) {
			if (frameBuffer == null) {
				// Created once, the size of the first board image.
				frameBuffer = Image.createImage(background.getWidth(), background.getHeight());
			}
			frameGraphics = frameBuffer.getGraphics();
		}
		Graphics buffer = levelSelectActive == 1 || endScreen == 1 || levelIntro == 1 ? graphics : frameGraphics;
		if (levelSelectActive == 1) {
			// An arrow key only clears the number column (bit 2) and redraws the numbers (bit 1);
			// a full repaint also draws the title with a 1-pixel shadow and the two arrows.
			if (!fullRedraw && !redrawAll) {
				if ((listDirty & 2) != 0) {
					if (MainCanvas.background == null) {
						MainCanvas.background = Toolkit.loadImage("/tile2");
					}
					// Height of the numbers: 14 per entry plus a 7-pixel gap between entries.
					buffer.setClip((screenWidth - 14) / 2, 14 + fontHeight, 14, 14 * (listLast - listFirst + 1) + 7 * (listLast - listFirst));
					MainCanvas.tileImage(buffer, MainCanvas.background, 0, 0, (byte) 1, (byte) 1);
					listDirty ^= 2;
				}
			} else {
				if (MainCanvas.background == null) {
					MainCanvas.background = Toolkit.loadImage("/tile2");
				}
				buffer.setClip(0, 0, screenWidth, screenHeight);
				redrawAll = false;
				MainCanvas.tileImage(buffer, MainCanvas.background, 0, 0, (byte) 1, (byte) 1);
				form.clearForm();
				form.setText("%b" + Strings.getString("gselr") + "%b");
				form.setTextBounds(0, 0, screenWidth, 14 + fontHeight, Font.SIZE_LARGE);
				buffer.setColor(16777215);
				form.offsetY = 1;
				form.offsetX = 1;
				form.paint(buffer, true, false);
				buffer.setColor(556226);
				form.offsetY = 0;
				form.offsetX = 0;
				form.paint(buffer, true, false);
				listDirty = 1;
				// arrows below the list
				short arrowX = (short) ((screenWidth - 28 - 7) / 2);
				short arrowY = (short) (14 + fontHeight + (listLast - listFirst + 1) * 21);
				buffer.setColor(11247616);
				buffer.drawLine(arrowX, arrowY, arrowX + 14 - 1, arrowY);
				short downY = (short) (arrowY + 1);
				for (int i = 0; i < 6; i++) {
					buffer.drawLine(arrowX + i, downY + i, arrowX + 14 - 1 - i, downY + i);
				}
				buffer.setColor(16776960);
				short innerX = (short) (arrowX + 2);
				int line;
				for (line = 0; line < 5; line++) {
					buffer.drawLine(innerX + line, downY + line, innerX + 14 - 5 - line, downY + line);
				}
				short upX = (short) (innerX + 19);
				short upBase = (short) (downY + line);
				buffer.setColor(11247616);
				buffer.drawLine(upX, upBase, upX + 14 - 1, upBase);
				short upY = (short) (upBase - 1);
				for (int i = 0; i < 6; i++) {
					buffer.drawLine(upX + i, upY - i, upX + 14 - 1 - i, upY - i);
				}
				buffer.setColor(16776960);
				short upInnerX = (short) (upX + 2);
				for (int i = 0; i < 5; i++) {
					buffer.drawLine(upInnerX + i, upY - i, upInnerX + 14 - 5 - i, upY - i);
				}
			}
			if ((listDirty & 1) != 0) {
				short x = (short) ((screenWidth - 14) / 2);
				short y = (short) (14 + fontHeight);
				for (int i = 0; i <= listLast - listFirst; i++) {
					int level;
					// The digit strip holds digits 7 pixels apart, and drawing it shifted under a
					// 7-pixel clip shows one digit. Entry 12 draws the strip at x - 7 for the 1
					// and at x + 7 - 14 for the 2.
					if ((level = listFirst + i) == listCursor) {
						buffer.setClip(x, y, 7, 14);
						buffer.drawImage(highlightDigits, x - 7 * (level / 10), y, 0);
						buffer.setClip(x + 7, y, 7, 14);
						buffer.drawImage(highlightDigits, x + 7 - 7 * (level % 10), y, 0);
					} else {
						buffer.setClip(x, y, 7, 14);
						buffer.drawImage(digitsImage, x - 7 * (level / 10), y, 0);
						buffer.setClip(x + 7, y, 7, 14);
						buffer.drawImage(digitsImage, x + 7 - 7 * (level % 10), y, 0);
					}
					y += 21;
				}
				listDirty ^= 1;
			}
			return false;
		}
		// Counts painted frames of level play up to 910; the intro and the end screen also rely on
		// it.
		if (isLevelMode == 1 && levelCleared == 0 && roundTimer < 910) {
			roundTimer++;
		}
		if (endScreen == 1) {
			if (fullRedraw || redrawAll) {
				buffer.setClip(0, 0, screenWidth, screenHeight);
				redrawAll = false;
				form.clearForm();
				form.setText(Strings.getString("end"));
				if (screenHeight > 100 && screenWidth > 100) {
					if (screenHeight > 120 && screenWidth > 120) {
						if (screenHeight > 230 && screenWidth > 230) {
							form.setTextBounds(8, 0, screenWidth - 8, screenHeight + fontHeight, Font.SIZE_LARGE);
						} else {
							form.setTextBounds(8, 0, screenWidth - 8, screenHeight + fontHeight, Font.SIZE_MEDIUM);
						}
					} else {
						form.setTextBounds(8, 0, screenWidth - 8, screenHeight + fontHeight, Font.SIZE_SMALL);
					}
				} else {
					form.setTextBounds(8, 0, screenWidth - 8, screenHeight + fontHeight, Font.SIZE_SMALL);
				}
			}
			// scroll the closing text upwards
			if (scrollPhase == 0) {
				// Phase 0 moves the text up a pixel per frame, moving the form on by a line each
				// time a line height has passed. Once the last page shows, phase 1 scrolls the
				// visible lines away, and the text then starts again from the bottom.
				if (--scrollY <= -form.lineHeight) {
					scrollY = 0;
					form.scroll(1);
					if (form.firstLine == form.lineCount - form.visibleLines) {
						scrollPhase++;
					}
				}
			} else if (--scrollY <= -form.visibleLines * form.lineHeight) {
				scrollPhase = 0;
				scrollY = screenHeight;
				form.rewind();
			}
			buffer.setClip(0, 0, screenWidth, screenHeight);
			buffer.setColor(0);
			buffer.fillRect(0, 0, screenWidth, screenHeight);
			buffer.setClip(0, 0, screenWidth, screenHeight);
			buffer.setColor(556226);
			// Drawn twice, the shadow at +1, +1 first.
			form.offsetY = scrollY + 1;
			form.offsetX = 1;
			form.paint(buffer, true, false);
			form.offsetX = 0;
			form.offsetY = scrollY;
			buffer.setColor(16777215);
			form.paint(buffer, true, false);
			return false;
		}
		if (levelIntro == 1) {
			if (fullRedraw || redrawAll) {
				buffer.setClip(0, 0, screenWidth, screenHeight);
				redrawAll = false;
				buffer.setColor(0);
				buffer.fillRect(0, 0, screenWidth, screenHeight);
				form.clearForm();
				form.setText(Strings.getString("ground") + " " + (roundNumber + 1) + "\n\n" + Strings.getString("gre"));
				form.setTextBounds(0, (screenHeight - fontHeight * 3) / 2, screenWidth, (screenHeight - fontHeight * 3) / 2 + fontHeight * 3, Font.SIZE_SMALL);
				buffer.setColor(16777215);
				form.paint(buffer, true, false);
			}
			return false;
		}
		// A full repaint marks every part to be drawn, then the else branch below clears the
		// buffer and redraws the board image.
		if (fullRedraw || redrawAll) {
			redrawAll = true;
			saveClip();
			lineDirty = 1;
			scoreDirty = 1;
			bob.updateClip();
			bob.flags = 1;
			bobFace.updateClip();
			bobFace.flags = 1;
			bobTarget.updateClip();
			bobTarget.flags = 1;
			pointer.updateClip();
			pointer.flags = 1;
			short savedClipX = 0;
			short savedClipW = 0;
			if (nextSliding == 1) {
				savedClipX = nextBubble.clipX;
				savedClipW = nextBubble.clipWidth;
			}
			for (int i = 0; i < bubbles.length; i++) {
				if (bubbles[i].anchor != 2 && bubbles[i].anchor != 1) {
					if (bubbles[i].anchor != 512 && bubbles[i].anchor != 32) {
						bubbles[i].updateClip();
					}
					bubbles[i].flags = 1;
				}
			}
			if (nextSliding == 1) {
				nextBubble.clipX = savedClipX;
				nextBubble.clipWidth = savedClipW;
			}
			if (isLevelMode == 1) {
				for (int i = 0; i < wallSprites.length && wallSprites[i].anchor == 4; i++) {
					wallSprites[i].updateClip();
					wallSprites[i].flags = 1;
				}
			}
			if (levelCleared == 1 && fallingCount <= 0) {
				if (bonusRound == 1) {
					if (roundTimer < 27) {
						popupLevelUp = 1;
						if (roundTimer >= 9) {
							popupBonus = 1;
						}
					}
				} else if (roundTimer < 37 && roundTimer % 10 < 7) {
					popupHighScore = 1;
				}
			}
		}
		if (!fullRedraw && !redrawAll) {
			// restore the background behind moved sprites
			if ((lineDirty & 2) != 0) {
				buffer.setClip(lineX, lineY, lineW, lineH);
				buffer.drawImage(background, leftX, topY, Graphics.TOP | Graphics.LEFT);
				lineDirty ^= 2;
			}
			if ((bob.flags & 2) != 0) {
				buffer.setClip(bob.prevX, bob.prevY, 32, 30);
				buffer.drawImage(background, leftX, topY, Graphics.TOP | Graphics.LEFT);
				bob.flags ^= 2;
			}
			if ((bobFace.flags & 2) != 0) {
				buffer.setClip(bobFace.prevX, bobFace.prevY, 17, 13);
				buffer.drawImage(background, leftX, topY, Graphics.TOP | Graphics.LEFT);
				bobFace.flags ^= 2;
			}
			if ((bobTarget.flags & 2) != 0) {
				buffer.setClip(bobTarget.prevX, bobTarget.prevY, 36, 32);
				buffer.drawImage(background, leftX, topY, Graphics.TOP | Graphics.LEFT);
				bobTarget.flags ^= 2;
			}
			if ((pointer.flags & 2) != 0) {
				buffer.setClip(pointer.prevX, pointer.prevY, 5, 5);
				buffer.drawImage(background, leftX, topY, Graphics.TOP | Graphics.LEFT);
				pointer.flags ^= 2;
			}
			if ((nextBubble.flags & 2) != 0) {
				if (nextSliding == 1) {
					// While the next ball slides, only its part right of x 52 is erased.
					int visible = Math.min(18, nextBubble.prevX + 18 - (leftX + 52));
					buffer.setClip(Math.max(leftX + 52, nextBubble.prevX), nextBubble.prevY, visible, 18);
				} else {
					buffer.setClip(nextBubble.prevX, nextBubble.prevY, 18, 18);
				}
				buffer.drawImage(background, leftX, topY, Graphics.TOP | Graphics.LEFT);
				nextBubble.flags ^= 2;
			}
			for (int i = 0; i < bubbles.length; i++) {
				if ((bubbles[i].flags & 2) != 0) {
					buffer.setClip(bubbles[i].prevX, bubbles[i].prevY, bubbles[i].frameWidth, bubbles[i].frameHeight);
					buffer.drawImage(background, leftX, topY, Graphics.TOP | Graphics.LEFT);
					bubbles[i].flags ^= 2;
				}
			}
			if ((scoreDirty & 2) != 0) {
				int digits = 0;
				for (int unit = 1; score / unit != 0; unit *= 10) {
					digits++;
				}
				if (digits < 2) {
					digits = 2;
				}
				buffer.setClip(leftX + 233 - digits * 7, topY + 1, digits * 7, 14);
				buffer.drawImage(background, leftX, topY, Graphics.TOP | Graphics.LEFT);
				scoreDirty ^= 2;
			}
			if ((popupBonus & 2) != 0) {
				int digits = 0;
				// The area is sized for levelBonus + 1000, the value shown before the last step
				// took 1000 off; going from 10000 to 9000 still erases five digits.
				for (int unit = 1; (levelBonus + 1000) / unit != 0; unit *= 10) {
					digits++;
				}
				buffer.setClip((short) (boardLeft + (144 - digits * 7) / 2), (short) (topY + 78 + 15 + 14),
						digits * 7, 14);
				buffer.drawImage(background, leftX, topY, Graphics.TOP | Graphics.LEFT);
				popupBonus ^= 2;
			}
			if ((popupLevelUp & 2) != 0) {
				int digits = 0;
				for (int unit = 1; bonusLevel / unit != 0; unit *= 10) {
					digits++;
				}
				if (digits < 1) {
					digits = 1;
				}
				buffer.setClip((short) (boardLeft + (124 - (digits + 1) * 7) / 2), topY + 78,
						20 + (digits + 1) * 7, 15);
				buffer.drawImage(background, leftX, topY, Graphics.TOP | Graphics.LEFT);
				popupLevelUp ^= 2;
			}
			if ((popupHighScore & 2) != 0) {
				buffer.setClip(boardLeft + 64, topY + 78, 15, 15);
				buffer.drawImage(background, leftX, topY, Graphics.TOP | Graphics.LEFT);
				popupHighScore ^= 2;
			}
		} else {
			buffer.setClip(0, 0, screenWidth, screenHeight);
			redrawAll = false;
			buffer.setColor(0);
			buffer.fillRect(0, 0, screenWidth, screenHeight);
			buffer.drawImage(background, leftX, topY, Graphics.TOP | Graphics.LEFT);
			lineDirty &= ~2;
			bob.flags &= ~2;
			bobFace.flags &= ~2;
			bobTarget.flags &= ~2;
			pointer.flags &= ~2;
			for (int i = 0; i < bubbles.length; i++) {
				bubbles[i].flags &= ~2;
			}
			scoreDirty &= ~2;
			popupBonus &= ~2;
			popupLevelUp &= ~2;
			popupHighScore &= ~2;
		}
		// Drawing order: ceiling, pointer, grid balls, flash, arrow, figures, shooter, next ball,
		// face, score, other balls, popups; each later item covers the earlier ones.
		if (isLevelMode == 1) {
			for (int i = 0; i < wallSprites.length && wallSprites[i].anchor != 2; i++) {
				if ((wallSprites[i].flags & 1) != 0) {
					wallSprites[i].paint(buffer);
					wallSprites[i].flags ^= 1;
				}
			}
		}
		if ((pointer.flags & 1) != 0) {
			pointer.paint(buffer);
			pointer.flags ^= 1;
		}
		// Grid balls are painted and unmarked first, so the later pass over the pool only draws
		// balls off the grid on top of them.
		for (int i = 0; i < gridSlots.length; i++) {
			if (gridSlots[i] != -1 && (bubbles[gridSlots[i]].flags & 1) != 0) {
				bubbles[gridSlots[i]].paint(buffer);
				bubbles[gridSlots[i]].flags ^= 1;
			}
		}
		if (flashActive == 1) {
			landingFlash.paint(buffer);
		}
		// The arrow is redrawn only inside its dirty part.
		if ((lineDirty & 1) != 0) {
			buffer.setColor(16777043);
			buffer.setClip(clipX, clipY, clipW, clipH);
			buffer.drawLine(aimCenterX, aimCenterY, tipX, tipY);
			buffer.drawLine(aimCenterX, aimCenterY, tailX, tailY);
			buffer.drawLine(tipX, tipY, firstHeadX, firstHeadY);
			buffer.drawLine(tipX, tipY, secondHeadX, secondHeadY);
			lineDirty ^= 1;
		}
		if ((bob.flags & 1) != 0) {
			bob.paint(buffer);
			bob.flags ^= 1;
		}
		if ((bobTarget.flags & 1) != 0) {
			bobTarget.paint(buffer);
			bobTarget.flags ^= 1;
		}
		if ((shooter.flags & 1) != 0) {
			shooter.paint(buffer);
			shooter.flags ^= 1;
		}
		if ((nextBubble.flags & 1) != 0) {
			nextBubble.paint(buffer);
			nextBubble.flags ^= 1;
			int visible;
			// While the ball slides, a strip of up to 4 by 2 pixels of the board image at x 52, y
			// 224 is drawn back over it.
			if (nextSliding == 1 && (visible = Math.min(4, leftX + 52 + 4 - nextBubble.posX)) > 0) {
				buffer.setClip(Math.max(leftX + 52, nextBubble.posX), topY + 224, visible, 2);
				buffer.drawImage(background, leftX, topY, Graphics.TOP | Graphics.LEFT);
			}
		}
		if ((bobFace.flags & 1) != 0) {
			bobFace.paint(buffer);
			bobFace.flags ^= 1;
		}
		if ((scoreDirty & 1) != 0) {
			// Digits are drawn right to left, so 345 puts 5, 4 and 3 at x 226, 219 and 212.
			int digits = 0;
			for (int unit = 1; score / unit != 0; unit *= 10) {
				digits++;
			}
			if (digits < 2) {
				digits = 2;
			}
			short x = (short) (leftX + 233);
			short y = (short) (topY + 1);
			int unit = 1;
			while (digits > 0) {
				x -= 7;
				buffer.setClip(x, y, 7, 14);
				buffer.drawImage(digitsImage, x - 7 * (score / unit % 10), y, 0);
				digits--;
				unit *= 10;
			}
			scoreDirty ^= 1;
		}
		for (int i = 0; i < bubbles.length; i++) {
			if ((bubbles[i].flags & 1) != 0) {
				bubbles[i].paint(buffer);
				bubbles[i].flags ^= 1;
			}
		}
		if ((popupLevelUp & 1) != 0) {
			// The label is the 20-pixel piece 70 pixels into the digit image, followed by
			// bonusLevel. 0 has no digits, so setting unit to 10 makes the loop draw a single 0.
			int unit = 1;
			int digits = 0;
			for (; bonusLevel / unit != 0; unit *= 10) {
				digits++;
			}
			if (digits < 1) {
				digits = 1;
				unit = 10;
			}
			short x = (short) (boardLeft + (124 - (digits + 1) * 7) / 2);
			buffer.setClip(x, topY + 78, 20, 15);
			buffer.drawImage(digitsImage, x - 70, topY + 78, Graphics.TOP | Graphics.LEFT);
			short digitX = (short) (x + 27);
			short digitY = (short) (topY + 78 + 15 - 14);
			for (int place = unit / 10; place >= 1; place /= 10) {
				buffer.setClip(digitX, digitY, 7, 14);
				buffer.drawImage(digitsImage, digitX - 7 * (bonusLevel / place % 10), digitY, 0);
				digitX += 7;
			}
			popupLevelUp ^= 1;
		}
		if ((popupBonus & 1) != 0) {
			int unit = 1;
			int digits = 0;
			for (; levelBonus / unit != 0; unit *= 10) {
				digits++;
			}
			if (digits < 1) {
				digits = 1;
				unit = 10;
			}
			short x = (short) (boardLeft + (144 - digits * 7) / 2);
			short y = (short) (topY + 78 + 15 + 14);
			for (int place = unit / 10; place >= 1; place /= 10) {
				buffer.setClip(x, y, 7, 14);
				buffer.drawImage(digitsImage, x - 7 * (levelBonus / place % 10), y, 0);
				x += 7;
			}
			popupBonus ^= 1;
		}
		if ((popupHighScore & 1) != 0) {
			short x = (short) (boardLeft + 64);
			buffer.setClip(x, topY + 78, 15, 15);
			buffer.drawImage(digitsImage, x - 90, topY + 78, Graphics.TOP | Graphics.LEFT);
			popupHighScore ^= 1;
		}
		// Copies the buffer centred onto a black screen and draws the overlays.
		int width;
		int halfWidth = (width = background.getWidth()) / 2;
		int thirdWidth = width / 3;
		int height;
		int halfHeight = (height = background.getHeight()) / 2;
		int quarterHeight = height / 4;
		int lineH = Toolkit.getFontHeight(Toolkit.getFont(buffer));
		if (buttonFrame == null) {
			buttonFrame = Toolkit.loadImage("/button_frame_ingame.png");
		}
		if (buttonFrameSelected == null) {
			buttonFrameSelected = Toolkit.loadImage("/button_frame_ingame_selected.png");
		}
		if (buttonCenter == null) {
			buttonCenter = Toolkit.loadImage("/button_center_ingame.png");
		}
		if (buttonCenterSelected == null) {
			buttonCenterSelected = Toolkit.loadImage("/button_center_ingame_selected.png");
		}
		int border = buttonFrame.getWidth() / 3;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		Toolkit.setColor(graphics, 0);
		Toolkit.fillRect(graphics, 0, 0, screenWidth, screenHeight);
		int frameX = (screenWidth - frameBuffer.getWidth()) / 2;
		int frameY = (screenHeight - frameBuffer.getHeight()) / 2;
		Toolkit.drawImage(graphics, frameBuffer, frameX, frameY, 0);
		// With no card up, four touch buttons cover the zones hitTestButton uses. The pressed one
		// uses the selected images, and the board is drawn again inside its border, one pixel
		// lower.
		if (hintIndex < 0) {
			// touch buttons over the board
			if (pointerZoneShown == 0) {
				MainCanvas.drawButton(graphics, null, null, buttonFrameSelected, buttonCenterSelected, frameX, frameY, width, quarterHeight, true);
			} else {
				MainCanvas.drawButton(graphics, null, null, buttonFrame, buttonCenter, frameX, frameY, width, quarterHeight, true);
			}
			if (pointerZoneShown == 1) {
				MainCanvas.drawButton(graphics, null, null, buttonFrameSelected, buttonCenterSelected, frameX, frameY + halfHeight, thirdWidth, halfHeight, true);
			} else {
				MainCanvas.drawButton(graphics, null, null, buttonFrame, buttonCenter, frameX, frameY + halfHeight, thirdWidth, halfHeight, true);
			}
			if (pointerZoneShown == 2) {
				MainCanvas.drawButton(graphics, null, null, buttonFrameSelected, buttonCenterSelected, frameX + 2 * thirdWidth, frameY + halfHeight, thirdWidth,
						halfHeight, true);
			} else {
				MainCanvas.drawButton(graphics, null, null, buttonFrame, buttonCenter, frameX + 2 * thirdWidth, frameY + halfHeight, thirdWidth, halfHeight, true);
			}
			if (pointerZoneShown == 3) {
				MainCanvas.drawButton(graphics, null, null, buttonFrameSelected, buttonCenterSelected, frameX + 1 * thirdWidth, frameY + halfHeight, thirdWidth,
						halfHeight, true);
			} else {
				MainCanvas.drawButton(graphics, null, null, buttonFrame, buttonCenter, frameX + 1 * thirdWidth, frameY + halfHeight, thirdWidth, halfHeight, true);
			}
			int innerX = frameX + 5;
			int innerY = frameY + 5;
			if (pointerZoneShown > -1) {
				if (pointerZoneShown == 0) {
					graphics.setClip(innerX, innerY, width - 10, quarterHeight - 10);
				} else if (pointerZoneShown == 1) {
					graphics.setClip(innerX, innerY + halfHeight, thirdWidth - 10, halfHeight - 10);
				} else if (pointerZoneShown == 2) {
					graphics.setClip(innerX + 2 * thirdWidth, innerY + halfHeight, thirdWidth - 10, halfHeight - 10);
				} else if (pointerZoneShown == 3) {
					graphics.setClip(innerX + 1 * thirdWidth, innerY + halfHeight, thirdWidth - 10, halfHeight - 10);
				}
				Toolkit.drawImage(graphics, frameBuffer, frameX, frameY + 1, 0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
			// The highlight follows the zone one frame later.
			pointerZoneShown = pointerZone;
		} else {
			// With a card up, its text is wrapped once. The bubble covers the whole board for
			// cards 0 and 5, the top half for cards 1 to 3 and the lower three quarters for card
			// 4.
			if (speechLineCount < 0) {
				speechLineCount = Toolkit.wrapText(speechText, width - (border << 1), speechLineStarts, Toolkit.getFont(graphics));
			}
			if (speechBubble == null) {
				speechBubble = Toolkit.loadImage("/speech_bubble.png");
			}
			int textHeight = speechLineCount * lineH;
			int textTop;
			if (hintIndex != 0 && hintIndex != 5) {
				if (hintIndex < 4) {
					MainCanvas.drawButtonWithColor(graphics, null, null, speechBubble, null, 16777215, frameX + 4, frameY + 4, width - 8, halfHeight - 8, true);
					textTop = frameY + (halfHeight - textHeight) / 2;
				} else {
					MainCanvas.drawButtonWithColor(graphics, null, null, speechBubble, null, 16777215, frameX + 4, frameY + 4 + quarterHeight, width - 8,
							3 * quarterHeight - 8, true);
					textTop = frameY + quarterHeight + (3 * quarterHeight - textHeight) / 2;
				}
			} else {
				MainCanvas.drawButtonWithColor(graphics, null, null, speechBubble, null, 16777215, frameX + 4, frameY + 4, width - 8, height - 8, true);
				textTop = frameY + (height - textHeight) / 2;
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			Toolkit.setColor(graphics, 0);
			for (int i = 0; i < speechLineCount; i++) {
				int start = speechLineStarts[i] >> 18 & 0x3fff;
				int length = speechLineStarts[i] >> 10 & 0xff;
				Toolkit.drawText(graphics, speechText.substring(start, start + length), frameX + halfWidth, textTop + i * lineH, 5);
			}
			// highlight the button the hint talks about
			if (hintIndex == 1) {
				drawFlashFrame(graphics, frameX, frameY + halfHeight, thirdWidth, halfHeight);
			} else if (hintIndex == 2) {
				drawFlashFrame(graphics, frameX + 2 * thirdWidth, frameY + halfHeight, thirdWidth, halfHeight);
			} else if (hintIndex == 3) {
				drawFlashFrame(graphics, frameX + 1 * thirdWidth, frameY + halfHeight, thirdWidth, halfHeight);
			} else if (hintIndex == 4) {
				drawFlashFrame(graphics, frameX, frameY, width, height / 4);
			}
		}
		// The flash colour moves on through its eight values each frame.
		if (++flashIndex == FLASH_COLORS.length) {
			flashIndex = 0;
		}
		// Allows update one game step.
		tickPending = 1;
		if (pendingSound > -1) {
			// start the music one frame later
			if (soundDelay < 0) {
				soundDelay = 1;
			}
			if (soundDelay-- == 0) {
				MainCanvas.sndMgr.play(pendingSound, 0);
				pendingSound = -1;
				soundDelay = -1;
			}
		}
		return true;
	}

	/**
	 * Outlines a rectangle in the current flash colour.
	 */
	private static final void drawFlashFrame(Graphics graphics, int x, int y, int width, int height) {
		Toolkit.setColor(graphics, FLASH_COLORS[flashIndex]);
		Toolkit.drawRect(graphics, x, y, width, height);
	}

	/**
	 * True when the sprite's current rectangle touches the arrow box; a sprite that ends exactly
	 * at the box's top or left edge counts.
	 */
	private static boolean overlapsCollision(Sprite sprite) {
		if (sprite.posY + sprite.frameHeight >= collisionY && sprite.posY < collisionY + collisionH
				&& sprite.posX + sprite.frameWidth >= collisionX && sprite.posX < collisionX + collisionW) {
			return true;
		}
		return false;
	}

	/**
	 * Same test against the arrow's dirty area.
	 */
	private static boolean overlapsClip(Sprite sprite) {
		if (sprite.posY + sprite.frameHeight >= clipY && sprite.posY < clipY + clipH && sprite.posX + sprite.frameWidth >= clipX
				&& sprite.posX < clipX + clipW) {
			return true;
		}
		return false;
	}

	/**
	 * Same test against the arrow box, using the sprite's previous position.
	 */
	private static boolean overlapsOldClip(Sprite sprite) {
		if (sprite.prevY + sprite.frameHeight >= collisionY && sprite.prevY < collisionY + collisionH
				&& sprite.prevX + sprite.frameWidth >= collisionX && sprite.prevX < collisionX + collisionW) {
			return true;
		}
		return false;
	}

	/**
	 * Makes the whole arrow box the dirty area.
	 */
	private static void saveClip() {
		clipX = collisionX;
		clipY = collisionY;
		clipW = collisionW;
		clipH = collisionH;
	}

	/**
	 * Marks for repaint the sprites lying over the arrow's dirty area, clipped to it, because they
	 * are drawn after the arrow: the shooter while it rests on the pivot, otherwise the next ball.
	 */
	private static void redrawClip() {
		if (shotFlying == 0 && overlapsClip(shooter)) {
			shooter.clipTo(clipX, clipY, clipW, clipH);
			shooter.flags |= 1;
		} else if (overlapsClip(nextBubble)) {
			nextBubble.clipTo(clipX, clipY, clipW, clipH);
			nextBubble.flags |= 1;
		}
		if (overlapsClip(bob)) {
			bob.clipTo(clipX, clipY, clipW, clipH);
			bob.flags |= 1;
		}
		if (overlapsClip(bobTarget)) {
			bobTarget.clipTo(clipX, clipY, clipW, clipH);
			bobTarget.flags |= 1;
		}
		if (overlapsClip(pointer)) {
			pointer.clipTo(clipX, clipY, clipW, clipH);
			pointer.flags |= 1;
		}
		if (overlapsClip(bobFace)) {
			bobFace.clipTo(clipX, clipY, clipW, clipH);
			bobFace.flags |= 1;
		}
	}

	/**
	 * Adds a rectangle to the arrow's dirty area, kept inside the arrow box. With no redraw
	 * pending, the area becomes the overlap. With one pending, it grows to cover both, and the
	 * sprites over it are marked again; if it already covers the whole box, nothing changes.
	 * Callers then set lineDirty bit 1.
	 */
	private static void clipTo(short x, short y, short width, short height) {
		if ((lineDirty & 1) != 0) {
			if (clipW != collisionW || clipH != collisionH) {
				// grow the dirty area of the aim line
				if (clipX <= x) {
					clipW = (short) Math.max(clipW, Math.min(collisionX + collisionW, x + width) - clipX);
				} else {
					short right = (short) (clipX + clipW);
					clipX = (short) Math.max(collisionX, x);
					clipW = (short) (Math.max(Math.min(collisionX + collisionW, x + width), right) - clipX);
				}
				if (clipY <= y) {
					clipH = (short) Math.max(clipH, Math.min(collisionY + collisionH, y + height) - clipY);
				} else {
					short bottom = (short) (clipY + clipH);
					clipY = (short) Math.max(collisionY, y);
					clipH = (short) (Math.max(Math.min(collisionY + collisionH, y + height), bottom) - clipY);
				}
				redrawClip();
				return;
			}
		} else {
			if (collisionX > x) {
				clipX = collisionX;
				clipW = (short) Math.min(collisionW, width - (collisionX - x));
			} else {
				clipX = x;
				clipW = (short) Math.min(width, collisionW - (x - collisionX));
			}
			if (collisionY > y) {
				clipY = collisionY;
				clipH = (short) Math.min(collisionH, height - (collisionY - y));
				return;
			}
			clipY = y;
			clipH = (short) Math.min(height, collisionH - (y - collisionY));
		}
	}

	/**
	 * Recomputes the arrow for the current aim, keeping the old box in lineX to lineH for erasing.
	 * The tip lies 5/4 of the direction vector from the pivot and the tail 11/16 of it behind, so
	 * a component of 32 puts them 40 and 22 pixels out. Each head stroke goes back from the tip
	 * along a direction 14 indexes to either side, scaled by 5/8.
	 */
	private static void computeAimLine() {
		lineX = collisionX;
		lineY = collisionY;
		lineW = collisionW;
		lineH = collisionH;
		short dx = (short) gradientX[swingOffset];
		int firstSignY = 1;
		int secondSignY = 1;
		short firstAngle;
		short secondAngle;
		int firstSignX;
		int secondSignX;
		if (swingOffset == 0) {
			firstAngle = 14;
			secondAngle = 14;
			firstSignX = -1;
			secondSignX = 1;
		} else if (swingDirection == 1) {
			firstAngle = (short) (swingOffset + 14);
			firstSignX = -1;
			secondAngle = (short) (swingOffset - 14);
			secondSignX = -1;
			// Head angles past the end of the table are mirrored back with y flipped; those below
			// 0 are mirrored with x flipped.
			if (firstAngle >= gradientX.length) {
				firstAngle = (short) (2 * (gradientX.length - 1) - firstAngle);
				firstSignY = -1;
			} else if (secondAngle < 0) {
				secondAngle = (short) -secondAngle;
				secondSignX = 1;
			}
		} else {
			dx = (short) -dx;
			firstAngle = (short) (swingOffset - 14);
			firstSignX = 1;
			secondAngle = (short) (swingOffset + 14);
			secondSignX = 1;
			if (secondAngle >= gradientX.length) {
				secondAngle = (short) (2 * (gradientX.length - 1) - secondAngle);
				secondSignY = -1;
			} else if (firstAngle < 0) {
				firstAngle = (short) -firstAngle;
				firstSignX = -1;
			}
		}
		// arrow tip, tail and the two head ends
		tipX = (short) (aimCenterX + dx * 5 / 4);
		tipY = (short) (aimCenterY - gradientY[swingOffset] * 5 / 4);
		tailX = (short) (aimCenterX - dx * 11 / 16);
		tailY = (short) (aimCenterY + gradientY[swingOffset] * 11 / 16);
		firstHeadX = (short) (tipX + firstSignX * gradientX[firstAngle] * 5 / 8);
		firstHeadY = (short) (tipY + firstSignY * gradientY[firstAngle] * 5 / 8);
		secondHeadX = (short) (tipX + secondSignX * gradientX[secondAngle] * 5 / 8);
		secondHeadY = (short) (tipY + secondSignY * gradientY[secondAngle] * 5 / 8);
		// The box includes both end pixels, hence + 1.
		collisionX = (short) Math.min(Math.min(Math.min(tipX, tailX), firstHeadX), secondHeadX);
		collisionY = (short) Math.min(Math.min(Math.min(tipY, tailY), firstHeadY), secondHeadY);
		collisionW = (short) (Math.max(Math.max(Math.max(tipX, tailX), firstHeadX), secondHeadX) - collisionX + 1);
		collisionH = (short) (Math.max(Math.max(Math.max(tipY, tailY), firstHeadY), secondHeadY) - collisionY + 1);
		saveClip();
		redrawClip();
	}

	public static void drawForm(Graphics graphics) {
		int border = MainCanvas.buttonFrame.getWidth() / 3;
		if (topBarVisible) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
		} else {
			graphics.setClip(0, screenHeight - 48, screenWidth, 48);
		}
		if (MainCanvas.background == null) {
			MainCanvas.background = Toolkit.loadImage("/tile2");
		}
		if (MainCanvas.background != null) {
			MainCanvas.tileImage(graphics, MainCanvas.background, 0, 0, (byte) 1, (byte) 1);
		}
		if (topBarVisible) {
			if (commandCount < 0) {
				if (MainCanvas.useAlterContent || MainCanvas.activePage == 49) {
					commandsText = MainCanvas.creditsText;
				} else {
					commandsText = MainCanvas.description;
				}
				commandCount = Toolkit.wrapText(commandsText, screenWidth - (border << 1), commandLineStarts, Toolkit.getFont(graphics));
				commandPressed = -1;
				commandHover = -1;
			}
			MainCanvas.drawButton(graphics, null, null, MainCanvas.buttonFrame, MainCanvas.buttonCenter, 0, 0, screenWidth, screenHeight - 48, true);
			int lineH = Toolkit.getFontHeight(Toolkit.getFont(graphics));
			int top = (screenHeight - 48 - commandCount * lineH) / 2;
			for (int i = 0; i < commandCount; i++) {
				int start = commandLineStarts[i] >> 18 & 0x3fff;
				int length = commandLineStarts[i] >> 10 & 0xff;
				Toolkit.drawText(graphics, commandsText.substring(start, start + length), screenWidth >> 1, top + i * lineH, 5);
			}
			Image left = MainCanvas.iconLeft;
			Image right = MainCanvas.iconRight;
			if (MainCanvas.useAlterContent || MainCanvas.activePage == 49) {
				if (commandHover == 0) {
					MainCanvas.drawButton(graphics, null, right, MainCanvas.buttonFrameSelected, MainCanvas.buttonCenterSelected, 0, screenHeight - 48, screenWidth, 48, true);
				} else {
					MainCanvas.drawButton(graphics, null, right, MainCanvas.buttonFrame, MainCanvas.buttonCenter, 0, screenHeight - 48, screenWidth, 48, true);
				}
			} else {
				if (commandHover == 0) {
					MainCanvas.drawButton(graphics, null, left, MainCanvas.buttonFrameSelected, MainCanvas.buttonCenterSelected, 0, screenHeight - 48, screenWidth / 2, 48, true);
				} else {
					MainCanvas.drawButton(graphics, null, left, MainCanvas.buttonFrame, MainCanvas.buttonCenter, 0, screenHeight - 48, screenWidth / 2, 48, true);
				}
				if (commandHover == 1) {
					MainCanvas.drawButton(graphics, null, right, MainCanvas.buttonFrameSelected, MainCanvas.buttonCenterSelected, screenWidth / 2, screenHeight - 48, screenWidth / 2, 48,
							true);
				} else {
					MainCanvas.drawButton(graphics, null, right, MainCanvas.buttonFrame, MainCanvas.buttonCenter, screenWidth / 2, screenHeight - 48, screenWidth / 2, 48, true);
				}
			}
			if (commandPressed < 0) {
				commandHover = -1;
			}
		}
	}

	public static void handlePromoKey(int keyCode) {
		if (MainCanvas.activePage == 49) {
			if (KeyMap.isFireKey(keyCode)) {
				commandCount = -1;
				MainCanvas.changeState(1);
				return;
			}
		} else if (MainCanvas.useAlterContent) {
			if (KeyMap.isFireKey(keyCode)) {
				MainCanvas.changeState(1);
				return;
			}
		} else {
			if (KeyMap.isSoftLeftKey(keyCode)) {
				commandsText = null;
				commandCount = -1;
				MainCanvas.doMoreApps();
				return;
			}
			if (KeyMap.isSoftRightKey(keyCode)) {
				commandsText = null;
				commandCount = -1;
				MainCanvas.changeState(1);
			}
		}
	}

	public static void paintNameEntry(Graphics graphics, boolean fullRedraw) {
		if (needsNameSetup) {
			if (nameCharset == null) {
				nameCharset = Strings.getString("sch");
			}
			selectedIndex = 0;
			playerName = MainCanvas.playerName;
			if (playerName == null) {
				playerName = "BUB";
			}
			if (nameLetterIndices == null) {
				nameLetterIndices = new int[Math.max(playerName.length(), 3)];
			}
			int length = nameCharset.length();
			for (int i = 0; i < nameLetterIndices.length; i++) {
				if (i < playerName.length()) {
					char letter = playerName.charAt(i);
					int j;
					for (j = 0; j < length; j++) {
						if (letter == nameCharset.charAt(j)) {
							nameLetterIndices[i] = j;
							break;
						}
					}
					if (j == length) {
						nameLetterIndices[i] = -1;
					}
				} else {
					nameLetterIndices[i] = -1;
				}
			}
			pressedIndex = -1;
			hoverIndex = -1;
			needsNameSetup = false;
		}
		// repeat while an arrow stays pressed
		if (System.currentTimeMillis() - lastTapTime > 300L && pressedIndex > -1) {
			if (pressedIndex == 0) {
				handleNameKey(1001);
			} else if (pressedIndex == 1) {
				handleNameKey(1002);
			}
			needsRepaint = true;
			lastTapTime = System.currentTimeMillis();
		}
		if (MainCanvas.background == null) {
			MainCanvas.background = Toolkit.loadImage("/tile2");
		}
		if (!fullRedraw && !needsRepaint) {
			graphics.setClip(0, screenHeight - 48, screenWidth, 48);
			if (MainCanvas.background != null) {
				MainCanvas.tileImage(graphics, MainCanvas.background, 0, 0, (byte) 1, (byte) 1);
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
		} else {
			needsRepaint = false;
			if (MainCanvas.background != null) {
				MainCanvas.tileImage(graphics, MainCanvas.background, 0, 0, (byte) 1, (byte) 1);
			}
			Toolkit.setColor(graphics, 16777215);
			int lineH;
			lineHeight = lineH = Toolkit.getFontHeight(Toolkit.getFont(graphics));
			int border = MainCanvas.buttonFrame.getWidth() / 3;
			int borderH = MainCanvas.buttonFrame.getHeight() / 3;
			int cellW = border << 1;
			int cellH = borderH << 1;
			int count = nameLetterIndices.length;
			int header = Math.max(3 * lineH, 3 * borderH);
			MainCanvas.drawButton(graphics, null, null, MainCanvas.buttonFrame, MainCanvas.buttonCenter, 0, 0, screenWidth, header, true);
			int titleY = (header - 2 * lineH) / 2;
			Toolkit.drawText(graphics, Strings.getString("sti"), screenWidth / 2, titleY, 5);
			int scoreY = titleY + lineH;
			if (scoreText == null) {
				scoreText = new StringBuffer();
			}
			scoreText.setLength(0);
			scoreText.append(Strings.getString("sgr")).append(' ').append(highScores.format(score));
			Toolkit.drawText(graphics, scoreText.toString(), screenWidth / 2, scoreY, 5);
			int area = screenHeight - header - 48;
			int left = (screenWidth - count * cellW) / 2;
			int top = header + (area - 3 * cellH) / 2;
			for (int i = 0; i < count; i++) {
				if (i == selectedIndex) {
					MainCanvas.drawButton(graphics, null, null, MainCanvas.buttonFrameSelected, MainCanvas.buttonCenterSelected, i * cellW + left, top + cellH, cellW, cellH, true);
					if (hoverIndex == 0) {
						MainCanvas.drawButton(graphics, null, MainCanvas.iconUp, MainCanvas.buttonFrameSelected, MainCanvas.buttonCenterSelected, i * cellW + left, top, cellW, cellH, true);
					} else {
						MainCanvas.drawButton(graphics, null, MainCanvas.iconUp, MainCanvas.buttonFrame, MainCanvas.buttonCenter, i * cellW + left, top, cellW, cellH, true);
					}
					if (hoverIndex == 1) {
						MainCanvas.drawButton(graphics, null, MainCanvas.iconDown, MainCanvas.buttonFrameSelected, MainCanvas.buttonCenterSelected, i * cellW + left, top + (cellH << 1), cellW,
								cellH, true);
					} else {
						MainCanvas.drawButton(graphics, null, MainCanvas.iconDown, MainCanvas.buttonFrame, MainCanvas.buttonCenter, i * cellW + left, top + (cellH << 1), cellW, cellH,
								true);
					}
				} else {
					MainCanvas.drawButton(graphics, null, null, MainCanvas.buttonFrame, MainCanvas.buttonCenter, i * cellW + left, top + cellH, cellW, cellH, true);
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (nameLetterIndices[i] >= 0) {
					char letter = nameCharset.charAt(nameLetterIndices[i]);
					Toolkit.drawChar(graphics, letter, i * cellW + left + (cellW - Toolkit.charWidth(Toolkit.getFont(graphics), letter)) / 2,
							top + cellH + (cellH - lineH) / 2, 0);
				}
			}
		}
		if (pressedIndex < 0) {
			hoverIndex = -1;
			needsRepaint = true;
		}
		int selection = MainCanvas.pressedIndex;
		Image leftIcon = MainCanvas.iconLeft;
		Image rightIcon = MainCanvas.iconRight;
		if (selection == 0) {
			MainCanvas.drawButton(graphics, null, leftIcon, MainCanvas.buttonFrameSelected, MainCanvas.buttonCenterSelected, 0, screenHeight - 48, screenWidth / 2, 48, true);
		} else {
			MainCanvas.drawButton(graphics, null, leftIcon, MainCanvas.buttonFrame, MainCanvas.buttonCenter, 0, screenHeight - 48, screenWidth / 2, 48, true);
		}
		if (selection == 1) {
			MainCanvas.drawButton(graphics, null, rightIcon, MainCanvas.buttonFrameSelected, MainCanvas.buttonCenterSelected, screenWidth / 2, screenHeight - 48, screenWidth / 2, 48, true);
			return;
		}
		MainCanvas.drawButton(graphics, null, rightIcon, MainCanvas.buttonFrame, MainCanvas.buttonCenter, screenWidth / 2, screenHeight - 48, screenWidth / 2, 48, true);
	}

	public static String getPlayerName() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < nameLetterIndices.length; i++) {
			buffer.append(nameCharset.charAt(nameLetterIndices[i]));
		}
		return buffer.toString();
	}

	public static void handleNameKey(int keyCode) {
		int length = nameCharset.length();
		if (KeyMap.isUpKey(keyCode)) {
			if (lastKeyTick < MainCanvas.frameCount) {
				if (++nameLetterIndices[selectedIndex] == length) {
					nameLetterIndices[selectedIndex] = 0;
				}
				lastKeyTick = MainCanvas.frameCount;
			}
		} else if (KeyMap.isDownKey(keyCode)) {
			if (lastKeyTick < MainCanvas.frameCount) {
				if (--nameLetterIndices[selectedIndex] < 0) {
					nameLetterIndices[selectedIndex] = length - 1;
				}
				lastKeyTick = MainCanvas.frameCount;
			}
		} else if (!KeyMap.isFireKey(keyCode) && !KeyMap.isSoftRightKey(keyCode)) {
			if (KeyMap.isSoftLeftKey(keyCode)) {
				MainCanvas.changeState(1);
				needsNameSetup = true;
			} else if (KeyMap.isRightKey(keyCode)) {
				if (++selectedIndex == nameLetterIndices.length) {
					selectedIndex = 0;
					pressedIndex = -1;
				}
			} else if (KeyMap.isLeftKey(keyCode) && --selectedIndex < 0) {
				selectedIndex = nameLetterIndices.length - 1;
				pressedIndex = -1;
			}
		} else {
			MainCanvas.confirmName();
			needsNameSetup = true;
		}
		needsRepaint = true;
	}

	public static void paintHighScores(Graphics graphics, boolean fullRedraw) {
		if (MainCanvas.background == null) {
			MainCanvas.background = Toolkit.loadImage("/tile2");
		}
		if (fullRedraw) {
			if (MainCanvas.background != null) {
				MainCanvas.tileImage(graphics, MainCanvas.background, 0, 0, (byte) 1, (byte) 1);
			}
			Toolkit.setColor(graphics, 16777215);
			int lineH = Toolkit.getFontHeight(Toolkit.getFont(graphics));
			int border = MainCanvas.buttonFrame.getWidth() / 3;
			int borderH = MainCanvas.buttonFrame.getHeight() / 3;
			MainCanvas.drawButton(graphics, null, null, MainCanvas.buttonFrame, MainCanvas.buttonCenter, 0, 0, screenWidth, borderH << 1, true);
			Toolkit.drawText(graphics, Strings.getString("msc"), screenWidth / 2, borderH, 7);
			int areaHeight = screenHeight - 48 - (borderH << 1);
			MainCanvas.drawButton(graphics, null, null, MainCanvas.buttonFrame, MainCanvas.buttonCenter, 0, borderH << 1, screenWidth, areaHeight, true);
			int count = highScores.getSize();
			int rowWidth = screenWidth - (border << 1);
			int rowHeight = (areaHeight - (borderH << 1)) / count;
			int x = border;
			int y = 3 * borderH;
			StringBuffer buffer = new StringBuffer();
			for (int i = 1; i <= count; i++) {
				Toolkit.drawText(graphics, highScores.getName(i), x, y + (rowHeight - lineH) / 2, 0);
				buffer.setLength(0);
				buffer.append(highScores.getScore(i));
				String value = buffer.toString();
				Toolkit.drawText(graphics, value, x + rowWidth - Toolkit.stringWidth(graphics.getFont(), value), y + (rowHeight - lineH) / 2, 0);
				y += rowHeight;
			}
		} else {
			graphics.setClip(0, screenHeight - 48, screenWidth, 48);
			if (MainCanvas.background != null) {
				MainCanvas.tileImage(graphics, MainCanvas.background, 0, 0, (byte) 1, (byte) 1);
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		int selection;
		if ((selection = MainCanvas.pressedIndex) == 0) {
			MainCanvas.drawButton(graphics, null, MainCanvas.iconLeft, MainCanvas.buttonFrameSelected, MainCanvas.buttonCenterSelected, 0, screenHeight - 48, screenWidth, 48, true);
			return;
		}
		MainCanvas.drawButton(graphics, null, MainCanvas.iconLeft, MainCanvas.buttonFrame, MainCanvas.buttonCenter, 0, screenHeight - 48, screenWidth, 48, true);
	}

	public static void handleHighScoresKey(int keyCode) {
		if (KeyMap.isFireKey(keyCode)) {
			MainCanvas.goBack();
		}
	}

	public static void paintHelp(Graphics graphics, boolean fullRedraw) {
		if (helpNeedsLayout == 1) {
			helpNeedsLayout = 0;
			lastHelpLine = -1;
			form.clearForm();
			form.setText(Strings.getString("h"));
			int border = MainCanvas.buttonFrame.getWidth() / 3;
			int borderH = MainCanvas.buttonFrame.getHeight() / 3;
			int textWidth = screenWidth - (border << 1);
			int textHeight = screenHeight - 48 - 4 * borderH;
			int left = (screenWidth - textWidth) / 2;
			int top = 3 * borderH;
			form.setTextBounds(left, top, left + textWidth, top + textHeight, Font.SIZE_MEDIUM);
		}
		if (MainCanvas.background == null) {
			MainCanvas.background = Toolkit.loadImage("/tile2");
		}
		if (!fullRedraw && lastHelpLine == form.firstLine) {
			graphics.setClip(0, screenHeight - 48, screenWidth, 48);
			if (MainCanvas.background != null) {
				MainCanvas.tileImage(graphics, MainCanvas.background, 0, 0, (byte) 1, (byte) 1);
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
		} else {
			lastHelpLine = (byte) form.firstLine;
			if (MainCanvas.background != null) {
				MainCanvas.tileImage(graphics, MainCanvas.background, 0, 0, (byte) 1, (byte) 1);
			}
			Toolkit.setColor(graphics, 16777215);
			int borderH = MainCanvas.buttonFrame.getHeight() / 3;
			MainCanvas.drawButton(graphics, null, null, MainCanvas.buttonFrame, MainCanvas.buttonCenter, 0, 0, screenWidth, borderH << 1, true);
			Toolkit.drawText(graphics, Strings.getString("mhe"), screenWidth / 2, borderH, 7);
			MainCanvas.drawButton(graphics, null, null, MainCanvas.buttonFrame, MainCanvas.buttonCenter, 0, borderH << 1, screenWidth, screenHeight - 48 - (borderH << 1), true);
			form.paint(graphics, true, true);
		}
		int third = screenWidth / 3;
		int selection;
		if ((selection = MainCanvas.pressedIndex) == 0) {
			MainCanvas.drawButton(graphics, null, MainCanvas.iconUp, MainCanvas.buttonFrameSelected, MainCanvas.buttonCenterSelected, 0, screenHeight - 48, third, 48, true);
		} else {
			MainCanvas.drawButton(graphics, null, MainCanvas.iconUp, MainCanvas.buttonFrame, MainCanvas.buttonCenter, 0, screenHeight - 48, third, 48, true);
		}
		if (selection == 1) {
			MainCanvas.drawButton(graphics, null, MainCanvas.iconLeft, MainCanvas.buttonFrameSelected, MainCanvas.buttonCenterSelected, third, screenHeight - 48, third, 48, true);
		} else {
			MainCanvas.drawButton(graphics, null, MainCanvas.iconLeft, MainCanvas.buttonFrame, MainCanvas.buttonCenter, third, screenHeight - 48, third, 48, true);
		}
		if (selection == 2) {
			MainCanvas.drawButton(graphics, null, MainCanvas.iconDown, MainCanvas.buttonFrameSelected, MainCanvas.buttonCenterSelected, third << 1, screenHeight - 48, third, 48, true);
			return;
		}
		MainCanvas.drawButton(graphics, null, MainCanvas.iconDown, MainCanvas.buttonFrame, MainCanvas.buttonCenter, third << 1, screenHeight - 48, third, 48, true);
	}

	public static void resetPointer() {
		hoverIndex = -1;
		pressedIndex = -1;
		commandActive = false;
		commandPending = false;
		pointerZoneShown = -1;
		pointerZone = -1;
	}

	public static void handleHelpKey(int keyCode) {
		if (KeyMap.isUpKey(keyCode)) {
			if (lastKeyTick < MainCanvas.frameCount) {
				form.scroll(-1);
				lastKeyTick = MainCanvas.frameCount;
				return;
			}
		} else if (KeyMap.isDownKey(keyCode)) {
			if (lastKeyTick < MainCanvas.frameCount) {
				form.scroll(1);
				lastKeyTick = MainCanvas.frameCount;
				return;
			}
		} else if (KeyMap.isFireKey(keyCode)) {
			form.clearForm();
			collectGarbage();
			MainCanvas.returnFromScreen();
			helpNeedsLayout = 1;
		}
	}

	private static void finishGame() {
		MainCanvas.stopSound();
		if (cheatUsed == 1) {
			MainCanvas.addHighScore(true, 0);
			return;
		}
		MainCanvas.addHighScore(true, score);
	}

	public static final void loadSettings(DataInputStream stream) {
		try {
			tutorialOn = stream.readBoolean();
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static final void saveSettings(DataOutputStream stream) {
		try {
			stream.writeBoolean(tutorialOn);
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static int selectMenuItem(int current, int item) {
		if (item == 51 && aboutText == null) {
			StringBuffer buffer = new StringBuffer();
			String gap = "\n\n";
			buffer.append("Puzzle Bobble").append(gap).append("(C)2005-2006 ").append("Example Games").append(gap).append("v.");
			buffer.append(MainCanvas.midlet.getAppProperty("MIDlet-Version"));
			aboutText = buffer.toString();
			aboutLineStarts = new int[16];
			aboutLineCount = -1;
			aboutFullRedraw = true;
			commandPending = false;
			commandActive = false;
		}
		if (item == 52) {
			tutorialOn = !tutorialOn;
			return current;
		}
		if (item == 53) {
			MainCanvas.pendingLevel = 1;
			return 2;
		}
		return item;
	}

	public static int handleMenuKey(int keyCode, int item) {
		if (item == 51 && KeyMap.isFireKey(keyCode)) {
			aboutFullRedraw = true;
			commandActive = false;
			commandPending = false;
			return 1;
		}
		return -1;
	}

	public static boolean paintMenuScreen(Graphics graphics, int item) {
		if (item == 51) {
			paintAbout(graphics);
		}
		return false;
	}

	private static final void paintAbout(Graphics graphics) {
		int border = MainCanvas.buttonFrame.getWidth() / 3;
		int borderH = MainCanvas.buttonFrame.getHeight() / 3;
		int header = 2 * borderH;
		if (aboutFullRedraw) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
		} else {
			graphics.setClip(0, screenHeight - 48, screenWidth, 48);
		}
		if (MainCanvas.background == null) {
			MainCanvas.background = Toolkit.loadImage("/tile2");
		}
		if (MainCanvas.background != null) {
			MainCanvas.tileImage(graphics, MainCanvas.background, 0, 0, (byte) 1, (byte) 1);
		}
		Toolkit.setColor(graphics, 16777215);
		if (aboutFullRedraw) {
			if (aboutLineCount < 0) {
				aboutLineCount = Toolkit.wrapText(aboutText, screenWidth - (border << 1), aboutLineStarts, Toolkit.getFont(graphics));
			}
			MainCanvas.drawButton(graphics, null, null, MainCanvas.buttonFrame, MainCanvas.buttonCenter, 0, 0, screenWidth, header, true);
			Toolkit.drawText(graphics, Strings.getString("mab"), screenWidth / 2, borderH, 7);
			MainCanvas.drawButton(graphics, null, null, MainCanvas.buttonFrame, MainCanvas.buttonCenter, 0, header, screenWidth, screenHeight - header - 48, true);
			int lineH = Toolkit.getFontHeight(Toolkit.getFont(graphics));
			int top = header + (screenHeight - header - 48 - aboutLineCount * lineH) / 2;
			for (int i = 0; i < aboutLineCount; i++) {
				int start = aboutLineStarts[i] >> 18 & 0x3fff;
				int length = aboutLineStarts[i] >> 10 & 0xff;
				Toolkit.drawText(graphics, aboutText.substring(start, start + length), screenWidth >> 1, top + i * lineH, 5);
			}
		}
		if (commandActive) {
			MainCanvas.drawButton(graphics, null, MainCanvas.iconLeft, MainCanvas.buttonFrameSelected, MainCanvas.buttonCenterSelected, 0, screenHeight - 48, screenWidth, 48, true);
		} else {
			MainCanvas.drawButton(graphics, null, MainCanvas.iconLeft, MainCanvas.buttonFrame, MainCanvas.buttonCenter, 0, screenHeight - 48, screenWidth, 48, true);
		}
		if (!commandPending) {
			commandActive = false;
		}
	}

	public static String getMenuLabel(int item) {
		if (item == 51) {
			return Strings.getString("mab");
		}
		if (item == 52) {
			if (optionText == null) {
				optionText = new StringBuffer();
			}
			optionText.setLength(0);
			if (tutorialOn) {
				optionText.append(Strings.getString("tut")).append(": ").append(Strings.getString("on"));
			} else {
				optionText.append(Strings.getString("tut")).append(": ").append(Strings.getString("off"));
			}
			return optionText.toString();
		}
		if (item == 53) {
			return Strings.getString("mlv");
		}
		return "G";
	}

	public static int drawMenuBackground(Graphics graphics, boolean fullRedraw, int areaHeight) {
		if (fullRedraw) {
			if (highlightDigits != null) {
				highlightDigits = null;
				collectGarbage();
			}
			if (background != null) {
				background = null;
				collectGarbage();
			}
			if (pauseImage == null) {
				pauseImage = Toolkit.loadImage("/mpb2");
			}
			int y = (areaHeight - pauseImage.getHeight()) / 2;
			graphics.drawImage(pauseImage, (screenWidth - pauseImage.getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		return 0;
	}
}
