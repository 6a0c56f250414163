import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest
{
	// the top touch zone or losing the screen pauses; Continue resumes where the game was
	@Test
	public void continueResumesTheGameWhereItWasPaused()
	{
		Phone.toMenu();
		Phone.startGame();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the shot", () -> Phone.getInt(BubbleGame.class, "shotFlying") == 1);
		Phone.waitFor("the shot to land", () -> Phone.getInt(BubbleGame.class, "shotFlying") == 0);
		short[] board = ((short[])Phone.get(BubbleGame.class, "gridSlots")).clone();
		int score = Phone.getInt(BubbleGame.class, "score");

		Phone.pause();
		assertEquals(4, MainCanvas.menu[MainCanvas.menuIndex]);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the game", () -> MainCanvas.activePage == 2);
		assertArrayEquals(board, (short[])Phone.get(BubbleGame.class, "gridSlots"));
		assertEquals(score, Phone.getInt(BubbleGame.class, "score"));

		MainCanvas.instance.hideNotify();
		Phone.waitFor("the menu", () -> MainCanvas.activePage == 1);
		Phone.choose(4);
		Phone.waitFor("the game", () -> MainCanvas.activePage == 2);
		assertArrayEquals(board, (short[])Phone.get(BubbleGame.class, "gridSlots"));

		// a tap that comes in while a frame handles an earlier touch is kept for the next frame
		int frame = MainCanvas.frameCount;
		MainCanvas.instance.pointerPressed(120, 40);
		while (MainCanvas.frameCount == frame)
			Thread.yield();
		MainCanvas.instance.pointerPressed(120, 40);
		MainCanvas.instance.pointerReleased(120, 40);
		Phone.waitFor("the menu", () -> MainCanvas.activePage == 1);
	}
}
