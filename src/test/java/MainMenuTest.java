/*
 * Walks the main menu's ring of entries with keys and with the three touch zones of the bottom
 * bar. It then checks that the Continue entry (4) appears once a game is paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MainMenuTest
{
	// browse the main menu with keys and its touch buttons; Continue only while paused
	@Test
	public void browsesEntriesWithKeysAndTouchAndHidesContinueUntilAGameIsPaused()
	{
		Phone.toMenu();
		List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < 10; i++)
		{
			seen.add((int)MainCanvas.menu[MainCanvas.menuIndex]);
			Phone.press(Phone.RIGHT);
		}
		// RIGHT visits ten entries and wraps back to 2; Continue is not among them.
		assertEquals("[2, 3, 25, 53, 10, 52, 12, 51, 46, 5]", seen.toString());
		assertEquals(2, MainCanvas.menu[MainCanvas.menuIndex]);
		Phone.press(Phone.LEFT);
		assertEquals(5, MainCanvas.menu[MainCanvas.menuIndex]);
		// DOWN steps forward like RIGHT, from 5 round to 2.
		Phone.press(Phone.DOWN);
		assertEquals(2, MainCanvas.menu[MainCanvas.menuIndex]);

		int bar = MainCanvas.screenHeight - 24;
		// On the bottom bar the right end steps forward, the left end steps back and the centre
		// opens the entry.
		Phone.tap(MainCanvas.screenWidth - 20, bar);
		assertEquals(3, MainCanvas.menu[MainCanvas.menuIndex]);
		Phone.tap(20, bar);
		assertEquals(2, MainCanvas.menu[MainCanvas.menuIndex]);
		Phone.tap(MainCanvas.screenWidth / 2, bar);
		Phone.waitFor("the game", () -> MainCanvas.activePage == 2);
		Phone.skipHints();
		Phone.pause();
		assertEquals(4, MainCanvas.menu[MainCanvas.menuIndex]);
		assertTrue(MainCanvas.continueEnabled == 1);
	}
}
