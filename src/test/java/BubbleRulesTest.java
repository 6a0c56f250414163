/*
 * Checks the board's scoring, falling, row-drop, bounce and game-over rules by writing
 * BubbleGame's private statics through Phone's reflection helpers. One game serves the whole
 * class, and each test first calls emptyBoard. Bubbles are then laid with place, which shares the
 * sprite counter next with land; land hands a prepared shot to the private snapBubble. Tests that
 * need the loop's own work (the row drop, a flying shot, the return to the menu) set
 * MainCanvas.busy back to 0, wait on a field, and hold the loop again before asserting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The board's rules, on a board laid out by hand while the game loop is held (MainCanvas.busy). */
public class BubbleRulesTest
{
	/**
	 * The values written into Sprite.state as a bubble's colour.
	 */
	private static final int RED = 0, GREEN = 1, BLUE = 2, YELLOW = 3;
	/**
	 * Index of the next free sprite in bubbles(). Sprites 0 and 1 are kept for the shot and the
	 * waiting bubble, so placed bubbles start at 2.
	 */
	private static int next;

	@BeforeClass
	public static void startGame()
	{
		Phone.toMenu();
		Phone.startGame();
	}

	/**
	 * Returns the game's own array, so writes through bubbles() and grid() change the running
	 * board.
	 */
	private static Sprite[] bubbles()
	{
		return (Sprite[])Phone.get(BubbleGame.class, "bubbles");
	}

	private static short[] grid()
	{
		return (short[])Phone.get(BubbleGame.class, "gridSlots");
	}

	/** Holds the game loop and empties the board (rows of 8 and 7 cells, the first row full). */
	private static void emptyBoard()
	{
		MainCanvas.busy = 1;
		Phone.sleep(300);
		Arrays.fill(grid(), (short)-1);
		Arrays.fill((short[])Phone.get(BubbleGame.class, "wobbleSlots"), (short)-1);
		// Anchor 2 is what these tests give a sprite that is off the board, and 4 one that sits in
		// the grid.
		for (int i = 2; i < bubbles().length; i++)
			bubbles()[i].anchor = 2;
		next = 2;
		for (String name : new String[] { "lowestRow", "score", "pendingCount", "fallingCount", "activeCount", "rowDropPending", "gameOver", "isLevelMode" })
			Phone.set(BubbleGame.class, name, 0);
		// Parity 1 gives the layout every test here assumes: cells 0-7 are the full top row and
		// 8-14 the short one, and each later pair of rows again takes 15 cells.
		Phone.set(BubbleGame.class, "rowParity", 1);
		Phone.set(BubbleGame.class, "rowCount", 11);
		Phone.set(BubbleGame.class, "shotsUntilDrop", 10);
		Phone.set(BubbleGame.class, "shotFlying", 0);
	}

	private static void place(int cell, int colour)
	{
		Sprite bubble = bubbles()[next];
		bubble.anchor = 4;
		bubble.state = (byte)colour;
		// The grid cell holds the sprite's index, not its colour.
		grid()[cell] = (short)next++;
	}

	/** The shot of the given colour lands in cell (row, column) of the board. */
	private static void land(int colour, int row, int column, int cell)
	{
		// The shot is sprite 0 (anchor 0x800) and sprite 1 waits as the next bubble (0x400); both
		// are set up afresh on each call.
		Sprite shot = bubbles()[0];
		shot.index = 0;
		shot.state = (byte)colour;
		shot.anchor = 0x800;
		bubbles()[1].anchor = 0x400;
		Phone.set(BubbleGame.class, "shooter", shot);
		Phone.set(BubbleGame.class, "nextBubble", bubbles()[1]);
		// totalSlots = next tells the game how many sprites are in use, the placed ones included.
		Phone.set(BubbleGame.class, "totalSlots", next);
		// The first argument is 1 on even rows and 0 on odd ones. Each argument is cast to the
		// type that Method.invoke must unbox it into.
		Phone.call(BubbleGame.class, "snapBubble", (byte)(row % 2 == 0 ? 1 : 0), (short)row, (short)column, (short)cell);
	}

	private static int score()
	{
		return Phone.getInt(BubbleGame.class, "score");
	}

	@Test
	public void threeOfAColourBurstForTwentyPointsEachAndTwoStay()
	{
		emptyBoard();
		place(0, RED);
		place(7, BLUE);
		// Red at 0 and the shot at 1 make only two reds, so nothing bursts and cell 1 holds sprite
		// 0.
		land(RED, 0, 1, 1);
		assertEquals(0, score());
		assertEquals(0, grid()[1]);

		// The third red bursts cells 0 to 2 for 3 × 20 = 60; blue at 7 touches no red and stays.
		land(RED, 0, 2, 2);
		assertEquals(60, score());
		assertEquals(-1, grid()[0]);
		assertEquals(-1, grid()[1]);
		assertEquals(-1, grid()[2]);
		assertNotEquals(-1, grid()[7]);
	}

	@Test
	public void groupsThatNoLongerHangFallForTenPointsDoubledEach()
	{
		emptyBoard();
		place(0, RED);
		place(1, RED);
		place(7, BLUE);
		place(8, GREEN);
		place(15, YELLOW);
		// After the burst, green at 8 and yellow at 15 hang from nothing and get the falling bit
		// 0x40, while blue at 7 still hangs from the ceiling. The two fallers add 10 × 4 = 40.
		land(RED, 0, 2, 2);
		assertEquals(60 + 10 * 4, score());
		assertTrue((bubbles()[grid()[8]].anchor & 0x40) != 0);
		assertTrue((bubbles()[grid()[15]].anchor & 0x40) != 0);
		assertEquals((bubbles()[grid()[7]].anchor & 0x40), 0);
		assertEquals(2, Phone.getInt(BubbleGame.class, "pendingCount"));
	}

