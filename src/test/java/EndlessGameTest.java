/*
 * Plays the endless mode through the canvas's key and pointer handlers. The arrow swings while a
 * key or a touch is held and UP re-centres it, then fire or a tap launches a shot whose landing is
 * read back from gridSlots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndlessGameTest
{
	/**
	 * Counts the occupied cells; -1 marks an empty one.
	 */
	private static int bubblesOnBoard()
	{
		int count = 0;
		for (short slot : (short[])Phone.get(BubbleGame.class, "gridSlots"))
			if (slot != -1)
				count++;
		return count;
	}

	// Start plays the endless game: aim with keys or touch, shoot with fire or a tap
	@Test
	public void aimsWithKeysAndTouchAndShotsLandOnTheBoard()
	{
		Phone.toMenu();
		Phone.startGame();
		assertEquals(0, Phone.getInt(BubbleGame.class, "isLevelMode"));
		// A new endless game opens with 38 bubbles.
		assertEquals(38, bubblesOnBoard());

		MainCanvas.instance.keyPressed(Phone.RIGHT);
		// The key stays down until the loop has swung the arrow past 10, and swingDirection 1 then
		// records a swing to the right.
		Phone.waitFor("the arrow to turn right", () -> Phone.getInt(BubbleGame.class, "swingOffset") > 10);
		MainCanvas.instance.keyReleased(Phone.RIGHT);
		assertEquals(1, Phone.getInt(BubbleGame.class, "swingDirection"));
		Phone.press(Phone.UP);
		assertEquals(0, Phone.getInt(BubbleGame.class, "swingOffset"));

		int y = MainCanvas.screenHeight / 2 + 60;
		// A touch at the left of the lower half swings the arrow left, which swingDirection 0
		// shows.
		MainCanvas.instance.pointerPressed(20, y);
		Phone.waitFor("the arrow to turn left", () -> Phone.getInt(BubbleGame.class, "swingOffset") > 10);
		MainCanvas.instance.pointerReleased(20, y);
		assertEquals(0, Phone.getInt(BubbleGame.class, "swingDirection"));

		int before = bubblesOnBoard();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the shot", () -> Phone.getInt(BubbleGame.class, "shotFlying") == 1);
		Phone.waitFor("the shot to land", () -> Phone.getInt(BubbleGame.class, "shotFlying") == 0);
		int score = Phone.getInt(BubbleGame.class, "score");
		// A shot that bursts nothing adds exactly one bubble; one that bursts a group raises the
		// score, whatever it removes.
		assertTrue("a landed shot sticks or bursts a group", bubblesOnBoard() == before + 1 || score > 0);

		Phone.tap(MainCanvas.screenWidth / 2, y);
		Phone.waitFor("the tapped shot", () -> Phone.getInt(BubbleGame.class, "shotFlying") == 1);
	}
}
