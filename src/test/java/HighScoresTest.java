/*
 * Ends a game at 500 points by writing score and gameOver while the loop is held. It then follows
 * the name entry (page 26) to the table (page 25) and reads the saved store back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest
{
	// default table on the first run; a score that enters it asks for a name, then the table shows
	@Test
	public void aScoreThatEntersTheTableIsKeptUnderTheTypedName()
	{
		Phone.toMenu();
		assertEquals(5, MainCanvas.scoreBoard.getSize());
		assertEquals("Ace", MainCanvas.scoreBoard.getName(1));
		assertEquals(1, MainCanvas.scoreBoard.getScore(5));

		Phone.startGame();
		MainCanvas.busy = 1;
		Phone.sleep(300);
		Phone.set(BubbleGame.class, "score", 500);
		Phone.set(BubbleGame.class, "gameOver", 1);
		// A zero countdown lets the loop reach the end-of-game step on its next frames.
		Phone.set(BubbleGame.class, "gameOverCountdown", 0);
		MainCanvas.busy = 0;
		Phone.waitFor("the name entry", () -> MainCanvas.activePage == 26);
		Phone.frames(3);

		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT);
		// Rebuilds the name-entry layout. A border is a third of the button frame's width, the
		// header is the larger of three borders or three text lines, and the key box, six borders
		// wide, is centred. The tap lands three borders in and one border down.
		int border = MainCanvas.buttonFrame.getWidth() / 3;
		int header = Math.max(3 * border, 3 * Phone.getInt(BubbleGame.class, "lineHeight"));
		int top = header + (MainCanvas.screenHeight - header - 48 - 6 * border) / 2;
		int left = (MainCanvas.screenWidth - 3 * 2 * border) / 2;
		Phone.tap(left + 3 * border, top + border);
		assertEquals("CVB", BubbleGame.getPlayerName());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the table", () -> MainCanvas.activePage == 25);

		Menu kept = new Menu("HiS", 5);
		assertEquals("CVB", kept.getName(1));
		assertEquals(500, kept.getScore(1));
		// The new score ranks first, so the old fourth entry moves down to fifth.
		assertEquals("Dax", kept.getName(5));
		assertEquals("CVB", MainCanvas.playerName);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the menu", () -> MainCanvas.activePage == 1);
	}
}
