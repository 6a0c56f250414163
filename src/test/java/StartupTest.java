/*
 * Follows the start-up pages by their activePage numbers: loading progress to 100, then pages 11,
 * 12, 16 and 1. FIRE confirms the language list and the sound question.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest
{
	// splash with loading bar, logo, language list, sound question, main menu
	@Test
	public void startsThroughSplashLogoLanguageAndSoundQuestionToTheMenu()
	{
		Phone.start();
		Phone.waitFor("the loading to end", () -> Phone.getInt(MainCanvas.class, "progress") == 100);
		Phone.waitFor("the logo", () -> MainCanvas.activePage == 11);
		Phone.waitFor("the language list", () -> MainCanvas.activePage == 12);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the sound question", () -> MainCanvas.activePage == 16);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", () -> MainCanvas.activePage == 1);
		// The menu highlight starts on id 2, the entry the other tests choose to start a game.
		assertEquals(2, MainCanvas.menu[MainCanvas.menuIndex]);
	}
}
