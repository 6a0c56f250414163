/*
 * Answers the sound question with the right soft key, which leaves sound on. It checks that the
 * theme player starts in a game and is released on pause. Menu entry 10 toggles soundEnabled, and
 * resuming with entry 4 then keeps the theme off or brings it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest
{
	/**
	 * Reads the private player of the shared sound manager through reflection; the test treats
	 * null as no theme loaded.
	 */
	private static Player theme()
	{
		return (Player)Phone.get(SoundManager.class, MainCanvas.sndMgr, "player");
	}

	// the sound question and the menu's Sound entry switch the theme, played during games
	@Test
	public void theQuestionAndTheMenuSwitchTheThemeThatPlaysDuringGames()
	{
		Phone.start();
		Phone.waitFor("the language list", () -> MainCanvas.activePage == 12);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the sound question", () -> MainCanvas.activePage == 16);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the main menu", () -> MainCanvas.activePage == 1);
		assertEquals(1, MainCanvas.soundEnabled);

		Phone.startGame();
		Phone.waitFor("the theme", () -> theme() != null && theme().getState() == Player.STARTED);
		Phone.pause();
		assertNull("pause stops the theme", theme());

		Phone.choose(10);
		assertEquals(0, MainCanvas.soundEnabled);
		Phone.choose(4);
		Phone.waitFor("the game", () -> MainCanvas.activePage == 2);
		// The half-second wait gives the theme time to start if it would, so the null check shows
		// it stays off.
		Phone.sleep(500);
		assertNull(theme());

		Phone.pause();
		Phone.choose(10);
		assertEquals(1, MainCanvas.soundEnabled);
		Phone.choose(4);
		Phone.waitFor("the theme again", () -> theme() != null);
	}
}
