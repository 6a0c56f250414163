/*
 * Covers the promo page (46), whose right button returns to the menu. Its left button shows the
 * alternate page (49) when MainCanvas.url is null. Otherwise the left button asks the platform to
 * open the url and closes the game.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MoreGamesTest
{
	/**
	 * The text the page currently shows, read from the game.
	 */
	private static String shown()
	{
		return (String)Phone.get(BubbleGame.class, "commandsText");
	}

	// the promo text with two buttons; left opens gmg-url and quits, right goes back;
	// the alternate text when the request fails
	@Test
	public void theLeftButtonOpensTheUrlAndQuitsTheRightGoesBackAndAFailureShowsTheAlternateText()
	{
		Phone.toMenu();
		Phone.choose(46);
		Phone.waitFor("More games", () -> MainCanvas.activePage == 46);
		Phone.frames(2);
		assertEquals(Strings.getString("gmt"), shown());
		Phone.tap(MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 24);
		Phone.waitFor("the menu", () -> MainCanvas.activePage == 1);

		// With no url set, the left button leads to the alternate page instead of a request.
		MainCanvas.url = null;
		Phone.choose(46);
		Phone.waitFor("More games", () -> MainCanvas.activePage == 46);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the alternate page", () -> MainCanvas.activePage == 49);
		Phone.frames(2);
		assertEquals(Strings.getString("gma"), shown());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the menu", () -> MainCanvas.activePage == 1);

		MainCanvas.url = "http://localhost/";
		Phone.choose(46);
		Phone.waitFor("More games", () -> MainCanvas.activePage == 46);
		Phone.frames(2);
		assertEquals(Strings.getString("gmt"), shown());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the menu", () -> MainCanvas.activePage == 1);
		Phone.choose(46);
		Phone.waitFor("More games", () -> MainCanvas.activePage == 46);
		// Swaps System.out for an auto-flushing buffer so the headless emulator's line about the
		// requested URL can be searched. The original stream is restored afterwards.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		Phone.tap(20, MainCanvas.screenHeight - 24);
		// The canvas thread ends once the url has been handed over.
		Phone.waitFor("the game to close", () -> !MainCanvas.thread.isAlive());
		Phone.waitFor("the request", () -> printed.toString().contains("handle the following URL: http://localhost/"));
		System.setOut(out);
	}
}
