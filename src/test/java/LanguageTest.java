/*
 * Picks a language from the list on page 12, once by key and once by touch. After each pick it
 * checks both the current language and the index stored in the "Cfg" record.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class LanguageTest
{
	/**
	 * The record starts with one byte that is skipped here, followed by the chosen language's
	 * index as an int.
	 */
	private static int savedLanguage() throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Toolkit.loadRecord("Cfg")));
		in.readByte();
		return in.readInt();
	}

	// the language list (keys or touch) switches every text and is kept in the settings
	@Test(timeout = 120000)
	public void theListSwitchesEveryTextByKeysOrTouchAndKeepsTheChoice() throws IOException
	{
		Phone.start();
		Phone.waitFor("the language list", () -> MainCanvas.activePage == 12);
		// DOWN moves to the second entry, index 1.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the sound question", () -> MainCanvas.activePage == 16);
		assertEquals("Deutsch", Strings.getCurrentLanguage());
		assertEquals(1, savedLanguage());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", () -> MainCanvas.activePage == 1);
		Phone.press(Phone.RIGHT);
		Phone.frames(2);
		// RIGHT moves the menu to the help entry, whose label is now in German.
		assertEquals("Hilfe", Phone.get(MainCanvas.class, "menuItemLabel"));

		Phone.choose(12);
		Phone.waitFor("the language list", () -> MainCanvas.activePage == 12);
		// the tap that changes the screen, then one in the new screen's first frame: it moves the menu on
		MainCanvas.instance.pointerPressed(120, MainCanvas.screenHeight / 4);
		Phone.frames(3);
		MainCanvas.instance.pointerReleased(120, MainCanvas.screenHeight / 4);
		// Spins with Thread.yield rather than Phone.waitFor's 10 ms sleeps, so the menu's first
		// frames are not missed.
		while (MainCanvas.activePage != 1)
			Thread.yield();
		// Lets exactly one frame pass before the tap on the right arrow.
		int frame = MainCanvas.frameCount;
		while (MainCanvas.frameCount == frame)
			Thread.yield();
		Phone.tap(MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 24);
		// English is index 0, and the menu has stepped from the language entry on to About.
		assertEquals("English", Strings.getCurrentLanguage());
		assertEquals(0, savedLanguage());
		Phone.frames(2);
		assertEquals("About", Phone.get(MainCanvas.class, "menuItemLabel"));
	}
}
