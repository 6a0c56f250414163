/*
 * Opens help (entry 3), where MainCanvas.dialog holds the scrolling text. DOWN or the right touch
 * arrow moves firstLine on by one, and UP or the left arrow moves it back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest
{
	// the help text scrolls with up/down or the touch arrows; fire goes back
	@Test
	public void helpScrollsWithKeysAndTouchArrowsAndFireGoesBack()
	{
		Phone.toMenu();
		Phone.choose(3);
		Phone.waitFor("the help", () -> MainCanvas.activePage == 3);
		// Two frames let the text be laid out before firstLine is read.
		Phone.frames(2);
		MenuForm text = MainCanvas.dialog;
		assertEquals(0, text.firstLine);
		Phone.press(Phone.DOWN);
		assertEquals(1, text.firstLine);
		int bar = MainCanvas.screenHeight - 24;
		Phone.tap(MainCanvas.screenWidth - 20, bar);
		assertEquals(2, text.firstLine);
		Phone.press(Phone.UP);
		Phone.tap(20, bar);
		assertEquals(0, text.firstLine);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the menu", () -> MainCanvas.activePage == 1);
	}
}
