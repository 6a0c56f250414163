/*
 * Starts a game with entry 2 while the tutorial is on and taps through six hint cards, reading
 * BubbleGame's private hintIndex. After the last tap the index is -1 and the label reads off.
 * Entry 52 then toggles the label, and a game started with the tutorial off shows no hint.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TutorialTest
{
	private static int hint()
	{
		return Phone.getInt(BubbleGame.class, "hintIndex");
	}

	// hint cards at the start of a game, a tap moves on; the menu's Tutorial entry switches them
	@Test
	public void hintCardsShowAtTheStartWhileTheTutorialIsOn()
	{
		Phone.toMenu();
		assertEquals("Tutorial: on", BubbleGame.getMenuLabel(52));
		Phone.choose(2);
		Phone.waitFor("the first hint", () -> MainCanvas.activePage == 2 && hint() == 0);
		for (int card = 1; card < 6; card++)
		{
			Phone.tap(120, 160);
			assertEquals(card, hint());
		}
		Phone.tap(120, 160);
		assertEquals(-1, hint());
		// Finishing the cards turns the tutorial off by itself.
		assertEquals("Tutorial: off", BubbleGame.getMenuLabel(52));

		Phone.pause();
		Phone.choose(52);
		assertEquals("Tutorial: on", BubbleGame.getMenuLabel(52));
		Phone.choose(2);
		Phone.waitFor("the first hint again", () -> MainCanvas.activePage == 2 && hint() == 0);
		Phone.skipHints();
		Phone.pause();
		Phone.choose(52);
		Phone.choose(52);
		assertEquals("Tutorial: off", BubbleGame.getMenuLabel(52));
		Phone.choose(2);
		Phone.waitFor("a game", () -> MainCanvas.activePage == 2);
		// Five frames give a hint time to appear if one would, so -1 shows none was shown.
		Phone.frames(5);
		assertEquals(-1, hint());
	}
}