	@Test
	public void aNewRowComesInAfterTheLastShotBeforeTheDrop()
	{
		emptyBoard();
		place(0, RED);
		place(7, BLUE);
		short first = grid()[0];
		// With one shot left, the green shot at 3 bursts nothing and sets rowDropPending rather
		// than dropping the row at once.
		Phone.set(BubbleGame.class, "shotsUntilDrop", 1);
		land(GREEN, 0, 3, 3);
		assertEquals(1, Phone.getInt(BubbleGame.class, "rowDropPending"));
		MainCanvas.busy = 0;
		Phone.waitFor("the row to drop", () -> Phone.getInt(BubbleGame.class, "rowDropPending") == 0);
		MainCanvas.busy = 1;
		// A new row of 7 fills cells 0-6 and the parity flips to 0, so the old first bubble moves
		// from cell 0 to cell 7.
		assertEquals(first, grid()[7]);
		for (int cell = 0; cell < 7; cell++)
			assertNotEquals(-1, grid()[cell]);
		assertEquals(0, Phone.getInt(BubbleGame.class, "rowParity"));
		assertEquals(0, Phone.getInt(BubbleGame.class, "gameOver"));
	}

	@Test
	public void inRoundsTheCeilingComesDownInsteadOfANewRow()
	{
		emptyBoard();
		for (Sprite wall : (Sprite[])Phone.get(BubbleGame.class, "wallSprites"))
			wall.anchor = 2;
		Phone.set(BubbleGame.class, "isLevelMode", 1);
		place(0, RED);
		place(7, BLUE);
		short first = grid()[0];
		int top = Phone.getInt(BubbleGame.class, "boardTop");
		Phone.set(BubbleGame.class, "shotsUntilDrop", 1);
		land(GREEN, 0, 3, 3);
		MainCanvas.busy = 0;
		Phone.waitFor("the ceiling to come down", () -> Phone.getInt(BubbleGame.class, "rowDropPending") == 0);
		MainCanvas.busy = 1;
		// The board moves down one row height of 16 pixels and one row fewer is left; the grid
		// itself does not shift.
		assertEquals(top + 16, Phone.getInt(BubbleGame.class, "boardTop"));
		assertEquals(10, Phone.getInt(BubbleGame.class, "rowCount"));
		assertEquals(first, grid()[0]);
		assertEquals(4, ((Sprite[])Phone.get(BubbleGame.class, "wallSprites"))[0].anchor);
	}

	@Test
	public void aShotAtAnAngleBouncesOffTheWallAndSticksInTheGrid()
	{
		emptyBoard();
		place(0, RED);
		place(7, BLUE);
		Sprite shot = bubbles()[0];
		shot.index = 0;
		shot.state = GREEN;
		shot.anchor = 0x800;
		// Puts the shot's corner 9 pixels up and left of 120,218, half of the 18-pixel cell width
		// used below.
		shot.setPosition((short)(120 - 9), (short)(218 - 9));
		bubbles()[1].anchor = 0x400;
		Phone.set(BubbleGame.class, "shooter", shot);
		Phone.set(BubbleGame.class, "nextBubble", bubbles()[1]);
		Phone.set(BubbleGame.class, "totalSlots", next);
		// An aim 60 to the right; the test waits for it to bounce (shotDirection 0) before it
		// lands.
		Phone.set(BubbleGame.class, "swingOffset", 60);
		Phone.set(BubbleGame.class, "swingDirection", 1);
		MainCanvas.busy = 0;
		Phone.press(Phone.FIRE);
		Phone.waitFor("the shot", () -> Phone.getInt(BubbleGame.class, "shotFlying") == 1);
		Phone.waitFor("the bounce", () -> Phone.getInt(BubbleGame.class, "shotDirection") == 0);
		Phone.waitFor("the shot to land", () -> Phone.getInt(BubbleGame.class, "shotFlying") == 0);
		int cell = -1;
		for (int i = 0; i < grid().length; i++)
			if (grid()[i] == 0)
				cell = i;
		assertTrue("the shot sticks in a cell", cell >= 0);
		int shortRow = cell % 15 >= 8 ? 1 : 0;
		int left = Phone.getInt(BubbleGame.class, "boardLeft") + Phone.getInt(BubbleGame.class, "shakeOffset");
		// For example, cell 9 is column 1 of a short row, so x = left + 9 + 18 = left + 27 and y =
		// boardTop + 16 - 2.
		assertEquals(left + 9 * shortRow + (cell % 15 - 8 * shortRow) * 18, shot.posX);
		assertEquals(Phone.getInt(BubbleGame.class, "boardTop") + (cell / 15 * 2 + shortRow) * 16 - 2, shot.posY);
	}

	@Test
	public void aBubbleInTheBottomRowEndsTheGame()
	{
		emptyBoard();
		place(0, RED);
		// Cell 75 starts row 10 (five pairs of 15 cells), and 83 = 75 + 8 is column 0 of row 11,
		// the bottom row.
		place(75, BLUE);
		land(GREEN, 11, 0, 83);
		assertEquals(1, Phone.getInt(BubbleGame.class, "gameOver"));
		MainCanvas.busy = 0;
		Phone.waitFor("the menu after the game", () -> MainCanvas.activePage == 1);
		// Starts a fresh game because the class's other tests expect one to be running.
		Phone.startGame();
	}
}
